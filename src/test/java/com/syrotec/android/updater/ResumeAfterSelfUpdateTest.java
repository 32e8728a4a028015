/*
 * Runs one update from the main screen, then acts out the system replacing the app: the packages
 * screen is destroyed without finishing, the service is stopped and a package-replaced broadcast
 * is sent. The app must then restart its main screen in a fresh task. That relaunched screen must
 * open the packages screen by itself. The second run must install the package added in between and
 * sign in with the first run's login.
 */
package com.syrotec.android.updater;

import static com.syrotec.android.updater.UpdateServer.action;
import static com.syrotec.android.updater.UpdateServer.packageXml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.syrotec.android.updater.permissions.PermissionsActivity;
import com.syrotec.android.updater.service.UpdaterServiceStarter;
import com.syrotec.android.updater.ui.activity.MainActivity;
import com.syrotec.android.updater.ui.activity.PackagesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The updater relaunches itself after it was replaced and goes on with the update. */
@RunWith(RobolectricTestRunner.class)
public class ResumeAfterSelfUpdateTest {
    @Test
    public void replacedUpdaterRelaunchesAndResumesIncrementally() throws Exception {
        UpdateServer server = new UpdateServer();
        // The first package only copies one.txt into SharedData, so the first run has something to
        // install.
        server.add("android", "A1.zip", "_package.xml", packageXml(action("Copy", "one.txt", "SharedData")), "one.txt", "1");
        MainActivity main = Host.startConfigured(server.baseUrl());
        ActivityController<PackagesActivity> packages = Updates.start(main, R.id.normalUpdateButton, "demo", "secret");
        Updates.awaitOutcome(packages.get());
        // The system replaces the updater while its packages screen shows: the process ends, the screen
        // without finishing, and its service with it.
        packages.pause().stop().destroy();
        main.getApplication().stopService(new Intent(main, UpdaterServiceStarter.class));
        // Added only after the first run, so the resumed run finds a package it has not installed
        // yet.
        server.add("android", "A2.zip", "_package.xml", packageXml(action("Copy", "two.txt", "SharedData")), "two.txt", "2");
        Application app = main.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        Host.idle();

        // CLEAR_TASK shows the relaunch starts a new task rather than stacking on the old screens.
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        MainActivity relaunched = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        Host.runForResult(relaunched, PermissionsActivity.class);
        // No button is pressed here: the relaunched main screen starts the packages screen for
        // result on its own.
        ActivityController<PackagesActivity> resumed = Updates.openPackagesScreen(relaunched);

        // The screen gets no extras, so the login found in the last request below does not reach
        // it through the relaunch intent.
        assertNull(resumed.getIntent().getExtras());
        assertEquals("The update finished successfully.", Updates.awaitOutcome(resumed.get()));
        assertTrue(Host.externalStorage("AFS/SharedData/two.txt").isFile());
        assertTrue(server.requests.get(server.requests.size() - 1).contains("<login>demo</login>"));
    }
}
