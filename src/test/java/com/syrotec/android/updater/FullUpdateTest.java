/*
 * Checks that a full update applies every package again, even ones already installed. A normal
 * update first applies two packages, each copying one file into SharedData, and then one of the
 * copied files is deleted. The full update's confirmation keeps OK disabled until the warning word
 * is retyped with exactly the same case. The full update must then succeed, bring the deleted file
 * back and list both packages.
 */
package com.syrotec.android.updater;

import static com.syrotec.android.updater.UpdateServer.action;
import static com.syrotec.android.updater.UpdateServer.packageXml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.syrotec.android.updater.ui.activity.MainActivity;
import com.syrotec.android.updater.ui.activity.PackagesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The full update applies every package again. */
@RunWith(RobolectricTestRunner.class)
public class FullUpdateTest {
    @Test
    public void retypedConfirmationClearsTheRecordAndAppliesEveryPackage() throws Exception {
        UpdateServer server = new UpdateServer();
        server.add("android", "A1.zip", "_package.xml", packageXml(action("Copy", "one.txt", "SharedData")), "one.txt", "1");
        server.add("android", "A2.zip", "_package.xml", packageXml(action("Copy", "two.txt", "SharedData")), "two.txt", "2");
        MainActivity main = Host.startConfigured(server.baseUrl());
        ActivityController<PackagesActivity> packages = Updates.start(main, R.id.normalUpdateButton, "demo", "secret");
        Updates.awaitOutcome(packages.get());
        Updates.close(main, packages);
        // The delete must succeed, or the file would be there later whether or not the full update
        // copied it again.
        assertTrue(Host.externalStorage("AFS/SharedData/one.txt").delete());

        main.findViewById(R.id.fullUpdateButton).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        View ok = confirm.findViewById(R.id.fullUpdateOkButton);
        EditText retype = confirm.findViewById(R.id.fullUpdateRetypeEditText);
        // Lowercasing the warning word gives text that differs only in case, and OK stays
        // disabled, so the retyped word must match exactly.
        retype.setText(main.getString(R.string.screen__main__warningFullUpdateReinstall).toLowerCase());
        assertFalse(ok.isEnabled());
        retype.setText(main.getString(R.string.screen__main__warningFullUpdateReinstall));
        ok.performClick();
        packages = Updates.start(main, 0, null, "secret");

        assertEquals("The update finished successfully.", Updates.awaitOutcome(packages.get()));
        // The file deleted above is there again, so the package already installed was applied a
        // second time.
        assertTrue(Host.externalStorage("AFS/SharedData/one.txt").isFile());
        // The list shows both packages, not just the one whose file was deleted.
        assertEquals(2, packages.get().<android.widget.ListView>findViewById(android.R.id.list).getAdapter().getCount());
    }
}
