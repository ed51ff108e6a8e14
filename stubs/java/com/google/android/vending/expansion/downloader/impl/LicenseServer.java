/*
 * Stand-in for the licence server that the downloader asks before every download. No such
 * server can be reached here, and none is rebuilt: it refuses every application.
 */
package com.google.android.vending.expansion.downloader.impl;

class LicenseServer
{
	static boolean isLicensed(String packageName, String publicKey, byte[] salt)
	{
		return false;
	}
}
