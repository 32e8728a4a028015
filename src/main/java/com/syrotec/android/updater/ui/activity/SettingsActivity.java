/*
 * Provides the screen where the user edits the server address, proxy credentials, federated-login
 * switch and client certificate, then saves them and returns them to the caller. onChildCreate
 * fills the fields from the settings passed in the launching intent or from saved instance state,
 * and it immediately validates whatever certificate alias is in use. The chosen certificate lives
 * in a serializable UsedCertificate holder that the picker, the remove button and the validator
 * listener all update. Save reads the fields back into a ConnectionSettings object, stores it, and
 * finishes with RESULT_OK. If storing fails, it instead shows a managed exception dialog.
 */
package com.syrotec.android.updater.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.syrotec.android.updater.R;
import com.syrotec.android.updater.UpdaterExceptionVisitor;
import com.syrotec.android.updater.model.ConnectionSettings;
import com.syrotec.android.updater.service.UpdaterException;
import com.syrotec.android.updater.ui.dialog.CertificateWarningDialog;
import com.syrotec.android.updater.ui.dialog.CorrectedDialog;
import com.syrotec.android.updater.ui.dialog.ExceptionDialogCreator;
import com.syrotec.android.updater.ui.dialog.GenericOkDialog;
import com.syrotec.android.updater.utils.CertificateValidator;
import com.syrotec.android.updater.utils.ConnectionSettingsHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

public class SettingsActivity extends BaseActionbarActivity {
        /**
         * Thrown as an UpdaterException subtype so that the exception dialog can choose its
         * message through the visitor.
         */
        public static class FileIsNotCertificateException extends UpdaterException {
        private static final long serialVersionUID = 1L;

        private FileIsNotCertificateException(final IOException e) {
            super(e);
        }

        /**
         * Double dispatch: calling the overload for this exact type lets the visitor react without
         * an instanceof chain.
         */
        @Override
        public void visitBy(final UpdaterExceptionVisitor visitor) {
            visitor.visit(this);
        }

    }

    /**
     * Wraps any failure from persisting the user's settings. save() catches it and shows it in
     * EXCEPTION_DIALOG.
     */
    public static class SavingUserDefinedSettingsException extends UpdaterException {

        private static final long serialVersionUID = 1L;

        public SavingUserDefinedSettingsException(final Exception e) {
            super(e);
        }

        @Override
        public void visitBy(final UpdaterExceptionVisitor visitor) {
            visitor.visit(this);
        }

    }

    /**
     * Bundle key for the warning text that onCreateDialog reads when it builds the certificate
     * warning dialog.
     */
    private static final String CERTIFICATE_WARNING_DIALOG_BUNDLE = "CERTIFICATE_WARNING_DIALOG_BUNDLE";
    public static class CertificateFileNotFoundException extends UpdaterException {
        private static final long serialVersionUID = 1L;

        private CertificateFileNotFoundException(final FileNotFoundException e) {
            super(e);
        }

        @Override
        public void visitBy(final UpdaterExceptionVisitor visitor) {
            visitor.visit(this);
        }
    }
    private static final String EXCEPTION_DIALOG_BUNDLE = "EXCEPTION_DIALOG_BUNDLE";
    private static final String USED_CERTIFICATE_BUNDLE_KEY = "USED_CERTIFICATE_BUNDLE_KEY";

    /**
     * Extra under which the saved ConnectionSettings is returned to the calling activity.
     */
    public static final String RESULT_EXTRAS_SYNCHRONIZATION_SETTINGS = "RESULT_EXTRAS_SYNCHRONIZATION_SETTINGS";
    /**
     * Extra from which the launching intent supplies the current settings. If it is absent, the
     * screen starts empty with no certificate.
     */
    public static final String EXTRAS_LOADED_SYNCHRONIZATION_SETTINGS = "EXTRAS_LOADED_SYNCHRONIZATION_SETTINGS";


    /**
     * Managed dialog ids passed to showDialog and matched in onCreateDialog. They must stay
     * distinct from one another.
     */
    private static final int NOT_SUPPORTED_CERTIFICATE_STORAGE = 2;
    private static final int CERTIFICATE_WARNING_DIALOG = 3;
    private static final int EXCEPTION_DIALOG = 4;
    private static final int CERTIFICATE_FILE_CHOOSER_REQUEST_CODE = 99;

    /**
     * Receives the certificate validator's results. It acts on only three callbacks: finished
     * loading, expired and not existing. The three early-expiry callbacks do nothing and return
     * false.
     */
    private final CertificateValidator.LoadingIsFinished loadingIsFinishedListener = new CertificateValidator.LoadingIsFinished() {
        @Override
        public boolean certificateWillExpireIn2Weeks(Date when) {
            return false;
        }

        @Override
        public boolean certificateWillExpireIn1Week(Date when) {
            return false;
        }

        @Override
        public void actionOnLoadingFinish() {
            // Undoes the disable done in validateCertificate, so the user can save again once the
            // check is over.
            enableSaveButton();
        }

        @Override
        public boolean certificateHasExpired() {
            // An expired certificate is warned about and then dropped, so the saved settings will
            // carry a null alias.
            showCertificateExpirationDialog(getString(R.string.sync_certificateHasExpired));
            usedCertificate.remove();
            refreshCertificateRow();
            return false;
        }

        @Override
        public boolean certificateWillExpireIn1Day(Date when) {
            return false;
        }

        @Override
        public void certificateNotExist() {
            usedCertificate.remove();
            refreshCertificateRow();
        }

    };

    /**
     * Shows the dialog whose OK button finishes this activity, used when the device offers no
     * credential storage.
     */
    public void showNotSupportedDialog() {
        showDialog(NOT_SUPPORTED_CERTIFICATE_STORAGE, new Bundle());
    }

    /**
     * The settings object received from the caller. When present, save() updates and returns this
     * same instance.
     */
    private ConnectionSettings previousConnectionSettings;
    private Button removeCertificateButton;
    private Button chooseCertificateButton;
    private EditText addressEditText;
    private EditText proxyUsernameEditText;
    private EditText proxyPasswordEditText;
    private SwitchCompat federatedAuthSwitch;
    private Button saveButton;
    private Button cancelButton;

    private ExceptionDialogCreator exceptionDialogCreator;

    /**
     * Holds the current alias and whether the user changed it during this session. It is saved
     * into the instance state so both facts survive recreation.
     */
    private UsedCertificate usedCertificate;

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the row on every resume, so a change made while the activity was in the
        // background, such as by the validator, shows up.
        refreshCertificateRow();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(USED_CERTIFICATE_BUNDLE_KEY, usedCertificate);
    }

    /**
     * Back saves the settings while the save button is enabled. While a validation is running, the
     * button is disabled, so Back does nothing at that time.
     */
    @Override
    public void onBackPressed() {
        if (saveButton.isEnabled()) {
            save();
        }
    }

    private void enableSaveButton() {
        saveButton.setEnabled(true);
    }

    /**
     * Disables saving until the validator calls actionOnLoadingFinish, so settings aren't stored
     * while a certificate check is still in progress.
     */
    private void validateCertificate(final String certificateAlias) {
        saveButton.setEnabled(false);
        CertificateValidator certificateValidator = new CertificateValidator(this, certificateAlias,
                loadingIsFinishedListener);
        certificateValidator.validate();

    }

    @Override
    protected int getXmlLayoutWithActionbar() {
        return R.layout.screen__settings;
    }

    @Override
    protected void onChildCreate(final Bundle savedInstanceState) {
        boolean showSettingsButton = false;
        super.setSettingsButtonVisibility(showSettingsButton);
        // The exception dialog is registered under EXCEPTION_DIALOG so that onCreateDialog can
        // delegate exceptions to this creator.
        exceptionDialogCreator = new ExceptionDialogCreator(this, EXCEPTION_DIALOG);
        previousConnectionSettings = (ConnectionSettings) getIntent().getExtras()
                .getSerializable(EXTRAS_LOADED_SYNCHRONIZATION_SETTINGS);

        addressEditText = (EditText) findViewById(R.id.siteAddressEditText);
        proxyUsernameEditText = (EditText) findViewById(R.id.proxyUsernameEditText);
        proxyPasswordEditText = (EditText) findViewById(R.id.proxyPasswordEditText);
        // Sets the default typeface on the password field.
        proxyPasswordEditText.setTypeface(Typeface.DEFAULT);
        federatedAuthSwitch = (SwitchCompat) findViewById(R.id.federatedAuthSwitch);
        chooseCertificateButton = (Button) findViewById(R.id.chooseCertificateButton);
        final View mainLayout = findViewById(R.id.settingsLayout);

        chooseCertificateButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            @Override
            public void onClick(View v) {
                // to lose focus from editText and disable softkeyboard openning
                mainLayout.requestFocus();

                // With no system credential storage there is nothing to pick from, so the
                // not-supported dialog is shown instead.
                if (getUpdaterApplication().systemHasCredentialsStorage()) {
                    // Created on the UI thread during the click. The KeyChain callback is not
                    // guaranteed to run on the main thread, so UI updates are posted back through
                    // this handler.
                    final Handler handler = new Handler();

                    KeyChain.choosePrivateKeyAlias(SettingsActivity.this, new KeyChainAliasCallback() {
                        @Override
                        public void alias(final String alias) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A null alias means the user dismissed the picker, in which
                                    // case the current certificate is kept unchanged.
                                    if (alias != null) {
                                        usedCertificate.setAlias(alias);
                                        refreshCertificateRow();
                                        validateCertificate(alias);
                                    }
                                }
                            });
                        }
                    }, /* keytypes */null, /* issuers */null, /* host */null, /* port */-1,
                            /* alias */null);

                } else {

                    showNotSupportedDialog();
                }
            }
        });
        removeCertificateButton = (Button) findViewById(R.id.removeCertificateButton);
        removeCertificateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                usedCertificate.remove();
                refreshCertificateRow();
            }
        });
        saveButton = (Button) findViewById(R.id.configurationSaveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                save();
            }
        });
        cancelButton = (Button) findViewById(R.id.configurationCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        // Restores the certificate in this order: first the saved instance state, then an empty
        // holder when no settings were passed, and otherwise the alias from the passed settings.
        // The edit texts are filled here only in the third case.
        if (savedInstanceState != null) {
            usedCertificate = (UsedCertificate) savedInstanceState.getSerializable(USED_CERTIFICATE_BUNDLE_KEY);
        } else if (previousConnectionSettings == null) {
            usedCertificate = new UsedCertificate(null);
        } else {
            String url = previousConnectionSettings.getBaseUrl();
            addressEditText.setText(url);
            addressEditText.requestFocus();
            // Puts the cursor after the existing text, for example after position 18 for an
            // 18-character URL, so the user can keep typing.
            addressEditText.setSelection(addressEditText.getText().length());
            final String proxyUsername = previousConnectionSettings.getProxyServerUserName();
            proxyUsernameEditText.setText(proxyUsername);
            proxyUsernameEditText.setSelection(proxyUsernameEditText.getText().length());

            final String proxyPass = previousConnectionSettings.getProxyServerPass();
            proxyPasswordEditText.setText(proxyPass);
            proxyPasswordEditText.setSelection(proxyPasswordEditText.getText().length());

            federatedAuthSwitch.setChecked(previousConnectionSettings.isFederatedLoginOn());

            // The stored alias is ignored on devices without credential storage, so the row and
            // the saved settings show no certificate.
            if (getUpdaterApplication().systemHasCredentialsStorage())
                usedCertificate = new UsedCertificate(previousConnectionSettings.getCertificateAlias());
            else
                usedCertificate = new UsedCertificate(null);
        }

        // Runs on every creation, including restores and a null alias, and disables the save
        // button until the validator reports that it has finished.
        validateCertificate(usedCertificate.getCertificateAlias());
        refreshCertificateRow();
    }

    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args) {
        CorrectedDialog dialog = null;
        if (id == EXCEPTION_DIALOG) {
            Exception e = (Exception) args.getSerializable(EXCEPTION_DIALOG_BUNDLE);
            dialog = exceptionDialogCreator.createDialog(e);
        } else if (id == NOT_SUPPORTED_CERTIFICATE_STORAGE) {
            dialog = new NotSupportedDialog(this);
        } else if (id == CERTIFICATE_WARNING_DIALOG) {
            String warning = args.getString(CERTIFICATE_WARNING_DIALOG_BUNDLE);
            dialog = new CertificateWarningDialog(this, warning) {
                @Override
                protected void doOnClick() {
                    // Removes the cached dialog instead of only dismissing it, so the next warning
                    // is rebuilt with its own text.
                    removeDialog(CERTIFICATE_WARNING_DIALOG);
                }
            };
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("WrongConstant")
    private void save() {
        // Writes the field values into the settings object before anything is persisted.
        ConnectionSettings synchronizationSettings = updateConnectionSettingsFromEditTextsAndFields();
        if (getUpdaterApplication().systemHasCredentialsStorage()) {

            // Clears the preferences file named after the current alias, but only when the user
            // changed the certificate here and the device has credential storage.
            if (usedCertificate.hasBeenModified) {
                // remove old certificate data from shared preferences
                getSharedPreferences(usedCertificate.getCertificateAlias(), 1000).edit().clear()
                        .commit();
            }
        }
        // The result is set and the activity finished only if saving succeeds. Each failure keeps
        // the screen open and shows the caught exception in EXCEPTION_DIALOG.
        try {
            ConnectionSettingsHelper.saveUserDefinedSettings(this, synchronizationSettings);
            Toast.makeText(this, R.string.screen__settings__settingsSaved, Toast.LENGTH_SHORT).show();
            setResult(synchronizationSettings);
            finish();
        } catch (SavingUserDefinedSettingsException e) {
            Bundle args = new Bundle();
            args.putSerializable(EXCEPTION_DIALOG_BUNDLE, e);
            showDialog(EXCEPTION_DIALOG, args);

        } catch (ConnectionSettingsHelper.InvalidBaseUrlException e) {
            Bundle args = new Bundle();
            args.putSerializable(EXCEPTION_DIALOG_BUNDLE, e);
            showDialog(EXCEPTION_DIALOG, args);
        } catch (ConnectionSettingsHelper.EmptyBaseUrlException e) {
            Bundle args = new Bundle();
            args.putSerializable(EXCEPTION_DIALOG_BUNDLE, e);
            showDialog(EXCEPTION_DIALOG, args);
        }
    }

    /**
     * Shows the alias on the choose button and enables removal when an alias is set. Without
     * credential storage, the alias is treated as null.
     */
    private void refreshCertificateRow() {
        String certificateAlias = null;
        if (getUpdaterApplication().systemHasCredentialsStorage()) {
            certificateAlias = usedCertificate.getCertificateAlias();
        }
        if (certificateAlias != null) {
            chooseCertificateButton.setText(certificateAlias);
            removeCertificateButton.setEnabled(true);
        } else {
            chooseCertificateButton.setText(R.string.screen__settings__chooseCertificate);
            removeCertificateButton.setEnabled(false);
        }
    }

    /**
     * Updates the passed-in settings in place when they exist. Otherwise it starts from the stored
     * user-defined settings.
     */
    private ConnectionSettings updateConnectionSettingsFromEditTextsAndFields() {
        ConnectionSettings connectionSettings = previousConnectionSettings != null ? previousConnectionSettings
                : ConnectionSettings.loadUserDefinedSettings(this);
        final String baseUrl = addressEditText.getText().toString().trim().replace(" ", "");
        connectionSettings.setBaseUrl(baseUrl.isEmpty() ? null : baseUrl);
        // The proxy fields are only trimmed, so inner spaces remain. Blank input is stored as null
        // rather than as an empty string.
        final String proxyUsername = proxyUsernameEditText.getText().toString().trim();
        connectionSettings.setProxyServerUserName(proxyUsername.isEmpty() ? null : proxyUsername);
        final String proxyPassword = proxyPasswordEditText.getText().toString().trim();
        connectionSettings.setProxyServerPass(proxyPassword.isEmpty() ? null : proxyPassword);
        connectionSettings.setFederatedLogin(federatedAuthSwitch.isChecked());
        connectionSettings.setCertificateAlias(usedCertificate.getCertificateAlias());
        return connectionSettings;
    }

    /**
     * Returns the saved settings to the caller under RESULT_EXTRAS_SYNCHRONIZATION_SETTINGS with
     * RESULT_OK.
     */
    private void setResult(final ConnectionSettings connectionSettings) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(RESULT_EXTRAS_SYNCHRONIZATION_SETTINGS, connectionSettings);
        setResult(Activity.RESULT_OK, resultIntent);
    }

    /**
     * Sends the warning text in the bundle, since the warning dialog's content comes from the args
     * given to onCreateDialog.
     */
    private void showCertificateExpirationDialog(final String warningString) {
        Bundle args = new Bundle();
        args.putString(CERTIFICATE_WARNING_DIALOG_BUNDLE, warningString);
        showDialog(CERTIFICATE_WARNING_DIALOG, args);
    }

    /**
     * Starts unmodified with the given alias. Both setAlias and remove mark it as modified, which
     * save() uses to decide whether to clear the preferences.
     */
    private static class UsedCertificate implements Serializable {
        private static final long serialVersionUID = 1L;
        private boolean hasBeenModified;
        private String certificateAlias;

        private UsedCertificate(final String name) {
            this.certificateAlias = name;
            this.hasBeenModified = false;
        }

        private void setAlias(final String name) {
            this.certificateAlias = name;
            this.hasBeenModified = true;
        }

        private void remove() {
            this.certificateAlias = null;
            this.hasBeenModified = true;
        }

        private String getCertificateAlias() {
            return certificateAlias;
        }
    }

    /**
     * Informs the user that certificate storage is unsupported. Pressing OK closes the whole
     * settings screen, while back or an outside tap only dismisses the dialog because it is
     * cancelable.
     */
    private class NotSupportedDialog extends GenericOkDialog {

        private NotSupportedDialog(final Context context) {
            super(context);
        }

        @Override
        protected void doOnClick() {
            finish();
        }

        @Override
        protected int getText() {
            return R.string.screen__settings__notSupportedCertificateStorage;
        }

        @Override
        protected int getOkText() {
            return R.string.screen__settings__notSupportedCertificateStorageOk;
        }

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setCancelable(true);
        }

    }

}
