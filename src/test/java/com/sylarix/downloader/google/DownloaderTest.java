/*
 * Runs the expansion-file code under Robolectric with external storage mounted before each test.
 * The obb helper writes an expansion file of a chosen size under the package's naming scheme, and
 * downloader builds the download screen for the MAIN file. The tests cover the delivery check and
 * the path lookup, how the screen reacts to the states and progress that the service reports, the
 * pause and resume round trip with a bound service, and the alarm receiver restarting that
 * service.
 */
package com.sylarix.downloader.google;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.sylarix.downloader.R;
import com.sylarix.test.Obb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The expansion files, their downloader screen, its service and the alarm receiver. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest
{
	/**
	 * Version 1 must be exactly 1024 bytes and version 2 exactly 512 bytes to count as delivered.
	 */
	private static final Downloader.ExpansionFile MAIN = new Downloader.ExpansionFile(1, 1024);
	private static final Downloader.ExpansionFile PATCH = new Downloader.ExpansionFile(2, 512);

	private Application app;

	@Before
	public void mount()
	{
		app = RuntimeEnvironment.getApplication();
		// Lookups need mounted storage; with it removed, getExpansionFiles returns an empty array.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * The name has the form kind.version.package.obb, for example main.1 followed by the package
	 * name, and the file gets the given size.
	 */
	private String obb(String kind, int version, long size) throws Exception
	{
		return Obb.put(app, kind + "." + version + "." + app.getPackageName() + ".obb", size).getPath();
	}

	private ActivityController<DownloaderActivity> downloader()
	{
		return Robolectric.buildActivity(DownloaderActivity.class,
				new Intent(app, DownloaderActivity.class).putExtra(DownloaderActivity.EXTRA_MAIN_EXPANSION_FILE, MAIN));
	}

	/**
	 * Runs what is queued on the main looper, such as the replies the service sends back through
	 * its messenger.
	 */
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deliveredFilesFinishTheScreenAtOnce() throws Exception
	{
		obb("main", 1, 1024);

		// With the file already delivered, the screen finishes during setup and never starts the
		// service.
		assertTrue(downloader().setup().get().isFinishing());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void missingFilesEndUnlicensedAndResumeIsRefusedAgain() throws Exception
	{
		// Creating the screen is enough to start the service, so the started intent is taken
		// before the screen resumes.
		ActivityController<DownloaderActivity> controller = downloader().create();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(Downloader.Service.class.getName(), started.getComponent().getClassName());
		ServiceController<Downloader.Service> service = Robolectric.buildService(Downloader.Service.class, started).create();
		IBinder binder = service.get().onBind(started);
		// Registers the service's binder so that the screen's bindService call connects to this
		// same service instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, Downloader.Service.class),
				new ComponentName(app, Downloader.Service.class), binder);
		service.startCommand(0, 1);
		DownloaderActivity activity = controller.start().resume().visible().get();
		idle();

		TextView status = (TextView) activity.findViewById(R.id.downloader_status_text);
		Button button = (Button) activity.findViewById(R.id.downloader_pause_button);
		// With no file and no license, the service ends in the unlicensed failure state, and the
		// button offers resume.
		assertEquals(app.getString(R.string.state_failed_unlicensed), status.getText().toString());
		assertEquals(app.getString(R.string.downloader_resume), button.getText().toString());

		// The pause is sent straight to the service through its messenger proxy, as any bound
		// client would send it.
		DownloaderServiceMarshaller.CreateProxy(new Messenger(binder)).requestPauseDownload();
		idle();
		assertEquals(app.getString(R.string.state_paused_by_request), status.getText().toString());

		// Resuming runs the download again, which fails again as unlicensed, and the screen stays
		// open.
		button.performClick();
		idle();
		assertEquals(app.getString(R.string.state_failed_unlicensed), status.getText().toString());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void expansionFilesAreDeliveredOnlyWithTheirSizes() throws Exception
	{
		// With no files, nothing is delivered and both lookups come back empty.
		assertFalse(Downloader.expansionFilesDelivered(app, MAIN, null));
		assertArrayEquals(new String[0], Downloader.getExpansionFiles(app, 1, 2));

		String main = obb("main", 1, 1024);
		// This patch is 100 bytes against the expected 512, so any check that includes PATCH
		// fails.
		String patch = obb("patch", 2, 100);
		assertTrue(Downloader.expansionFilesDelivered(app, MAIN, null));
		assertFalse(Downloader.expansionFilesDelivered(app, MAIN, PATCH));
		assertFalse(Downloader.expansionFilesDelivered(app, null, PATCH));
		assertArrayEquals(new String[] { main, patch }, Downloader.getExpansionFiles(app, 1, 2));
		// A version of 0 skips that file, so only the patch path is returned.
		assertArrayEquals(new String[] { patch }, Downloader.getExpansionFiles(app, 0, 2));

		obb("patch", 2, 512);
		assertTrue(Downloader.expansionFilesDelivered(app, MAIN, PATCH));
		// Rewriting the main file at 1000 bytes breaks delivery again, even though the patch now
		// matches.
		obb("main", 1, 1000);
		assertFalse(Downloader.expansionFilesDelivered(app, MAIN, PATCH));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertArrayEquals(new String[0], Downloader.getExpansionFiles(app, 1, 2));
	}

	@Test
	public void progressIsShownAndCompletionFinishes()
	{
		DownloaderActivity activity = downloader().create().get();
		DownloadProgressInfo progress = new DownloadProgressInfo();
		// 52428800 bytes is 50 × 1048576, half of the 100 MB total, so the bar reads 50 and the
		// text reads 50.0MB / 100.0MB.
		progress.mOverallProgress = 52428800;
		progress.mOverallTotal = 104857600;

		activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
		activity.onDownloadProgress(progress);
		assertEquals(50, ((ProgressBar) activity.findViewById(R.id.downloader_progress_bar)).getProgress());
		assertEquals("50.0MB / 100.0MB", ((TextView) activity.findViewById(R.id.downloader_progress_text)).getText().toString());

		Button button = (Button) activity.findViewById(R.id.downloader_pause_button);
		assertEquals(app.getString(R.string.downloader_pause), button.getText().toString());
		// Completion turns the pause button into a finish button, and clicking it finishes the
		// screen.
		activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		assertEquals(app.getString(R.string.downloader_finish), button.getText().toString());
		button.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theAlarmRestartsTheService()
	{
		// An empty intent is enough for the receiver to start the service again.
		new Downloader.AlarmReciever().onReceive(app, new Intent());

		assertEquals(Downloader.Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
