/*
 * Shared base for both storage implementations. It holds the folder and file names they resolve
 * under the company folder, the suffix for backups, the file-type keys that every AfsFile method
 * takes, and a temp folder inside the app's internal files directory. AfsFolderInstruction pairs a
 * message string resource with the folder name the user is asked to create or select, and
 * AfsFileNew.isTheFolderExpected checks a picked URI against that name.
 */
package com.syrotec.android.updater.service.afsfile;

import androidx.annotation.StringRes;

import com.syrotec.android.updater.R;

import java.io.File;

public abstract class AfsFileCommon {

    public static final String FOLDER_NAME_SYROTEC = "Syrotec";
    public static final String FOLDER_NAME_AFS = "AFS";
    public static final String FOLDER_NAME_TEMP = "Temp";

    protected static final String FOLDER_NAME_GLOBAL_CFG = "GlobalCfg";
    protected static final String FOLDER_NAME_SHARED_DATA = "SharedData";
    protected static final String FOLDER_NAME_UPDATER = "Updater";

    protected static final String FILE_NAME_GLOBAL_CFG = "GlobalCfg.xml";
    protected static final String FILE_NAME_CONNECTION_SETTINGS = "connectionSettings.xml";
    protected static final String FILE_NAME_INSTALLED_XML = "installed.xml";

    protected static final String BACKUP_SUFFIX = ".bak";

    private final File internalFilesDir;

    /**
     * In both implementations only deleteFile acts on INSTALLED_PACKAGES_BACKUP_FILE, and the
     * stream methods return null for it.
     */
    public enum AfsFileType {
        CONNECTION_SETTINGS_FILE,
        GLOBAL_CONFIG_FILE,
        INSTALLED_PACKAGES_FILE,
        INSTALLED_PACKAGES_BACKUP_FILE

    }

    public enum AfsFolderInstruction {

        CREATE_FOLDER_AFS(R.string.screen__main__warningSafPermissionsNotGranted_createAfs, AfsFileCommon.FOLDER_NAME_AFS),
        SELECT_FOLDER_AFS(R.string.screen__main__warningSafPermissionsNotGranted_selectAfs, AfsFileCommon.FOLDER_NAME_AFS),
        SELECT_FOLDER_SYROTEC(R.string.screen__main__warningSafPermissionsNotGranted_selectSyrotec, AfsFileCommon.FOLDER_NAME_SYROTEC);

        private final int messageResource;
        private final String parentFolderName;

        AfsFolderInstruction(@StringRes int messageResource, String parentFolderName) {
            this.messageResource = messageResource;
            this.parentFolderName = parentFolderName;
        }

        public int getMessage() {
            return messageResource;
        }

        public String getParentFolderName() {
            return parentFolderName;
        }
    }

    public AfsFileCommon(File internalFilesDir) {
        this.internalFilesDir = internalFilesDir;
    }

    /**
     * Builds the Temp path on each call and creates it when missing, so callers get the folder
     * back after a cleanup has deleted it; mkdir makes one level only and its result is ignored.
     */
    protected File getInternalFilesTempFolder() {
        File internalFilesTempFolder = new File(internalFilesDir, FOLDER_NAME_TEMP);
        if (!internalFilesTempFolder.exists()) {
            internalFilesTempFolder.mkdir();
        }
        return internalFilesTempFolder;
    }
}
