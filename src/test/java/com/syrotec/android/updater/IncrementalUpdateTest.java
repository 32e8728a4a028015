/*
 * Checks an incremental update against a server offering a global config package and an android
 * package, then a second update that finds nothing new. The first run must copy and move the
 * packaged files into the AFS folder, keep the screen on, list both ids in installed.xml and
 * acknowledge only the android package. The second run's login dialog shows the remembered user
 * name, and the update ends with no packages and no further package downloads.
 */
package com.syrotec.android.updater;

import static com.syrotec.android.updater.UpdateServer.action;
import static com.syrotec.android.updater.UpdateServer.packageXml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;
import android.widget.EditText;

import com.syrotec.android.updater.ui.activity.MainActivity;
import com.syrotec.android.updater.ui.activity.PackagesActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** An incremental update, then a second one that finds nothing new. */
@RunWith(RobolectricTestRunner.class)
public class IncrementalUpdateTest {
    @Test
    public void packagesAreAppliedRecordedAndAcknowledgedOnce() throws Exception {
        UpdateServer server = new UpdateServer();
        // The global config package names its target from AFS/ on, while the android package's
        // targets are taken inside AFS; both land under AFS/SharedData, as the asserts below show.
        server.add("globalCfg", "G1.zip", "_package.xml", packageXml(action("Copy", "site.txt", "AFS/SharedData")), "site.txt", "site");
        // The moved file comes from docs/ in the archive but lands directly in AFS/Updater,
        // without the docs folder.
        server.add("android", "A1.zip", "_package.xml",
                packageXml(action("Copy", "copied.txt", "SharedData"), action("Move", "docs/moved.txt", "Updater")),
                "copied.txt", "one", "docs/moved.txt", "two");
        MainActivity main = Host.startConfigured(server.baseUrl());

        ActivityController<PackagesActivity> packages = Updates.start(main, R.id.normalUpdateButton, "demo", "secret");
        // The screen stays on while the update runs, so Doze does not suspend it.
        assertTrue((packages.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("The update finished successfully.", Updates.awaitOutcome(packages.get()));

        assertEquals("site", FileUtils.readFileToString(Host.externalStorage("AFS/SharedData/site.txt"), StandardCharsets.UTF_8));
        assertEquals("one", FileUtils.readFileToString(Host.externalStorage("AFS/SharedData/copied.txt"), StandardCharsets.UTF_8));
        assertEquals("two", FileUtils.readFileToString(Host.externalStorage("AFS/Updater/moved.txt"), StandardCharsets.UTF_8));
        String installed = FileUtils.readFileToString(Host.externalStorage("AFS/Updater/installed.xml"), StandardCharsets.UTF_8);
        // The record lists both packages, and the message shows the whole file if it does not.
        assertTrue(installed, installed.contains("<Id>G1.zip</Id>") && installed.contains("<Id>A1.zip</Id>"));
        // Only the android package is acknowledged to the server, though both were installed.
        assertEquals(Arrays.asList("A1.zip"), server.acknowledged);
        Updates.close(main, packages);

        main.findViewById(R.id.normalUpdateButton).performClick();
        // The login dialog already holds the user name of the first update; it is dismissed before
        // the next update is started.
        assertEquals("demo", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.updateLoginUserNameEditText)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        packages = Updates.start(main, R.id.normalUpdateButton, null, "secret");
        assertEquals("The update finished. There were no packages to update.", Updates.awaitOutcome(packages.get()));
        // server.requests is in arrival order; after its first five entries none may start with
        // "Package ", so the second run fetches no package.
        assertFalse(server.requests.stream().skip(5).anyMatch(r -> r.startsWith("Package ")));
    }
}
