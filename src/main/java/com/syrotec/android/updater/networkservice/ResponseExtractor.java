/*
 * Callback to which execute hands the raw OkHttp response for decoding.
 */
package com.syrotec.android.updater.networkservice;

import java.io.IOException;

import okhttp3.Response;

public interface ResponseExtractor<T>
{
	public T extractData(Response response) throws IOException;
}
