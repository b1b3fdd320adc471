/*
 * MediaWriterFLVExample calls setMediaWriterItem and setParent first, then writePackets once per
 * batch, with startOfWrite set on the first and closeFile on the last.
 */
package com.lanteza.wms.stream;

import java.util.List;

// what the media server calls on a media writer
public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);

	public void setParent(IMediaStream parent);

	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataExtras, boolean startOfWrite, boolean closeFile);
}
