/*
 * Bound Android service whose onBind builds the updater binder from the intent's extras using
 * UpdaterFactory. When creation throws, it falls back to the factory's error updater. The other
 * lifecycle overrides only log or call the superclass.
 */
package com.syrotec.android.updater.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.syrotec.android.updater.UpdaterApplication;
import com.syrotec.android.updater.service.creator.UpdaterFactory;

public class UpdaterServiceStarter extends Service {

    /**
     * updater settings
     */
    public final static String UPDATER_SETTINGS = "UPDATER_SETTINGS";

    /**
     * Extras key for the UpdaterFactory.UpdaterType; UPDATER_SETTINGS likewise keys a Serializable
     * UpdaterApplication.UpdaterSettings.
     */
    public final static String UPDATER_TYPE = "UPDATER_TYPE";

    @Override
    public UpdaterService onBind(Intent intent) {
        Log.d("Updater service starter", "onBind called");
        UpdaterService updaterService;

        Bundle extras = intent.getExtras();
        // An intent without extras fails the bind with IllegalArgumentException rather than
        // falling back to defaults.
        if (extras == null) {
            throw new IllegalArgumentException();
        } else {
            // A missing key yields null from getSerializable, and that null is passed on as is; a
            // value of another type fails the cast with ClassCastException.
            UpdaterApplication.UpdaterSettings updaterSettings = (UpdaterApplication.UpdaterSettings) extras
                    .getSerializable(UPDATER_SETTINGS);

            UpdaterFactory.UpdaterType updaterType = (UpdaterFactory.UpdaterType) extras.getSerializable(UPDATER_TYPE);
            // A new factory is created on every bind, so nothing is reused between binds.
            UpdaterFactory uncachedUpdaterFactory = new UpdaterFactory(updaterType);

            // constructing
            Context baseContext = getBaseContext();
            PackageManager packageManager = baseContext.getPackageManager();
            // onBind runs on the main thread, so this Handler is tied to the main looper.
            Handler handler = new Handler();
            try {
                updaterService = uncachedUpdaterFactory.createUpdater(baseContext, packageManager, handler,
                        updaterSettings);
            } catch (Exception e) {
                // Any creation failure is only printed, and the caller receives whatever
                // createErrorUpdater returns.
                e.printStackTrace();
                updaterService = uncachedUpdaterFactory.createErrorUpdater();
            }
        }
        return updaterService;
    }

    @Override
    public void onCreate() {
        Log.d("Updater service starter", "onCreate called");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("Updater service starter", "onStartCommand called");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

}
