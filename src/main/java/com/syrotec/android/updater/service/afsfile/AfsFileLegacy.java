/*
 * Implements AfsFile with java.io.File paths on external storage and is used below API 30. The
 * constructor picks the company folder and creates the GlobalCfg, SharedData and Updater
 * subfolders, which fixes the paths every other method reads. Only the backup path is set later,
 * by createBackupOf, and restoreFileFrom and the backup branch of deleteFile depend on it. Copies,
 * moves and deletes go through Apache Commons IO FileUtils, with relative destinations resolved
 * against the external storage root.
 */
package com.syrotec.android.updater.service.afsfile;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;

public class AfsFileLegacy extends AfsFileCommon implements AfsFile {

    private File companyFolder;

    private File globalCfgFolder;
    private File globalCfgFile;

    private File sharedDataFolder;
    private File connectionSettingsFile;

    private File updaterFolder;
    private File installedPackagesFile;

    /**
     * Set only by createBackupOf and null until then.
     */
    private File installedPackagesBackupFile;

    public AfsFileLegacy(File internalFilesDir) {
        super(internalFilesDir);
        createDirectories();
    }

    /**
     * Uses an existing AFS folder first, then an existing Syrotec folder. If neither exists it
     * falls back to AFS, which the mkdirs calls below create together with the subfolders. mkdirs
     * results are ignored.
     */
    private void createDirectories() {

        File externalStorage = Environment.getExternalStorageDirectory();

        companyFolder = new File(externalStorage, FOLDER_NAME_AFS);
        if (!companyFolder.exists()) {
            companyFolder = new File(externalStorage, FOLDER_NAME_SYROTEC);
            if (!companyFolder.exists()) {
                companyFolder = new File(externalStorage, FOLDER_NAME_AFS);
            }
        }

        globalCfgFolder = new File(companyFolder, FOLDER_NAME_GLOBAL_CFG);
        globalCfgFolder.mkdirs();
        globalCfgFile = new File(globalCfgFolder, FILE_NAME_GLOBAL_CFG);

        sharedDataFolder = new File(companyFolder, FOLDER_NAME_SHARED_DATA);
        sharedDataFolder.mkdirs();
        connectionSettingsFile = new File(sharedDataFolder, FILE_NAME_CONNECTION_SETTINGS);

        updaterFolder = new File(companyFolder, FOLDER_NAME_UPDATER);
        updaterFolder.mkdirs();
        installedPackagesFile = new File(updaterFolder, FILE_NAME_INSTALLED_XML);

    }

    public File getInternalTempFolder() {
        return getInternalFilesTempFolder();
    }

    /**
     * The constructor creates folders but no files, so opening a file that has never been written
     * fails with FileNotFoundException; the backup type yields null.
     */
    public InputStream getInputStream(AfsFileType afsFileType) throws FileNotFoundException {

        switch (afsFileType) {

            case CONNECTION_SETTINGS_FILE:
                return new FileInputStream(connectionSettingsFile);
            case GLOBAL_CONFIG_FILE:
                return new FileInputStream(globalCfgFile);
            case INSTALLED_PACKAGES_FILE:
                return new FileInputStream(installedPackagesFile);

            default:
                return null;
        }

    }

    /**
     * Each stream truncates the existing file, and the backup type yields null.
     */
    public FileOutputStream getOutputStream(AfsFileType afsFileType) throws FileNotFoundException {

        switch (afsFileType) {

            case CONNECTION_SETTINGS_FILE:
                return new FileOutputStream(connectionSettingsFile);
            case GLOBAL_CONFIG_FILE:
                return new FileOutputStream(globalCfgFile);
            case INSTALLED_PACKAGES_FILE:
                return new FileOutputStream(installedPackagesFile);

            default:
                return null;
        }

    }

    public boolean isParentFolderExists() {
        return companyFolder.exists();
    }

    public boolean createBackupOf(AfsFileType afsFileType) throws IOException {

        switch (afsFileType) {

            case INSTALLED_PACKAGES_FILE:
                String baseName = installedPackagesFile.getName();
                File parent = installedPackagesFile.getParentFile();
                // The backup sits next to the original with the suffix appended, so installed.xml
                // becomes installed.xml.bak; the field is set even when the copy below fails.
                installedPackagesBackupFile = new File(parent, baseName + BACKUP_SUFFIX);

                try {
                    // Overwrites any earlier backup and keeps the modification date. A
                    // FileNotFoundException, such as for a missing source, gives false, while
                    // other IOExceptions propagate.
                    FileUtils.copyFile(installedPackagesFile, installedPackagesBackupFile, true);
                    return true;
                } catch (FileNotFoundException e) {
                    return false;
                }
            default:
                return false;
        }

    }

    public void restoreFileFrom(AfsFileType afsFileType) throws IOException {

        switch (afsFileType) {

            case INSTALLED_PACKAGES_FILE:
                // Needs an earlier createBackupOf on this instance, because the backup path comes
                // only from there; the backup is deleted once it has been copied back.
                FileUtils.copyFile(installedPackagesBackupFile, installedPackagesFile, true);
                deleteFile(AfsFileType.INSTALLED_PACKAGES_BACKUP_FILE);
                break;
            default:
        }

    }

    public void deleteFile(AfsFileType afsFileType) {

        switch (afsFileType) {

            case INSTALLED_PACKAGES_FILE:
                FileUtils.deleteQuietly(installedPackagesFile);
                break;

            case INSTALLED_PACKAGES_BACKUP_FILE:
                FileUtils.deleteQuietly(installedPackagesBackupFile);
                break;
            default:
        }

    }

    /**
     * `to` always names a directory and is created when missing. A directory's contents are copied
     * into it, and a file is copied into it under its own name, replacing any file of that name.
     */
    public void copy(File from, String to) throws IOException {

        File toFile = getDestinationFile(to);

        if (!toFile.exists()) {
            toFile.mkdirs();
        }

        if (from.isDirectory()) {
            FileUtils.copyDirectory(from, toFile);
        } else {
            FileUtils.copyFileToDirectory(from, toFile);
        }
    }

    public void move(File from, String to) throws IOException {

        File toFile = getDestinationFile(to);

        if (!toFile.exists()) {
            toFile.mkdirs();
        }

        // When mkdirs above made toFile, moveDirectory finds the destination present and throws
        // FileExistsException, so a directory goes through copy and delete. A file is moved only
        // when no file of its name exists there yet.
        try {
            if (from.isDirectory()) {
                FileUtils.moveDirectory(from, toFile);
            } else {
                FileUtils.moveFileToDirectory(from, toFile, true);
            }
        } catch (FileExistsException e) {
            // copy and delete instead of move
            copy(from, to);
            FileUtils.deleteQuietly(from);
        }
    }

    /**
     * Deletes the given file or folder first. The internal Temp folder is then gone until the next
     * getInternalFilesTempFolder call creates it again.
     */
    public void cleanTempFolder(File file) {
        FileUtils.deleteQuietly(file);
        try {
            // Workaround: rename the temp folder first, then delete the renamed folder
            File renamedTempFolder = new File(getInternalFilesTempFolder().getAbsolutePath() + "x");
            getInternalFilesTempFolder().renameTo(renamedTempFolder);
            FileUtils.deleteDirectory(renamedTempFolder);

        } catch (IOException ex) {
            Log.w("AfsFileLegacy", "Unable to delete temporary directory trough workaround!");
            ex.printStackTrace();
        }

    }

    /**
     * A path without a leading slash is taken relative to the external storage root, so
     * "AFS/Updater" becomes <external storage>/AFS/Updater; absolute paths are used as given.
     */
    private File getDestinationFile(String to) {

        if (!to.startsWith("/")) {

            String externalStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
            to = externalStorageDirectory + "/" + to;
        }

        return new File(to);
    }

}
