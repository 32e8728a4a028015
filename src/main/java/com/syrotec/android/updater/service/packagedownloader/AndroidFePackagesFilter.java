/*
 * Narrows a package list to those not yet installed, separately for global config and Android
 * packages, using the tracker's latest installed entry of each.
 */
package com.syrotec.android.updater.service.packagedownloader;

import com.syrotec.android.updater.model.PackageInfo;
import com.syrotec.android.updater.model.PackagesInfo;
import com.syrotec.android.updater.service.packagestracker.AndroidFeInstalledPackagesTracker;

import java.util.ArrayList;
import java.util.List;

public class AndroidFePackagesFilter
{
  private final AndroidFeInstalledPackagesTracker installedPackagesTracker;

  public AndroidFePackagesFilter(AndroidFeInstalledPackagesTracker installedPackagesTracker)
  {
    this.installedPackagesTracker = installedPackagesTracker;
  }

  public PackagesInfo filter(PackagesInfo packagesInfo) {
    List<PackageInfo> newGlobalPackages = filter(this.installedPackagesTracker.getLatestInstalledGlobalConfig(), packagesInfo, PackageInfo.Platform.globalCfg);

    List<PackageInfo> newAndroidPackages = filter(this.installedPackagesTracker.getLatestInstalledAndroidPackage(), packagesInfo, PackageInfo.Platform.android);

    return new PackagesInfo(newGlobalPackages, newAndroidPackages);
  }

  /**
   * Keeps the given platform's entries that come after the installed package in iteration order.
   * For example with [g1, a1, g2, a2] and a1 installed, the Android result is [a2]. If the
   * installed package is null or absent, every entry of that platform is kept: [a1, a2].
   */
  private static List<PackageInfo> filter(PackageInfo installedPackage, PackagesInfo packages, PackageInfo.Platform platform) {
    List<PackageInfo> newPackages = new ArrayList<>();

    boolean foundInstalledPackage = false;

    for (PackageInfo pack : packages) {
      if (foundInstalledPackage)
      {
        if (pack.getPlatform() == platform)
          newPackages.add(pack);
      }
      else if (pack.equals(installedPackage)) {
        foundInstalledPackage = true;
      }

    }

    if (!foundInstalledPackage) {
      for (PackageInfo pack : packages) {
        if (pack.getPlatform() == platform) {
          newPackages.add(pack);
        }
      }
    }
    return newPackages;
  }
}
