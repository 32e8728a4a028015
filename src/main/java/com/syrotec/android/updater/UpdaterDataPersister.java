/*
 * Keeps the updater's state in a private shared-preferences file so that it survives application
 * restarts. The state is the update type, the user credentials and a flag that marks whether an
 * update process ended. Each store method opens its own editor and commits it, so a write is saved
 * before the method returns. The restore methods supply defaults when a key was never written.
 */
package com.syrotec.android.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.syrotec.android.updater.UpdaterApplication.UserCredentials;
import com.syrotec.android.updater.model.UpdateType;

/**
 * Stores and restores updater service related values between application restarts.
 */
public class UpdaterDataPersister {

	/**
	 * Preference keys below are looked up in this file, so renaming it or a key makes values
	 * written earlier unreadable.
	 */
	private final String SHARED_PREFERENCES_FILE_NAME = "synchornizationSettings";

	private final String UPDATE_TYPE = "updateType";
	private final String UPDATER_PROCESS_ENDED_STATUS = "updaterProcessEndedStatus";
	private final String HAMILTON_USER_NAME = "hamiltonUserName";
	private final String HAMILTON_PASSWORD = "hamiltonPassword";

	private final SharedPreferences sharedPreferences;

	/**
	 * Stores and restores updater service related values between application restarts.
	 */
	public UpdaterDataPersister(Context context) {
		// MODE_PRIVATE limits access to this file to the calling application.
		this.sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
	}

	public void storeUpdateType(UpdateType updateType) {
		Editor editor = sharedPreferences.edit();
		editor.putString(UPDATE_TYPE, updateType.name());
		// commit() writes synchronously, so a restore call made straight after sees the new value.
		editor.commit();
	}

	public void storeUserCredentials(UserCredentials userCredentials) {
		Editor editor = sharedPreferences.edit();
		editor.putString(HAMILTON_USER_NAME, userCredentials.getHamiltonLogin());
		editor.putString(HAMILTON_PASSWORD, userCredentials.getHamiltonPassword());
		editor.commit();
	}

	public void storeUpdateProcessStarted() {
		Editor editor = sharedPreferences.edit();
		editor.putBoolean(UPDATER_PROCESS_ENDED_STATUS, false);
		editor.commit();
	}

	public void storeUpdateProcessEnded() {
		Editor editor = sharedPreferences.edit();
		editor.putBoolean(UPDATER_PROCESS_ENDED_STATUS, true);
		editor.commit();
	}

	/**
	 * Only the exact stored text "Full" maps to Full; a missing key (null) or any other text, for
	 * example "full", yields Incremental.
	 */
	public UpdateType restoreUpdateType() {
		String storedUpdateType = sharedPreferences.getString(UPDATE_TYPE, null);

		if ("Full".equals(storedUpdateType)) {
			return UpdateType.Full;
		}
		else {
			return UpdateType.Incremental;
		}
	}

	public UserCredentials restoreUserCredentials() {
		// Both values are null if storeUserCredentials was never called.
		final UserCredentials userCredentials = new UserCredentials(sharedPreferences.getString(HAMILTON_USER_NAME, null));
		userCredentials.setHamiltonPassword(sharedPreferences.getString(HAMILTON_PASSWORD, null));
		return userCredentials;
	}

	public boolean restoreUpdateProcessEndedStatus() {
		// Defaults to true, so a fresh install with no stored flag reads as "ended" rather than as
		// an interrupted process.
		return sharedPreferences.getBoolean(UPDATER_PROCESS_ENDED_STATUS, true);
	}
}
