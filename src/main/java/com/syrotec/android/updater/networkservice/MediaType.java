/*
 * Maps XML media-type constants to the exact MIME type strings they carry.
 */
package com.syrotec.android.updater.networkservice;

public enum MediaType
{
	APPLICATION_XML("application/xml"),
	TEXT_XML("text/xml");

	private final String mediaType;

	MediaType(String mediaType)
	{
		this.mediaType = mediaType;
	}

	public String getMediaType()
	{
		return mediaType;
	}
}
