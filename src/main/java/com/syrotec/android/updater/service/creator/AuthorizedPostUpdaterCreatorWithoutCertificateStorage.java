/*
 * Creates the POST updater without any client key: setupKeyStore leaves the given KeyStore exactly
 * as received, not even loaded.
 */
package com.syrotec.android.updater.service.creator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.syrotec.android.updater.UpdaterApplication;

import java.security.KeyStore;

public class AuthorizedPostUpdaterCreatorWithoutCertificateStorage extends AbstractAuthorizedPostUpdaterCreator
{

  public AuthorizedPostUpdaterCreatorWithoutCertificateStorage(Context context, PackageManager packageManager, Handler handler, UpdaterApplication.UpdaterSettings settings)
  {
    super(context, packageManager, handler, settings);
  }

  void setupKeyStore(KeyStore ks) throws Exception {
  }
}
