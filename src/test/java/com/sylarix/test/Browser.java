/*
 * Turns on activity checking, so starting an intent that nothing resolves throws, and registers
 * one activity for VIEW with the http scheme. http addresses still open, while other actions such
 * as the shop's fail.
 */
package com.sylarix.test;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import static org.robolectric.Shadows.shadowOf;

/** A device where only a browser answers: activities that nothing resolves fail to start. */
public class Browser
{
	public static void only(Context context)
	{
		shadowOf((android.app.Application) context.getApplicationContext()).checkActivities(true);
		ComponentName browser = new ComponentName("com.example.browser", "Browser");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("http");
		// Implicit intents passed to startActivity are matched with CATEGORY_DEFAULT, so the
		// filter needs it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, filter);
	}
}
