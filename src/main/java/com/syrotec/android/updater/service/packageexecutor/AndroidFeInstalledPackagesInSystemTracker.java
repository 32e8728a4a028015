/*
 * Looks up packages installed on the device through PackageManager, either by package name alone
 * or by exact name, version code and version name. Both methods fetch the full installed list on
 * each call and return the first match, or null when nothing matches. They are synchronized on the
 * tracker, so lookups run one at a time.
 */
package com.syrotec.android.updater.service.packageexecutor;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class AndroidFeInstalledPackagesInSystemTracker {
	private final PackageManager packageManager;

	public AndroidFeInstalledPackagesInSystemTracker(PackageManager packageManager) {
		this.packageManager = packageManager;
	}
	
	public synchronized PackageInfo findPackage(String packageName) {
		// Flags of 0 request basic PackageInfo with no extra sections. A fresh list is fetched on
		// every call, so a change that has just finished is reflected.
		List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
		for (PackageInfo installedPackage : installedPackages) {
			// packageName must not be null, because equals is called on it.
			if (packageName.equals(installedPackage.packageName))
				return installedPackage;
		}
		return null;
	}

	public synchronized PackageInfo findPackage(PackageInfo toFind) {
		List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
		
		String toFindPackageName = toFind.packageName;
		int toFindVersionCode = toFind.versionCode;
		String toFindVersionName = toFind.versionName;
		
		for (PackageInfo installedPackage : installedPackages) {
			String installedPackageName = installedPackage.packageName;
			int installedVersionCode = installedPackage.versionCode;
			String installedVersionName = installedPackage.versionName;
			
			if (!toFindPackageName.equals(installedPackageName))
				continue;
			if (toFindVersionCode != installedVersionCode)
				continue;
			// Version names are compared null-safely: two null names count as equal, and a null on
			// only one side is a mismatch.
			if (toFindVersionName == null ? installedVersionName != null : !toFindVersionName.equals(installedVersionName))
				continue;
			
			return installedPackage;
		}
		return null;
	}
}
