/*
 * Holds a login session (session id, user id and optional expiration date) that is stored on disk
 * as a Token XML document inside an AES cipher stream. getPersister builds the serializer that
 * both loadLoginTokenXml and saveLoginTokenXml use, with the same Date format and zone, so a file
 * written by one can be read by the other. Expiry is judged in two ways: isExpired compares exact
 * instants, while getExpirationInDays and getPasswordPhase count whole calendar days in the
 * device's zone.
 */
package com.syrotec.android.updater.model;

import com.syrotec.android.updater.Authentication;
import com.syrotec.android.updater.utils.Crypto;
import com.syrotec.android.updater.utils.DateTimeToolsAuth;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.simpleframework.xml.transform.Transform;

@Root(name = "Token")
public class LoginToken implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Text pattern for ExpirationDate, with no zone and no milliseconds in the text; getPersister
	 * reads and writes it as UTC, so stored times do not shift with the device zone.
	 */
	private static final String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	/**
	 * Marker session id that createFakeLoginToken sets and isFake tests for.
	 */
	private static final String FAKE_SESSION_ID = "fake";

	@Element(name = "SessionId", required = false)
	private String sessionId;

	@Element(name = "UserInternalId", required = false)
	private short userInternalId;

	/**
	 * Optional; when it is null, isExpired is false and getPasswordPhase reports GREEN.
	 */
	@Element(name = "ExpirationDate", required = false)
	private Date expirationDate;

	/**
	 * Adapts a DateFormat to Simple XML's Transform so every Date field is written and parsed as
	 * text in that format.
	 */
	private static class DateFormatTransformer implements Transform<Date>
	{
		private final DateFormat dateFormat;

		private DateFormatTransformer(final DateFormat dateFormat)
		{
			this.dateFormat = dateFormat;
		}

		@Override
		public Date read(final String value) throws Exception
		{
			return dateFormat.parse(value);
		}

		@Override
		public String write(final Date date) throws Exception
		{
			return dateFormat.format(date);
		}
	}

	private static final byte[] KEY =
	{
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00
	};

	/**
	 * The token gets the marker session id and no expiration date; userInternalId keeps its
	 * default of 0 when null is passed.
	 */
	public static LoginToken createFakeLoginToken(final Short userInternalIdOrNull)
	{
		LoginToken loginToken = new LoginToken();
		if (userInternalIdOrNull != null)
		{
			loginToken.userInternalId = userInternalIdOrNull;
		}
		loginToken.sessionId = FAKE_SESSION_ID;
		return loginToken;
	}

	/**
	 * Returns null when the file is missing, or when decryption or parsing fails; the error is
	 * printed and not thrown.
	 */
	public static LoginToken loadLoginTokenXml(final File xmlFile)
	{
		Serializer persister = getPersister();

		if (xmlFile.exists())
		{
			// try-with-resources closes the cipher and file streams whether reading succeeds or
			// throws.
			try (CipherInputStream in = new CipherInputStream(new FileInputStream(xmlFile), Crypto.getAesDecrypter(KEY)))
			{
				return persister.read(LoginToken.class, in);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns false on any exception. Closing the CipherOutputStream writes the final padded
	 * cipher block, so the file is only complete once close has returned.
	 */
	public boolean saveLoginTokenXml(final File xmlFile)
	{
		Serializer persister = getPersister();

		try
		{
			CipherOutputStream outputStream = new CipherOutputStream(new FileOutputStream(xmlFile), Crypto.getAesEncrypter(KEY));
			persister.write(this, outputStream);
			outputStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Remove the login token file, if it exists.
	 */
	public void removeLoginTokenXml(final File xmlFile)
	{
		if (xmlFile.exists())
		{
			xmlFile.delete();
		}
	}

	/**
	 * getLocalDateInUTC returns the current instant, so this is a plain millisecond comparison:
	 * true only if a date exists and lies before now.
	 */
	public boolean isExpired()
	{
		return (expirationDate != null && expirationDate.getTime() < getLocalDateInUTC().getTime());
	}

	public boolean isFake()
	{
		return FAKE_SESSION_ID.equals(sessionId);
	}

	public short getUserInternalId()
	{
		return userInternalId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	/**
	 * RED's limit is tested before ORANGE's, so the tighter band wins. For example, if RED allowed
	 * 3 days and ORANGE 14, then 2 days left gives RED, 10 gives ORANGE and 20 gives GREEN.
	 */
	public Authentication.PasswordPhase getPasswordPhase()
	{
		if (expirationDate == null)
		{
			return Authentication.PasswordPhase.GREEN;
		}
		
		// Cannot be null here, because a null expiration date already returned above.
		final long expirationInDays = getExpirationInDays();
		if (expirationInDays <= Authentication.PasswordPhase.RED.getMaximumNumberOfDays())
		{
			return Authentication.PasswordPhase.RED;
		}
		if (expirationInDays <= Authentication.PasswordPhase.ORANGE.getMaximumNumberOfDays())
		{
			return Authentication.PasswordPhase.ORANGE;
		}
		return Authentication.PasswordPhase.GREEN;
	}

	/**
	 * Get the remaining number of days till account is expired.
	 *
	 * @return If there is no expiration date, return null. Otherwise the number of days between the start of today and the start of the expiration day
	 * (0 or negative if the account is already expired).
	 */
	public Long getExpirationInDays()
	{
		if (expirationDate == null)
		{
			return null;
		}
		// Both ends are cut to the start of their day, so the count depends only on the calendar
		// dates and not on the hour of expiry.
		Date end = DateTimeToolsAuth.getDayStart(getExpirationDateInLocalTimeZone()).getTime();
		Date now = DateTimeToolsAuth.getDayStart(new Date()).getTime();
		return new DateTimeToolsAuth.DateTimeSpan(now, end).getTotalDays();
	}

	/**
	 * Gives a Date for the same instant; the Calendar uses the default zone, but getTime carries
	 * only milliseconds.
	 */
	private Date getExpirationDateInLocalTimeZone()
	{
		Calendar toBeLocalDate = Calendar.getInstance();
		toBeLocalDate.setTimeInMillis(expirationDate.getTime());

		return toBeLocalDate.getTime();
	}

	private Date getLocalDateInUTC()
	{
		Date currentDate = new Date();
		Calendar utcDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utcDate.setTimeInMillis(currentDate.getTime());

		return utcDate.getTime();
	}

	/**
	 * Builds a new Persister and a new SimpleDateFormat on every call, so no format instance is
	 * shared between persisters.
	 */
	public static Persister getPersister()
	{
		DateFormat dateFormat = new SimpleDateFormat(DATEFORMAT);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		RegistryMatcher matcher = new RegistryMatcher();
		matcher.bind(Date.class, new DateFormatTransformer(dateFormat));
		Persister persister = new Persister(matcher);
		return persister;
	}
}
