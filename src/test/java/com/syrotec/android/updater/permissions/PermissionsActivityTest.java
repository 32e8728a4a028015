/*
 * Checks how the permissions screen reports storage access, under Robolectric. After the app
 * starts configured, it returns RESULT_OK with no result intent. Once the external AFS folder is
 * deleted, it still returns RESULT_OK, but now with an intent whose BUNDLE_SAF_PERMISSIONS extra
 * is true.
 */
package com.syrotec.android.updater.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.syrotec.android.updater.Host;
import com.syrotec.android.updater.UpdaterApplication;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** On Android 11+ the storage permission is the stored folder, granted only while it exists. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {
    @Test
    public void storageIsGrantedByTheStoredFolderOnlyWhileItExists() throws Exception {
        Host.startConfigured("http://127.0.0.1:8080");

        ShadowActivity granted = check();
        assertEquals(Activity.RESULT_OK, granted.getResultCode());
        assertNull(granted.getResultIntent());

        // Deleting the folder is the only change between the two checks, so the different result
        // intent comes from the folder's absence alone.
        FileUtils.deleteDirectory(Host.externalStorage("AFS"));
        ShadowActivity folderGone = check();
        assertEquals(Activity.RESULT_OK, folderGone.getResultCode());
        assertTrue(folderGone.getResultIntent().getBooleanExtra(PermissionsActivity.BUNDLE_SAF_PERMISSIONS, false));
    }

    /**
     * Starts a plain caller activity, lets checkPermissions start its launch with request code 7,
     * then builds the permissions screen from that intent so the screen's own result can be read;
     * a new caller is built per call, so each check reads only its own launch.
     */
    private static ShadowActivity check() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionsActivity.checkPermissions(caller, 7, UpdaterApplication.REQUESTED_PERMISSIONS);
        return shadowOf(Robolectric.buildActivity(PermissionsActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get());
    }
}
