/*
 * Downloads a package archive over an HTTP POST into the app's internal temp folder, and reuses a
 * file already there if it still opens as a zip. downloadPackage builds the target path from the
 * package id and checks that the path lies under the temp folder. Only when the cached file is not
 * a readable zip does it get a web service and a request body from the factories.
 * RestResponseExtractor streams the response to disk and reports progress through
 * AndroidFeDownloadListener to the shared progress informer. An I/O failure during the request
 * deletes the partial file and surfaces as DownloadingPackageException.
 */
package com.syrotec.android.updater.service.packagedownloader.post;

import com.syrotec.android.updater.model.DownloadedPackage;
import com.syrotec.android.updater.model.PackageInfo;
import com.syrotec.android.updater.networkservice.AndroidWebService;
import com.syrotec.android.updater.networkservice.HttpMethod;
import com.syrotec.android.updater.networkservice.ResponseExtractor;
import com.syrotec.android.updater.service.AndroidFeUpdateProgressInformer;
import com.syrotec.android.updater.service.afsfile.AfsFile;
import com.syrotec.android.updater.service.creator.AbstractAuthorizedPostUpdaterCreator;
import com.syrotec.android.updater.service.packagedownloader.AndroidFePackagesDownloader;
import com.syrotec.android.updater.utils.HttpDownloader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.zip.ZipFile;

import okhttp3.Response;

import org.apache.commons.io.FileUtils;

public class PostMethodPackageDownloader implements AndroidFePackagesDownloader {

    private final AbstractAuthorizedPostUpdaterCreator.AndroidWebServiceFactory androidWebServiceFactory;
    private final AfsFile afsFile;
    private final AndroidFeUpdateProgressInformer progressInformer;
    private final AbstractAuthorizedPostUpdaterCreator.PackageRequestHttpEntityFactory packageRequestHttpEntityFactory;
    /**
     * Endpoint that every package request is posted to.
     */
    private final URI uri;


    public PostMethodPackageDownloader(final AbstractAuthorizedPostUpdaterCreator.AndroidWebServiceFactory androidWebServiceFactory,
                                       final AfsFile afsFile,
                                       final AndroidFeUpdateProgressInformer progressInformer,
                                       final AbstractAuthorizedPostUpdaterCreator.PackageRequestHttpEntityFactory packageRequestHttpEntityFactory,
                                       final URI uri) {
        this.androidWebServiceFactory = androidWebServiceFactory;
        this.afsFile = afsFile;
        this.progressInformer = progressInformer;
        this.packageRequestHttpEntityFactory = packageRequestHttpEntityFactory;
        this.uri = uri;
    }

    @Override
    public DownloadedPackage downloadPackage(final PackageInfo packageToDownload) {
        final String id = packageToDownload.getId();
        final PackageInfo.Platform platform = packageToDownload.getPlatform();
        final long size = packageToDownload.getSize();
        // The package id is used directly as the file name, so the same id maps to the same cached
        // file across calls.
        final File zipFile = new File(afsFile.getInternalTempFolder(), id);
        // Both sides are compared as canonical paths; appending "." makes the folder side resolve
        // to the folder itself. An id such as "../other" or "." does not resolve to a path
        // strictly below the folder, so it is rejected before any file is deleted or written.
        if (!isInsideFolder(new File(afsFile.getInternalTempFolder(), "."), zipFile)) {
            throw new DownloadingPackageException(new IOException("Package id does not name a file in the temp folder: " + id));
        }
        // A file that is missing, unreadable or not a zip fails this check and is fetched again. A
        // file that opens as a zip is returned as is, with no network call.
        if (!isValid(zipFile)) {
            // Removes any leftover partial or corrupt file before the download writes a new one.
            zipFile.delete();
            final AndroidWebService androidWebService = androidWebServiceFactory.createOrGetWebService();

            PostPackageRequest requestEntity = packageRequestHttpEntityFactory.createPackageRequestHttpEntity(id, platform);
            // size is the size declared in PackageInfo and is only reported when the download
            // starts; progress uses the bytes actually read. A fresh listener for each download
            // keeps block counting separate between packages.
            final RestResponseExtractor responseExtractor = new RestResponseExtractor(zipFile, new AndroidFeDownloadListener(), size);
            try {
                // The extractor writes the response body to zipFile; its return value is ignored
                // because zipFile is already known here.
                androidWebService.execute(uri.toString(), HttpMethod.POST, null, requestEntity, responseExtractor);
            } catch (IOException e) {
                // Deletes whatever was written so the next call does not find a truncated file;
                // deleteQuietly does not throw if the file is absent.
                FileUtils.deleteQuietly(zipFile);
                throw new DownloadingPackageException(e);
            }
        }
        return new DownloadedPackage(packageToDownload, zipFile);
    }

    /**
     * Returns true only when the file's canonical path starts with the folder's canonical path
     * plus a separator. Example: folder /data/tmp gives the prefix "/data/tmp/", which
     * /data/tmp/abc matches and /data/tmpx/abc does not. Any IOException while resolving the paths
     * counts as outside.
     */
    private static boolean isInsideFolder(final File folder, final File file) {
        try {
            final String folderPath = folder.getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            // Adding the separator stops a sibling folder with the same name prefix from passing.
            // The endsWith check avoids doubling the separator when the canonical path already
            // ends with one, as for a root folder.
            final String folderPrefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
            return filePath.startsWith(folderPrefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Valid means only that java.util.zip.ZipFile can open the file, which requires a readable
     * central directory; entry contents are not checked.
     */
    private static boolean isValid(final File packageZipFile) {
        final ZipFile zipFile;
        try {
            zipFile = new ZipFile(packageZipFile);
        } catch (IOException e) {
            return false;
        }
        // The file has already opened as a zip, so a failure to close it is printed and the method
        // still returns true.
        try {
            zipFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * Throttles progress callbacks so the informer is told at most once per 10 KiB boundary
     * crossed, rather than on every chunk.
     */
    private class AndroidFeDownloadListener implements HttpDownloader.DownloadListener {

        private static final long TEN_KILOBYTES = 1024l * 10l;
        private long tenKilobyteBlocksDownloaded;

        @Override
        public void notifyDownloadStarted(final long fileSize) {
            // Resetting here means a listener reused for a new download does not carry over the
            // previous count.
            tenKilobyteBlocksDownloaded = 0l;
            progressInformer.informPackageDownloadingStarted(fileSize);
        }

        @Override
        public void notifyAboutDownloadProgress(final long downloadTotal,
                                                final long downloadSize) {
            final long previousTenKilobyteBlocks = tenKilobyteBlocksDownloaded;
            // Example: with 1024-byte reads, a total of 10240 gives block 1 and triggers a report.
            // A total of 11264 is still block 1 and is skipped, and 20480 moves to block 2 and
            // reports again. downloadSize is not used.
            tenKilobyteBlocksDownloaded = downloadTotal / TEN_KILOBYTES;
            if (previousTenKilobyteBlocks != tenKilobyteBlocksDownloaded) {
                progressInformer.informAboutPackageDownloadProgress(downloadTotal);
            }
        }

        @Override
        public void notifyDownloadFinished(final long fileSize) {
            // Sends the final total even when it does not land on a 10 KiB boundary, so the last
            // progress value matches the bytes written.
            progressInformer.informAboutPackageDownloadProgress(fileSize);
        }

    }

    /**
     * Streams the HTTP response body into zipFile in 1024-byte chunks and notifies the listener at
     * the start, after every chunk and at the end.
     */
    private class RestResponseExtractor implements ResponseExtractor {

        private final File zipFile;
        private final AndroidFeDownloadListener downloadListener;
        private final long fileSize;

        private RestResponseExtractor(File zipFile, AndroidFeDownloadListener downloadListener, long fileSize) {
            this.zipFile = zipFile;
            this.downloadListener = downloadListener;
            this.fileSize = fileSize;
        }

        @Override
        public Object extractData(Response response) throws IOException {
            downloadListener.notifyDownloadStarted(fileSize);
            final InputStream inputStream = response.body().byteStream();
            // FileOutputStream creates or truncates zipFile, so each download starts from an empty
            // file.
            final OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(zipFile));
            final int CHUNK_SIZE = 1024;
            byte[] buffer = new byte[CHUNK_SIZE];
            int bytesRead;
            long downloadedSize = 0;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                downloadedSize += bytesRead;
                outputStream.write(buffer, 0, bytesRead);
                // Passes the running byte count on every chunk; the listener decides whether to
                // report it.
                downloadListener.notifyAboutDownloadProgress(downloadedSize, fileSize);
            }
            outputStream.close();
            inputStream.close();
            // Reports the bytes actually read, which can differ from the declared fileSize given
            // at the start.
            downloadListener.notifyDownloadFinished(downloadedSize);
            return zipFile;
        }
    }
}
