/*
 * Writes and patches FLV files: writeHeader starts a file, writePackets orders per-kind packet
 * lists by timecode and writes them as tags, and the File methods reread or rewrite fixed offsets
 * of a written file. Every tag goes through writeChunk, so all share one layout: an 11-byte
 * header, the payload, then a 4-byte PreviousTagSize. The fixed offsets hold only for files begun
 * with writeShortHeader. Stream write errors become UncheckedIOException, while failures in the
 * File methods are logged and give 0.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

// the FLV file format: header, tags, and the edits made on a written file
public class FLVUtils
{
	// the FLV header, its audio/video flags 0, and PreviousTagSize0
	public static void writeShortHeader(OutputStream out)
	{
		// The flags byte sits at offset 4, and the 13 bytes end with a PreviousTagSize0 of zero,
		// so the first tag begins at 13.
		write(out, new byte[]{'F', 'L', 'V', 1, 0, 0, 0, 0, 9, 0, 0, 0, 0});
	}

	// the short header, then an onMetaData tag at timecode 0
	public static void writeHeader(OutputStream out, double duration, int height, int width, String encoder, Map extraMetadata)
	{
		writeShortHeader(out);
		AMFDataMixedArray metadata = new AMFDataMixedArray();
		// A negative duration, width or height, or a null encoder, leaves that key out; width and
		// height are stored as doubles.
		if (duration >= 0)
			metadata.put("duration", new AMFDataItem(duration));
		if (width >= 0)
			metadata.put("width", new AMFDataItem(width));
		if (height >= 0)
			metadata.put("height", new AMFDataItem(height));
		if (encoder != null)
			metadata.put("encoder", new AMFDataItem(encoder));
		if (extraMetadata != null)
		{
			for (Object key : extraMetadata.keySet())
			{
				// Each extra value is converted alone, so one with no AMF form is dropped without
				// losing the rest; a key that isn't a String throws ClassCastException.
				AMFData[] value = AMFUtils.convertParams(new Object[]{extraMetadata.get(key)});
				if (value != null)
					metadata.put((String)key, value[0]);
			}
		}
		AMFDataList dataList = new AMFDataList();
		dataList.add(new AMFDataItem("onMetaData"));
		dataList.add(metadata);
		byte[] data = dataList.serialize();
		// Type 18, a script data tag, lands at offset 13 with its payload at 24, where
		// writeDuration looks for it.
		writeChunk(out, ByteBuffer.wrap(data), data.length, 0, (byte)18);
	}

	// one tag: its header, the buffer's first len bytes, then PreviousTagSize
	public static void writeChunk(OutputStream out, ByteBuffer buffer, int len, long tc, byte type)
	{
		ByteBuffer tag = ByteBuffer.allocate(len + 15);
		tag.putInt(type << 24 | len);
		// The low 24 bits of tc come first and bits 24 to 31 go in the extended byte, so tc
		// 0x1234567 is stored as 23 45 67 01.
		tag.putInt((int)(tc << 8 | tc >>> 24 & 0xff));
		tag.position(11);
		// Copies from index 0 with absolute gets, whatever the buffer's position; a null buffer
		// leaves len zero bytes.
		for (int i = 0; buffer != null && i < len; i++)
			tag.put(buffer.get(i));
		tag.putInt(len + 11);
		write(out, tag.array());
	}

	private static void write(OutputStream out, byte[] bytes)
	{
		try
		{
			out.write(bytes);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	// every packet at its absolute timecode, in timecode order: the lists hold deltas per kind
	public static List<AMFPacket> interleavePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataExtras, long[] currentTCs)
	{
		List[] buffers = {audioBuffers, videoBuffers, dataBuffers};
		List[] timecodes = {audioTimecodes, videoTimecodes, dataTimecodes};
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		for (int kind = 0; kind < 3; kind++)
		{
			for (int i = 0; i < buffers[kind].size(); i++)
			{
				// currentTCs is updated in place and carries the running totals into the next
				// call: audio at 100 with deltas 0, 20, 20 lands at 100, 120, 140.
				currentTCs[kind] += (Long)timecodes[kind].get(i);
				int type = kind == 0 ? 8 : kind == 1 ? 9 : dataExtras == null ? 18 : (Integer)dataExtras.get(i);
				packets.add(new AMFPacket(type, currentTCs[kind], (ByteBuffer)buffers[kind].get(i)));
			}
		}
		// List.sort is stable, so packets with equal timecodes stay audio first, then video, then
		// data.
		packets.sort(Comparator.comparingLong(AMFPacket::getAbsTimecode));
		return packets;
	}

	public static void writePackets(OutputStream out, List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataExtras, long[] currentTCs, IFLVWriterAdjustTimecode adjustTimecode)
	{
		for (AMFPacket packet : interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, dataExtras, currentTCs))
		{
			ByteBuffer buffer = packet.getDataBuffer();
			// Only payloads other than audio and video go through adjustTimecode, which must then
			// not be null; the tag takes the returned payload up to its limit.
			if (packet.getType() != 8 && packet.getType() != 9)
				buffer = adjustTimecode.adjustDataTimecode(buffer, packet.getType(), packet.getAbsTimecode());
			writeChunk(out, buffer, buffer.limit(), packet.getAbsTimecode(), (byte)packet.getType());
		}
	}

	public static int getAudioCodec(int firstByte)
	{
		return firstByte >> 4 & 0x0f;
	}

	public static int getVideoCodec(int firstByte)
	{
		return firstByte & 0x0f;
	}

	// an AVC sequence header
	public static boolean isVideoCodecConfig(int firstByte, int secondByte)
	{
		return getVideoCodec(firstByte) == 7 && secondByte == 0;
	}

	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		int size = packet.getSize();
		// High nibble 1 marks a key frame unless the tag is an AVC sequence header: 0x17 then 1
		// counts, 0x17 then 0 doesn't, and a one-byte payload is judged on its first byte alone.
		return size > 0 && (packet.getFirstByte() & 0xf0) == 0x10 && !(size > 1 && isVideoCodecConfig(packet.getFirstByte(), packet.getSecondByte()));
	}

	// a new buffer where an onCuePoint event's time is set to tc; else the buffer given
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer buffer, int type, long tc)
	{
		try
		{
			// A type 15 payload has one byte before its AMF0 values, which is copied unchanged
			// into the result.
			int skip = type == 15 ? 1 : 0;
			ByteBuffer amf = buffer.duplicate();
			amf.position(skip);
			AMFDataList dataList = new AMFDataList(amf);
			// A failed parse or cast, or fewer than two values, lands in the catch, and the buffer
			// comes back as given.
			AMFDataMixedArray cuePoint = (AMFDataMixedArray)dataList.get(1);
			if ("onCuePoint".equals(dataList.getString(0)) && cuePoint.containsKey("time"))
			{
				// Milliseconds become seconds: tc 150 gives 0.15.
				cuePoint.put("time", new AMFDataItem(tc / 1000.0));
				byte[] body = dataList.serialize();
				byte[] data = new byte[skip + body.length];
				if (skip > 0)
					data[0] = buffer.get(0);
				System.arraycopy(body, 0, data, skip, body.length);
				return ByteBuffer.wrap(data);
			}
		}
		catch (Exception e)
		{
		}
		return buffer;
	}

	// the packet with its cue point's time set to tc, or null where nothing changed
	public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long tc)
	{
		ByteBuffer buffer = updateOnCuePointTimecode(packet.getDataBuffer(), packet.getType(), tc);
		return buffer == packet.getDataBuffer() ? null : new AMFPacket(packet.getType(), packet.getAbsTimecode(), buffer);
	}

	private interface FileEdit
	{
		long run(RandomAccessFile file) throws IOException;
	}

	/**
	 * Opens the file, runs one edit and closes it; any IOException, a missing file included, is
	 * logged and gives 0.
	 */
	private static long edit(File file, String mode, FileEdit edit)
	{
		try (RandomAccessFile raf = new RandomAccessFile(file, mode))
		{
			return edit.run(raf);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error("FLV file not read or written: " + file.getPath(), e);
			return 0;
		}
	}

	// the timecode of the last tag, found through the closing PreviousTagSize
	public static long getLastTC(File file)
	{
		return edit(file, "r", raf -> {
			// A file holding only the header ends with PreviousTagSize0, which is 0.
			raf.seek(raf.length() - 4);
			int tagSize = raf.readInt();
			if (tagSize == 0)
				return 0;
			// Stepping back tagSize from the very end, not from this field, lands 4 bytes into the
			// last tag, on its timestamp.
			raf.seek(raf.length() - tagSize);
			int time = raf.readInt();
			return (time >>> 8 | (time & 0xff) << 24) & 0xffffffffL;
		});
	}

	public static byte getHeaderFlags(File file)
	{
		return (byte)edit(file, "r", raf -> {
			raf.seek(4);
			return raf.readByte();
		});
	}

	public static void writeHeaderFlags(File file, byte flags)
	{
		edit(file, "rw", raf -> {
			raf.seek(4);
			raf.write(flags);
			return 0;
		});
	}

	// the duration in the onMetaData tag after the header
	public static void writeDuration(File file, double seconds)
	{
		edit(file, "rw", raf -> {
			raf.seek(13);
			// The payload size of the tag at 13; its payload starts at 24.
			byte[] data = new byte[raf.readInt() & 0xffffff];
			raf.seek(24);
			raf.readFully(data);
			// Matches the 16-bit key length 8, the key and number marker 0, so the double begins
			// 11 bytes after the match; without a match nothing is written.
			int at = new String(data, StandardCharsets.ISO_8859_1).indexOf("\0\bduration\0");
			if (at >= 0)
			{
				raf.seek(24 + at + 11);
				raf.writeDouble(seconds);
			}
			return 0;
		});
	}
}
