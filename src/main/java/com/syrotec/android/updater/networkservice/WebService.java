/*
 * Contract for the update server client: call initialize once, then use exchange for requests and
 * the getters for the configured server address, credentials and client certificate. Setup
 * failures surface as the checked WebServiceInitializationException, and use before setup throws
 * the unchecked WebServiceNotInitializedException.
 */
package com.syrotec.android.updater.networkservice;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Response;

public interface WebService
{
	class WebServiceInitializationException extends Exception
	{
		private static final long serialVersionUID = 1L;
		public WebServiceInitializationException(Throwable cause)
		{
			super(cause);
		}
	}
	
	class WebServiceNotInitializedException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
	}
	
	void initialize() throws WebServiceInitializationException;
	
	String getServerAddress();
	String getLogin();
	String getPassword();
	PrivateKey getPrivateKey();
	X509Certificate[] getCertificateChain();
	
	Response exchange(String uri, HttpMethod method, Headers headers, Object body, Map<String, String> parameters) throws NetworkIOException, NetworkStatusException;
}
