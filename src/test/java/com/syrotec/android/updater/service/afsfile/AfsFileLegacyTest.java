/*
 * Exercises the legacy storage, built over the app's files directory, whose AFS tree lives in
 * external storage. One test drives a zipped package through the executor and the tracker, then
 * checks where its files land and what installed.xml records. The others check which top-level
 * folder is chosen, how a failed installed.xml write leaves the file, and how copy and move treat
 * absolute and relative destinations. Results are read back from disk through
 * Host.externalStorage, so every assertion is on real file content.
 */
package com.syrotec.android.updater.service.afsfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrotec.android.updater.Host;
import com.syrotec.android.updater.model.DownloadedPackage;
import com.syrotec.android.updater.model.LatestInstalledPackage;
import com.syrotec.android.updater.model.PackageInfo;
import com.syrotec.android.updater.service.AndroidFeUpdateProgressInformer;
import com.syrotec.android.updater.service.afsfile.AfsFileCommon.AfsFileType;
import com.syrotec.android.updater.service.packageexecutor.AndroidFeActionsLoader;
import com.syrotec.android.updater.service.packageexecutor.AndroidFePackagesExecutor;
import com.syrotec.android.updater.service.packageexecutor.command.AndroidFeCommandCreator;
import com.syrotec.android.updater.service.packageexecutor.command.AndroidFeCommandsLoader;
import com.syrotec.android.updater.service.packagestracker.AndroidFeInstalledPackagesLoader;
import com.syrotec.android.updater.service.packagestracker.AndroidFeInstalledPackagesSaver;
import com.syrotec.android.updater.service.packagestracker.AndroidFeInstalledPackagesTracker;
import com.syrotec.android.updater.utils.ZipExtractor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The legacy storage (below Android 11), constructed directly over external storage. */
@RunWith(RobolectricTestRunner.class)
public class AfsFileLegacyTest {
    /**
     * The package descriptor, zipped below as _package.xml: one Copy into AFS/SharedData and one
     * Move into a folder nested below AFS/Updater.
     */
    private static final String PACKAGE_XML = "<Package><Actions>"
            + "<Action Type=\"Copy\" Platform=\"Android\"><Source>readme.txt</Source><Destination>AFS/SharedData</Destination></Action>"
            + "<Action Type=\"Move\" Platform=\"Android\"><Source>notes.txt</Source><Destination>AFS/Updater/Notes</Destination></Action>"
            + "</Actions></Package>";

    private final Persister persister = new Persister();

    /**
     * Builds a new AfsFileLegacy on each call; the folder test relies on construction, since a new
     * instance made after AFS appears is expected to create AFS/SharedData.
     */
    private AfsFileLegacy legacy() {
        return new AfsFileLegacy(RuntimeEnvironment.getApplication().getFilesDir());
    }

    private static String read(String path) throws Exception {
        return FileUtils.readFileToString(Host.externalStorage(path), StandardCharsets.UTF_8);
    }

    /**
     * Loader and saver share one persister and AfsFile; the saver gets null for its two other
     * arguments, and the load, set and save calls made here complete with them.
     */
    private AndroidFeInstalledPackagesTracker tracker(AfsFile afsFile) {
        return new AndroidFeInstalledPackagesTracker(new AndroidFeInstalledPackagesLoader(persister, afsFile),
                new AndroidFeInstalledPackagesSaver(persister, null, afsFile, null));
    }

    /**
     * Parses a package entry in which only the Id varies; that Id is what installed.xml is later
     * searched for.
     */
    private PackageInfo packageInfo(String id) throws Exception {
        return persister.read(PackageInfo.class, "<Package><Id>" + id + "</Id><Description>d</Description>"
                + "<Size>1</Size><Platform>android</Platform><Type>Incremental</Type></Package>");
    }

    @Test
    public void packageIsExecutedIntoAfsFoldersAndRecordedInInstalledXml() throws Exception {
        AfsFileLegacy afsFile = legacy();
        // The zip is written into the internal temp folder; after execution the test expects no
        // Temp folder left under the files directory.
        File zip = new File(afsFile.getInternalTempFolder(), "pkg1.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each pair is an entry name and its UTF-8 text; _package.xml is also the descriptor
            // name handed to the executor.
            String[][] entries = {{"_package.xml", PACKAGE_XML}, {"readme.txt", "read me"}, {"notes.txt", "notes"}};
            for (String[] entry : entries) {
                out.putNextEntry(new ZipEntry(entry[0]));
                out.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // The command creator gets null for all five collaborators, and the Copy and Move actions
        // of this package still complete.
        AndroidFeCommandsLoader commands = new AndroidFeCommandsLoader(new AndroidFeActionsLoader(persister),
                new AndroidFeCommandCreator(null, null, null, null, null));
        PackageInfo info = packageInfo("pkg1.zip");

        new AndroidFePackagesExecutor(new ZipExtractor(), afsFile, "_package.xml", commands,
                new AndroidFeUpdateProgressInformer()).execute(new DownloadedPackage(info, zip));
        // Recording the install is a separate step from executing it: load first, then set the
        // latest package, then save.
        AndroidFeInstalledPackagesTracker tracker = tracker(afsFile);
        tracker.load();
        tracker.setLatestInstalledPackage(info);
        tracker.save();

        assertEquals("read me", read("AFS/SharedData/readme.txt"));
        assertEquals("notes", read("AFS/Updater/Notes/notes.txt"));
        assertTrue(read("AFS/Updater/installed.xml").contains("<Id>pkg1.zip</Id>"));
        // After a successful save no .bak file is left beside installed.xml.
        assertFalse(Host.externalStorage("AFS/Updater/installed.xml.bak").exists());
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Temp").exists());
        // A fresh AfsFileLegacy and tracker read the saved file back, so the Id survives outside
        // the instance that wrote it.
        AndroidFeInstalledPackagesTracker again = tracker(legacy());
        again.load();
        assertEquals("pkg1.zip", again.getLatestInstalledAndroidPackage().getId());
    }

    @Test
    public void anExistingSyrotecFolderIsUsedUnlessAfsExists() throws Exception {
        // With only this other top-level folder present, the instance built next roots its files
        // there: connection settings land in its SharedData folder and no AFS folder is created.
        assertTrue(Host.externalStorage("Syrotec").mkdirs());
        AfsFileLegacy syrotec = legacy();
        try (OutputStream out = syrotec.getOutputStream(AfsFileType.CONNECTION_SETTINGS_FILE)) {
            out.write("settings".getBytes(StandardCharsets.UTF_8));
        }
        try (OutputStream out = syrotec.getOutputStream(AfsFileType.GLOBAL_CONFIG_FILE)) {
            out.write("config".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("settings", read("Syrotec/SharedData/connectionSettings.xml"));
        assertEquals("config", IOUtils.toString(syrotec.getInputStream(AfsFileType.GLOBAL_CONFIG_FILE), StandardCharsets.UTF_8));
        // For the installed-packages backup type this storage returns null instead of a stream.
        assertNull(syrotec.getOutputStream(AfsFileType.INSTALLED_PACKAGES_BACKUP_FILE));
        assertFalse(Host.externalStorage("AFS").exists());

        // Once AFS exists as well, a new instance uses it and creates its SharedData folder.
        assertTrue(Host.externalStorage("AFS").mkdirs());
        legacy();
        assertTrue(Host.externalStorage("AFS/SharedData").isDirectory());

        // isParentFolderExists reflects the disk as it is now, not as it was when the instance was
        // built.
        FileUtils.deleteDirectory(Host.externalStorage("Syrotec"));
        assertFalse(syrotec.isParentFolderExists());
    }

    @Test
    public void failedInstalledXmlWriteIsRestoredFromItsBackup() throws Exception {
        AfsFileLegacy afsFile = legacy();
        // No installed.xml exists yet, so there is nothing to back up and createBackupOf returns
        // false.
        assertFalse(afsFile.createBackupOf(AfsFileType.INSTALLED_PACKAGES_FILE));
        AndroidFeInstalledPackagesTracker tracker = tracker(afsFile);
        tracker.load();
        tracker.setLatestInstalledPackage(packageInfo("pkg1.zip"));
        tracker.save();
        String saved = read("AFS/Updater/installed.xml");

        // An empty PackageInfo lacks the required fields, so serializing it fails and save throws
        // InstalledPackagesSavingException.
        tracker.setLatestInstalledPackage(new PackageInfo());
        try {
            tracker.save();
            fail();
        } catch (AndroidFeInstalledPackagesSaver.InstalledPackagesSavingException expected) {
        }
        // The failed save leaves installed.xml exactly as the earlier save wrote it, and no .bak
        // file remains.
        assertEquals(saved, read("AFS/Updater/installed.xml"));
        assertFalse(Host.externalStorage("AFS/Updater/installed.xml.bak").exists());

        // createBackupOf returns false for the global config file here, and true for installed.xml
        // now that the file exists.
        assertFalse(afsFile.createBackupOf(AfsFileType.GLOBAL_CONFIG_FILE));
        assertTrue(afsFile.createBackupOf(AfsFileType.INSTALLED_PACKAGES_FILE));
        FileUtils.write(Host.externalStorage("AFS/Updater/installed.xml"), "half", StandardCharsets.UTF_8);
        afsFile.restoreFileFrom(AfsFileType.INSTALLED_PACKAGES_BACKUP_FILE);
        assertEquals("half", read("AFS/Updater/installed.xml"));
    }

    @Test
    public void copyAndMoveReplaceFilesInAbsoluteOrRelativeFolders() throws Exception {
        AfsFileLegacy afsFile = legacy();
        File source = new File(afsFile.getInternalTempFolder(), "a.txt");
        FileUtils.write(source, "new", StandardCharsets.UTF_8);
        FileUtils.write(Host.externalStorage("AFS/Updater/a.txt"), "old", StandardCharsets.UTF_8);

        // copy gets an absolute path and move a path relative to external storage; the move
        // replaces the existing "old" a.txt in AFS/Updater and deletes the source.
        afsFile.copy(source, Host.externalStorage("AFS/Maps").getAbsolutePath());
        afsFile.move(source, "AFS/Updater");

        assertEquals("new", read("AFS/Maps/a.txt"));
        assertEquals("new", read("AFS/Updater/a.txt"));
        assertFalse(source.exists());
    }
}
