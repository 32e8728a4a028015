/*
 * Builds a complete update service whose package list and package downloads are fetched by POST
 * requests to the configured server. It creates one lazily initialized web service, one Persister,
 * one progress informer and the application's AfsFile, and hands these shared objects to the
 * fetcher, filter, downloader, executor and installed-packages tracker. The fetcher asks for the
 * "globalCfg" and "android" lists at the server address plus "/PackageList". The filter drops what
 * the tracker already records as installed. The downloader posts one request per package to the
 * server address plus "/Package", and the executor extracts and runs it. Subclasses only decide
 * how a client KeyStore is filled.
 */
package com.syrotec.android.updater.service.creator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.syrotec.android.updater.UpdaterApplication;
import com.syrotec.android.updater.model.PackageInfo;
import com.syrotec.android.updater.networkservice.AndroidWebService;
import com.syrotec.android.updater.service.AndroidFeUpdateProgressInformer;
import com.syrotec.android.updater.service.DefaultUpdaterService;
import com.syrotec.android.updater.service.UpdaterService;
import com.syrotec.android.updater.service.afsfile.AfsFile;
import com.syrotec.android.updater.service.packagedownloader.AndroidFePackagesFilter;
import com.syrotec.android.updater.service.packagedownloader.post.PostMethodPackageDownloader;
import com.syrotec.android.updater.service.packagedownloader.post.PostMethodXmlAndroidFePackagesFetcher;
import com.syrotec.android.updater.service.packagedownloader.post.PostPackageListRequest;
import com.syrotec.android.updater.service.packagedownloader.post.PostPackageRequest;
import com.syrotec.android.updater.service.packageexecutor.AndroidFeActionsLoader;
import com.syrotec.android.updater.service.packageexecutor.AndroidFeInstalledPackagesInSystemTracker;
import com.syrotec.android.updater.service.packageexecutor.AndroidFePackageBlocker;
import com.syrotec.android.updater.service.packageexecutor.AndroidFePackageInstaller;
import com.syrotec.android.updater.service.packageexecutor.AndroidFePackageUninstaller;
import com.syrotec.android.updater.service.packageexecutor.AndroidFePackagesExecutor;
import com.syrotec.android.updater.service.packageexecutor.command.AndroidFeCommandCreator;
import com.syrotec.android.updater.service.packageexecutor.command.AndroidFeCommandsLoader;
import com.syrotec.android.updater.service.packagestracker.AndroidFeInstalledPackagesLoader;
import com.syrotec.android.updater.service.packagestracker.AndroidFeInstalledPackagesSaver;
import com.syrotec.android.updater.service.packagestracker.AndroidFeInstalledPackagesTracker;
import com.syrotec.android.updater.utils.ZipExtractor;

import java.net.URI;
import java.security.KeyStore;

import org.simpleframework.xml.core.Persister;

public abstract class AbstractAuthorizedPostUpdaterCreator
  implements UpdaterCreator
{
  /**
   * Also read by both anonymous classes below: to build the web service and to cast to the
   * application that owns the AfsFile.
   */
  private final Context context;
  private final PackageManager packageManager;
  private final Handler handler;
  /**
   * Supplies the server address, credentials, session id and the XML location inside packages; the
   * web service and the installed-packages saver also receive it.
   */
  private final UpdaterApplication.UpdaterSettings updateSettings;

  /**
   * Subclass hook that fills the given KeyStore with client credentials; one subclass loads a
   * KeyChain entry and the other leaves the store untouched.
   */
  abstract void setupKeyStore(KeyStore ks)
    throws Exception;

  AbstractAuthorizedPostUpdaterCreator(Context context, PackageManager packageManager, Handler handler, UpdaterApplication.UpdaterSettings updateSettings)
  {
    this.context = context;
    this.packageManager = packageManager;
    this.handler = handler;
    this.updateSettings = updateSettings;
  }

  /**
   * Each call builds a new object graph. The URIs are plain string concatenation, so an address
   * already ending in "/" yields a double slash, and a malformed address makes URI.create throw
   * IllegalArgumentException.
   */
  public UpdaterService createUpdaterService() {
    URI packagesInfoUri = URI.create(this.updateSettings.getServerAddress() + "/PackageList");

    URI packageUri = URI.create(this.updateSettings.getServerAddress() + "/Package");

    // One factory instance is shared by the fetcher, the downloader and the installed-packages
    // saver, so all of them reuse the same web service once it exists.
    AndroidWebServiceFactory androidWebServiceFactory = new AndroidWebServiceFactory()
    {
      private AndroidWebService webService;

      public AndroidWebService createOrGetWebService()
      {
        if (this.webService == null)
          try
          {
            AndroidWebService webService = new AndroidWebService(context, updateSettings);

            webService.initialize();
            // Kept only once initialized, so a failed initialization is retried on the next call.
            this.webService = webService;
          } catch (Exception e) {
            // Checked initialization failures become unchecked so the factory method can keep a
            // signature without throws.
            throw new RuntimeException(e);
          }
        return this.webService;
      }
    };
    Persister serializer = new Persister();
    // The same informer goes to the downloader, the executor and the service, so their progress
    // reports reach one object.
    AndroidFeUpdateProgressInformer updateProgressInformer = new AndroidFeUpdateProgressInformer();

    // Throws ClassCastException unless the application context is an UpdaterApplication.
    AfsFile afsFile = ((UpdaterApplication)this.context.getApplicationContext()).getAfsFile();
    // The same tracker feeds the filter with the latest installed packages and is passed to the
    // service as well.
    AndroidFeInstalledPackagesTracker installedPackagesTracker = new AndroidFeInstalledPackagesTracker(new AndroidFeInstalledPackagesLoader(serializer, afsFile), new AndroidFeInstalledPackagesSaver(serializer, this.updateSettings, afsFile, androidWebServiceFactory));

    // The two list requests differ only in the platform tag. Their login, password and session id
    // are read once here, so later changes to the settings are not seen by them.
    return new DefaultUpdaterService(new PostMethodXmlAndroidFePackagesFetcher(androidWebServiceFactory, new PostPackageListRequest(this.updateSettings.getHamiltonLogin(), this.updateSettings.getHamiltonPass(), this.updateSettings.getSessionId(), "globalCfg"), new PostPackageListRequest(this.updateSettings.getHamiltonLogin(), this.updateSettings.getHamiltonPass(), this.updateSettings.getSessionId(), "android"), packagesInfoUri), new AndroidFePackagesFilter(installedPackagesTracker), new PostMethodPackageDownloader(androidWebServiceFactory, afsFile, updateProgressInformer, new PackageRequestHttpEntityFactory()
    {
      // Unlike the list requests, this reads login, password and session id afresh for every
      // package request.
      public PostPackageRequest createPackageRequestHttpEntity(String packageId, PackageInfo.Platform platform) {
        return new PostPackageRequest(updateSettings.getHamiltonLogin(), updateSettings.getHamiltonPass(), updateSettings.getSessionId(), platform, packageId);
      }
    }
    , packageUri), new AndroidFePackagesExecutor(new ZipExtractor(), afsFile, this.updateSettings.getXmlFileLocationInPackage(), new AndroidFeCommandsLoader(new AndroidFeActionsLoader(serializer), new AndroidFeCommandCreator(new AndroidFeInstalledPackagesInSystemTracker(this.packageManager), new AndroidFePackageInstaller(this.context, this.handler), new AndroidFePackageUninstaller(this.handler), this.packageManager, new AndroidFePackageBlocker())), updateProgressInformer), installedPackagesTracker, updateProgressInformer, afsFile);
  }

  /**
   * Lets collaborators obtain the shared web service on demand instead of at construction time.
   */
  public interface AndroidWebServiceFactory
  {
    AndroidWebService createOrGetWebService();
  }

  /**
   * Builds the body of one package download request from a package id and its platform.
   */
  public interface PackageRequestHttpEntityFactory
  {
    PostPackageRequest createPackageRequestHttpEntity(String packageId, PackageInfo.Platform platform);
  }
}
