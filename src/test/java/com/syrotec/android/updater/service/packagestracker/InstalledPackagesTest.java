/*
 * Covers installed.xml in the AFS folder from Parts.afsFolder(), loaded each time through
 * AndroidFeInstalledPackagesLoader with a fresh Persister. An empty or missing file loads as
 * nothing installed, and a missing file is created again. A malformed file raises an exception
 * carrying the AfsFile it was read from. A failed save leaves the old file untouched, with no side
 * files. The backend acknowledgement counts a 404 answer as success.
 */
package com.syrotec.android.updater.service.packagestracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrotec.android.updater.Host;
import com.syrotec.android.updater.Parts;
import com.syrotec.android.updater.UpdaterApplication;
import com.syrotec.android.updater.model.LatestInstalledPackage;
import com.syrotec.android.updater.model.PackageInfo;
import com.syrotec.android.updater.service.afsfile.AfsFile;
import com.syrotec.android.updater.service.packagestracker.AndroidFeInstalledPackagesLoader.InstalledPackagesFileHasWrongFormatException;
import com.syrotec.android.updater.service.packagestracker.AndroidFeInstalledPackagesSaver.InstalledPackagesSavingException;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** installed.xml as the tracker loads and saves it in the AFS folder, and the acknowledgement. */
@RunWith(RobolectricTestRunner.class)
public class InstalledPackagesTest {
    private final AfsFile afsFile = Parts.afsFolder();
    /**
     * The file the tests write and read directly; the loader reaches the same file through the
     * AfsFile.
     */
    private final File installed = Host.externalStorage("AFS/Updater/installed.xml");

    private void write(String text) throws IOException {
        FileUtils.writeStringToFile(installed, text, StandardCharsets.UTF_8);
    }

    private LatestInstalledPackage load() {
        return new AndroidFeInstalledPackagesLoader(new Persister(), afsFile).loadInstalledPackages();
    }

    @Test
    public void emptyOrMissingFileMeansNothingInstalled() {
        // The folder setup leaves installed.xml present but empty, and that loads as no Android
        // package installed.
        assertEquals(0, installed.length());
        assertNull(load().getLatestInstalledAndroidPackage());
        assertTrue(installed.delete());
        LatestInstalledPackage none = load();
        assertNull(none.getLatestInstalledGlobalConfig());
        assertNull(none.getLatestInstalledAndroidPackage());
        // Loading a missing file creates it again.
        assertTrue(installed.isFile());
    }

    @Test
    public void malformedFileIsReportedWithTheFileToDelete() throws IOException {
        // Three cases: a document cut off mid-element, a well-formed one whose GlobalConfig lacks
        // the other required fields, and text that is not XML. Each must raise
        // InstalledPackagesFileHasWrongFormatException.
        for (String malformed : new String[] {"<LatestInstalledPackage><AndroidPackage><Id>A1</Id>",
                "<LatestInstalledPackage><GlobalConfig><Id>G1</Id></GlobalConfig></LatestInstalledPackage>", "garbage"}) {
            write(malformed);
            try {
                load();
                fail(malformed);
            } catch (InstalledPackagesFileHasWrongFormatException e) {
                assertSame(afsFile, e.getInstalledPackagesFile());
            }
        }
    }

    @Test
    public void failedWriteLeavesInstalledXmlAsItWas() throws IOException {
        // A valid single-entry file; the test expects it to survive a failed save verbatim.
        String before = "<LatestInstalledPackage><GlobalConfig><Id>G1</Id><Description>d</Description><Size>1</Size>"
                + "<Platform>globalCfg</Platform><Type>Incremental</Type></GlobalConfig></LatestInstalledPackage>";
        write(before);
        LatestInstalledPackage unwritable = new LatestInstalledPackage();
        unwritable.setLatestInstalledGlobalConfig(new PackageInfo()); // required fields empty: Simple fails mid-write
        try {
            // The saver gets null settings and a null web-service supplier, and save alone runs
            // with them here.
            new AndroidFeInstalledPackagesSaver(new Persister(), null, afsFile, null).save(unwritable);
            fail();
        } catch (InstalledPackagesSavingException expected) {
        }
        assertEquals(before, FileUtils.readFileToString(installed, StandardCharsets.UTF_8));
        // Only installed.xml remains in its folder, so no temporary or backup file outlives the
        // failure.
        assertArrayEquals(new String[] {"installed.xml"}, installed.getParentFile().list());
    }

    @Test
    public void acknowledgementAnswered404CountsAsAnOldBackend() throws Exception {
        MockWebServer server = new MockWebServer();
        // A 404 is queued as the only answer; sendPkgVersionToBackend is expected to return true
        // for it.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        UpdaterApplication.UpdaterSettings settings = Parts.settings(server.url("/").toString(), null, null);
        LatestInstalledPackage latest = new LatestInstalledPackage();
        latest.setLatestInstalledAndroidPackage(Parts.pack("A1", PackageInfo.Platform.android, 1));

        assertTrue(new AndroidFeInstalledPackagesSaver(new Persister(), settings, afsFile, () -> Parts.webService(settings))
                .sendPkgVersionToBackend(latest));
        // The acknowledgement request goes to a path ending in /AcknowledgeInstallation.
        assertTrue(server.takeRequest().getPath().endsWith("/AcknowledgeInstallation"));
        server.shutdown();
    }
}
