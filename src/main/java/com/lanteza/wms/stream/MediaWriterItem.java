package com.lanteza.wms.stream;

// the media server's entry for a registered media writer
public class MediaWriterItem
{
}
