package standin;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host part: Robolectric's WebView never runs the callback of clearClientCertPreferences, while
 * Android runs it on the UI thread once the client certificate choices are cleared. Everything
 * else is Robolectric's WebView (getLastLoadedUrl, getWebViewClient, getJavascriptInterface).
 */
@Implements(WebView.class)
public class ShadowClientCertWebView extends ShadowWebView {
	@Implementation
	protected static void clearClientCertPreferences(Runnable onCleared) {
		if (onCleared != null) {
			new Handler(Looper.getMainLooper()).post(onCleared);
		}
	}
}
