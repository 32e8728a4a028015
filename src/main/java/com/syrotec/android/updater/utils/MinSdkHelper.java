/*
 * Opens an APK as an extra asset path of a fresh AssetManager and walks its compiled manifest with
 * an XML pull parser, stopping at the first uses-sdk tag to take its minSdkVersion attribute.
 */
package com.syrotec.android.updater.utils;

import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the minSdkVersion from an APK's binary AndroidManifest.xml, for an archive that the
 * package manager could not read.
 */
public class MinSdkHelper {
	/**
	 * Manifest attributes such as minSdkVersion live in this namespace; a lookup without it misses
	 * them and yields the default.
	 */
	private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

	/**
	 * Returns 1, Android's default, when the manifest has no uses-sdk minSdkVersion.
	 */
	public static int getMinSdkVersion(File apk) throws IOException, XmlPullParserException {
		int cookie;
		AssetManager assetManager;
		try {
			assetManager = AssetManager.class.newInstance();
			Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
			// addAssetPath is reached by reflection and returns a cookie for the added archive;
			// any reflective failure is rethrown as IOException, so callers handle one failure
			// type.
			cookie = (Integer) addAssetPath.invoke(assetManager, apk.getAbsolutePath());
		} catch (Exception e) {
			throw new IOException(e);
		}
		// A cookie of 0 means the archive could not be added.
		if (cookie == 0)
			throw new IOException("Cannot read " + apk);

		XmlResourceParser parser = assetManager.openXmlResourceParser(cookie, "AndroidManifest.xml");
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "uses-sdk".equals(parser.getName()))
					return parser.getAttributeIntValue(ANDROID_NAMESPACE, "minSdkVersion", Build.VERSION_CODES.BASE);
			}
			return Build.VERSION_CODES.BASE;
		} finally {
			parser.close();
		}
	}
}
