// Stand-in for the SlidingMenu library (com.slidingmenu.lib), which no registry serves.
package com.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame holding a left menu, a right (secondary) menu and the "above" content. Showing a menu
 * makes it visible at its side and shifts the content aside; showing the content hides the menus.
 */
public class SlidingMenu extends FrameLayout {

    /**
     * Kept for the host activity; it tells whether returning from a menu is permitted.
     */
    public static boolean sQuiteReturnFromMenuPermited;

    private final FrameLayout mMenu;
    private final FrameLayout mSecondaryMenu;
    private final FrameLayout mAbove;
    private int mMode;
    private int mTouchModeAbove;
    private int mBehindOffset;
    private int mBehindSecondaryOffset;
    private OnOpenListener mOpenListener;
    private OnCloseListener mCloseListener;

    public SlidingMenu(Context context) {
        super(context);
        mMenu = addContainer(Gravity.LEFT);
        mSecondaryMenu = addContainer(Gravity.RIGHT);
        mAbove = addContainer(Gravity.NO_GRAVITY);
        mMenu.setVisibility(View.GONE);
        mSecondaryMenu.setVisibility(View.GONE);
    }

    private FrameLayout addContainer(int gravity) {
        FrameLayout container = new FrameLayout(getContext());
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity));
        return container;
    }

    /**
     * Replaces the content shown above the menus.
     */
    public void setContent(View view) {
        mAbove.removeAllViews();
        mAbove.addView(view);
    }

    public FrameLayout getContent() {
        return mAbove;
    }

    /**
     * Inflates the left menu's layout into its container.
     */
    public void setMenu(int res) {
        mMenu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(res, mMenu, true);
    }

    /**
     * Inflates the right menu's layout into its container.
     */
    public void setSecondaryMenu(int res) {
        mSecondaryMenu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(res, mSecondaryMenu, true);
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    /**
     * The left menu is the screen width less this offset wide.
     */
    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
    }

    /**
     * The right menu is the screen width less this offset wide.
     */
    public void setBehindSecondaryOffset(int offset) {
        mBehindSecondaryOffset = offset;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }

    public boolean isMenuShowing() {
        return mMenu.getVisibility() == View.VISIBLE || mSecondaryMenu.getVisibility() == View.VISIBLE;
    }

    public void showMenu() {
        int width = open(mMenu, mBehindOffset);
        mAbove.setTranslationX(width);
        if (mOpenListener != null) {
            mOpenListener.onOpen();
        }
    }

    public void showSecondaryMenu() {
        int width = open(mSecondaryMenu, mBehindSecondaryOffset);
        mAbove.setTranslationX(-width);
        if (mOpenListener != null) {
            mOpenListener.onSecondaryOpen();
        }
    }

    /**
     * Hides an open menu and puts the content back in place.
     */
    public void showContent() {
        boolean wasShowing = isMenuShowing();
        mMenu.setVisibility(View.GONE);
        mSecondaryMenu.setVisibility(View.GONE);
        mAbove.setTranslationX(0);
        if (wasShowing && mCloseListener != null) {
            mCloseListener.onClose();
        }
    }

    /**
     * Closes any open menu, then shows the given one as wide as the screen less the offset.
     */
    private int open(FrameLayout menu, int offset) {
        showContent();
        int width = Math.max(0, getResources().getDisplayMetrics().widthPixels - offset);
        menu.getLayoutParams().width = width;
        menu.setVisibility(View.VISIBLE);
        menu.requestLayout();
        return width;
    }

    public interface OnOpenListener {
        void onOpen();

        void onSecondaryOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }
}
