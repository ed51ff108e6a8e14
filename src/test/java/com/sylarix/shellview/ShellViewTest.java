/*
 * Robolectric tests of the shell view MainActivity: a game list under a banner, left with Play or
 * back. Each build takes its settings from intent(): a files folder, the XML name, the local game,
 * a URL prefix and a market. Without a prefix the built-in default view appears; with one, the
 * view is fetched from a LocalServer and its images and XML are saved in the folder. Tests read
 * the listed names and tap icons and the banner, reading the started intents' data for each
 * market's addresses. Saved IconsMask preferences and SvTimer's static interval carry over between
 * builds.
 */
package com.sylarix.shellview;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylarix.test.Browser;
import com.sylarix.test.LocalServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shell view, its default and downloaded views, banners, icons and leaving. */
@RunWith(RobolectricTestRunner.class)
public class ShellViewTest
{
	/**
	 * Gives each test a fresh root folder, which JUnit deletes afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	private String files;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Ends in a slash so tests can append file names to it directly.
		files = folder.getRoot() + "/shellview/";
		new File(files).mkdirs();
	}

	private Intent intent(String market, String urlPrefix)
	{
		return new Intent(app, MainActivity.class).putExtra("filesDirectory", files).putExtra("xmlFileName", "sv.xml")
				.putExtra("localGameName", "RoyalEnvoy").putExtra("urlPrefix", urlPrefix).putExtra("appMarket", market);
	}

	/**
	 * Reads the game-name text of each row of the list, in list order.
	 */
	private static List<String> names(Activity shell)
	{
		LinearLayout list = (LinearLayout) shell.findViewById(R.id.sv_gameslist);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.sv_gamename)).getText().toString());
		}
		return names;
	}

	/**
	 * Clicks the icon of the row at index and returns the data of the intent the activity started
	 * next.
	 */
	private static String tapIcon(Activity shell, int index)
	{
		((LinearLayout) shell.findViewById(R.id.sv_gameslist)).getChildAt(index).findViewById(R.id.sv_gameicon).performClick();
		return shadowOf(shell).getNextStartedActivity().getDataString();
	}

	private static String tapBanner(Activity shell)
	{
		shell.findViewById(R.id.sv_banner).performClick();
		return shadowOf(shell).getNextStartedActivity().getDataString();
	}

	/**
	 * One banner, then one Games image per argument, with texture and game both named after it,
	 * and a show_interval of 4.5; each line ends in '\n'.
	 */
	private static String xml(String... images)
	{
		StringBuilder xml = new StringBuilder("<ShellView>\n<Block type=\"Banners\">\n<Image game=\"Banner Game\" texture=\"b.png\" url=\"http://b.example/\"/>\n</Block>\n<Block type=\"Games\">\n");
		for (String image : images)
		{
			xml.append("<Image game=\"").append(image).append("\" texture=\"").append(image).append("\" url=\"http://g.example/\"/>\n");
		}
		return xml.append("</Block>\n<ShellSettings show_interval=\"4.5\"/>\n</ShellView>\n").toString();
	}

	@Test
	public void theDefaultViewLeavesThisGameOutAndPlayLeaves()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent(null, null)).setup();
		MainActivity shell = controller.get();
		List<String> names = names(shell);
		// The default view lists five games, Sky Garden and Pirate Cove first, and leaves out the
		// local game named in the intent.
		assertEquals(5, names.size());
		assertEquals(Arrays.asList("Sky Garden", "Pirate Cove"), names.subList(0, 2));
		assertFalse(names.contains("RoyalEnvoy"));
		assertEquals(3.0f, SvTimer.intervalTime, 0);
		assertEquals("market://details?id=com.studio.skygarden", tapIcon(shell, 0));
		assertEquals("market://details?id=com.studio.skygarden", tapBanner(shell));

		// Back is consumed, finishes the shell and saves an IconsMask, here empty.
		assertTrue(shell.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shell.isFinishing());
		assertEquals("", shell.getPreferences(Activity.MODE_PRIVATE).getString("IconsMask", null));

		// With a gameActivity extra, Play starts that class by name before finishing.
		Intent withGame = intent(null, null).putExtra("gameActivity", "com.sylarix.royalenvoy.GameActivity");
		MainActivity other = Robolectric.buildActivity(MainActivity.class, withGame).setup().get();
		other.findViewById(R.id.sv_button).performClick();
		assertEquals("com.sylarix.royalenvoy.GameActivity", shadowOf(other).getNextStartedActivity().getComponent().getClassName());
		assertTrue(other.isFinishing());
	}

	@Test
	public void iconsKeepTheOrderOfTheSavedMask()
	{
		// A saved mask read at start leaves the five default games in this order.
		app.getSharedPreferences(MainActivity.class.getName(), Activity.MODE_PRIVATE).edit().putString("IconsMask", "434").commit();
		MainActivity shell = Robolectric.buildActivity(MainActivity.class, intent(null, null)).setup().get();
		assertEquals(Arrays.asList("Sky Garden", "Pirate Cove", "River Run", "Castle Post", "Moon Bakery"), names(shell));

		// With the amazon market the list begins differently, and the saved two-character mask is
		// replaced by one of three characters.
		app.getSharedPreferences(MainActivity.class.getName(), Activity.MODE_PRIVATE).edit().putString("IconsMask", "99").commit();
		List<String> amazon = names(Robolectric.buildActivity(MainActivity.class, intent("amazon", null)).setup().get());
		assertEquals(Arrays.asList("Sky Garden", "Pirate Cove", "Moon Bakery"), amazon.subList(0, 3));
		assertEquals(3, app.getSharedPreferences(MainActivity.class.getName(), Activity.MODE_PRIVATE).getString("IconsMask", "").length());
	}

	@Test
	public void theBannerMovesOnAtEachStopAndWraps()
	{
		List<String> banners = new ArrayList<String>();
		for (int i = 0; i < 3; i++)
		{
			// Each build taps its banner, then stops; the three builds give the first, the second,
			// then the first again, so each stop moves on to the next banner and wraps after the
			// last.
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent("amazon", null)).setup();
			banners.add(tapBanner(controller.get()));
			controller.pause().stop();
		}
		assertEquals(Arrays.asList("amzn://apps/android?p=com.studio.skygarden", "amzn://apps/android?p=com.studio.piratecove",
				"amzn://apps/android?p=com.studio.skygarden"), banners);
	}

	@Test
	public void nookTapsOpenTheNookShopOrTheAddress()
	{
		MainActivity shell = Robolectric.buildActivity(MainActivity.class, intent("nook", null)).setup().get();
		shell.findViewById(R.id.sv_banner).performClick();
		Intent nook = shadowOf(shell).getNextStartedActivity();
		assertEquals(StoreNookActivity.class.getName(), nook.getComponent().getClassName());

		// create() alone is enough for the store activity to start the shop's details action and
		// finish.
		StoreNookActivity store = Robolectric.buildActivity(StoreNookActivity.class, nook).create().get();
		Intent shop = shadowOf(store).getNextStartedActivity();
		assertEquals("com.bn.sdk.shop.details", shop.getAction());
		assertEquals("2940000000001", shop.getStringExtra("product_details_ean"));
		assertTrue(store.isFinishing());

		// After this the shop action resolves to nothing and fails to start, so the store opens
		// the web address instead.
		Browser.only(app);
		store = Robolectric.buildActivity(StoreNookActivity.class, nook).create().get();
		assertEquals("http://www.barnesandnoble.com/w/?ean=2940000000001", shadowOf(store).getNextStartedActivity().getDataString());
		assertTrue(store.isFinishing());
	}

	@Test
	public void theDownloadedViewIsSavedShownAndNotFetchedAgain() throws Exception
	{
		// The saved copy ends each line in '\n'; a copy served with CRLF is not fetched again either.
		for (String served : new String[] { xml("One", "Two", "Three"), xml("One", "Two", "Three").replace("\n", "\r\n") })
		{
			// Each round starts from an empty folder, with no saved copy.
			files = folder.newFolder().getPath() + "/";
			try (LocalServer server = new LocalServer())
			{
				server.serve("/sv.xml", served).serve("/b.png", "b").serve("/One", "1").serve("/Two", "2").serve("/Three", "3");
				MainActivity shell = Robolectric.buildActivity(MainActivity.class, intent(null, server.url("/"))).setup().get();
				// The download runs off the main thread; until idles the main looper between polls
				// so its results are shown.
				LocalServer.until(() -> names(shell).equals(Arrays.asList("One", "Two", "Three")));
				LocalServer.until(() -> new File(files + "sv.xml").exists());
				assertTrue(new File(files + "Two").exists());
				// The downloaded show_interval replaces the default of 3.0.
				assertEquals(4.5f, SvTimer.intervalTime, 0);

				MainActivity again = Robolectric.buildActivity(MainActivity.class, intent(null, server.url("/"))).setup().get();
				// The saved view is shown at once, without waiting.
				assertEquals(Arrays.asList("One", "Two", "Three"), names(again));
				// Six requests: five for the first build (XML, banner and three images) and one
				// for the second, so no image is fetched again; the pause then confirms nothing
				// more arrives.
				LocalServer.until(() -> server.requests.size() == 6);
				Thread.sleep(200);
				assertEquals(6, server.requests.size());
			}
		}
	}

	@Test
	public void anImageNameOutsideTheFolderFailsTheDownload() throws Exception
	{
		try (LocalServer server = new LocalServer())
		{
			server.serve("/sv.xml", xml("One", "../escape")).serve("/b.png", "b").serve("/One", "1").serve("/../escape", "x");
			MainActivity shell = Robolectric.buildActivity(MainActivity.class, intent(null, server.url("/"))).setup().get();
			// Three requests: the XML, the banner and One; the escaping name is never requested.
			LocalServer.until(() -> server.requests.size() == 3);
			Thread.sleep(200);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			// The default view's five games stay shown, and nothing is saved, inside the folder or
			// beside it, not even .tmp files.
			assertEquals(5, names(shell).size());
			assertFalse(new File(files + "sv.xml").exists());
			assertFalse(new File(files + "One").exists() || new File(files + "One.tmp").exists());
			assertFalse(new File(folder.getRoot(), "escape").exists() || new File(folder.getRoot(), "escape.tmp").exists());
		}
	}

	@Test
	public void theTopPanelFollowsTheBannersHeight()
	{
		MainActivity shell = Robolectric.buildActivity(MainActivity.class, intent(null, null)).setup().get();
		View banner = shell.findViewById(R.id.sv_banner);
		// Laying the banner out 77 pixels high gives the top panel the same 77-pixel height.
		banner.layout(0, 0, 640, 77);
		assertEquals(77, shell.findViewById(R.id.sv_toppanel).getLayoutParams().height);
	}
}
