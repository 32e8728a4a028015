/*
 * Maps header constants to the exact header names written on HTTP requests.
 */
package com.syrotec.android.updater.networkservice;

public enum HttpHeaders
{
	AUTHORIZATION("Authorization"),
	CONTENT_TYPE("Content-Type");

	private final String header;

	HttpHeaders(String header)
	{
		this.header = header;
	}

	public String getHeader()
	{
		return header;
	}
}
