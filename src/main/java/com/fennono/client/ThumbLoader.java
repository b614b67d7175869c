/*
 * Contract for loading video thumbnails into ImageViews, reporting when a load starts, fails or
 * finishes. It can also pause and resume loading, remove a thumbnail by its view and preload
 * thumbnails in the background. Each call to createThumbsLoader builds a new ThumbLoaderImpl bound
 * to the given Context.
 */
package com.fennono.client;

import android.content.Context;
import android.widget.ImageView;

import com.fennono.client.model.VideoItem;

public abstract class ThumbLoader {
    
    static final boolean DEBUG = true;
    static final String TAG = "ThumbLoader";
    
    public static final String THUMB_LOADER = "thumb";
    
    public interface LoadListener {
        void onStart();
        void onFail();
        void onFinish();
    }
    
    public static synchronized ThumbLoader createThumbsLoader(Context context) {
        return new ThumbLoaderImpl(context);
    }

    public abstract void loadThumb(ImageView imageView, VideoItem video, LoadListener l);
    
    public abstract void pause();
    
    public abstract void resume();
    
    public abstract void removeThumb(ImageView imageView);

    public abstract void preloadThumbsInBackground();
}
