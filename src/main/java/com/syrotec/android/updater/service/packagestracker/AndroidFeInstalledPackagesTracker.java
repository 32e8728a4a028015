/*
 * Holds the installed-packages record in memory between a load from
 * AndroidFeInstalledPackagesLoader and a save through AndroidFeInstalledPackagesSaver. load must
 * run first. Until then the getters, setLatestInstalledPackage and save throw
 * IllegalStateException. Callers update the record with setLatestInstalledPackage, which picks a
 * slot by platform, and write it with save. sendPkgVersionToBackend skips the load check and hands
 * over whatever is in memory.
 */
package com.syrotec.android.updater.service.packagestracker;

import com.syrotec.android.updater.model.LatestInstalledPackage;
import com.syrotec.android.updater.model.PackageInfo;

public class AndroidFeInstalledPackagesTracker {

    private LatestInstalledPackage latestInstalledPackages;
    private final AndroidFeInstalledPackagesLoader installedPackagesLoader;
    private final AndroidFeInstalledPackagesSaver installedPackagesSaver;

    public AndroidFeInstalledPackagesTracker(
            AndroidFeInstalledPackagesLoader installedPackagesLoader,
            AndroidFeInstalledPackagesSaver installedPackagesSaver) {
        this.installedPackagesLoader = installedPackagesLoader;
        this.installedPackagesSaver = installedPackagesSaver;
    }

    public PackageInfo getLatestInstalledGlobalConfig() {
        throwExceptionIfLatestInstalledPackagesIsNull();
        return latestInstalledPackages.getLatestInstalledGlobalConfig();
    }

    public PackageInfo getLatestInstalledAndroidPackage() {
        throwExceptionIfLatestInstalledPackagesIsNull();
        return latestInstalledPackages.getLatestInstalledAndroidPackage();
    }

    /**
     * A null argument clears both slots. A globalCfg package replaces the config slot, and any
     * other platform replaces the Android slot.
     */
    public void setLatestInstalledPackage(PackageInfo packageInfo) {
        throwExceptionIfLatestInstalledPackagesIsNull();
        if (packageInfo == null)
        {
          latestInstalledPackages.removeInstalledPackages();
        }
        else if (packageInfo.getPlatform() == PackageInfo.Platform.globalCfg) {
            latestInstalledPackages.setLatestInstalledGlobalConfig(packageInfo);
        }
        else {
            latestInstalledPackages.setLatestInstalledAndroidPackage(packageInfo);
        }
    }

    public void load() {
        // Replaces the in-memory record. The loader returns an empty record when the file is
        // missing or fails with a NodeException, so this never stores null.
        latestInstalledPackages = installedPackagesLoader.loadInstalledPackages();
    }

    public void save() {
        throwExceptionIfLatestInstalledPackagesIsNull();
        installedPackagesSaver.save(latestInstalledPackages);
    }

    public boolean sendPkgVersionToBackend() {
    	// With no prior load, null is passed on, and the saver then returns true without
    	// contacting the backend.
    	return installedPackagesSaver.sendPkgVersionToBackend(latestInstalledPackages);
    }

    private void throwExceptionIfLatestInstalledPackagesIsNull() {
        if (latestInstalledPackages == null) {
            // Thrown without a message whenever a method runs before load.
            throw new IllegalStateException();
        }
    }
}
