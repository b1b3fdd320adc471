/*
 * Gives a writer its output file, whether to append, and the way to the application instance.
 */
package com.lanteza.wms.stream;

import java.io.File;

// the media server's stream being recorded, handed to the writer
public interface IMediaStream
{
	public File getStreamFileForWrite();

	public boolean isAppend();

	public IMediaStreamMap getStreams();
}
