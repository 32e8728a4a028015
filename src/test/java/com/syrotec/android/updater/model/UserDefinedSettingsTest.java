/*
 * Checks which server addresses UserDefinedSettings accepts. It also checks that cypher hides the
 * proxy password and that decypher restores it with the other fields unchanged.
 */
package com.syrotec.android.updater.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UserDefinedSettings, validity of the address and the proxy password's encryption. */
@RunWith(RobolectricTestRunner.class)
public class UserDefinedSettingsTest {
    /**
     * Only address and password vary; proxy name, alias and user are fixed.
     */
    private static UserDefinedSettings settings(String address, String password) {
        return new UserDefinedSettings(address, "proxy", password, "alias", "user");
    }

    @Test
    public void onlyHttpAndHttpsAddressesWithAHostAreValid() {
        assertTrue(settings("http://127.0.0.1:8080/", null).areValid());
        // The scheme is matched without regard to case.
        assertTrue(settings("HTTPS://updates.example.com/base/", null).areValid());
        assertFalse(settings("ftp://updates.example.com/", null).areValid());
        // Rejected for its empty host.
        assertFalse(settings("http:///path", null).areValid());
        // A space in the host makes the address invalid.
        assertFalse(settings("http://bad host/", null).areValid());
        assertFalse(settings(null, null).areValid());
    }

    @Test
    public void proxyPasswordIsEncryptedAndDecryptedBack() throws Exception {
        UserDefinedSettings cyphered = settings("http://127.0.0.1/", "s3cret").cypher();
        assertNotEquals("s3cret", cyphered.getProxyPassword());
        // The ciphertext does not contain the plain password anywhere.
        assertFalse(cyphered.getProxyPassword().contains("s3cret"));
        // Only the password is encrypted; the user name stays as is.
        assertEquals("proxy", cyphered.getProxyUsername());

        UserDefinedSettings plain = cyphered.decypher();
        assertEquals("s3cret", plain.getProxyPassword());
        assertEquals("http://127.0.0.1/", plain.getServerAddress());
        assertEquals("alias", plain.getCertificateAlias());
        // A null password stays null through both steps.
        assertNull(settings("http://127.0.0.1/", null).cypher().decypher().getProxyPassword());
    }
}
