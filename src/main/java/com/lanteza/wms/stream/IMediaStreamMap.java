/*
 * Leads from a stream to its application instance.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

// the media server's streams of an application instance
public interface IMediaStreamMap
{
	public IApplicationInstance getAppInstance();
}
