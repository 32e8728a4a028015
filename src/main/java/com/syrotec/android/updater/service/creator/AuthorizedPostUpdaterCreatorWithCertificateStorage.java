/*
 * Creates the POST updater with a client certificate: the alias comes from the settings, and the
 * private key and chain are read from the Android KeyChain into an in-memory KeyStore entry. With
 * no alias configured the store is left untouched.
 */
package com.syrotec.android.updater.service.creator;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.security.KeyChain;

import com.syrotec.android.updater.UpdaterApplication;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AuthorizedPostUpdaterCreatorWithCertificateStorage extends AbstractAuthorizedPostUpdaterCreator
{

  private final Context context;

  private final String certificateAlias;

  public AuthorizedPostUpdaterCreatorWithCertificateStorage(Context context, PackageManager packageManager, Handler handler, UpdaterApplication.UpdaterSettings settings)
  {
    super(context, packageManager, handler, settings);
    this.context = context;
    this.certificateAlias = settings.getCertificateAlias();
  }

  /**
   * KeyChain calls can block and must not run on the main thread, so callers need a worker thread.
   */
  void setupKeyStore(KeyStore ks) throws Exception {
    if (this.certificateAlias != null) {
      PrivateKey privateKey = KeyChain.getPrivateKey(this.context, this.certificateAlias);

      X509Certificate[] certificateChain = KeyChain.getCertificateChain(this.context, this.certificateAlias);

      // On devices the application flags, a strong reference to the key is kept by the
      // application.
      if (UpdaterApplication.hasPrivateKeyGarbageCollectionBug()) {
        UpdaterApplication.keepReferenceToPrivateKey(privateKey);
      }
      // A null stream creates an empty store; setKeyEntry on a store that was never loaded throws
      // KeyStoreException.
      ks.load(null, null);

      // The entry has no password and is stored under the same alias as in the KeyChain.
      ks.setKeyEntry(this.certificateAlias, privateKey, null, certificateChain);
    }
  }
}
