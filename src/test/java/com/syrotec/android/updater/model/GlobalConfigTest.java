/*
 * Covers how GlobalConfig turns its language tag into a Locale and how createOrUpdateGlobalConfig
 * reports a config it cannot save.
 */
package com.syrotec.android.updater.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.syrotec.android.updater.Host;
import com.syrotec.android.updater.ui.activity.MainActivity;
import com.syrotec.android.updater.utils.ImporterFailException;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** The UI language tags, and the import failure that is not a validation error (others: GlobalConfigImportTest). */
@RunWith(RobolectricTestRunner.class)
public class GlobalConfigTest {
    @Test
    public void languageTagsGiveLocales() {
        GlobalConfig config = new GlobalConfig();
        // A new config maps to English.
        assertEquals(new Locale("en"), config.getLocaleFromLanguage());
        config.language = "pt-br";
        assertEquals(new Locale("pt", "BR"), config.getLocaleFromLanguage());
        config.language = "zh-Hant-TW";
        // A tag of three parts gives no locale.
        assertNull(config.getLocaleFromLanguage());
        config.language = "";
        // Nor does an empty tag.
        assertNull(config.getLocaleFromLanguage());
    }

    @Test
    public void configThatCannotBeSavedIsAnImportFailureNotAValidationError() throws Exception {
        MainActivity main = Host.startConfigured("http://127.0.0.1:8080");
        File file = new File(main.getCacheDir(), "config.xml");
        // A config with only a base URL, kept in the cache folder so it survives the next step.
        FileUtils.writeStringToFile(file, "<ConfigRoot><BaseURL>http://127.0.0.1/</BaseURL></ConfigRoot>", StandardCharsets.UTF_8);
        // Deleting the AFS folder leaves the config nowhere to be written.
        FileUtils.deleteDirectory(Host.externalStorage("AFS"));

        try {
            GlobalConfig.createOrUpdateGlobalConfig(Uri.fromFile(file), main);
            // Reached only if no exception was thrown.
            fail();
        } catch (ImporterFailException e) {
            // isValidationError being false separates a failed save from rejected content.
            assertFalse(e.isValidationError());
        }
    }
}
