/*
 * Runs updates against a local server whose answers can be overridden per call, one failure at a
 * time. Each check confirms that the dialog ending the update ends with the message for that
 * failure and that OK closes the packages screen. Each run starts from a server holding one
 * package that copies one file into SharedData. Tests then either put a canned response under a
 * call name, swap the package for a broken one, or damage storage on the device.
 */
package com.syrotec.android.updater;

import static com.syrotec.android.updater.UpdateServer.action;
import static com.syrotec.android.updater.UpdateServer.packageXml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.syrotec.android.updater.ui.activity.MainActivity;
import com.syrotec.android.updater.ui.activity.PackagesActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

/** Each updater failure has its message, its details, and OK closes the packages screen. */
@RunWith(RobolectricTestRunner.class)
public class FailureReportTest {
    private UpdateServer server;
    private MainActivity main;

    @Before
    public void configured() throws Exception {
        // A new server and main screen before each test, so failures put by one test never reach
        // another.
        server = new UpdateServer();
        server.add("android", "A1.zip", "_package.xml", packageXml(action("Copy", "one.txt", "SharedData")), "one.txt", "1");
        main = Host.startConfigured(server.baseUrl());
    }

    /** Runs an update that fails, checks the message and that OK closes the screen. */
    private void assertFailure(int message) throws Exception {
        ActivityController<PackagesActivity> packages = Updates.start(main, R.id.normalUpdateButton, "demo", "secret");
        String shown = Updates.awaitOutcome(packages.get());
        // endsWith, because package failures put a line naming the package before the cause.
        assertTrue(shown, shown.endsWith(main.getString(message)));
        Updates.close(main, packages);
        assertTrue(packages.get().isFinishing());
    }

    @Test
    public void serverFailures() throws Exception {
        // Dropping the connection at once makes fetching the package list fail with the generic
        // fetch error.
        server.failures.put("PackageList", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        ActivityController<PackagesActivity> packages = Updates.start(main, R.id.normalUpdateButton, "demo", "secret");
        assertEquals(main.getString(R.string.screen__packages__errorDialogFetchingPackagesInfoException), Updates.awaitOutcome(packages.get()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView details = dialog.findViewById(R.id.genericAdditionalMessage);
        // Details start hidden; the Details button reveals a non-empty text.
        assertFalse(details.isShown());
        dialog.findViewById(R.id.detailsButton).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        assertTrue(details.getText().length() > 0);
        Updates.close(main, packages);

        // A 404 on the package list has its own message.
        server.failures.put("PackageList", new MockResponse().setResponseCode(404));
        assertFailure(R.string.screen__packages__errorDialogFetchingPackagesInfoHttpNotFoundException);
        // A well-formed list whose entry holds only an Id still fails as a fetch error.
        server.failures.put("PackageList", new MockResponse().setBody("<ArrayOfPackages><Package><Id>A1.zip</Id></Package></ArrayOfPackages>"));
        assertFailure(R.string.screen__packages__errorDialogFetchingPackagesInfoException);
        // Clearing the map restores the normal package list before the download is broken.
        server.failures.clear();
        // The connection drops partway through the zip body, so the download fails.
        server.failures.put("Package", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY).setBody("PK..."));
        assertFailure(R.string.screen__packages__errorDialogDownloadingPackageException);
        server.failures.clear();
        // A false acknowledgement and an HTTP 500 on the same call fail with different messages.
        server.failures.put("AcknowledgeInstallation", new MockResponse().setBody("<boolean>false</boolean>"));
        assertFailure(R.string.screen__packages__errorDialogDeploymentManagementNotConfirmed);
        server.failures.put("AcknowledgeInstallation", new MockResponse().setResponseCode(500));
        assertFailure(R.string.screen__packages__errorDialogUpdateFailToComplete);
    }

    @Test
    public void packageFailuresNameThePackage() throws Exception {
        // Each case replaces the only package, so the one named is the one that fails.
        server.packages.clear();
        // Manifest XML cut off after an open tag cannot be parsed into commands.
        server.add("android", "Bad.zip", "_package.xml", "<Package><Actions>");
        assertFailure(R.string.screen__packages__errorDialogCommandsLoadingException);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.genericMessage)).getText().toString().contains("Bad.zip"));

        server.packages.clear();
        // absent.txt is named in the action but not shipped in the zip, so both Copy and Move
        // fail.
        server.add("android", "Copy.zip", "_package.xml", packageXml(action("Copy", "absent.txt", "SharedData")));
        assertFailure(R.string.screen__packages__errorDialogPackageFileCannotBeCopiedException);
        server.packages.clear();
        server.add("android", "Move.zip", "_package.xml", packageXml(action("Move", "absent.txt", "Updater")));
        assertFailure(R.string.screen__packages__errorDialogPackageFileCannotBeMovedException);
    }

    @Test
    public void storageFailures() throws Exception {
        File installed = Host.externalStorage("AFS/Updater/installed.xml");
        // An unknown element makes installed.xml unreadable, and the failure deletes the file.
        FileUtils.writeStringToFile(installed, "<LatestInstalledPackage><Unknown/></LatestInstalledPackage>", StandardCharsets.UTF_8);
        assertFailure(R.string.screen__packages__errorDialogInstalledPackagesFileHasWrongFormatException);
        assertFalse(installed.exists());

        // The update is started before AFS is deleted, so the packages screen runs without its
        // parent folder.
        main.findViewById(R.id.normalUpdateButton).performClick();
        FileUtils.deleteDirectory(Host.externalStorage("AFS"));
        ActivityController<PackagesActivity> packages = Updates.start(main, 0, "demo", "secret");
        assertEquals(main.getString(R.string.screen__packages__errorDialogMissingParentFolderException), Updates.awaitOutcome(packages.get()));
    }
}
