/*
 * Reads AMF0 values back to back from a buffer and writes them out as one byte array; objects and
 * ECMA arrays recurse through read and keep their marker, so reading then serializing gives back
 * the same bytes.
 */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

// AMF0 values back to back
public class AMFDataList extends ArrayList<AMFData>
{
	public AMFDataList()
	{
	}

	// reads the values from the buffer's position to its limit; a marker it doesn't read throws
	public AMFDataList(ByteBuffer buffer)
	{
		// A duplicate, so the caller's buffer position doesn't move; truncated input throws
		// BufferUnderflowException.
		ByteBuffer in = buffer.duplicate();
		while (in.hasRemaining())
			add(read(in));
	}

	private static AMFData read(ByteBuffer in)
	{
		int type = in.get();
		switch (type)
		{
			case 0:
				return new AMFDataItem(in.getDouble());
			case 1:
				return new AMFDataItem(in.get() != 0);
			case 2:
				return new AMFDataItem(readString(in));
			case 3:
			case 8:
				AMFDataMixedArray array = new AMFDataMixedArray(type);
				if (type == 8)
					in.getInt();
				// Only an empty key followed by end marker 9 stops the loop, so an empty key with
				// a value after it is kept as an entry.
				for (String key = readString(in); !key.isEmpty() || in.get(in.position()) != 9; key = readString(in))
					array.put(key, read(in));
				in.get();
				return array;
			case 5:
			case 6:
				return new AMFDataItem(type, null);
		}
		throw new IllegalArgumentException("AMF0 marker not read: " + type);
	}

	private static String readString(ByteBuffer in)
	{
		// The length is an unsigned 16-bit count of UTF-8 bytes.
		byte[] bytes = new byte[in.getShort() & 0xffff];
		in.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	// the string at the index, else null
	public String getString(int index)
	{
		AMFData data = get(index);
		// Only marker 2, a string, gives a value; numbers and other values give null.
		return data instanceof AMFDataItem && ((AMFDataItem)data).type == 2 ? (String)((AMFDataItem)data).value : null;
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			for (AMFData data : this)
				data.serialize(out);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}
}
