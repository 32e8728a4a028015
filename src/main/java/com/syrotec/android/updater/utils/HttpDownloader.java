/*
 * Downloads the resource at a URI into a local file and reports progress to an optional listener.
 * Set the listener and timeouts before calling download. It opens the connection, reports the
 * announced size, and copies the body in chunks of up to 1024 bytes, reporting the running total
 * after each chunk. At the end it reports the number of bytes actually read. Null timeouts leave
 * the connection's defaults unchanged.
 */
package com.syrotec.android.updater.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

public class HttpDownloader {

    /**
     * Maximum bytes per read. A listener gets one progress call per read, so a 10240-byte body
     * gives at least 10 progress calls.
     */
    private static final int CHUNK_SIZE = 1024;

    public interface DownloadListener {

        void notifyDownloadStarted(long downloadSize);

        void notifyAboutDownloadProgress(long downloadedBytesTotal, long downloadSize);

        void notifyDownloadFinished(long downloadSize);
    }

    private DownloadListener downloadListener;

    /**
     * Null means the connection keeps its default. URLConnection takes these values in
     * milliseconds.
     */
    private Integer connectTimeout;
    private Integer readTimeout;

    public void setListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(Integer readTimeout) {
        this.readTimeout = readTimeout;
    }


    public void download(URI uri, File target) throws IOException {
        URL url;
        try {
            url = uri.toURL();
        } catch(MalformedURLException e) {
            // A URI that cannot form a URL is rethrown as an unchecked IllegalArgumentException
            // instead of an IOException.
            throw new IllegalArgumentException(e);
        }

        URLConnection connection = url.openConnection();
        if (connectTimeout != null) {
            connection.setConnectTimeout(connectTimeout);
        }
        if (readTimeout != null) {
            connection.setReadTimeout(readTimeout);
        }
        connection.connect();
        // getContentLength returns -1 when the server announces no length, and listeners receive
        // that value unchanged as downloadSize.
        long downloadSize = connection.getContentLength();
        target.getParentFile().mkdirs();

        if (downloadListener != null) {
            downloadListener.notifyDownloadStarted(downloadSize);
        }

        final InputStream in = new BufferedInputStream(connection.getInputStream());
        OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
        byte data[] = new byte[CHUNK_SIZE];

        long downloadedBytesTotal = 0;
        for(int count; (count = in.read(data)) != -1;) {
            downloadedBytesTotal += count;
            out.write(data, 0, count);
            if (downloadListener != null) {
                downloadListener.notifyAboutDownloadProgress(downloadedBytesTotal, downloadSize);
            }
        }
        out.close();
        try {
            in.close();
        } catch (IOException e) {
            // ignore
            e.printStackTrace();
        }

        if (downloadListener != null) {
            // Passes the bytes actually read, which can differ from the announced size: for
            // example, 5000 when -1 was announced.
            downloadListener.notifyDownloadFinished(downloadedBytesTotal);
        }
    }

}
