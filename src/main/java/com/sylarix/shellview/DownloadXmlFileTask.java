/*
 * Fetches one text file from the first URI passed to execute and returns its text with each line
 * ended by '\n'. It also stores the text's MD5 as 32 lowercase hex characters. onPostExecute hands
 * both to the listener only when the download worked; on any exception the result is null and the
 * listener is not called.
 */
package com.sylarix.shellview;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class DownloadXmlFileTask extends AsyncTask<String, String, String> {
	
	interface DownloadProgressListener {
		void onDownloadComplete(String xmlData, String md5);
	}
	
	private DownloadProgressListener listener;
 
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask runs the two in that order.
	 */
	private String md5;
 
	DownloadXmlFileTask(DownloadProgressListener listener) {
		this.listener = listener;
	}
 
    @Override
    protected String doInBackground(String... uri) {    	
    	String data = null;
        try {
        	URL url = new URL(uri[0]);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			
			try {
				InputStream is = connection.getInputStream();
				
				MessageDigest md;
				md = MessageDigest.getInstance("MD5");
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder xmlBuilder = new StringBuilder();
 
				String line;
				while ((line = reader.readLine()) != null) {
					xmlBuilder.append(line).append('\n');
				}
				data = xmlBuilder.toString();
				
				// Hashes the text as it is saved, one '\n' after each line, so that it matches
				// Helpers.getMD5 of the saved copy whatever line ends the server uses.
				byte[] mdbytes = md.digest(data.getBytes());
				StringBuffer hexString = new StringBuffer();
		    	for (int i=0;i<mdbytes.length;i++) {
		    		// Bytes up to 0x0f get a leading zero so every byte yields two digits, e.g.
		    		// 0x0a gives "0a" rather than "a".
		    		if ((0xff & mdbytes[i]) <= 0x0f) {
		    			hexString.append("0"+Integer.toHexString((0xFF & mdbytes[i])));
		    		} else {
			    		hexString.append(Integer.toHexString(0xFF & mdbytes[i]));
		    		}
		    	}
		    	md5 = hexString.toString();
		    	
				is.close();
			} finally {
				connection.disconnect();
			}
        } catch (Exception e) {
        	data = null;
        }
        return data;
    }
 
    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
        	listener.onDownloadComplete(result, md5);
        }
    }
 
}
