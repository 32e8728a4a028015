/*
 * Contract for turning one listed package into a DownloadedPackage, plus the exception used when a
 * download fails.
 */
package com.syrotec.android.updater.service.packagedownloader;

import com.syrotec.android.updater.UpdaterExceptionVisitor;
import com.syrotec.android.updater.model.DownloadedPackage;
import com.syrotec.android.updater.model.PackageInfo;
import com.syrotec.android.updater.service.Updater;
import com.syrotec.android.updater.service.UpdaterException;

public interface AndroidFePackagesDownloader
{
  DownloadedPackage downloadPackage(PackageInfo packageInfo);

  /**
   * The package is not a constructor argument; getPackageInfo returns null until setPackageInfo is
   * called.
   */
  public static class DownloadingPackageException extends UpdaterException
    implements Updater.PackageUpdateProcessException
  {
    private static final long serialVersionUID = 1L;
    private PackageInfo packageInfo;

    public DownloadingPackageException(Throwable cause)
    {
      super(cause);
    }

    /**
     * Double dispatch: the visitor overload for this exact type is chosen.
     */
    public void visitBy(UpdaterExceptionVisitor visitor)
    {
      visitor.visit(this);
    }

    public void setPackageInfo(PackageInfo packageInfo)
    {
      this.packageInfo = packageInfo;
    }

    public PackageInfo getPackageInfo()
    {
      return this.packageInfo;
    }
  }
}
