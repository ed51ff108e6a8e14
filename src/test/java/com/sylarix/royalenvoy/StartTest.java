/*
 * Robolectric tests of the launch path. StartActivity, launched from the package's launch intent
 * with storage mounted, first starts the shell view MainActivity with no gameActivity extra, and
 * Play finishes that shell. The tests then deliver the shell's result by hand; StartActivity
 * starts GameActivity on the main expansion file when it is present, and otherwise the downloader,
 * whose cancelled result ends StartActivity without starting anything else.
 */
package com.sylarix.royalenvoy;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.sylarix.downloader.google.Downloader;
import com.sylarix.downloader.google.DownloaderActivity;
import com.sylarix.shellview.MainActivity;
import com.sylarix.test.Obb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launcher, shell view, expansion check, game. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private Application app;
	private StartActivity start;
	/**
	 * The intent StartActivity used for the shell; each test passes it back to receiveResult as
	 * the shell's result.
	 */
	private Intent shell;

	@Before
	public void launch()
	{
		app = RuntimeEnvironment.getApplication();
		// External storage is marked mounted before launch, since the expansion file is looked up
		// there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start = Robolectric.buildActivity(StartActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		shell = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), shell.getComponent().getClassName());
		assertNull(shell.getStringExtra("gameActivity"));

		Activity shellView = Robolectric.buildActivity(MainActivity.class, shell).setup().get();
		// Only the shell's finishing is checked here; its result reaches StartActivity when each
		// test calls receiveResult.
		shellView.findViewById(com.sylarix.shellview.R.id.sv_button).performClick();
		assertTrue(shellView.isFinishing());
	}

	@Test
	public void afterPlayTheGameStartsOnTheMainExpansionFile() throws Exception
	{
		// The name follows main.<version>.<package>.obb with version 1, and the length is the
		// expected size, so the file counts as delivered.
		File obb = Obb.put(app, "main.1." + app.getPackageName() + ".obb", StartActivity.MAIN_EXPANSION_FILE.size);

		// Even a RESULT_CANCELED from the shell leads on to the game.
		shadowOf(start).receiveResult(shell, Activity.RESULT_CANCELED, null);

		Intent game = shadowOf(start).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		GameActivity.Constants constants = game.getParcelableExtra(GameActivity.EXTRA_CONSTANTS);
		assertEquals(obb.getPath(), constants.mainResourcePackage.path);
		assertTrue(start.isFinishing());
	}

	@Test
	public void withoutTheFileTheDownloaderComesFirst()
	{
		shadowOf(start).receiveResult(shell, Activity.RESULT_CANCELED, null);

		Intent downloader = shadowOf(start).getNextStartedActivity();
		assertEquals(DownloaderActivity.class.getName(), downloader.getComponent().getClassName());
		Downloader.ExpansionFile main = downloader.getParcelableExtra(DownloaderActivity.EXTRA_MAIN_EXPANSION_FILE);
		assertEquals(StartActivity.MAIN_EXPANSION_FILE.size, main.size);
		// StartActivity stays open while the downloader runs, so that it can receive the
		// downloader's result.
		assertFalse(start.isFinishing());

		// A cancelled download starts nothing further and finishes StartActivity.
		shadowOf(start).receiveResult(downloader, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(start).getNextStartedActivity());
		assertTrue(start.isFinishing());
	}
}
