/*
 * Shows a web login page in a WebView and returns the session obtained there to the hosting
 * activity. onCreateView builds the page address from the global base URL plus the
 * WebConsole/MobileUser path, then calls loadPage. loadPage reads the connection settings,
 * prepares an optional client-certificate key store in a background task, and then configures the
 * WebView. The WebView client answers proxy authentication, client-certificate and SSL events from
 * those settings and stops the pull-to-refresh indicator when a page finishes. Pages call the
 * injected AFSREInterface to hand back a token, which finishes the activity with a result; pulling
 * to refresh repeats the whole load.
 */
package com.syrotec.android.updater.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrotec.android.updater.R;
import com.syrotec.android.updater.model.ConnectionSettings;
import com.syrotec.android.updater.model.GlobalConfig;
import com.syrotec.android.updater.model.LoginToken;
import com.syrotec.android.updater.service.creator.KeyStoreProvider;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class FederatedLoginFragment extends Fragment {

    private static final String WEB_CONSOLE_END_POINT = "WebConsole";
    private static final String WEB_MOBILE_USER = "MobileUser";
    /**
     * Replaces the WebView's default user agent string for every request made from this view.
     */
    private static final String CUSTOM_USER_AGENT = "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/81.0.4044.117 Safari/537.36";

    private WebView webView;
    private String completeLink;
    private SwipeRefreshLayout swipeRefresh;
    private GlobalConfig globalConfig;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.authentication__federated_login__fragment, container, false);
        webView = view.findViewById(R.id.webView);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        // The global config must be loaded before generateLoginLink, which reads its base URL.
        globalConfig = GlobalConfig.loadGlobalConfig(getContext());
        completeLink = generateLoginLink();
        loadPage();
        // A refresh rebuilds the link, so a changed base URL takes effect, and then reloads with
        // freshly read settings and key store.
        swipeRefresh.setOnRefreshListener(() -> {
            completeLink = generateLoginLink();
            loadPage();
        });
        return view;
    }

    /** Загрузка страници с привязанным к ней клиентом */
    private void loadPage() {
        // Settings are read again on every load, so the certificate alias and proxy credentials
        // reflect the latest saved values.
        final ConnectionSettings settings = ConnectionSettings.loadUserDefinedSettings(getContext());
        final String alias = settings.getCertificateAlias();
        // Without an alias there is no provider, and client-certificate requests are then ignored.
        final KeyStoreProvider loaderProvider = alias == null
                                                ? null
                                                : new KeyStoreProvider(requireContext(), alias);
        // The callback runs from onPostExecute on the main thread, so the WebView is configured
        // only on that thread.
        new KeyStoreLoader(loaderProvider, provider ->
                initializeWebView(loaderProvider, settings)
        ).execute();
    }

    private String generateLoginLink() {
        // Appends two path segments to the base URL, e.g. a base path /app becomes
        // /app/WebConsole/MobileUser.
        return Uri.parse(globalConfig.getBaseUrl())
                .buildUpon()
                .appendPath(WEB_CONSOLE_END_POINT)
                .appendPath(WEB_MOBILE_USER)
                .build()
                .toString();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void initializeWebView(final KeyStoreProvider loaderProvider, final ConnectionSettings settings) {
        // Stored client-certificate choices are cleared first so the new client is asked again;
        // everything after that runs in the completion callback.
        WebView.clearClientCertPreferences(() -> {
            final WebViewClient client =
                    new FederatedWebViewClient(loaderProvider, settings, () -> swipeRefresh.setRefreshing(false));
            webView.setWebViewClient(client);
            WebSettings webSettings = webView.getSettings();
            webSettings.setUserAgentString(CUSTOM_USER_AGENT);
            webSettings.setJavaScriptEnabled(true);
            // Page scripts reach the bridge as the global object AFSREInterface.
            webView.addJavascriptInterface(new AFSREInterface(getActivity()), "AFSREInterface");
            // The cache and all cookies are cleared before loading, so each load starts a fresh
            // login session.
            webView.clearCache(true);
            CookieManager.getInstance().removeAllCookies(null);
            // completeLink was set by onCreateView or by the refresh listener before this runs.
            webView.loadUrl(completeLink);
        });
    }

    /** Слушатель событий внутри WebView. */
    private static class FederatedWebViewClient extends WebViewClient {

        @Nullable
        private final KeyStoreProvider keyStoreProvider;
        private final ConnectionSettings connectionSettings;
        /**
         * Stops the refresh indicator; called once for each finished page.
         */
        private final Runnable onPageFinished;

        private FederatedWebViewClient(@Nullable KeyStoreProvider keyStoreProvider,
                                       ConnectionSettings connectionSettings,
                                       Runnable onPageFinished) {
            this.keyStoreProvider = keyStoreProvider;
            this.connectionSettings = connectionSettings;
            this.onPageFinished = onPageFinished;
        }

        /**
         * Compares the challenging host with the host part of the saved base URL; on a match the
         * proxy user name and password are sent, otherwise the challenge is cancelled.
         */
        @Override
        public void onReceivedHttpAuthRequest(@NonNull WebView webView,
                                              @NonNull HttpAuthHandler httpAuthHandler,
                                              String host,
                                              String realm) {
            // The proxy credentials go only to the update server's host.
            if (host.equals(Uri.parse(connectionSettings.getBaseUrl()).getHost()))
                httpAuthHandler.proceed(connectionSettings.getProxyServerUserName(),
                        connectionSettings.getProxyServerPass());
            else
                httpAuthHandler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs for every finished page, including reloads after a refresh, so the indicator
            // stops each time.
            onPageFinished.run();
        }

        @Override
        public void onReceivedClientCertRequest(@NonNull WebView view, @NonNull ClientCertRequest request) {
            // Without a provider the request is ignored and the server sees no client certificate.
            if (keyStoreProvider == null) {
                request.ignore();
                return;
            }
            final PrivateKey key = keyStoreProvider.getPrivateKey();
            final X509Certificate[] clientCertificates = keyStoreProvider.getCertificateChain();
            // Both a key and a certificate chain are needed; if either is missing the request is
            // ignored.
            if (key == null || clientCertificates == null) {
                request.ignore();
                return;
            }
            request.proceed(key, clientCertificates);
        }

        @Override
        public void onReceivedSslError(WebView view, @NonNull SslErrorHandler handler,
                                       SslError error) {
            // Every SSL error cancels the load; no certificate error is passed.
            handler.cancel();
        }

    }

    /** В фоновом потоке создает {@link KeyStore} из {@link KeyStoreProvider}. */
    private static class KeyStoreLoader extends AsyncTask<Void, Void, KeyStoreProvider> {

        @Nullable
        private final KeyStoreProvider keyStoreProvider;
        private final Consumer<KeyStoreProvider> consumer;

        private KeyStoreLoader(@Nullable KeyStoreProvider keyStoreProvider,
                               Consumer<KeyStoreProvider> action) {
            this.keyStoreProvider = keyStoreProvider;
            this.consumer = action;
        }

        @Override
        protected KeyStoreProvider doInBackground(Void... voids) {
            try {
                if (keyStoreProvider != null) {
                    // Creates a PKCS12 key store and fills it in doInBackground, off the main
                    // thread.
                    final KeyStore keyStore = KeyStore.getInstance("PKCS12");
                    keyStoreProvider.initialize(keyStore);
                }
                return keyStoreProvider;
            } catch (Exception e) {
                // The page then loads without the client certificate.
                e.printStackTrace();
                // On failure null is returned, and onPostExecute still passes it to the consumer.
                return null;
            }
        }

        @Override
        protected void onPostExecute(KeyStoreProvider provider) {
            // Runs on the main thread once the background work is done.
            consumer.accept(provider);
        }

    }

    /** Позволяет разрисперсному коду из WebView передать информацию "наверх". */
    private static class AFSREInterface {

        private final Activity activity;

        private AFSREInterface(Activity activity) {
            this.activity = activity;
        }

        /**
         * Called by page JavaScript; the WebView runs such calls on a background thread, not the
         * main thread.
         */
        @JavascriptInterface
        public void saveToken(String loginTokenJson) {
            try {
                // Parses the JSON with LoginToken's persister; a parse error or any later
                // exception leads to the catch block and RESULT_CANCELED.
                LoginToken loginToken = LoginToken.getPersister().read(LoginToken.class, loginTokenJson);
                Intent result = new Intent();
                // The caller receives the session id together with the update type it started the
                // login with.
                result.putExtra("sessionId", loginToken.getSessionId());
                // The hosting activity must be a FederatedLoginActivity; any other type throws
                // ClassCastException, which ends in the catch block.
                FederatedLoginActivity federatedLoginActivity = (FederatedLoginActivity) activity;
                result.putExtra("UPDATE_TYPE_EXTRA", federatedLoginActivity.getUpdateType());
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
            } catch (Exception e) {
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }
        }

    }
}
