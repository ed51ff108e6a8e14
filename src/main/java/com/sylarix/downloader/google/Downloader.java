/*
 * Holds the static key and salt for a background expansion-file download and supplies the Android
 * components the downloader library needs. setPublicKey and setSalt store values that the nested
 * Service hands to the library whenever it asks, so the key is null if setPublicKey was never
 * called. expansionFilesDelivered checks finished files by name and size through the library's
 * Helpers. getExpansionFiles instead builds paths under external storage itself. ExpansionFile
 * carries a version and size between components as a Parcelable.
 */
package com.sylarix.downloader.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;
import java.util.Vector;

public class Downloader
{
	static private String base64EncodedPublicKey;
	// Default license obfuscation salt; apps supply their own via setSalt
	private static byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public static class ExpansionFile implements Parcelable
	{
		public final long size;
		public final int version;

		public ExpansionFile(final int version, final long size)
		{
			this.version = version;
			this.size = size;
		}

		/**
		 * Reads the fields in the order writeToParcel writes them, int version then long size;
		 * changing one order without the other would misread the parcel.
		 */
		private ExpansionFile(Parcel in) {
			version = in.readInt();
			size = in.readLong();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(version);
			dest.writeLong(size);
		}

		public static final Creator<ExpansionFile> CREATOR = new Creator<ExpansionFile>()
		{
			public ExpansionFile createFromParcel(Parcel in) {
				return new ExpansionFile(in);
			}

			public ExpansionFile[] newArray(int size) {
				return new ExpansionFile[size];
			}
		};
	}

	private Downloader()
	{
	}

	public static void setPublicKey(String base64EncodedPublicKey)
	{
		Downloader.base64EncodedPublicKey = base64EncodedPublicKey;
	}

	public static void setSalt(byte[] salt)
	{
		Downloader.salt = salt;
	}

	/**
	 * Returns true only when the main file exists at its expected size and, if a patch is given,
	 * the patch does too; a null main gives false even when a patch is present.
	 */
	public static boolean expansionFilesDelivered(Context context, ExpansionFile main, ExpansionFile patch)
	{
		if(main != null)
		{
			String fileName = Helpers.getExpansionAPKFileName(context, true, main.version);
			if(Helpers.doesFileExist(context, fileName, main.size, false))
			{
				if(patch != null)
				{
					fileName = Helpers.getExpansionAPKFileName(context, false, patch.version);
					return Helpers.doesFileExist(context, fileName, patch.size, false);
				}
				return true;
			}
		}
		return false;

	}

	/**
	 * Each candidate path is <external
	 * storage>/Android/obb/<package>/main.<version>.<package>.obb, with patch. for the patch file.
	 * Only regular files that exist are kept. For package pkg and main version 3 the name is
	 * main.3.pkg.obb. A version of zero or below skips that file. Unmounted storage or a missing
	 * folder gives an empty array.
	 */
	public static String[] getExpansionFiles(Context context, int mainVersion, int patchVersion)
	{
		Vector<String> files = new Vector<String>();
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			final String packageName = context.getPackageName();
			final String path = Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + packageName;
			File expPath = new File(path);
			if (expPath.exists())
			{
				if (mainVersion > 0)
				{
					String mainPath = expPath + File.separator + "main." + mainVersion + "." + packageName + ".obb";
					File expFile = new File(mainPath);
					if (expFile.isFile())
					{
						files.add(mainPath);
					}
				}

				if (patchVersion > 0)
				{
					String patchPath = expPath + File.separator + "patch." + patchVersion + "." + packageName + ".obb";
					File expFile = new File(patchPath);
					if (expFile.isFile())
					{
						files.add(patchPath);
					}
				}
			}
		}
		String[] ret = new String[files.size()];
		files.toArray(ret);
		return ret;
		
	}

	/**
	 * Restarts the download service when the library's alarm fires; Service names this class
	 * through getAlarmReceiverClassName.
	 */
	public static class AlarmReciever extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				DownloaderClientMarshaller.startDownloadServiceIfRequired( context, intent, Service.class );
			}
			catch(PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Library service subclass that reads the key and salt from Downloader's static fields at call
	 * time.
	 */
	public static class Service extends DownloaderService
	{

		@Override
		public String getPublicKey()
		{
			return base64EncodedPublicKey;
		}

		@Override
		public byte[] getSALT()
		{
			return salt;
		}

		@Override
		public String getAlarmReceiverClassName()
		{
			return AlarmReciever.class.getName();
		}
	}
}
