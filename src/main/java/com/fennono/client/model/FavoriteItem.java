/*
 * A video entry that also records when it was favorited; createValues adds that time under
 * favorite_time to whatever values VideoItem produces.
 */
package com.fennono.client.model;

import android.content.ContentValues;

public class FavoriteItem extends VideoItem {
	public FavoriteItem(String name, String url, String thumbUrl, long favoriteTime) {
		super(name, url, thumbUrl);
		mFavoriteTime = favoriteTime;
	}

	public static final String KEY_FAVORITE_TIME = "favorite_time";

	private long mFavoriteTime;

	public long getFavoriteTime() {
		return mFavoriteTime;
	}

	@Override public ContentValues createValues() {
		ContentValues values = super.createValues();
		values.put(KEY_FAVORITE_TIME, mFavoriteTime);
		return values;
	}
}
