/*
 * Sends POSTs through AndroidWebService to a local MockWebServer that answers from a queue, one
 * response per request in order. The first test shows that only status 200 comes back as a
 * Response. Any other status is thrown as NetworkStatusException carrying its code, reason text
 * and body. The second test shows that a Basic challenge gets one retry with the proxy
 * credentials, and a repeated challenge is thrown as 401.
 */
package com.syrotec.android.updater.networkservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.syrotec.android.updater.Parts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** How the web service the updater talks through treats statuses and a Basic auth challenge. */
@RunWith(RobolectricTestRunner.class)
public class AndroidWebServiceTest {
    private final MockWebServer server = new MockWebServer();
    private AndroidWebService web;

    @Before
    public void start() throws IOException {
        // Port 0 binds any free port on the loopback address.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The proxy user and password in these settings are what the Basic challenge is answered
        // with.
        web = Parts.webService(Parts.settings(server.url("/").toString(), "proxy", "pass"));
    }

    @After
    public void stop() throws IOException {
        server.shutdown();
    }

    private Response post() throws Exception {
        return web.exchange(server.url("/Updater/UpdaterService.svc/PackageList").toString(), HttpMethod.POST,
                Headers.of("Content-Type", "text/xml"), "<request/>", null);
    }

    /**
     * Returns the exception a rejected post throws; a post that passes fails the test.
     */
    private NetworkStatusException rejected() throws Exception {
        try {
            post().close();
        } catch (NetworkStatusException e) {
            return e;
        }
        throw new AssertionError("passed");
    }

    private static MockResponse challenge() {
        return new MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "Basic realm=\"proxy\"");
    }

    @Test
    public void onlyStatus200PassesOthersCarryCodeTextAndBody() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        server.enqueue(new MockResponse().setResponseCode(201).setBody("made"));
        server.enqueue(new MockResponse().setStatus("HTTP/1.1 418 Teapot").setBody("tea"));

        assertEquals("ok", post().body().string());
        // 201 is also a success in HTTP, but anything but 200 is rejected.
        assertEquals(201, rejected().getIntStatusCode());
        NetworkStatusException teapot = rejected();
        assertSame(HttpStatus.valueOf(418), teapot.getStatusCode());
        // The reason phrase comes from the status line as sent.
        assertEquals("Teapot", teapot.getStatusText());
        assertEquals("tea", teapot.getResponseBody());
    }

    @Test
    public void basicChallengeIsAnsweredOnceWithTheProxyCredentials() throws Exception {
        server.enqueue(challenge());
        server.enqueue(new MockResponse().setBody("in"));
        server.enqueue(challenge());
        server.enqueue(challenge());

        // The first challenge is answered, so the post still returns the second response.
        assertEquals("in", post().body().string());
        assertNull(server.takeRequest().getHeader("Authorization"));
        // The retry carries Basic credentials built from the proxy user and password.
        assertEquals("Basic cHJveHk6cGFzcw==", server.takeRequest().getHeader("Authorization"));
        assertSame(HttpStatus.UNAUTHORIZED, rejected().getStatusCode());
        // Four requests: a challenge and a retry for each post, with no third try after a repeated
        // challenge.
        assertEquals(4, server.getRequestCount());
    }
}
