/*
 * Records the most recently installed global config and Android package as optional XML elements.
 * Setting the Android package wraps it in AndroidPackageInfo with the current update date, so the
 * saved record carries when it was installed.
 */
package com.syrotec.android.updater.model;

import com.syrotec.android.updater.utils.DateTimeTools;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Contains information about last installed packages, with separation of latest installed Android package and global config.
 */
@Root(name = "LatestInstalledPackage")
public class LatestInstalledPackage {

	@Element(name = "GlobalConfig", required = false)
	private PackageInfo latestInstalledGlobalConfig;
	@Element(name = "AndroidPackage", required = false)
	private AndroidPackageInfo latestInstalledAndroidPackage;

	public void setLatestInstalledGlobalConfig(PackageInfo installedGlobalConfig) {
		latestInstalledGlobalConfig = installedGlobalConfig;
	}

	public void setLatestInstalledAndroidPackage(PackageInfo installedAndroidPackage) {
		// A null argument clears the entry; otherwise the date comes from
		// DateTimeTools.getDateOfUpdate() at the moment of this call.
		latestInstalledAndroidPackage = installedAndroidPackage == null ? null : AndroidPackageInfo.createAndroidPackageInfo(DateTimeTools.getDateOfUpdate(), installedAndroidPackage);
	}

	public void removeInstalledPackages() {
		// Both entries become null, so both elements are omitted when serialized.
		setLatestInstalledGlobalConfig(null);
		setLatestInstalledAndroidPackage(null);
	}

	public PackageInfo getLatestInstalledGlobalConfig() {
		return latestInstalledGlobalConfig;
	}

	public AndroidPackageInfo getLatestInstalledAndroidPackage() {
		return latestInstalledAndroidPackage;
	}

	@Override
	public String toString() {
		return "Latest installed global config: " + latestInstalledGlobalConfig + ", Latest installed android package: " + latestInstalledAndroidPackage;
	}

	/**
	 * Contains Android package data about latest installed package together with date of installation.
	 */
	public static class AndroidPackageInfo extends PackageInfo {

		/**
		 * Optional, so records saved without a date still parse.
		 */
		@Element(name = "Date", required = false)
		private String date;

		/**
		 * Copies description, id, size, type and platform field by field from the given
		 * PackageInfo and adds the date.
		 */
		public static AndroidPackageInfo createAndroidPackageInfo(String date, PackageInfo packageInfo) {
			AndroidPackageInfo androidPackageInfo = new AndroidPackageInfo();
			androidPackageInfo.description = packageInfo.description;
			androidPackageInfo.id = packageInfo.id;
			androidPackageInfo.size = packageInfo.size;
			androidPackageInfo.type = packageInfo.type;
			androidPackageInfo.platform = packageInfo.platform;
			androidPackageInfo.date = date;
			return androidPackageInfo;
		}
	}
}
