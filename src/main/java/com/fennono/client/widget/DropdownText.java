/*
 * A text view that acts as a simple dropdown. A tap opens a popup of six fixed text rows below it.
 * Choosing a row dismisses the popup, records the row's index and shows that entry as the text.
 * Entries come from the entries attribute, or else a default string array, and the first entry is
 * selected at construction. The popup exists only while it is shown: it is built fresh on each
 * open and cleared on dismiss.
 */
package com.fennono.client.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fennono.client.R;

public class DropdownText extends TextView {
	
	private PopupWindow mPopup;
	private CharSequence[] mEntries;
	/**
	 * Stays -1 only until setup runs, which sets it to 0.
	 */
	private int mSelection = -1;
	
	public DropdownText(Context context) {
		super(context);
		
		setup();
	}

	public DropdownText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DropdownText, defStyle, 0);
		// Without this attribute, setup uses R.array.sleep_mode.
		mEntries = array.getTextArray(R.styleable.DropdownText_entries);
		array.recycle();
		
		setup();
	}
	
	public DropdownText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Needs at least one entry for the initial text. The popup later reads indices 0 through 5, so
	 * the entry array must hold at least six items.
	 */
	private void setup() {
		if (mEntries == null) {
			mEntries = getResources().getStringArray(R.array.sleep_mode);
		}
		mSelection = 0;
		setText(mEntries[0]);
		
		setOnClickListener(mOnClickListener);
	}
	
	/**
	 * No bounds check is done; position must be a valid entry index, or the array access throws.
	 */
	public void setSelection(int position) {
		mSelection = position;
		setText(mEntries[position]);
	}
	
	public int getSelectedItemPosition() {
		return mSelection;
	}

	private OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The null check keeps a second tap from opening another popup while one is already
			// showing.
			if (mPopup == null) {
				View content = LayoutInflater.from(getContext()).inflate(R.layout.dropdown_popup_layout, null, false);
				TextView text1 = (TextView) content.findViewById(R.id.text1);
				// the tag holds the entry index picked up by the item click listener
				text1.setTag(Integer.valueOf(0));
				text1.setText(mEntries[0]);
				text1.setOnClickListener(mOnItemClickListener);
				TextView text2 = (TextView) content.findViewById(R.id.text2);
				text2.setTag(Integer.valueOf(1));
				text2.setText(mEntries[1]);
				text2.setOnClickListener(mOnItemClickListener);
				TextView text3 = (TextView) content.findViewById(R.id.text3);
				text3.setTag(Integer.valueOf(2));
				text3.setText(mEntries[2]);
				text3.setOnClickListener(mOnItemClickListener);
				TextView text4 = (TextView) content.findViewById(R.id.text4);
				text4.setTag(Integer.valueOf(3));
				text4.setText(mEntries[3]);
				text4.setOnClickListener(mOnItemClickListener);
				TextView text5 = (TextView) content.findViewById(R.id.text5);
				text5.setTag(Integer.valueOf(4));
				text5.setText(mEntries[4]);
				text5.setOnClickListener(mOnItemClickListener);
				TextView text6 = (TextView) content.findViewById(R.id.text6);
				text6.setTag(Integer.valueOf(5));
				text6.setText(mEntries[5]);
				text6.setOnClickListener(mOnItemClickListener);
				
				mPopup = new PopupWindow(content);
				mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
					
					@Override
					public void onDismiss() {
						// Clearing the field on every dismissal, including outside taps, lets the
						// next tap build a new popup.
						mPopup = null;
					}
				});
				// The popup takes this view's current width, so it opens exactly as wide as the
				// field.
				mPopup.setWidth(getWidth());
				mPopup.setHeight(getResources().getDimensionPixelSize(R.dimen.dropdown_popup_height));
				// A background drawable together with focusability is the usual PopupWindow setup
				// for dismissing on outside touch and on back press.
				mPopup.setBackgroundDrawable(new BitmapDrawable());
				mPopup.setFocusable(true);
				mPopup.update();
				mPopup.showAsDropDown(DropdownText.this);
			}
		}
		
	};
	
	private OnClickListener mOnItemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mPopup.dismiss();
			mPopup = null;
			
			// The tag holds the index assigned when the popup was built; for example, tapping
			// text3 selects entry 2.
			int index = (Integer)v.getTag();
			mSelection = index;
			setText(mEntries[index]);
		}
	};
}
