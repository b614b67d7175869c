// Stand-in for the pagedview library's GridPagedView (com.elvishew.pagedview), which no registry serves.
package com.elvishew.pagedview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.fennono.client.R;

/**
 * A grid of the adapter's views, numColumnsPerPage to a row, scrolled vertically by dragging
 * instead of paged. The item views are its direct children; a tap on one calls the
 * {@link OnItemClickListener}. Each setAdapter call rebuilds the children.
 */
public class GridPagedView extends ViewGroup implements Adaptable {

    private final int mNumColumns;
    private final int mHorizontalSpacing;
    private final int mVerticalSpacing;
    private final int mTouchSlop;
    private ListAdapter mAdapter;
    private OnItemClickListener mOnItemClickListener;
    private int mContentHeight;
    private float mLastY;
    private boolean mDragging;

    public GridPagedView(Context context) {
        this(context, null);
    }

    public GridPagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridPagedView);
        mNumColumns = Math.max(1, a.getInt(R.styleable.GridPagedView_numColumnsPerPage, 1));
        mHorizontalSpacing = a.getDimensionPixelSize(R.styleable.GridPagedView_horizontalSpacingInPage, 0);
        mVerticalSpacing = a.getDimensionPixelSize(R.styleable.GridPagedView_verticalSpacingInPage, 0);
        a.recycle();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Replaces the children with a fresh view for each of the adapter's items.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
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
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(GridPagedView.this, v, position,
                                mAdapter.getItemId(position));
                    }
                }
            });
            addView(child);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int columnWidth = Math.max(0, (width - getPaddingLeft() - getPaddingRight()
                - (mNumColumns - 1) * mHorizontalSpacing) / mNumColumns);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int height = getPaddingTop() + getPaddingBottom();
        int count = getChildCount();
        for (int start = 0; start < count; start += mNumColumns) {
            int rowHeight = 0;
            for (int i = start; i < Math.min(count, start + mNumColumns); i++) {
                View child = getChildAt(i);
                child.measure(childWidthSpec,
                        getChildMeasureSpec(unspecified, 0, child.getLayoutParams().height));
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
            height += rowHeight + (start > 0 ? mVerticalSpacing : 0);
        }
        mContentHeight = height;
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        int count = getChildCount();
        for (int start = 0; start < count; start += mNumColumns) {
            int left = getPaddingLeft();
            int rowHeight = 0;
            for (int i = start; i < Math.min(count, start + mNumColumns); i++) {
                View child = getChildAt(i);
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                left += child.getMeasuredWidth() + mHorizontalSpacing;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
            top += rowHeight + mVerticalSpacing;
        }
        scrollTo(0, clampScroll(getScrollY()));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mLastY = ev.getY();
            mDragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (Math.abs(ev.getY() - mLastY) > mTouchSlop) {
                mDragging = true;
                mLastY = ev.getY();
            }
            break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            scrollTo(0, clampScroll(getScrollY() + (int) (mLastY - ev.getY())));
        }
        mLastY = ev.getY();
        return true;
    }

    private int clampScroll(int y) {
        return Math.max(0, Math.min(y, mContentHeight - getHeight()));
    }

    /**
     * Called when an item view is tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(GridPagedView parent, View view, int position, long id);
    }
}
