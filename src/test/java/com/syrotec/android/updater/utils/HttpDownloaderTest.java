package com.syrotec.android.updater.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/**
 * HttpDownloader.download, a call no screen uses, from a local server. Plain HTTP, so the
 * JDK's TLS serves MockWebServer's client set-up instead of the host's Conscrypt.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {
    private final MockWebServer server = new MockWebServer();
    private final List<String> events = new ArrayList<>();
    private final HttpDownloader downloader = new HttpDownloader();

    @Before
    public void start() throws IOException {
        // Port 0 lets the system choose a free port; server.url later builds addresses with the
        // real one.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        downloader.setConnectTimeout(5000);
        downloader.setReadTimeout(5000);
        // Each callback becomes one string such as "started 2500" or "2500/2500", so the tests can
        // check order and values by plain comparison.
        downloader.setListener(new HttpDownloader.DownloadListener() {
            public void notifyDownloadStarted(long downloadSize) {
                events.add("started " + downloadSize);
            }

            public void notifyAboutDownloadProgress(long downloadedBytesTotal, long downloadSize) {
                events.add(downloadedBytesTotal + "/" + downloadSize);
            }

            public void notifyDownloadFinished(long downloadSize) {
                events.add("finished " + downloadSize);
            }
        });
    }

    @After
    public void stop() throws IOException {
        server.shutdown();
    }

    private File target() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads/package.zip");
    }

    @Test
    public void fileIsDownloadedWithProgress() throws Exception {
        byte[] body = new byte[2500];
        for (int i = 0; i < body.length; i++) {
            // Byte values cycle through 0 to 255, so a block written twice or out of place shows
            // up in the array comparison.
            body[i] = (byte) i;
        }
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));

        downloader.download(URI.create(server.url("/files/package.zip").toString()), target());

        assertArrayEquals(body, FileUtils.readFileToByteArray(target()));
        assertEquals("started 2500", events.get(0));
        // The second-to-last event must be the full count, so the last progress report comes
        // before finished.
        assertEquals("2500/2500", events.get(events.size() - 2));
        assertEquals("finished 2500", events.get(events.size() - 1));
        long previous = 0;
        for (String progress : events.subList(1, events.size() - 1)) {
            long total = Long.parseLong(progress.substring(0, progress.indexOf('/')));
            // For 2500 bytes this needs at least three steps, for example 1024, 2048, 2500. A step
            // that repeats a total or jumps more than 1024 bytes fails.
            assertTrue(total > previous && total - previous <= 1024);
            previous = total;
        }
        assertEquals("/files/package.zip", server.takeRequest().getPath());
    }

    @Test
    public void serverErrorFailsWithoutWritingTheFile() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        try {
            downloader.download(URI.create(server.url("/files/none.zip").toString()), target());
            fail();
        } catch (IOException expected) {
        }
        assertFalse(target().exists());
        // Started or progress events may have been recorded before the 404 was seen, but finished
        // must not be.
        assertFalse(events.toString().contains("finished"));
        try {
            // An unknown scheme must fail with IllegalArgumentException rather than IOException.
            downloader.download(URI.create("unknown://host/file"), target());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
