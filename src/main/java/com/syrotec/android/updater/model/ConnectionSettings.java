/*
 * Holds the connection settings, which are split between two stores. The proxy user name, proxy
 * password and certificate alias are written as XML to the connection settings file, and the
 * password is encrypted and Base64-encoded first. The base URL and federated-login flag are marked
 * transient and are kept in GlobalConfig instead. The save and load methods touch both stores, so
 * a load after a save returns the combined values.
 */
package com.syrotec.android.updater.model;

import android.content.Context;

import com.syrotec.android.updater.UpdaterApplication;
import com.syrotec.android.updater.service.afsfile.AfsFileCommon;
import com.syrotec.android.updater.utils.Crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;


import org.simpleframework.xml.Element;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.Transient;
import org.simpleframework.xml.core.Persister;

public class ConnectionSettings implements Serializable {

	private static final long serialVersionUID = 1l;

    /**
     * Fixed key passed to Crypto by both cypher and decypher; changing it makes earlier saved
     * passwords undecryptable.
     */
    private static final byte KEY[] = { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f };
	
	/**
	 * Excluded from the XML; saveUserDefinedSettings writes it to GlobalConfig and
	 * loadUserDefinedSettings reads it back from there.
	 */
	@Transient
	private String baseUrl;
	@Element(name = "BasicHttpAuthUsername", required = false)
	private String proxyServerUserName;
	@Element(name = "BasicHttpAuthPassword", required = false)
	private String proxyServerPass;
	@Transient
	private String federatedLogin;
	@Element(name = "CertificateAlias", required = false)
	private String certificateAlias;

	public ConnectionSettings() {}

	public ConnectionSettings(ConnectionSettings object) {
		// federatedLogin is not copied, so the copy holds null for it.
		this(object.baseUrl, object.proxyServerUserName, object.proxyServerPass, object.certificateAlias);
	}

	public ConnectionSettings(String baseUrl, String proxyServerUserName, String proxyServerPass, String certificateAlias) {
		this.baseUrl = baseUrl;
		this.proxyServerUserName = proxyServerUserName;
		this.proxyServerPass = proxyServerPass;
		this.certificateAlias = certificateAlias;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getProxyServerUserName() {
		return proxyServerUserName;
	}

	public void setProxyServerUserName(String proxyServerUserName) {
		this.proxyServerUserName = proxyServerUserName;
	}

	public String getProxyServerPass() {
		return proxyServerPass;
	}

	public void setProxyServerPass(String proxyServerPass) {
		this.proxyServerPass = proxyServerPass;
	}

	public String getFederatedLogin() {
		return federatedLogin;
	}

	public void setFederatedLogin(boolean isOn) {
		// Stores the text "ON" or "OFF" rather than the boolean.
		this.federatedLogin = isOn ? GlobalConfig.FEDERATED_LOGIN_ON : GlobalConfig.FEDERATED_LOGIN_OFF;
	}

	public boolean isFederatedLoginOn() {
		// Upper-cases before comparing, so a stored "on" also counts as on; null gives false.
		return federatedLogin != null && federatedLogin.toUpperCase().equals(GlobalConfig.FEDERATED_LOGIN_ON);
	}

	public String getCertificateAlias() {
		return certificateAlias;
	}

	public void setCertificateAlias(String certificateAlias) {
		this.certificateAlias = certificateAlias;
	}

	public void clearCertificateAlias() {
		setCertificateAlias(null);
	}

	public ConnectionSettings cypher() throws Exception {
		// Works on a copy so the caller's object keeps the plain password.
		ConnectionSettings cypheredConnectionSettings = new ConnectionSettings(this);

		// A null password stays null; otherwise the UTF-8 text is encrypted and then
		// Base64-encoded.
		if (cypheredConnectionSettings.proxyServerPass != null)
			cypheredConnectionSettings.proxyServerPass = Crypto.toBase64(Crypto.encryptUTF8String(KEY, cypheredConnectionSettings.proxyServerPass));

		return cypheredConnectionSettings;
	}

	public ConnectionSettings decypher() throws Exception {
		ConnectionSettings decypheredConnectionSettings = new ConnectionSettings(this);

		if (decypheredConnectionSettings.proxyServerPass != null) {

			// Reverses cypher: Base64-decode first, then decrypt; Crypto's exception propagates if
			// the stored text was not produced by cypher.
			decypheredConnectionSettings.proxyServerPass = Crypto.decryptToUTF8String(KEY, Crypto.fromBase64(decypheredConnectionSettings.proxyServerPass));
		}

		return decypheredConnectionSettings;
	}

	public static void saveUserDefinedSettings(Context context, ConnectionSettings connectionSettings) throws Exception {
		Serializer serializer = new Persister();
		UpdaterApplication updaterApplication = (UpdaterApplication) context.getApplicationContext();

		// Encrypts the settings first, then writes the XML, then updates GlobalConfig, so the XML
		// is already written if the GlobalConfig step throws.
		ConnectionSettings cypheredConnectionSettings = connectionSettings.cypher();

		OutputStream out = updaterApplication.getAfsFile().getOutputStream(AfsFileCommon.AfsFileType.CONNECTION_SETTINGS_FILE);

		serializer.write(cypheredConnectionSettings, out);

		out.close();

		GlobalConfig gc = GlobalConfig.loadGlobalConfig(context);
		// Without an existing config a new one is made, keeping its default language and
		// federated-login values.
		if (gc == null) {
			gc = new GlobalConfig();
		}
		gc.baseURL = connectionSettings.getBaseUrl();
		// Read from the original object, because the encrypted copy has no federatedLogin.
		gc.federatedLogin = connectionSettings.getFederatedLogin();
		GlobalConfig.saveConfig(context, gc);
	}

	public static ConnectionSettings loadUserDefinedSettings(Context context) {
		Serializer serializer = new Persister();
		UpdaterApplication updaterApplication = (UpdaterApplication) context.getApplicationContext();

		ConnectionSettings connectionSettings;
		InputStream in = null;

		try {
			in = updaterApplication.getAfsFile().getInputStream(AfsFileCommon.AfsFileType.CONNECTION_SETTINGS_FILE);
			// strict=false lets unknown XML elements pass without failing the read.
			connectionSettings = serializer.read(ConnectionSettings.class, in, false).decypher();
		}
		catch (Exception e) {
			// Any failure, whether a missing file, bad XML or a failed decryption, gives empty
			// settings instead of throwing.
			connectionSettings = new ConnectionSettings();
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		GlobalConfig gc = GlobalConfig.loadGlobalConfig(context);
		// When GlobalConfig exists, it supplies the base URL and federated-login value, replacing
		// whatever the file gave.
		if (gc != null) {
			connectionSettings.baseUrl = gc.getBaseUrl();
			connectionSettings.federatedLogin = gc.getFederatedLogin();
		}
		return connectionSettings;
	}

}
