/*
 * Two notifications, each given the stream; MediaWriterFLVExample leaves the metadata one empty
 * and prints a summary line on write completion.
 */
package com.lanteza.wms.application;

import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.util.Map;

// the media server's application instance
public interface IApplicationInstance
{
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map extraMetadata);

	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file);
}
