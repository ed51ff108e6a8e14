/*
 * Stand-in for Google's APK-expansion Downloader Library, which no registry here serves:
 * the client's end of the connection to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub
{
	void connect(Context c);

	void disconnect(Context c);

	Messenger getMessenger();
}
