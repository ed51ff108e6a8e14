package com.sylarix.util;

import android.util.Log;

/**
 * Writes to android.util.Log under the tag it was made with.
 */
public class Logger
{
	private final String tag;

	public Logger(String tag)
	{
		this.tag = tag;
	}

	/**
	 * Each method writes at its matching Log priority. No level is filtered here, so the system's
	 * log settings alone decide what shows.
	 */
	public void verbose(String message)
	{
		Log.v(tag, message);
	}

	public void debug(String message)
	{
		Log.d(tag, message);
	}

	public void warning(String message)
	{
		Log.w(tag, message);
	}

	public void error(String message)
	{
		Log.e(tag, message);
	}
}
