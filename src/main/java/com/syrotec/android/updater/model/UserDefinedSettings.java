/*
 * Connection settings read from a ConnectionSettings XML element: server address, basic HTTP
 * credentials and a certificate alias, plus hamiltonUserName and hamiltonPassword, which stay in
 * memory only. areValid accepts only absolute http or https addresses that have a host.
 * clearAlias, cypher and decypher each return a new copy and leave this object unchanged. cypher
 * encrypts the basic-auth password with KEY and Base64-encodes it, and decypher reverses both
 * steps.
 */
package com.syrotec.android.updater.model;

import com.syrotec.android.updater.utils.Crypto;

import java.io.Serializable;
import java.net.URI;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;

/**
 * strict = false makes the reader skip XML elements that have no matching field.
 */
@Root(name = "ConnectionSettings", strict = false)
public class UserDefinedSettings implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final byte[] KEY = new byte[]
	{
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00
	};

	@Element(name = "ServerAddress")
	private String serverAddress;

	@Element(name = "BasicHttpAuthUsername", required = false)
	private String basicHttpAuthenticationUsername;

	@Element(name = "BasicHttpAuthPassword", required = false)
	private String basicHttpAuthenticationPassword;

	@Element(name = "CertificateAlias", required = false)
	private String certificateAlias;

	/**
	 * Excluded from XML, so these values are lost when settings are written and read back.
	 */
	@Transient
	private String hamiltonUserName;

	@Transient
	private String hamiltonPassword;

	public UserDefinedSettings() {}

	/**
	 * Copies every field except hamiltonPassword, which the five-argument constructor does not
	 * take, so a copy starts with it null.
	 */
	public UserDefinedSettings(final UserDefinedSettings userDefinedSettings)
	{
		this(userDefinedSettings.serverAddress, userDefinedSettings.basicHttpAuthenticationUsername, userDefinedSettings.basicHttpAuthenticationPassword, userDefinedSettings.certificateAlias, userDefinedSettings.hamiltonUserName);
	}

	public UserDefinedSettings(final String serverAddress, final String basicHttpAuthenticationUsername, final String basicHttpAuthenticationPassword, final String certificateAlias, final String hamiltonUserName)
	{
		this.serverAddress = serverAddress;
		this.basicHttpAuthenticationUsername = basicHttpAuthenticationUsername;
		this.basicHttpAuthenticationPassword = basicHttpAuthenticationPassword;
		this.certificateAlias = certificateAlias;
		this.hamiltonUserName = hamiltonUserName;
	}

	/**
	 * URI.create throws on a malformed or null address, and the catch below reports that as
	 * invalid. A relative address, one without a host, or one with another scheme such as ftp also
	 * returns false.
	 */
	public boolean areValid()
	{
		boolean connectionSettingsAreValid = false;

		try
		{
			URI uri = URI.create(serverAddress);
			if (uri.getHost() != null)
			{
				if ("http".equalsIgnoreCase(uri.getScheme()) ||
					"https".equalsIgnoreCase(uri.getScheme()))
				{
					connectionSettingsAreValid = true;
				}
			}
		}
		catch (Exception e)
		{
			// Invalid.
		}

		return connectionSettingsAreValid;
	}

	/**
	 * Returns whether the value changed, treating two nulls as equal.
	 */
	public boolean setHamiltonUserName(final String hamiltonUserName)
	{
		boolean hamiltonUserNameChanged = (hamiltonUserName == null && this.hamiltonUserName != null) || (hamiltonUserName != null && !hamiltonUserName.equals(this.hamiltonUserName));
		this.hamiltonUserName = hamiltonUserName;
		return hamiltonUserNameChanged;
	}

	public void setHamiltonPassword(final String hamiltonPassword)
	{
		this.hamiltonPassword = hamiltonPassword;
	}

	public String getServerAddress()
	{
		return serverAddress;
	}

	public String getProxyUsername()
	{
		return basicHttpAuthenticationUsername;
	}

	public String getProxyPassword()
	{
		return basicHttpAuthenticationPassword;
	}

	public String getCertificateAlias()
	{
		return certificateAlias;
	}

	public String getHamiltonUserName()
	{
		return hamiltonUserName;
	}

	public String getHamiltonPassword()
	{
		return hamiltonPassword;
	}

	public UserDefinedSettings clearAlias()
	{
		UserDefinedSettings clearedSettings = new UserDefinedSettings(this);
		clearedSettings.certificateAlias = null;
		return clearedSettings;
	}
	
	/**
	 * Works on a copy so this object keeps the plain password; a null password stays null.
	 */
	public UserDefinedSettings cypher() throws Exception
	{
		UserDefinedSettings settings = new UserDefinedSettings(this);
		if (settings.basicHttpAuthenticationPassword != null)
		{
			settings.basicHttpAuthenticationPassword = Crypto.toBase64(Crypto.encryptUTF8String(KEY, settings.basicHttpAuthenticationPassword));
		}
		return settings;
	}

	/**
	 * Expects the Base64 text that cypher produced with the same KEY; decoding or decryption
	 * failures are thrown to the caller.
	 */
	public UserDefinedSettings decypher() throws Exception
	{
		UserDefinedSettings settings = new UserDefinedSettings(this);
		if (settings.basicHttpAuthenticationPassword != null)
		{
			settings.basicHttpAuthenticationPassword = Crypto.decryptToUTF8String(KEY, Crypto.fromBase64(settings.basicHttpAuthenticationPassword));
		}
		return settings;
	}

	@Override
	public String toString()
	{
		return	"Server address: " + serverAddress + ", " +
				"Proxy user name: " + basicHttpAuthenticationUsername + ", " +
				"Proxy password: " + basicHttpAuthenticationPassword + ", " +
				"Hamilton user name: " + hamiltonUserName + ", " +
				"Hamilton password: " + hamiltonPassword + ", " +
				"Certificate alias: " + certificateAlias + ", ";
	}
}
