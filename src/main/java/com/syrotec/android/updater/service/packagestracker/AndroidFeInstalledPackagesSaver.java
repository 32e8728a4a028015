/*
 * Persists the installed-packages record and reports the newest installed Android package to the
 * backend. save guards the write with a backup: back up the current file, write, restore the
 * backup if the write fails, and delete the backup after success. sendPkgVersionToBackend posts
 * the package id and an update date to the AcknowledgeInstallation endpoint. It authenticates with
 * a session id or a login and password depending on the federated setting, and returns the Boolean
 * parsed from the response. Every exception here derives from PackageSavingException, whose
 * PackageInfo is attached later through a setter.
 */
package com.syrotec.android.updater.service.packagestracker;

import android.util.Log;

import com.syrotec.android.updater.UpdaterApplication;
import com.syrotec.android.updater.UpdaterExceptionVisitor;
import com.syrotec.android.updater.model.LatestInstalledPackage;
import com.syrotec.android.updater.model.PackageInfo;
import com.syrotec.android.updater.networkservice.AndroidWebService;
import com.syrotec.android.updater.networkservice.HttpMethod;
import com.syrotec.android.updater.networkservice.HttpStatus;
import com.syrotec.android.updater.networkservice.NetworkStatusException;
import com.syrotec.android.updater.service.Updater;
import com.syrotec.android.updater.service.UpdaterException;
import com.syrotec.android.updater.service.afsfile.AfsFile;
import com.syrotec.android.updater.service.afsfile.AfsFileCommon;
import com.syrotec.android.updater.service.creator.AbstractAuthorizedPostUpdaterCreator;
import com.syrotec.android.updater.service.packagedownloader.post.PostAcknowledgementRequest;
import com.syrotec.android.updater.utils.DateTimeTools;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;

import okhttp3.Response;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class AndroidFeInstalledPackagesSaver {
    private final Serializer serializer;
    private final UpdaterApplication.UpdaterSettings updateSettings;
    private final AfsFile afsFile;
    private final AbstractAuthorizedPostUpdaterCreator.AndroidWebServiceFactory androidWebServiceFactory;

    public AndroidFeInstalledPackagesSaver(
            Serializer serializer,
            UpdaterApplication.UpdaterSettings updateSettings,
            AfsFile afsFile,
            AbstractAuthorizedPostUpdaterCreator.AndroidWebServiceFactory androidWebServiceFactory) {
        this.serializer = serializer;
        this.updateSettings = updateSettings;
        this.afsFile = afsFile;
        this.androidWebServiceFactory = androidWebServiceFactory;
    }

    public void save(LatestInstalledPackage packages) {
        boolean backupCreated;
        try {
            // The returned flag records whether a backup exists. Only then does a failed write try
            // to restore.
            backupCreated = afsFile.createBackupOf(AfsFileCommon.AfsFileType.INSTALLED_PACKAGES_FILE);
        } catch (IOException e) {
            // Failing here leaves the current file untouched, because the write has not started.
            throw new CreatingInstalledPackagesBackupException(e);
        }
        try {
            FileOutputStream installedPackagesOutputStream = afsFile.getOutputStream(AfsFileCommon.AfsFileType.INSTALLED_PACKAGES_FILE);
            serializer.write(packages, installedPackagesOutputStream);
            // close runs inside the try, so a failure while flushing on close also triggers the
            // restore path.
            installedPackagesOutputStream.close();
        } catch (Exception e) {
            // When no backup was made there is nothing to restore, and only the write error is
            // thrown.
            if (backupCreated) {
                try {
                    afsFile.restoreFileFrom(AfsFileCommon.AfsFileType.INSTALLED_PACKAGES_FILE);
                } catch (IOException restoreIoEx) {
                    // Both errors are kept. The restore IOException becomes the cause, and the
                    // original write error is available through
                    // getExceptionWhichCausedRestoringOfFile.
                    throw new InstalledPackagesFileCannotBeRestoredAfterFailedSavingException(e, restoreIoEx);
                }
            }
            // Reached after a successful restore or when no backup existed. In both cases the
            // caller sees the write failure.
            throw new InstalledPackagesSavingException(e);
        }
        // Runs only after a successful write, so the backup file survives any failed save.
        afsFile.deleteFile(AfsFileCommon.AfsFileType.INSTALLED_PACKAGES_BACKUP_FILE);
    }


    /*
     * Send information about acknowledgement:
     * after installation of new package installed_package.xml.
     * Updater has to inform backend about this fact
     */
    public boolean sendPkgVersionToBackend(LatestInstalledPackage packages) throws PackageSavingException  {
        // The path is appended to the configured server address as plain text. An address "S"
        // becomes "S/AcknowledgeInstallation".
        final URI postAcknowledgementRequestUri = URI.create(updateSettings.getServerAddress() + "/AcknowledgeInstallation");
        String pkgId = null;
        // Only the Android package id is acknowledged. The global config entry is never sent.
        if (packages != null && packages.getLatestInstalledAndroidPackage() != null) {
             pkgId = packages.getLatestInstalledAndroidPackage().getId();
        }

        // A missing record or a missing Android package counts as success, and no request is made.
        if (pkgId == null) {
            return true; 	// nothing to acknowledge
        }

        PostAcknowledgementRequest.InstallationResult installationResult =
                new PostAcknowledgementRequest.InstallationResult(pkgId, DateTimeTools.getDateOfUpdate());
        PostAcknowledgementRequest postAcknowledgement;
		// Federated setups authenticate with the session id. All others send the login and
		// password from the settings.
		if (updateSettings.isFederated()) {
			postAcknowledgement = new PostAcknowledgementRequest(updateSettings.getSessionId(),
                    installationResult);
        } else {
        	postAcknowledgement = new PostAcknowledgementRequest(updateSettings.getHamiltonLogin(),
                    updateSettings.getHamiltonPass(),
                    installationResult);
        }
        final AndroidWebService webService = androidWebServiceFactory.createOrGetWebService();
        HashMap<String, String> headers = new HashMap<String, String>();
        // Stays true when the request fails with 404, so that case is reported as sent.
        boolean acknowledgementWasSend  = true;
        try
        {
          Response gotResponse = webService.exchange(postAcknowledgementRequestUri.toString(), HttpMethod.POST, null, postAcknowledgement, headers);
          // The response body is parsed as an XML Boolean. A false answer is returned to the
          // caller rather than thrown.
          acknowledgementWasSend = new Persister().read(Boolean.class, gotResponse.body().charStream());
        }
        catch (NetworkStatusException e) {
        	// A 404 means the endpoint is unknown to the backend. It is only logged, while any
        	// other HTTP status fails the call.
        	if (e.getStatusCode().equals(HttpStatus.NOT_FOUND)) {
        		Log.i("Exceedra Updater", "Inform backend about last installed packages failed. Old backend");
        	} else {
        		throw new AcknowledgementFailToSend(e);
        	}
        }
        catch (Exception e) {
        	// Covers transport errors, a missing body and a body that cannot be parsed as a
        	// Boolean.
        	Log.i("Exceedra Updater", "Inform backend about last installed packages failed");
        	throw new AcknowledgementFailToSend(e);
        }
        return acknowledgementWasSend;
    }

    public static class InstalledPackagesSavingException extends PackageSavingException {
        private static final long serialVersionUID = 1L;

        private InstalledPackagesSavingException(Exception e) {
            super(e);
        }

        @Override
        public void visitBy(UpdaterExceptionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class InstalledPackagesFileCannotBeRestoredAfterFailedSavingException extends PackageSavingException {
        private static final long serialVersionUID = 1L;
        /**
         * Holds the write failure that triggered the restore attempt.
         */
        private final Exception ex;

        private InstalledPackagesFileCannotBeRestoredAfterFailedSavingException(Exception ex, IOException e) {
            // The cause chain points at the restore failure, not at the write failure.
            super(e);
            this.ex = ex;
        }

        @Override
        public void visitBy(UpdaterExceptionVisitor visitor) {
            visitor.visit(this);
        }

        public Exception getExceptionWhichCausedRestoringOfFile() {
            return ex;
        }
    }

    public static class CreatingInstalledPackagesBackupException extends PackageSavingException {
        private static final long serialVersionUID = 1L;

        private CreatingInstalledPackagesBackupException(Exception e) {
            super(e);
        }

        @Override
        public void visitBy(UpdaterExceptionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class AcknowledgementWasRefused extends PackageSavingException {
        private static final long serialVersionUID = 1L;

        public AcknowledgementWasRefused(Exception e) {
            super(e);
        }

        @Override
        public void visitBy(UpdaterExceptionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class AcknowledgementFailToSend extends PackageSavingException {
        private static final long serialVersionUID = 1L;

        /**
         * The constructor is package-private, so classes in this package can also create this
         * error.
         */
        AcknowledgementFailToSend(Exception e) {
            super(e);
        }

        @Override
        public void visitBy(UpdaterExceptionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static abstract class PackageSavingException extends UpdaterException implements Updater.PackageUpdateProcessException {

        private static final long serialVersionUID = 1L;
        /**
         * Stays null until setPackageInfo is called after the exception is created.
         */
        private PackageInfo packageInfo;

        private PackageSavingException(Exception e) {
            super(e);
        }

        @Override
        public void setPackageInfo(PackageInfo packageInfo) {
            this.packageInfo = packageInfo;
        }

        @Override
        public PackageInfo getPackageInfo() {
            return packageInfo;
        }
    }
}
