/*
 * Logs each broadcast it receives and, when it is ACTION_MY_PACKAGE_REPLACED, restarts the app by
 * launching its launch activity in a cleared task.
 */
package com.syrotec.android.updater;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/*
 * Broadcast receiver którego jedynym celem jest uruchomienie
 * aplikacji po jej aktualizacji.
 */
public class PackageReplacedBroadcastReceiver extends BroadcastReceiver {

	@SuppressLint("LongLogTag")
	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.i(PackageReplacedBroadcastReceiver.class.getSimpleName(),
				(intent != null) && (intent.getDataString() != null) ? intent.getDataString() : "no intent or data");

		if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
			Intent updaterActivity = context.getPackageManager().getLaunchIntentForPackage(UpdaterApplication.PACKAGE_NAME);
			// Clears only the package restriction; the launch component stays, and addFlags keeps
			// the new-task flag the launch intent already carries, which starting an activity from
			// a receiver context needs.
			updaterActivity.setPackage(null);
			// czyści istniejące zadanie i uruchamia aplikację od nowa
			updaterActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(updaterActivity);
		}
	}
}
