/*
 * Defines the numbered error codes that the download engine returns and reports, and maps each one
 * to a string resource for display. errorToString looks texts up by position in ERROR_STRINGS, so
 * that table must list its texts in the same order as the codes, with none skipped.
 */
package com.fennono.client.download;

import android.content.Context;

import com.fennono.client.R;

/**
 * Error codes of the download subsystem (0 is success) and their texts.
 */
public class DownloadManager {
    /**
     * Codes run from 1 to 23 without gaps and 0 is kept for success, so a new code must take the
     * next number and add its text at the end of ERROR_STRINGS.
     */
    public static final int ERROR_ALREADY_DOWNLOADED = 1;
    public static final int ERROR_ALREADY_ADDED = 2;
    public static final int ERROR_SDCARD_NOT_FOUND = 3;
    public static final int ERROR_SDCARD_NOT_WRITABLE = 4;
    public static final int ERROR_STORAGE_NOT_ENOUGH = 5;
    public static final int ERROR_DOWNLOADING_LIST_FULL = 6;
    public static final int ERROR_NETWORK_NOT_AVAILABLE = 7;
    public static final int ERROR_NETWORK_ERROR = 8;
    public static final int ERROR_FETCH_FILE_LENGTH_FAIL = 9;
    public static final int ERROR_CREATE_FILE_FAIL = 10;
    public static final int ERROR_DOWNLOAD_INIT_FAIL = 11;
    public static final int ERROR_DOWNLOAD_PARAMS_ERROR = 12;
    public static final int ERROR_TEMP_FILE_LOST = 13;
    public static final int ERROR_IO_ERROR = 14;
    public static final int ERROR_DUPLICATE_DOWNLOAD_REQUEST = 15;
    public static final int ERROR_UNKNOWN_ERROR = 16;
    public static final int ERROR_NETWORK_TIME_OUT = 17;
    public static final int ERROR_ALREADY_RESUMED = 18;
    public static final int ERROR_ALREADY_PAUSED = 19;
    public static final int ERROR_DOWNLOAD_NOT_FOUND = 20;
    public static final int ERROR_DOWNLOADED_DELETE_FAIL = 21;
    public static final int ERROR_DOWNLOADED_NOT_FOUND = 22;
    public static final int ERROR_DOWNLOAD_CLIENT_NOT_FOUND = 23;

    /** Text of error code i + 1. */
    private static final int[] ERROR_STRINGS = {
        R.string.download_error_already_downloaded,
        R.string.download_error_already_added,
        R.string.download_error_sdcard_not_found,
        R.string.download_error_sdcard_not_writable,
        R.string.download_error_storage_not_enough,
        R.string.download_error_downloading_list_full,
        R.string.download_error_network_not_available,
        R.string.download_error_network_error,
        R.string.download_error_fetch_file_length_fail,
        R.string.download_error_create_file_fail,
        R.string.download_error_download_init_fail,
        R.string.download_error_download_params_error,
        R.string.download_error_temp_file_lost,
        R.string.download_error_io_error,
        R.string.download_error_duplicate_download_request,
        R.string.download_error_unknown_error,
        R.string.download_error_network_time_out,
        R.string.download_error_already_resumed,
        R.string.download_error_already_paused,
        R.string.download_error_download_not_found,
        R.string.download_error_downloaded_delete_fail,
        R.string.download_error_downloaded_not_found,
        R.string.download_error_download_client_not_found,
    };

    /**
     * No instances are made; only the constants and the static helper are used.
     */
    private DownloadManager() {
    }

    /**
     * Text of an error code; an unknown code gives the unknown-error text.
     */
    public static String errorToString(Context context, int error) {
        // Code 3 gives ERROR_STRINGS[2], the sdcard-not-found text. Zero, negative numbers and
        // anything above 23 fall back to the unknown-error text, which is the same text code 16
        // gives.
        int res = error >= 1 && error <= ERROR_STRINGS.length
                ? ERROR_STRINGS[error - 1] : R.string.download_error_unknown_error;
        // The resource is resolved through the given context, so the text follows that context's
        // locale.
        return context.getString(res);
    }
}
