/*
 * Tests ConnectionSettings in two ways. One is a direct round trip of the proxy password through
 * cypher and decypher. The other loads a connectionSettings.xml whose password is not encrypted,
 * which must be discarded as a whole in favour of defaults that take their address from
 * GlobalCfg.xml.
 */
package com.syrotec.android.updater.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.syrotec.android.updater.Host;
import com.syrotec.android.updater.ui.activity.MainActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The proxy password's encryption, and the settings a file that cannot be read falls back to. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSettingsTest {
    @Test
    public void cypherEncryptsTheCopysPasswordAndDecypherRestoresIt() throws Exception {
        // A password with non-ASCII characters, so the round trip must keep them intact.
        ConnectionSettings plain = new ConnectionSettings("http://h/", "proxy", "pässwörd €", "client");

        ConnectionSettings cyphered = plain.cypher();

        assertNotEquals("pässwörd €", cyphered.getProxyServerPass());
        // The settings handed back to the main screen keep the plain password.
        assertEquals("pässwörd €", plain.getProxyServerPass());
        assertEquals("pässwörd €", cyphered.decypher().getProxyServerPass());
        // A null password stays null through both steps.
        assertNull(new ConnectionSettings("http://h/", "proxy", null, null).cypher().decypher().getProxyServerPass());
    }

    @Test
    public void undecryptableFileFallsBackToDefaultsWithTheGlobalConfigAddress() throws Exception {
        MainActivity main = Host.startConfigured("http://127.0.0.1:8080");
        // Overwrites the file written at setup with a password that cypher did not produce.
        FileUtils.writeStringToFile(Host.externalStorage("AFS/SharedData/connectionSettings.xml"),
                "<connectionSettings><BasicHttpAuthUsername>proxy</BasicHttpAuthUsername>"
                        + "<BasicHttpAuthPassword>not encrypted</BasicHttpAuthPassword></connectionSettings>",
                StandardCharsets.UTF_8);

        ConnectionSettings loaded = ConnectionSettings.loadUserDefinedSettings(main);

        // The user name is dropped too, not only the password.
        assertNull(loaded.getProxyServerUserName());
        assertNull(loaded.getProxyServerPass());
        // The address comes from GlobalCfg.xml, with its trailing slash.
        assertEquals("http://127.0.0.1:8080/", loaded.getBaseUrl());
    }
}
