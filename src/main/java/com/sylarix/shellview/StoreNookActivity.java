package com.sylarix.shellview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens the Nook shop's details for the EAN in the "urlStore" address, or the address itself
 * when no shop answers, and finishes.
 */
public class StoreNookActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String urlStore = getIntent().getStringExtra("urlStore");
		try {
			Intent intent = new Intent("com.bn.sdk.shop.details");
			// The EAN is the text after the first "ean=". For ".../w/?ean=2940000000001" the extra
			// is "2940000000001".
			intent.putExtra("product_details_ean", urlStore.substring(urlStore.indexOf("ean=") + "ean=".length()));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlStore)));
		}
		// Finishes in both cases, so this screen never stays open.
		finish();
	}
}
