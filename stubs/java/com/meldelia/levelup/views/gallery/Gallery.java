// Stand-in for the levelup gallery library's Gallery (com.meldelia.levelup.views.gallery), which no registry serves.
package com.meldelia.levelup.views.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;

/**
 * A horizontal row of the adapter's views, scrolled by dragging. The item views are its direct
 * children; a tap on one calls the item click listener. The item set by {@link #setExSelection}
 * gets the ex_selected_bgColor background, the others none.
 */
public class Gallery extends AdapterView<Adapter> {

    private final int mTouchSlop;
    private Adapter mAdapter;
    private int mSpacing;
    private int mExSelection = -1;
    private int mContentWidth;
    private float mLastX;
    private boolean mDragging;

    public Gallery(Context context) {
        this(context, null);
    }

    public Gallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSpacing(int spacing) {
        mSpacing = spacing;
        requestLayout();
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * Replaces the children with a fresh view for each of the adapter's items.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0, n = adapter.getCount(); i < n; i++) {
            final int position = i;
            View child = adapter.getView(position, null, this);
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performItemClick(v, position, mAdapter.getItemId(position));
                }
            });
            addView(child);
        }
        setExSelection(mExSelection);
    }

    /**
     * Marks the item at this position with the selected colour and unmarks the others.
     */
    public void setExSelection(int position) {
        mExSelection = position;
        for (int i = 0, n = getChildCount(); i < n; i++) {
            if (i == position) {
                getChildAt(i).setBackgroundColor(getContext().getColor(R.color.ex_selected_bgColor));
            } else {
                getChildAt(i).setBackground(null);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int width = getPaddingLeft() + getPaddingRight();
        int height = 0;
        for (int i = 0, n = getChildCount(); i < n; i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            child.measure(getChildMeasureSpec(unspecified, 0, lp.width),
                    getChildMeasureSpec(heightMeasureSpec, verticalPadding, lp.height));
            width += child.getMeasuredWidth() + (i > 0 ? mSpacing : 0);
            height = Math.max(height, child.getMeasuredHeight());
        }
        mContentWidth = width;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height + verticalPadding, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0, n = getChildCount(); i < n; i++) {
            View child = getChildAt(i);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            left += child.getMeasuredWidth() + mSpacing;
        }
        scrollTo(clampScroll(getScrollX()), 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mLastX = ev.getX();
            mDragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (Math.abs(ev.getX() - mLastX) > mTouchSlop) {
                mDragging = true;
                mLastX = ev.getX();
            }
            break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            scrollTo(clampScroll(getScrollX() + (int) (mLastX - ev.getX())), 0);
        }
        mLastX = ev.getX();
        return true;
    }

    private int clampScroll(int x) {
        return Math.max(0, Math.min(x, mContentWidth - getWidth()));
    }
}
