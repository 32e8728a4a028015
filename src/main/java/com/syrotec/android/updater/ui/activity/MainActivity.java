/*
 * Runs the updater's main screen: a chain of startup steps, the ScreenInitFlow enum, requests
 * permissions, imports a configuration from a viewed URI when one was given, loads connection
 * settings or asks for a base URL, and finally wires the UI. The user can then start an
 * incremental or full update, either through a login dialog or through federated login, and the
 * update itself runs in PackagesActivity. The fields screenInitFlow and
 * currentScreenFlowItemStarted record the current step and whether its work has begun. Both are
 * saved with the instance state, so a recreated activity resumes the chain, and activity results
 * move it on through continueFlow. Dialogs use the legacy showDialog and onCreateDialog mechanism
 * with integer ids and Bundle arguments, and certificate validation keeps the update buttons
 * disabled until its listener reports that loading has finished.
 */
package com.syrotec.android.updater.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.syrotec.android.updater.R;
import com.syrotec.android.updater.UpdaterApplication;
import com.syrotec.android.updater.UpdaterDataPersister;
import com.syrotec.android.updater.UpdaterExceptionVisitor;
import com.syrotec.android.updater.model.ConnectionSettings;
import com.syrotec.android.updater.model.UpdateType;
import com.syrotec.android.updater.permissions.PermissionsActivity;
import com.syrotec.android.updater.service.UpdaterException;
import com.syrotec.android.updater.service.afsfile.AfsFileCommon;
import com.syrotec.android.updater.service.afsfile.AfsFileNew;
import com.syrotec.android.updater.service.packageexecutor.AndroidFeInstalledPackagesInSystemTracker;
import com.syrotec.android.updater.ui.dialog.CertificateWarningDialog;
import com.syrotec.android.updater.ui.dialog.ExceptionDialogCreator;
import com.syrotec.android.updater.ui.dialog.FullUpdateSureDialog;
import com.syrotec.android.updater.ui.dialog.GenericOkDialog;
import com.syrotec.android.updater.ui.dialog.OldUpdaterIsPresentDialog;
import com.syrotec.android.updater.ui.dialog.PermissionNotGrantedDialog;
import com.syrotec.android.updater.ui.dialog.SafPermissionNotGrantedDialog;
import com.syrotec.android.updater.ui.dialog.UpdateLoginDialog;
import com.syrotec.android.updater.utils.AuthenticateLibWrapper;
import com.syrotec.android.updater.utils.CertificateValidator;
import com.syrotec.android.updater.utils.ConnectionSettingsHelper;
import com.syrotec.android.updater.utils.DateTimeTools;
import com.syrotec.android.updater.utils.GlobalConfigImporterAsyncTask;
import com.syrotec.android.updater.utils.ImporterFailException;

import java.io.File;
import java.util.Date;

/**
 * Screen-level coordinator; most state lives in fields because steps finish in callbacks such as
 * onActivityResult, the importer callbacks and the certificate listener, not in the method that
 * started them.
 */
public class MainActivity extends BaseActionbarActivity {

    /**
     * Ids for managed dialogs: showDialog and removeDialog take these values, and onCreateDialog
     * maps each one to the dialog it builds.
     */
    private static final int APPLICATION_NOT_CONFIGURED_DIALOG = 1;
    private static final int FULL_UPDATE_SURE_DIALOG = 2;
    private static final int UPDATE_LOGIN_DIALOG = 4;
    private static final int OLD_UPDATER_IS_PRESENT_DIALOG = 5;
    private static final int CERTIFICATE_WARNING_DIALOG = 6;
    private static final int EXCEPTION_DIALOG = 7;
    private static final int GLOBAL_CONFIG_IMPORTER_DIALOG = 8;
    private static final int UPDATE_IN_PROGRESS_CONFIRMATION_DIALOG = 9;
    private static final int IMPORT_IN_PROGRESS_DIALOG = 10;
    private static final int PERMISSIONS_NOT_GRANTED_DIALOG = 11;
    private static final int SAF_PERMISSIONS_NOT_GRANTED_DIALOG = 12;

    /**
     * Request codes that onActivityResult branches on; the folder picker launched from the SAF
     * dialog is matched by the literal 2 instead of a constant here.
     */
    private static final int PACKAGES_ACTIVITY_REQUEST_CODE = 3;
    private static final int USER_DEFINED_SETTINGS_ACTIVITY_REQUEST_CODE = 1;
    private static final int BASE_URL_ACTIVITY_REQUEST_CODE = 4;
    private static final int FEDERATED_LOGIN_ACTIVITY_REQUEST_CODE = 5;
    private static final int APP_DETAIL_SETTINGS_ACTIVITY_REQUEST_CODE = 6;
    private static final int APP_PERMISSION_ACTIVITY_REQUEST_CODE = 7;

    /**
     * Keys under which dialog arguments travel in the Bundle given to showDialog and read back in
     * onCreateDialog.
     */
    private static final String EXCEPTION_DIALOG_BUNDLE = "BUNDLE_EXCEPTION";
    private static final String UPDATE_TYPE_DIALOG_BUNDLE = "UPDATE_TYPE_DIALOG_BUNDLE";
    private static final String UNAUTHORIZED_MESSAGE_VISIBILITY_DIALOG_BUNDLE = "UNAUTHORIZED_MESSAGE_VISIBILITY_DIALOG_BUNDLE";
    private static final String CERTIFICATE_WARNING_DIALOG_BUNDLE = "CERTIFICATE_WARNING_DIALOG_BUNDLE";
    /**
     * Key read from the federated login result to learn which update type to start afterwards.
     */
    public static final String UPDATE_TYPE_EXTRA = "UPDATE_TYPE_EXTRA";

    /**
     * Package looked up in onResume, and also used to build the package: Uri for the uninstall
     * request.
     */
    private static final String OLD_UPDATER_PACKAGE_NAME = "com.syrotec.android.updater39";

    /**
     * Keys written in onSaveInstanceState and read back in onChildCreate when the activity is
     * recreated.
     */
    private static final String SYNCHRONIZATION_SETTINGS_STATE = "SYNCHRONIZATION_SETTINGS_STATE";

    private static final String OLD_UPDATER_IS_FOUND_STATE = "OLD_UPDATER_IS_FOUND_STATE";

    private static final String USER_CREDENTIALS_BUNDLE = "USER_CREDENTIALS_BUNDLE";

    private static final String INTENT_DATA_STATE = "INTENT_DATA_STATE";

    private static final String GLOBAL_CONFIG_IMPORT_DIALOG_BUNDLE = "GLOBAL_CONFIG_IMPORT_DIALOG_BUNDLE";

    private static final String SCREEN_INIT_FLOW_STATE = "SCREEN_INIT_FLOW_STATE";

    private static final String SCREEN_FLOW_ITEM_STARTED_STATE = "SCREEN_FLOW_ITEM_STARTED_STATE";

    private ExceptionDialogCreator exceptionDialogCreator;
    private View fullUpdateButton;
    private View updateButton;

    /**
     * Set by initConnectionSettings and cleared in onPause, so certificate validation in onStart
     * and the old-updater dialog in onResume happen only on the first pass after settings are
     * loaded.
     */
    private boolean firstTimeRun;
    private boolean oldUpdaterIsFound;
    /**
     * Uri from an ACTION_VIEW launch; while it is non-null the flow routes through
     * LOAD_CONFIG_FROM_URI, and importGlobalConfig nulls it so the import is not repeated.
     */
    private Uri intentData;
    /**
     * Current startup step; it is saved as its integer id and restored through
     * ScreenInitFlow.getById.
     */
    private ScreenInitFlow screenInitFlow = ScreenInitFlow.INITIAL_STATE;
    /**
     * Guard for steps marked executeOnce: once their work has started, a repeated doWork call (for
     * example after recreation) does not launch the permission check or the base URL screen a
     * second time.
     */
    private boolean currentScreenFlowItemStarted = false;
    /**
     * Handed back through onRetainCustomNonConfigurationInstance so a configuration change
     * reattaches to the running import instead of starting another one.
     */
    private GlobalConfigImporterAsyncTask globalConfigImporterAsyncTask;

    /**
     * Null until settings are loaded or returned by a settings screen; initUi treats null as an
     * unconfigured application.
     */
    private ConnectionSettings connectionSettings;
    /**
     * Created lazily, either from the login dialog or from a federated session id, and saved with
     * the instance state so it survives recreation.
     */
    private UpdaterApplication.UserCredentials userCredentials;

    /**
     * A fresh ACTION_VIEW launch either shows the update-in-progress dialog or captures the launch
     * Uri, while a recreation restores every saved field; the startup step then resumes. For
     * example, after rotating while BaseUrlActivity is open, the restored step is URL_SETTING with
     * the started flag true, so doWork does nothing and the later activity result moves on to
     * RESET_UI.
     */
    @Override
    protected void onChildCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String action = intent.getAction();
        // The intent's data is read only on first creation; on recreation intentData comes from
        // the bundle instead, where importGlobalConfig may already have cleared it.
        if (Intent.ACTION_VIEW.equals(action) && savedInstanceState == null) {
            // While the updater service runs, intentData stays null, so no configuration import is
            // started.
            if (((UpdaterApplication) getApplication()).isUpdaterServiceRunning()) {
                showUpdateInProgressDialog();
            } else {
                intentData = intent.getData();
            }
        } else if (savedInstanceState != null) {
            oldUpdaterIsFound = savedInstanceState.getBoolean(OLD_UPDATER_IS_FOUND_STATE);
            connectionSettings = (ConnectionSettings) savedInstanceState.getSerializable(SYNCHRONIZATION_SETTINGS_STATE);
            userCredentials = (UpdaterApplication.UserCredentials) savedInstanceState.getSerializable(USER_CREDENTIALS_BUNDLE);
            intentData = savedInstanceState.getParcelable(INTENT_DATA_STATE);
            screenInitFlow = ScreenInitFlow.getById(savedInstanceState.getInt(SCREEN_INIT_FLOW_STATE));
            currentScreenFlowItemStarted = savedInstanceState.getBoolean(SCREEN_FLOW_ITEM_STARTED_STATE);

        }

        // The views must be looked up before doWork, because the RESET_UI step and validate use
        // these fields.
        updateButton = findViewById(R.id.normalUpdateButton);
        fullUpdateButton = findViewById(R.id.fullUpdateButton);
        screenInitFlow.doWork(this);

    }

    /**
     * Retains the importer task across configuration changes; importGlobalConfig picks it up with
     * getLastCustomNonConfigurationInstance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return globalConfigImporterAsyncTask;
    }

    /**
     * On the first run this validates the certificate. Later starts on Android R or newer check
     * the AFS file held by the application: if its parent folder is gone, the stored content Uri
     * and the settings are dropped and the flow restarts from REQUEST_PERMISSIONS. From there,
     * continueFlow re-checks the grants and goes on to INIT_CONFIG_SETTING, or to
     * LOAD_CONFIG_FROM_URI when a Uri is pending.
     */
    @Override
    protected void onStart() {
        if (firstTimeRun) {
            validate();
        } else {
            if (getUpdaterApplication().getAfsFile() != null &&
                    !getUpdaterApplication().getAfsFile().isParentFolderExists() &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getUpdaterApplication().storeExternalStorageContentUri(null);
                connectionSettings = null;
                screenInitFlow = ScreenInitFlow.REQUEST_PERMISSIONS;
                screenInitFlow.continueFlow(this);
            }
        }
        super.onStart();
    }

    /**
     * The package check runs on the first run, or while an old updater was last seen. If the
     * package has gone, for example after returning from the uninstall screen, its dialog is
     * removed; the dialog itself is shown only on the first run.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (firstTimeRun || oldUpdaterIsFound) {
            PackageManager packageManager = getPackageManager();

            AndroidFeInstalledPackagesInSystemTracker androidInstalledPackagesInSystemTracker = new AndroidFeInstalledPackagesInSystemTracker(packageManager);
            if (androidInstalledPackagesInSystemTracker.findPackage(OLD_UPDATER_PACKAGE_NAME) == null) {
                oldUpdaterIsFound = false;
                removeDialog(OLD_UPDATER_IS_PRESENT_DIALOG);
            } else {
                oldUpdaterIsFound = true;
                if (firstTimeRun) {
                    showDialog(OLD_UPDATER_IS_PRESENT_DIALOG);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here on, onStart and onResume no longer repeat the first-run certificate validation
        // or show the old-updater dialog.
        firstTimeRun = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SYNCHRONIZATION_SETTINGS_STATE, connectionSettings);
        outState.putBoolean(OLD_UPDATER_IS_FOUND_STATE, oldUpdaterIsFound);
        outState.putSerializable(USER_CREDENTIALS_BUNDLE, userCredentials);
        outState.putParcelable(INTENT_DATA_STATE, intentData);
        // The enum is stored as its id, not its ordinal, and getById maps it back.
        outState.putInt(SCREEN_INIT_FLOW_STATE, screenInitFlow.id);
        outState.putBoolean(SCREEN_FLOW_ITEM_STARTED_STATE, currentScreenFlowItemStarted);
    }

    /**
     * Managed dialogs are built here only the first time an id is shown and are then reused until
     * removeDialog discards them. That is why most handlers call removeDialog after use: the next
     * showDialog then rebuilds the dialog with fresh Bundle arguments, such as a different update
     * type or error message.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {

        Dialog dialog = null;
        if (id == APPLICATION_NOT_CONFIGURED_DIALOG) {
            dialog = new ApplicationNotConfiguredDialog(this);
        } else if (id == FULL_UPDATE_SURE_DIALOG) {
            FullUpdateSureDialog fullUpdateSureDialog = new FullUpdateSureDialog(
                    this);
            fullUpdateSureDialog
                    .setOkDoFullUpdateButtonListener(v -> {
                        // A confirmed full update goes down the same login path as an incremental
                        // one, including the federated branch.
                        showUpdateLoginDialog(UpdateType.Full);
                        removeDialog(id);
                    });
            fullUpdateSureDialog.setCancelDoFullUpdateButtonListener(v -> removeDialog(id));
            dialog = fullUpdateSureDialog;
        } else if (id == UPDATE_LOGIN_DIALOG) {
            // The update type and the flag for the unauthorized message come from the Bundle built
            // by showUpdateLoginDialog.
            UpdateType updateType = (UpdateType) args.getSerializable(UPDATE_TYPE_DIALOG_BUNDLE);
            final boolean unauthorizedMessageVisible = args.getBoolean(UNAUTHORIZED_MESSAGE_VISIBILITY_DIALOG_BUNDLE);
            final UpdateLoginDialog updateLoginDialog = new UpdateLoginDialog(
                    this, getUpdaterApplication().getSyrotecSfaUsername(), unauthorizedMessageVisible);
            updateLoginDialog.setUpdateButtonListener(v -> {
                String login = updateLoginDialog.getLogin();
                String password = updateLoginDialog.getPassword();
                // New credentials always count as a changed login; otherwise setHamiltonLogin
                // reports whether the login differs. The application's stored username is
                // overwritten only when it has changed.
                boolean loginIsChanged;
                if (userCredentials == null) {
                    userCredentials = new UpdaterApplication.UserCredentials(login);
                    loginIsChanged = true;
                } else {
                    loginIsChanged = userCredentials.setHamiltonLogin(login);
                }
                userCredentials.setHamiltonPassword(password);
                if(loginIsChanged) {
                    getUpdaterApplication().setSyrotecSfaUsername(login);
                }
                // The credentials stay in the field and are passed to PackagesActivity through
                // startUpdateActivity.
                startUpdateActivity(updateType);
                removeDialog(id);
            });

            updateLoginDialog.setCancelButtonListener(v -> removeDialog(id));

            dialog = updateLoginDialog;
        } else if (id == OLD_UPDATER_IS_PRESENT_DIALOG) {
            OldUpdaterIsPresentDialog oldUpdaterIsPresentDialog = new OldUpdaterIsPresentDialog(
                    this);
            oldUpdaterIsPresentDialog
                    .setProceedButtonListener(v -> {
                        // The system uninstall screen is asked to remove the old package;
                        // afterwards onResume sees it missing and removes this dialog.
                        Uri packageUri = Uri.parse("package:"
                                + OLD_UPDATER_PACKAGE_NAME);
                        Intent uninstallIntent = new Intent(
                                Intent.ACTION_DELETE, packageUri);
                        int requestCode = 12345;
                        startActivityForResult(uninstallIntent, requestCode);
                    });
            oldUpdaterIsPresentDialog.setCloseUpdaterButtonListener(v -> {
                removeDialog(id);
                finish();
            });
            dialog = oldUpdaterIsPresentDialog;
        } else if (id == CERTIFICATE_WARNING_DIALOG) {
            final String messageText = args.getString(CERTIFICATE_WARNING_DIALOG_BUNDLE);
            // The certificate warning is subclassed inline so that a click removes the managed
            // dialog, letting the next warning build one with its own message.
            dialog = new CertificateWarningDialog(this, messageText) {
                @Override
                protected void doOnClick() {
                    removeDialog(CERTIFICATE_WARNING_DIALOG);
                }
            };
        } else if (id == IMPORT_IN_PROGRESS_DIALOG) {
            // Indeterminate, title-less progress that ignores outside touches;
            // onGlobalConfigImportFinished removes it.
            dialog = new ProgressDialog(this, 0);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            final ProgressDialog progressDialog = (ProgressDialog) dialog;
            progressDialog.setMessage(getString(R.string.screen_main__importInProgress));
            progressDialog.setIndeterminate(true);
            dialog.setCanceledOnTouchOutside(false);
        } else if (id == EXCEPTION_DIALOG) {
            Exception e = (Exception) args.getSerializable(EXCEPTION_DIALOG_BUNDLE);
            // exceptionDialogCreator is built in initUi, which tells it the EXCEPTION_DIALOG id.
            dialog = exceptionDialogCreator.createDialog(e);
        } else if (id == GLOBAL_CONFIG_IMPORTER_DIALOG) {
            ImporterFailException e = (ImporterFailException) args.getSerializable(GLOBAL_CONFIG_IMPORT_DIALOG_BUNDLE);
            // A null exception means the import succeeded; GlobalConfigImporterDialog picks its
            // text from it.
            dialog = new GlobalConfigImporterDialog(e);
        } else if (id == UPDATE_IN_PROGRESS_CONFIRMATION_DIALOG) {
            dialog = new UpdateInProgressConfirmationDialog(this);
        } else if (id == PERMISSIONS_NOT_GRANTED_DIALOG) {
            PermissionNotGrantedDialog permissionNotGrantedDialog = new PermissionNotGrantedDialog(this);
            permissionNotGrantedDialog.setCloseUpdaterButtonListener(v -> {
                removeDialog(id);
                finish();
            });
            // Opens the system details screen for this package; its result continues the flow, and
            // the REQUEST_PERMISSIONS step then checks the grants again.
            permissionNotGrantedDialog.setGoToAppDetailButtonListener(v -> {
                Intent appDetailIntent = new Intent();
                appDetailIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                appDetailIntent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivityForResult(appDetailIntent, APP_DETAIL_SETTINGS_ACTIVITY_REQUEST_CODE);
                removeDialog(id);
            });
            dialog = permissionNotGrantedDialog;
        } else if (id == SAF_PERMISSIONS_NOT_GRANTED_DIALOG) {
            // The warning text embeds the instruction returned by getCompanyFolderSafOption, for
            // example to select the existing AFS folder.
            String message = getString(R.string.screen__main__warningSafPermissionsNotGranted, getString(getCompanyFolderSafOption().getMessage()));

            SafPermissionNotGrantedDialog safPermissionNotGrantedDialog = new SafPermissionNotGrantedDialog(this);
            safPermissionNotGrantedDialog.setMessage(message);
            safPermissionNotGrantedDialog.setOnCloseUpdaterButtonClicked(v -> {
                removeDialog(id);
                finish();
            });
            // Opens the system folder picker; onActivityResult matches its result by the literal
            // request code 2.
            safPermissionNotGrantedDialog.setOnGoToPickerButtonClicked(v -> {
                Intent goToFolderPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(goToFolderPickerIntent, 2);
                removeDialog(id);
            });

            dialog = safPermissionNotGrantedDialog;
        }



        return dialog;
    }

    /**
     * Results from the launched activities either advance screenInitFlow, repeat a dialog, or
     * start the update.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == APP_PERMISSION_ACTIVITY_REQUEST_CODE) {
            if(resultCode == RESULT_OK) {
                // On RESULT_OK with no data, the application's AFS file is created before the flow
                // moves on. With data, the BUNDLE_SAF_PERMISSIONS flag decides between the SAF
                // warning and moving on, and any other result code shows the permission dialog.
                if(data == null) {
                    UpdaterApplication updaterApplication = (UpdaterApplication) getApplication();
                    updaterApplication.createAfsFile();
                    // Moving on from REQUEST_PERMISSIONS re-checks the grants: if any are still
                    // missing the step returns itself and the permission check is launched again.
                    screenInitFlow.continueFlow(this);
                } else {
                    boolean showSafWarning = data.getBooleanExtra("BUNDLE_SAF_PERMISSIONS", false);
                    if(showSafWarning) {
                        showDialog(SAF_PERMISSIONS_NOT_GRANTED_DIALOG);
                    } else {
                        screenInitFlow.continueFlow(this);
                    }
                }
            } else {
                showDialog(PERMISSIONS_NOT_GRANTED_DIALOG);
            }

        } else if (requestCode == 2) {
            // Result of the folder picker opened from the SAF permission dialog
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    // Only the expected company folder is stored. Another folder is ignored, but
                    // the flow still continues below.
                    boolean isExpectedFolder = AfsFileNew.isTheFolderExpected(uri, getCompanyFolderSafOption());
                    if (isExpectedFolder) {
                        // Only the read and write grant bits present on the result are kept;
                        // taking them as persistable keeps access to the tree across restarts, and
                        // the Uri string is stored for creating the AFS file.
                        int takeFlags = (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                        getContentResolver().takePersistableUriPermission(uri, takeFlags);
                        UpdaterApplication updaterApplication = (UpdaterApplication) getApplication();
                        updaterApplication.storeExternalStorageContentUri(uri.toString());
                        updaterApplication.createAfsFile();
                    }
                }
                screenInitFlow.continueFlow(this);
            } else {
                showDialog(SAF_PERMISSIONS_NOT_GRANTED_DIALOG);
            }

        } else if (requestCode == APP_DETAIL_SETTINGS_ACTIVITY_REQUEST_CODE) {
            screenInitFlow.continueFlow(this);

        } else if (requestCode == USER_DEFINED_SETTINGS_ACTIVITY_REQUEST_CODE) {
            // The settings screen returns its settings, even when cancelled, and they are
            // validated again; the configured layout is shown only on RESULT_OK.
            if (data != null) {
                connectionSettings = (ConnectionSettings) data
                        .getSerializableExtra("RESULT_EXTRAS_SYNCHRONIZATION_SETTINGS");
                validate();
            }
            if (resultCode == RESULT_OK) {
                showLayoutWithUpdateButtons(true);
            }
        } else if (requestCode == PACKAGES_ACTIVITY_REQUEST_CODE) {
            // RESULT_BAD_CREDENTIALS means the credentials were rejected. The login is asked again with the
            // unauthorized message visible.
            if (resultCode == PackagesActivity.RESULT_BAD_CREDENTIALS) {
                // The result data must carry the update type, so the same kind of update can be
                // retried after a new login.
                UpdateType updateType = (UpdateType) data.getSerializableExtra("RESULT_BAD_CREDENTIALS_EXTRAS_UPDATE_TYPE");
                showUpdateLoginDialog(updateType, true);
            }
        } else if (requestCode == BASE_URL_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The returned settings are kept, and continueFlow moves from URL_SETTING to
                // RESET_UI, which builds the UI with them. Cancelling closes the screen, because
                // there is no base URL to work with.
                connectionSettings = (ConnectionSettings) data
                        .getSerializableExtra("RESULT_EXTRAS_SYNCHRONIZATION_SETTINGS");

                screenInitFlow.continueFlow(this);
            } else {
                finish();
            }
        } else if(requestCode == FEDERATED_LOGIN_ACTIVITY_REQUEST_CODE) {
            if(resultCode == RESULT_OK) {
                // A federated session id goes into the existing credentials when there are any,
                // otherwise it creates federated credentials; the update starts immediately.
                String sessionId = data.getStringExtra("sessionId");
                UpdateType updateType = (UpdateType) data.getSerializableExtra(UPDATE_TYPE_EXTRA);
                if(userCredentials == null) {
                    userCredentials = UpdaterApplication.UserCredentials.createFederated(sessionId);
                } else {
                    userCredentials.setSessionId(sessionId);
                }
                startUpdateActivity(updateType);
            }
        }
    }

    /**
     * The current settings, possibly null, are passed so the settings screen can prefill them.
     */
    @Override
    protected void startSettingsActivity() {
        Intent intent = new Intent(this,
                SettingsActivity.class);
        intent.putExtra("EXTRAS_LOADED_SYNCHRONIZATION_SETTINGS", connectionSettings);
        startActivityForResult(intent, USER_DEFINED_SETTINGS_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Launched by the URL_SETTING step; its result is handled under
     * BASE_URL_ACTIVITY_REQUEST_CODE.
     */
    private void showBaseUrlActivity() {
        Intent intent = new Intent(this, BaseUrlActivity.class);
        intent.putExtra("EXTRAS_LOADED_SYNCHRONIZATION_SETTINGS", connectionSettings);
        startActivityForResult(intent, BASE_URL_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Does nothing without settings. Otherwise both update buttons stay disabled until
     * loadingIsFinishedListener reports that loading has finished.
     */
    private void validate() {
        if (connectionSettings != null) {
            updateButton.setEnabled(false);
            fullUpdateButton.setEnabled(false);
            new CertificateValidator(this, connectionSettings.getCertificateAlias(), loadingIsFinishedListener).validate();
        }
    }

    /**
     * The configured and not-configured layouts are shown one at a time, never both.
     */
    private void showLayoutWithUpdateButtons(boolean show) {
        findViewById(R.id.updaterConfiguredLayout).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.updaterNotConfiguredLayout).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * When federated login is on, FederatedLoginActivity replaces the dialog; the unauthorized
     * flag only affects the dialog path.
     */
    private void showUpdateLoginDialog(UpdateType updateType, boolean unauthorizedError) {

        // Needs non-null connectionSettings. The buttons that call this are only shown once
        // settings exist.
        if (connectionSettings.isFederatedLoginOn()) {
            Intent federatedLoginIntent = FederatedLoginActivity.getIntent(this, updateType);
            startActivityForResult(federatedLoginIntent, FEDERATED_LOGIN_ACTIVITY_REQUEST_CODE);
        } else {
            Bundle bundle = new Bundle();
            bundle.putSerializable(UPDATE_TYPE_DIALOG_BUNDLE, updateType);
            bundle.putBoolean(UNAUTHORIZED_MESSAGE_VISIBILITY_DIALOG_BUNDLE, unauthorizedError);
            showDialog(UPDATE_LOGIN_DIALOG, bundle);
        }
    }

    private void showUpdateInProgressDialog() {
        showDialog(UPDATE_IN_PROGRESS_CONFIRMATION_DIALOG);
    }

    private void showGlobalConfigImporterDialog(ImporterFailException e) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(GLOBAL_CONFIG_IMPORT_DIALOG_BUNDLE, e);
        showDialog(GLOBAL_CONFIG_IMPORTER_DIALOG, bundle);

    }

    private void showCertificateExpirationDialog(String message) {
        Bundle bundle = new Bundle();
        bundle.putString(CERTIFICATE_WARNING_DIALOG_BUNDLE, message);

        showDialog(CERTIFICATE_WARNING_DIALOG, bundle);
    }

    /**
     * The settings and credentials travel inside the intent; a rejected login comes back as
     * RESULT_BAD_CREDENTIALS.
     */
    private void startUpdateActivity(UpdateType updateType) {
        Intent intent = PackagesActivity.createIntent(this, updateType, connectionSettings, userCredentials);
        startActivityForResult(intent, PACKAGES_ACTIVITY_REQUEST_CODE);

    }

    private void showUpdateLoginDialog(UpdateType updateType) {
        showUpdateLoginDialog(updateType, false);
    }

    /**
     * Started from initUi when the stored update-process status is false, so an interrupted update
     * carries on.
     */
    private void startUpdateActivityAfterSelfUpdate() {
        Intent intent = PackagesActivity.createIntentAfterSelfUpdate(this);
        startActivityForResult(intent, PACKAGES_ACTIVITY_REQUEST_CODE);
    }

    private void enableButtons() {
        updateButton.setEnabled(true);
        fullUpdateButton.setEnabled(true);
    }

    /**
     * Shows the warning and returns true for a non-null date, or returns false and shows nothing
     * for null. The message is the string resource followed by a space and the date in medium
     * date-and-time format.
     */
    private boolean expirationMessage(Date date) {
        if (date != null) {
            String expirationSoonMessage = getString(R.string.sync_certificateWillExpireOn) + " " + DateTimeTools.toLocaleString_MediumDateAndTime(date);
            showCertificateExpirationDialog(expirationSoonMessage);
            return true;
        }
        return false;
    }

    /**
     * Either reattaches the retained task to this instance or starts a new one with the pending
     * Uri. Clearing intentData means later routing goes to INIT_CONFIG_SETTING instead of
     * importing again.
     */
    private void importGlobalConfig() {
        globalConfigImporterAsyncTask = (GlobalConfigImporterAsyncTask) getLastCustomNonConfigurationInstance();
        if (globalConfigImporterAsyncTask == null) {
            globalConfigImporterAsyncTask = new GlobalConfigImporterAsyncTask(intentData, this);
            globalConfigImporterAsyncTask.execute();
        } else {
            globalConfigImporterAsyncTask.setCurrentActivity(this);
        }
        intentData = null;
    }

    /**
     * Final startup step. Listeners are set on every run, so a recreated activity's new views get
     * them as well.
     */
    private void initUi() {
        exceptionDialogCreator = new ExceptionDialogCreator(this, EXCEPTION_DIALOG);
        // Wired even without settings: the buttons show once the settings screen returns them.
        updateButton.setOnClickListener(v -> showUpdateLoginDialog(UpdateType.Incremental));

        fullUpdateButton.setOnClickListener(v -> showDialog(FULL_UPDATE_SURE_DIALOG));

        if (connectionSettings != null) {
            showLayoutWithUpdateButtons(true);
            UpdaterDataPersister updaterDataPersister = new UpdaterDataPersister(this);
            // The ended status is stored before the update screen opens after a self-update.
            if (!updaterDataPersister.restoreUpdateProcessEndedStatus()) {
                updaterDataPersister.storeUpdateProcessEnded();
                startUpdateActivityAfterSelfUpdate();
            }
        } else {
            // With no settings, the user is offered the settings screen.
            showDialog(APPLICATION_NOT_CONFIGURED_DIALOG);
        }
    }

    /**
     * Sets firstTimeRun and loads the settings. A missing base URL jumps straight to URL_SETTING;
     * any other failure, or success, continues to RESET_UI, where null settings lead to the
     * not-configured dialog.
     */
    private void initConnectionSettings() {
        firstTimeRun = true;
        try {
            connectionSettings =
                    AuthenticateLibWrapper.getInstance(this).getConnectionSettings
                            (this);

        } catch (Exception e) {
            if (e instanceof AuthenticateLibWrapper.MissingBaseUrlException) {
                // The flag is reset by hand because doWork is called directly here, not through
                // continueFlow. The flag is still true from INIT_CONFIG_SETTING, so the
                // executeOnce URL_SETTING step would otherwise skip opening the base URL screen.
                currentScreenFlowItemStarted = false;
                screenInitFlow = ScreenInitFlow.URL_SETTING;
                screenInitFlow.doWork(this);
            } else {
                screenInitFlow.continueFlow(this);
            }
        }
        if (connectionSettings != null) {
            screenInitFlow.continueFlow(this);
        }
    }

    /**
     * Shows the indeterminate progress dialog for the import.
     */
    public void onGlobalConfigImportStarted() {
        showDialog(IMPORT_IN_PROGRESS_DIALOG);
    }

    /**
     * Replaces the progress with a result dialog, then moves from LOAD_CONFIG_FROM_URI on to
     * INIT_CONFIG_SETTING.
     */
    public void onGlobalConfigImportFinished(ImporterFailException e) {
        removeDialog(IMPORT_IN_PROGRESS_DIALOG);
        showGlobalConfigImporterDialog(e);
        screenInitFlow.continueFlow(this);
    }

    @Override
    protected int getXmlLayoutWithActionbar() {
        return R.layout.screen__main;
    }

    /**
     * AFS takes precedence over Syrotec. If neither folder exists, the user is asked to create
     * AFS.
     */
    private AfsFileCommon.AfsFolderInstruction getCompanyFolderSafOption() {
        // Both folders are looked up at the root of the external storage directory.
        File externalStorage = Environment.getExternalStorageDirectory();
        File afsFile = new File(externalStorage, "AFS");
        if (afsFile.exists()) {
            return AfsFileCommon.AfsFolderInstruction.SELECT_FOLDER_AFS;
        }
        File syrotecFile = new File(externalStorage, "Syrotec");
        if (syrotecFile.exists()) {
            return AfsFileCommon.AfsFolderInstruction.SELECT_FOLDER_SYROTEC;
        }
        return AfsFileCommon.AfsFolderInstruction.CREATE_FOLDER_AFS;
    }

    /**
     * Callbacks from CertificateValidator. The three expiry thresholds share expirationMessage and
     * return whether a warning was shown.
     */
    private CertificateValidator.LoadingIsFinished loadingIsFinishedListener = new CertificateValidator.LoadingIsFinished() {
        @Override
        public void actionOnLoadingFinish() {
            enableButtons();
        }

        @Override
        public boolean certificateWillExpireIn2Weeks(Date expirationDate) {
            return expirationMessage(expirationDate);
        }

        @Override
        public boolean certificateWillExpireIn1Week(Date expirationDate) {
            return expirationMessage(expirationDate);
        }

        @Override
        public boolean certificateWillExpireIn1Day(Date expirationDate) {
            return expirationMessage(expirationDate);
        }

        @Override
        public void certificateNotExist() {
        }

        @Override
        public boolean certificateHasExpired() {
            // The expired-certificate warning is shown first. The alias is then cleared and the
            // settings saved, and a failed save is only logged.
            MainActivity.this.showCertificateExpirationDialog(getString(R.string.sync_certificateHasExpired));
            try {
                MainActivity.this.connectionSettings.clearCertificateAlias();
                ConnectionSettingsHelper.saveUserDefinedSettings(MainActivity.this, connectionSettings);
            } catch (SettingsActivity.SavingUserDefinedSettingsException e) {
                Log.e("certificate remove", e.toString());

            }

            return false;
        }
    };

    // Steps of the screen initialisation; each step runs its work and then hands over to the next one.
    enum ScreenInitFlow {

        /**
         * Below Android M there is no runtime permission step, so the route goes straight to the
         * import or to loading the settings.
         */
        INITIAL_STATE(0, false) {
            @Override
            void doWorkInternal(MainActivity activity) {
                continueFlow(activity);

            }

            @Override
            ScreenInitFlow provideNextFlow(MainActivity activity) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (activity.intentData != null) {
                        return LOAD_CONFIG_FROM_URI;
                    } else {
                        return INIT_CONFIG_SETTING;
                    }
                } else {
                    return REQUEST_PERMISSIONS;
                }
            }
        },

        /**
         * Runs once per entry. If the activity is recreated while the permission screen is open,
         * doWork skips it and the activity result moves the flow on.
         */
        REQUEST_PERMISSIONS(1, true) {
            @Override
            void doWorkInternal(MainActivity activity) {
                PermissionsActivity.checkPermissions(activity, APP_PERMISSION_ACTIVITY_REQUEST_CODE, UpdaterApplication.REQUESTED_PERMISSIONS);
            }

            @Override
            ScreenInitFlow provideNextFlow(MainActivity activity) {
                if (!PermissionsActivity.arePermissionsGranted(activity, UpdaterApplication.REQUESTED_PERMISSIONS)) {
                    return this;
                }

                if (activity.intentData != null) {
                    return LOAD_CONFIG_FROM_URI;
                } else {
                    return INIT_CONFIG_SETTING;
                }
            }
        },

        /**
         * Not run-once: after recreation, doWork calls importGlobalConfig again, which reattaches
         * to the retained task instead of starting a new import.
         */
        LOAD_CONFIG_FROM_URI(2, false) {
            @Override
            ScreenInitFlow provideNextFlow(MainActivity activity) {
                return INIT_CONFIG_SETTING;
            }

            @Override
            void doWorkInternal(MainActivity activity) {
                activity.importGlobalConfig();
            }
        },

        /**
         * Run-once, so a recreation while the base URL screen is pending does not load the
         * settings again.
         */
        INIT_CONFIG_SETTING(3, true) {
            @Override
            ScreenInitFlow provideNextFlow(MainActivity activity) {
                return RESET_UI;
            }

            @Override
            void doWorkInternal(MainActivity activity) {
                activity.initConnectionSettings();
            }
        },

        URL_SETTING(4, true) {
            @Override
            ScreenInitFlow provideNextFlow(MainActivity activity) {
                return RESET_UI;
            }

            @Override
            void doWorkInternal(MainActivity activity) {
                activity.showBaseUrlActivity();
            }
        },

        /**
         * Last step. Asking it for a next step throws, and it always reruns on recreation to wire
         * the new views.
         */
        RESET_UI(5, false) {
            @Override
            ScreenInitFlow provideNextFlow(MainActivity activity) {
                throw new IllegalStateException("No Next state");
            }

            @Override
            void doWorkInternal(MainActivity activity) {
                activity.initUi();
            }
        };


        /**
         * Stable id used for saving the step; executeOnce marks steps whose work must not be
         * repeated while it is already under way.
         */
        private int id;
        private boolean executeOnce;

        ScreenInitFlow(int id, boolean executeOnce) {
            this.id = id;
            this.executeOnce = executeOnce;
        }

        /**
         * Clears the started flag, asks the current step for its successor and runs that step. On
         * Android M or newer with no Uri, the chain goes INITIAL_STATE, then REQUEST_PERMISSIONS;
         * its OK result leads to INIT_CONFIG_SETTING, then RESET_UI.
         */
        final void continueFlow(MainActivity activity) {
            activity.currentScreenFlowItemStarted = false;
            activity.screenInitFlow = provideNextFlow(activity);
            activity.screenInitFlow.doWork(activity);
        }

        /**
         * Steps that are not run-once always run; run-once steps run only while the started flag
         * is false, and set it first.
         */
        final void doWork(MainActivity activity) {
            if (!executeOnce || !activity.currentScreenFlowItemStarted) {
                activity.currentScreenFlowItemStarted = true;
                doWorkInternal(activity);
            }
        }

        /**
         * An id that matches no step falls back to RESET_UI.
         */
        public static ScreenInitFlow getById(int id) {
            for (ScreenInitFlow screenInitFlow : ScreenInitFlow.values()) {
                if (screenInitFlow.id == id) {
                    return screenInitFlow;
                }
            }
            return RESET_UI;
        }

        abstract void doWorkInternal(MainActivity activity);

        abstract ScreenInitFlow provideNextFlow(MainActivity activity);
    }

    /**
     * Dialog for a missing configuration: its button opens the settings screen, whose result is
     * handled under USER_DEFINED_SETTINGS_ACTIVITY_REQUEST_CODE.
     */
    private class ApplicationNotConfiguredDialog extends GenericOkDialog {
        private ApplicationNotConfiguredDialog(Context context) {
            super(context);
        }

        @Override
        protected void doOnClick() {
            removeDialog(APPLICATION_NOT_CONFIGURED_DIALOG);
            startSettingsActivity();
        }

        @Override
        protected int getText() {
            return R.string.screen__main__applicationNotConfigured;
        }

        @Override
        protected int getOkText() {
            return R.string.screen__main__configure;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setCancelable(true);
        }
    }

    /**
     * Reports the import result. Success shows the imported text and just closes; a failure,
     * whether validation or otherwise, closes the whole screen on OK.
     */
    private class GlobalConfigImporterDialog extends GenericOkDialog {
        private ImporterFailException e;

        private GlobalConfigImporterDialog(ImporterFailException e) {
            super(MainActivity.this);
            this.e = e;
        }


        @Override
        protected int getText() {
            return e == null ? R.string.screen_main__globalConfigImported : e.isValidationError() ? R.string.screen_main__globalConfigValidationFailed : R.string.screen_main__globalConfigImportFailed;
        }

        @Override
        protected void doOnClick() {
            if (e == null) {
                removeDialog(GLOBAL_CONFIG_IMPORTER_DIALOG);
            } else {
                finish();
            }
        }
    }

    /**
     * Shown when the screen is opened with a Uri while the updater service is running; OK closes
     * the screen.
     */
    private class UpdateInProgressConfirmationDialog extends GenericOkDialog {
        private UpdateInProgressConfirmationDialog(Context context) {
            super(context);
        }

        @Override
        protected int getText() {
            return R.string.screen_main__updaterServiceWarning;
        }

        @Override
        protected void doOnClick() {
            finish();
        }
    }

    /**
     * Wraps a cause in UpdaterException; visitBy calls the visitor overload for this exact type.
     */
    public static class LoadingSiteSettingsException extends UpdaterException {
        private static final long serialVersionUID = 1L;

        public LoadingSiteSettingsException(Exception innerException) {
            super(innerException);
        }

        @Override
        public void visitBy(UpdaterExceptionVisitor visitor) {
            visitor.visit(this);
        }
    }


}
