/*
 * Drives the main and settings screens under Robolectric with certificates held in a shadowed
 * KeyChain under one alias, each issued with a chosen remaining lifetime. It checks the expiry
 * warnings the main screen shows after the settings screen returns. It checks that expired and
 * vanished certificates are dropped from the saved connection settings, and that the web service
 * takes up the private key and chain for its TLS client. The helpers open settings, optionally
 * choose the certificate, save, hand the result back to the main screen, and read and close any
 * new dialog.
 */
package com.syrotec.android.updater;

import static com.syrotec.android.updater.Host.waitFor;
import static com.syrotec.android.updater.UpdateServer.action;
import static com.syrotec.android.updater.UpdateServer.packageXml;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.syrotec.android.updater.model.ConnectionSettings;
import com.syrotec.android.updater.networkservice.AndroidWebService;
import com.syrotec.android.updater.ui.activity.MainActivity;
import com.syrotec.android.updater.ui.activity.PackagesActivity;
import com.syrotec.android.updater.ui.activity.SettingsActivity;

import java.io.File;
import java.security.cert.X509Certificate;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.tls.HeldCertificate;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.ShadowKeyChain;

/** The client certificate checks, and the certificate offered to the server. */
@RunWith(RobolectricTestRunner.class)
public class CertificateCheckTest {
    /**
     * The alias under which each held certificate is installed and saved in the settings.
     */
    private static final String ALIAS = "device";

    @Test
    public void mainScreenWarnsOncePerThreshold() throws Exception {
        // No update runs in this test, so this URL is never contacted.
        MainActivity main = Host.startConfigured("http://127.0.0.1:8080");
        String warning = main.getString(R.string.sync_certificateWillExpireOn);

        // The main screen checks the certificate when the settings screen returns; time passes between holds.
        hold(TimeUnit.DAYS.toMillis(10));
        // 10 days left: the first check warns, and a second check with the same certificate shows
        // nothing.
        assertTrue(dialogAfterSettings(main, true).startsWith(warning));
        assertNull(dialogAfterSettings(main, false));
        // Dropping to 5 and then to 1 day each brings one more warning; the check that follows
        // each stays silent.
        hold(TimeUnit.DAYS.toMillis(5));
        assertTrue(dialogAfterSettings(main, false).startsWith(warning));
        assertNull(dialogAfterSettings(main, false));
        hold(TimeUnit.DAYS.toMillis(1));
        assertTrue(dialogAfterSettings(main, false).startsWith(warning));
        assertNull(dialogAfterSettings(main, false));
    }

    @Test
    public void expiredAndMissingCertificatesAreCleared() throws Exception {
        UpdateServer server = new UpdateServer();
        server.add("android", "A1.zip", "_package.xml", packageXml(action("Copy", "a.txt", "SharedData")), "a.txt", "a");
        MainActivity main = Host.startConfigured(server.baseUrl());
        File settingsFile = Host.externalStorage("AFS/SharedData/connectionSettings.xml");
        // A year left is beyond any warning, so choosing it only records the alias.
        hold(TimeUnit.DAYS.toMillis(365));
        dialogAfterSettings(main, true);
        // The alias appears as element text in the saved settings file.
        assertTrue(FileUtils.readFileToString(settingsFile, StandardCharsets.UTF_8).contains(">" + ALIAS + "<"));

        // The certificate expires while the settings screen is open: the main screen announces and clears it.
        main.findViewById(R.id.actionbarSettingsButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        waitFor(() -> settings.findViewById(R.id.configurationSaveButton).isEnabled());
        // Swaps in a certificate that expired a minute ago, after the settings screen has loaded.
        hold(-60_000);
        settings.findViewById(R.id.configurationSaveButton).performClick();
        Host.handBack(main, started, settings);
        waitFor(() -> main.findViewById(R.id.normalUpdateButton).isEnabled());
        assertEquals(main.getString(R.string.sync_certificateHasExpired), message(ShadowDialog.getLatestDialog()));
        String saved = FileUtils.readFileToString(settingsFile, StandardCharsets.UTF_8);
        // Both the alias value and its element are gone from the saved settings.
        assertFalse(saved.contains(ALIAS));
        assertFalse(saved.contains("CertificateAlias"));
        // The next update goes without a certificate.
        ActivityController<PackagesActivity> packages = Updates.start(main, R.id.normalUpdateButton, "demo", "secret");
        assertEquals("The update finished successfully.", Updates.awaitOutcome(packages.get()));
        Updates.close(main, packages);

        // Chosen on the settings screen, the expired one is announced and not kept.
        assertEquals(main.getString(R.string.sync_certificateHasExpired), settingsAfterChoosing(main));

        // A certificate gone from the device is dropped when the settings screen opens.
        hold(TimeUnit.DAYS.toMillis(365));
        // A long-lived certificate is chosen first, so there is an alias to lose.
        dialogAfterSettings(main, true);
        // Emptying the KeyChain leaves the saved alias pointing at nothing.
        ShadowKeyChain.reset();
        // With nothing held, choosing shows no dialog, and the saved settings keep no alias
        // element.
        assertNull(settingsAfterChoosing(main));
        assertFalse(FileUtils.readFileToString(settingsFile, StandardCharsets.UTF_8).contains("CertificateAlias"));
    }

    @Test
    public void webServiceTakesTheHeldKeyForTls() throws Exception {
        // Self-signed and installed with no issuer, so the expected chain has just this one
        // certificate.
        HeldCertificate client = new HeldCertificate.Builder().commonName("device user").build();
        ShadowKeyChain.install(ALIAS, client.keyPair().getPrivate(), client.certificate());
        UpdaterApplication app = (UpdaterApplication) RuntimeEnvironment.getApplication();
        // Settings pointing at the held alias; only initialize runs, so the URL is never
        // contacted.
        AndroidWebService service = new AndroidWebService(app, new UpdaterApplication.UpdaterSettings(app.getSettings(),
                new ConnectionSettings("http://127.0.0.1:8080/", null, null, ALIAS), new UpdaterApplication.UserCredentials("demo")));
        // KeyChain is not to be asked on the main thread: the updater initializes it on its worker.
        FutureTask<Void> initialize = new FutureTask<>(() -> {
            service.initialize();
            return null;
        });
        new Thread(initialize).start();
        // get rethrows, wrapped, anything initialize threw, so a failure on the worker fails the
        // test.
        initialize.get();
        assertEquals(client.keyPair().getPrivate(), service.getPrivateKey());
        assertArrayEquals(new X509Certificate[] {client.certificate()}, service.getCertificateChain());
    }

    /** The device holds, under ALIAS, a certificate that expires that long from now, issued by a longer-lived one. */
    private static void hold(long millis) {
        // Both validity intervals start 30 days back, and only the held one's end follows millis;
        // hold(-60_000) gives a certificate that ended a minute ago.
        long now = System.currentTimeMillis();
        // The issuer is a CA valid for about ten years, so it outlives every held certificate used
        // here.
        HeldCertificate issuer = new HeldCertificate.Builder().certificateAuthority(0)
                .validityInterval(now - TimeUnit.DAYS.toMillis(30), now + TimeUnit.DAYS.toMillis(3650)).build();
        HeldCertificate held = new HeldCertificate.Builder().signedBy(issuer)
                .validityInterval(now - TimeUnit.DAYS.toMillis(30), now + millis).build();
        // The chain passed is the held certificate first, then its issuer.
        ShadowKeyChain.install(ALIAS, held.keyPair().getPrivate(), held.certificate(), issuer.certificate());
    }

    /** Opens the settings screen, chooses the certificate if asked, saves; the main screen's new dialog's text, or null. */
    private static String dialogAfterSettings(MainActivity main, boolean choose) throws Exception {
        // The latest dialog is noted first, so one shown earlier is not mistaken for a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.actionbarSettingsButton).performClick();
        // The settings screen is built by hand from the recorded intent, because Robolectric does
        // not launch started activities.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        if (choose) {
            settings.findViewById(R.id.chooseCertificateButton).performClick();
        }
        waitFor(() -> settings.findViewById(R.id.configurationSaveButton).isEnabled());
        settings.findViewById(R.id.configurationSaveButton).performClick();
        Host.handBack(main, started, settings);
        waitFor(() -> main.findViewById(R.id.normalUpdateButton).isEnabled());
        Dialog shown = ShadowDialog.getLatestDialog();
        // Null when no dialog was created or the latest one is already closed.
        return shown == before || !shown.isShowing() ? null : message(shown);
    }

    /** On the settings screen, chooses the held certificate; the dialog it shows (or null), after which it saves. */
    private static String settingsAfterChoosing(MainActivity main) throws Exception {
        main.findViewById(R.id.actionbarSettingsButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        // Noted after the screen is built, so only a dialog raised by choosing counts.
        Dialog before = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.chooseCertificateButton).performClick();
        waitFor(() -> settings.findViewById(R.id.configurationSaveButton).isEnabled());
        Dialog shown = ShadowDialog.getLatestDialog();
        String text = shown == before || !shown.isShowing() ? null : message(shown);
        // The button still offers to choose and Remove stays disabled, so no certificate was
        // taken.
        assertEquals(settings.getString(R.string.screen__settings__chooseCertificate),
                ((Button) settings.findViewById(R.id.chooseCertificateButton)).getText().toString());
        assertFalse(settings.findViewById(R.id.removeCertificateButton).isEnabled());
        settings.findViewById(R.id.configurationSaveButton).performClick();
        Host.handBack(main, started, settings);
        waitFor(() -> main.findViewById(R.id.normalUpdateButton).isEnabled());
        return text;
    }

    /** The warning's text; Back closes it. */
    private static String message(Dialog dialog) {
        String text = ((TextView) dialog.findViewById(R.id.genericMessage)).getText().toString();
        // Back pressed down and then released, as a full key press, dismisses the dialog.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        return text;
    }
}
