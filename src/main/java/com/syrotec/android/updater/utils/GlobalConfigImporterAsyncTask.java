package com.syrotec.android.updater.utils;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.syrotec.android.updater.model.GlobalConfig;
import com.syrotec.android.updater.ui.activity.MainActivity;

/**
 * Runs the global config import off the UI thread and returns the failure, or null on success.
 */
public class GlobalConfigImporterAsyncTask extends AsyncTask<Void, Void, ImporterFailException> {

    /**
     * start time of the global config import
     */
    private long startTime;

    /**
     * minimum time (in milliseconds) for first extraction / import - to prevent
     * so fast import, that user will not notice, that import progress dialog
     * is flashed up and disposed immediately
     */
    private static final long MIN_TIME_FOR_INITIALIZATION_TO_PREVENT_QUICK_DISMISS_OF_INIT_DIALOG = 2 * 1000;

    private Uri data;
    private MainActivity activity;

    public GlobalConfigImporterAsyncTask(Uri data, MainActivity activity) {
        this.data = data;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        activity.onGlobalConfigImportStarted();
        // Recorded on the UI thread before doInBackground runs. elapsedRealtime is monotonic, so
        // wall-clock changes do not affect the padding below.
        startTime = SystemClock.elapsedRealtime();
    }

    @Override
    protected ImporterFailException doInBackground(Void... params) {
        ImporterFailException error = null;
        try {
            // A null Uri skips the import but still waits out the minimum time and reports success
            // (null).
            if (data != null) {
                GlobalConfig.createOrUpdateGlobalConfig(data, activity);
            }
        } catch (ImporterFailException e) {
            error = e;
        }
        // check whether global config extraction phase took less then minimum
        // time for this phase
        long executionTime = (SystemClock.elapsedRealtime() - startTime);
        // Example: an import taking 500 ms sleeps a further 1500 ms, and one taking over 2000 ms
        // does not sleep.
        if (executionTime < MIN_TIME_FOR_INITIALIZATION_TO_PREVENT_QUICK_DISMISS_OF_INIT_DIALOG) {
            SystemClock.sleep(MIN_TIME_FOR_INITIALIZATION_TO_PREVENT_QUICK_DISMISS_OF_INIT_DIALOG - executionTime);
        }
        return error;
    }

    @Override
    protected void onPostExecute(ImporterFailException error) {
        activity.onGlobalConfigImportFinished(error);
    }

    /**
     * Replaces the activity that onPostExecute reports to. The last one set receives the result.
     */
    public void setCurrentActivity(MainActivity activity) {
        this.activity = activity;
    }
}
