package com.syrotec.android.updater.networkservice;

import java.io.UnsupportedEncodingException;

public class NetworkStatusException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	private final int statusCode;
	private final String statusText;

	private final byte[] responseBody;
	
	/**
	 * Creates a new instance of the <code>NetworkStatusException</code> without status text.
	 * @param statusCode the http response code.
	 */
	public NetworkStatusException(int statusCode)
	{
		this(statusCode, null, null);
	}


	/**
	 * Constructs an instance of <code>NetworkStatusException</code> with the
	 * specified status text.
	 *
	 * @param statusCode the http response code.
	 * @param statusText the http status text.
	 */
	public NetworkStatusException(int statusCode, String statusText)
	{
		this(statusCode, statusText, null);
	}

	/**
	 * The message reads "404: Not Found", or "404: null" without status text.
	 */
	public NetworkStatusException(int statusCode, String statusText, byte[] responseBody)
	{
		super(statusCode + ": " + statusText);
		this.statusCode = statusCode;
		this.statusText = statusText;
		this.responseBody = responseBody;
	}

	public int getIntStatusCode()
	{
		return statusCode;
	}

	public HttpStatus getStatusCode()
	{
		return HttpStatus.valueOf(statusCode);
	}

	public String getStatusText()
	{
		return statusText;
	}

	/**
	 * Returns null when no body was captured. UTF-8 is always supported, so the catch is not
	 * expected to run.
	 */
	public String getResponseBody()
	{
		if (responseBody == null)
			return null;

		String responseBodyStr = null;
		try
		{
			responseBodyStr = new String(responseBody, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return responseBodyStr;
	}
}
