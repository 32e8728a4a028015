/*
 * Checks the dialog shown when an old updater package is on the device. After a configured start,
 * the package is added to ShadowPackageManager and a new main screen is launched, which is paused
 * while the permission screen runs. On resume the dialog shows with its close button, and
 * proceeding starts a delete intent for that package. The dialog stays through pause and resume
 * while the package is installed, goes at the first resume after it is removed, and the app keeps
 * running.
 */
package com.syrotec.android.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.syrotec.android.updater.permissions.PermissionsActivity;
import com.syrotec.android.updater.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** An old updater on the device is offered for uninstall; its dialog goes once it is gone. */
@RunWith(RobolectricTestRunner.class)
public class OldUpdaterTest {
    /**
     * The package the dialog must offer to uninstall; the delete intent's data is "package:"
     * followed by this name.
     */
    private static final String OLD_UPDATER = "com.syrotec.android.updater39";

    @Test
    public void oldUpdaterIsOfferedForUninstallAndTheDialogGoesOnceItIsRemoved() {
        Host.startConfigured("http://127.0.0.1:8080");
        PackageInfo old = new PackageInfo();
        old.packageName = OLD_UPDATER;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The package exists only in the shadow package manager and carries nothing but its name.
        packages.installPackage(old);

        // The launcher starts the configured app; it is paused while the permission step runs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().pause();
        MainActivity main = controller.get();
        Host.runForResult(main, PermissionsActivity.class);
        controller.resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.closeUpdaterButton).isShown());

        dialog.findViewById(R.id.proceedUninstallButton).performClick();
        Intent uninstall = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + OLD_UPDATER, uninstall.getDataString());
        // The uninstall screen is not answered; pausing and resuming while the package is still
        // installed must leave the dialog up.
        controller.pause().resume();
        assertTrue(dialog.isShowing());

        packages.removePackage(OLD_UPDATER);
        // Once the package is removed, the next resume hides the dialog without finishing the main
        // screen.
        controller.pause().resume();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
    }
}
