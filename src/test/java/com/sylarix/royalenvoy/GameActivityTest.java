/*
 * Drives GameActivity and the static Native bridge through the Engine test helper. That helper
 * resets Native's static fields, collects the actions Native queues instead of running them on a
 * renderer, and reads back the lines the engine prints when engine.run executes them. The tests
 * check what the engine receives and in what order: initialization and resume once the game is
 * resumed and focused, held actions while it is paused, touches and keys, on-screen keyboard
 * edits, and what is left after the engine finishes the game. Other tests call Native's
 * engine-facing methods by name and check the window, locale, marketing answers and purchasing
 * messages that come back.
 */
package com.sylarix.royalenvoy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game's start and life cycle, the player's input, the engine's queries. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
	/**
	 * Each test builds its own game through engine.start, which first resets Native's static
	 * state.
	 */
	private final Engine engine = new Engine();

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void constantsReachTheEngineOnceResumed() throws Exception
	{
		engine.start(Engine.constants("market://x", ""));

		// Initialize carries the files directory and then the path and second field of the main
		// package and of the patch package, in that order.
		assertEquals(Arrays.asList("nativeInitialize(/data/game, /obb/main.obb, m/, /obb/patch.obb, p/)", "nativeResume()"), engine.run());
		assertEquals(Arrays.asList("onResume"), engine.events);
	}

	@Test
	public void actionsWaitWhilePausedAndComeInOrderOnResume() throws Exception
	{
		ActivityController<GameActivity> game = engine.start(Engine.constants("market://x", ""));
		engine.run();

		// Both the pause and the loss of focus are needed; after them the key press and enter are
		// held, not queued.
		game.pause().windowFocusChanged(false);
		Native.handleKeyPressed("a");
		Native.handleEnterPressed();
		assertEquals(Arrays.asList("nativePause()"), engine.run());

		game.resume();
		// Resuming alone queues nothing, because window focus is still missing.
		assertTrue(engine.queued.isEmpty());
		game.windowFocusChanged(true);
		// When focus returns, the held actions come first, in the order they were made, and the
		// resume follows them.
		assertEquals(Arrays.asList("nativeKeyPressed(a)", "nativeEnterPressed()", "nativeResume()"), engine.run());
		assertEquals(Arrays.asList("onResume", "onPause", "onResume"), engine.events);

		// The screen goes off and on again while the window keeps its focus.
		game.pause().resume();
		assertEquals(Arrays.asList("nativePause()", "nativeResume()"), engine.run());
	}

	@Test
	public void resumeWaitsForFocusAndEglContextTogether() throws Exception
	{
		// reset without a game runs the bridge on its own; the first resume's output is read and
		// dropped.
		engine.reset();
		Native.handleResume();
		engine.run();
		Native.handlePause();
		Native.handleWindowFocusChanged(true);
		Native.handleEglContextCreated();
		Native.handleResume();
		// The resume reaches the engine only after both focus and the EGL context are present.
		assertEquals(Arrays.asList("nativePause()", "nativeResume()"), engine.run());
		assertEquals(Arrays.asList("onResume", "onPause", "onResume"), engine.events);
	}

	@Test
	public void theEnginesFinishEndsTheGameAndRefusesInitialize() throws Exception
	{
		ActivityController<GameActivity> game = engine.start(Engine.constants("market://x", ""));
		engine.run();

		Engine.call("finish");
		idle();
		assertTrue(game.get().isFinishing());

		// After the engine's finish, none of initialize, pause or resume reach the engine.
		Native.handleInitialize("/d", "/m", "", null, null);
		Native.handlePause();
		Native.handleResume();
		assertEquals(new ArrayList<String>(), engine.run());
	}

	@Test
	public void keepScreenOnAndOff() throws Exception
	{
		ActivityController<GameActivity> game = engine.start(Engine.constants("market://x", ""));

		Engine.call("keepScreenOn");
		idle();
		assertTrue((game.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		Engine.call("keepScreenOff");
		idle();
		assertEquals(0, game.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void touchesReachTheEngineWithCancelAsUp() throws Exception
	{
		GameActivity game = engine.start(Engine.constants("market://x", "")).get();
		engine.run();
		GameSurfaceView view = (GameSurfaceView) game.findViewById(R.id.game_surface_view);

		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL })
		{
			// Each action is consumed, and the cancel reaches the engine as a touch up at the same
			// point.
			assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 0, action, 10, 20, 0)));
		}
		assertEquals(Arrays.asList("nativeTouchDown(10.0, 20.0)", "nativeTouchMove(10.0, 20.0)", "nativeTouchUp(10.0, 20.0)", "nativeTouchUp(10.0, 20.0)"), engine.run());
	}

	@Test
	public void backIsConsumedWhileDeleteAndEnterArePassedOn() throws Exception
	{
		// Touch mode is set before the game starts so that the views are built in it.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		GameActivity game = engine.start(Engine.constants("market://x", "")).get();
		engine.run();
		GameSurfaceView view = (GameSurfaceView) game.findViewById(R.id.game_surface_view);
		GameTextField field = (GameTextField) game.findViewById(R.id.game_text_field);

		// Both back events are consumed and the game stays open, while the engine gets one back
		// press.
		assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(game.isFinishing());
		// Delete and enter return false, so the system sees them as not handled, but each still
		// reaches the engine.
		assertFalse(view.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
		assertFalse(field.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		assertEquals(Arrays.asList("nativeBackPressed()", "nativeDeletePressed()", "nativeEnterPressed()"), engine.run());
	}

	@Test
	public void theOnScreenKeyboardSendsKeysDeletesAndEnter() throws Exception
	{
		GameActivity game = engine.start(Engine.constants("market://x", "")).get();
		engine.run();
		GameTextField field = (GameTextField) game.findViewById(R.id.game_text_field);

		Engine.call("showKeyboard");
		idle();
		assertTrue(field.hasFocus());
		field.setText("ab");
		field.append("cd");
		field.setText("a");
		field.getText().replace(0, 1, "I");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(Arrays.asList("nativeKeyPressed(ab)", "nativeKeyPressed(cd)", "nativeDeletePressed()", "nativeDeletePressed()", "nativeDeletePressed()",
				"nativeDeletePressed()", "nativeKeyPressed(I)", "nativeEnterPressed()"), engine.run());
		EditorInfo info = new EditorInfo();
		field.onCreateInputConnection(info);
		// The keyboard is asked not to open its full-screen extract editor.
		assertTrue((info.imeOptions & EditorInfo.IME_FLAG_NO_EXTRACT_UI) != 0);

		// Once the keyboard is hidden, edits in the field no longer reach the engine.
		Native.hideKeyboard();
		idle();
		field.setText("xyz");
		assertEquals(new ArrayList<String>(), engine.run());
	}

	@Test
	public void engineQueries() throws Exception
	{
		Locale locale = Locale.getDefault();
		// The default locale applies to the whole process, so it is restored even if an assertion
		// fails.
		try
		{
			Locale.setDefault(Locale.GERMAN);
			assertEquals("de", Engine.call("getLocaleLanguage"));
			Locale.setDefault(Locale.JAPANESE);
			// Japanese is not among the languages the game reports, so it falls back to en.
			assertEquals("en", Engine.call("getLocaleLanguage"));
		}
		finally
		{
			Locale.setDefault(locale);
		}
		assertEquals(false, Engine.call("marketingFree"));
		assertEquals(false, Engine.call("shellViewReady"));
	}

	@Test
	public void purchasingMessagesReachTheHandler() throws Exception
	{
		final List<String> messages = new ArrayList<String>();
		// Native keeps the handler in a static field, so it is set to null again in the finally
		// block for the next tests.
		Native.setPurchasingHandler(new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				messages.add(msg.what + " " + msg.getData().getInt("Location") + " " + msg.getData().getString("id") + " " + msg.getData().getFloat("progress"));
			}
		});
		try
		{
			Engine.call("purchase");
			Engine.call("showChartboost", 3);
			Engine.call("showAchievements");
			Engine.call("progressAchievement", "a1", 0.42f);
			Engine.call("progressAchievement", "a2", 1.3f);
			idle();
		}
		finally
		{
			Native.setPurchasingHandler(null);
		}
		// Message codes run from 300 to 303; the location field carries 3 for the ad call, and
		// progress is in percent, so 0.42 gives 42.0 and 1.3 is capped at 100.0.
		assertEquals(Arrays.asList("300 0 null 0.0", "301 3 null 0.0", "302 0 null 0.0", "303 0 a1 42.0", "303 0 a2 100.0"), messages);
	}
}
