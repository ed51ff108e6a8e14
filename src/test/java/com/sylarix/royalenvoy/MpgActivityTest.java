/*
 * Robolectric tests of the More Games page. Setup makes the engine call showMoreSylarixGames,
 * captures the intent the game then starts, builds MpgActivity from it, and takes its WebView and
 * WebViewClient. The tests call the client's callbacks directly instead of loading real pages.
 * Results the page sets are handed back to the game with receiveResult, and the list engine.run()
 * returns shows which calls reached the engine.
 */
package com.sylarix.royalenvoy;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The More Games page, opened by the engine. */
@RunWith(RobolectricTestRunner.class)
public class MpgActivityTest
{
	/**
	 * The address the page must load first; tests compare the last loaded URL and started pages
	 * against it.
	 */
	private static final String URL = "http://content.studio.example/mpg.html";

	private final Engine engine = new Engine();
	private GameActivity game;
	private Intent intent;
	private MpgActivity mpg;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void open() throws Exception
	{
		game = engine.start(Engine.constants("market://x", "")).get();
		engine.run();
		Engine.call("showMoreSylarixGames");
		// Idling the main looper runs what the engine call queued there, so the game's started
		// activity can be read next.
		shadowOf(Looper.getMainLooper()).idle();
		intent = shadowOf(game).getNextStartedActivity();
		// setup() takes the activity through create, start and resume, so the WebView exists and
		// has loaded its first URL.
		mpg = Robolectric.buildActivity(MpgActivity.class, intent).setup().get();
		webView = (WebView) mpg.findViewById(R.id.mpg_web_view);
		client = shadowOf(webView).getWebViewClient();
	}

	private String loaded()
	{
		return ((ShadowWebView) shadowOf(webView)).getLastLoadedUrl();
	}

	@Test
	public void thePageOpensAndOkReachesTheEngine() throws Exception
	{
		assertEquals(URL, loaded());
		// Starting the page's own URL sets RESULT_OK, and a later start of any other address sets
		// RESULT_CANCELED again, so the result follows the last page started.
		client.onPageStarted(webView, URL, null);
		assertEquals(Activity.RESULT_OK, shadowOf(mpg).getResultCode());
		client.onPageStarted(webView, "https://elsewhere.example/", null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(mpg).getResultCode());

		// A cancelled result gives the engine no call; only RESULT_OK produces
		// nativeMpgPageOpened().
		shadowOf(game).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertEquals(new ArrayList<String>(), engine.run());
		shadowOf(game).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("nativeMpgPageOpened()"), engine.run());
	}

	@Test
	public void errorsFallBackToTheLocalThenTheDefaultPage()
	{
		String local = mpg.getString(R.string.localmpgurl);
		// An error on the remote URL loads the local page, and an error on the local page loads
		// the default one.
		client.onReceivedError(webView, -2, "no host", URL);
		assertEquals(local, loaded());
		client.onReceivedError(webView, -2, "no file", local);
		assertEquals(mpg.getString(R.string.defaultmpgurl), loaded());

		client.onPageStarted(webView, URL, null);
		// An error for an unrelated address still cancels the OK that the earlier page start set.
		client.onReceivedError(webView, -2, "no host", "http://other.example/");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(mpg).getResultCode());
	}

	@Test
	public void sevenSecondsWithoutThePageLoadTheLocalOne()
	{
		client.onPageStarted(webView, URL, null);
		// Finishing the page stops the timeout, so eight seconds later the remote URL is still the
		// last one loaded.
		client.onPageFinished(webView, URL);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertEquals(URL, loaded());

		client.onPageStarted(webView, URL, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertEquals(mpg.getString(R.string.localmpgurl), loaded());
	}

	@Test
	public void linksGoToTheEmailChooserTheNookShopOrOutside()
	{
		// The sign-up asset opens a chooser; the email intent rides in its EXTRA_INTENT.
		assertTrue(client.shouldOverrideUrlLoading(webView, "file:///android_asset/mpg/sign-up.html"));
		Intent letter = shadowOf(mpg).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "news@studio.example" }, letter.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Sylarix news letter", letter.getStringExtra(Intent.EXTRA_SUBJECT));

		// A shop address with an ean parameter becomes the shop's details action carrying that
		// ean.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://www.barnesandnoble.com/w/?ean=2940000000001"));
		Intent shop = shadowOf(mpg).getNextStartedActivity();
		assertEquals("com.bn.sdk.shop.details", shop.getAction());
		assertEquals("2940000000001", shop.getStringExtra("product_details_ean"));

		for (String url : new String[] { "http://other.example/", "market://details?id=a", "amzn://apps/android?p=a" })
		{
			assertTrue(client.shouldOverrideUrlLoading(webView, url));
			// These intents are started through the application, so its shadow, not the
			// activity's, holds them.
			assertEquals(url, shadowOf(mpg.getApplication()).getNextStartedActivity().getDataString());
		}

		// Returning false lets the WebView load the https address itself, and nothing is started.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://secure.example/"));
		assertNull(shadowOf(mpg.getApplication()).getNextStartedActivity());
	}
}
