/*
 * Holds the authority and, for each table, the name and content URI that DatabaseProvider matches
 * and callers query.
 */
package com.fennono.client.model;

import android.net.Uri;

/**
 * Addresses of the tables that DatabaseProvider serves.
 */
public class DatabaseModel {
	public static final String AUTHORITY = "com.fennono.client.model";

	private DatabaseModel() {
	}

	public static final class History {
		public static final String TABLE = "history";
		/**
		 * The URI is AUTHORITY followed by the table name as its only path segment.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
	}

	public static final class Favorite {
		public static final String TABLE = "favorite";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
	}
}
