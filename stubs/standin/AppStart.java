package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syrotec.android.updater.Host;
import com.syrotec.android.updater.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches the app on a new Robolectric device as the launcher does (the manifest's
 * Application and LAUNCHER activity), with the stand-ins registered, and does the host's part up
 * to the main screen: the permission screen, the folder picker answered with AFS, and the address
 * typed if -Dupdater.baseUrl is given (otherwise the address screen stays). Prints the texts on the
 * screen and writes target/start-screen.png.
 *
 *   mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dupdater.baseUrl=http://127.0.0.1:8080]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		StorageDocumentsProvider.register();
		Context device = RuntimeEnvironment.getApplication();
		Intent launch = device.getPackageManager().getLaunchIntentForPackage(device.getPackageName());
		Activity main = Robolectric.buildActivity(activityClass(launch), launch).setup().get();

		Host.runForResult(main, activityClass(shadowOf(main).peekNextStartedActivityForResult().intent));
		ShadowDialog.getLatestDialog().findViewById(R.id.goToPickerButton).performClick();
		Host.pickFolder(main, "AFS");

		Activity screen = main;
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		if (started != null) {
			screen = Robolectric.buildActivity(activityClass(started.intent), started.intent).setup().get();
			String baseUrl = System.getProperty("updater.baseUrl");
			if (baseUrl != null) {
				((EditText) screen.findViewById(R.id.siteAddressEditText)).setText(baseUrl);
				screen.findViewById(R.id.continueButton).performClick();
				Host.idle();
				Host.handBack(main, started, screen);
				screen = main;
			}
		}

		Dialog dialog = ShadowDialog.getLatestDialog();
		View window = screen.getWindow().getDecorView();
		View dialogWindow = dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == screen
				? dialog.getWindow().getDecorView() : null;
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		printTexts(window);
		if (dialogWindow != null) {
			System.out.println("Dialog:");
			printTexts(dialogWindow);
		}

		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		window.draw(canvas);
		if (dialogWindow != null) {
			canvas.drawColor(0x99000000);
			canvas.translate((window.getWidth() - dialogWindow.getWidth()) / 2f, (window.getHeight() - dialogWindow.getHeight()) / 2f);
			dialogWindow.draw(canvas);
		}
		File png = new File("target/start-screen.png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
		return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			boolean empty = text.getText().length() == 0;
			if (!empty || text instanceof EditText) {
				System.out.println("  [" + view.getClass().getSimpleName() + "] "
						+ (empty ? "(empty)" : text.getText()) + (view.isEnabled() ? "" : " (disabled)"));
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
