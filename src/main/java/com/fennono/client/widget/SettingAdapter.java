/*
 * Adapter for a fixed list of setting icons that highlights one selected position. The count is
 * fixed at construction, and each row is inflated fresh with its item's icon. setSelection moves
 * the highlight and refreshes the list.
 */
package com.fennono.client.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fennono.client.R;

import java.util.List;

public class SettingAdapter extends BaseAdapter {
	
	public static class SettingItem {
		private int iconResId;
		
		public SettingItem(int iconResId) {
			this.iconResId = iconResId;
		}
		
		/**
		 * Empty hook; getView in this adapter does not call it.
		 */
		public void onCreateView(LayoutInflater inflater, ViewGroup parent) {
			
		}
	}

	/**
	 * Captured once at construction, so items added to the list later are not counted.
	 */
	private final int mSettingsCount;
    private List<SettingItem> mSettings;
    private LayoutInflater mInflater;
    /**
     * -1 means nothing is highlighted, because no row has that position.
     */
    private int mSelectedPosition = -1;
    
    public SettingAdapter(Context context, List<SettingItem> settings) {
        mInflater = LayoutInflater.from(context);
        mSettings = settings;
        mSettingsCount = mSettings.size();
    }

    @Override
    public int getCount() {
        return mSettingsCount;
    }

    @Override
    public SettingItem getItem(int position) {
        return mSettings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	SettingItem setting = mSettings.get(position);
        // convertView is ignored, so every bind builds a new row.
        View view = mInflater.inflate(R.layout.setting_item, parent, false);

        ImageView icon = (ImageView) view.findViewById(R.id.setting_item_icon);
        icon.setImageResource(setting.iconResId);
        if (position == mSelectedPosition) {
        	icon.setSelected(true);
        } else {
        	icon.setSelected(false);
        }
        
        return view;
    }
    
    public void setSelection(int position) {
    	mSelectedPosition = position;
    	notifyDataSetChanged();
    }
}
