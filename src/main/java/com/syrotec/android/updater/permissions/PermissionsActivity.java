/*
 * Runs a permission request with no UI of its own on behalf of another activity and reports the
 * outcome as its activity result. Callers start it through checkPermissions with the permission
 * list. onCreate finishes at once with RESULT_OK when everything is granted or runtime permissions
 * do not apply; otherwise it asks the framework once and answers in onRequestPermissionsResult. On
 * Android 11 and later, external storage read and write are judged by a stored Storage Access
 * Framework tree URI. When only those remain, the activity finishes with the
 * BUNDLE_SAF_PERMISSIONS extra set so the caller can run that flow.
 */
package com.syrotec.android.updater.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;

import com.syrotec.android.updater.UpdaterApplication;

import java.util.ArrayList;

public class PermissionsActivity extends Activity
{
	private static final String BUNDLE_DIALOG_SHOWN = "BUNDLE_DIALOG_SHOWN";
	private static final String BUNDLE_PERMISSIONS = "BUNDLE_PERMISSIONS";
	public static final String BUNDLE_SAF_PERMISSIONS = "BUNDLE_SAF_PERMISSIONS";
	private static final int PERMISSIONS_REQUEST_CODE = 1;
	public static final int SCOPED_STORAGE_SAF_PERMISSION_REQUEST_CODE = 2;

	/**
	 * Set before the request is made and saved across recreation, so a rotation while the system
	 * dialog is showing does not trigger a second request.
	 */
	private boolean dialogShown = false;
	private String[] permissions = new String[0];

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
		{
			dialogShown = savedInstanceState.getBoolean(BUNDLE_DIALOG_SHOWN, false);
			// Restored state wins over the launch intent. If neither supplies a list, the
			// permissions count as granted and the activity finishes with RESULT_OK.
			permissions = savedInstanceState.getStringArray(BUNDLE_PERMISSIONS);
		}
		else if (getIntent().getExtras() != null)
			permissions = getIntent().getExtras().getStringArray(BUNDLE_PERMISSIONS);

		if (Build.VERSION.SDK_INT >= UpdaterApplication.FIRST_ANDROID_VERSION_WHICH_USES_RUNTIME_PERMISSIONS
			&& !arePermissionsGranted(this, permissions))
		{
			if (!dialogShown)
			{
				dialogShown = true;
				if (arePermissionsGranted(this, permissions))
					finishSuccess();
				else
					requestPermissions(this, permissions);
			}
		}
		else
		{
			finishSuccess();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean(BUNDLE_DIALOG_SHOWN, dialogShown);
		outState.putStringArray(BUNDLE_PERMISSIONS, permissions);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		if (requestCode == PERMISSIONS_REQUEST_CODE)
		{
			if (verifyPermissions(grantResults))
				finishSuccess();
			else
				finishFailed();
		}
	}

	private void finishSuccess()
	{
		finishSuccess(null);
	}

	private void finishSuccess(Intent intent)
	{
		setResult(Activity.RESULT_OK, intent);
		finish();
		// Suppresses the exit animation so the invisible activity does not flash on screen.
		overridePendingTransition(0, 0);
	}

	private void finishFailed()
	{
		setResult(Activity.RESULT_CANCELED);
		finish();
		overridePendingTransition(0, 0);
	}

	private boolean verifyPermissions(int[] grantResults)
	{
		// An empty result array, which the framework delivers when the request is interrupted,
		// counts as denial.
		if (grantResults.length < 1)
			return false;

		for (int result : grantResults)
			if (result != PackageManager.PERMISSION_GRANTED)
				return false;

		return true;
	}

	/**
	 * Example: WRITE_EXTERNAL_STORAGE on API 29 returns false and goes through the normal
	 * framework request; on API 30 it returns true.
	 */
	private static boolean isScopedStoragePermission(String permission)
	{
		boolean isScopedStoragePermission = permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)
										|| permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boolean isAtLeastAndroid11 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;

		return isScopedStoragePermission && isAtLeastAndroid11;
	}

	public static void checkPermissions(Activity activity, int requestCode, String... permissions)
	{
		Intent intent = new Intent(activity, PermissionsActivity.class);
		intent.putExtra(PermissionsActivity.BUNDLE_PERMISSIONS, permissions);
		activity.startActivityForResult(intent, requestCode);
		activity.overridePendingTransition(0, 0);
	}

	public static boolean arePermissionsGranted(Activity activity, @Nullable String[] permissions)
	{
		if (permissions == null)
			return true;

		for (String permission : permissions)
		{
			if (isScopedStoragePermission(permission))
			{
				UpdaterApplication app = (UpdaterApplication)activity.getApplication();
				// Storage access counts as present only when a tree URI was stored and the
				// document tree it names still exists.
				String externalStorageUriString = app.restoreExternalStorageContentUri();

				if (externalStorageUriString == null || externalStorageUriString.isEmpty())
					return false;

				Uri externalStorageUri = Uri.parse(externalStorageUriString);
				DocumentFile externalStorageTree = DocumentFile.fromTreeUri(activity, externalStorageUri);

				if (externalStorageTree != null && !externalStorageTree.exists())
					return false;
			}
			else
			{
				if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
					return false;
			}
		}

		return true;
	}

	/**
	 * Splits the list so that framework permissions are requested first, with
	 * PERMISSIONS_REQUEST_CODE. The activity finishes with the SAF extra only when no framework
	 * request is needed and storage permissions exist. A framework result later ends the activity
	 * without that extra.
	 */
	public void requestPermissions(final Activity activity, @Nullable String[] permissions)
	{
		if (permissions == null)
			return;

		ArrayList<String> framework = new ArrayList<>();
		boolean scopedStoragePermissionsExist = false;

		for (String permission : permissions)
		{
			if (isScopedStoragePermission(permission))
				scopedStoragePermissionsExist = true;
			else
				framework.add(permission);
		}

		if (!framework.isEmpty() && !arePermissionsGranted(activity, framework.toArray(new String[0])))
			ActivityCompat.requestPermissions(activity, framework.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
		else if (scopedStoragePermissionsExist)
		{
			Intent intent = new Intent();
			intent.putExtra(BUNDLE_SAF_PERMISSIONS, true);

			finishSuccess(intent);
		}
	}

}
