/*
 * Drives full updates under Robolectric in which the one package carries an Execute action for an
 * APK. Each test checks which system screens the updater opens, what ends up installed, and the
 * dialog that closes the run. The update helper builds and serves the package, then starts the
 * packages screen. At each system screen it plays the user: it installs or removes a package
 * through the shadow package manager, waits for the update thread to block, and cycles the screen
 * through pause and resume so the update goes on. Cleanup after each test interrupts any update
 * still blocked.
 */
package com.syrotec.android.updater;

import static com.syrotec.android.updater.UpdateServer.packageXml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.FileProvider;

import com.syrotec.android.updater.service.packageexecutor.AndroidFePackageBlocker;
import com.syrotec.android.updater.ui.activity.MainActivity;
import com.syrotec.android.updater.ui.activity.PackagesActivity;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/** An android package whose Execute action installs an APK through the system installer screen. */
@RunWith(RobolectricTestRunner.class)
public class ApkInstallTest {
    /**
     * The shadow of this manager is where packages are installed and removed on the host's behalf,
     * and where their versions are read back.
     */
    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    /**
     * Each system screen handled in update, in the order it appeared; tests check actions by
     * index.
     */
    private final List<Intent> screens = new ArrayList<>();
    private UpdateServer server;
    private MainActivity main;
    /**
     * Controller of the packages screen, paused and resumed after each system screen.
     */
    private ActivityController<PackagesActivity> packages;

    /** Robolectric keeps FileProvider's static roots from the previous test, whose files folder is gone. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // sCache is private in FileProvider, so it is reached by reflection; clearing it makes
        // FileProvider read its roots again.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** An update a failed test left waiting would hold up the AsyncTasks of the tests after it. */
    @After
    public void releaseAWaitingUpdate() {
        Thread waiting = blockedUpdate();
        if (waiting != null) {
            // Interrupting ends the wait, so the blocked update frees the background executor.
            waiting.interrupt();
        }
    }

    @Test
    public void apkIsInstalledThroughTheInstallerScreen() throws Exception {
        // One true means one system screen is expected and accepted, here the installer.
        assertEquals(done(), update("tool.apk", apk("tool"), true));

        Intent installer = screens.get(0);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The APK is handed over through the app's FileProvider authority, not as a file path.
        assertEquals("com.syrotec.android.updater.provider", installer.getData().getAuthority());
        // versionCode 2 and versionName 2.0 are those of the tool test APK, so the installed
        // package came from the served archive.
        PackageInfo installed = pm.getPackageInfo("com.example.tool", 0);
        assertEquals(2, installed.versionCode);
        assertEquals("2.0", installed.versionName);
        String record = FileUtils.readFileToString(Host.externalStorage("AFS/Updater/installed.xml"), StandardCharsets.UTF_8);
        // A completed install is both recorded in installed.xml and acknowledged to the server.
        assertTrue(record, record.contains("<Id>A1.zip</Id>"));
        assertEquals(Arrays.asList("A1.zip"), server.acknowledged);
    }

    @Test
    public void theSameVersionIsSkipped() throws Exception {
        // With the same version already installed, accept is empty, and update asserts that no
        // system screen was started.
        shadowOf(pm).installPackage(archive("tool"));
        assertEquals(done(), update("tool.apk", apk("tool")));
    }

    @Test
    public void theUpdaterItselfIsNeverReinstalled() throws Exception {
        // The app under test is itself registered in the package manager; its version code must be
        // unchanged after an APK for its own package is served.
        int ownVersion = pm.getPackageInfo("com.syrotec.android.updater", 0).versionCode;
        assertEquals(done(), update("updater.apk", apk("updater")));
        assertEquals(ownVersion, pm.getPackageInfo("com.syrotec.android.updater", 0).versionCode);
    }

    @Test
    public void aLowerVersionCodeIsInstalledAfterUninstallingTheHigherOne() throws Exception {
        PackageInfo higher = archive("tool");
        // Raising the installed versionCode to 5, above the archive's 2, makes this a downgrade,
        // which needs an uninstall first.
        higher.versionCode = 5;
        shadowOf(pm).installPackage(higher);
        // Two accepted screens: first the uninstall, then the installer.
        assertEquals(done(), update("tool.apk", apk("tool"), true, true));
        assertEquals(Intent.ACTION_DELETE, screens.get(0).getAction());
        // The uninstall intent names the package in a package: URI, whose scheme-specific part
        // update uses to remove it.
        assertEquals("package:com.example.tool", screens.get(0).getDataString());
        assertEquals(Intent.ACTION_VIEW, screens.get(1).getAction());
        assertEquals(2, pm.getPackageInfo("com.example.tool", 0).versionCode);
    }

    @Test
    public void aDropBelowTargetSdk23IsInstalledAfterUninstalling() throws Exception {
        shadowOf(pm).installPackage(archive("tool"));
        // tool-old-target has versionCode 3, above the installed 2, yet it still goes through an
        // uninstall first.
        assertEquals(done(), update("tool.apk", apk("tool-old-target"), true, true));
        assertEquals(Intent.ACTION_DELETE, screens.get(0).getAction());
        assertEquals(3, pm.getPackageInfo("com.example.tool", 0).versionCode);
    }

    @Test
    public void aHigherVersionCodeIsInstalledWithoutUninstalling() throws Exception {
        shadowOf(pm).installPackage(archive("tool"));
        // A single accepted screen: the installer opens directly, with no delete screen before it.
        assertEquals(done(), update("tool.apk", apk("tool-newer"), true));
        assertEquals(Intent.ACTION_VIEW, screens.get(0).getAction());
        assertEquals(3, pm.getPackageInfo("com.example.tool", 0).versionCode);
    }

    @Test
    public void aRefusedUninstallIsReported() throws Exception {
        PackageInfo higher = archive("tool");
        higher.versionCode = 5;
        shadowOf(pm).installPackage(higher);
        // false refuses the delete screen, so the package with versionCode 5 stays and the update
        // fails with the uninstall message.
        assertEquals(failed(R.string.screen__packages__errorDialogPackageWasNotUninstalledException), update("tool.apk", apk("tool"), false));
        assertEquals(5, pm.getPackageInfo("com.example.tool", 0).versionCode);
    }

    @Test
    public void aCancelledInstallIsReported() throws Exception {
        // Refusing the installer leaves nothing installed and keeps A1.zip out of installed.xml.
        assertEquals(failed(R.string.screen__packages__errorDialogPackageWasNotInstalledException), update("tool.apk", apk("tool"), false));
        assertFalse(FileUtils.readFileToString(Host.externalStorage("AFS/Updater/installed.xml"), StandardCharsets.UTF_8).contains("A1.zip"));
    }

    @Test
    public void anApkNeedingANewerSdkIsReported() throws Exception {
        // Empty accept: the failure comes without any system screen being opened.
        assertEquals(failed(R.string.screen__packages__errorDialogMinSdkException), update("future.apk", apk("future")));
    }

    @Test
    public void aFileThatIsNoApkIsReported() throws Exception {
        // Bytes that do not parse as an APK give no package info.
        assertEquals(failed(R.string.screen__packages__errorDialogNoPackageInfoFoundException),
                update("tool.apk", "not an apk".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void anApkMissingFromThePackageIsReported() throws Exception {
        // null content leaves the executable out of the zip, so only _package.xml is served.
        assertEquals(failed(R.string.screen__packages__errorDialogApplicationPackageNotFoundException), update("tool.apk", null));
    }

    @Test
    public void anExecutableOutsideThePackageIsReported() throws Exception {
        // The downloaded zip itself lies next to the package's folder.
        assertEquals(failed(R.string.screen__packages__errorDialogApplicationPackageNotFoundException), update("../A1.zip", null));
    }

    /**
     * Runs one update whose android package A1.zip holds content under the executable's name (nothing
     * when null) and an Execute action for it. The host accepts (installs, uninstalls) or refuses each
     * system screen in turn and returns to the packages screen. Returns the message of the dialog that
     * ends the update.
     */
    private String update(String executable, byte[] content, boolean... accept) throws Exception {
        // A new server for each run; the field keeps it for the acknowledged check afterwards.
        server = new UpdateServer();
        String xml = packageXml("<Action Type=\"Execute\" Platform=\"Android\"><Executable>" + executable + "</Executable><Params/></Action>");
        server.add("android", "A1.zip", "_package.xml", xml);
        // The server stand-in holds text files: its Package call answers with this zip, which holds the bytes.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("_package.xml"));
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            if (content != null) {
                out.putNextEntry(new ZipEntry(executable));
                out.write(content);
            }
        }
        // The failures map answers the Package call with this canned response in place of the
        // server's own.
        server.failures.put("Package", new MockResponse().setBody(new Buffer().write(zip.toByteArray())));
        main = Host.startConfigured(server.baseUrl());
        // Clears the intents recorded while the main screen started, so they are not taken for
        // system screens.
        shadowOf(main).clearNextStartedActivities();
        packages = Updates.start(main, R.id.normalUpdateButton, "demo", "secret");
        // Each accept value answers one system screen in turn, so the number of values is the
        // number of screens expected.
        for (boolean yes : accept) {
            Intent screen = awaitSystemScreen();
            screens.add(screen);
            // An ACTION_VIEW screen is the installer; any other accepted screen is treated as the
            // uninstaller and removes the package named in its URI.
            if (yes && Intent.ACTION_VIEW.equals(screen.getAction())) {
                install(screen);
            } else if (yes) {
                shadowOf(pm).removePackage(screen.getData().getSchemeSpecificPart());
            }
            awaitUpdateBlocked();
            // Pausing then resuming brings the packages screen back, as closing a system screen
            // would.
            packages.pause().resume();
            Host.idle();
        }
        String outcome = Updates.awaitOutcome(packages.get());
        // A system screen beyond the accept values fails the test.
        assertNull(nextSystemScreen());
        return outcome;
    }

    private Intent awaitSystemScreen() throws InterruptedException {
        return Host.await("No system screen was started", this::nextSystemScreen);
    }

    /** The next started implicit intent; the app's own screens (the packages screen among them) are passed over. */
    private Intent nextSystemScreen() {
        Intent started;
        do {
            // Intents with a component are explicit ones for the app's own activities; the loop
            // consumes and drops them.
            started = shadowOf(packages.get()).getNextStartedActivity();
        } while (started != null && started.getComponent() != null);
        return started;
    }

    /** The installer: reads the archive through the content URI and installs its package. */
    private void install(Intent installer) throws IOException {
        File copy = File.createTempFile("installer", ".apk");
        // Reading through the content resolver checks that the URI in the intent actually serves
        // the archive.
        try (InputStream in = main.getContentResolver().openInputStream(installer.getData())) {
            FileUtils.copyInputStreamToFile(in, copy);
        }
        // The installed package info is parsed from the copy, so the versions asserted later are
        // those of the served bytes.
        shadowOf(pm).installPackage(pm.getPackageArchiveInfo(copy.getPath(), 0));
        copy.delete();
    }

    /** Returning before the update thread waits would release nothing: wait until it does. */
    private static void awaitUpdateBlocked() throws InterruptedException {
        Host.await("The update does not wait for the system screen", ApkInstallTest::blockedUpdate);
    }

    private static Thread blockedUpdate() {
        // Looks for a WAITING thread with an AndroidFePackageBlocker frame on its stack, which
        // marks the update waiting for a system screen.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getState() == Thread.State.WAITING && Arrays.stream(thread.getStackTrace()).anyMatch(frame ->
                    frame.getClassName().equals(AndroidFePackageBlocker.class.getName()))) {
                return thread;
            }
        }
        return null;
    }

    private PackageInfo archive(String name) {
        // Parses a prebuilt test APK from target/test-apks without installing it.
        return pm.getPackageArchiveInfo(new File("target/test-apks/" + name + ".apk").getAbsolutePath(), 0);
    }

    private static byte[] apk(String name) throws IOException {
        return FileUtils.readFileToByteArray(new File("target/test-apks/" + name + ".apk"));
    }

    private static String done() {
        return RuntimeEnvironment.getApplication().getString(R.string.screen__packages__updateFinishedSuccessfully);
    }

    /** The error dialog's message names the package whose installation was interrupted. */
    private static String failed(int message) {
        // The interruption line naming A1.zip, then a space, then the message for the specific
        // cause.
        return RuntimeEnvironment.getApplication().getString(R.string.screen__packages__errorPackageInstallationInterrupted, "A1.zip")
                + " " + RuntimeEnvironment.getApplication().getString(message);
    }
}
