/*
 * Opens the system package-installer screen for an APK file by posting the work to the guiThread
 * handler. Below Android N the file is passed as a file URI. From N on it goes through a
 * FileProvider content URI, and the intent carries read and write URI grants.
 */
package com.syrotec.android.updater.service.packageexecutor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.FileProvider;

import com.syrotec.android.updater.ui.activity.PackagesActivity;

import java.io.File;

public class AndroidFePackageInstaller {
	private static final String PACKAGE_TYPE = "application/vnd.android.package-archive";

	private final Context context;
	private final Handler guiThread;

	public AndroidFePackageInstaller(Context context, Handler guiThread) {
		this.context = context;
		this.guiThread = guiThread;
	}

	public void installApplication(final File applicationPackage) {
		guiThread.post(() -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            if (oldInstallMode()) {
				uri = Uri.fromFile(applicationPackage);
			} else {
				// The authority is the app's package name plus ".provider", so an app "a.b" uses
				// "a.b.provider". It has to match a FileProvider authority registered for the app.
				String packageName = context.getApplicationContext().getPackageName();
				String authority = packageName + ".provider";

				uri = FileProvider.getUriForFile(context, authority, applicationPackage);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
            intent.setDataAndType(uri, PACKAGE_TYPE);
            // The activity is started from the static PackagesActivity instance, so that instance
            // must be set when the posted runnable runs.
            PackagesActivity.instance.startActivity(intent);
        });
	}

	private static boolean oldInstallMode() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
	}
}
