/*
 * Plays a clip in ClipActivity and checks the subtitles it shows over time, the muting of music,
 * and the Skip control. The first test reaches the clip the way the engine does: it starts the
 * game, calls playClip through Native, and then builds ClipActivity from the intent the game
 * started. After the skip, the game receives the result, and the engine's queue then holds the
 * clip-finished call. The second test starts the clip directly without the mute flag and checks
 * that an unknown clip name finishes at once.
 */
package com.sylarix.royalenvoy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A clip with its subtitles, started by the engine, and back in the game. */
@RunWith(RobolectricTestRunner.class)
public class ClipActivityTest
{
	private final Engine engine = new Engine();

	/**
	 * Seeks the video and then lets 100 ms of main-looper time pass, so that any scheduled
	 * subtitle update can run before the text is read.
	 */
	private static String subtitleAt(ClipActivity clip, int milliseconds)
	{
		((VideoView) clip.findViewById(R.id.clip_video_view)).seekTo(milliseconds);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return ((TextView) clip.findViewById(R.id.clip_subtitle_view)).getText().toString();
	}

	@Test
	public void aClipShowsItsSubtitlesAndSkippingBringsClipFinished() throws Exception
	{
		GameActivity game = engine.start(Engine.constants("market://x", "")).get();
		engine.run();
		// The clip name, the player's name and true for mute, matched below by the muted music
		// stream.
		Engine.call("playClip", "mult1", "Ann", true);
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(game).getNextStartedActivity();

		// Window focus is given after setup because the tests that follow expect a clip that is
		// fully shown.
		ActivityController<ClipActivity> controller = Robolectric.buildActivity(ClipActivity.class, intent).setup().windowFocusChanged(true);
		ClipActivity clip = controller.get();
		AudioManager audio = (AudioManager) clip.getSystemService(Context.AUDIO_SERVICE);
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		assertEquals("Welcome to the court, Ann!", subtitleAt(clip, 500));
		// 1400 ms falls between the two lines, so the subtitle view is empty.
		assertEquals("", subtitleAt(clip, 1400));
		assertEquals("The king awaits your letters.", subtitleAt(clip, 2000));

		// Pausing the clip gives the music back.
		controller.pause();
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

		ArrayList<View> skip = new ArrayList<View>();
		// Skip is found by its content description, not by its visible text.
		clip.getWindow().getDecorView().findViewsWithText(skip, "Skip", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		skip.get(0).performClick();
		assertTrue(clip.isFinishing());

		// The game receives RESULT_CANCELED, and that is enough for it to queue the clip-finished
		// call to the engine.
		shadowOf(game).receiveResult(intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("nativeClipFinished()"), engine.run());
	}

	@Test
	public void withoutMuteTheMusicPlaysAndAnUnknownClipFinishes()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClipActivity.class)
				.putExtra(ClipActivity.EXTRA_CLIP_NAME, "mult2").putExtra(ClipActivity.EXTRA_PLAYER_NAME, "Bo");
		ClipActivity clip = Robolectric.buildActivity(ClipActivity.class, intent).setup().windowFocusChanged(true).get();
		assertFalse(((AudioManager) clip.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_MUSIC));
		assertEquals("The road north is long, Bo.", subtitleAt(clip, 1000));

		// mult9 is not a known clip, so the activity finishes as soon as it is created.
		intent.putExtra(ClipActivity.EXTRA_CLIP_NAME, "mult9");
		assertTrue(Robolectric.buildActivity(ClipActivity.class, intent).create().get().isFinishing());
	}
}
