/*
 * Declares the file operations the updater uses on its shared configuration, connection settings
 * and installed-packages files, which are picked by AfsFileCommon.AfsFileType, plus copy, move and
 * temp-folder cleanup. AfsFileFactory returns either a direct-file or a document-tree
 * implementation, depending on the Android version.
 */
package com.syrotec.android.updater.service.afsfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public interface AfsFile {

    File getInternalTempFolder();

    InputStream getInputStream(AfsFileCommon.AfsFileType afsFileType) throws FileNotFoundException;

    FileOutputStream getOutputStream(AfsFileCommon.AfsFileType afsFileType) throws FileNotFoundException;

    boolean isParentFolderExists();

    boolean createBackupOf(AfsFileCommon.AfsFileType afsFileType) throws IOException;

    void restoreFileFrom(AfsFileCommon.AfsFileType afsFileType) throws IOException;

    void deleteFile(AfsFileCommon.AfsFileType afsFileType);

    void copy(File from, String to) throws IOException;

    void move(File from, String to) throws IOException;

    void cleanTempFolder(File file);

}
