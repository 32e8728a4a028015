/*
 * Parks the calling thread until resumeAfterPackageScreen is called. Each wait creates a fresh
 * zero-permit semaphore, and resume releases one permit on whichever semaphore is current.
 */
package com.syrotec.android.updater.service.packageexecutor;

import android.util.Log;

import java.util.concurrent.Semaphore;

public class AndroidFePackageBlocker {
	private Semaphore waitForFinishSemaphore;
	
	public AndroidFePackageBlocker() {
	}
	
	public void waitUntilPackageScreenCloses() {
		waitForFinishSemaphore = new Semaphore(0);
		
		try {
			Log.d("AndroidFePackageBlocker", "semaphore acquired - stopping");
			// With zero permits, acquire blocks until a release arrives. An interrupt ends the
			// wait early and only prints the stack trace.
			waitForFinishSemaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void resumeAfterPackageScreen() {
		Log.d("AndroidFePackageBlocker", "resuming");
		
		// Before any wait has begun the field is null, and the resume is ignored.
		if (waitForFinishSemaphore != null) {
			waitForFinishSemaphore.release();

			Log.d("AndroidFeInstallPackageBlocker", "semaphore released - continuing");
		}
	}
}
