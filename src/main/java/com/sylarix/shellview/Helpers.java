/*
 * Static helpers for the shell XML: they parse it into GameItem lists, read and write its cached
 * copy, hash it, and check that its image files exist. readFileAsString puts '\n' after every
 * line, the same form DownloadXmlFileTask hashes, so a cached copy and a fresh download of the
 * same content give the same hash.
 */
package com.sylarix.shellview;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Helpers {

	/**
	 * Returns the MD5 of the file's line-normalized text as lowercase hex, or an empty string if
	 * the file can't be read, which never equals a real 32-character hash.
	 */
	public static String getMD5(File file) {
		String md5 = "";

		try {
			byte[] digest;
			String data = readFileAsString(file);
			MessageDigest md;
			md = MessageDigest.getInstance("MD5");
			md.update(data.getBytes());
			digest = md.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// Uses the same padding as the download task: 0x05 becomes "05".
				hexString.append(((0xFF & digest[i]) > 0x0F ? "" : "0")
						+ Integer.toHexString((0xFF & digest[i])));
			}
			md5 = hexString.toString();
		} catch (Exception e) {
			md5 = "";
		}

		return md5;
	}

	public static LinkedList<GameItem> parseXML(String xmlData)
			throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(xmlData));
		return parseXML(xpp);
	}

	/**
	 * Walks the parser to END_DOCUMENT and returns items in document order; an Image start tag is
	 * only read while inside a Block, and the inner loop stops at the first Block end tag.
	 */
	public static LinkedList<GameItem> parseXML(XmlPullParser xpp)
			throws XmlPullParserException, IOException {
		LinkedList<GameItem> gameItems = new LinkedList<GameItem>();
		int eventType = xpp.getEventType();		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// Every Image inside a Banners block becomes a BANNER; the inner loop leaves eventType
			// on the Block end tag, so the checks below don't match it.
			if (eventType == XmlPullParser.START_TAG
					&& xpp.getName().equals("Block")
					&& xpp.getAttributeValue(null, "type").equals("Banners")) {
				while ((eventType == XmlPullParser.END_TAG && xpp.getName()
						.equals("Block")) == false) {
					if (eventType == XmlPullParser.START_TAG
							&& xpp.getName().equals("Image")) {
						GameItem item = new GameItem(GameItem.ItemType.BANNER);
						item.setGameName(xpp.getAttributeValue(null, "game"));
						item.setImageFilename(xpp.getAttributeValue(null,
								"texture"));
						item.setOnClickUrl(xpp.getAttributeValue(null, "url"));
						gameItems.add(item);
					}
					eventType = xpp.next();
				}
			}

			if (eventType == XmlPullParser.START_TAG
					&& xpp.getName().equals("Block")
					&& xpp.getAttributeValue(null, "type").equals("Games")) {
				while ((eventType == XmlPullParser.END_TAG && xpp.getName()
						.equals("Block")) == false) {
					if (eventType == XmlPullParser.START_TAG
							&& xpp.getName().equals("Image")) {
						GameItem item = new GameItem(GameItem.ItemType.ICON);
						item.setGameName(xpp.getAttributeValue(null, "game"));
						item.setImageFilename(xpp.getAttributeValue(null,
								"texture"));
						item.setOnClickUrl(xpp.getAttributeValue(null, "url"));
						gameItems.add(item);
					}
					eventType = xpp.next();
				}

			}
			
			if (eventType == XmlPullParser.START_TAG
					&& xpp.getName().equals("ShellSettings")) {
				try {					
					String intervalTime = xpp.getAttributeValue(null, "show_interval");					
					SvTimer.setIntervalTime(Float.valueOf(intervalTime));					
				} catch (Exception ex) {
					// a missing or malformed interval is ignored
				}
			}				

			eventType = xpp.next();
		}

		return gameItems;
	}

	public static String[] extractImageFilenames(
			LinkedList<GameItem> gameItems) {
		// Keeps the list order; an Image without a texture attribute gives a null entry.
		String[] fileNames = new String[gameItems.size()];
		for (int i = 0; i < gameItems.size(); i++) {
			fileNames[i] = gameItems.get(i).getImageFilename();
		}
		return fileNames;
	}

	public static void writeStringToFile(String data, String path)
			throws IOException {
		FileWriter fw = new FileWriter(path);
		fw.write(data);
		fw.close();
	}

	public static String readFileAsString(File file) throws IOException {
		StringBuilder data = new StringBuilder();
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line;
		// A trailing '\n' is added even to the last line, so a file with no final newline reads
		// back with one.
		while ((line = reader.readLine()) != null) {
			data.append(line).append('\n');
		}
		reader.close();
		return data.toString();
	}

	/**
	 * Each path is mainPath + name with no separator added; the loop stops at the first missing
	 * file, and an empty array returns true.
	 */
	public static Boolean filesExist(String mainPath, String[] fileNames) {
		Boolean filesExist = true;
		for (String fileName : fileNames) {
			if (!new File(mainPath + fileName).exists()) {
				filesExist = false;
				break;
			}
		}
		return filesExist;
	}
}
