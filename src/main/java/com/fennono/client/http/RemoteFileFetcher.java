/*
 * Downloads the body of a GET request into a local file at the given path and returns that file,
 * or null on any failure. The connection is opened first, so an unreachable server leaves the disk
 * untouched. Missing parent directories are created before writing.
 */
package com.fennono.client.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteFileFetcher {
	public static File fetchFileFromServer(String path, String serverUrl) {
		URL url = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			url = new URL(serverUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(5000);
			conn.setRequestMethod("GET");
			is = conn.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		File file = null;
		FileOutputStream fos = null;
		try {
			file = new File(path);
			if (!file.exists()) {
				File directory = file.getParentFile();
				if (!directory.exists() && !directory.mkdirs())
					return null;

				if (!file.createNewFile())
					return null;
			}

			// An existing file is truncated and overwritten. If copying fails, the partly written
			// file is deleted.
			fos = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.flush();

		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			return null;
		} finally {
			try {
				is.close();
				fos.close();
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file;
	}
}
