package standin;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

/**
 * Host part: Android's default key manager factory gives no keys for a key store that was never
 * loaded, where the JDK's refuses it. Named as the default algorithm in
 * src/test/resources/android-security.properties; otherwise it hands on to the JDK's SunX509.
 */
public class AndroidKeyManagerProvider extends Provider {
	public AndroidKeyManagerProvider() {
		super("AndroidKeyManager", "1.0", "Android's key manager factory behaviour, for the test host");
		put("KeyManagerFactory.AndroidPKIX", Factory.class.getName());
	}

	public static class Factory extends KeyManagerFactorySpi {
		private KeyManager[] keyManagers = new KeyManager[0];

		@Override
		protected void engineInit(KeyStore keyStore, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
			try {
				if (keyStore != null) {
					keyStore.aliases();
				}
			} catch (KeyStoreException neverLoaded) {
				return;
			}
			KeyManagerFactory sunX509 = KeyManagerFactory.getInstance("SunX509");
			sunX509.init(keyStore, password);
			keyManagers = sunX509.getKeyManagers();
		}

		@Override
		protected void engineInit(ManagerFactoryParameters parameters) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected KeyManager[] engineGetKeyManagers() {
			return keyManagers;
		}
	}
}
