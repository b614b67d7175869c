/*
 * Reports the total and free space of external storage through StatFs, and measures the app's data
 * folder by walking it recursively. Each call reads the file system again; nothing is cached.
 */
package com.fennono.client.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Sizes of the external storage, in bytes, and of the part the app's own folder takes.
 */
public class StorageUtils {

	private StorageUtils() {
	}

	public static boolean isSDCardPresent() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static long getTotalStorage() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Block count times block size in long avoids int overflow on large volumes; these Long
		// getters need API level 18.
		return stat.getBlockCountLong() * stat.getBlockSizeLong();
	}

	public static long getAvailableStorage() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	public static long getFennonoStorage() {
		return sizeOf(new File(PathUtil.getDataDirectoryPath()));
	}

	private static long sizeOf(File file) {
		// A missing path is not a directory, and File.length returns 0 for it, so a data folder
		// that doesn't exist counts as 0 bytes.
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		// listFiles returns null on an I/O error, and such a folder then adds nothing to the size.
		if (children != null) {
			for (File child : children) {
				size += sizeOf(child);
			}
		}
		return size;
	}
}
