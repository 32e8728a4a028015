/*
 * Checks that a login token is stored unreadable on disk and that the Authentication singleton
 * reads it back after reset, until sign-out. Checks too that expiry and password phase follow the
 * days left before the expiration date. Tokens are parsed from XML whose expiration is the current
 * time plus an offset.
 */
package com.syrotec.android.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrotec.android.updater.Authentication.PasswordPhase;
import com.syrotec.android.updater.model.LoginToken;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** The login token saved and loaded through Authentication, its expiry and password phase. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    /**
     * Typed long, so multiples such as 20 * DAY are computed in long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** The Token XML as the sign-in page hands it over, expiring at now + offset (UTC). */
    private static LoginToken token(long offsetMillis) throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String expiration = utc.format(new Date(System.currentTimeMillis() + offsetMillis));
        return LoginToken.getPersister().read(LoginToken.class, "<Token><SessionId>session-42</SessionId>"
                + "<UserInternalId>7</UserInternalId><ExpirationDate>" + expiration + "</ExpirationDate></Token>");
    }

    @Test
    public void tokenIsStoredEncryptedAndLoadedBackUntilSignOut() throws Exception {
        Authentication authentication = Authentication.getInstance();
        File file = authentication.getLoginTokenFile();
        // No token has been written yet, so no user counts as logged in.
        assertFalse(authentication.isUserLogged());

        assertTrue(token(20 * DAY).saveLoginTokenXml(file));
        String onDisk = FileUtils.readFileToString(file, StandardCharsets.ISO_8859_1);
        // Neither the session id nor the element name appears in the text; ISO-8859-1 maps every
        // byte, so reading arbitrary bytes cannot fail.
        assertFalse(onDisk.contains("session-42") || onDisk.contains("Token"));
        Authentication.reset();

        // After reset, the same instance reports the token saved to its file.
        assertTrue(authentication.isUserLogged());
        assertEquals("session-42", authentication.getSessionId());
        assertEquals(Short.valueOf((short) 7), authentication.getUserInternalId());
        assertFalse(authentication.isTokenExpired());
        // Seconds are cut off the expiration, so slightly under 20 days are left, yet the count is
        // 20.
        assertEquals(Long.valueOf(20), authentication.getExpirationInDays());
        assertEquals(PasswordPhase.GREEN, authentication.getPasswordPhase());

        // Sign-out deletes the file and leaves the instance logged out, with the token counted as
        // expired.
        authentication.signOut(null);
        assertFalse(file.exists());
        assertFalse(authentication.isUserLogged());
        assertTrue(authentication.isTokenExpired());
    }

    @Test
    public void expiryAndPasswordPhaseFollowTheDaysLeft() throws Exception {
        // As asserted: more than 10 days left gives GREEN, 4 to 10 gives ORANGE, and 3 or fewer
        // gives RED.
        assertEquals(PasswordPhase.GREEN, token(11 * DAY).getPasswordPhase());
        assertEquals(PasswordPhase.ORANGE, token(10 * DAY).getPasswordPhase());
        assertEquals(PasswordPhase.ORANGE, token(4 * DAY).getPasswordPhase());
        assertEquals(PasswordPhase.RED, token(3 * DAY).getPasswordPhase());
        assertEquals(Long.valueOf(3), token(3 * DAY).getExpirationInDays());

        // One minute away: not yet expired, but already RED.
        LoginToken laterToday = token(60 * 1000L);
        assertFalse(laterToday.isExpired());
        assertEquals(PasswordPhase.RED, laterToday.getPasswordPhase());
        LoginToken past = token(-60 * 60 * 1000L);
        assertTrue(past.isExpired());
        assertEquals(PasswordPhase.RED, past.getPasswordPhase());

        // Without ExpirationDate the token never expires, has no day count and stays GREEN.
        LoginToken noExpiry = LoginToken.getPersister().read(LoginToken.class, "<Token><SessionId>s</SessionId></Token>");
        assertFalse(noExpiry.isExpired());
        assertNull(noExpiry.getExpirationInDays());
        assertEquals(PasswordPhase.GREEN, noExpiry.getPasswordPhase());

        // A plain, empty Token file on disk logs no one in after reset.
        FileUtils.write(Authentication.getInstance().getLoginTokenFile(), "<Token/>", StandardCharsets.UTF_8);
        Authentication.reset();
        assertFalse(Authentication.getInstance().isUserLogged());
    }
}
