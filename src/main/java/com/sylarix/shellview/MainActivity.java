/*
 * Shows a screen of other games: a bottom banner and a row of icons, each opening a URL, plus a
 * button that starts the caller's game. Settings come from intent extras in onCreate. Each
 * onResume builds the view from the cached XML if it and all its images exist in filesDirectory,
 * else from a bundled XML chosen by market. When urlPrefix is set, the XML is downloaded; if its
 * MD5 differs from the cached copy, its images are downloaded and only then is the view rebuilt
 * and the XML cached. Preferences keep the banner rotation counter and the icon shuffle mask.
 */
package com.sylarix.shellview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends Activity {

	private enum Market {
		DEFAULT, AMAZON, NOOK
	}

	/**
	 * Preference key for the saved icon swap order; an empty value means a fresh shuffle next
	 * time.
	 */
	private static final String ICONMASKKEY = "IconsMask";
		
	String gameActivity;
	String filesDirectory;
	String urlPrefix;
	String localGameName;
	String xmlFilename;

	File xmlFile;
	
	Market appMarket = Market.DEFAULT;

	LinearLayout gamelist;
	LinearLayout toppanel;
	Banner bottombanner;
	ImageView button;
	ImageView logo;
	
	SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		Intent intent = getIntent();
		gameActivity = intent.getStringExtra("gameActivity");
		filesDirectory = intent.getStringExtra("filesDirectory");
		xmlFilename = intent.getStringExtra("xmlFileName");
		localGameName = intent.getStringExtra("localGameName");
		urlPrefix = intent.getStringExtra("urlPrefix");
		String marketName = intent.getStringExtra("appMarket");
		if (marketName != null) {
			if (marketName.equals("amazon")) {
				appMarket = Market.AMAZON;
			} else if (marketName.equals("nook")) {
				appMarket = Market.NOOK;
			}
		}		
		
		prefs = getPreferences(Context.MODE_PRIVATE);
		
		// Paths are built by plain concatenation, so filesDirectory is expected to end with a
		// separator.
		xmlFile = new File(filesDirectory + xmlFilename);
		
		initializeUI();
		
		// Without a URL prefix only the cached or bundled XML is shown.
		if ((urlPrefix != null) && !(urlPrefix.equals(""))) {
			startDownloadXml();
		}	
	}
	
	private void initializeUI() {
		LayoutInflater layoutInflater = getLayoutInflater();
		LinearLayout layout = (LinearLayout) layoutInflater.inflate(
				R.layout.sv_main, null);		
		gamelist = (LinearLayout) layout.findViewById(R.id.sv_gameslist);
		setContentView(layout);		
				
		button = (ImageView) findViewById(R.id.sv_button);
		logo = (ImageView) findViewById(R.id.sv_logo);
		toppanel = (LinearLayout) findViewById(R.id.sv_toppanel);
		bottombanner = (Banner) findViewById(R.id.sv_banner);
		bottombanner.setOnTouchListener(new View.OnTouchListener() {	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Darkens the banner while pressed; returning false leaves the click listener to
				// fire.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((Banner)v).setColorFilter(0xFFC0C0C0, PorterDuff.Mode.MULTIPLY);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL
							|| event.getAction() == MotionEvent.ACTION_UP) {
					((Banner)v).clearColorFilter();
				}
				return false;
			}
		});
		
		Animation anim_top = AnimationUtils.loadAnimation(this, R.anim.sv_slidetop);
		toppanel.startAnimation(anim_top);
		toppanel.setVisibility(View.VISIBLE);
		Animation anim_bottom = AnimationUtils.loadAnimation(this, R.anim.sv_slidebottom);		
		bottombanner.startAnimation(anim_bottom);
		bottombanner.setVisibility(View.VISIBLE);
		bottombanner.setOnSizeChangedListener(toppanel);
		anim_bottom.setAnimationListener(new Animation.AnimationListener() {			
			@Override
			public void onAnimationStart(Animation animation) {
			}			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The button and logo appear only after the bottom banner has slid in.
				button.setVisibility(View.VISIBLE);
				logo.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Uses the cached XML only when every image it names is present; if parsing fails or an image
	 * is missing, the cache is deleted so the next XML download finds no existing file and fetches
	 * the images again.
	 */
	void initView() {
		if (xmlFile.exists()) {
			try {
				String data = Helpers.readFileAsString(xmlFile);
				LinkedList<GameItem> gameItems = Helpers.parseXML(data);
					if (Helpers.filesExist(filesDirectory, Helpers
							.extractImageFilenames(gameItems))) {
							setView(filesDirectory, gameItems);
							return;
					}	
			} catch (Exception e) {
				// an unreadable cache falls through to deletion below
			}
			xmlFile.delete();
		}			
		setDefaultView();
	}

	public void onClickButton(View v) {
		// Clearing the mask makes the next visit shuffle the icons anew.
		prefs.edit().putString(ICONMASKKEY, "").commit();
		SvTimer.clearHideTime();
		if (gameActivity != null) {
			try {
				// gameActivity is a class name from the intent; if it can't be loaded, the
				// activity still finishes.
				startActivity(new Intent(this, Class.forName(gameActivity)));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}		
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back behaves like the button; the View argument is unused.
			onClickButton(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void startNookActivity(String uri) {
		startActivity(new Intent(this, StoreNookActivity.class).putExtra(
				"urlStore", uri));
	}

	private void setView(String imagesPrefix, LinkedList<GameItem> gameItems) {
	
		LinkedList<GameItem> bannerList = new LinkedList<GameItem>();
		for (final GameItem item : gameItems) {
			// Entries for the game running this screen are left out, compared ignoring case.
			if ((item.getType() == GameItem.ItemType.BANNER)
					&& !item.getGameName().equalsIgnoreCase(localGameName)) {

				bannerList.add(item);
			}
		}

		LinkedList<GameItem> iconList = new LinkedList<GameItem>();
		for (final GameItem item : gameItems) {
			if ((item.getType() == GameItem.ItemType.ICON)
					&& !item.getGameName().equalsIgnoreCase(localGameName)) {
				iconList.add(item);
			}
		}

		if (bannerList.size() > 0) {
			// BannerNo selects which banner to show and onStop adds one to it, so banners rotate
			// per visit; a value past the end wraps to 0, e.g. with 3 banners a stored 3 shows
			// banner 0 and stores 0.
			int counter = prefs.getInt("BannerNo", 0);
			if (counter >= bannerList.size()) {
				counter = 0;
			}
			prefs.edit().putInt("BannerNo", counter).commit();
			final GameItem bannerItem = bannerList.get(counter);
			bottombanner.setImageURI(Uri.parse(imagesPrefix
					+ bannerItem.getImageFilename()));
			bottombanner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String uri = bannerItem.getOnClickUrl();
						if ((uri != null) && !uri.equals("")) {
							// URLs with this store prefix open in a dedicated store activity;
							// others go to any app handling ACTION_VIEW, and a failure to start
							// one is ignored.
							if (uri.startsWith("http://www.barnesandnoble.com/w/?ean=")) {
								startNookActivity(uri);
							} else {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse(uri)));
							}
						}
					} catch (Exception e) {
					}
				}
			});
		}

		if (iconList.size() != 0) {
			// One market value shows every icon and keeps the first three in place; the others
			// show at most five and keep the first two. E.g. 7 icons on the default market:
			// iconCount 5, offset 2, positions 2 to 4 shuffled, and icons 5 and 6 not shown.
			int maxIconsShown = Market.AMAZON == appMarket ? iconList.size()
					: 5;
			int iconCount = iconList.size() < maxIconsShown ? iconList.size()
					: maxIconsShown;
			int offset = Market.AMAZON == appMarket ? 3 : 2;
			shuffleIcons(iconList, offset, iconCount);

			LayoutInflater inflater = getLayoutInflater();
			boolean first = true;
			gamelist.removeAllViews();

			for (final GameItem item : iconList.subList(0, iconCount)) {
				View snippet = inflater.inflate(R.layout.sv_gameitem, null);
				if (first) {
					snippet.setPadding(0, snippet.getPaddingTop(),
							snippet.getPaddingRight(),
							snippet.getPaddingBottom());
					first = false;
				}
				ImageView iconImage = (ImageView) snippet
						.findViewById(R.id.sv_gameicon);
				iconImage.setImageURI(Uri.parse(imagesPrefix
						+ item.getImageFilename()));

				iconImage.setOnTouchListener(new View.OnTouchListener() {					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							((ImageView)v).setColorFilter(0xFFA0A0A0, PorterDuff.Mode.MULTIPLY);
						} else if (event.getAction() == MotionEvent.ACTION_CANCEL
								|| event.getAction() == MotionEvent.ACTION_UP) {
							((ImageView)v).clearColorFilter();
						}
						return false;
					}					
				});
				iconImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							String uri = item.getOnClickUrl();
							if ((uri != null) && !uri.equals("")) {
								if (uri.startsWith("http://www.barnesandnoble.com/w/?ean=")) {
									startNookActivity(uri);
								} else {
									startActivity(new Intent(
											Intent.ACTION_VIEW, Uri.parse(uri)));
								}
							}
						} catch (Exception e) {
						}
					}
				});

				TextView text = (TextView) snippet
						.findViewById(R.id.sv_gamename);
				text.setText(item.getGameName());
				gamelist.addView(snippet);
			}
			
		}
	}

	/**
	 * Accepts a saved mask only if it has one character per shuffled position and each is a digit
	 * d with offset + i ≤ d < length. E.g. with offset 2 and length 5, "434" is valid, but "432"
	 * is not because the last digit must be at least 4.
	 */
	private boolean isCorrectMask(String mask, int offset, int length) {
		boolean result = false;
		if (mask.length() == length - offset) {
			for (int i = 0; i < length - offset; i++) {
				try {
					int index = Integer.valueOf(String.valueOf(mask.charAt(i)));
					if (!(index >= offset + i && index < length)) {
						return false;
					}
				} catch (Exception ex) {
					return false;
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * Swaps each position i from offset up to length-1 with a j chosen in [i, length), a partial
	 * Fisher-Yates shuffle, and saves each j as one decimal digit. When a valid mask is stored,
	 * the same j values are replayed, so the icons keep the order shown last time until
	 * onClickButton clears the mask.
	 */
	private void shuffleIcons(LinkedList<GameItem> ico, int offset, int length) {
		String mask = prefs.getString(ICONMASKKEY, "");
		boolean preservedOrder = isCorrectMask(mask, offset, length);
		String preparedMask = "";
		for (int i = offset; i < length; i++) {
			int j = 0;
			if (preservedOrder) {
				j = Integer.valueOf(String.valueOf(mask.charAt(i - offset)));
			} else {
				// Math.random() is below 1, so j stays within i to length-1.
				j = (int) (i + Math.random() * (length - i));
			}
			if (i != j) {
				GameItem tmp = ico.get(i);
				ico.set(i, ico.get(j));
				ico.set(j, tmp);
			}
			preparedMask += j;
		}
		prefs.edit().putString(ICONMASKKEY, preparedMask).commit();
	}

	/**
	 * Texture names in the bundled XML are drawable resource names, loaded through an
	 * android.resource URI.
	 */
	private void setDefaultView() {
		XmlPullParser xpp = null;
		switch (appMarket) {
		case AMAZON:
			xpp = getResources().getXml(R.xml.amazonview);
			break;
		case NOOK:
			xpp = getResources().getXml(R.xml.nookview);
			break;
		default:
			xpp = getResources().getXml(R.xml.defaultview);
		}
		try {
			LinkedList<GameItem> gameItems = Helpers.parseXML(xpp);
			setView("android.resource://" + getPackageName() + "/drawable/",
					gameItems);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void startDownloadXml() {
		DownloadXmlFileTask task = new DownloadXmlFileTask(
				new DownloadXmlFileTask.DownloadProgressListener() {					
					@Override
					public void onDownloadComplete(String xmlData, String md5) {
						try {							
							// Runs on the UI thread after the XML download; images are fetched
							// only if there is no cache, no hash, or the cached file's hash
							// differs, so an unchanged XML costs no image downloads.
							if (!xmlFile.exists() || md5.equals("") 
									|| !Helpers.getMD5(xmlFile).equals(md5)) {
								startDownloadImages(xmlData);
							}
						} catch (Exception e) {
							Log.d("ATW80D", "Error occurred, while Downloading XML");
						}
					}
				});
		task.execute(urlPrefix + xmlFilename);
	}

	private void startDownloadImages(final String xmlData)
			throws XmlPullParserException, IOException {
		// Parsing first means malformed XML throws to the caller before any image request.
		final LinkedList<GameItem> gameItems = Helpers.parseXML(xmlData);
		DownloadImageFilesTask task = new DownloadImageFilesTask(
				filesDirectory,
				urlPrefix,
				new DownloadImageFilesTask.DownloadProgressListener() {					
					@Override
					public void onDownloadComplete() {
						// The XML is cached only after all its images are in place, so initView's
						// check that every named image exists holds for it; a failed write is
						// ignored.
						setView(filesDirectory, gameItems);
						try {
							Helpers.writeStringToFile(xmlData, filesDirectory
									+ xmlFilename);
						} catch (IOException e) {
						}
					}
				});
		task.execute(Helpers.extractImageFilenames(gameItems));
	}

	@Override
	protected void onResume() {
		// The view is rebuilt from the cache or bundle on every resume, which also shows the next
		// banner after onStop.
		initView();
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		int counter = prefs.getInt("BannerNo", 0);
		prefs.edit().putInt("BannerNo", ++counter).commit();
		super.onStop();
	}

}
