/*
 * Reads the installed-packages XML file through AfsFile and turns it into a LatestInstalledPackage
 * with a Simple XML Serializer. The method sorts failures into three outcomes. A missing file or a
 * NodeException yields an empty record. Any other IOException becomes a "cannot be read" error.
 * Anything else becomes a "wrong format" error that carries the AfsFile. The input stream is
 * closed in finally whichever branch is taken.
 */
package com.syrotec.android.updater.service.packagestracker;

import com.syrotec.android.updater.UpdaterExceptionVisitor;
import com.syrotec.android.updater.model.LatestInstalledPackage;
import com.syrotec.android.updater.service.UpdaterException;
import com.syrotec.android.updater.service.afsfile.AfsFile;
import com.syrotec.android.updater.service.afsfile.AfsFileCommon;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.stream.NodeException;

public class AndroidFeInstalledPackagesLoader {
    private final Serializer serializer;
    private final AfsFile afsFile;

    public AndroidFeInstalledPackagesLoader(Serializer serializer, AfsFile afsFile) {
        this.serializer = serializer;
        this.afsFile = afsFile;
    }

    /**
     * Returns either the deserialized record or a fresh empty one. It never returns null.
     */
    public LatestInstalledPackage loadInstalledPackages() {
        LatestInstalledPackage latestInstalledPackages;
        InputStream installedPackagesInputStream = null;
        try {
            installedPackagesInputStream = afsFile.getInputStream(AfsFileCommon.AfsFileType.INSTALLED_PACKAGES_FILE);
            latestInstalledPackages = serializer.read(LatestInstalledPackage.class, installedPackagesInputStream);
        }
        catch (Exception readPackagesException) {
            // FileNotFoundException is itself an IOException, so this test must come before the
            // IOException branch. Otherwise a missing file, as on a first run, would throw instead
            // of starting empty.
            if (readPackagesException instanceof FileNotFoundException || readPackagesException instanceof NodeException) {
                latestInstalledPackages = new LatestInstalledPackage();
            }
            else if (readPackagesException instanceof IOException) {
                // Here the file exists but reading it failed for another I/O reason.
                throw new InstalledPackagesFileCannotBeReadException(readPackagesException);
            }
            else {
                // This branch catches every remaining exception type, including runtime exceptions
                // raised during deserialization.
                throw new InstalledPackagesFileHasWrongFormatException(readPackagesException, afsFile);
            }
        }
        finally {
            // The stream is null when getInputStream itself threw, so there is nothing to close.
            if (installedPackagesInputStream != null) {
                try {
                    installedPackagesInputStream.close();
                }
                catch (IOException closingInputStreamException) {
                    // A close failure is only printed. It does not replace the returned value or
                    // an exception already being thrown.
                    closingInputStreamException.printStackTrace();
                }
            }
        }
        return latestInstalledPackages;
    }

    /**
     * The constructor is private, so only the subclasses nested in this class can extend this
     * base.
     */
    public static abstract class InstalledPackagesLoadingException extends UpdaterException {
        private static final long serialVersionUID = 1L;

        private InstalledPackagesLoadingException(Exception e) {
            super(e);
        }
    }

    public static class InstalledPackagesFileCannotBeReadException extends InstalledPackagesLoadingException {
        private static final long serialVersionUID = 1L;

        private InstalledPackagesFileCannotBeReadException(Exception e) {
            super(e);
        }

        @Override
        public void visitBy(UpdaterExceptionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class InstalledPackagesFileHasWrongFormatException extends InstalledPackagesLoadingException {
        private static final long serialVersionUID = 1L;
        /**
         * Keeps the file handle so a handler can reach the file that failed to parse.
         */
        private final AfsFile installedPackagesFile;

        private InstalledPackagesFileHasWrongFormatException(Exception e, AfsFile installedPackagesFile) {
            super(e);
            this.installedPackagesFile = installedPackagesFile;
        }

        @Override
        public void visitBy(UpdaterExceptionVisitor visitor) {
            visitor.visit(this);
        }

        public AfsFile getInstalledPackagesFile() {
            return installedPackagesFile;
        }
    }
}
