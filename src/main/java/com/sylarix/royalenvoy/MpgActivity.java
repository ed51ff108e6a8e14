/*
 * Shows the web page named by EXTRA_URL in a WebView, falling back to a local page and then a
 * default page when loading fails or stalls. A WebViewClient intercepts links: sign-up pages open
 * an email chooser filled from EXTRA_SIGNUP, shop links open a product-details action, and other
 * http links and the two app schemes go to outside apps. The activity result is OK only while the
 * requested page is the last one to have started loading.
 */
package com.sylarix.royalenvoy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.sylarix.util.Logger;

public class MpgActivity extends Activity {
	public static final String EXTRA_URL = "ExtraUrl";
	public static final String EXTRA_SIGNUP = "ExtraSignUp";

	private static final Logger log = new Logger(MpgActivity.class.getSimpleName());

	private static Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		log.verbose("onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.mpg_activity);

		// Stays canceled unless the requested page starts loading, so leaving early reports
		// cancellation.
		setResult(RESULT_CANCELED);

		Bundle extras = getIntent().getExtras();

		// The launching intent must carry extras with EXTRA_URL; getExtras returns null when there
		// are none.
		final String mpgUrl = extras.getString(EXTRA_URL);

		WebView webView = (WebView) findViewById(R.id.mpg_web_view);
		webView.setWebViewClient(new WebViewClient() {
			private boolean timeout;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true means the link was handed elsewhere; false lets the WebView load
				// it itself, as after a failed launch.
				boolean result = true;

				if (url != null && (url.startsWith("http://content.studio.example/android/html/sign-up.html") || url.startsWith("http://content.studio.example/amazon/html/sign-up.html") || url.startsWith("file:///android_asset/mpg/sign-up.html"))) {
					// The array must hold at least three entries, read as address, subject and
					// HTML body; null entries are left out of the email.
					String [] signUp = getIntent().getStringArrayExtra(EXTRA_SIGNUP);
					Intent i = new Intent(Intent.ACTION_SEND);
					if (signUp[0] != null) {
						i.putExtra(Intent.EXTRA_EMAIL, new String[]{signUp[0]});
					}
					if (signUp[1] != null) {
						i.putExtra(Intent.EXTRA_SUBJECT, signUp[1]);
					}
					if (signUp[2] != null) {
						i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(signUp[2]));
					}
					i.setType("message/rfc822");
					
					try {
						startActivity(Intent.createChooser(i, getText(R.string.title_chooser_email_client)));
					} catch (ActivityNotFoundException ex) {  
				        Toast.makeText(getBaseContext(),
				                getText(R.string.text_no_email_client), Toast.LENGTH_SHORT).show();
				    }
				} else if (url != null && url.startsWith("http://www.barnesandnoble.com/w/?ean=")) {
					try {
						// Everything after the prefix becomes the product identifier; if no app
						// handles the action, startActivity throws and the page loads in the
						// WebView instead.
						String ean = url.substring("http://www.barnesandnoble.com/w/?ean=".length());
			            Intent i = new Intent();
			            i.setAction("com.bn.sdk.shop.details");
			            i.putExtra("product_details_ean", ean);
			            startActivity(i);
					} catch (Exception e) {
			            result = false;
					}
				} else if (url != null && (url.startsWith("http://") || url.startsWith("amzn://") || url.startsWith("market://"))) {
					try {
					    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					    view.getContext().startActivity(i);
					} catch (Exception e) {
			            result = false;
					}
				} else {
					result = false;
				}

				return result;
			}

			@Override
			public void onPageStarted(final WebView webView, String url, Bitmap favicon) {
				super.onPageStarted(webView, url, favicon);

				log.debug(String.format("onPageStarted: url=%s", url));
				
				// The timeout flag is armed only for the requested page and cleared by
				// onPageFinished or onReceivedError for any page; if it is still armed 7000 ms
				// later, the local page replaces it.
				if (url.equals(mpgUrl)) {
					timeout = true;
					// Fall back to the local page if the remote one has not finished loading in time
					mHandler.postDelayed(new Runnable() {
						public void run() {
							if (timeout) {
								webView.loadUrl(MpgActivity.this.getString(R.string.localmpgurl));
							}
						}
					}, 7000);
				}
				// Any later page start, including a fallback page, resets the result to canceled.
				setResult(url.equals(mpgUrl) ? RESULT_OK : RESULT_CANCELED);
			}
			
			public void onPageFinished(WebView view, String url) {
				timeout = false;
				super.onPageFinished(view, url);
			}
			
			@Override
			public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
				log.debug(String.format("onReceivedError: errorCode=%s, description=%s, failingUrl=%s", errorCode, description, failingUrl));
				timeout = false;
				// Errors walk a chain from the requested page to the local page to the default
				// page; failures elsewhere get default handling and cancel the result.
				if (failingUrl.equals(mpgUrl)) {
					log.error("LOAD URL ------------------------------");
					webView.loadUrl(MpgActivity.this.getString(R.string.localmpgurl));
				} else if (failingUrl.equals(MpgActivity.this.getString(R.string.localmpgurl))) {
					log.error("LOAD URL 22------------------------------");	
					webView.loadUrl(MpgActivity.this.getString(R.string.defaultmpgurl));
				} else {
					super.onReceivedError(webView, errorCode, description, failingUrl);

					setResult(RESULT_CANCELED);
				}	
			}
		});

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		int screenWidth = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		// A 512-pixel-wide screen gives 0.5 and an initial scale of 50 percent, and a 2048-pixel
		// one gives 200 percent.
		double scaleFactorWidth = screenWidth / 1024.0;
		
		
		webView.clearCache(true);
		webView.setInitialScale((int) (scaleFactorWidth * 100));
		webView.setVerticalScrollBarEnabled(false);
		webView.loadUrl(mpgUrl);
	}

	@Override
	protected void onDestroy() {
		// A fallback still waiting would load into the destroyed web view.
		mHandler.removeCallbacksAndMessages(null);

		super.onDestroy();
	}
}
