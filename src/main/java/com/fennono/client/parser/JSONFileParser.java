/*
 * Reads a whole local file as UTF-8 text and parses it as a JSON array. A missing file makes
 * openInputStream return null, so the inherited parse returns null. Unreadable or malformed
 * content is logged and also gives null.
 */
package com.fennono.client.parser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONArray;

public class JSONFileParser extends InputStreamParser<JSONArray> {
	private String mJSONFilePath;

	public JSONFileParser(String jsonFilePath) {
		mJSONFilePath = jsonFilePath;
	}

	@Override
	public InputStream openInputStream() {
		InputStream is = null;
		try {
			is = new FileInputStream(new File(mJSONFilePath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return is;
	}

	@Override
	protected JSONArray parse(InputStream is) {
		// The inherited parse never passes null here, so this guard only matters for calls from a
		// subclass.
		if (is == null) throw new IllegalArgumentException("Input stream should not be null!");

		JSONArray data = null;
		ByteArrayOutputStream baos = null;
		try {
			byte[] buffer = new byte[4096];
			baos = new ByteArrayOutputStream();
			int length;
			// All bytes are collected before decoding, so a multibyte UTF-8 character split across
			// two reads stays intact.
			while ((length = is.read(buffer)) != -1) {
				baos.write(buffer, 0, length);
			}

			byte[] jsonByte = baos.toByteArray();
			String jsonString = new String(jsonByte, "UTF-8");
			data = new JSONArray(jsonString);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}
}
