/*
 * Stand-in for Google's APK-expansion Downloader Library, which no registry here serves:
 * starts the download service and hands a client the messages the service sends it.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LICENCE_CHECK_REQUIRED = 1;

	public static final int MSG_STATE_CHANGED = 10;

	public static final String EXTRA_PENDING_INTENT = "PendingIntent";

	/**
	 * Which files a download needs is known only from the licence server's answer, so the service
	 * is always started to ask it.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
			throws PackageManager.NameNotFoundException
	{
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		return LICENCE_CHECK_REQUIRED;
	}

	/**
	 * The alarm's intent carries the pending intent that the first start was given.
	 */
	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
			throws PackageManager.NameNotFoundException
	{
		return startDownloadServiceIfRequired(context, (PendingIntent) notificationClient.getParcelableExtra(EXTRA_PENDING_INTENT), serviceClass);
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
	{
		return new IStub()
		{
			private boolean bound = false;

			private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					// In this stub only state changes reach the client. The library's stub also
					// passes download progress on to onDownloadProgress.
					if (msg.what == MSG_STATE_CHANGED)
					{
						client.onDownloadStateChanged(msg.arg1);
					}
				}
			});

			private final ServiceConnection connection = new ServiceConnection()
			{
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					client.onServiceConnected(new Messenger(service));
				}

				public void onServiceDisconnected(ComponentName name)
				{
				}
			};

			public void connect(Context c)
			{
				if (!bound)
				{
					bound = c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
				}
			}

			public void disconnect(Context c)
			{
				if (bound)
				{
					c.unbindService(connection);
					bound = false;
				}
			}

			public Messenger getMessenger()
			{
				return messenger;
			}
		};
	}
}
