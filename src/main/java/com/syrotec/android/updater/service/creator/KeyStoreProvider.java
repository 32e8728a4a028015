package com.syrotec.android.updater.service.creator;

import android.content.Context;
import android.security.KeyChain;

import androidx.annotation.WorkerThread;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Fetches a KeyChain private key and its chain once and keeps them for later reads.
 */
public class KeyStoreProvider
{
  private final String certificateAlias;

  private final Context context;
  private PrivateKey privateKey;
  private X509Certificate[] certificateChain;
  private boolean alreadyInitialized = false;

  public KeyStoreProvider(Context context, String certificateAlias) {
    this.context = context;
    this.certificateAlias = certificateAlias;
  }

  /**
   * Null until initialize has run.
   */
  public PrivateKey getPrivateKey() {
    return this.privateKey;
  }

  public X509Certificate[] getCertificateChain() {
    return this.certificateChain;
  }

  @WorkerThread
  public void initialize(KeyStore ks) throws Exception
  {
    // Only the first call that succeeds counts. Later calls return at once, even with a different
    // KeyStore, which then stays unloaded and empty; after a failure the next call tries again.
    if (!this.alreadyInitialized) {
      this.privateKey = KeyChain.getPrivateKey(this.context, this.certificateAlias);

      this.certificateChain = KeyChain.getCertificateChain(this.context, this.certificateAlias);

      ks.load(null, null);

      ks.setKeyEntry(this.certificateAlias, this.privateKey, null, this.certificateChain);
      this.alreadyInitialized = true;
    }
  }
}
