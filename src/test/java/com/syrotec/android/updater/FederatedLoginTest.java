/*
 * Runs a federated login from settings through to the update it starts. The settings screen gets a
 * proxy user and password, turns federated login on and chooses the device certificate that
 * ShadowKeyChain holds. A normal update then opens the login page, and the page's WebViewClient
 * must answer the HTTP auth request with the proxy credentials and the certificate request with
 * the held key and chain. Calling the page bridge's saveToken with a token finishes the login
 * screen with its session id. Main then starts an incremental update whose credentials carry only
 * that session, and the page still loads after the certificate is removed.
 */
package com.syrotec.android.updater;

import static com.syrotec.android.updater.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.syrotec.android.updater.model.UpdateType;
import com.syrotec.android.updater.ui.activity.FederatedLoginActivity;
import com.syrotec.android.updater.ui.activity.MainActivity;
import com.syrotec.android.updater.ui.activity.PackagesActivity;
import com.syrotec.android.updater.ui.activity.SettingsActivity;

import java.lang.reflect.Method;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import standin.ShadowKeyChain;

/** Federated login through the web console page. */
@RunWith(RobolectricTestRunner.class)
public class FederatedLoginTest {
    /**
     * The token the page hands over; the test expects only the SessionId element to come back, as
     * the "sessionId" result extra and in the update's credentials.
     */
    private static final String TOKEN = "<Token><SessionId>session-42</SessionId><UserInternalId>7</UserInternalId>"
            + "<ExpirationDate>2030-01-01T00:00:00</ExpirationDate></Token>";

    @Test
    public void pageTokenStartsTheUpdateWithItsSessionId() throws Exception {
        // A key pair and certificate built with okhttp's HeldCertificate, installed under the
        // alias "client" so the settings screen can choose it and the login screen can offer it
        // later.
        HeldCertificate client = new HeldCertificate.Builder().commonName("client").duration(365, TimeUnit.DAYS).build();
        ShadowKeyChain.install("client", client.keyPair().getPrivate(), client.certificate());
        // Runs the permission, folder and address screens, so the main screen starts out
        // configured for this base URL.
        MainActivity main = Host.startConfigured("http://127.0.0.1:8080");

        // Settings: proxy user and password, federated login on, the device's certificate chosen.
        main.findViewById(R.id.actionbarSettingsButton).performClick();
        // The settings screen was started for a result, so its intent is rebuilt into a real
        // SettingsActivity; that lets its result be handed back to main afterwards.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        ((EditText) settings.findViewById(R.id.proxyUsernameEditText)).setText("proxy");
        ((EditText) settings.findViewById(R.id.proxyPasswordEditText)).setText("secret");
        // The switch turns federated login on; the button chooses the certificate installed above.
        settings.findViewById(R.id.federatedAuthSwitch).performClick();
        settings.findViewById(R.id.chooseCertificateButton).performClick();
        // Save is not enabled straight after the choice, so this polls: up to 300 rounds of idling
        // the main looper with a 20 ms sleep between them.
        waitFor(() -> settings.findViewById(R.id.configurationSaveButton).isEnabled());
        settings.findViewById(R.id.configurationSaveButton).performClick();
        // handBack gives main the settings result and idles the looper; the update button is then
        // polled again before it is clicked.
        Host.handBack(main, started, settings);
        waitFor(() -> main.findViewById(R.id.normalUpdateButton).isEnabled());

        // With federated login on, the update button starts the login screen for a result instead
        // of the packages screen.
        main.findViewById(R.id.normalUpdateButton).performClick();
        started = shadowOf(main).getNextStartedActivityForResult();
        FederatedLoginActivity login = Robolectric.buildActivity(FederatedLoginActivity.class, started.intent).setup().get();
        WebView webView = login.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(webView);
        // The page loads only after setup returns, so this polls; the URL expected is the base URL
        // followed by /WebConsole/MobileUser.
        waitFor(() -> page.getLastLoadedUrl() != null);
        assertEquals("http://127.0.0.1:8080/WebConsole/MobileUser", page.getLastLoadedUrl());

        // The web console asks for the proxy credentials and a client certificate.
        WebViewClient webClient = page.getWebViewClient();
        // Holds the user and password the client passes to proceed; the handler overrides only
        // proceed, so a cancel would leave both null.
        String[] credentials = new String[2];
        webClient.onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                credentials[0] = username;
                credentials[1] = password;
            }
        }, "127.0.0.1", "proxy");
        // The proxy values typed in settings must come back, not the update user's login.
        assertArrayEquals(new String[] {"proxy", "secret"}, credentials);
        // Slot 0 receives the private key and slot 1 the certificate chain.
        Object[] offered = new Object[2];
        webClient.onReceivedClientCertRequest(webView, new CertificateRequest() {
            @Override
            public void proceed(PrivateKey privateKey, X509Certificate[] chain) {
                offered[0] = privateKey;
                offered[1] = chain;
            }
        });
        assertEquals(client.keyPair().getPrivate(), offered[0]);
        // The chain is expected to hold just the one installed certificate.
        assertArrayEquals(new X509Certificate[] {client.certificate()}, (X509Certificate[]) offered[1]);

        // The page hands its token to the app's bridge, on the bridge's own thread as Android does.
        Object bridge = page.getJavascriptInterface("AFSREInterface");
        Method saveToken = bridge.getClass().getMethod("saveToken", String.class);
        saveToken.setAccessible(true);
        // The call runs on a separate thread, as a real page's calls do; get() blocks until it is
        // done and rethrows any failure wrapped in an ExecutionException, so a failed save fails
        // the test.
        FutureTask<Object> javaBridge = new FutureTask<>(() -> saveToken.invoke(bridge, TOKEN));
        new Thread(javaBridge).start();
        javaBridge.get();
        // The login screen finishes by itself once the token is saved, with the session id in its
        // result.
        assertTrue(login.isFinishing());
        assertEquals("session-42", shadowOf(login).getResultIntent().getStringExtra("sessionId"));
        Host.handBack(main, started, login);

        // The login result makes main go on to the packages screen with the incremental update
        // type.
        Intent update = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PackagesActivity.class.getName(), update.getComponent().getClassName());
        assertEquals(UpdateType.Incremental, update.getSerializableExtra(PackagesActivity.EXTRAS_UPDATE_TYPE));
        UpdaterApplication.UserCredentials user =
                (UpdaterApplication.UserCredentials) update.getSerializableExtra(PackagesActivity.EXTRAS_USER_CREDENTIALS);
        // The credentials carry the session id and no login name.
        assertEquals("session-42", user.getSessionId());
        assertNull(user.getHamiltonLogin());

        // With the certificate gone from the device the page still loads.
        ShadowKeyChain.reset();
        main.findViewById(R.id.normalUpdateButton).performClick();
        FederatedLoginActivity again = Robolectric.buildActivity(FederatedLoginActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ShadowWebView againPage = shadowOf((WebView) again.findViewById(R.id.webView));
        waitFor(() -> againPage.getLastLoadedUrl() != null);
    }

    /**
     * Fixed answers for a certificate request: no key types or principals, the server's host and
     * port, and ignore and cancel that do nothing; proceed stays abstract, so each use captures
     * what it is given.
     */
    private abstract static class CertificateRequest extends ClientCertRequest {
        @Override
        public String[] getKeyTypes() {
            return null;
        }

        @Override
        public Principal[] getPrincipals() {
            return null;
        }

        @Override
        public String getHost() {
            return "127.0.0.1";
        }

        @Override
        public int getPort() {
            return 8080;
        }

        @Override
        public void ignore() {
        }

        @Override
        public void cancel() {
        }
    }
}
