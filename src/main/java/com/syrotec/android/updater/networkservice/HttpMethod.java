/*
 * Maps the request method constant to the method name sent in HTTP requests.
 */
package com.syrotec.android.updater.networkservice;

public enum HttpMethod
{
	POST("POST");

	private final String httpMethod;

	HttpMethod(String httpMethod)
	{
		this.httpMethod = httpMethod;
	}

	public String getHttpMethod()
	{
		return httpMethod;
	}
}
