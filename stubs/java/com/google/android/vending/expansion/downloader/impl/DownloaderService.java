/*
 * Stand-in for Google's APK-expansion Downloader Library, which no registry here serves:
 * the download service. Each start and each continue request asks the licence server
 * (LicenseServer, which always refuses) and tells the client the state that follows.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service
{
	private int state = IDownloaderClient.STATE_IDLE;
	private Messenger client;

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			// MSG_FLAGS is not kept: the flags matter only to a download, and the licence check
			// lets none start.
			switch (msg.what)
			{
				case DownloaderServiceMarshaller.MSG_PAUSE:
					setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
					break;
				case DownloaderServiceMarshaller.MSG_CONTINUE:
					checkLicense();
					break;
				case DownloaderServiceMarshaller.MSG_CLIENT:
					client = msg.replyTo;
					setState(state);
					break;
			}
		}
	});

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		checkLicense();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return messenger.getBinder();
	}

	/**
	 * Unlike the library, this never fetches files. Every start or continue request reports
	 * STATE_CONNECTING and then STATE_FAILED_UNLICENSED.
	 */
	private void checkLicense()
	{
		setState(IDownloaderClient.STATE_CONNECTING);
		if (!LicenseServer.isLicensed(getPackageName(), getPublicKey(), getSALT()))
		{
			setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
		}
	}

	private void setState(int newState)
	{
		state = newState;
		if (client != null)
		{
			try
			{
				client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED, state, 0));
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}
}
