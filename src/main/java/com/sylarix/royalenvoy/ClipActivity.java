/*
 * Plays a bundled video clip with timed subtitles on top, and closes when the clip ends or the
 * skip handler is called. onCreate reads the clip name, player name and mute flag from the intent
 * extras. It then builds the subtitle list from two XML resources: a shared key-to-text table and
 * a per-clip timing file. After that it sets up the layout, the scaling of the side images and the
 * video URI. A 100 ms countdown timer polls the video position to pick the subtitle to show.
 * Playback starts only once the activity is both resumed and has window focus, and onPause saves
 * the position so a later resume continues from it.
 */
package com.sylarix.royalenvoy;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.sylarix.util.Logger;

import java.util.ArrayList;
import java.util.TreeMap;

public class ClipActivity extends Activity {

	public static final String EXTRA_HAS_MUTE = "ExtraHasMute";

	public static final String EXTRA_CLIP_NAME = "ExtraClipName";

	public static final String EXTRA_PLAYER_NAME = "ExtraPlayerName";

	/**
	 * One caption with its display window in seconds of video time; the timer treats both ends of
	 * the window as inclusive.
	 */
	private static class Subtitle {
		public float startTime;
		public String text;
		public float hideTime;
		Subtitle(String text, float startTime, float hideTime) {
			this.text = text;
			this.startTime = startTime;
			this.hideTime = hideTime;
		}
	}


	private static final Logger log = new Logger(ClipActivity.class.getSimpleName());
	private VideoView videoView;
	/**
	 * Playback position in milliseconds, saved in onPause and passed to seekTo on resume; 0 means
	 * start from the beginning.
	 */
	private int videoPosition;
	private boolean hasMute;
	private TextView subtitleView;
	private CountDownTimer timer;
	private ArrayList<Subtitle> subtitles = new ArrayList<Subtitle>();
	/**
	 * infocus mirrors window focus; resumeOnFocus records that onResume ran without focus, so
	 * onWindowFocusChanged must start playback instead.
	 */
	private boolean infocus = false;
	private boolean resumeOnFocus = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		log.verbose("onCreate------------------------------------------------------------------------------");
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		hasMute = extras.getBoolean(EXTRA_HAS_MUTE, false);
		String clipName = extras.getString(EXTRA_CLIP_NAME);
		String playerName = extras.getString(EXTRA_PLAYER_NAME);
		// задаём таймер для подтекстовки. 
		timer = new CountDownTimer(Integer.MAX_VALUE, 100) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Positions are in milliseconds and subtitle times in seconds, so 12345 ms becomes
				// 12.345 and matches a subtitle with startTime 12 and hideTime 14. The list is
				// scanned in load order, so when windows overlap the earliest-loaded subtitle
				// wins. The timer's Integer.MAX_VALUE ms lifetime is about 24.8 days, so onFinish
				// is not reached in practice.
				float time = videoView.getCurrentPosition() / 1000.0f;
				boolean has = false;
				for (Subtitle subtitle : subtitles) {
					if (time >= subtitle.startTime && time <= subtitle.hideTime) {
						has = true;
						subtitleView.setWidth((int)(videoView.getWidth() * 0.9));
						subtitleView.setText(subtitle.text);
						break;
					}
				}
				// Blanks the caption whenever no window covers the current time, including gaps
				// between subtitles.
				if (!has)
					subtitleView.setText("");
			}
			@Override
			public void onFinish() {
			}
		};
		// загружаем субтитры, перед тем как установим контентый компонент. 
		loadSubtitles(clipName, playerName);
		// finish() called inside loadSubtitles only requests closing, so the layout setup below
		// still runs afterwards.
		setContentView(R.layout.clip_activity);
		// масштабируем и сдвигаем левую картинку к правому краю её области. 
		final ImageView widescreenLeftImageView = (ImageView) findViewById(R.id.clip_widescreen_left_image_view);
		ViewTreeObserver widescreenLeftViewTree = widescreenLeftImageView.getViewTreeObserver();
		widescreenLeftViewTree.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Scales the image so its height fills the view, then shifts it right so its right
				// edge meets the view's right edge. For a 300-wide, 400-high view and a 100x200
				// image, ratio is 2, the scaled width is 200 and the shift is 100. The listener is
				// never removed, so this recomputes before every draw.
				float imageWidth = getResources().getDrawable(R.drawable.clip_widescreen_left).getIntrinsicWidth();
				float imageHeight = getResources().getDrawable(R.drawable.clip_widescreen_right).getIntrinsicHeight();
				float ratio = widescreenLeftImageView.getHeight() / imageHeight;
				Matrix matrix = new Matrix();
				matrix.postScale(ratio, ratio);
				matrix.postTranslate(widescreenLeftImageView.getWidth() - imageWidth * ratio, 0);
				widescreenLeftImageView.setImageMatrix(matrix);
				return true;
			}
		});
		final ImageView widescreenRightImageView = (ImageView) findViewById(R.id.clip_widescreen_right_image_view);
		ViewTreeObserver widescreenRightViewTree = widescreenRightImageView.getViewTreeObserver();
		widescreenRightViewTree.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Uses the same height-fitting scale as the left image but no translation, so the
				// image stays anchored at the view's left edge.
				float imageHeight = getResources().getDrawable(R.drawable.clip_widescreen_right).getIntrinsicHeight();
				float ratio = widescreenRightImageView.getHeight() / imageHeight;
				Matrix matrix = new Matrix();
				matrix.postScale(ratio, ratio);
				widescreenRightImageView.setImageMatrix(matrix);
				return true;
			}
		});
		// ищем файл с видео. 
		int rawId = 0;
		// An unknown name leaves rawId at 0; finish() does not stop the rest of onCreate from
		// running.
		if (clipName.equals("mult1")) {
			rawId = R.raw.mult1;
		} else if (clipName.equals("mult2")) {
			rawId = R.raw.mult2;
		} else if (clipName.equals("mult3")) {
			rawId = R.raw.mult3;
		} else if (clipName.equals("mult4")) {
			rawId = R.raw.mult4;
		} else if (clipName.equals("mult5")) {
			rawId = R.raw.mult5;
		} else if (clipName.equals("mult6")) {
			rawId = R.raw.mult6;
		} else if (clipName.equals("mult7")) {
			rawId = R.raw.mult7;
		} else {
			log.error(String.format("onCreate: clipName=%s not found", clipName));
			finish();
		}
		videoView = (VideoView) findViewById(R.id.clip_video_view);
		videoView.setVideoURI(Uri.parse(String.format("android.resource://%s/%d", getPackageName(), rawId)));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoPosition = 0;
		// размер субтитров в пикселях зависит от размера экрана. 
		float subtitleTextRatio = getWindowManager().getDefaultDisplay().getHeight() / 480f;
		subtitleView = (TextView) findViewById(R.id.clip_subtitle_view);
		subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22 * subtitleTextRatio);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		log.verbose("onFocusChange: " + String.valueOf(hasFocus) + "-------------------------------------------------------------------------");
		infocus = hasFocus;
		// Completes a start that onResume deferred because the window lacked focus at that time.
		if (resumeOnFocus && hasFocus) {
			resumeVideo();
			resumeOnFocus = false;
		}
	}

	/**
	 * Возобновить показ видео.
	 */
	@Override
	protected void onResume() {
		log.verbose("onResume-------------------------------------------------------------------------");
		super.onResume();
		if (infocus)
			resumeVideo();
		else
			resumeOnFocus = true;
	}

	private void resumeVideo() {
		// Mutes the music stream while the clip plays; onPause unmutes it, so each start is paired
		// with a stop.
		if (hasMute) {
			setMute(true);
		}
		videoView.requestFocus();
		// The seek must happen before start so playback continues from the position saved in
		// onPause rather than restarting.
		videoView.seekTo(videoPosition);
		videoView.start();
		timer.start();
	}

	@Override
	protected void onPause() {
		log.verbose("onPause-----------------------------------------------------------------------------");
		// Clearing focus here makes the next onResume wait for a focus event before playing.
		infocus = false;
		super.onPause();
		videoView.pause();
		// The position is read after pausing so it matches the frame where playback stopped.
		videoPosition = videoView.getCurrentPosition();
		if (hasMute) {
			setMute(false);
		}
		timer.cancel();
	}	

	/**
	 * Обработчик нажатия на "пропустить" 
	 */
	public void onSkip(View view) {
		log.verbose("onSkip");
		finish();
		// Passing 0 for both animations closes the screen without a transition animation.
		overridePendingTransition(0, 0);
	}

	/**
	 * Включить/выключить звук. 
	 */
	private void setMute(boolean set) {
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, set);
	}

	/**
	 * Загрузить субтитры. 
	 */
	private void loadSubtitles(String clipName, String playerName) {
		// Subtitles are rebuilt from scratch, so the timer never sees entries from an earlier
		// load.
		subtitles.clear();
		int textXmlResourceId = 0;
		// определяем файл субтитров по имени клипа. 
		if (clipName.equals("mult1")) {
			textXmlResourceId = R.xml.mult1;
		} else if (clipName.equals("mult2")) {
			textXmlResourceId = R.xml.mult2;
		} else if (clipName.equals("mult3")) {
			textXmlResourceId = R.xml.mult3;
		} else if (clipName.equals("mult4")) {
			textXmlResourceId = R.xml.mult4;
		} else if (clipName.equals("mult5")) {
			textXmlResourceId = R.xml.mult5;
		} else if (clipName.equals("mult6")) {
			textXmlResourceId = R.xml.mult6;
		} else if (clipName.equals("mult7")) {
			textXmlResourceId = R.xml.mult7;
		} else {
			log.error(String.format("loadSubtitles: clipName=%s not found", clipName));
			finish();
			return;
		}
		// Key-to-caption table filled from the shared text resource and then looked up by textId
		// from the clip's timing file.
		TreeMap<String, String> texts = new TreeMap<String, String>();
		// это первый файл, там тексты по ключу. 
		try (XmlResourceParser xpp = getResources().getXml(R.xml.text)) {
			while (xpp.getEventType() != XmlResourceParser.END_DOCUMENT) {
				if (xpp.getEventType() == XmlResourceParser.START_TAG) {
					if (xpp.getName().equalsIgnoreCase("Row")) {
						String key = "";
						String text = "";
						int textIndex = 0;
						// Walks the events inside one Row, counting text nodes: the first is the
						// key and the third is the caption, while the second and any later ones
						// are ignored. The put repeats on every event once a key is set, so the
						// final caption is stored, and a later Row with the same key overwrites an
						// earlier one.
						while (! (xpp.getEventType() == XmlResourceParser.END_TAG && xpp.getName().equalsIgnoreCase("Row"))) {
							if (xpp.getEventType() == XmlResourceParser.TEXT) {
								switch (textIndex++) {
								case 0:
									key = xpp.getText();
									break;
								case 2:
									// Inserts the player's name wherever the placeholder appears
									// in the caption.
									text = xpp.getText().replace("#PlayerName#", playerName);
									break;
								}
							}
							if (!key.equals(""))
								texts.put(key, text);
							xpp.next();
						}
					}
				}
				xpp.next();
			}
		} catch (Exception exc) {
			// A failure in the text table closes the activity and skips the timing file, leaving
			// the subtitle list empty.
			exc.printStackTrace();
			log.error(exc.getMessage());
			finish();
			return;
		}
		// это второй файл, тексты по ключу со сдвигом по времени. 
		try (XmlResourceParser xpp = getResources().getXml(textXmlResourceId)) {
			while (xpp.getEventType() != XmlResourceParser.END_DOCUMENT) {
				if (xpp.getEventType() == XmlResourceParser.START_TAG) {
					// Each Text element needs textId, startTime and hideTime attributes. An entry
					// whose textId is absent from the table, or that lacks a time, is logged and
					// skipped. A time that Float.valueOf cannot parse reaches the catch below and
					// closes the activity.
					if (xpp.getName().equals("Text")) {
						String textId = xpp.getAttributeValue(null, "textId");
						if (textId != null) {
							String text = texts.get(textId);
							String startTime = xpp.getAttributeValue(null, "startTime");
							String hideTime = xpp.getAttributeValue(null, "hideTime");
							if (text == null || startTime == null || hideTime == null)
								log.error(String.format("loadSubtitles: text=%s, startTime=%s, hideTime=%s", text, startTime, hideTime));
							else 
								subtitles.add(new Subtitle(text, Float.valueOf(startTime), Float.valueOf(hideTime)));
						} else
							log.error("loadSubtitles: attribute textId does not exist");
					}
				}
				xpp.next();
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			log.error(exc.getMessage());
			finish();
		}
	}

}
