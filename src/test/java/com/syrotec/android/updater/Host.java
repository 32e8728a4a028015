package com.syrotec.android.updater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import android.widget.EditText;

import com.syrotec.android.updater.permissions.PermissionsActivity;
import com.syrotec.android.updater.ui.activity.BaseUrlActivity;
import com.syrotec.android.updater.ui.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import standin.StorageDocumentsProvider;

/**
 * The host's part that Robolectric does not do: system screens answered, activities started for
 * a result run and their results handed back.
 */
public final class Host {
    private Host() {
    }

    public static File externalStorage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** Runs the activity that caller started for a result and hands its result back. */
    public static <T extends Activity> ActivityController<T> runForResult(Activity caller, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        ActivityController<T> controller = Robolectric.buildActivity(type, started.intent).setup();
        idle();
        handBack(caller, started, controller.get());
        return controller;
    }

    public static void handBack(Activity caller, ShadowActivity.IntentForResult started, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        shadowOf(caller).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** Answers a system screen that caller started for a result. */
    public static Intent answer(Activity caller, int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(started.intent, resultCode, data);
        idle();
        return started.intent;
    }

    /** The folder picker: the folder is made as the user would, and its tree URI answered. */
    public static Intent pickFolder(Activity caller, String path) {
        externalStorage(path).mkdirs();
        Intent picked = new Intent().setData(StorageDocumentsProvider.treeUri(path))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return answer(caller, Activity.RESULT_OK, picked);
    }

    /**
     * Starts the app as the launcher does on a new device and configures it as a user would: the
     * permission screen, the AFS folder picked, the server address typed on the address screen.
     */
    public static MainActivity startConfigured(String baseUrl) {
        StorageDocumentsProvider.register();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runForResult(main, PermissionsActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.goToPickerButton).performClick();
        pickFolder(main, "AFS");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        BaseUrlActivity address = Robolectric.buildActivity(BaseUrlActivity.class, started.intent).setup().get();
        ((EditText) address.findViewById(R.id.siteAddressEditText)).setText(baseUrl);
        address.findViewById(R.id.continueButton).performClick();
        idle();
        handBack(main, started, address);
        return main;
    }

    /** Idles the main looper until what the app does in the background shows: the first non-null answer. */
    public static <T> T await(String what, Supplier<T> answer) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            idle();
            T shown = answer.get();
            if (shown != null) {
                return shown;
            }
            Thread.sleep(20);
        }
        throw new AssertionError(what);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        await("timed out", () -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
