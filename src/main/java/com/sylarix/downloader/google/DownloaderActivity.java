/*
 * Shows expansion-file download progress and closes itself when nothing needs downloading.
 * onCreate reads the main and patch ExpansionFile extras and finishes at once if they are
 * delivered or no download is required; otherwise it creates the client stub and the UI. The stub
 * connects in onStart and onResume and disconnects in onStop. onServiceConnected builds the
 * service proxy that the pause button uses, while the state and progress callbacks update the
 * views set up by initializeUI.
 */
package com.sylarix.downloader.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.sylarix.downloader.R;

public class DownloaderActivity extends Activity implements IDownloaderClient
{
	private static final String tag = DownloaderActivity.class.getSimpleName();
	private ProgressBar progressBar;
	private TextView progressText;
	private TextView statusText;
	private Button pauseButton;
	private boolean paused = false;
	private IDownloaderService downloaderService;
	private IStub downloaderClientStub;
	public static final String EXTRA_MAIN_EXPANSION_FILE = "ExtraMainExpansionFile";
	public static final String EXTRA_PATCH_EXPANSION_FILE = "ExtraPatchExpansionFile";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Downloader.ExpansionFile mfile = null;
		Downloader.ExpansionFile pfile = null;
		Log.d(tag, "onCreate");
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			mfile = extras.getParcelable(EXTRA_MAIN_EXPANSION_FILE);
			pfile = extras.getParcelable(EXTRA_PATCH_EXPANSION_FILE);
		}
		// Missing extras skip the delivery check and go straight to the library. A
		// NameNotFoundException ends in finish below, as NO_DOWNLOAD_REQUIRED does.
		if(extras == null || !Downloader.expansionFilesDelivered(this, mfile, pfile))
		{
			try
			{
				// The library keeps this pending intent to relaunch this activity; CLEAR_TOP
				// clears activities above an existing instance instead of stacking another.
				final Intent notifierIntent = new Intent(this, getClass());
				notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				final int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, Downloader.Service.class);
				if(startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
				{
					downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, Downloader.Service.class);
					initializeUI();
					// Only this return keeps the activity open.
					return;
				}
			}
			catch(PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		Log.d(tag, "delivered");
		finish();
	}

	private void initializeUI()
	{
		setContentView(R.layout.downloader_activity);
		progressBar = (ProgressBar)findViewById(R.id.downloader_progress_bar);
		progressBar.setIndeterminate(true);
		progressText = (TextView)findViewById(R.id.downloader_progress_text);
		statusText = (TextView)findViewById(R.id.downloader_status_text);
		pauseButton = (Button)findViewById(R.id.downloader_pause_button);
		pauseButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Clicks before onServiceConnected do nothing. paused mirrors the last state
				// callback, so a click sends resume after a paused or failed state.
				if(downloaderService != null)
				{
					if(paused) downloaderService.requestContinueDownload();
					else downloaderService.requestPauseDownload();
				}
			}
		});
	}

	@Override
	protected void onStart()
	{
		Log.d(tag, "onStart");
		if(downloaderClientStub != null) downloaderClientStub.connect(this);
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		Log.d(tag, "onResume");
		if(downloaderClientStub != null) downloaderClientStub.connect(this);
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		Log.d(tag, "onStop");
		if(downloaderClientStub != null) downloaderClientStub.disconnect(this);
		super.onStop();
	}

	@Override
	public void onServiceConnected(Messenger m)
	{
		downloaderService = DownloaderServiceMarshaller.CreateProxy(m);
		// Allows cellular downloads and registers this client's messenger so the service reports
		// state and progress back.
		downloaderService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
		downloaderService.onClientUpdated(downloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(final int newState)
	{
		boolean indeterminate = false;
		// IDLE, CONNECTING and FETCHING_URL fall through into DOWNLOADING: they set the bar
		// indeterminate, then clear paused. Unlisted states count as paused with an indeterminate
		// bar.
		switch(newState)
		{
			case IDownloaderClient.STATE_IDLE:
			case IDownloaderClient.STATE_CONNECTING:
			case IDownloaderClient.STATE_FETCHING_URL:
				indeterminate = true;
			case IDownloaderClient.STATE_DOWNLOADING:
				paused = false;
				break;
			// Returns early, so the bar mode and status text below stay as they were; the button
			// is rewired to close the activity.
			case IDownloaderClient.STATE_COMPLETED:
				paused = false;
				progressBar.setProgress(100);
				progressText.setText(R.string.downloader_complete);
				pauseButton.setText(R.string.downloader_finish);
				pauseButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						finish();
					}
				});
				return;
			case IDownloaderClient.STATE_FAILED_CANCELED:
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			case IDownloaderClient.STATE_PAUSED_ROAMING:
			case IDownloaderClient.STATE_FAILED:
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
				paused = true;
				break;
			default:
				paused = true;
				indeterminate = true;
		}
		progressBar.setIndeterminate(indeterminate);
		progressBar.invalidate();
		pauseButton.setText(paused ? R.string.downloader_resume : R.string.downloader_pause);
		statusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
	}

	@Override
	public void onDownloadProgress(final DownloadProgressInfo progress)
	{
		// Percent done, multiplying before dividing: 50 MB of 200 MB gives 25.
		progressBar.setProgress((int)((100 * progress.mOverallProgress) / progress.mOverallTotal));
		progressText.setText(String.format("%.1fMB / %.1fMB", round2(progress.mOverallProgress), round2(progress.mOverallTotal)));
	}

	// Bytes to megabytes, rounded to two decimals
	private static double round2(final double d)
	{
		// Dividing by 10485.76 gives hundredths of a megabyte, so round, then divide by 100:
		// 5,242,880 bytes becomes 500, then 5.0.
		return	Math.round(d / 10485.76) / 100.0;
	}

}
