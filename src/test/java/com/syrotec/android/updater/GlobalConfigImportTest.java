/*
 * Opens MainActivity with a VIEW intent for a config file and checks the dialog each import
 * outcome shows. On a new device the helper open first answers the permission screen and picks the
 * AFS folder, and importResult then polls for the first showing dialog that is not a progress
 * dialog. A config with a base URL is written to GlobalCfg.xml and shows the configured layout;
 * one without a base URL writes nothing, and its OK closes the app. An unreadable URI reports
 * import failed. While an update is running, the intent only shows a warning, and the stored
 * config keeps the server address.
 */
package com.syrotec.android.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.syrotec.android.updater.permissions.PermissionsActivity;
import com.syrotec.android.updater.ui.activity.MainActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import standin.StorageDocumentsProvider;

/** A global config file opened with the app (VIEW intent on the main screen). */
@RunWith(RobolectricTestRunner.class)
public class GlobalConfigImportTest {
    @Test
    public void importedConfigReplacesGlobalCfgAndConfiguresTheMainScreen() throws Exception {
        MainActivity main = open(file("<ConfigRoot><BaseURL>http://127.0.0.1:81/</BaseURL></ConfigRoot>"));

        assertEquals(main.getString(R.string.screen_main__globalConfigImported), importResult());
        // getShownDialogs keeps every dialog that was shown, so the progress dialog is found even
        // though the result dialog has replaced it.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertTrue(globalCfg().contains("<BaseURL>http://127.0.0.1:81/</BaseURL>"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.updaterConfiguredLayout).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        // After a successful import OK leaves the app running, unlike the failed validation below.
        assertFalse(main.isFinishing());
    }

    @Test
    public void configWithoutBaseUrlFailsValidationAndOkClosesTheApp() throws Exception {
        MainActivity main = open(file("<ConfigRoot><UILanguage>de</UILanguage></ConfigRoot>"));

        assertEquals(main.getString(R.string.screen_main__globalConfigValidationFailed), importResult());
        // The rejected config is not written: GlobalCfg.xml reads back empty.
        assertEquals("", globalCfg());
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void unreadableUriGivesImportFailed() throws Exception {
        // A file URI in the cache folder that no test creates, so the app cannot read it.
        MainActivity main = open(Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.xml")));

        assertEquals(main.getString(R.string.screen_main__globalConfigImportFailed), importResult());
    }

    @Test
    public void whileAnUpdateRunsAViewIntentOnlyShowsUpdateInProgress() throws Exception {
        UpdateServer server = new UpdateServer();
        MainActivity configured = Host.startConfigured(server.baseUrl());
        // The packages screen stays open: its update counts as running.
        Updates.awaitOutcome(Updates.start(configured, R.id.normalUpdateButton, "demo", "secret").get());
        // A second main screen is built with the VIEW intent while the first one's update is still
        // running.
        Intent view = new Intent(Intent.ACTION_VIEW, file("<ConfigRoot><BaseURL>http://127.0.0.1:81/</BaseURL></ConfigRoot>"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        assertEquals(main.getString(R.string.screen_main__updaterServiceWarning), message(ShadowDialog.getLatestDialog()));

        Host.runForResult(main, PermissionsActivity.class);
        // The stored config still holds the address configured earlier, with a trailing slash, and
        // no progress dialog was shown, so the intent's config was never imported.
        assertTrue(globalCfg().contains("<BaseURL>" + server.baseUrl() + "/</BaseURL>"));
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        assertTrue(main.isFinishing());
    }

    /** Opens the file with the app on a new device: the storage folder is granted on the way. */
    private static MainActivity open(Uri uri) {
        // The documents provider is registered before MainActivity is built, as
        // Host.startConfigured also does.
        StorageDocumentsProvider.register();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        Host.runForResult(main, PermissionsActivity.class);
        // After the permission screen a dialog sends the user to the picker; pickFolder creates
        // AFS and answers with its tree URI and read and write grants.
        ShadowDialog.getLatestDialog().findViewById(R.id.goToPickerButton).performClick();
        Host.pickFolder(main, "AFS");
        return main;
    }

    /** Waits for the import to report and returns the text of the dialog it shows. */
    private static String importResult() throws InterruptedException {
        // Idles and polls up to 300 times, 20 ms apart; progress dialogs are skipped, so the
        // answer is the result dialog shown once the work is done.
        return message(Host.await("the import did not report", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
        }));
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.genericMessage)).getText().toString();
    }

    private static Uri file(String text) throws IOException {
        // Each call overwrites the same config.xml in the cache folder, so each test gets only the
        // content it last wrote.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "config.xml");
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        return Uri.fromFile(file);
    }

    private static String globalCfg() throws IOException {
        return FileUtils.readFileToString(Host.externalStorage("AFS/GlobalCfg/GlobalCfg.xml"), StandardCharsets.UTF_8);
    }
}
