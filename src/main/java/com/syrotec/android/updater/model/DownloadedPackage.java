/*
 * Pairs a downloaded package file with the PackageInfo that describes it.
 */
package com.syrotec.android.updater.model;

import java.io.File;

/**
 * Contains downloaded package file and its details.
 */
public class DownloadedPackage {

	private PackageInfo packageInfo;
	private File packageFile;

	public DownloadedPackage(PackageInfo packageInfo, File packageFile) {
		this.packageInfo = packageInfo;
		this.packageFile = packageFile;
	}

	public PackageInfo getPackageInfo() {
		return packageInfo;
	}

	public File getFile() {
		return packageFile;
	}

	@Override
	public String toString() {
		return "PackageInfo: " + packageInfo + ", packageFile: " + packageFile;
	}
}
