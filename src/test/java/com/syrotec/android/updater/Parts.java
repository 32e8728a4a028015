package com.syrotec.android.updater;

import com.syrotec.android.updater.model.ConnectionSettings;
import com.syrotec.android.updater.model.PackageInfo;
import com.syrotec.android.updater.networkservice.AndroidWebService;
import com.syrotec.android.updater.networkservice.WebService;
import com.syrotec.android.updater.service.afsfile.AfsFile;

import org.robolectric.RuntimeEnvironment;

import standin.StorageDocumentsProvider;

/** The app's parts that the rule tests join as the updater does. */
public final class Parts {
    private Parts() {
    }

    /** The AFS folder as the app opens it once the user has picked it. */
    public static AfsFile afsFolder() {
        StorageDocumentsProvider.register();
        Host.externalStorage("AFS").mkdirs();
        UpdaterApplication app = (UpdaterApplication) RuntimeEnvironment.getApplication();
        app.storeExternalStorageContentUri(StorageDocumentsProvider.treeUri("AFS").toString());
        app.createAfsFile();
        return app.getAfsFile();
    }

    /** A package as the server lists it. */
    public static PackageInfo pack(String packageId, PackageInfo.Platform packagePlatform, long packageSize) {
        return new PackageInfo() {
            {
                id = packageId;
                platform = packagePlatform;
                size = packageSize;
            }
        };
    }

    /** Update settings for user "demo" / "secret", with the proxy user and password of the settings screen. */
    public static UpdaterApplication.UpdaterSettings settings(String baseUrl, String proxyUser, String proxyPassword) {
        UpdaterApplication app = (UpdaterApplication) RuntimeEnvironment.getApplication();
        UpdaterApplication.UserCredentials user = new UpdaterApplication.UserCredentials("demo");
        user.setHamiltonPassword("secret");
        return new UpdaterApplication.UpdaterSettings(app.getSettings(),
                new ConnectionSettings(baseUrl, proxyUser, proxyPassword, null), user);
    }

    /** The web service as the updater's factory builds it. */
    public static AndroidWebService webService(UpdaterApplication.UpdaterSettings settings) {
        AndroidWebService web = new AndroidWebService(RuntimeEnvironment.getApplication(), settings);
        try {
            web.initialize();
        } catch (WebService.WebServiceInitializationException e) {
            throw new IllegalStateException(e);
        }
        return web;
    }
}
