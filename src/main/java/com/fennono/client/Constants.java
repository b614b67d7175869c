/*
 * Shared compile-time values: a debug switch that gates logging elsewhere, the package name and
 * log tag, the Intent extra keys that PlayService writes for the player screen, -1 sentinels for
 * positions and resource ids, and two server URLs.
 */
package com.fennono.client;

public class Constants {
    // Switches
    public static final boolean DEBUG = true;

    // Package name
    public static final String PACKAGE_NAME = "com.fennono.client";

    // Log
    public static final String TAG = "FennonoClient";

    // Intent extras
    public static final String EXTRA_VIDEO = "video";
    public static final String EXTRA_VIDEOS = "videos";
    /**
     * Holds the play mode as the int from PlayMode.toInt, not the enum itself.
     */
    public static final String EXTRA_REQUESTED_PLAYMODE = "requested_playmode";
    public static final String EXTRA_RECOMMENDED_VIDEOS = "recommended_videos";
    public static final String EXTRA_CURRENT_INDEX = "current_index";

    // Error codes
    public static final int INVALID_POSITION = -1;
    public static final int INVALID_RES_ID = -1;

    // Internet urls
    public static final String PLAYLIST_URL = "http://www.videoclient.example/iso/iso_action.php";
    public static final String UPDATE_URL = "http://www.videoclient.example/iso/update.php";
}
