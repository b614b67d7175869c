/*
 * A video list adapter with a multi-select mode. A boolean per position records selection, and
 * each row's indicator shows that flag only while multi mode is on. Selection calls are ignored
 * outside multi mode, and switching mode clears every flag.
 */
package com.fennono.client.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fennono.client.R;
import com.fennono.client.model.VideoItem;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableVideoAdapter<I extends VideoItem> extends VideoAdapter<I> {

	protected boolean mMultiMode;
	/**
	 * Indexed by position. It is reallocated in setVideos and must cover mCount entries before any
	 * selection call.
	 */
	protected boolean mSelections[];
	
	public SelectableVideoAdapter(Context context, List<I> videos) {
		super(context, videos);
	}

	@Override
	public void setVideos(List<I> videos) {
		super.setVideos(videos);
		mSelections = new boolean[videos.size()];
	}

	public void setMultiMode(boolean mode) {
		// Clears the first mCount flags, so selections never survive a mode change in either
		// direction.
		for (int i = 0, N = mCount; i < N; ++i) {
			mSelections[i] = false;
		}
		mMultiMode = mode;
		notifyDataSetChanged();
	}
	
	public List<VideoItem> getSelectedVideos() {
		// Returns items in position order; for example, flags set at positions 0 and 2 give a
		// two-item list.
		List<VideoItem> selections = new ArrayList<VideoItem>();
		for (int i = 0, N = mCount; i < N; ++i) {
			if (mSelections[i]) {
				selections.add(getItem(i));
			}
		}
		return selections;
	}

	public void setSelected(int position, boolean selected) {
		if (mMultiMode) {
			mSelections[position] = selected;
			notifyDataSetChanged();
		}
	}

    public void toggleSelected(int position) {
        if (mMultiMode) {
        	mSelections[position] = !mSelections[position];
        	notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ImageView indicator = (ImageView) view.findViewById(R.id.multi_play_indicate);
        if (mMultiMode) {
        	indicator.setVisibility(View.VISIBLE);
        	indicator.setSelected(mSelections[position]);
        } else {
        	indicator.setVisibility(View.INVISIBLE);
        }

        return view;
    }

}
