/*
 * Turns plain Java values into AMF0 data, as FLVUtils.writeHeader does for extra metadata; a value
 * of any other type, null included, makes the whole result null rather than just its own slot.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;

public class AMFUtils
{
	// AMF values for the params, or null where one has no AMF form
	public static AMFData[] convertParams(Object[] params)
	{
		AMFData[] amfParams = new AMFData[params.length];
		for (int i = 0; i < params.length; i++)
		{
			Object param = params[i];
			// Checked in this order, so an AMF value passes through as the same object; any Number
			// is taken as a double, so a Long 3 is written as 3.0.
			if (param instanceof AMFData)
				amfParams[i] = (AMFData)param;
			else if (param instanceof String)
				amfParams[i] = new AMFDataItem((String)param);
			else if (param instanceof Number)
				amfParams[i] = new AMFDataItem(((Number)param).doubleValue());
			else if (param instanceof Boolean)
				amfParams[i] = new AMFDataItem(((Boolean)param).booleanValue());
			else
				return null;
		}
		return amfParams;
	}
}
