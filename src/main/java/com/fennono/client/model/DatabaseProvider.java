/*
 * Maps each URI to a table name through sMatcher, then runs the query, insert, update or delete
 * directly on that table of the helper's SQLite database. Reads register the URI for change
 * notification and each write notifies it, so open cursors on a table learn of changes. A URI that
 * matches neither table makes query, insert, update, delete and getType throw
 * IllegalArgumentException.
 */
package com.fennono.client.model;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores play history and favorites in SQLite and serves them under DatabaseModel's URIs.
 */
public class DatabaseProvider extends ContentProvider {
	private static final String DATABASE_NAME = "fennono.db";
	private static final int DATABASE_VERSION = 1;

	private static final int HISTORY = 1;
	private static final int FAVORITE = 2;
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(DatabaseModel.AUTHORITY, DatabaseModel.History.TABLE, HISTORY);
		sMatcher.addURI(DatabaseModel.AUTHORITY, DatabaseModel.Favorite.TABLE, FAVORITE);
	}

	private SQLiteOpenHelper mHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Both tables share the video columns name, url and thumb_url, and differ only in
			// their time column, played_time or favorite_time.
			db.execSQL("CREATE TABLE " + DatabaseModel.History.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " name TEXT, url TEXT, thumb_url TEXT, played_time INTEGER)");
			db.execSQL("CREATE TABLE " + DatabaseModel.Favorite.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " name TEXT, url TEXT, thumb_url TEXT, favorite_time INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		// Creating the helper does not open the database; it opens on the first
		// getReadableDatabase or getWritableDatabase call.
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	private static String tableOf(Uri uri) {
		switch (sMatcher.match(uri)) {
		case HISTORY:
			return DatabaseModel.History.TABLE;
		case FAVORITE:
			return DatabaseModel.Favorite.TABLE;
		default:
			throw new IllegalArgumentException("Unknown uri: " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// No grouping or having clauses are used; projection, selection and sort order pass
		// through from the caller unchanged.
		Cursor cursor = mHelper.getReadableDatabase().query(tableOf(uri), projection, selection,
				selectionArgs, null, null, sortOrder);
		// This ties the cursor to the URI, so the notifyChange calls in insert, update and delete
		// reach it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(tableOf(uri), null, values);
		// SQLiteDatabase.insert returns -1 on failure; in that case no change is announced and the
		// caller gets null instead of a row URI.
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		// For example, a new history row with id 7 gives the history URI with /7 appended.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(tableOf(uri), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update(tableOf(uri), values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// The dir MIME type marks a set of rows; for example, the favorite URI gives
		// vnd.android.cursor.dir/vnd.fennono.favorite.
		return "vnd.android.cursor.dir/vnd.fennono." + tableOf(uri);
	}
}
