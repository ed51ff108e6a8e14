/*
 * Hosts the native game: it lays out a surface view and a hidden text field, gives the native
 * layer a Handler and the view, then initializes native code with paths from a parcelled Constants
 * carried by the launching intent. Native code drives the UI by posting messages to gameHandler,
 * which starts clip and more-games activities, toggles the soft keyboard, opens store or social
 * links, composes email through a chooser, shows a rating dialog, switches keep-screen-on and
 * starts a background marketing XML download. Results go back to native through Native callbacks:
 * activity results, rating dialog choices and parsed marketing attributes. Pause and resume are
 * forwarded to native, with resume held until the window has focus.
 */
package com.sylarix.royalenvoy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.sylarix.shellview.StoreNookActivity;
import com.sylarix.util.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GameActivity extends Activity
{
	/**
	 * Intent extra key for the Constants instance; onCreate reads it and dereferences it at once,
	 * so the launcher must always supply it.
	 */
	public static final String EXTRA_CONSTANTS = "ExtraConstants";

	/**
	 * SharedPreferences key for the more-games page URL, written by the marketing XML task and
	 * read when the more-games page opens.
	 */
	public static final String KEY_URL_MPG = "KeyUrlMpg";

	/**
	 * Request code that lets onActivityResult tell the more-games page result apart from the clip
	 * result.
	 */
	public static final int REQUEST_MPG_ACTIVITY = 10;
	
	public static final int REQUEST_CLIP_ACTIVITY = 11;

	private static final Logger log = new Logger(GameActivity.class.getSimpleName());

	private GameSurfaceView view;
	private GameTextField textField;
	/**
	 * Created once and reused, because removeTextChangedListener needs the same instance that was
	 * added; it is attached only while the keyboard is shown.
	 */
	private GameTextField.TextChangedListener textChangedListener;

	/**
	 * Last focus state reported by onWindowFocusChanged, consulted by onResume.
	 */
	private boolean infocus = false;
	/**
	 * Set when onResume ran without window focus; the next focus gain performs the deferred native
	 * resume and clears it.
	 */
	private boolean resumeOnFocus = false;
	
	private Constants constants;

	/**
	 * Called for the show-shell message; here it does nothing, so that message only has an effect
	 * where a subclass overrides it.
	 */
	protected void showShellView() {}

	private void checkCrashCollector()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		log.verbose("onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.game_activity);

		view = (GameSurfaceView) findViewById(R.id.game_surface_view);

		textField = (GameTextField) findViewById(R.id.game_text_field);
		textField.setView(view);
		textField.setOnEditorActionListener(new GameTextField.EditorActionListener(textField));
		textChangedListener = new GameTextField.TextChangedListener();

		// Hardware volume keys adjust the music stream rather than the ringer while this activity
		// is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// hide keyboard by default
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Handler and view are registered before handleInitialize, so any message or queued event
		// native code produces during initialization already has a target.
		Native.setGameHandler(gameHandler);
		Native.setQueueEvent(view);

		// get initialization constants from intent extra
		constants = getIntent().getParcelableExtra(EXTRA_CONSTANTS);

		// Stay null when no patch package is configured, and native initialization receives those
		// nulls.
		String patchResPackage = null;
		String patchResPrefix  = null;
		if (constants.patchResourcePackage != null) {
		    patchResPackage = constants.patchResourcePackage.path;
            patchResPrefix = constants.patchResourcePackage.prefix;
		}

		// The main resource package is required; its fields are read without a null check.
		Native.handleInitialize(constants.dataPath,
								constants.mainResourcePackage.path,
								constants.mainResourcePackage.prefix,
								patchResPackage,
								patchResPrefix);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		infocus = hasFocus;

		// Native resumes only when both the activity is resumed and the window is focused; this
		// branch covers focus arriving after onResume.
		if(resumeOnFocus && hasFocus)
		{
			Native.handleResume();
			resumeOnFocus = false;
		}
	}

	@Override
	protected void onResume()
	{
		log.verbose("onResume");

		// If focus was already recorded, native resumes now; otherwise the resume waits for
		// onWindowFocusChanged, so handleResume is only ever called with focus present.
		super.onResume();

		// onResume is called before onWindowFocusChanged
		if(infocus)
			Native.handleResume();
		else
			resumeOnFocus = true;
	}

	@Override
	protected void onPause()
	{
		log.verbose("onPause");

		super.onPause();

		// Pause is forwarded every time, independent of focus.
		Native.handlePause();
	}

	@Override
	protected void onDestroy()
	{
		log.verbose("onDestroy");

		// Detaches this activity's handler and view from Native before the activity is torn down.
		Native.setGameHandler(null);
		Native.setQueueEvent(null);

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		log.verbose(String.format("onActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode));

		switch(requestCode)
		{
			case REQUEST_MPG_ACTIVITY:
			{
				// Only a successful return from the more-games page is reported; a canceled result
				// is ignored.
				if(resultCode == RESULT_OK)
					Native.handleMpgPageOpened();
				break;
			}
			
			case REQUEST_CLIP_ACTIVITY:
			{
				// The clip end is reported whatever the result code, and posted to gameHandler so
				// the native call runs on a later main-loop pass rather than inside
				// onActivityResult.
				gameHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Native.handleClipFinished();
					}
				});
				break;
			}

			default:
			{
				log.error("onActivityResult: requestCode is invalid");
				break;
			}
		}
	}

	/**
	 * Constructed during field initialization on the main thread, so it runs every native request
	 * on the main looper, where UI calls are allowed.
	 */
	private final Handler gameHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			log.verbose(String.format("handleMessage: what=%d", msg.what));

			switch(msg.what)
			{
			case Native.GAME_HANDLER_SHOWSHELL:
				showShellView();
				break;

			case Native.GAME_HANDLER_FINISH:
				finish();
				break;

			case Native.GAME_HANDLER_PLAY_CLIP:
				// The message's data Bundle carries the clip parameters.
				handlePlayClip(msg.getData());
				break;

			case Native.GAME_HANDLER_SHOW_KEYBOARD:
				handleShowKeyboard();
				break;

			case Native.GAME_HANDLER_HIDE_KEYBOARD:
				handleHideKeyboard();
				break;
				
			case Native.GAME_HANDLER_DOWNLOAD_MARKETING_XML:
				// Each message starts a fresh download task for constants.urlMarketingXml;
				// AsyncTask instances run only once.
				new DownloadMarketingXmlTask().execute(constants.urlMarketingXml);
				break;

			case Native.GAME_HANDLER_BROWSE_RATE_THIS_GAME:
				handleBrowseRateThisGame();
				break;

			case Native.GAME_HANDLER_BROWSE_FACEBOOK:
				handleBrowseFacebook();
				break;

			case Native.GAME_HANDLER_BROWSE_TWITTER:
				handleBrowseTwitter();
				break;

			case Native.GAME_HANDLER_BROWSE_SEQUEL:
				handleBrowseSequel();
				break;

			case Native.GAME_HANDLER_SEND_SYLARIX_NEWS_LETTER:
				handleSendSylarixNewsLetter();
				break;

			case Native.GAME_HANDLER_SEND_TELL_FRIEND_LETTER:
				handleSendTellFriendLetter();
				break;

			case Native.GAME_HANDLER_SEND_MORE_FREE_LEVELS_LETTER:
				handleSendMoreFreeLevelsLetter();
				break;

			case Native.GAME_HANDLER_SHOW_RATING_NOTIFICATION:
				handleShowRatingNotification();
				break;

			case Native.GAME_HANDLER_SHOW_MORE_SYLARIX_GAMES:
				handleShowMoreSylarixGames();
				break;

			case Native.GAME_HANDLER_KEEP_SCREEN_ON:
				// Keep-screen-on stays in effect until the matching off message clears the flag.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;

			case Native.GAME_HANDLER_KEEP_SCREEN_OFF:
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;

			default:
				log.error("handleMessage: invalid message");
				break;
			}
		}
	};
	
	/**
	 * Copies the three clip keys from the native bundle into the intent under the same names;
	 * absent keys yield null strings or false.
	 */
	private void handlePlayClip(Bundle bundle)
	{
		// Start ClipActivity
		Intent intent = new Intent(this, ClipActivity.class);
		intent.putExtra("ExtraClipName", bundle.getString("ExtraClipName"));
		intent.putExtra("ExtraPlayerName", bundle.getString("ExtraPlayerName"));
		intent.putExtra("ExtraHasMute", bundle.getBoolean("ExtraHasMute"));
		startActivityForResult(intent,REQUEST_CLIP_ACTIVITY);
	}
	
	private void handleShowKeyboard()
	{
		// When focus is refused, neither the listener nor the keyboard is added.
		if(textField.requestFocus())
		{
			textField.addTextChangedListener(textChangedListener);

			// keyboard must be shown after handling focus
			InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(textField, 0);
		}
	}

	/**
	 * Hides the keyboard using the field's window token; the listener is removed first so input
	 * stops reaching it.
	 */
	private void handleHideKeyboard()
	{
		// remove TextChangedListener
		textField.removeTextChangedListener(textChangedListener);

		// keyboard must be hidden before handling unfocus
		InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
	}

	// open the store page; Barnes & Noble links go through StoreNookActivity
	private void handleBrowseRateThisGame()
	{
		try
		{
			// uriStore picks the route: a matching prefix opens the in-app store activity with the
			// URL as extra "urlStore", and any other value is opened with ACTION_VIEW. If no
			// activity handles either, the separate urlStore field is tried in a browser; a second
			// failure is only logged.
			String urlStore = constants.uriStore;
			if(urlStore.startsWith("http://www.barnesandnoble.com/w/?ean="))
			{
				startActivity(new Intent(this, StoreNookActivity.class).putExtra("urlStore", urlStore));
			}
			else
			{
				// launch Android Market
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(constants.uriStore)));
			}
		}
		catch (ActivityNotFoundException e)
		{
			log.warning(String.format("handleBrowseRateThisGame: %s", e.getMessage()));

			try
			{
				// launch Web Browser
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(constants.urlStore)));
			}
			catch (ActivityNotFoundException ex)
			{
				log.error(String.format("handleBrowseRateThisGame: %s", ex.getMessage()));
			}
		}
	}

	private void handleBrowseFacebook()
	{
		try
		{
			// The link comes from string resources; with no handler the request is only logged.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_facebook))));
		}
		catch (ActivityNotFoundException e)
		{
			log.error(String.format("handleBrowseFacebook: %s", e.getMessage()));
		}
	}

	private void handleBrowseTwitter()
	{
		try
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_twitter))));
		}
		catch (ActivityNotFoundException e)
		{
			log.error(String.format("handleBrowseTwitter: %s", e.getMessage()));
		}
	}

	private void handleBrowseSequel()
	{
	}

	private void handleSendSylarixNewsLetter()
	{
		// The body format gets the application name and the packed language code as its two
		// arguments.
		sendLetter(constants.recipientSylarixNewsLetter,
				getString(R.string.letter_sylarix_news_subject),
				String.format(getString(R.string.letter_sylarix_news_text), constants.applicationName, getLanguageCode()));
	}

	private void handleSendTellFriendLetter()
	{
		// An empty recipient makes sendLetter leave the address blank for the user to fill; the
		// body embeds the web store URL.
		sendLetter("",
				String.format(getString(R.string.letter_tell_friend_subject), constants.applicationName),
				String.format(getString(R.string.letter_tell_friend_text), constants.applicationName, constants.urlStore));
	}

	private void handleSendMoreFreeLevelsLetter()
	{
		sendLetter(constants.recipientMoreFreeLevelsLetter,
				getString(R.string.letter_more_free_levels_subject),
				String.format(getString(R.string.letter_more_free_levels_text), constants.applicationName, getLanguageCode()));
	}

	private void handleShowRatingNotification()
	{
		// An empty uriStore means no store to rate, so no dialog appears. The dialog cannot be
		// dismissed with back, so one of the three buttons always reports the choice.
		if(!constants.uriStore.equals(""))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(constants.applicationName);
			builder.setMessage(String.format(getString(R.string.rating_notification_text), constants.applicationName))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.rating_notification_button_now), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// Native is told first, then the same store routing as the
							// rate-this-game message runs.
							Native.handleRatingNotificationOpened();
							handleBrowseRateThisGame();
						}
					}).setNeutralButton(getString(R.string.rating_notification_button_later), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// "Later" and "skip" both cancel; the boolean tells native whether the
							// user declined for good (true) or only postponed.
							Native.handleRatingNotificationCanceled(false);
						}
					}).setNegativeButton(getString(R.string.rating_notification_button_skip), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							Native.handleRatingNotificationCanceled(true);
						}
					});
			builder.create().show();
		}
	}

	private void handleShowMoreSylarixGames()
	{
		// get URL_MPG from Shared Preferences
		SharedPreferences prefs = getSharedPreferences((String) null, MODE_PRIVATE);
		// A URL saved from the marketing XML takes precedence; constants.urlMpg is used only when
		// none was saved.
		String urlMpg = prefs.getString(KEY_URL_MPG, constants.urlMpg);

		Intent intent = new Intent(this, MpgActivity.class);
		intent.putExtra("ExtraUrl", urlMpg);
		// The sign-up array holds, in order, recipient, subject and body, the same letter the
		// newsletter message sends.
		intent.putExtra("ExtraSignUp", 
				new String[] {
						constants.recipientSylarixNewsLetter,
						getString(R.string.letter_sylarix_news_subject),
						String.format(getString(R.string.letter_sylarix_news_text),
								constants.applicationName, getLanguageCode())});
		startActivityForResult(intent, REQUEST_MPG_ACTIVITY);
	}

	// packs the first two characters of the language code into an int
	private static int getLanguageCode()
	{
		// Example: "en" gives 'e' (0x65) then 'n' (0x6E), packed as 0x656E = 25966; an empty
		// language gives 0, and a one-letter code gives its char value.
		String lang = Locale.getDefault().getLanguage();
		int code = 0;
		for(int i = 0; i < Math.min(2, lang.length()); i++)
		{
			code <<= 8;
			code |= lang.charAt(i);
		}
		return code;
	}

	private void sendLetter(String recipient, String subject, String text)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		// Null or empty recipients add no EXTRA_EMAIL, leaving the address field empty.
		if(recipient != null && !recipient.equals(""))
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
		if(subject != null)
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The text is parsed as HTML, so resource bodies may contain markup such as links.
		if(text != null)
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
		// This MIME type narrows the chooser to email-capable apps.
		intent.setType("message/rfc822");
		try
		{
			startActivity(Intent.createChooser(intent,
					getText(R.string.title_chooser_email_client)));
		}
		catch (ActivityNotFoundException e)
		{
			// With no email app installed the user sees a short toast instead.
			Toast.makeText(getBaseContext(),
				getText(R.string.text_no_email_client),Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Downloads the marketing XML on a worker thread and parses it in onPostExecute on the main
	 * thread, where it may write preferences and call native.
	 */
	private class DownloadMarketingXmlTask extends AsyncTask<String, Integer, String>
	{
		private final Logger log = new Logger(DownloadMarketingXmlTask.class.getSimpleName());

		@Override
		protected String doInBackground(String... param)
		{
			// download xml
			try
			{
				// A malformed URL or a failure to open the connection reaches the outer catch, and
				// null is returned.
				URL url = new URL(param[0]);
				HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
				InputStream in = null;

				try
				{
					in = urlConnection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					StringBuilder builder = new StringBuilder();

					// readLine drops line terminators, so the lines are joined with no separators.
					String line = reader.readLine();
					while(line != null)
					{
						builder.append(line);
						line = reader.readLine();
					}

					return builder.toString();
				}
				catch(Exception e)
				{
					// Read failures are logged here and fall through to the null return after
					// cleanup.
					log.warning(String.format("doInBackground: %s", e.toString()));
				}
				finally
				{
					// Runs on both the success and failure paths, so the stream and connection are
					// released even after the early return above or a failed open.
					if(in != null)
						in.close();
					urlConnection.disconnect();
				}
			}
			catch(Exception e)
			{
				log.warning(String.format("doInBackground: %s", e.toString()));
			}

			// Null marks a failed download, which onPostExecute skips.
			return null;
		}

		@Override
        protected void onPostExecute(String xml)
        {
			if(xml != null)
			{
				log.debug(xml);

				try
	            {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	                XmlPullParser parser = factory.newPullParser();
	        		
	                parser.setInput(new StringReader(xml));
	                
	                int eventType = parser.getEventType();
	                // The loop ends at the first END_TAG. The first START_TAG must be MoreGames or
	                // parsing stops; a nested element would also stop it by name, so
	                // handleCheckMarketing is called at most once.
	                while(eventType != XmlPullParser.END_TAG)
	                {
	                	if(eventType == XmlPullParser.START_TAG)
	                	{
                			String name = parser.getName();
	                		if(!name.equals("MoreGames"))
	                			return;

	    	            	String str;
	    	            		
	    	            	// updatedate is the only mandatory attribute; without it parsing stops
	    	            	// and native is not called.
	    	            	str = parser.getAttributeValue(null, "updatedate");
            				if(str == null || str.equals(""))
            				{
            					log.error("onPostExecute: attribute updatedate is invalid");
            					return;
            				}
	    	            	String updatedate = str;

	    	            	str = parser.getAttributeValue(null, "new");
    			            // Only the exact value "yes" counts as new; a missing or other value
    			            // is false.
    			            boolean isnew = (str != null && str.equals("yes"));

	    	            	// A missing first or message is logged and passed as an empty string
	    	            	// rather than aborting.
	    	            	str = parser.getAttributeValue(null, "first");
            				if(str == null || str.equals(""))
            				{
            					log.error("onPostExecute: attribute first is invalid");
            					str = "";
            				}
	    	            	String first = str;

	    	            	str = parser.getAttributeValue(null, "message");
            				if(str == null || str.equals(""))
            				{
            					log.error("onPostExecute: attribute message is invalid");
            					str = "";
            				}
	    	            	String message = str;
	    		                
	    		            // Defaults sent to native when the optional attributes are absent or
	    		            // unrecognized.
	    		            String inapp = "purchase";
	    		            int discount = 0;
	    		            boolean hasTrial = false;
	    		                
	    		            // Example: inapp="discount" discount="50" gives inapp "discount" and
	    		            // discount 50; inapp="free" gives "free" with discount 0; a missing or
	    		            // unknown inapp keeps "purchase".
	    		            str = parser.getAttributeValue(null, "inapp");
		            		if(str == null)
		            		{
		            			log.warning("onPostExecute: attribute inapp is null");
		            		}
		            		else if(str.equals("discount"))
		            		{
		            			inapp = str;
		            				
				            	str = parser.getAttributeValue(null, "discount");
			            		if(str == null)
			            		{
			            			log.error("onPostExecute: attribute discount is invalid");
			            			return;
			            		}
			            			
			            		// Only 30, 50 and 75 are accepted; "0" keeps 0 silently, and any
			            		// other value is logged and leaves discount as it was.
			            		if(str.equals("30"))
			            			discount = 30;
			            		else if(str.equals("50"))
			            			discount = 50;
			            		else if(str.equals("75"))
			            			discount = 75;
			            		else if(!str.equals("0"))
			            			log.warning(String.format("onPostExecute: attribute discount=%s is invalid", str));
		            		}
		            		else if(str.equals("purchase") || str.equals("free"))
		            		{
		            			inapp = str;
		            		}
		            		else
		            		{
		            			log.warning(String.format("onPostExecute: attribute inapp=%s is invalid", str));
		            		}
		            			
	    		            // Only "yes" enables the trial; other values leave it false without a
	    		            // warning.
	    		            str = parser.getAttributeValue(null, "trial");
		            		if(str == null)
		            		{
		            			log.warning("onPostExecute: attribute trial is null");
		            		}
		            		else if(str.equals("yes"))
		            		{
		            			hasTrial = true;
		            		}
	    		                
	    		            // A non-empty url replaces the stored more-games URL even if later
	    		            // attributes abort parsing.
	    		            str = parser.getAttributeValue(null, "url");
		            		if(str != null && !str.equals(""))
		            		{
		            			// save url "More Games" in shared preferences
		            			SharedPreferences prefs = getSharedPreferences((String) null, MODE_PRIVATE);
		                		SharedPreferences.Editor editor = prefs.edit();
		                		editor.putString(GameActivity.KEY_URL_MPG, str);
		                		// commit writes synchronously on the UI thread;
		                		// handleShowMoreSylarixGames reads this key later and falls back
		                		// to constants.urlMpg when absent.
		                		editor.commit();
		            		}
		            			
		            		// full defaults to "off"; "discount" re-reads the same discount
		            		// attribute, so it overwrites discount with the same value, and a
		            		// missing discount aborts before native is called.
		            		String full = "off"; 
	    		            str = parser.getAttributeValue(null, "full");
		            		if(str == null)
		            		{
		            			log.warning("onPostExecute: attribute full is null");
		            		}
		            		else if(str.equals("discount"))
		            		{
		            			full = str;
				            	str = parser.getAttributeValue(null, "discount");
			            		if(str == null)
			            		{
			            			log.error("onPostExecute: attribute discount is invalid");
			            			return;
			            		}
			            			
			            		if(str.equals("30"))
			            			discount = 30;
			            		else if(str.equals("50"))
			            			discount = 50;
			            		else if(str.equals("75"))
			            			discount = 75;
			            		else if(!str.equals("0"))
			            			log.warning(String.format("onPostExecute: attribute discount=%s is invalid", str));
		            		}
		            		else if(str.equals("inapp") || str.equals("off"))
		            		{
		            			full = str;
		            		}
		            		else
		            		{
		            			log.warning(String.format("onPostExecute: attribute full=%s is invalid", str));
		            		}
		            			
		            		// Marketing Info
		            		Native.handleCheckMarketing(updatedate, isnew, first, message, inapp, discount, hasTrial, full);
		        		}
	                	// Moves past the start tag; for a childless MoreGames the next event is
	                	// its END_TAG, which ends the loop.
	                	eventType = parser.next();
	                }
	            }
				catch(Exception e)
	            {
					// Any parser error ends parsing and is printed and logged; native is not
					// called for that document if the error came first.
					e.printStackTrace();
					log.error(e.getMessage());
	            }
			}
        }
	}
	
	/**
	 * Immutable launch settings parcelled through the intent: application name, data path, letter
	 * recipients, marketing and more-games URLs, a store URI with a web store fallback, and the
	 * main and optional patch resource packages. writeToParcel and the private Parcel constructor
	 * must keep the same field order, or values arrive in the wrong fields.
	 */
	public static class Constants implements Parcelable
	{
		/**
		 * Required by Parcelable; getParcelableExtra uses it to rebuild the object.
		 */
		public static final Parcelable.Creator<Constants> CREATOR = new Parcelable.Creator<Constants>()
		{
			@Override
			public Constants createFromParcel(Parcel in)
			{
				return new Constants(in);
			}

			@Override
			public Constants[] newArray(int size)
			{
				return new Constants[size];
			}
		};

		public final String applicationName;
		public final String dataPath;
		public final String recipientSylarixNewsLetter;
		public final String recipientMoreFreeLevelsLetter;
		public final String urlMarketingXml;
		public final String urlMpg;
		/**
		 * Store link tried first; its prefix also picks the in-app store route.
		 */
		public final String uriStore;
		/**
		 * Web store link, used as the browser fallback and inside the tell-a-friend body.
		 */
		public final String urlStore;
		public final ResourcePackage mainResourcePackage;
		/**
		 * May be null; onCreate then passes null path and prefix to native.
		 */
		public final ResourcePackage patchResourcePackage;

		public Constants(String applicationName,
						 String dataPath,
						 String recipientSylarixNewsLetter,
						 String recipientMoreFreeLevelsLetter,
						 String urlMarketingXml,
						 String urlMpg,
						 String uriStore,
						 String urlStore,
						 ResourcePackage mainResourcePackage,
						 ResourcePackage patchResourcePackage)
		{
			this.applicationName = applicationName;
			this.dataPath = dataPath;
			this.recipientSylarixNewsLetter = recipientSylarixNewsLetter;
			this.recipientMoreFreeLevelsLetter = recipientMoreFreeLevelsLetter;
			this.urlMarketingXml = urlMarketingXml;
			this.urlMpg = urlMpg;
			this.uriStore = uriStore;
			this.urlStore = urlStore;
			this.mainResourcePackage = mainResourcePackage;
			this.patchResourcePackage = patchResourcePackage;
		}

		private Constants(Parcel in)
		{
			applicationName = in.readString();
			dataPath = in.readString();
			recipientSylarixNewsLetter = in.readString();
			recipientMoreFreeLevelsLetter = in.readString();
			urlMarketingXml = in.readString();
			urlMpg = in.readString();
			uriStore = in.readString();
			urlStore = in.readString();
			// A null written by writeParcelable reads back as null, which keeps the optional patch
			// package optional.
			mainResourcePackage = in.readParcelable(ResourcePackage.class.getClassLoader());
			patchResourcePackage = in.readParcelable(ResourcePackage.class.getClassLoader());
		}

		@Override
		public int describeContents()
		{
			// No file descriptors are parcelled, so no content flags are set.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			out.writeString(this.applicationName);
			out.writeString(this.dataPath);
			out.writeString(this.recipientSylarixNewsLetter);
			out.writeString(this.recipientMoreFreeLevelsLetter);
			out.writeString(this.urlMarketingXml);
			out.writeString(this.urlMpg);
			out.writeString(this.uriStore);
			out.writeString(this.urlStore);
			out.writeParcelable(mainResourcePackage, 0);
			out.writeParcelable(patchResourcePackage, 0);
		}

		/**
		 * A path and prefix pair handed to native initialization; like Constants, its read order
		 * matches its write order.
		 */
		public static class ResourcePackage implements Parcelable
		{
			public static final Parcelable.Creator<ResourcePackage> CREATOR =
					new Parcelable.Creator<ResourcePackage>()
					{
						@Override
						public ResourcePackage createFromParcel(Parcel in)
						{
							return new ResourcePackage(in);
						}

						@Override
						public ResourcePackage[] newArray(int size)
						{
							return new ResourcePackage[size];
						}
					};

			public final String path;
			public final String prefix;

			public ResourcePackage(String path, String prefix)
			{
				this.path = path;
				this.prefix = prefix;
			}

			private ResourcePackage(Parcel in)
			{
				path = in.readString();
				prefix = in.readString();
			}

			@Override
			public int describeContents()
			{
				return 0;
			}

			@Override
			public void writeToParcel(Parcel out, int flags)
			{
				out.writeString(this.path);
				out.writeString(this.prefix);
			}
		}
	}
}
