/*
 * Fetches a JSON array with an HTTP GET and returns it as parsed. The connection stays in a field
 * between openInputStream and onParseFinish, which disconnects it. onParseFinish runs only after a
 * non-null stream, so the field is set by then. Overlapping parses on one instance would share
 * that field.
 */
package com.fennono.client.parser;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONNetworkParser extends InputStreamParser<JSONArray> {
	private String mUrl;
	private HttpURLConnection mConnection;

	public JSONNetworkParser(String url) {
		mUrl = url;
	}

	@Override
	public InputStream openInputStream() {
		InputStream is = null;
		try {
			URL url = new URL(mUrl);
			mConnection = (HttpURLConnection) url.openConnection();
			mConnection.setReadTimeout(5000);
			mConnection.setRequestMethod("GET");
			is = mConnection.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is;
	}

	@Override
	protected JSONArray parse(InputStream is) {
		if (is == null) return null;

		ByteArrayOutputStream baos = null;
		try {
			byte[] buffer = new byte[4096];
			baos = new ByteArrayOutputStream();
			int length = 0;
			while ((length = is.read(buffer)) != -1) {
				baos.write(buffer, 0, length);
			}

			byte[] jsonByte = baos.toByteArray();
			String jsonString = new String(jsonByte, "UTF-8");
			JSONArray jsons = new JSONArray(jsonString);
			String thumb;
			String videoURL;
			// Each element's Thumbnail and videoURL are URL-decoded only for logging, and the
			// returned array keeps the raw values. An element missing Thumbnail, videoURL or title
			// makes getString throw, and the whole result becomes null.
			for (int i = 0; i < jsons.length(); ++i) {
				JSONObject json = jsons.getJSONObject(i);
				thumb = URLDecoder.decode(json.getString("Thumbnail"), "UTF-8");
				videoURL = URLDecoder.decode(json.getString("videoURL"), "UTF-8");
				Log.i("devlog", "thumb=" + thumb + "; videoURL=" + videoURL + "; title=" + json.getString("title"));
			}
			return jsons;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override public void onParseFinish(JSONArray data) {
		super.onParseFinish(data);
		mConnection.disconnect();
		mConnection = null;
	}
}
