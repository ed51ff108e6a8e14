/*
 * Downloads image files from urlPrefix + name to saveDirectory + name in the background, writing
 * each one to a .tmp file first. onPostExecute renames every accepted file into place and notifies
 * the listener only if the whole batch succeeded; otherwise it deletes their .tmp files.
 */
package com.sylarix.shellview;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

public class DownloadImageFilesTask extends AsyncTask<String, Integer, Boolean> {
	
	interface DownloadProgressListener {
		void onDownloadComplete();
	}
	
	private DownloadProgressListener listener;
	
	private static final String tmpExt = ".tmp";
	private String saveDirectory;
	private String urlPrefix;
	/**
	 * Names accepted so far; it is filled in the background and read by onPostExecute, which
	 * AsyncTask runs after doInBackground returns.
	 */
	private LinkedList<String> downloadFiles = new LinkedList<String>();

	DownloadImageFilesTask(String saveDirectory, String urlPrefix,
			DownloadProgressListener listener) {
		this.listener = listener;
		this.saveDirectory = saveDirectory;
		this.urlPrefix = urlPrefix;
	}

	@Override
	protected Boolean doInBackground(String... fileNames) {
		int count;
		byte data[] = new byte[1024 * 4];
		Log.d("ATW80D", "Downloading Images....");
		try {
			for (String item : fileNames) {
				// Both the final path and the .tmp path are checked as canonical paths, so a name
				// like ../x.png is rejected before its request is made and the whole batch fails.
				if (!isInsideSaveDirectory(new File(saveDirectory + item))
						|| !isInsideSaveDirectory(new File(saveDirectory + item + tmpExt))) {
					throw new IOException("Invalid file name: " + item);
				}
				// The name is added before the request, so a failed transfer's partial .tmp file
				// is deleted too.
				downloadFiles.add(item);
				URL url = new URL(urlPrefix + item);			
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();	
				connection.setRequestMethod("GET");
				connection.connect();
				
				File file = new File(saveDirectory + item + tmpExt);
				file.getParentFile().mkdirs();
				
				try (FileOutputStream out = new FileOutputStream(file);
						InputStream in = connection.getInputStream()) {
					while ((count = in.read(data)) > 0) {					
						out.write(data, 0, count);
					}
				} finally {
					connection.disconnect();
				}
			}
		} catch (Exception e) {
			Log.d("ATW80D", e.toString());
			return false;
		}
		return true;
	}

	private boolean isInsideSaveDirectory(File file) throws IOException {
		String dir = saveDirectory == null ? "" : saveDirectory;
		// Names are appended to saveDirectory as raw strings, so without a trailing separator its
		// parent is the base; the added separator keeps /a/files from matching /a/files2.
		File base = dir.endsWith(File.separator) ? new File(dir)
				: new File(dir).getParentFile();
		if (base == null) {
			base = new File(".");
		}
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			for (String item : downloadFiles) {
				new File(saveDirectory + item + tmpExt)
					.renameTo(new File(saveDirectory + item));
			}
			listener.onDownloadComplete();
		} else {
			for (String item : downloadFiles) {
				File file = new File(saveDirectory + item + tmpExt); 
				file.delete();
			} 			
		}
	}

}
