/*
 * Drives MainActivity through its start-up steps under Robolectric: the permission check, the
 * folder-picker dialog and pick, an optional config import from a VIEW intent, and the
 * base-address screen, ending with the configured layout visible. At each pending launch, the test
 * takes the launch, recreates the activity and checks that the new instance does not start it
 * again. The result is then handed back to the current instance. StorageDocumentsProvider is
 * registered before each test for the folder picks.
 */
package com.syrotec.android.updater.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syrotec.android.updater.Host;
import com.syrotec.android.updater.R;
import com.syrotec.android.updater.permissions.PermissionsActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import standin.StorageDocumentsProvider;

/**
 * The order of the main screen's start-up steps (permissions, import, config, address, UI), and
 * a screen recreated mid-way (e.g. rotated) going on without repeating a launch still pending.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityFlowTest {
    @Before
    public void storage() {
        StorageDocumentsProvider.register();
    }

    @Test
    public void launchRecreatedAtEachPendingStepGoesOnWithoutRepeatingIt() {
        // setup() runs the activity through create, start and resume, so the first launch is
        // already pending when the test looks.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.IntentForResult permissions = pendingAcrossRecreation(controller);
        assertEquals(PermissionsActivity.class.getName(), permissions.intent.getComponent().getClassName());
        // The permissions screen's result goes to the recreated MainActivity, which then shows the
        // dialog whose button leads to the folder picker.
        Host.handBack(controller.get(), permissions,
                Robolectric.buildActivity(PermissionsActivity.class, permissions.intent).setup().get());

        ShadowDialog.getLatestDialog().findViewById(R.id.goToPickerButton).performClick();
        // Picking AFS makes the base-address screen the next pending launch.
        Host.pickFolder(controller.get(), "AFS");
        ShadowActivity.IntentForResult address = pendingAcrossRecreation(controller);
        BaseUrlActivity screen = Robolectric.buildActivity(BaseUrlActivity.class, address.intent).setup().get();
        ((EditText) screen.findViewById(R.id.siteAddressEditText)).setText("http://127.0.0.1:8080");
        screen.findViewById(R.id.continueButton).performClick();
        // Handing the address screen's result back is the last step before the configured layout
        // shows.
        Host.handBack(controller.get(), address, screen);

        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.updaterConfiguredLayout).getVisibility());
    }

    @Test
    public void importRunsBeforeConfigAndARecreatedScreenGetsItsResult() throws Exception {
        // The config file sits in external storage's Download folder and sets only BaseURL;
        // opening MainActivity with a VIEW intent on it requests the import.
        File config = new File(Host.externalStorage("Download"), "config.xml");
        FileUtils.writeStringToFile(config, "<ConfigRoot><BaseURL>http://127.0.0.1:81/</BaseURL></ConfigRoot>", StandardCharsets.UTF_8);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(config))).setup();
        Host.runForResult(controller.get(), PermissionsActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.goToPickerButton).performClick();
        // A slow import: it is still running when the screen is recreated.
        CountDownLatch slow = new CountDownLatch(1);
        // AsyncTask.execute runs on the serial executor, so this blocked task holds back any
        // AsyncTask work queued after it until the latch is released, which happens only after
        // recreate.
        AsyncTask.execute(() -> await(slow));
        Host.pickFolder(controller.get(), "AFS");
        controller.recreate();
        slow.countDown();

        String imported = controller.get().getString(R.string.screen_main__globalConfigImported);
        // Polls until the latest dialog shows the imported message, since the import finishes on
        // another thread.
        Host.waitFor(() -> imported.equals(message(ShadowDialog.getLatestDialog())));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Exactly one dialog showed the message, no other dialog is still showing, the configured
        // layout is visible, and nothing further was launched for a result.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> imported.equals(message(d))).count());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d != ShadowDialog.getLatestDialog()));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.updaterConfiguredLayout).getVisibility());
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    /** Takes the launch the screen has pending, recreates the screen and checks it is not repeated. */
    private static ShadowActivity.IntentForResult pendingAcrossRecreation(ActivityController<MainActivity> controller) {
        ShadowActivity.IntentForResult pending = shadowOf(controller.get()).getNextStartedActivityForResult();
        controller.recreate();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        return pending;
    }

    private static String message(Dialog dialog) {
        TextView text = dialog.findViewById(R.id.genericMessage);
        // Dialogs without a genericMessage view give null, so the stream filters can run over
        // every shown dialog.
        return text == null ? null : text.getText().toString();
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
