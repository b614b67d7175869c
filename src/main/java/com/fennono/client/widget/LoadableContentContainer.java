/*
 * A frame layout that switches among three child views, for loading, empty and content, so that
 * exactly one of them is visible. The child ids come from XML attributes. The views are looked up
 * once in onFinishInflate, so the show methods work only after inflation. setCustomEmpty can
 * replace the empty view once with a layout inflated from a stub child.
 */
package com.fennono.client.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.fennono.client.R;

public class LoadableContentContainer extends FrameLayout {
	
	private int mLoadingId;
	private int mEmptyId;
	private int mCustomEmptyStubId;
	private int mContentId;
	private View mLoading;
	private View mEmpty;
	private ViewStub mCustomEmptyStub;
	private View mContent;

	public LoadableContentContainer(Context context) {
		super(context);
	}

	public LoadableContentContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoadableContentContainer(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray array = context.obtainStyledAttributes(
				attrs, R.styleable.Loadable, defStyle, 0);
		// A missing attribute gives id 0.
		mLoadingId = array.getResourceId(R.styleable.Loadable_loading, 0);
		mEmptyId = array.getResourceId(R.styleable.Loadable_empty, 0);
		mCustomEmptyStubId = array.getResourceId(R.styleable.Loadable_custom_empty, 0); 
		mContentId = array.getResourceId(R.styleable.Loadable_content, 0);
		array.recycle();
	}
	
	@Override
	protected void onFinishInflate() {
		// Runs after the children are inflated. findViewById returns null for an id not found
		// among the children, and the show methods would then throw on that view.
		mLoading = findViewById(mLoadingId);
		mEmpty = findViewById(mEmptyId);
		mCustomEmptyStub = (ViewStub) findViewById(mCustomEmptyStubId);
		mContent = findViewById(mContentId);
	}

	public void showLoading() {
		// INVISIBLE keeps all three children laid out, so switching between them does not change
		// how the frame measures them.
		mLoading.setVisibility(View.VISIBLE);
		mEmpty.setVisibility(View.INVISIBLE);
		mContent.setVisibility(View.INVISIBLE);
	}

	public void showEmpty() {
		mLoading.setVisibility(View.INVISIBLE);
		mEmpty.setVisibility(View.VISIBLE);
		mContent.setVisibility(View.INVISIBLE);
	}

	public void showContent() {
		mLoading.setVisibility(View.INVISIBLE);
		mEmpty.setVisibility(View.INVISIBLE);
		mContent.setVisibility(View.VISIBLE);
	}

	/**
	 * Works only once, because the stub is cleared after inflating and later calls return null. It
	 * also returns null when no custom_empty stub was found. The new view takes the old empty
	 * view's visibility, so calling it while the empty state is showing keeps that state on
	 * screen.
	 */
	public View setCustomEmpty(int customEmptyLayoutResId) {
		View view = null;
		if (mCustomEmptyStub != null) {
			final int oldVisibility = mEmpty.getVisibility();
			removeView(mEmpty);
			mCustomEmptyStub.setLayoutResource(customEmptyLayoutResId);
			view = mCustomEmptyStub.inflate();
			view.setVisibility(oldVisibility);
			mEmpty = view;
			mCustomEmptyStub = null;
		}
		
		return view;
	}
}
