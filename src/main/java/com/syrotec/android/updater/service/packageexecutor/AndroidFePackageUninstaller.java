/*
 * Opens the system uninstall screen for a package name. It posts an ACTION_DELETE intent with a
 * "package:" URI to the guiThread handler and starts it from the PackagesActivity instance.
 */
package com.syrotec.android.updater.service.packageexecutor;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.syrotec.android.updater.ui.activity.PackagesActivity;

public class AndroidFePackageUninstaller {
	private static final String PACKAGE_PREFIX = "package:";
	
	private final Handler guiThread;
	
	public AndroidFePackageUninstaller(Handler guiThread) {
		this.guiThread = guiThread;
	}
	
	public void uninstallApplication(final String packageToUninstall) {
		guiThread.post(new Runnable() {
			@Override
			public void run() {
				// For example, "com.example.app" becomes "package:com.example.app".
				String toUninstallUri = PACKAGE_PREFIX + packageToUninstall;
				Uri packageUri = Uri.parse(toUninstallUri);
				Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);

				PackagesActivity.instance.startActivity(intent);
			}
		});
	}
}
