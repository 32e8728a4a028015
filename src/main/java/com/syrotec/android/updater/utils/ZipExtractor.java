/*
 * Unpacks a zip file into a directory. The public method opens the archive and always closes it,
 * only logging a failure to close. The private overload walks the entries in order and refuses any
 * entry whose resolved path falls outside the target. It creates folders and streams each file's
 * contents out in 4096-byte blocks.
 */
package com.syrotec.android.updater.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

    public void extract(File source, File targetDir) throws IOException {
        ZipInputStream zis = new ZipInputStream(new FileInputStream(source));
        try {
            extract(zis, targetDir);
        } finally {
            try {
                zis.close();
            } catch (IOException e) {
                // ignore
                e.printStackTrace();
            }
        }
    }

    private void extract(ZipInputStream zis, File targetDir) throws IOException {
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        // The trailing separator limits the prefix check to paths inside the directory, so a
        // target of /data/out does not accept /data/outside/x.
        String targetPath = targetDir.getCanonicalPath() + File.separator;
        ZipEntry ze;
        while((ze = zis.getNextEntry()) != null) {
            String filename = ze.getName();
            File f = new File(targetDir, filename);
            // reject entries that would be written outside the target directory
            if (!f.getCanonicalPath().startsWith(targetPath)) {
                throw new IOException("Zip entry outside of target directory: " + filename);
            }
            if (ze.isDirectory()) {
                // Archives need not hold an entry for each parent folder, so all are created.
                f.mkdirs();
                continue;
            }
            f.getParentFile().mkdirs();
            byte[] buffer = new byte[4096];
            OutputStream fout = new BufferedOutputStream(new FileOutputStream(f));
            try {
                int count;
                // On ZipInputStream, read returns -1 at the end of the current entry rather than
                // the whole archive, so this loop copies exactly one file.
                while((count = zis.read(buffer, 0, buffer.length)) != -1) {
                    fout.write(buffer, 0, count);
                }
            } finally {
                // Only the entry's output file is closed here. The archive stream stays open so
                // getNextEntry can continue.
                fout.close();
            }
        }
    }
}
