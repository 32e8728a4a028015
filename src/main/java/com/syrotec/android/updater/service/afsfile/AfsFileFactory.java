/*
 * Picks the storage implementation. On API 30 (Build.VERSION_CODES.R) and later it opens the
 * document tree whose URI the application stored and wraps it in AfsFileNew; earlier versions get
 * AfsFileLegacy with direct file paths. Both use the app's internal files directory for their temp
 * folder.
 */
package com.syrotec.android.updater.service.afsfile;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import com.syrotec.android.updater.UpdaterApplication;

import java.io.File;

public class AfsFileFactory {


    public static AfsFile createAfsFile(Context context) {

        File internalFilesDir = context.getFilesDir();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)  {
            ContentResolver contentResolver = context.getContentResolver();
            UpdaterApplication updaterApplication = (UpdaterApplication) context.getApplicationContext();
            String externalStorageContentUriStringValue = updaterApplication.restoreExternalStorageContentUri();
            Uri externalStorageContentUri = externalStorageContentUriStringValue == null ? null : Uri.parse(externalStorageContentUriStringValue);
            DocumentFile companyFolder = externalStorageContentUri == null ? null : DocumentFile.fromTreeUri(context, externalStorageContentUri);
            // Returns null when no URI was stored, when the tree does not resolve or when it no
            // longer exists, so callers must handle a missing AfsFile.
            if (companyFolder == null || !companyFolder.exists()) {
                return null;
            }

            return new AfsFileNew(contentResolver, companyFolder, internalFilesDir);

        }  else {
            return new AfsFileLegacy(internalFilesDir);
        }

    }


}
