/*
 * Covers two ways the server refuses the user. With a wrong password the packages screen reports
 * no outcome and finishes with RESULT_BAD_CREDENTIALS, and handing that result back to main
 * reopens the login dialog with its unauthorized text visible. With the right password but a 401
 * answer to the package list, the packages screen instead shows the HTTP unauthorized error.
 */
package com.syrotec.android.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.syrotec.android.updater.ui.activity.MainActivity;
import com.syrotec.android.updater.ui.activity.PackagesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.mockwebserver.MockResponse;

/** Credentials the server rejects. */
@RunWith(RobolectricTestRunner.class)
public class RejectedCredentialsTest {
    @Test
    public void rejectedLoginClosesThePackagesScreenAndAsksAgain() throws Exception {
        UpdateServer server = new UpdateServer();
        MainActivity main = Host.startConfigured(server.baseUrl());
        ActivityController<PackagesActivity> packages = Updates.start(main, R.id.normalUpdateButton, "demo", "wrong");

        // No outcome message is shown: the screen finishes with the bad-credentials result
        // instead.
        assertNull(Updates.awaitOutcome(packages.get()));
        assertEquals(PackagesActivity.RESULT_BAD_CREDENTIALS, org.robolectric.Shadows.shadowOf(packages.get()).getResultCode());
        // handBack uses only the record's intent, so request code 3 and the null options never
        // reach main; the packages screen's own intent stands in for the started one.
        Host.handBack(main, new org.robolectric.shadows.ShadowActivity.IntentForResult(packages.getIntent(), 3, null), packages.get());
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, again.findViewById(R.id.updaterIsUnauthorizedTextView).getVisibility());
        assertTrue(again.isShowing());
    }

    @Test
    public void anotherUnauthorizedAnswerGetsItsDialog() throws Exception {
        UpdateServer server = new UpdateServer();
        // The failure applies only to the package list request, so the login succeeds and the
        // listing is answered with 401.
        server.failures.put("PackageList", new MockResponse().setResponseCode(401));
        MainActivity main = Host.startConfigured(server.baseUrl());
        ActivityController<PackagesActivity> packages = Updates.start(main, R.id.normalUpdateButton, "demo", "secret");

        assertEquals(main.getString(R.string.screen__packages__errorDialogFetchingPackagesInfoHttpUnauthorizedException),
                Updates.awaitOutcome(packages.get()));
    }
}
