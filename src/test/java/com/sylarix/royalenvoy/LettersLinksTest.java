/*
 * Checks what the game opens when the engine asks for letters, links, the rating dialog and the
 * marketing XML. The started helper calls the engine method, idles the main looper and returns the
 * activity the game started, and letter unwraps the email intent from inside the chooser. The
 * store address given to Engine.constants decides where rating leads: an app-store URI, the web
 * store address as a fallback when nothing answers, or StoreNookActivity for an address carrying
 * an ean. The marketing test serves three XML answers from a local server and checks the engine
 * calls and the saved more-games address.
 */
package com.sylarix.royalenvoy;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sylarix.shellview.StoreNookActivity;
import com.sylarix.test.Browser;
import com.sylarix.test.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Letters, outward links and the rating dialog, the marketing XML. */
@RunWith(RobolectricTestRunner.class)
public class LettersLinksTest
{
	/**
	 * The web store address that Engine.constants passes; it is used when no app store answers.
	 */
	private static final String URL_STORE = "http://play.google.com/store/apps/details?id=com.sylarix.royalenvoy";

	private final Engine engine = new Engine();

	private Intent started(GameActivity game, String engineCall) throws Exception
	{
		Engine.call(engineCall);
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when the call started no activity.
		return shadowOf(game).getNextStartedActivity();
	}

	private static Intent letter(Intent chooser)
	{
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The email intent travels inside the chooser as its EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void lettersOpenTheEmailChooser() throws Exception
	{
		GameActivity game = engine.start(Engine.constants("market://x", "")).get();

		Intent news = letter(started(game, "sendSylarixNewsLetter"));
		assertArrayEquals(new String[] { "news@studio.example" }, news.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Sylarix news letter", news.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(news.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Game: Royal Envoy"));

		Intent friend = letter(started(game, "sendTellFriendLetter"));
		// The tell-a-friend letter has no recipient, and its body ends with the web store address.
		assertNull(friend.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Play Royal Envoy with me", friend.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(friend.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().endsWith(URL_STORE));

		Intent levels = letter(started(game, "sendMoreFreeLevelsLetter"));
		assertArrayEquals(new String[] { "levels@studio.example" }, levels.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("message/rfc822", levels.getType());

		// With the check on, no email client resolves, so nothing starts and a toast is shown.
		shadowOf(game.getApplication()).checkActivities(true);
		assertNull(started(game, "sendTellFriendLetter"));
		assertEquals(game.getString(R.string.text_no_email_client), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void linksOpenTheirAddresses() throws Exception
	{
		GameActivity game = engine.start(Engine.constants("market://details?id=com.sylarix.royalenvoy", "")).get();

		assertEquals(game.getString(R.string.url_facebook), started(game, "browseFacebook").getDataString());
		assertEquals(game.getString(R.string.url_twitter), started(game, "browseTwitter").getDataString());
		assertEquals("market://details?id=com.sylarix.royalenvoy", started(game, "browseRateThisGame").getDataString());

		// no store answers: the browser opens the store's web address
		Browser.only(game);
		assertEquals(URL_STORE, started(game, "browseRateThisGame").getDataString());
	}

	@Test
	public void rateThisGameOnNookGoesThroughStoreNookActivity() throws Exception
	{
		// The ean in this address is what routes rating through StoreNookActivity.
		String nook = "http://www.barnesandnoble.com/w/?ean=2940000000001";
		GameActivity game = engine.start(Engine.constants(nook, "")).get();

		Intent intent = started(game, "browseRateThisGame");
		assertEquals(StoreNookActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(nook, intent.getStringExtra("urlStore"));
	}

	@Test
	public void theRatingDialogsButtonsReachTheEngine() throws Exception
	{
		GameActivity game = engine.start(Engine.constants("market://x", "")).get();
		engine.run();

		// Each pass shows the dialog again and clicks a different button: positive, then neutral,
		// then negative.
		for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE })
		{
			Engine.call("showRatingNotification");
			shadowOf(Looper.getMainLooper()).idle();
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Only the positive button opens the store URI.
		assertEquals("market://x", shadowOf(game).getNextStartedActivity().getDataString());
		// Neutral reports canceled with false and negative reports canceled with true.
		assertEquals(Arrays.asList("nativeRatingNotificationOpened()", "nativeRatingNotificationCanceled(false)", "nativeRatingNotificationCanceled(true)"), engine.run());

		// With an empty store URI the dialog is never shown, so the count of shown dialogs stays
		// the same.
		engine.start(Engine.constants("", ""));
		int shown = ShadowAlertDialog.getShownDialogs().size();
		Engine.call("showRatingNotification");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, ShadowAlertDialog.getShownDialogs().size());
	}

	@Test
	public void theMarketingXmlReachesTheEngineAndMoreGames() throws Exception
	{
		try (LocalServer server = new LocalServer())
		{
			String more = server.url("/more.html");
			server.serve("/marketing.xml",
					"<MoreGames new=\"yes\" first=\"f\" message=\"m\"/>",
					"<MoreGames updatedate=\"2026-12-01\" new=\"yes\" first=\"f\" message=\"m\" inapp=\"discount\" discount=\"50\" trial=\"yes\" url=\"" + more + "\" full=\"inapp\"/>",
					"<MoreGames updatedate=\"2026-12-02\" discount=\"30\"/>");
			GameActivity game = engine.start(Engine.constants("market://x", server.url("/marketing.xml"))).get();
			engine.run();

			for (int i = 0; i < 3; i++)
			{
				// Each call fetches the next of the three served answers.
				Engine.call("downloadMarketingXml");
				shadowOf(Looper.getMainLooper()).idle();
			}
			// The results arrive asynchronously, so this waits for two queued actions; the answer
			// without an updatedate adds none.
			LocalServer.until(() -> engine.queued.size() == 2);
			assertEquals(Arrays.asList("nativeCheckMarketing(2026-12-01, true, f, m, discount, 50, true, inapp)",
					"nativeCheckMarketing(2026-12-02, false, , , purchase, 0, false, off)"), engine.run());

			SharedPreferences prefs = game.getSharedPreferences((String) null, GameActivity.MODE_PRIVATE);
			// The url from the XML is stored in the default preferences under KEY_URL_MPG and is
			// later passed to MpgActivity.
			assertEquals(more, prefs.getString(GameActivity.KEY_URL_MPG, null));
			Intent mpg = started(game, "showMoreSylarixGames");
			assertEquals(MpgActivity.class.getName(), mpg.getComponent().getClassName());
			assertEquals(more, mpg.getStringExtra(MpgActivity.EXTRA_URL));
		}
	}
}
