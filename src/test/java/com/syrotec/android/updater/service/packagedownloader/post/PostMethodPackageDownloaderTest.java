/*
 * Checks PostMethodPackageDownloader against a MockWebServer on loopback. A valid zip already in
 * the internal temp folder under the package Id is returned without a request. A broken one is
 * replaced by the served body. Ids that do not name a file inside that folder are refused before
 * anything is sent. The one request the test expects carries the package Id in its body.
 */
package com.syrotec.android.updater.service.packagedownloader.post;

import static com.syrotec.android.updater.Parts.pack;
import static com.syrotec.android.updater.model.PackageInfo.Platform.android;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrotec.android.updater.Parts;
import com.syrotec.android.updater.UpdaterApplication;
import com.syrotec.android.updater.service.AndroidFeUpdateProgressInformer;
import com.syrotec.android.updater.service.afsfile.AfsFile;
import com.syrotec.android.updater.service.packagedownloader.AndroidFePackagesDownloader.DownloadingPackageException;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** Where a package download lands in the temp folder, and when it is not sent for. */
@RunWith(RobolectricTestRunner.class)
public class PostMethodPackageDownloaderTest {
    private final MockWebServer server = new MockWebServer();
    private final AfsFile afsFile = Parts.afsFolder();
    private PostMethodPackageDownloader downloader;

    @Before
    public void start() throws IOException {
        // Port 0 lets the server choose a free port; its URL then feeds both the settings for the
        // web service and the /Package address.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        UpdaterApplication.UpdaterSettings settings = Parts.settings(server.url("/").toString(), null, null);
        // The request factory builds a PostPackageRequest from the platform and Id it is passed,
        // with fixed credentials; the web service comes from a supplier over the same settings.
        downloader = new PostMethodPackageDownloader(() -> Parts.webService(settings), afsFile, new AndroidFeUpdateProgressInformer(),
                (id, platform) -> new PostPackageRequest("demo", "secret", null, platform, id),
                URI.create(settings.getServerAddress() + "/Package"));
    }

    @After
    public void stop() throws IOException {
        server.shutdown();
    }

    /**
     * A zip holding one empty entry of the given name; different names give different bytes, so
     * reused content can be told apart from served content.
     */
    private static byte[] zip(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
        }
        return bytes.toByteArray();
    }

    @Test
    public void validZipInTempIsReusedABrokenOneDownloadedAgain() throws Exception {
        File temp = afsFile.getInternalTempFolder();
        byte[] kept = zip("kept.txt");
        byte[] served = zip("served.txt");
        FileUtils.writeByteArrayToFile(new File(temp, "A1.zip"), kept);
        FileUtils.writeStringToFile(new File(temp, "A2.zip"), "half a zip", "UTF-8");
        // One response is queued, for the single download that the broken A2.zip should cause.
        server.enqueue(new MockResponse().setBody(new Buffer().write(served)));

        // A1.zip is a valid zip in temp, so its bytes come back unchanged; A2.zip holds "half a
        // zip", so the served bytes are downloaded in its place.
        assertArrayEquals(kept, FileUtils.readFileToByteArray(downloader.downloadPackage(pack("A1.zip", android, 1)).getFile()));
        assertArrayEquals(served, FileUtils.readFileToByteArray(downloader.downloadPackage(pack("A2.zip", android, 1)).getFile()));
        // Exactly one request reached the server, and its body names A2.zip.
        assertEquals(1, server.getRequestCount());
        assertTrue(server.takeRequest().getBody().readUtf8().contains("A2.zip"));
    }

    @Test
    public void idsNotNamingAFileInTheTempFolderAreRejected() {
        // A parent reference, an empty Id and the current-directory name do not name a file inside
        // the temp folder; each must throw DownloadingPackageException, and none may reach the
        // server.
        for (String id : new String[] {"../x", "", "."}) {
            try {
                downloader.downloadPackage(pack(id, android, 1));
                fail(id);
            } catch (DownloadingPackageException expected) {
            }
        }
        assertEquals(0, server.getRequestCount());
    }
}
