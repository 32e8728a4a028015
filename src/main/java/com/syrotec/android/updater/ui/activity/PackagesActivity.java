/*
 * Runs a package update through a started and bound updater service and shows each package's
 * progress in a list. onChildCreate reads the update type, connection settings and credentials
 * from the intent extras, or from the persister when there are none, then starts and binds the
 * service. The connection either makes this screen the listener of an update already running or
 * launches a new one. The service reports back through update() and handleException(), which
 * switch between the loading view and the list, refresh the adapter and open the finish or error
 * dialog. The adapter renders rows from the shared updateProgressInfo field, and onDestroy stops
 * the service only when the screen is finishing.
 */
package com.syrotec.android.updater.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syrotec.android.updater.R;
import com.syrotec.android.updater.UpdaterApplication;
import com.syrotec.android.updater.UpdaterDataPersister;
import com.syrotec.android.updater.model.ConnectionSettings;
import com.syrotec.android.updater.model.PackageInfo;
import com.syrotec.android.updater.model.UpdateProgressInfo;
import com.syrotec.android.updater.model.UpdateType;
import com.syrotec.android.updater.service.Updater;
import com.syrotec.android.updater.service.UpdaterService;
import com.syrotec.android.updater.service.UpdaterServiceStarter;
import com.syrotec.android.updater.service.creator.UpdaterFactory;
import com.syrotec.android.updater.service.packagedownloader.AndroidFePackagesInfoFetcher;
import com.syrotec.android.updater.ui.dialog.CorrectedDialog;
import com.syrotec.android.updater.ui.dialog.ExceptionDialogCreator;
import com.syrotec.android.updater.ui.dialog.GenericOkDialog;
import com.syrotec.android.updater.utils.AuthenticateLibWrapper;

public class PackagesActivity extends BaseActionbarActivity implements Updater.UpdateListener {

    /**
     * The intent carries no extras, so onChildCreate takes the restore path: it reads everything
     * from the persister and treats the service as already started.
     */
    static Intent createIntentAfterSelfUpdate(Context context) {
        return new Intent(context, PackagesActivity.class);
    }

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog; EXCEPTION_DIALOG is also
     * handed to ExceptionDialogCreator.
     */
    private static final int EXCEPTION_DIALOG = 1;
    private static final int UPDATE_FINISHED_DIALOG = 2;
    /**
     * Set in onChildCreate and cleared in onDestroy only while it still points to that same
     * activity, so a newer instance created before the old one is destroyed, as on rotation, stays
     * registered.
     */
    public static PackagesActivity instance = null;
    public static final String EXTRAS_SYNCHRONIZATION_SETTINGS = "EXTRAS_SYNCHRONIZATION_SETTINGS";
    public static final String EXTRAS_USER_CREDENTIALS = "EXTRAS_USER_CREDENTIALS";
    /**
     * Result code set by handleException when credentials are rejected; the update type travels
     * under the key declared next.
     */
    public final static int RESULT_BAD_CREDENTIALS = 1;
    public static final String RESULT_BAD_CREDENTIALS_EXTRAS_UPDATE_TYPE = "RESULT_BAD_CREDENTIALS_EXTRAS_UPDATE_TYPE";
    public static final String EXTRAS_UPDATE_TYPE = "EXTRAS_UPDATE_TYPE";
    private final static String EXCEPTION_DIALOG_BUNDLE = "EXCEPTION_DIALOG_BUNDLE";
    private final static String UPDATE_FINISHED_DIALOG_BUNDLE = "UPDATE_FINISHED_DIALOG_BUNDLE";
    private final static String UPDATE_FINISHED_DIALOG_IS_VISIBLE = "UPDATE_FINISHED_DIALOG_IS_VISIBLE";
    private final static String UPDATE_PROGRESS_STATE = "UPDATE_PROGRESS_STATE";
    private final static String UPDATE_CANCELLED_STATE = "UPDATE_CANCELLED_STATE";
    private final static String UPDATE_STARTED_STATE = "UPDATE_STARTED_STATE";
    /**
     * The same class is used to start, bind and stop the service, so stopService reaches the
     * service that was started.
     */
    private static final Class<UpdaterServiceStarter> UPDATER_SERVICE_CLASS = UpdaterServiceStarter.class;
    private UpdaterService updaterService;
    private UpdaterServiceConnection serviceConnection;
    private ExceptionDialogCreator exceptionDialogCreator;
    /**
     * True on the restore path, restored from saved state, and set after every connection;
     * onServiceConnected uses it to choose between re-attaching and launching an update.
     */
    private boolean updaterServiceWasAlreadyStarted;
    /**
     * Set when the finish dialog is created and never reset here, so a replayed ENDING_UPDATE
     * progress does not open the dialog a second time.
     */
    private boolean updateFinishedDialogIsVisible;
    /**
     * Set by handleException; from then on the adapter shows pending and current rows as not
     * installed.
     */
    private boolean updateCancelled;
    /**
     * Replaced as a whole by update() and read by the adapter on every call, so a new value plus
     * notifyDataSetChanged is enough to redraw the list.
     */
    private UpdateProgressInfo updateProgressInfo;
    private ListView listView;
    private View loadingLayout;
    private PackagesAdapter adapter;
    private Drawable progressBarDrawable;
    /**
     * False after onResume and true after onPause; gates both calls to mainScreenBecomeVisible.
     */
    private boolean onPauseCalled;

    /**
     * All three extras are read back with getSerializable in onChildCreate.
     */
    static Intent createIntent(Context context, UpdateType updateType, ConnectionSettings connectionSettings,
                               UpdaterApplication.UserCredentials userCredentials) {
        Intent ret = new Intent(context, PackagesActivity.class);
        ret.putExtra(EXTRAS_UPDATE_TYPE, updateType);
        ret.putExtra(EXTRAS_SYNCHRONIZATION_SETTINGS, connectionSettings);
        ret.putExtra(EXTRAS_USER_CREDENTIALS, userCredentials);
        return ret;
    }

    @Override
    protected int getXmlLayoutWithActionbar() {
        return R.layout.screen__packages;
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onChildCreate(Bundle savedInstanceState) {

        // FLAG_KEEP_SCREEN_ON is added only when keepScreenActiveToPreventDozeMode returns true,
        // that is from API 23, where Doze exists.
        if (keepScreenActiveToPreventDozeMode())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Cleared again only in onDestroy when the activity is finishing.
        getApp().setUpdaterServiceRunning(true);

        PackagesActivity.instance = this;

        super.setSettingsButtonVisibility(false);
        UpdaterDataPersister persister = new UpdaterDataPersister(this);
        // Paired with storeUpdateProcessEnded in onPause, which runs only when the activity is
        // finishing.
        persister.storeUpdateProcessStarted();

        // Se l'Activity è stata killata o il processo è stato killato, allora si deve ripristinare i dati sullo stato
        // dell'update dal DB.
        Bundle extras = getIntent().getExtras();
        // Only a missing extras bundle triggers the restore; a bundle without one of the keys
        // takes the other branch and yields null for that value.
        boolean restoreData = (extras == null);

        UpdateType updateType;
        ConnectionSettings connectionSettings;
        UpdaterApplication.UserCredentials userCredentials;
        if (restoreData) {
            updateType = persister.restoreUpdateType();
            // Connection settings come from AuthenticateLibWrapper, since the persister stores
            // only the update type and the credentials here.
            connectionSettings = AuthenticateLibWrapper.getInstance(this).getConnectionSettings(this);
            userCredentials = persister.restoreUserCredentials();

            // CASE: se l'UpdaterService era già stato avviato prima che l'Activity venisse killata, allora non va
            // riavviato ma ripreso.
            updaterServiceWasAlreadyStarted = true;
        } else {
            updateType = (UpdateType) extras.getSerializable(EXTRAS_UPDATE_TYPE);
            connectionSettings = (ConnectionSettings) extras.getSerializable(EXTRAS_SYNCHRONIZATION_SETTINGS);
            userCredentials = (UpdaterApplication.UserCredentials) extras.getSerializable(EXTRAS_USER_CREDENTIALS);

            // Se non c'era da ripristinare da DB, allora tocca aggiornare il DB.
            persister.storeUpdateType(updateType);
            // Persisting here lets the restore path and handleException read the same values
            // later.
            persister.storeUserCredentials(userCredentials);
        }

        listView = (ListView) findViewById(android.R.id.list);
        loadingLayout = findViewById(android.R.id.progress);
        updateProgressInfo = new UpdateProgressInfo();
        adapter = new PackagesAdapter();
        exceptionDialogCreator = new ExceptionDialogCreator(this, EXCEPTION_DIALOG);
        Resources res = getResources();
        // Only Incremental gets the normal drawable; any other type, null included, gets the full
        // one.
        if (updateType == UpdateType.Incremental)
            progressBarDrawable = res.getDrawable(R.drawable.screen__packages__progress_listitem_update_normal);
        else
            progressBarDrawable = res.getDrawable(R.drawable.screen__packages__progress_listitem_update_full);
        listView.setAdapter(adapter);

        // Saved state overrides the flag set by the restore branch, and the finish-dialog flag is
        // restored before progress is replayed so the replay does not show the dialog again.
        if (savedInstanceState != null) {
            updateCancelled = savedInstanceState.getBoolean(UPDATE_CANCELLED_STATE);
            updaterServiceWasAlreadyStarted = savedInstanceState.getBoolean(UPDATE_STARTED_STATE);
            updateFinishedDialogIsVisible = savedInstanceState.getBoolean(UPDATE_FINISHED_DIALOG_IS_VISIBLE);
            UpdateProgressInfo savedProgressInfo = (UpdateProgressInfo) savedInstanceState.getSerializable(UPDATE_PROGRESS_STATE);
            if (savedProgressInfo != null) {
                update(savedProgressInfo);
            }

            // A cancelled update sends no further progress, so the spinner must not stay visible.
            if (updateCancelled) {
                loadingLayout.setVisibility(View.GONE);
            }
        }

        // Prepara l'update da istanziare nel service e invoca il service.
        UpdaterApplication app = super.getUpdaterApplication();
        UpdaterApplication.ApplicationDefinedSettings settings = app.getSettings();
        UpdaterApplication.UpdaterSettings updaterSettings =
                new UpdaterApplication.UpdaterSettings(settings, connectionSettings, userCredentials);

        Context applicationContext = getApplicationContext();
        // The same intent is used to start and to bind, so both reach the same service.
        Intent intent = new Intent(applicationContext, UPDATER_SERVICE_CLASS);
        intent.putExtra("UPDATER_SETTINGS", updaterSettings);
        intent.putExtra("UPDATER_TYPE",
                app.systemHasCredentialsStorage() ? UpdaterFactory.UpdaterType.AUTHORIZED_POST_UPDATER_WITH_CERTIFICATE_STORAGE :
                        UpdaterFactory.UpdaterType.AUTHORIZED_POST_UPDATER_WITHOUT_CERTIFICATE_STORAGE);
        // Starting the service as well as binding keeps it alive when onDestroy unbinds on a
        // recreation such as rotation; only stopService ends it.
        applicationContext.startService(intent);

        // Bind del service, questa Activity è uno di quei "component" che può comunicare col Service.
        this.serviceConnection = new UpdaterServiceConnection(updateType);
        // If binding fails, a plain RuntimeException goes through handleException and the error
        // dialog is shown.
        if (!applicationContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            handleException(new RuntimeException());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (PackagesActivity.instance == this)
            PackagesActivity.instance = null;

        // Unbind, far sì che l'Activity non riceva più le call al suo UpdateListener.
        Context applicationContext = getApplicationContext();
        // Unbinding on every destroy stops callbacks to this instance; the next instance binds
        // again and takes over as listener in onServiceConnected.
        applicationContext.unbindService(serviceConnection);

        if (isFinishing()) {
            // Quando l'activity viene killata insieme all'intero processo, questa istruzione non viene eseguita.
            // In quasi tutti gli altri casi in cui la Activity viene killata(ad es. rotazione schermo), lo è.
            getApp().setUpdaterServiceRunning(false);
            // The service is stopped only when the screen is really closing, matching the start in
            // onChildCreate.
            applicationContext.stopService(new Intent(applicationContext, UPDATER_SERVICE_CLASS));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {

        CorrectedDialog ret = null;

        // With the managed dialog API this runs only on the first showDialog for an id, so the
        // package count in args is read once.
        if (id == UPDATE_FINISHED_DIALOG) {
            int packagesTotalAmount = args.getInt(UPDATE_FINISHED_DIALOG_BUNDLE);
            ret = new UpdateFinishedDialog(PackagesActivity.this, packagesTotalAmount);
            updateFinishedDialogIsVisible = true;
        } else if (id == EXCEPTION_DIALOG) {
            // The exception was put in the bundle by handleException as a Serializable.
            Exception exception = (Exception) args.getSerializable(EXCEPTION_DIALOG_BUNDLE);
            ret = exceptionDialogCreator.createDialog(exception);
        }

        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();

        onPauseCalled = false;
        // Viene posticipata la call al service.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (updaterService == null || onPauseCalled) // Il mainScreen non è visibile (es. aperta la notification bar sopra questo activity
                    return;

                updaterService.mainScreenBecomeVisible();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        onPauseCalled = true;

        if (isFinishing()) {
            new UpdaterDataPersister(PackagesActivity.this).storeUpdateProcessEnded();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restored in onChildCreate so a recreated screen keeps its cancelled state, start flag,
        // dialog flag and last progress.
        outState.putBoolean(UPDATE_CANCELLED_STATE, updateCancelled);
        outState.putBoolean(UPDATE_STARTED_STATE, updaterServiceWasAlreadyStarted);
        outState.putBoolean(UPDATE_FINISHED_DIALOG_IS_VISIBLE, updateFinishedDialogIsVisible);
        outState.putSerializable(UPDATE_PROGRESS_STATE, updateProgressInfo);
    }

    @Override
    public void onBackPressed() {
        // Back does not leave the screen; it finishes from the finish dialog's OK or from the
        // bad-credentials path.
        Toast.makeText(PackagesActivity.this, R.string.screen__packages__waitUntilUpdateFinishes, Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void update(UpdateProgressInfo updateProgressInfo) {
        this.updateProgressInfo = updateProgressInfo;
        UpdateProgressInfo.CurrentAction currentAction = updateProgressInfo.getCurrentAction();

        // Until the choosing phase ends only the loading view is shown; afterwards the list
        // replaces it and is refreshed with the new progress.
        if (currentAction.hasChoosingPhaseEnded()) {
            listView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);

            adapter.notifyDataSetChanged();

            // Example: a replayed ENDING_UPDATE with the flag already true just refreshes the list
            // and opens no new dialog.
            if (currentAction == UpdateProgressInfo.CurrentAction.ENDING_UPDATE && !updateFinishedDialogIsVisible) {
                int packageTotalAmount = updateProgressInfo.getTotalAmountOfPackages();

                Bundle args = new Bundle();
                args.putInt(UPDATE_FINISHED_DIALOG_BUNDLE, packageTotalAmount);
                showDialog(UPDATE_FINISHED_DIALOG, args);
            }
        } else {

            listView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void handleException(Exception exception) {
        // The list keeps its current visibility; notifyDataSetChanged redraws pending and current
        // rows as not installed.
        loadingLayout.setVisibility(View.GONE);
        updateCancelled = true;
        adapter.notifyDataSetChanged();

        boolean isUnauthorizedWrongCredentialsException =
                exception instanceof AndroidFePackagesInfoFetcher.UnauthorizedFetchingPackagesInfoDueToNotAcceptedSyrotecSfaCredentialsException;
        // Rejected credentials are returned to the caller with the stored update type instead of
        // being shown; any other exception opens the error dialog.
        if (isUnauthorizedWrongCredentialsException) {
            // Stored on both start paths, so a restored screen has it too.
            UpdateType updateType = new UpdaterDataPersister(this).restoreUpdateType();
            Intent result = new Intent();
            result.putExtra(RESULT_BAD_CREDENTIALS_EXTRAS_UPDATE_TYPE, updateType);
            setResult(RESULT_BAD_CREDENTIALS, result);
            finish();
        } else {
            Bundle args = new Bundle();
            args.putSerializable(EXCEPTION_DIALOG_BUNDLE, exception);
            showDialog(EXCEPTION_DIALOG, args);
        }
    }

    private UpdaterApplication getApp() {
        return (UpdaterApplication) getApplication();
    }

    /**
     * Returns true only when the platform is API 23 or newer, where Doze exists.
     */
    public boolean keepScreenActiveToPreventDozeMode() {
        boolean androidVersionHasDozeMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        return androidVersionHasDozeMode;
    }

    /**
     * Each call reads the outer updateProgressInfo field, so the adapter holds no copy of the
     * package list.
     */
    private class PackagesAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        public PackagesAdapter() {
            inflater = LayoutInflater.from(PackagesActivity.this);
        }

        @Override
        public int getCount() {
            return updateProgressInfo.getPackagesInfo().size();
        }

        @Override
        public PackageInfo getItem(int index) {
            return updateProgressInfo.getPackagesInfo().get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        /**
         * Rows are display-only and cannot be selected.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View ret = convertView;
            if (ret == null) {
                // Recycled rows reuse their views, so every widget state, icon and progress bar
                // included, is reset below on each call.
                ret = inflater.inflate(R.layout.screen__packages__listitem, null);
            }

            TextView description = (TextView) ret.findViewById(R.id.listItemPackageDescription);
            TextView status = (TextView) ret.findViewById(R.id.listItemPackageProgressText);
            ProgressBar progressBar = (ProgressBar) ret.findViewById(R.id.listItemPackageProgressBar);

            PackageInfo pkInfo = getItem(index);
            String descriptionText = pkInfo.getDescription();

            // getCurrentPackage counts from one; example: 3 gives index 2, so rows 0 and 1 show
            // installed, row 2 shows its action and rows 3 and up are pending. A value of 0 gives
            // -1 and every row counts as pending.
            int currentUpdatedPackageIndex = updateProgressInfo.getCurrentPackage() - 1;
            // These defaults mean installed and apply to rows before the current one and to the
            // current one once the update is ending.
            int iconId = R.id.doneImage;
            int textId = R.string.screen__packages__listItemStatusInstalled;
            int progressBarVisibility = View.GONE;

            if (index >= currentUpdatedPackageIndex) {
                if (index > currentUpdatedPackageIndex) {
                    // CASE: "Questi sono i package che ancora andranno installati, non sono in fase
                    // di installazione.
                    iconId = updateCancelled ? R.id.cancelledImage : R.id.waitingImage;
                    textId = updateCancelled ?
                            R.string.screen__packages__listItemStatusNotInstalled :
                            R.string.screen__packages__listItemStatusNotYetInstalled;

                } else if (index == currentUpdatedPackageIndex) {
                    // CASE: "E' il pacchetto che attualmente si sta installando".
                    UpdateProgressInfo.CurrentAction currentAction = updateProgressInfo.getCurrentAction();
                    // At ENDING_UPDATE the current row keeps the installed defaults and no
                    // progress bar.
                    if (currentAction == UpdateProgressInfo.CurrentAction.ENDING_UPDATE) {
                        // CASE: "E' l'ultimo pacchetto ad essere stato aggiornato".
                    } else {
                        iconId = updateCancelled ? R.id.cancelledImage : R.id.downloadingImage;
                        textId = updateCancelled ? R.string.screen__packages__listItemStatusNotInstalled :
                                getText(currentAction);

                        // Drawable picked from the update type in onChildCreate.
                        progressBar.setProgressDrawable(progressBarDrawable);

                        // When cancelled the bar stays GONE, because progressBarVisibility keeps
                        // its default.
                        if (!updateCancelled) {
                            // Only downloading and starting report a percentage; extracting,
                            // executing and saving show an indeterminate bar.
                            if (currentAction == UpdateProgressInfo.CurrentAction.DOWNLOADING_PACKAGE ||
                                    currentAction == UpdateProgressInfo.CurrentAction.STARTING_NEW_PACKAGE) {
                                progressBar.setProgress(updateProgressInfo.getCurrentPackagePercentageOfProgress());
                                progressBar.setIndeterminate(false);
                            } else {
                                progressBar.setIndeterminate(true);
                            }
                            progressBarVisibility = View.VISIBLE;
                        }
                    }
                }
            }

            showIcon(ret, iconId);

            description.setText(descriptionText);
            status.setText(textId);
            progressBar.setVisibility(progressBarVisibility);

            return ret;
        }

        /**
         * Exactly one of the four icons ends up visible, which also hides any icon left on a
         * recycled row.
         */
        private void showIcon(View parent, int viewIdToBeVisible) {
            showOrHideIcon(parent, R.id.waitingImage, viewIdToBeVisible);
            showOrHideIcon(parent, R.id.downloadingImage, viewIdToBeVisible);
            showOrHideIcon(parent, R.id.doneImage, viewIdToBeVisible);
            showOrHideIcon(parent, R.id.cancelledImage, viewIdToBeVisible);
        }

        private void showOrHideIcon(View parent, int viewIdToBeShowedOrHidden, int viewIdToBeVisible) {
            int visibility = viewIdToBeShowedOrHidden == viewIdToBeVisible ? View.VISIBLE : View.GONE;
            parent.findViewById(viewIdToBeShowedOrHidden).setVisibility(visibility);
        }

        /**
         * Any action not listed, such as ENDING_UPDATE, maps to the unknown status text.
         */
        private int getText(UpdateProgressInfo.CurrentAction currentAction) {
            int ret;
            switch (currentAction) {
                case DOWNLOADING_PACKAGE:
                case STARTING_NEW_PACKAGE:
                    ret = R.string.screen__packages__listItemStatusDownloading;
                    break;
                case EXTRACTING_PACKAGE:
                case EXECUTING_PACKAGE:
                case SAVING_PACKAGE_INFO:
                    ret = R.string.screen__packages__listItemStatusInstalling;
                    break;
                default:
                    ret = R.string.screen__packages__listItemStatusUnknown;
                    break;
            }
            return ret;
        }
    }

    private class UpdaterServiceConnection implements ServiceConnection {

        private final UpdateType updateType;

        private UpdaterServiceConnection(UpdateType updateType) {
            this.updateType = updateType;
        }

        @SuppressLint("LongLogTag")
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The returned binder is used directly as the UpdaterService.
            UpdaterService localBinder = ((UpdaterService) service);
            PackagesActivity.this.updaterService = localBinder;

            Log.d("service connection - updaterServiceWasAlreadyStarted",
                    PackagesActivity.this.updaterServiceWasAlreadyStarted + "");
            boolean updateServiceIsUpdating = localBinder.startedUpdating();
            Log.d("service connection - updateServiceIsUpdating", updateServiceIsUpdating + "");
            // Re-attaching needs both a running update and a belief that it was already started.
            // Examples: a first start has the flag false and launches with the intent's type;
            // after rotation the flag is true and the service is updating, so only the listener
            // changes.
            boolean updaterServiceWasStarted =
                    updateServiceIsUpdating && PackagesActivity.this.updaterServiceWasAlreadyStarted;
            if (updaterServiceWasStarted) {
                // CASE: l'update è già in corso e questa activity si è appena connessa al service, esegue
                // il cambio del listener a questa Activity.
                localBinder.setListener(PackagesActivity.this);
                // Viene comunicato al service stesso che siamo in visibile nel mainScreenBecomeVisible.
                if (!onPauseCalled)
                    localBinder.mainScreenBecomeVisible();
            } else {
                // CASE: appena connesso al service, se l'update non era in corso, allora l'update va lanciato.
                UpdateType updateTypeToBeUsed =
                        PackagesActivity.this.updaterServiceWasAlreadyStarted ? UpdateType.Incremental : updateType;
                PackagesActivity.this.updaterService.executeUpdate(updateTypeToBeUsed,
                        PackagesActivity.this);
            }
            // Set after either branch so a later reconnection of a recreated screen re-attaches
            // instead of launching again.
            PackagesActivity.this.updaterServiceWasAlreadyStarted = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Confirming finishes the activity, which leads to onPause storing the end of the process and
     * onDestroy stopping the service.
     */
    private class UpdateFinishedDialog extends GenericOkDialog {

        private final int totalAmountOfPackages;

        public UpdateFinishedDialog(Context context, int totalAmountOfPackages) {
            super(context);
            this.totalAmountOfPackages = totalAmountOfPackages;
        }

        @Override
        protected int getText() {
            int ret;
            // Zero packages selects the message for an update that had nothing to install.
            if (totalAmountOfPackages == 0)
                ret = R.string.screen__packages__updateFinishedSuccessfullyNoPackages;
            else
                ret = R.string.screen__packages__updateFinishedSuccessfully;
            return ret;
        }

        @Override
        protected void doOnClick() {
            PackagesActivity.this.finish();
        }
    }
}
