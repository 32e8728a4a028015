/*
 * Checks which picked document tree AfsFileNew accepts for a given folder instruction. A tree
 * passes only when it sits at the top of storage and carries the name the instruction asks for, so
 * a folder of the right name nested in Documents is refused.
 */
package com.syrotec.android.updater.service.afsfile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrotec.android.updater.service.afsfile.AfsFileCommon.AfsFolderInstruction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StorageDocumentsProvider;

/** Which picked folder is accepted (AFS and a folder of another name: StorageAccessTest). */
@RunWith(RobolectricTestRunner.class)
public class AfsFileNewTest {
    @Test
    public void onlyTheInstructedFolderAtTheTopOfStorageIsExpected() {
        assertTrue(expected("Syrotec", AfsFolderInstruction.SELECT_FOLDER_SYROTEC));
        assertFalse(expected("AFS", AfsFolderInstruction.SELECT_FOLDER_SYROTEC));
        assertFalse(expected("Syrotec", AfsFolderInstruction.SELECT_FOLDER_AFS));
        assertTrue(expected("AFS", AfsFolderInstruction.SELECT_FOLDER_AFS));
        // Even with the matching instruction, an AFS folder below Documents is not accepted.
        assertFalse(expected("Documents/AFS", AfsFolderInstruction.SELECT_FOLDER_AFS));
    }

    private static boolean expected(String path, AfsFolderInstruction instruction) {
        return AfsFileNew.isTheFolderExpected(StorageDocumentsProvider.treeUri(path), instruction);
    }
}
