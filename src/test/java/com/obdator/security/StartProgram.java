package com.obdator.security;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * The start (README): runs the program as Android would, under Robolectric: the manifest's
 * application, then the activity the manifest names MAIN/LAUNCHER, followed through the screens
 * it hands over to, with the licence server and portal stand-ins on loopback. Prints the texts
 * of the first screen that stays and writes its picture to target/start-screen.png.
 * Run: mvn -B -o test -Dtest=StartProgram
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartProgram
{
	/** The launcher intent, resolved from the manifest as the home screen would. */
	static Intent launcherIntent(Application app)
	{
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		ResolveInfo launcher = found.get(0);
		return main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * Starts the intent's activity; while the shown activity finishes and starts another, the
	 * next one is started in turn. Returns the one that stays.
	 */
	@SuppressWarnings("unchecked")
	static Activity follow(Intent intent) throws Exception
	{
		Activity activity = null;
		for (int i = 0; i < 10 && intent != null; i++) {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			activity = controller.get();
			// lets its background work (such as the check for another installed edition) finish
			for (int wait = 0; wait < 60 && !(activity.isFinishing() && shadowOf(activity).peekNextStartedActivity() != null); wait++) {
				shadowOf(android.os.Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (!activity.isFinishing() || next == null || next.getComponent() == null)
				break;
			intent = next;
		}
		return activity;
	}

	static void texts(View view, List<String> out)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0)
				out.add(text.toString().trim());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				texts(group.getChildAt(i), out);
		}
	}

	static void screenshot(Activity activity, File file) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		LicenseServer licenceServer = new LicenseServer();
		PortalServer portalServer = new PortalServer();
		try {
			AppPreferences.setStringPreference(app, AppPreferences.PREF_LICENSE_SERVER_HOST, licenceServer.host());
			portalServer.connect(app);

			Activity screen = follow(launcherIntent(app));
			assertNotNull(screen);

			List<String> shown = new ArrayList<String>();
			texts(screen.getWindow().getDecorView(), shown);
			System.out.println("Application: " + app.getClass().getName());
			System.out.println("Screen: " + screen.getClass().getName() + " - " + screen.getTitle());
			for (String text : shown)
				System.out.println("  " + text);
			File png = new File("target/start-screen.png");
			screenshot(screen, png);
			System.out.println("Screenshot: " + png.getAbsolutePath());
		} finally {
			portalServer.stop();
			licenceServer.stop();
		}
	}
}
