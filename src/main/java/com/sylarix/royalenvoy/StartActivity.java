/*
 * Runs the launch sequence: the shell view first, then the downloader if it is needed, then the
 * game. Each step after the first runs from onActivityResult, which checks on every return whether
 * the main expansion file is delivered. Coming back from the shell view without the file starts
 * the downloader for a result and leaves the launcher open. Any other return starts the game on
 * the main file if it is present, and the launcher finishes in either case, so a downloader that
 * returns without the file ends the launch without a game.
 */
package com.sylarix.royalenvoy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sylarix.downloader.google.Downloader;
import com.sylarix.downloader.google.DownloaderActivity;
import com.sylarix.shellview.MainActivity;
import com.sylarix.util.Logger;

/**
 * The launcher: shows the shell view, then fetches the main expansion file if it is missing,
 * then starts the game on it and finishes.
 */
public class StartActivity extends Activity
{
	/**
	 * The request code for the shell view; it is the only code that can lead on to the downloader.
	 */
	public static final int REQUEST_SHELL_VIEW = 1;
	/**
	 * The request code for the downloader; its result only reaches the delivered check.
	 */
	public static final int REQUEST_DOWNLOADER = 2;

	/**
	 * Version 1, with the exact size in bytes the main file must have to count as delivered.
	 */
	public static final Downloader.ExpansionFile MAIN_EXPANSION_FILE = new Downloader.ExpansionFile(1, 1024);

	private static final Logger log = new Logger(StartActivity.class.getSimpleName());

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		log.verbose("onCreate");

		super.onCreate(savedInstanceState);

		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("filesDirectory", getFilesDir() + "/shellview/");
		intent.putExtra("xmlFileName", "shellview.xml");
		intent.putExtra("localGameName", "RoyalEnvoy");
		intent.putExtra("urlPrefix", "http://content.studio.example/android/shellview/");
		startActivityForResult(intent, REQUEST_SHELL_VIEW);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		log.verbose(String.format("onActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode));

		// The check runs on every return, so a file fetched by the downloader is picked up when
		// the downloader hands control back.
		boolean delivered = Downloader.expansionFilesDelivered(this, MAIN_EXPANSION_FILE, null);
		// The request code is checked here so that a downloader that returns without the file does
		// not open another downloader.
		if (requestCode == REQUEST_SHELL_VIEW && !delivered)
		{
			startActivityForResult(new Intent(this, DownloaderActivity.class)
					.putExtra(DownloaderActivity.EXTRA_MAIN_EXPANSION_FILE, MAIN_EXPANSION_FILE), REQUEST_DOWNLOADER);
			return;
		}
		if (delivered)
		{
			// A version of 0 for the patch drops it from the result, so index 0 holds the main
			// file's path.
			String mainPath = Downloader.getExpansionFiles(this, MAIN_EXPANSION_FILE.version, 0)[0];
			// The last argument is null because there is no patch package; the main package gets
			// an empty second field.
			GameActivity.Constants constants = new GameActivity.Constants("Royal Envoy",
					getFilesDir().getPath(),
					"news@studio.example",
					"levels@studio.example",
					"http://content.studio.example/android/marketing.xml",
					"http://content.studio.example/android/html/mpg.html",
					"market://details?id=" + getPackageName(),
					"http://play.google.com/store/apps/details?id=" + getPackageName(),
					new GameActivity.Constants.ResourcePackage(mainPath, ""),
					null);
			startActivity(new Intent(this, GameActivity.class).putExtra(GameActivity.EXTRA_CONSTANTS, constants));
		}
		// The launcher finishes whether or not the game was started.
		finish();
	}
}
