/*
 * Checks under Robolectric that ConnectionSettingsHelper saves an https base address and that
 * reading it back gives the same text. The app starts already configured with a local http
 * address.
 */
package com.syrotec.android.updater.utils;

import static org.junit.Assert.assertEquals;

import com.syrotec.android.updater.Host;
import com.syrotec.android.updater.model.ConnectionSettings;
import com.syrotec.android.updater.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The address rules of saved settings (empty and non-HTTP addresses: ServerAddressTest). */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSettingsHelperTest {
    @Test
    public void httpsAddressIsSavedAndAPresentTrailingSlashIsNotDoubled() {
        MainActivity main = Host.startConfigured("http://127.0.0.1:8080");
        ConnectionSettings settings = ConnectionSettings.loadUserDefinedSettings(main);
        settings.setBaseUrl("https://updates.example/site/");

        ConnectionSettingsHelper.saveUserDefinedSettings(main, settings);

        assertEquals("https://updates.example/site/", ConnectionSettings.loadUserDefinedSettings(main).getBaseUrl());
    }
}
