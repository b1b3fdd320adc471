/*
 * Each AMF0 value writes its own marker byte and payload through serialize.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;

// an AMF0 value
public interface AMFData
{
	public void serialize(DataOutputStream out) throws IOException;
}
