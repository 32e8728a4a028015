/*
 * Asks the user for a site address, stores it in the connection settings and hands those settings
 * back to the caller as the activity result. On creation it hides the inherited settings button,
 * reads any settings passed in the launching intent, focuses the address field and wires the
 * continue button. The button's enabled state follows the field's text length after every edit.
 * Pressing continue builds the settings in updateConnectionSettingsFromEditTextsAndFields and
 * saves them with ConnectionSettingsHelper. It then either finishes with RESULT_OK or shows an
 * exception dialog, which onCreateDialog builds from the exception stored in the dialog bundle.
 */
package com.syrotec.android.updater.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.syrotec.android.updater.R;
import com.syrotec.android.updater.model.ConnectionSettings;
import com.syrotec.android.updater.ui.dialog.ExceptionDialogCreator;
import com.syrotec.android.updater.utils.ConnectionSettingsHelper;

/**
 *
 * Activity asks user for site address and saves it to shared preferences.
 *
 * This activity is invoked when user installs the application.
 * Also can be launched from java classes.
 *
 */

public class BaseUrlActivity extends BaseActionbarActivity {



    /**
     * Dialog id that save() passes to showDialog and onCreateDialog matches; the same value is
     * handed to ExceptionDialogCreator.
     */
    private static final int EXCEPTION_DIALOG = 1;

    /**
     * Bundle key under which save() stores the caught exception and onCreateDialog reads it back.
     */
    private static final String EXCEPTION_DIALOG_BUNDLE = "EXCEPTION_DIALOG_BUNDLE";




    /* ============================================================================================ */
    /* =================================================================================== Extras */

    /**
     * Extras for this activity for giving already loaded {@link ConnectionSettings}
     */
    public static final String EXTRAS_LOADED_SYNCHRONIZATION_SETTINGS = "EXTRAS_LOADED_SYNCHRONIZATION_SETTINGS";

    /**
     * Extras given as result from this activity.
     *
     * @return Extras containing {@link ConnectionSettings}
     */
    public static final String RESULT_EXTRAS_SYNCHRONIZATION_SETTINGS = "RESULT_EXTRAS_SYNCHRONIZATION_SETTINGS";




    /* ============================================================================================ */
    /* ======================================================================= Previous instances */

    /**
     * Connection settings field.
     * There are final inputs from user {@link com.syrotec.android.updater.ui.activity.BaseUrlActivity#continueButton} filled from {@link BaseUrlActivity#addressEditText}>}
     */
    private ConnectionSettings previousConnectionSettings;




    /* ============================================================================================ */
    /* =============================================================================== onChildCreate */

    // --------------------------------------------------------------------------------- onChildCreate
    @Override
    protected void onChildCreate(Bundle savedInstanceState) {

        // ------------------------------------------------------------------------------- Settings button
        super.setSettingsButtonVisibility(false);

        // ------------------------------------------------------------------------------- Exception Dialog

        exceptionDialogCreator = new ExceptionDialogCreator(this, EXCEPTION_DIALOG);

        // ------------------------------------------------------------------------------- Connection Settings

        Bundle extras = getIntent().getExtras();
        // The settings entry may be absent and read as null; saving then falls back to the
        // settings stored on the device.
        previousConnectionSettings = (ConnectionSettings) extras.getSerializable(EXTRAS_LOADED_SYNCHRONIZATION_SETTINGS);

        // ------------------------------------------------------------------------------- set address edit text

        addressEditText = findViewById(R.id.siteAddressEditText);
        // Focus is requested in a posted runnable so it runs after the view is attached and laid
        // out, not during onCreate.
        addressEditText.post(new Runnable() {
            @Override
            public void run() {
                addressEditText.requestFocus();
            }
        });

        // ------------------------------------------------------------------------------- set continue button

        continueButton = findViewById(R.id.continueButton);

        // Clicks reach save() only while the button is enabled, that is while the field holds at
        // least one character.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // Sets the starting state before any edit, so an empty field starts with the button
        // disabled.
        setContinueButtonEnabled();

        // Only afterTextChanged does work; the other two callbacks exist because the TextWatcher
        // interface requires them.
        addressEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // has no implementation
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // has no implementation
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checked after each edit, e.g. deleting the last character disables the button
                // again.
                setContinueButtonEnabled();
            }
        });
    }



    /* ============================================================================================ */
    /* ===================================================================================== Views */

    private Button continueButton;

    /**
     * Source of the base URL; its raw length drives the continue button, while saving trims its
     * text and strips its spaces.
     */
    private EditText addressEditText;




    /* ============================================================================================ */
    /* ============================================================================ onCreateDialog */

    // ----------------------------------------------------------------------------- onCreateDialog

    /*
     * default native dialog for descripted for id
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // -------------------------------------------------------------------------------------- init
        Dialog dialog = null;

        // -------------------------------------------------------------------------------------- exception dialog
        if(id == EXCEPTION_DIALOG){
            // save() put the exception into the bundle; args is the bundle that was handed to
            // showDialog.
            Exception exception = (Exception) args.getSerializable(EXCEPTION_DIALOG_BUNDLE);
            // Any other id leaves dialog null.
            dialog = exceptionDialogCreator.createDialog(exception);
        }

        // -------------------------------------------------------------------------------------- return dialog
        return dialog;
    }




    /* ============================================================================================ */
    /* ======================================================================================= save */

    /*
     * save sincronizations details
     */
    private void save() {
        // Built before the try so the same object is both saved and returned to the caller.
        ConnectionSettings savingConnectionSettings = updateConnectionSettingsFromEditTextsAndFields(this);

        try {
            // May throw any of the three exceptions handled below; the toast, result and finish
            // run only if saving succeeded.
            ConnectionSettingsHelper.saveUserDefinedSettings(this, savingConnectionSettings);
            Toast.makeText(this, R.string.screen__settings__settingsSaved, Toast.LENGTH_SHORT).show();

            Intent result = new Intent();
            result.putExtra(RESULT_EXTRAS_SYNCHRONIZATION_SETTINGS, savingConnectionSettings);
            // The result carries the whole settings object, so the caller need not reload it from
            // storage.
            setResult(RESULT_OK, result);
            finish();
        } catch (SettingsActivity.SavingUserDefinedSettingsException exception) {
            // On failure the activity stays open so the user can correct the address; the
            // exception reaches onCreateDialog through the bundle.
            Bundle bundle = new Bundle();
            bundle.putSerializable(EXCEPTION_DIALOG_BUNDLE, exception);
            showDialog(EXCEPTION_DIALOG, bundle);
        } catch (ConnectionSettingsHelper.InvalidBaseUrlException exception) {
            // Same dialog path for a base URL the helper rejects as invalid.
            Bundle bundle = new Bundle();
            bundle.putSerializable(EXCEPTION_DIALOG_BUNDLE, exception);
            showDialog(EXCEPTION_DIALOG, bundle);
        } catch (ConnectionSettingsHelper.EmptyBaseUrlException exception) {
            // Same dialog path for a base URL that reached saving as empty.
            Bundle bundle = new Bundle();
            bundle.putSerializable(EXCEPTION_DIALOG_BUNDLE, exception);
            showDialog(EXCEPTION_DIALOG, bundle);
        }
    }




    /* ============================================================================================ */
    /* ======================================================= updateConnectionSettingsFromEditTextsAndFields */

    // ------------------------------------------------------------ updateConnectionSettingsFromEditTextsAndFields
    private ConnectionSettings updateConnectionSettingsFromEditTextsAndFields(Context context) {


        // Starts as null so the two sources below are tried in order.
        ConnectionSettings savingConnectionSettings = null;

        // ------------------------------------------------------------------------------------------ get from intent
        if (previousConnectionSettings != null) {
            // Settings from the intent take precedence, and this object is modified in place
            // below.
            savingConnectionSettings = previousConnectionSettings;
        }

        // ------------------------------------------------------------------------------------------ if not found, get from file
        if (savingConnectionSettings == null) {
            // Reached only when the intent carried no settings.
            savingConnectionSettings = ConnectionSettings.loadUserDefinedSettings(context);
        }
        // The text is trimmed and every space is removed, e.g. " my site " becomes "mysite". Text
        // that is empty after this, such as "   ", is stored as null, so a field holding only
        // spaces passes the button check but reaches saving as null.
        savingConnectionSettings.setBaseUrl(
                addressEditText.getText().toString().trim().replace(" ", "").isEmpty() ?
                        null :
                        addressEditText.getText().toString().trim().replace(" ", ""));


        // Returns the same instance that came from the intent or from storage.
        return savingConnectionSettings;


    }




    /* ============================================================================================ */
    /* =================================================================== setContinueButtonEnable */

    // ------------------------------------------------------------ setContinueButtonEnable
    private void setContinueButtonEnabled() {

        // Raw length, spaces included; any length above zero enables the button.
        int siteAddressEditTextTextLength = addressEditText.length();

        if (
                siteAddressEditTextTextLength > 0) {
            continueButton.setEnabled(true);
        } else {
            continueButton.setEnabled(false);
        }
    }



    /* ============================================================================================ */
    /* ================================================================ getXmlLayoutWithActionbar */

    @Override
    protected int getXmlLayoutWithActionbar() {
        // This layout must contain the action bar views the base class looks up, plus
        // siteAddressEditText and continueButton.
        return R.layout.screen__base_url;
    }




    /* ============================================================================ Exception dialog */

    private ExceptionDialogCreator exceptionDialogCreator;

}
