/*
 * A favorites list with a remove button on each row, shown only outside multi-select mode.
 * Removing asks for confirmation, then removes the favorite by URL through ModelUtil, and shows a
 * toast only on failure.
 */
package com.fennono.client.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennono.client.R;
import com.fennono.client.app.WarningDialog;
import com.fennono.client.model.FavoriteItem;
import com.fennono.client.util.ModelUtil;
import com.fennono.client.util.ToastUtil;

import java.util.List;

public class FavoriteAdapter extends SelectableVideoAdapter<FavoriteItem> {

	public FavoriteAdapter(Context context, List<FavoriteItem> videos) {
		super(context, videos);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.favorite_item, parent, false);
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);
        final View delete = view.findViewById(R.id.favorite_item_remove);
        // While multi mode shows the base class's selection indicator, the remove button is
        // hidden.
        if (mMultiMode) {
            delete.setVisibility(View.INVISIBLE);
        } else {
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener() {
            	
            	@Override
            	public void onClick(View v) {
            		new WarningDialog(view.getContext(), R.string.warning_msg_remove_favorite, new Runnable() {
            			
            			@Override
            			public void run() {
            				// Success shows no toast. This adapter does not remove the row from
            				// mVideos itself.
            				boolean success = ModelUtil.removeFavorite(view.getContext(), mVideos.get(position).getUrl());
            				if (!success) {
            					ToastUtil.shortToastFailedMsg(getContext(), R.string.op_remove_favorite);
            				}
            			}
            		}).show();
            	}
            });
        }

        return view;
    }
}
