/*
 * FLVUtils.writePackets asks it for the payload to write for each data packet, given the packet's
 * type and absolute timecode.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer dataBuffer, int type, long tc);
}
