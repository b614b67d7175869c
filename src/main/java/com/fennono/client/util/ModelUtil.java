/*
 * Reads and writes watch history and favorites through the ContentResolver at the History and
 * Favorite content URIs. VideoItem fields map to the name, url and thumb_url columns, plus a
 * timestamp column. Rows are matched by video URL: adding history first deletes any earlier rows
 * for the same URL, and favorites skip inserting when a row with that URL already exists. Loaders
 * read fixed projections by column index into HistoryItem or FavoriteItem lists and close their
 * cursors.
 */
package com.fennono.client.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.fennono.client.model.DatabaseModel;
import com.fennono.client.model.FavoriteItem;
import com.fennono.client.model.HistoryItem;
import com.fennono.client.model.VideoItem;

import java.util.ArrayList;
import java.util.List;

public class ModelUtil {
    /**
     * Used with a one-element argument array holding the video URL, so the URL is bound as a
     * parameter rather than spliced into the SQL text.
     */
    private static final String WHERE_BY_URL = "url=?";

    private static final String[] HISTORYS_PROJECTION = {
            "_id", // 0
            "name", // 1
            "url", // 2
            "thumb_url", // 3
            "played_time" // 4
    };

    /**
     * Each index is a position in HISTORYS_PROJECTION, so reordering that array means changing
     * these too.
     */
    private static final int HISTORY_INDEX_OF_NAME = 1;
    private static final int HISTORY_INDEX_OF_URL = 2;
    private static final int HISTORY_INDEX_OF_THUMB_URL = 3;
    private static final int HISTORY_INDEX_OF_PLAY_TIME = 4;

    private static final String[] FAVORITES_PROJECTION = {
            "_id", // 0
            "name", // 1
            "url", // 2
            "thumb_url", // 3
            "favorite_time" // 4
    };

    /**
     * Positions in FAVORITES_PROJECTION, kept in step with that array's order.
     */
    private static final int FAVORITE_INDEX_OF_NAME = 1;
    private static final int FAVORITE_INDEX_OF_URL = 2;
    private static final int FAVORITE_INDEX_OF_THUMB_URL = 3;
    private static final int FAVORITE_INDEX_OF_FAVORITE_TIME = 4;

    public static boolean addOrUpdateHistory(Context context, VideoItem video, long playTime) {
        // check if the history item exists based on video source url.
        // if not exist: insert a new record; otherwise just update the played time
        // Now we do this with a simple way: delete the original one, and insert a new one.
        ContentResolver contentResolver = context.getContentResolver();
        // Delete-then-insert stands in for an update, so the name, thumbnail and played time all
        // come from this call. The delete count is ignored, so a first-time video simply has
        // nothing removed.
        contentResolver.delete(DatabaseModel.History.CONTENT_URI, WHERE_BY_URL, new String[]{video.getUrl()});

        ContentValues values = new ContentValues();
        values.put("name", video.getName());
        values.put("url", video.getUrl());
        values.put("thumb_url", video.getThumbUrl());
        values.put("played_time", playTime);
        Uri historyUri = context.getContentResolver().insert(DatabaseModel.History.CONTENT_URI, values);

        // Success reflects only the insert: a null Uri from the provider means no row was added,
        // after any earlier rows for this URL were already deleted.
        return historyUri != null;
    }

    public static List<HistoryItem> loadHistorys(Context context, String sortBy, boolean desc) {
        List<HistoryItem> historys = new ArrayList<HistoryItem>();

        // sortBy goes into the ORDER BY as given. For example, "played_time" with desc true
        // becomes "played_time DESC"; otherwise it is passed unchanged.
        String orderBy = sortBy;
        if (desc) {
            orderBy = sortBy + " DESC";
        }

        Cursor cursor = context.getContentResolver().query(
                DatabaseModel.History.CONTENT_URI,
                HISTORYS_PROJECTION,
                null,
                null,
                orderBy);
        // A null cursor from the provider yields an empty list instead of an error.
        if (cursor != null) {
            try {
                // Places the cursor before the first row so the moveToNext loop visits every row,
                // starting with the first.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    String name = cursor.getString(HISTORY_INDEX_OF_NAME);
                    String url = cursor.getString(HISTORY_INDEX_OF_URL);
                    String thumbUrl = cursor.getString(HISTORY_INDEX_OF_THUMB_URL);
                    long playTime = cursor.getLong(HISTORY_INDEX_OF_PLAY_TIME);

                    historys.add(new HistoryItem(name, url, thumbUrl, playTime));
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        return historys;
    }

    public static boolean removeHistories(Context context) {
        // With no selection, every history row is deleted; returns false when nothing was there to
        // delete.
        int removed = context.getContentResolver().delete(DatabaseModel.History.CONTENT_URI, null, null);
        return removed > 0;
    }

    public static boolean favorite(Context context, VideoItem video, long favoriteTime) {
        // Starts true so an already-favorited URL counts as success with no write, and its
        // existing favorite_time is kept.
        boolean result = true;
        if (!isFavorited(context, video.getUrl())) {
            ContentValues values = new ContentValues();
            values.put("name", video.getName());
            values.put("url", video.getUrl());
            values.put("thumb_url", video.getThumbUrl());
            values.put("favorite_time", favoriteTime);
            Uri favoriteUri = context.getContentResolver().insert(DatabaseModel.Favorite.CONTENT_URI, values);
            result = favoriteUri != null;
        }
        return result;
    }

    public static boolean isFavorited(Context context, String url) {
        boolean result = false;
        // The null projection fetches all columns, but only the row count is used.
        Cursor cursor = context.getContentResolver().query(DatabaseModel.Favorite.CONTENT_URI, null, WHERE_BY_URL, new String[]{url}, null);
        if (cursor != null) {
            try {
                result = cursor.getCount() > 0;
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        return result;
    }

    public static List<FavoriteItem> loadFavorites(Context context, String sortBy, boolean desc) {
        List<FavoriteItem> favorites = new ArrayList<FavoriteItem>();

        // Same ordering rule as loadHistorys, for example sortBy "favorite_time" with desc true
        // gives "favorite_time DESC".
        String orderBy = sortBy;
        if (desc) {
            orderBy = sortBy + " DESC";
        }

        Cursor cursor = context.getContentResolver().query(
                DatabaseModel.Favorite.CONTENT_URI,
                FAVORITES_PROJECTION,
                null,
                null,
                orderBy);
        if (cursor != null) {
            try {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    String name = cursor.getString(FAVORITE_INDEX_OF_NAME);
                    String url = cursor.getString(FAVORITE_INDEX_OF_URL);
                    String thumbUrl = cursor.getString(FAVORITE_INDEX_OF_THUMB_URL);
                    long favoriteTime = cursor.getLong(FAVORITE_INDEX_OF_FAVORITE_TIME);

                    favorites.add(new FavoriteItem(name, url, thumbUrl, favoriteTime));
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        return favorites;
    }

    public static boolean removeFavorite(Context context, String url) {
        // Returns true only if at least one row with exactly this URL was deleted.
        int removed = context.getContentResolver().delete(DatabaseModel.Favorite.CONTENT_URI, WHERE_BY_URL, new String[]{url});
        return removed > 0;
    }

    public static boolean removeFavorites(Context context) {
        int removed = context.getContentResolver().delete(DatabaseModel.Favorite.CONTENT_URI, null, null);
        return removed > 0;
    }
}
