/*
 * Plays the device's part; it is not a test. Under Robolectric, the host, it starts the
 * manifest's launcher as a device would, and builds and shows each activity that is started in
 * turn: the shell view (left with Play), the expansion-file downloader with its service started
 * and bound (left with back), and the game (tapped once). Each screen's visible texts are
 * printed, and a PNG of it is written under target/screens/. With the argument "obb" a main
 * expansion file is put in the device's storage first, as the store delivers it.
 */
package com.sylarix.device;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.sylarix.royalenvoy.StartActivity;
import com.sylarix.test.Obb;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class Device
{
	public static void main(String[] args)
	{
		// the sandbox loads this class anew, so the argument reaches it as a property
		System.setProperty("device.obb", String.valueOf(args.length > 0 && args[0].equals("obb")));
		Result result = JUnitCore.runClasses(Device.class);
		for (Failure failure : result.getFailures())
		{
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (Boolean.getBoolean("device.obb"))
		{
			Obb.put(app, Helpers.getExpansionAPKFileName(app, true, StartActivity.MAIN_EXPANSION_FILE.version),
					StartActivity.MAIN_EXPANSION_FILE.size);
		}

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity launcher = show(launch);
		Intent next;
		while ((next = shadowOf(launcher).getNextStartedActivity()) != null)
		{
			Activity activity = show(next);
			String name = activity.getClass().getSimpleName();
			if (activity.isFinishing())
			{
				System.out.println(name + " finished");
			}
			else if (name.equals("MainActivity"))
			{
				System.out.println("[tap Play]");
				activity.findViewById(activity.getResources().getIdentifier("sv_button", "id", app.getPackageName())).performClick();
			}
			else if (name.equals("GameActivity"))
			{
				System.out.println("[tap the game]");
				View game = activity.getWindow().getDecorView();
				game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, game.getWidth() / 2, game.getHeight() / 2, 0));
				game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, game.getWidth() / 2, game.getHeight() / 2, 0));
				// the engine's events run on the renderer's thread
				Thread.sleep(500);
			}
			else
			{
				System.out.println("[press back]");
				activity.onBackPressed();
			}
			if (!activity.isFinishing())
			{
				break;
			}
			// the activity's result goes back to the launcher, which asked for it
			shadowOf(launcher).receiveResult(next, Activity.RESULT_CANCELED, null);
		}
		System.out.println(launcher.isFinishing() ? "StartActivity finished" : "StartActivity still shown");
	}

	private Activity show(Intent intent) throws Exception
	{
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			startService(service);
		}
		controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
		idle(Duration.ofSeconds(1));
		Activity activity = controller.get();
		String name = activity.getClass().getSimpleName();
		System.out.println("== " + name);
		if (!activity.isFinishing())
		{
			View decor = activity.getWindow().getDecorView();
			printTexts(decor);
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File("target/screens/" + name + ".png");
			png.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(png))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen: " + png.getPath());
		}
		return activity;
	}

	/** Creates and starts the service, and hands its binder to those who bind to it. */
	private void startService(Intent intent) throws Exception
	{
		Class<? extends android.app.Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
		ServiceController<? extends android.app.Service> controller = Robolectric.buildService(cls, intent).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(RuntimeEnvironment.getApplication(), cls), new ComponentName(RuntimeEnvironment.getApplication(), cls),
				controller.get().onBind(intent));
		controller.startCommand(0, 1);
	}

	private static void idle(Duration duration)
	{
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	private static void printTexts(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println("  " + ((TextView) view).getText());
		}
		else if (view.getContentDescription() != null)
		{
			System.out.println("  [" + view.getContentDescription() + "]");
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
