package com.syrotec.android.updater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.syrotec.android.updater.ui.activity.PackagesActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Drives an update from the main screen as a user does, with the host's part of the packages screen. */
public final class Updates {
    private Updates() {
    }

    /** Presses the button (none: the login dialog shows already), signs in and opens the packages screen. */
    public static ActivityController<PackagesActivity> start(Activity main, int button, String login, String password) {
        if (button != 0) {
            main.findViewById(button).performClick();
        }
        Host.idle();
        Dialog loginDialog = ShadowDialog.getLatestDialog();
        if (login != null) {
            ((EditText) loginDialog.findViewById(R.id.updateLoginUserNameEditText)).setText(login);
        }
        ((EditText) loginDialog.findViewById(R.id.updateLoginPasswordEditText)).setText(password);
        loginDialog.findViewById(R.id.updateButton).performClick();
        return openPackagesScreen(main);
    }

    public static ActivityController<PackagesActivity> openPackagesScreen(Activity main) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(PackagesActivity.class, started.intent).setup();
    }

    /** Waits until the packages screen shows a dialog or closes, and returns the dialog's message. */
    public static String awaitOutcome(PackagesActivity packages) throws InterruptedException {
        Dialog ending = Host.await("The update did not end", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return packages.isFinishing() || dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == packages ? dialog : null;
        });
        return packages.isFinishing() ? null : ((TextView) ending.findViewById(R.id.genericMessage)).getText().toString();
    }

    /** Presses OK on the dialog that ended the update and hands the screen's result to the main screen. */
    public static void close(Activity main, ActivityController<PackagesActivity> packages) {
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        Host.idle();
        shadowOf(main).receiveResult(packages.getIntent(), shadowOf(packages.get()).getResultCode(), shadowOf(packages.get()).getResultIntent());
        packages.pause().stop().destroy();
        Host.idle();
    }
}
