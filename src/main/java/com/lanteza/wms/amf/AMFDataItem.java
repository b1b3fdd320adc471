/*
 * Holds a scalar AMF0 value as its marker and a boxed Java value; serialize writes the marker,
 * then an 8-byte double, one boolean byte or a length-prefixed UTF-8 string, and nothing more for
 * null and undefined.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;

// an AMF0 number (0), boolean (1), string (2), null (5) or undefined (6)
public class AMFDataItem implements AMFData
{
	int type;
	Object value;

	/**
	 * Package-private, so AMFDataList can make null and undefined items, whose value stays null.
	 */
	AMFDataItem(int type, Object value)
	{
		this.type = type;
		this.value = value;
	}

	public AMFDataItem(double value)
	{
		this(0, value);
	}

	public AMFDataItem(boolean value)
	{
		this(1, value);
	}

	public AMFDataItem(String value)
	{
		this(2, value);
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(type);
		if (type == 0)
			out.writeDouble((Double)value);
		else if (type == 1)
			out.writeBoolean((Boolean)value);
		else if (type == 2)
			AMFDataMixedArray.writeString(out, (String)value);
	}
}
