/*
 * Turns a JSON array of video entries into VideoItem objects. It reads each entry's title,
 * videoURL and Thumbnail fields and URL-decodes the two URLs as UTF-8 before building the item.
 */
package com.fennono.client.util;

import com.fennono.client.model.VideoItem;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util operations for JSON: parse JSON object to Java object
 */
public class JSONUtil {

    private static final String TAG = JSONUtil.class.getSimpleName();

    /**
     * Key lookups in org.json are case-sensitive, so these must match the incoming objects' field
     * names exactly, including the capital T in Thumbnail.
     */
    private final static String KEY_THUMBNAIL = "Thumbnail";
    private final static String KEY_VIDEOURL = "videoURL";
    private final static String KEY_TITLE = "title";

    private JSONUtil() {
    }

    public static ArrayList<VideoItem> createVideosFrom(JSONArray videosArray) {
        ArrayList<VideoItem> videos = new ArrayList<VideoItem>();

        LogUtil.i(TAG, "createVideoFrom(). JSON array = " + videosArray);

        // One try wraps the whole loop, so a missing key or a non-object element at any index ends
        // parsing there. Items built before that index are kept and returned, and later ones are
        // dropped.
        try {
            for (int index = 0; index < videosArray.length(); index++) {
                JSONObject videoJsonObj = videosArray.getJSONObject(index);

                String name = videoJsonObj.getString(KEY_TITLE);
                String url = URLDecoder.decode(videoJsonObj.getString(KEY_VIDEOURL), "UTF-8");
                String thumbUrl = URLDecoder.decode(videoJsonObj.getString(KEY_THUMBNAIL), "UTF-8");
                LogUtil.i(TAG, "Thumbnail=" + thumbUrl + "; videoURL=" + url + "; title=" + name);
                videos.add(new VideoItem(name, url, thumbUrl));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return videos;
    }
}
