/*
 * Builds every path under a single folder on external storage. Cache files are named by the MD5
 * digest of their url, and video files by a cleaned title plus that same digest. Because the
 * digest depends only on the url, a given url always maps to the same cache and video file. Two
 * videos with the same title but different urls still get different names.
 */
package com.fennono.client.util;

import android.os.Environment;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Paths of the app's files on external storage. Each path depends only on its inputs, and the url
 * digest keeps the files of different videos apart.
 */
public class PathUtil {
	private static final String DATA_DIRECTORY = "fennono";
	private static final String CACHE_DIRECTORY = ".cache";
	private static final String VIDEO_DIRECTORY = "videos";
	private static final String TEMP_SUFFIX = ".tmp";

	private PathUtil() {
	}

	public static String getDataDirectoryPath() {
		return Environment.getExternalStorageDirectory().getPath() + File.separator + DATA_DIRECTORY;
	}

	public static String getCacheFilePath(String url) {
		return getDataDirectoryPath() + File.separator + CACHE_DIRECTORY + File.separator + digest(url);
	}

	public static String getVideoFilePath(String name, String url) {
		// Backslash, slash, colon, star, question mark, quote, angle brackets and pipe each become
		// an underscore, so a title such as "a/b" can't add a folder level.
		String fileName = name.replaceAll("[\\\\/:*?\"<>|]", "_") + "_" + digest(url);
		int dot = url.lastIndexOf('.');
		if (dot > url.lastIndexOf('/')) {
			fileName += url.substring(dot);
		}
		return getDataDirectoryPath() + File.separator + VIDEO_DIRECTORY + File.separator + fileName;
	}

	public static String getVideoTempFilePath(String name, String url) {
		return getVideoFilePath(name, url) + TEMP_SUFFIX;
	}

	private static String digest(String text) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// Signum 1 keeps the BigInteger non-negative, and %032x pads with leading zeros, so
			// the digest is always 32 hex digits.
			return String.format("%032x", new BigInteger(1, md5));
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			// Used only when MD5 or UTF-8 is unavailable; this gives a shorter, unpadded hex
			// string of the String hash.
			return Integer.toHexString(text.hashCode());
		}
	}
}
