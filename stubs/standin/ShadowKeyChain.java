package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the device's credential storage (android.security.KeyChain), which Robolectric
 * lacks: it holds the keys that whoever sets up the device installs, the picker answers with one
 * of them, and lookups return a held key and chain, or null for an unknown alias, as Android does.
 */
@Implements(KeyChain.class)
public class ShadowKeyChain {
	private static final Map<String, Object[]> credentials = new LinkedHashMap<>();
	private static Application device;

	/** Installs a private key and its certificate chain under alias, as the user does on the device. */
	public static synchronized void install(String alias, PrivateKey key, X509Certificate... chain) {
		credentials().put(alias, new Object[] {key, chain});
	}

	/** Removes every credential, as the user clearing the device's credential storage. */
	@Resetter
	public static synchronized void reset() {
		credentials.clear();
	}

	/** Robolectric does not call a test shadow's resetter: each test's new application is a new device. */
	private static Map<String, Object[]> credentials() {
		if (device != RuntimeEnvironment.getApplication()) {
			device = RuntimeEnvironment.getApplication();
			credentials.clear();
		}
		return credentials;
	}

	/**
	 * The user picks the preselected alias when it is held, else the first held one; with none
	 * held the picker is cancelled (null). Android answers on a binder thread: so does this.
	 */
	@Implementation
	protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response, String[] keyTypes,
			Principal[] issuers, String host, int port, String alias) {
		String chosen;
		synchronized (ShadowKeyChain.class) {
			chosen = credentials().containsKey(alias) ? alias : credentials.keySet().stream().findFirst().orElse(null);
		}
		Thread binder = new Thread(() -> response.alias(chosen), "KeyChain binder");
		binder.start();
		try {
			binder.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Implementation
	protected static PrivateKey getPrivateKey(Context context, String alias) {
		return (PrivateKey) held(context, alias)[0];
	}

	@Implementation
	protected static X509Certificate[] getCertificateChain(Context context, String alias) {
		X509Certificate[] chain = (X509Certificate[]) held(context, alias)[1];
		return chain == null ? null : chain.clone();
	}

	private static synchronized Object[] held(Context context, String alias) {
		if (alias == null) {
			throw new NullPointerException("alias == null");
		}
		// Android binds to the KeyChain service, which it refuses on the main thread.
		if (Looper.myLooper() != null && Looper.myLooper() == context.getMainLooper()) {
			throw new IllegalStateException("calling this from your main thread can lead to deadlock");
		}
		return credentials().getOrDefault(alias, new Object[2]);
	}
}
