/*
 * Checks copy and move into the AFS folder reached through the Storage Access Framework, using the
 * folder from Parts.afsFolder() and files staged in its internal temp folder. Destinations are
 * given relative to the AFS folder. A destination outside the folders it holds is refused with an
 * IOException, and nothing new is created under AFS.
 */
package com.syrotec.android.updater.service.afsfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.syrotec.android.updater.Host;
import com.syrotec.android.updater.Parts;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Copy and Move actions into the AFS folder through the Storage Access Framework. */
@RunWith(RobolectricTestRunner.class)
public class AfsFileNewCopyTest {
    private final AfsFile afsFile = Parts.afsFolder();

    private File extracted(String name, String text) throws IOException {
        File file = new File(afsFile.getInternalTempFolder(), name);
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        return file;
    }

    private static String read(String path) throws IOException {
        return FileUtils.readFileToString(Host.externalStorage(path), StandardCharsets.UTF_8);
    }

    @Test
    public void copyAndMoveReplaceTheFileOfThatNameWholly() throws IOException {
        // Both existing targets are longer than the new text, so reading exactly "new" and "moved"
        // shows each file was replaced wholly, with no old bytes left at the end.
        FileUtils.writeStringToFile(Host.externalStorage("AFS/SharedData/a.txt"), "old and longer", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(Host.externalStorage("AFS/Updater/b.txt"), "old and longer", StandardCharsets.UTF_8);
        File copied = extracted("a.txt", "new");
        File moved = extracted("b.txt", "moved");

        afsFile.copy(copied, "SharedData");
        afsFile.move(moved, "Updater");

        assertEquals("new", read("AFS/SharedData/a.txt"));
        assertEquals("moved", read("AFS/Updater/b.txt"));
        // A single entry starting with "b" shows the move left no renamed duplicate beside the
        // file it replaced.
        assertEquals(1, Host.externalStorage("AFS/Updater").list((dir, name) -> name.startsWith("b")).length);
        assertFalse(moved.exists());
    }

    @Test
    public void destinationOutsideTheAllowedFoldersIsRejected() throws IOException {
        File file = extracted("a.txt", "text");
        try {
            afsFile.copy(file, "Download");
            fail();
        } catch (IOException expected) {
        }
        // After the refused copy, AFS still holds only its three subfolders, so no Download folder
        // was made inside it.
        String[] afs = Host.externalStorage("AFS").list();
        Arrays.sort(afs);
        assertArrayEquals(new String[] {"GlobalCfg", "SharedData", "Updater"}, afs);
    }
}
