/*
 * main sets the writer's options from the arguments, sorts the tags into audio, video and data
 * lists with timecode deltas per kind, and passes the lists to writePackets in batches. Through
 * setParent the writer reaches this same object as stream, stream map and application instance:
 * getStreams and getAppInstance return it, getStreamFileForWrite returns the output file, and
 * completion is printed with the writer's duration.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMap;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Stands in for the media server, which is not rebuilt here: it is the stream being recorded, and hands
// MediaWriterFLV an input FLV file's tags as a publisher's packets, 8 at a time.
// Arguments: input.flv output.flv [append] [version] [waitkey] [key=value ...]
public class MediaWriterFLVExample implements IMediaStream, IMediaStreamMap, IApplicationInstance
{
	private File output;
	private boolean append = false;
	private MediaWriterFLV writer = new MediaWriterFLV();

	public static void main(String[] args) throws IOException
	{
		MediaWriterFLVExample stream = new MediaWriterFLVExample();
		stream.output = new File(args[1]);
		// Options start at index 2; anything not a flag is key=value split at the first '=', so
		// a=b=c sets a to the string b=c, and an argument with no '=' throws
		// StringIndexOutOfBoundsException.
		for (int i = 2; i < args.length; i++)
		{
			if (args[i].equals("append"))
				stream.append = true;
			else if (args[i].equals("version"))
				stream.writer.setVersionFile(true);
			else if (args[i].equals("waitkey"))
				stream.writer.setWaitForVideoKeyFrame(true);
			else
				stream.writer.putMetaData(args[i].substring(0, args[i].indexOf('=')), new AMFDataItem(args[i].substring(args[i].indexOf('=') + 1)));
		}
		stream.writer.setMediaWriterItem(new MediaWriterItem());
		stream.writer.setParent(stream);

		List<AMFPacket> tags = readTags(args[0]);
		// audio, video and data buffers, their timecodes, and the data types
		List[] lists = new List[7];
		for (int i = 0; i < lists.length; i++)
			lists[i] = new ArrayList();
		// Each kind's last absolute timecode, so its list gets deltas: video at 0, 40, 80 gives 0,
		// 40, 40.
		long[] lastTCs = new long[3];
		for (int i = 0; i < tags.size(); i++)
		{
			AMFPacket tag = tags.get(i);
			// Tags of any other type are dropped, but they still count toward the batch of eight.
			int kind = tag.getType() == 8 ? 0 : tag.getType() == 9 ? 1 : tag.getType() == 18 ? 2 : -1;
			if (kind >= 0)
			{
				lists[kind].add(tag.getDataBuffer());
				lists[kind + 3].add(tag.getAbsTimecode() - lastTCs[kind]);
				lastTCs[kind] = tag.getAbsTimecode();
				// Every data tag gets type 18, at the same index as its buffer.
				if (kind == 2)
					lists[6].add(18);
			}
			// With 10 tags, calls go out at index 7 with startOfWrite and at index 9 with
			// closeFile; an input with no tags never calls the writer.
			if (i % 8 == 7 || i == tags.size() - 1)
			{
				stream.writer.writePackets(lists[0], lists[1], lists[2], lists[3], lists[4], lists[5], lists[6], i < 8, i == tags.size() - 1);
				for (List list : lists)
					list.clear();
			}
		}
	}

	// the tags of an FLV file, each as a packet with its absolute timecode
	static List<AMFPacket> readTags(String path) throws IOException
	{
		ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path)));
		List<AMFPacket> tags = new ArrayList<AMFPacket>();
		// Skips the header by the length stored at offset 5, plus the 4-byte PreviousTagSize0.
		in.position(in.getInt(5) + 4);
		while (in.hasRemaining())
		{
			int typeAndSize = in.getInt();
			int time = in.getInt();
			// The payload size is the low 24 bits; the type is the top byte.
			byte[] data = new byte[typeAndSize & 0xffffff];
			// Steps over the 3-byte stream ID.
			in.position(in.position() + 3);
			in.get(data);
			in.getInt();
			// The timestamp is rebuilt from its 24-bit field and extended byte, as getLastTC does.
			tags.add(new AMFPacket(typeAndSize >>> 24, (time >>> 8 | (time & 0xff) << 24) & 0xffffffffL, ByteBuffer.wrap(data)));
		}
		return tags;
	}

	public File getStreamFileForWrite()
	{
		return output;
	}

	public boolean isAppend()
	{
		return append;
	}

	public IMediaStreamMap getStreams()
	{
		return this;
	}

	public IApplicationInstance getAppInstance()
	{
		return this;
	}

	// no listener is registered here
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map extraMetadata)
	{
	}

	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		System.out.println("Wrote " + file.getPath() + ", duration " + writer.getDuration() + " ms");
	}
}
