/*
 * Checks MediaWriterFLV end to end by writing small FLV inputs with FLVUtils, recording them
 * through MediaWriterFLVExample.main into a temporary folder and reading the output back with
 * readTags; the AMF and getLastTC tests call those classes directly. As the assertions expect,
 * written tag 0 is onMetaData and tag 1 an empty audio tag at 0, so the input's tags start at
 * index 2.
 */
package com.lanteza.wms.mediawriter.flv;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaWriterFLVTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static AMFPacket tag(int type, long tc, int... bytes)
	{
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte)bytes[i];
		return new AMFPacket(type, tc, ByteBuffer.wrap(data));
	}

	// an input FLV file holding the tags
	private String input(AMFPacket... tags) throws IOException
	{
		File file = folder.newFile();
		try (OutputStream out = new FileOutputStream(file))
		{
			// Only the short header, with no onMetaData, so readTags and the writer see just the
			// given tags.
			FLVUtils.writeShortHeader(out);
			for (AMFPacket tag : tags)
				FLVUtils.writeChunk(out, tag.getDataBuffer(), tag.getSize(), tag.getAbsTimecode(), (byte)tag.getType());
		}
		return file.getPath();
	}

	private String out()
	{
		// The same name every call, so later recordings in a test append to, overwrite or version
		// the earlier file.
		return folder.getRoot() + "/out.flv";
	}

	// records through the example, as the server does; the tags written
	private static List<AMFPacket> record(String... args) throws IOException
	{
		MediaWriterFLVExample.main(args);
		return MediaWriterFLVExample.readTags(args[1]);
	}

	private static List<String> describe(List<AMFPacket> tags)
	{
		List<String> described = new ArrayList<String>();
		for (AMFPacket tag : tags)
			described.add(tag.getType() + "@" + tag.getAbsTimecode() + Arrays.toString(tag.getDataBuffer().array()));
		return described;
	}

	// the number under the key in a tag's AMF0 object
	private static double number(AMFPacket tag, String key)
	{
		// Finds the 16-bit key length, the key and number marker 0; for time the double starts at
		// at + 4 + 3, and only keys under 256 bytes match this way.
		int at = new String(tag.getDataBuffer().array(), ISO_8859_1).indexOf("\0" + (char)key.length() + key + "\0");
		return tag.getDataBuffer().getDouble(at + key.length() + 3);
	}

	@Test
	public void newRecordingOverTwoCalls() throws IOException
	{
		AMFPacket[] tags = new AMFPacket[10];
		// Audio and video alternate every 20 ms from 0 to 180, so the example makes two
		// writePackets calls, of 8 tags and of 2.
		for (int i = 0; i < 10; i++)
			tags[i] = i % 2 == 0 ? tag(8, i * 20, 0xaf, 1, i) : tag(9, i * 20, 0x27, 1, i);
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped to capture the completion line, then put back.
		System.setOut(new PrintStream(printed));
		List<AMFPacket> written = record(input(tags), out());
		System.setOut(console);
		// Flags byte 5 means both audio (4) and video (1) were written.
		assertEquals("FLV\1\5", new String(Files.readAllBytes(Paths.get(out())), 0, 5, ISO_8859_1));
		// The duration in seconds follows the last timecode, 180 ms.
		assertEquals(0.18, number(written.get(0), "duration"), 0);
		assertEquals(describe(Arrays.asList(tag(8, 0))), describe(written.subList(1, 2)));
		assertEquals(describe(Arrays.asList(tags)), describe(written.subList(2, 12)));
		assertEquals("Wrote " + out() + ", duration 180 ms\n", printed.toString());
	}

	@Test
	public void appendGoesOnFromLastTimecode() throws IOException
	{
		// The first recording ends with video at 500, so the appended audio at 40 is expected at
		// 540.
		record(input(tag(9, 500, 0x17, 1)), out());
		List<AMFPacket> written = record(input(tag(8, 40, 0xaf, 1)), out(), "append");
		assertEquals(describe(Arrays.asList(tag(9, 500, 0x17, 1), tag(8, 540, 0xaf, 1))), describe(written.subList(2, 4)));
		assertEquals(5, Files.readAllBytes(Paths.get(out()))[4]);
		assertEquals(0.54, number(written.get(0), "duration"), 0);
	}

	@Test
	public void versionFileKeepsEarlierRecording() throws IOException
	{
		record(input(tag(8, 0, 0xaf, 1)), out(), "version");
		// The second versioned run is expected to move the first file to out_0.flv; the third,
		// without version, overwrites out.flv and leaves no out_1.flv.
		assertEquals(9, record(input(tag(9, 0, 0x17, 1)), out(), "version").get(2).getType());
		assertEquals(8, MediaWriterFLVExample.readTags(folder.getRoot() + "/out_0.flv").get(2).getType());
		assertEquals(8, record(input(tag(8, 0, 0xaf, 1)), out()).get(2).getType());
		assertFalse(new File(folder.getRoot(), "out_1.flv").exists());
	}

	@Test
	public void waitForVideoKeyFrame() throws IOException
	{
		// Of these, the audio at 20 and the inter frame at 40 are expected to be dropped and the
		// rest moved back by the key frame's 80 ms, so the key frame lands at 0 and the audio tag
		// from 0 is written at 20, just before the audio from 100.
		List<AMFPacket> written = record(input(tag(8, 0, 0xaf, 0, 0x12), tag(9, 0, 0x17, 0, 1), tag(8, 20, 0xaf, 1, 1), tag(9, 40, 0x27, 1, 2), tag(9, 80, 0x17, 1, 3), tag(8, 100, 0xaf, 1, 4)), out(), "waitkey");
		assertEquals(describe(Arrays.asList(tag(8, 0), tag(9, 0, 0x17, 0, 1), tag(9, 0, 0x17, 1, 3), tag(8, 20, 0xaf, 0, 0x12), tag(8, 20, 0xaf, 1, 4))), describe(written.subList(1, 6)));
	}

	@Test
	public void extraMetadataStandsInOnMetaData() throws IOException
	{
		byte[] metadata = record(input(tag(8, 0, 0xaf, 1)), out(), "title=hello").get(0).getDataBuffer().array();
		// The key=value argument is expected as an AMF string entry: key length 5, title, marker
		// 2, value length 5, hello.
		assertTrue(new String(metadata, ISO_8859_1).contains("\0\5title\2\0\5hello"));
	}

	@Test
	public void cuePointTimeIsItsTimecodeInTheFile() throws IOException
	{
		AMFDataMixedArray cuePoint = new AMFDataMixedArray();
		cuePoint.put("time", new AMFDataItem(9.0));
		AMFDataList dataList = new AMFDataList();
		dataList.add(new AMFDataItem("onCuePoint"));
		dataList.add(cuePoint);
		// A video key frame at 100, then a cue point at 150 with time 9.0; index 3 is the cue
		// point, after onMetaData, the empty audio tag and the video tag.
		String input = input(tag(9, 100, 0x17, 1), new AMFPacket(18, 150, ByteBuffer.wrap(dataList.serialize())));
		// The cue point's time is expected to follow its timecode: 150 ms as 0.15.
		assertEquals(0.15, number(record(input, out()).get(3), "time"), 0);
		// With waitkey, the timecodes are expected to move back by the key frame's 100, so 150
		// becomes 50 and the time 0.05.
		AMFPacket written = record(input, out(), "waitkey").get(3);
		assertEquals(50, written.getAbsTimecode());
		assertEquals(0.05, number(written, "time"), 0);
	}

	@Test
	public void missingFolderWritesNoFile() throws IOException
	{
		String missing = folder.getRoot() + "/missing/out.flv";
		// main is expected to return without throwing and create nothing.
		MediaWriterFLVExample.main(new String[]{input(tag(8, 0, 0xaf, 1)), missing});
		assertFalse(new File(missing).exists());
	}

	@Test
	public void amfDataListReadsAndWritesBackEachMarker()
	{
		// One value for each marker the reader handles, built by hand; serialize must give back
		// exactly these bytes.
		byte[] amf = {0, 0x40, 0x59, 0, 0, 0, 0, 0, 0, 1, 1, 2, 0, 1, 'a', 3, 0, 1, 'b', 5, 0, 0, 9, 6, 8, 0, 0, 0, 1, 0, 0, 6, 0, 0, 9};
		AMFDataList list = new AMFDataList(ByteBuffer.wrap(amf));
		assertEquals(6, list.size());
		assertArrayEquals(amf, list.serialize());
		// read has no case for 11, so it throws.
		assertThrows(IllegalArgumentException.class, () -> new AMFDataList(ByteBuffer.wrap(new byte[]{11})));
	}

	@Test
	public void lastTimecodePast24Bits() throws IOException
	{
		// 0x1234567 needs more than 24 bits, so its top byte goes in the extended timestamp byte.
		assertEquals(0x1234567, FLVUtils.getLastTC(new File(input(tag(9, 0x1234567, 0x17, 1)))));
	}
}
