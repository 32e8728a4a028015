package com.syrotec.android.updater.networkservice;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP status code. valueOf gives one instance per code, any code a server may send, so
 * statuses compare with == as well as equals.
 */
public final class HttpStatus implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final Map<Integer, HttpStatus> STATUSES = new ConcurrentHashMap<>();

	public static final HttpStatus OK = valueOf(200);
	public static final HttpStatus UNAUTHORIZED = valueOf(401);
	public static final HttpStatus NOT_FOUND = valueOf(404);

	private final int value;

	private HttpStatus(int value)
	{
		this.value = value;
	}

	public static HttpStatus valueOf(int statusCode)
	{
		return STATUSES.computeIfAbsent(statusCode, HttpStatus::new);
	}

	public int value()
	{
		return value;
	}

	private Object readResolve()
	{
		return valueOf(value);
	}

	@Override
	public String toString()
	{
		return String.valueOf(value);
	}
}
