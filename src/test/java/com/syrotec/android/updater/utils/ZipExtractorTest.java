/*
 * Builds small zips in a JUnit temporary folder and checks that ZipExtractor writes entries,
 * folders included, below the target folder. It also checks that extraction throws IOException for
 * entries whose path leads out of that folder.
 */
package com.syrotec.android.updater.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Extraction of a downloaded package into its folder. */
public class ZipExtractorTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** A zip of name, text pairs; a name ending in "/" is a folder. */
    private File zip(String... entries) throws IOException {
        File zip = folder.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Arguments come in name, text pairs, so an odd count makes entries[i + 1] run past
            // the array.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    @Test
    public void entriesLandInTheTargetWithTheirFolders() throws IOException {
        File target = new File(folder.getRoot(), "package");
        // The target folder does not exist yet, and "docs/" is an empty folder entry. Extract must
        // create both before docs/a.txt is written.
        new ZipExtractor().extract(zip("_package.xml", "<Package/>", "docs/", "", "docs/a.txt", "a"), target);

        assertEquals("<Package/>", FileUtils.readFileToString(new File(target, "_package.xml"), StandardCharsets.UTF_8));
        assertEquals("a", FileUtils.readFileToString(new File(target, "docs/a.txt"), StandardCharsets.UTF_8));
    }

    @Test
    public void entriesOutsideTheTargetAreRejected() throws IOException {
        File target = new File(folder.getRoot(), "package");
        File sibling = folder.newFolder("package2");
        // "../package2/evil.txt" points into a sibling whose name begins with "package". A check
        // that only compares path text prefixes would accept it, so the extractor must reject it
        // by whole folder names.
        for (String outside : new String[] {"../evil.txt", "../package2/evil.txt"}) {
            try {
                new ZipExtractor().extract(zip("ok.txt", "ok", outside, "evil"), target);
                fail(outside);
            } catch (IOException expected) {
            }
        }
        assertFalse(new File(folder.getRoot(), "evil.txt").exists());
        // Nothing may land outside the target, even though ok.txt comes first in each zip.
        assertEquals(0, sibling.list().length);
    }
}
