/*
 * Stand-in for Google's APK-expansion Downloader Library, which no registry here serves:
 * sends a client's requests to the download service's Messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller
{
	public static final int MSG_PAUSE = 1;
	public static final int MSG_CONTINUE = 2;
	public static final int MSG_FLAGS = 3;
	public static final int MSG_CLIENT = 4;

	public static IDownloaderService CreateProxy(final Messenger serviceMessenger)
	{
		return new IDownloaderService()
		{
			// The library puts flags and the client's Messenger in a Bundle; this stub sends them
			// as arg1 and replyTo.
			private void send(int what, int arg, Messenger replyTo)
			{
				Message message = Message.obtain(null, what, arg, 0);
				message.replyTo = replyTo;
				try
				{
					serviceMessenger.send(message);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}

			public void requestPauseDownload()
			{
				send(MSG_PAUSE, 0, null);
			}

			public void requestContinueDownload()
			{
				send(MSG_CONTINUE, 0, null);
			}

			public void setDownloadFlags(int flags)
			{
				send(MSG_FLAGS, flags, null);
			}

			public void onClientUpdated(Messenger clientMessenger)
			{
				send(MSG_CLIENT, 0, clientMessenger);
			}
		};
	}
}
