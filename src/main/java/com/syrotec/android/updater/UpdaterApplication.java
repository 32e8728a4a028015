/*
 * Application object that, on start, creates the authentication library wrapper, the AfsFile and
 * fixed ApplicationDefinedSettings, and keeps them for the rest of the process. It stores the
 * Syrotec SFA username and an external storage content URI in one private SharedPreferences file,
 * and offers static checks against the running platform version and release. The nested
 * Serializable UpdaterSettings joins ApplicationDefinedSettings, ConnectionSettings and
 * UserCredentials into the values one server connection reads: service address, timeouts, proxy
 * and certificate data, and login or session.
 */
package com.syrotec.android.updater;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;

import com.syrotec.android.updater.model.ConnectionSettings;
import com.syrotec.android.updater.service.afsfile.AfsFile;
import com.syrotec.android.updater.service.afsfile.AfsFileFactory;
import com.syrotec.android.updater.utils.AuthenticateLibWrapper;

import java.io.Serializable;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

public class UpdaterApplication extends Application {

	public static final String PACKAGE_NAME = "com.syrotec.android.updater";
	public static final boolean IS_STORE_VERSION = true;
	/**
	 * Equals API level 23.
	 */
	public static final int FIRST_ANDROID_VERSION_WHICH_USES_RUNTIME_PERMISSIONS = Build.VERSION_CODES.M;
	public static final String HTTP_STATUS_TEXT_WHEN_SYROTEC_SFA_CREDENTIALS_ARE_NOT_ACCEPTED = "SyrotecSfaAuthenticationFailed";
	public static final String CERTIFICATE_TYPE = "PKCS12";
	
	/**
	 * API level 14; read only by systemHasCredentialsStorage.
	 */
	private static final int FIRST_ANDROID_VERSION_WHICH_HAS_CREDENTIALS_STORAGE = Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	/**
	 * Turned into 15000 ms in onCreate and used as both the connect and the read timeout.
	 */
	private static final int CONNECT_AND_READ_TIMEOUT_IN_SECONDS = 15;
	/**
	 * Matched exactly against Build.VERSION.RELEASE, so 4.1.1 matches but a release string of 4.1
	 * does not.
	 */
	private static final String RELEASE1_WHICH_CRASHES_WHEN_PRIVATE_KEY_IS_GARBAGE_COLLECTED = "4.1.1";
	private static final String RELEASE2_WHICH_CRASHES_WHEN_PRIVATE_KEY_IS_GARBAGE_COLLECTED = "4.1.2";
	
	private static final String SHARED_PREFERENCES_FILE_NAME = "updaterPreferences";
	private static final String SHARED_PREFERENCES_SYROTEC_SFA_LOGIN = "syrotecSfaLogin"; 
	private static final String EXTERNAL_STORAGE_CONTENT_URI = "externalStorageContentUri";
	public static String[] REQUESTED_PERMISSIONS = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	private AfsFile afsFile;
	private ApplicationDefinedSettings applicationDefinedSettings;
	/**
	 * Static and never cleared, so each key added stays reachable for the life of the process.
	 */
	private static List<PrivateKey> storedReferencesToPrivateKeys;
	/**
	 * API level 17.
	 */
	private static final int FIRST_ANDROID_VERSION_WHICH_DOES_NOT_ALLOW_INSTALLATION_OF_OLDER_PACKAGES = Build.VERSION_CODES.JELLY_BEAN_MR1;
	/**
	 * Held only in memory; a new process starts with false.
	 */
	private boolean updaterServiceRunning = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs first in onCreate, before the AfsFile and the settings are built.
		AuthenticateLibWrapper.create(getBaseContext());
		createAfsFile();
		// Service path, package XML name, package folder and 15 * 1000 = 15000 ms; the constructor
		// is private, so this is where these settings come from.
		applicationDefinedSettings = new ApplicationDefinedSettings("Updater/UpdaterService.svc", "_package.xml", "/Packages/android", CONNECT_AND_READ_TIMEOUT_IN_SECONDS * 1000);
	}
	
	public boolean systemHasCredentialsStorage() {
		return Build.VERSION.SDK_INT >= FIRST_ANDROID_VERSION_WHICH_HAS_CREDENTIALS_STORAGE;		
	}

	public ApplicationDefinedSettings getSettings() {
		return applicationDefinedSettings;
	}

	public void createAfsFile() {
		// Replaces any earlier instance; getAfsFile returns the latest one.
		afsFile = AfsFileFactory.createAfsFile(this); 
	}

	public AfsFile getAfsFile() {
		return afsFile;
	}
	
	public String getSyrotecSfaUsername() {
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, MODE_PRIVATE);
		// Returns an empty string when no username has been stored.
		return sharedPreferences.getString(SHARED_PREFERENCES_SYROTEC_SFA_LOGIN, "");
	}
	
	public void setSyrotecSfaUsername(String syrotecSfaUsername) {
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		sharedPreferencesEditor.putString(SHARED_PREFERENCES_SYROTEC_SFA_LOGIN, syrotecSfaUsername);
		// commit writes synchronously; its success flag is not checked.
		sharedPreferencesEditor.commit();
	}

	public void storeExternalStorageContentUri(String externalStorageContentUri) {
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		sharedPreferencesEditor.putString(EXTERNAL_STORAGE_CONTENT_URI, externalStorageContentUri);
		sharedPreferencesEditor.commit();
	}

	public String restoreExternalStorageContentUri() {
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, MODE_PRIVATE);
		// Defaults to null, so callers can tell a never-stored URI from any stored value.
		return sharedPreferences.getString(EXTERNAL_STORAGE_CONTENT_URI, null);
	}

	public static boolean hasPrivateKeyGarbageCollectionBug() {
		// Non-short-circuit | on two booleans: both comparisons run and the result equals their
		// logical OR, true for release 4.1.1 or 4.1.2.
		return RELEASE1_WHICH_CRASHES_WHEN_PRIVATE_KEY_IS_GARBAGE_COLLECTED.equals(Build.VERSION.RELEASE)
				| RELEASE2_WHICH_CRASHES_WHEN_PRIVATE_KEY_IS_GARBAGE_COLLECTED.equals(Build.VERSION.RELEASE);
	}

	// przechowuje referencję, aby klucz nie został zebrany przez GC
	public static void keepReferenceToPrivateKey(PrivateKey privateKey) {
		// Created lazily on first use; 5 is only the starting capacity, and the list grows past
		// it.
		if (storedReferencesToPrivateKeys == null) {
			storedReferencesToPrivateKeys = new ArrayList<PrivateKey>(5);
		}
		storedReferencesToPrivateKeys.add(privateKey);
	}

	public static boolean doesNotAllowInstallationOfOlderPackages() {
		return Build.VERSION.SDK_INT >= FIRST_ANDROID_VERSION_WHICH_DOES_NOT_ALLOW_INSTALLATION_OF_OLDER_PACKAGES;
	}
	
	public boolean isUpdaterServiceRunning() {
		return this.updaterServiceRunning;
	}

	public void setUpdaterServiceRunning(boolean updaterServiceRunning) {
		this.updaterServiceRunning = updaterServiceRunning;
	}

	/**
	 * Serializable bundle read through accessors; all three parts are final and must be non-null
	 * for the getters that read them.
	 */
	public static class UpdaterSettings implements Serializable {
		private static final long serialVersionUID = 1L;

		private final ApplicationDefinedSettings applicationDefinedSettings;
		private final ConnectionSettings connectionSettings;
		private final UserCredentials userCredentials;

		public UpdaterSettings(final ApplicationDefinedSettings applicationDefinedSettings, final ConnectionSettings connectionSettings,
				final UserCredentials userCredentials) {
			this.applicationDefinedSettings = applicationDefinedSettings;
			this.connectionSettings = connectionSettings;
			this.userCredentials = userCredentials;
		}

		public String getXmlFileLocationInPackage() {
			return applicationDefinedSettings.xmlFileLocationInPackage;
		}

		public String getRelativePathWhichContainsPackages() {
			return applicationDefinedSettings.relativePathWhichContainsPackages; 
		}
		
		/**
		 * Connect and read timeouts both return the single configured value, 15000 ms for settings
		 * built in onCreate.
		 */
		public int getConnectTimeoutInMs() {
			return applicationDefinedSettings.connectAndReadTimeoutInMs;
		}
		
		public int getReadTimeoutInMs() {
			return applicationDefinedSettings.connectAndReadTimeoutInMs;
		}

		/**
		 * Appends the service path to the base URL, adding a slash if needed: a base of 'srv/api'
		 * becomes 'srv/api/Updater/UpdaterService.svc', and 'srv/api/' gives the same result; a
		 * null base is returned as null.
		 */
		public String getServerAddress() {
			String baseUrl = connectionSettings.getBaseUrl();
			if (baseUrl != null) {
				if (!baseUrl.endsWith("/")) {
					baseUrl += "/";
				}
				baseUrl += applicationDefinedSettings.serviceName;
			}
			return baseUrl;
		}

		public String getProxyUserName() {
			return connectionSettings.getProxyServerUserName();
		}

		public String getProxyPassword() {
			return connectionSettings.getProxyServerPass();
		}

		public String getCertificateAlias() {
			return connectionSettings.getCertificateAlias();
		}

		/**
		 * Reads the credential fields directly, so login and password are null for credentials
		 * made by createFederated.
		 */
		public String getHamiltonLogin() {
			return userCredentials.name;
		}

		public String getHamiltonPass() {
			return userCredentials.pass;
		}

		public String getSessionId() {
			return userCredentials.getSessionId();
		}
		
		/**
		 * True whenever a session id is present, whatever the login holds.
		 */
		public boolean isFederated() {
			return getSessionId()!=null;
		}

	}

	/**
	 * Private constructor: only UpdaterApplication can build one, as onCreate does.
	 */
	public static class ApplicationDefinedSettings implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String serviceName;
		private final String xmlFileLocationInPackage;
		private final String relativePathWhichContainsPackages;
		private final int connectAndReadTimeoutInMs;

		private ApplicationDefinedSettings(final String serviceName, final String xmlFileLocationInPackage, String relativePathWhichContainsPackages,
				final int connectAndReadTimeoutInMs) {
			this.serviceName = serviceName;
			this.xmlFileLocationInPackage = xmlFileLocationInPackage;
			this.relativePathWhichContainsPackages = relativePathWhichContainsPackages;
			this.connectAndReadTimeoutInMs = connectAndReadTimeoutInMs;
		}

	}

	public static class UserCredentials implements Serializable  {
		private static final long serialVersionUID = 1L;
		private String name;
		private String pass;
		private String sessionId;

		/**
		 * Login-only credentials; password and session id start as null and can be set through
		 * their setters.
		 */
		public UserCredentials(String hamiltonLogin)
		{
			this(hamiltonLogin, null, null);
		}

		/**
		 * Session-only credentials with null login and password, which makes
		 * UpdaterSettings.isFederated true.
		 */
		public static UserCredentials createFederated(String sessionId)
		{
			return new UserCredentials(null, null, sessionId);
		}

		private UserCredentials(String hamiltonLogin, String hamiltonPassword, String sessionId)
		{
			this.name = hamiltonLogin;
			this.pass=  hamiltonPassword;
			this.sessionId = sessionId;
		}

		public String getHamiltonLogin()
		{
			return name;
		}

		public String getHamiltonPassword()
		{
			return pass;
		}
		
		public String getSessionId()
		{
			return sessionId;
		}

		public boolean setHamiltonLogin(String hamiltonLogin) {
			// Reports whether the login actually changed, treating null as a value: null to 'a' or
			// 'a' to null gives true, 'a' to 'a' or null to null gives false.
			boolean loginHasBeenChanged = hamiltonLogin == null && this.name != null
									|| hamiltonLogin != null && !hamiltonLogin.equals(this.name);
			this.name = hamiltonLogin;
			return loginHasBeenChanged;
		}

		public void setHamiltonPassword(String hamiltonPassword) {
			this.pass = hamiltonPassword;
		}

		public void setSessionId(String sessionId) {
			this.sessionId = sessionId;
		}

	}
}
