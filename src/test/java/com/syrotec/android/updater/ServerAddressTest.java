/*
 * Sets the server address on first run and checks where it lands. The first test goes through the
 * configured start and reads the address back from GlobalCfg.xml with a slash added. It also
 * checks for a new connectionSettings.xml and an enabled update screen. The second test walks the
 * first-run path by hand: permissions, picker dialog, AFS folder, then the address screen. It
 * feeds that screen a wrong scheme and then a blank address, and each must show its own message
 * while the screen stays open.
 */
package com.syrotec.android.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syrotec.android.updater.permissions.PermissionsActivity;
import com.syrotec.android.updater.ui.activity.BaseUrlActivity;
import com.syrotec.android.updater.ui.activity.MainActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

import standin.StorageDocumentsProvider;

/** The server address on first run. */
@RunWith(RobolectricTestRunner.class)
public class ServerAddressTest {
    @Test
    public void addressIsSavedWithTrailingSlashAndUpdateButtonsShow() throws Exception {
        // Given without a trailing slash, so the saved value below proves one is appended.
        MainActivity main = Host.startConfigured("http://127.0.0.1:8080");

        File globalCfg = Host.externalStorage("AFS/GlobalCfg/GlobalCfg.xml");
        assertTrue(FileUtils.readFileToString(globalCfg, StandardCharsets.UTF_8).contains("<BaseURL>http://127.0.0.1:8080/</BaseURL>"));
        File settings = Host.externalStorage("AFS/SharedData/connectionSettings.xml");
        assertTrue(FileUtils.readFileToString(settings, StandardCharsets.UTF_8).contains("<connectionSettings"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.updaterConfiguredLayout).getVisibility());
        assertTrue(main.findViewById(R.id.normalUpdateButton).isEnabled());
    }

    @Test
    public void wrongAddressesGiveTheirDialogsAndTheScreenStaysOpen() {
        StorageDocumentsProvider.register();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runForResult(main, PermissionsActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.goToPickerButton).performClick();
        Host.pickFolder(main, "AFS");
        // The address screen is the activity the main screen started for result after the folder
        // was picked.
        BaseUrlActivity address = Robolectric.buildActivity(BaseUrlActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        EditText field = address.findViewById(R.id.siteAddressEditText);
        View continueButton = address.findViewById(R.id.continueButton);
        // An empty field keeps Continue disabled.
        assertFalse(continueButton.isEnabled());

        field.setText("ftp://x");
        continueButton.performClick();
        assertEquals(address.getString(R.string.screen__base_url__not_valid), shownMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();

        // Spaces count for the field's length, so Continue is enabled for them.
        field.setText("   ");
        assertTrue(continueButton.isEnabled());
        continueButton.performClick();
        // Blank input passes the length check yet is reported as empty, not as invalid.
        assertEquals(address.getString(R.string.screen__base_url__empty), shownMessage());
        assertFalse(address.isFinishing());
    }

    /**
     * Fails the test if the latest dialog is not showing; otherwise returns the text of its
     * generic message view.
     */
    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.genericMessage)).getText().toString();
    }
}
