/*
 * Shows a list of video items as rows with a thumbnail and a name, leaving the row layout to
 * subclasses through createView. getView reuses a recycled row or asks the subclass for a new one,
 * then fills it from the item at that position. The image manager and tag factory are created on
 * the first getView and shared by all later rows. getCount reports the list size cached by
 * setVideos, so the list should be replaced through setVideos.
 */
package com.fennono.client.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.model.ImageTagFactory;
import com.fennono.client.R;
import com.fennono.client.app.FennonoApplication;
import com.fennono.client.model.VideoItem;

import java.util.List;

public abstract class VideoAdapter<I extends VideoItem> extends BaseAdapter {
    private Context mContext;
    protected List<I> mVideos;
    protected int mCount;
    private LayoutInflater mInflater;
    private ImageManager mImageManager;
    private ImageTagFactory mImageTagFactory;

    public VideoAdapter(Context context, List<I> videos) {
        mContext = context;
        setVideos(videos);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Rejects null and keeps the list by reference. It stores the size at the time of the call,
     * which getCount returns until setVideos is called again.
     */
    public void setVideos(List<I> videos) {
        if (videos == null) {
            throw new IllegalArgumentException("Videos can not be null.");
        }

        mVideos = videos;
        mCount = mVideos.size();
    }

    /**
     * Appends every item to the caller's list without clearing it first, so the items arrive typed
     * as the base VideoItem.
     */
    public void getVideos(List<VideoItem> videos) {
        for (I video : mVideos) {
            videos.add(video);
        }
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public I getItem(int position) {
        return mVideos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a missing recycled row leads to a createView call; the inflater is built once and
        // reused for every later row.
        if (convertView == null) {
            if (mInflater == null) {
                mInflater = LayoutInflater.from(mContext);
            }
            convertView = createView(mInflater, parent);
        }

        VideoItem video = mVideos.get(position);

        // Any layout returned by createView must hold a FrameLayout video_thumb_container that
        // wraps the video_thumb ImageView, plus a video_name TextView.
        ImageView thumbFiled = (ImageView) ((FrameLayout) convertView.findViewById(R.id.video_thumb_container)).findViewById(R.id.video_thumb);
        // Runs once: tags ask for 260x230 thumbnails, show thumb_default while loading and on
        // error, and are not saved as thumbnails.
        if (mImageManager == null) {
            mImageManager = FennonoApplication.getImageManager();
            mImageTagFactory = ImageTagFactory.newInstance(260, 230, R.drawable.thumb_default);
            mImageTagFactory.setErrorImageId(R.drawable.thumb_default);
            mImageTagFactory.setSaveThumbnail(false);
        }
        // The tag must be set before loading, since the loader is handed only the view and reads
        // the URL from its tag.
        setImageTag(thumbFiled, video.getThumbUrl());
        loadImage(thumbFiled);

        TextView nameField = (TextView) convertView.findViewById(R.id.video_name);
        nameField.setText(video.getName());
        return convertView;
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup parent);

    private void setImageTag(ImageView imageView, String imgUrl) {
        imageView.setTag(mImageTagFactory.build(imgUrl, getContext()));
    }

    private void loadImage(ImageView imageView) {
        mImageManager.getLoader().load(imageView);
    }

}
