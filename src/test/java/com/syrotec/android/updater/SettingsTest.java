/*
 * Drives the settings screen the way the main screen opens it, for result, and hands its result
 * back to the main screen after each close. Saved values go to connectionSettings.xml and
 * GlobalCfg.xml under AFS, and a second main screen reads them back. The tests therefore compare
 * file contents and the fields shown on reopening. One test covers Save and Back, one an invalid
 * address followed by Cancel, and one the choice and removal of a client certificate from the
 * device's key store.
 */
package com.syrotec.android.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.syrotec.android.updater.permissions.PermissionsActivity;
import com.syrotec.android.updater.ui.activity.FederatedLoginActivity;
import com.syrotec.android.updater.ui.activity.MainActivity;
import com.syrotec.android.updater.ui.activity.SettingsActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.tls.HeldCertificate;
import standin.ShadowKeyChain;

/** The settings screen, opened with the settings button of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Both fields are set by openSettings and read by handBack, so each settings screen must be
     * opened through it before it is handed back.
     */
    private MainActivity main;
    private ShadowActivity.IntentForResult started;

    @Test
    public void savedSettingsAreWrittenWithAnEncryptedPasswordAndReadBack() throws Exception {
        main = Host.startConfigured("http://127.0.0.1:8080");
        SettingsActivity settings = openSettings();
        text(settings, R.id.proxyUsernameEditText).setText("proxy");
        text(settings, R.id.proxyPasswordEditText).setText("s3cret");
        ((CompoundButton) settings.findViewById(R.id.federatedAuthSwitch)).setChecked(true);
        settings.findViewById(R.id.configurationSaveButton).performClick();
        // Hands the settings result to the main screen before the files are checked.
        Host.handBack(main, started, settings);

        assertTrue(file("SharedData/connectionSettings.xml").contains("<BasicHttpAuthUsername>proxy</BasicHttpAuthUsername>"));
        // The password was typed but must not appear as plain text in the file.
        assertFalse(file("SharedData/connectionSettings.xml").contains("s3cret"));
        assertTrue(file("GlobalCfg/GlobalCfg.xml").contains("<FederatedLogin>ON</FederatedLogin>"));
        // With federated login saved as ON, the normal update button starts the federated login
        // screen for result.
        main.findViewById(R.id.normalUpdateButton).performClick();
        assertEquals(FederatedLoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The app started again reads the settings back from the files; Back saves.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runForResult(main, PermissionsActivity.class);
        settings = openSettings();
        // The field shows the plain password, so it was decrypted when read from the file.
        assertEquals("s3cret", text(settings, R.id.proxyPasswordEditText).getText().toString());
        CompoundButton federated = settings.findViewById(R.id.federatedAuthSwitch);
        assertTrue(federated.isChecked());
        federated.setChecked(false);
        settings.onBackPressed();
        Host.handBack(main, started, settings);
        assertTrue(file("GlobalCfg/GlobalCfg.xml").contains("<FederatedLogin>OFF</FederatedLogin>"));
    }

    @Test
    public void invalidAddressKeepsTheScreenOpenAndCancelWritesNothing() throws Exception {
        main = Host.startConfigured("http://127.0.0.1:8080");
        // Snapshots of both files, compared at the end to prove Cancel left them untouched.
        String globalCfg = file("GlobalCfg/GlobalCfg.xml");
        String connectionSettings = file("SharedData/connectionSettings.xml");
        SettingsActivity settings = openSettings();
        text(settings, R.id.siteAddressEditText).setText("ftp://x");
        text(settings, R.id.proxyUsernameEditText).setText("proxy");
        // The proxy name is changed too, so an unchanged connectionSettings.xml later also shows
        // nothing was saved along with the error.
        settings.findViewById(R.id.configurationSaveButton).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.screen__base_url__not_valid),
                ((TextView) dialog.findViewById(R.id.genericMessage)).getText().toString());
        dialog.findViewById(R.id.okButton).performClick();
        assertFalse(settings.isFinishing());

        // Even with a valid address in the field, Cancel writes neither file and returns
        // RESULT_CANCELED.
        text(settings, R.id.siteAddressEditText).setText("http://127.0.0.1/");
        settings.findViewById(R.id.configurationCancelButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        Host.handBack(main, started, settings);
        assertEquals(globalCfg, file("GlobalCfg/GlobalCfg.xml"));
        assertEquals(connectionSettings, file("SharedData/connectionSettings.xml"));
    }

    @Test
    public void clientCertificateIsChosenFromTheDeviceCredentialsAndRemoved() throws Exception {
        // A self-signed key pair and certificate, valid for 365 days, installed under the alias
        // the chooser is expected to return.
        HeldCertificate held = new HeldCertificate.Builder().duration(365, TimeUnit.DAYS).build();
        ShadowKeyChain.install("device-client", held.keyPair().getPrivate(), held.certificate());
        main = Host.startConfigured("http://127.0.0.1:8080");
        SettingsActivity settings = openSettings();
        Button choose = settings.findViewById(R.id.chooseCertificateButton);
        choose.performClick();
        // Idles before reading the label, which must then show the chosen alias.
        Host.idle();
        assertEquals("device-client", choose.getText().toString());
        saveWhenChecked(settings);
        assertTrue(file("SharedData/connectionSettings.xml").contains("<CertificateAlias>device-client</CertificateAlias>"));

        settings = openSettings();
        choose = settings.findViewById(R.id.chooseCertificateButton);
        assertEquals("device-client", choose.getText().toString());
        settings.findViewById(R.id.removeCertificateButton).performClick();
        // Removing the certificate puts the button's label back to its default text.
        assertEquals(settings.getString(R.string.screen__settings__chooseCertificate), choose.getText().toString());
        saveWhenChecked(settings);
        // With no certificate, the element is left out of the file entirely.
        assertFalse(file("SharedData/connectionSettings.xml").contains("CertificateAlias"));
    }

    /**
     * Clicks the main screen's settings button, records the intent it started for result in the
     * shared field, and builds the settings screen from it.
     */
    private SettingsActivity openSettings() {
        main.findViewById(R.id.actionbarSettingsButton).performClick();
        started = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
    }

    /** Save is enabled once the chosen certificate has been checked in the background. */
    private void saveWhenChecked(SettingsActivity settings) throws InterruptedException {
        View save = settings.findViewById(R.id.configurationSaveButton);
        // Waits on the button's own enabled state rather than a fixed delay.
        Host.waitFor(save::isEnabled);
        save.performClick();
        Host.handBack(main, started, settings);
    }

    private static EditText text(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Reads a file under the AFS folder of external storage as UTF-8 text; a missing file throws
     * IOException.
     */
    private static String file(String path) throws IOException {
        return FileUtils.readFileToString(Host.externalStorage("AFS/" + path), StandardCharsets.UTF_8);
    }
}
