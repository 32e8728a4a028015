/*
 * Validates and normalizes the base URL of connection settings before saving them, raising an
 * UpdaterException subtype for each rejected case. An empty URL or one without an http or https
 * scheme is rejected, a trailing slash is added, and the normalized URL is written back into the
 * caller's object before the save, whose failures are wrapped in the settings screen's exception.
 */
package com.syrotec.android.updater.utils;

import android.content.Context;
import android.text.TextUtils;

import com.syrotec.android.updater.UpdaterExceptionVisitor;
import com.syrotec.android.updater.model.ConnectionSettings;
import com.syrotec.android.updater.service.UpdaterException;
import com.syrotec.android.updater.ui.activity.SettingsActivity;

public class ConnectionSettingsHelper {

	
	
	/**
	 * Dispatches to the visitor's overload for this type and asks that no stack trace be shown.
	 */
	public static class EmptyBaseUrlException extends UpdaterException {
		private static final long serialVersionUID = 1L;

		public EmptyBaseUrlException(Exception e) {
			super(e);
		}
		
		@Override
		public void visitBy(UpdaterExceptionVisitor visitor) {
			visitor.visit(this);
		}
		
		@Override
		public boolean showStackTrace() {
			return false;
		}
	}

	public static class InvalidBaseUrlException extends UpdaterException {
		private static final long serialVersionUID = 1L;

		public InvalidBaseUrlException(Exception e) {
			super(e);
		}
		
		@Override
		public void visitBy(UpdaterExceptionVisitor visitor) {
			visitor.visit(this);
		}
		
		@Override
		public boolean showStackTrace() {
			return false;
		}
	}

	public static void saveUserDefinedSettings(Context context, ConnectionSettings connectionSettings) {
		String baseUrl = connectionSettings.getBaseUrl();
		if (TextUtils.isEmpty(baseUrl))
			throw new EmptyBaseUrlException(new Exception());

		if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://"))
			throw new InvalidBaseUrlException(new Exception());

		if (!baseUrl.endsWith("/"))
			baseUrl = baseUrl + "/";

		connectionSettings.setBaseUrl(baseUrl);
		try {
			ConnectionSettings.saveUserDefinedSettings(context, connectionSettings);
		} catch (Exception ex) {
			throw new SettingsActivity.SavingUserDefinedSettingsException(ex);
		}
	}

}
