/*
 * Holds one immutable video record and converts it in two ways: into ContentValues keyed by the
 * KEY_ constants, and to and from a Parcel. The parcel fields are written and read in the same
 * order (name, url, thumbnail url), and the CREATOR depends on that order.
 */
package com.fennono.client.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video: its name, its source url and its thumbnail url. Travels in intents as a Parcelable.
 */
public class VideoItem implements Parcelable {
	public static final String KEY_NAME = "name";
	public static final String KEY_URL = "url";
	public static final String KEY_THUMB_URL = "thumb_url";

	private final String mName;
	private final String mUrl;
	private final String mThumbUrl;

	public VideoItem(String name, String url, String thumbUrl) {
		mName = name;
		mUrl = url;
		mThumbUrl = thumbUrl;
	}

	public String getName() {
		return mName;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getThumbUrl() {
		return mThumbUrl;
	}

	/**
	 * The column keys are the KEY_ constants, so any code that reads these values back must use
	 * the same names.
	 */
	public ContentValues createValues() {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, mName);
		values.put(KEY_URL, mUrl);
		values.put(KEY_THUMB_URL, mThumbUrl);
		return values;
	}

	@Override
	public String toString() {
		return mName + "(" + mUrl + ")";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeString(mUrl);
		dest.writeString(mThumbUrl);
	}

	public static final Parcelable.Creator<VideoItem> CREATOR = new Parcelable.Creator<VideoItem>() {
		@Override
		public VideoItem createFromParcel(Parcel source) {
			// Java evaluates the arguments from left to right, so the three reads line up with the
			// write order in writeToParcel.
			return new VideoItem(source.readString(), source.readString(), source.readString());
		}

		@Override
		public VideoItem[] newArray(int size) {
			return new VideoItem[size];
		}
	};
}
