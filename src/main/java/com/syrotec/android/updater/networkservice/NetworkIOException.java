/*
 * Checked wrapper that exchange throws when OkHttp reports a transport IOException.
 */
package com.syrotec.android.updater.networkservice;

import java.io.IOException;

public class NetworkIOException extends Exception
{

	private static final long serialVersionUID = -1906402853236643610L;

	public NetworkIOException(IOException cause)
	{
		super(cause);
	}

}
