/*
 * Implements AfsFile through the Storage Access Framework on a document tree the user granted, and
 * is used from API 30 on. The constructor looks up or creates the GlobalCfg, SharedData and
 * Updater folders and their XML files under the tree root, and keeps the DocumentFile handles.
 * Every read, write, backup and copy opens those documents by URI through the ContentResolver.
 * getInputStream re-runs the lookup when a document has vanished, and copy limits destinations to
 * the company folder and its three subfolders through getDestinationFolder.
 */
package com.syrotec.android.updater.service.afsfile;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import com.syrotec.android.updater.networkservice.MediaType;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class AfsFileNew extends AfsFileCommon implements AfsFile {

    private ContentResolver contentResolver;
    private DocumentFile companyFolder;

    private DocumentFile globalCfgFolder;
    private DocumentFile globalCfgFile;

    private DocumentFile sharedDataFolder;
    private DocumentFile connectionSettingsFile;

    private DocumentFile updaterFolder;
    private DocumentFile installedPackagesFile;

    /**
     * Looked up under Updater but never created here, so it may be null; cleanTempFolder checks
     * for that.
     */
    private DocumentFile tempFolder;
    /**
     * Set only by createBackupOf, so restoreFileFrom and the backup branch of deleteFile need that
     * call first on this instance.
     */
    private DocumentFile installedPackagesBackupFile;

    public AfsFileNew(ContentResolver contentResolver, DocumentFile companyFolder, File internalFilesDir) {
        super(internalFilesDir);
        this.contentResolver = contentResolver;
        this.companyFolder = companyFolder;
        findOrCreateFoldersAndFiles();
    }

    /**
     * Each entry is reused when findFile finds it by name and is created only when missing, so
     * re-running this method refreshes all handles without adding documents. New files get the
     * TEXT_XML media type and start empty.
     */
    private void findOrCreateFoldersAndFiles() {

        globalCfgFolder = companyFolder.findFile(FOLDER_NAME_GLOBAL_CFG);
        if (globalCfgFolder == null) {
            globalCfgFolder = companyFolder.createDirectory(FOLDER_NAME_GLOBAL_CFG);
        }
        globalCfgFile = globalCfgFolder.findFile(FILE_NAME_GLOBAL_CFG);
        if (globalCfgFile == null) {
            globalCfgFile = globalCfgFolder.createFile(MediaType.TEXT_XML.getMediaType(), FILE_NAME_GLOBAL_CFG);
        }

        sharedDataFolder = companyFolder.findFile(FOLDER_NAME_SHARED_DATA);
        if (sharedDataFolder == null) {
            sharedDataFolder = companyFolder.createDirectory(FOLDER_NAME_SHARED_DATA);
        }
        connectionSettingsFile = sharedDataFolder.findFile(FILE_NAME_CONNECTION_SETTINGS);
        if (connectionSettingsFile == null) {
            connectionSettingsFile = sharedDataFolder.createFile(MediaType.TEXT_XML.getMediaType(), FILE_NAME_CONNECTION_SETTINGS);
        }

        updaterFolder = companyFolder.findFile(FOLDER_NAME_UPDATER);
        if (updaterFolder == null) {
            updaterFolder = companyFolder.createDirectory(FOLDER_NAME_UPDATER);
        }
        installedPackagesFile = updaterFolder.findFile(FILE_NAME_INSTALLED_XML);
        if (installedPackagesFile == null) {
            installedPackagesFile = updaterFolder.createFile(MediaType.TEXT_XML.getMediaType(), FILE_NAME_INSTALLED_XML);
        }
        tempFolder = updaterFolder.findFile(FOLDER_NAME_TEMP);

    }


    @Override
    public File getInternalTempFolder() {
        return getInternalFilesTempFolder();
    }

    /**
     * The existence check must come first: it may replace the field, and the return line then
     * reads the refreshed handle. A file deleted outside the app therefore comes back as a new
     * empty document. The backup type yields null.
     */
    @Override
    public InputStream getInputStream(AfsFileType afsFileType) throws FileNotFoundException {

        switch (afsFileType) {

            case CONNECTION_SETTINGS_FILE:
                checkIfFileExists(connectionSettingsFile);
                return contentResolver.openInputStream(connectionSettingsFile.getUri());
            case GLOBAL_CONFIG_FILE:
                checkIfFileExists(globalCfgFile);
                return contentResolver.openInputStream(globalCfgFile.getUri());
            case INSTALLED_PACKAGES_FILE:
                checkIfFileExists(installedPackagesFile);
                return contentResolver.openInputStream(installedPackagesFile.getUri());


            default:
                return null;
        }
    }

    /**
     * Mode "wt" opens for writing and truncates, so the old content is gone once the stream is
     * returned. Unlike getInputStream, no existence check runs first.
     */
    @Override
    public FileOutputStream getOutputStream(AfsFileType afsFileType) throws FileNotFoundException {

        switch (afsFileType) {

            case CONNECTION_SETTINGS_FILE:
                ParcelFileDescriptor fileDescriptor = contentResolver.openFileDescriptor(connectionSettingsFile.getUri(), "wt");
                return new FileOutputStream(fileDescriptor.getFileDescriptor());
            case GLOBAL_CONFIG_FILE:
                fileDescriptor = contentResolver.openFileDescriptor(globalCfgFile.getUri(), "wt");
                return new FileOutputStream(fileDescriptor.getFileDescriptor());
            case INSTALLED_PACKAGES_FILE:
                fileDescriptor = contentResolver.openFileDescriptor(installedPackagesFile.getUri(), "wt");
                return new FileOutputStream(fileDescriptor.getFileDescriptor());


            default:
                return null;
        }
    }

    @Override
    public boolean isParentFolderExists() {
        return companyFolder.exists();
    }

    /**
     * The backup is created in the Updater folder from which installedPackagesFile was obtained,
     * named with the suffix appended, and then filled. Mode "w" is enough because the new document
     * is empty.
     */
    @Override
    public boolean createBackupOf(AfsFileType afsFileType) throws IOException {

        switch (afsFileType) {

            case INSTALLED_PACKAGES_FILE:
                String baseName = installedPackagesFile.getName();
                installedPackagesBackupFile = installedPackagesFile.getParentFile().createFile(MediaType.TEXT_XML.getMediaType(), baseName + BACKUP_SUFFIX);

                ParcelFileDescriptor inputFileDescriptor = contentResolver.openFileDescriptor(installedPackagesFile.getUri(), "r");
                FileInputStream fis = new FileInputStream(inputFileDescriptor.getFileDescriptor());

                ParcelFileDescriptor outputFileDescriptor = contentResolver.openFileDescriptor(installedPackagesBackupFile.getUri(), "w");
                FileOutputStream fos = new FileOutputStream(outputFileDescriptor.getFileDescriptor());

                // Only the copy is inside the try, so a FileNotFoundException while opening the
                // descriptors above leaves the method as an exception instead of returning false;
                // both streams are closed either way.
                try {
                    IOUtils.copy(fis, fos);
                    return true;
                } catch (FileNotFoundException e) {
                    return false;
                } finally {
                    fis.close();
                    fos.close();
                }
                default:
            return false;

        }
    }

    /**
     * Writes the backup's bytes over installed.xml, which mode "wt" truncates first, and then
     * deletes the backup. The backup handle must come from an earlier createBackupOf on this
     * instance.
     */
    @Override
    public void restoreFileFrom(AfsFileType afsFileType) throws IOException {

        switch (afsFileType) {

            case INSTALLED_PACKAGES_FILE:
                ParcelFileDescriptor fileDescriptor = contentResolver.openFileDescriptor(installedPackagesFile.getUri(), "wt");
                FileOutputStream fileOutputStream = new FileOutputStream(fileDescriptor.getFileDescriptor());

                ParcelFileDescriptor backupFileDescriptor = contentResolver.openFileDescriptor(installedPackagesBackupFile.getUri(), "r");
                FileInputStream backupFileInputStream = new FileInputStream(backupFileDescriptor.getFileDescriptor());

                // Copy the contents of the backup file into the updated file
                IOUtils.copy(backupFileInputStream, fileOutputStream);

                // Close the streams
                backupFileInputStream.close();
                fileOutputStream.close();
                deleteFile(AfsFileType.INSTALLED_PACKAGES_BACKUP_FILE);
                break;
            default:
        }

    }

    /**
     * Delete results are ignored and the handles stay in place. After installed.xml is deleted,
     * the next getInputStream for it finds the document missing and creates an empty one.
     */
    @Override
    public void deleteFile(AfsFileType afsFileType) {

        switch (afsFileType) {

            case INSTALLED_PACKAGES_FILE:
                installedPackagesFile.delete();
                break;

            case INSTALLED_PACKAGES_BACKUP_FILE:
                installedPackagesBackupFile.delete();
                break;
            default:
        }

    }

    /**
     * Copies a single regular file; unlike AfsFileLegacy it has no branch for directories. The
     * destination folder comes from getDestinationFolder, and a file of the same name there is
     * reused and truncated, otherwise created as application/octet-stream.
     */
    @Override
    public void copy(File from, String to) throws IOException {

        DocumentFile destinationFolder = getDestinationFolder(to, companyFolder.getName());

        FileInputStream fis = new FileInputStream(from);

        DocumentFile destinationFile = destinationFolder.findFile(from.getName());
        if (destinationFile == null) {
            destinationFile = destinationFolder.createFile("application/octet-stream", from.getName());
        }

        ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(destinationFile.getUri(), "wt");
        FileDescriptor fd = pfd.getFileDescriptor();
        FileOutputStream fos = new FileOutputStream(fd);

        IOUtils.copy(fis, fos);

        fis.close();
        fos.close();
        pfd.close();

    }

    /**
     * A copy followed by a quiet delete of the source, so the source stays in place when copy
     * throws.
     */
    @Override
    public void move(File from, String to) throws IOException {
        copy(from, to);
        FileUtils.deleteQuietly(from);
    }

    /**
     * Removes the given local file or folder and, if one was found, the Temp document under
     * Updater. The internal Temp folder from getInternalTempFolder is not touched unless it is the
     * file passed in.
     */
    @Override
    public void cleanTempFolder(File file) {
        FileUtils.deleteQuietly(file);
        if (tempFolder != null) {
            tempFolder.delete();
        }
    }

    /**
     * Compares the text after the first colon of the last path segment with the expected name,
     * case-sensitively. For example, "primary:AFS" gives "AFS", which matches both AFS
     * instructions, while "primary:Syrotec/AFS" matches none. Without a colon, the whole segment
     * is compared.
     */
    public static boolean isTheFolderExpected(Uri uri, AfsFolderInstruction afsFolderInstruction) {
        String path = uri.getLastPathSegment();
        String folderName = path.substring(path.indexOf(":") + 1);
        String folderExpected = afsFolderInstruction.getParentFolderName();
        if (folderExpected.equals(folderName)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Chooses the destination by the leading name in `to`. The company folder name matches with or
     * without a leading slash, and what follows it is chosen again; then GlobalCfg, SharedData and
     * Updater in that order. Anything else is rejected with IOException.
     */
    private DocumentFile getDestinationFolder(String to, String rootFolderName) throws IOException {

        // Names are compared as prefixes only, so "SharedDataX" also selects SharedData, and a
        // folder whose name is null skips its branch.
        DocumentFile destinationFolder;

        // Example with the company folder named AFS: "/AFS/Updater/logs" matches at offset 1, and
        // the text after AFS is "/Updater/logs". The slash is dropped, and the recursive call with
        // a null root matches the Updater prefix, so the file goes straight into Updater and not
        // into a logs subfolder. "AFS" alone gives the company folder itself.
        if (rootFolderName != null && (to.startsWith(rootFolderName, 1) || to.startsWith(rootFolderName))) {
            // The rest of the path, after the company folder, is resolved as a path inside it.
            String subfolder = to.substring(to.indexOf(rootFolderName) + rootFolderName.length()).replaceFirst("^/", "");
            destinationFolder = subfolder.isEmpty() ? companyFolder : getDestinationFolder(subfolder, null);
        } else if (globalCfgFolder.getName() != null && to.startsWith(globalCfgFolder.getName())) {
            destinationFolder = globalCfgFolder;
        } else if (sharedDataFolder.getName() != null && to.startsWith(sharedDataFolder.getName())) {
            destinationFolder = sharedDataFolder;
        } else if (updaterFolder.getName() != null && to.startsWith(updaterFolder.getName())) {
            destinationFolder = updaterFolder;
        } else {
            throw new IOException("Not allowed to copy into destination directory - " + to + " not included in scoped storage!");
        }

        return destinationFolder;
    }

    /**
     * When the given document no longer exists, this refreshes every handle, not only the one
     * passed in.
     */
    private void checkIfFileExists(DocumentFile mainFile) {
        if (!mainFile.exists()) {
            findOrCreateFoldersAndFiles();
        }

    }



}
