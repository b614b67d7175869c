/*
 * A history list adapter that adds nothing to the base video adapter except the history_item
 * layout used for each row.
 */
package com.fennono.client.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennono.client.R;
import com.fennono.client.model.HistoryItem;

import java.util.List;

public class HistoryAdapter extends VideoAdapter<HistoryItem> {

	public HistoryAdapter(Context context, List<HistoryItem> videos) {
		super(context, videos);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.history_item, parent, false);
	}
}
