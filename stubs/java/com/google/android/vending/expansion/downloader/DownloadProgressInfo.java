/*
 * Stand-in for Google's APK-expansion Downloader Library, which no registry here serves:
 * how far a download has come, in bytes.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo
{
	public long mOverallTotal;
	public long mOverallProgress;
}
