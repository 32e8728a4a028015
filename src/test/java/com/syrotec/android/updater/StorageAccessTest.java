/*
 * Checks the first-run choice of the storage folder through the system folder picker. Picking a
 * folder named AFS stores its access and creates the three configuration files in it, after which
 * the address screen is started. Picking any other name stores nothing, so the storage dialog
 * comes back and its close button finishes the main screen.
 */
package com.syrotec.android.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.syrotec.android.updater.permissions.PermissionsActivity;
import com.syrotec.android.updater.ui.activity.BaseUrlActivity;
import com.syrotec.android.updater.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StorageDocumentsProvider;

/** Storage folder access through the folder picker. */
@RunWith(RobolectricTestRunner.class)
public class StorageAccessTest {
    /**
     * Registered before each test, since both go through the folder picker.
     */
    @Before
    public void storage() {
        StorageDocumentsProvider.register();
    }

    @Test
    public void pickedAfsFolderIsStoredAndItsFilesCreated() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runForResult(main, PermissionsActivity.class);

        Dialog saf = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) saf.findViewById(R.id.message)).getText().toString().contains("create"));
        saf.findViewById(R.id.goToPickerButton).performClick();
        // Returns the intent the picker was started with, checked below.
        Intent picker = Host.pickFolder(main, "AFS");

        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertTrue(Host.externalStorage("AFS/GlobalCfg/GlobalCfg.xml").isFile());
        assertTrue(Host.externalStorage("AFS/SharedData/connectionSettings.xml").isFile());
        assertTrue(Host.externalStorage("AFS/Updater/installed.xml").isFile());
        // The next step of first run is the address screen, started for result.
        assertEquals(BaseUrlActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void folderWithAnotherNameIsNotStored() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runForResult(main, PermissionsActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.goToPickerButton).performClick();
        Host.pickFolder(main, "Download");

        // No folder URI is kept for a folder not named AFS.
        assertNull(((UpdaterApplication) main.getApplication()).restoreExternalStorageContentUri());
        // A second permissions pass finds no stored folder and shows the storage dialog again.
        Host.runForResult(main, PermissionsActivity.class);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        again.findViewById(R.id.closeUpdaterButton).performClick();
        assertTrue(main.isFinishing());
    }
}
