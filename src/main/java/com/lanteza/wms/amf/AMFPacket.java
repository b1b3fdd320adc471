/*
 * Carries one tag's type, absolute timecode in milliseconds and payload; size is the buffer's
 * limit and the first two bytes are read by absolute index, so the buffer's position is never used
 * here.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

// one media packet: type 8 audio, 9 video, 18 or 15 data, at its absolute timecode
public class AMFPacket
{
	private int type;
	private long absTimecode;
	private ByteBuffer dataBuffer;

	public AMFPacket(int type, long absTimecode, ByteBuffer dataBuffer)
	{
		this.type = type;
		this.absTimecode = absTimecode;
		this.dataBuffer = dataBuffer;
	}

	public int getType()
	{
		return type;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public int getSize()
	{
		return dataBuffer.limit();
	}

	public int getFirstByte()
	{
		// Masked to 0 to 255 so nibble tests see unsigned values; an empty payload throws here,
		// which isVideoKeyFrame avoids by checking size first.
		return dataBuffer.get(0) & 0xff;
	}

	public int getSecondByte()
	{
		return dataBuffer.get(1) & 0xff;
	}

	public ByteBuffer getDataBuffer()
	{
		return dataBuffer;
	}
}
