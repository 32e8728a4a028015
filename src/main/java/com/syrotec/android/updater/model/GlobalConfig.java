/*
 * Reads and writes the ConfigRoot XML file holding the base URL, UI language and federated-login
 * setting. The file is either imported from a content URI or rewritten by ConnectionSettings when
 * user settings are saved.
 */
package com.syrotec.android.updater.model;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.syrotec.android.updater.UpdaterApplication;
import com.syrotec.android.updater.service.afsfile.AfsFileCommon;
import com.syrotec.android.updater.utils.ImporterFailException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * strict=false ignores unknown elements in the imported XML.
 */
@Root(name = "ConfigRoot", strict = false)
public class GlobalConfig {

	private static final String DEFAULT_LANGUAGE = "EN";
	/**
	 * Package-private so ConnectionSettings can use the same ON/OFF text.
	 */
	static final String FEDERATED_LOGIN_ON = "ON";
	static final String FEDERATED_LOGIN_OFF = "OFF";

	/**
	 * Required: a file without BaseURL fails to parse.
	 */
	@Element(name = "BaseURL")
	String baseURL;
	@Element(name = "UILanguage", required = false)
	String language = DEFAULT_LANGUAGE;
	@Element(name = "FederatedLogin", required = false)
	String federatedLogin = FEDERATED_LOGIN_OFF;

	public String getBaseUrl() {
		return baseURL;
	}

	public String getFederatedLogin() {
		return federatedLogin;
	}

	public Locale getLocaleFromLanguage() {

		// Null or empty language gives a null Locale.
		return language == null || language.isEmpty() ? null : getLocaleFromTag(language);
	}

	private Locale getLocaleFromTag(String tag) {
		// "de-at" splits to Locale("de", "AT"), "en" gives Locale("en"), and a tag with three or
		// more parts gives null.
		final String[] part = tag.split("-");
		if (part.length == 1) {
			return new Locale(part[0].toLowerCase());
		}
		if (part.length == 2) {
			return new Locale(part[0].toLowerCase(), part[1].toUpperCase());
		}
		return null;
	}

	public static GlobalConfig loadGlobalConfig(Context context) {
		final Serializer serializer = new Persister();
		final UpdaterApplication updaterApplication = (UpdaterApplication) context.getApplicationContext();

		InputStream in = null;
		GlobalConfig gc = null;

		try {
			in = updaterApplication.getAfsFile().getInputStream(AfsFileCommon.AfsFileType.GLOBAL_CONFIG_FILE);
			gc = serializer.read(GlobalConfig.class, in);
		}
		catch (Exception e) {
			// A missing file is an expected case and is skipped silently; the method then returns
			// null.
			if (!(e instanceof FileNotFoundException))
				e.printStackTrace();
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return gc;
	}

	public static void saveConfig(Context context, GlobalConfig gc) throws Exception {
		final Serializer serializer = new Persister();
		final UpdaterApplication updaterApplication = (UpdaterApplication) context.getApplicationContext();

		final FileOutputStream out = updaterApplication.getAfsFile().getOutputStream(AfsFileCommon.AfsFileType.GLOBAL_CONFIG_FILE);
		// Overwrites the whole config file with gc.
		serializer.write(gc, out);
		out.close();

	}

	public static GlobalConfig createOrUpdateGlobalConfig(Uri fileUri, Context context) throws ImporterFailException {
		final Serializer serializer = new Persister();

		ContentResolver cr = context.getContentResolver();

		InputStream in = null;
		GlobalConfig gc = null;
		try {
			in = cr.openInputStream(fileUri);
		}
		catch (Exception e) {
			// The boolean passed to ImporterFailException is true only when parsing fails; opening
			// and saving failures pass false.
			throw new ImporterFailException(e, false);
		}
		try {
			gc = serializer.read(GlobalConfig.class, in);
		}
		catch (Exception e) {
			throw new ImporterFailException(e, true);
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		try {
			// The parsed config is saved before it is returned, so a save failure means nothing is
			// returned.
			saveConfig(context, gc);
		}
		catch (Exception e) {
			throw new ImporterFailException(e, false);
		}

		return gc;
	}
}
