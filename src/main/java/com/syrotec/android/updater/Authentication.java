/*
 * Keeps one process-wide login state whose token is read from an XML file in the app's external
 * files directory. create builds the shared instance and loads the token. The static reset and
 * createFakeLogin act on that instance and do nothing before create has run. signOut deletes the
 * token file, reloads, then hands the activity to the injected SignoutExecutor. Every token getter
 * returns null, or reports expired, when no token is held.
 */
package com.syrotec.android.updater;

import android.app.Activity;
import android.content.Context;

import com.syrotec.android.updater.model.LoginToken;

import java.io.File;

public class Authentication {

	private static final String LOGIN_TOKEN_FILE_NAME = "loginToken";

	/**
	 * Set only by create; getInstance returns null until then.
	 */
	private static Authentication instance;
	private final SignoutExecutor signoutExecutor;

	private LoginToken loginToken;
	private final File loginTokenFilePath;

	public Authentication(Context context, SignoutExecutor signoutExecutor) {
		// getExternalFilesDir(null) must return a directory here, since its result is dereferenced
		// directly.
		this.loginTokenFilePath = new File(context.getExternalFilesDir(null).getAbsoluteFile() + "/" + LOGIN_TOKEN_FILE_NAME);
		this.signoutExecutor = signoutExecutor;
	}

	public static Authentication create(Context context, SignoutExecutor signoutExecutor) {
		instance = new Authentication(context, signoutExecutor);
		instance.loadLoginToken();
		return instance;
	}

	public static Authentication getInstance() {
		return instance;
	}

	public static void reset() {
		if (instance != null) {
			instance.loadLoginToken();
		}
	}

	public static void createFakeLogin(Short userInternalId) {
		if (instance != null) {
			instance.createFakeLoginToken(userInternalId);
		}
	}

	private void loadLoginToken() {
		this.loginToken = LoginToken.loadLoginTokenXml(this.loginTokenFilePath);
	}

	private void createFakeLoginToken(Short userInternalId) {
		this.loginToken = LoginToken.createFakeLoginToken(userInternalId);
	}

	public boolean isLoginTokenExisting() {
		return this.loginToken != null;
	}

	public void signOut(Activity activity) {
		removeLoginToken();
		signoutExecutor.signOut(activity);
	}

	private void removeLoginToken() {
		if (this.loginToken != null) {
			this.loginToken.removeLoginTokenXml(this.loginTokenFilePath);
		}
		// Reloads through the static reset, so the token is re-read into the shared instance from
		// the file that was just removed.
		reset();
	}

	public boolean isUserLogged() {
		return this.loginToken != null;
	}

	public LoginToken getLoginToken() {
		return this.loginToken;
	}

	public Short getUserInternalId() {
		return this.loginToken == null
				? null
				: this.loginToken.getUserInternalId();
	}

	public String getSessionId() {
		return this.loginToken == null
				? null
				: this.loginToken.getSessionId();
	}

	public boolean isTokenExpired() {
		// A missing token counts as expired.
		return this.loginToken == null || this.loginToken.isExpired();
	}

	public PasswordPhase getPasswordPhase() {
		return this.loginToken == null
				? null
				: this.loginToken.getPasswordPhase();
	}

	public Long getExpirationInDays() {
		return this.loginToken == null
				? null
				: this.loginToken.getExpirationInDays();
	}

	public File getLoginTokenFile() {
		return this.loginTokenFilePath;
	}
	public interface SignoutExecutor{
		void signOut(Activity activity);
	}
	public enum PasswordPhase {
		/**
		 * Each phase carries the day count returned by getMaximumNumberOfDays: 3, 10 and 11.
		 */
		RED(3), ORANGE(10), GREEN(11);

		private final int numberOfDays;

		PasswordPhase(int numberOfDays) {
			this.numberOfDays = numberOfDays;
		}

		public int getMaximumNumberOfDays() {
			return this.numberOfDays;
		}
	}
}
