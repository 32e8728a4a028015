/*
 * Keeps one lazily built wrapper in a static field: creating it first registers the Authentication
 * library with a sign-out handler that does nothing, and getInstance reuses the stored wrapper
 * until reset clears it. Its one instance method loads the user's saved connection settings and
 * refuses them when no base URL is set.
 */
package com.syrotec.android.updater.utils;

import android.app.Activity;
import android.content.Context;

import com.syrotec.android.updater.Authentication;
import com.syrotec.android.updater.model.ConnectionSettings;

public class AuthenticateLibWrapper {
	
	public static class MissingBaseUrlException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public MissingBaseUrlException() {
			super();
		}
	}	

	public static final int LOGIN_RESULT_CODE = 1000;

	private static AuthenticateLibWrapper authenticateLibWrapper = null;

	/**
	 * Every call registers with Authentication again and replaces the stored instance; getInstance
	 * calls this only when none is stored.
	 */
	public static AuthenticateLibWrapper create(Context context) {
		Authentication.create(context, new Authentication.SignoutExecutor() {
			@Override
			public void signOut(Activity currentActivity) {
			}
		});

		authenticateLibWrapper = new AuthenticateLibWrapper();

		return authenticateLibWrapper;
	}

	public static AuthenticateLibWrapper getInstance(Context context) {
		if (authenticateLibWrapper==null){
			authenticateLibWrapper = create(context);
		}
		return authenticateLibWrapper;
	}

	public static void reset() {
		authenticateLibWrapper = null;
	}

	public ConnectionSettings getConnectionSettings(Context context) {
		ConnectionSettings connectionSettings = ConnectionSettings.loadUserDefinedSettings(context);
		// Only a null base URL throws here; an empty string passes through.
		if (connectionSettings==null || connectionSettings.getBaseUrl()==null ) {
			throw new MissingBaseUrlException();
		}
		return connectionSettings;
	}
	
}
