/*
 * Keeps an AMF0 object's or ECMA array's entries in insertion order and writes them after their
 * marker: for an ECMA array a 4-byte count from size(), then each key as a length-prefixed UTF-8
 * string before its value, then the empty key and marker 9 that end it.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

// keyed AMF0 values in insertion order: an object (3) or an ECMA array (8), written back as read
public class AMFDataMixedArray extends LinkedHashMap<String, AMFData> implements AMFData
{
	int type;

	AMFDataMixedArray(int type)
	{
		this.type = type;
	}

	/**
	 * The public constructor makes an ECMA array, the form writeHeader builds onMetaData in.
	 */
	public AMFDataMixedArray()
	{
		this(8);
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(type);
		if (type == 8)
			out.writeInt(size());
		for (Map.Entry<String, AMFData> entry : entrySet())
		{
			writeString(out, entry.getKey());
			entry.getValue().serialize(out);
		}
		out.writeShort(0);
		out.writeByte(9);
	}

	static void writeString(DataOutputStream out, String value) throws IOException
	{
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// The 16-bit length counts UTF-8 bytes, not chars.
		out.writeShort(bytes.length);
		out.write(bytes);
	}
}
