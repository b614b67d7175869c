package com.fennono.client.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fennono.client.R;

/**
 * Base screen with an action bar, an optional bottom bar and subclass content inflated from a
 * stub. The view is always built by onCreateView(); subclasses only supply onCreateContent().
 */
public abstract class BaseFragment extends Fragment {

    private ViewGroup mActionBar;
    protected View    mActionSettings;
    protected View    mActionHistories;
    private ViewGroup mExtActions;
    private LinearLayout mBottomBar;
    protected View    mContent;
    /**
     * Null when the no-arg constructor was used. In that case clicks on the settings and histories
     * buttons do nothing.
     */
    private SwitchExecutor mSwitchExecutor;
    protected int mPrimaryBtnMarginLeftRight;
    protected int mSecondaryBtnMarginLeftRight;

    private View.OnClickListener mActionsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onAction(v);
        }
    };

    /**
     * The framework re-creates fragments through the public no-arg constructor, and a fragment
     * built that way has no switch executor.
     */
    public BaseFragment() {
        // Do nothing.
    }

    public BaseFragment(SwitchExecutor se) {
        mSwitchExecutor = se;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPrimaryBtnMarginLeftRight = getActivity().getResources().getDimensionPixelSize(
                R.dimen.bottom_bar_primary_btn_magrinLeftRight);
        mSecondaryBtnMarginLeftRight = getActivity().getResources().getDimensionPixelSize(
                R.dimen.bottom_bar_secondary_btn_magrinLeftRight);

        View view = inflater.inflate(R.layout.base_fragment, container, false);
        mActionBar = (ViewGroup) view.findViewById(R.id.action_bar);
        mActionSettings = mActionBar.findViewById(R.id.setting);
        mActionSettings.setOnClickListener(mActionsListener);
        mActionHistories = mActionBar.findViewById(R.id.history);
        mActionHistories.setOnClickListener(mActionsListener);
        mExtActions = (ViewGroup) mActionBar.findViewById(R.id.ext_actions);
        mBottomBar = (LinearLayout) view.findViewById(R.id.bottom_bar);
        ViewStub contentStub = (ViewStub) view.findViewById(R.id.base_content);
        // Runs after the action bar and bottom bar are bound, so onCreateContent() may already add
        // extra action or bottom buttons.
        mContent = onCreateContent(contentStub);
        return view;
    }

    protected abstract View onCreateContent(ViewStub contentStub);

    // Use custom background.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With the default null drawable, the root view is left without a background.
        view.findViewById(R.id.base_root).setBackgroundDrawable(generateBackground());
    }

    protected Drawable generateBackground() {
        return null;
    }

    /**
     * Set visibility of setting action button.
     *
     * @param visible Visibility of setting button.
     */
    public final void setSettingsActionVisible(boolean visible) {
        mActionSettings.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Set visibility of histories action button.
     *
     * @param visible Visibility of histories button.
     */
    public final void setHistoriesActionVisible(boolean visible) {
        mActionHistories.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Add a action button, the location of action button
     * will according to the sequence of added.
     *
     * @param iconRsId The icon resource id of the action button.
     * @param action The action apply on the button.
     */
    public void addExtActionButton(int iconRsId, Action action) {
        // A tag is required because removal looks buttons up by tag. Buttons appear in the order
        // they are added.
        if (action == null || TextUtils.isEmpty(action.tag())) {
            throw new IllegalArgumentException("You must provider a action with valid tag!");
        }
        // Create action button.
        ImageView actionButton = new ImageView(getActivity());
        actionButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        actionButton.setImageResource(iconRsId);
        // The click handler finds the Action through this view tag.
        actionButton.setTag(action);
        actionButton.setOnClickListener(mActionsListener);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        mExtActions.addView(actionButton, params);
    }

    /**
     * Remove action button from action bar.
     * 
     * @param tag Action tag.
     * @see {@link Action#tag()}
     * @see {@link #addExtActionButton(int, Action)}
     */
    public void removeExtActionButton(String tag) {
        if (mExtActions.getChildCount() < 1) {
            return;
        }
        int childCount = mExtActions.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // Every child of ext_actions is cast to Action, so each one must carry an Action tag.
            // Only the first child whose tag matches is removed. A null argument matches nothing.
            Action theAction = (Action) mExtActions.getChildAt(i).getTag();
            if (theAction.tag().equals(tag)) {
                mExtActions.removeViewAt(i);
                return;
            }
        }
    }

    /**
     * Add a bottom button, the location of bottom button
     * will according to the sequence of added.
     *
     * @param imageResId Image resource of button.
     * @param action Action tag.
     */
    public void addBottomButton(int imageResId, Action action) {
        // Same as the four-argument form with zero left and right margins.
        addBottomButton(imageResId, action, 0, 0);
    }

    /**
     * Add a bottom button, the location of bottom button
     * will according to the sequence of added.
     *
     * @param imageResId Image resource of button.
     * @param action Action tag.
     * @param leftMargin Action button's left margin.
     * @param rightMargin Action button's right margin.
     */
    public void addBottomButton(int imageResId, Action action, int leftMargin, int rightMargin) {
        if (action == null || TextUtils.isEmpty(action.tag())) {
            throw new IllegalArgumentException("You must provider a action with valid tag!");
        }
        // Create action button.
        ImageView actionButton = new ImageView(getActivity());
        actionButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        actionButton.setImageResource(imageResId);
        actionButton.setTag(action);
        actionButton.setOnClickListener(mActionsListener);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = leftMargin;
        params.rightMargin = rightMargin;

        mBottomBar.addView(actionButton, params);

        // The bottom bar becomes visible with its first button and is hidden again when its last
        // button is removed.
        if (mBottomBar.getVisibility() != View.VISIBLE) {
            mBottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Remove bottom button from bottom bar.
     *
     * @param tag Action tag.
     * @see {@link Action#tag()}
     * @see {@link #addBottomButton(int, Action)}
     * @see {@link #addBottomButton(int, Action, int, int)}
     */
    public void removeBottomButton(String tag) {
        if (mBottomBar.getChildCount() < 1) {
            return;
        }
        int childCount = mBottomBar.getChildCount();
        for (int i = 0; i < childCount; i++) {
            Action theAction = (Action) mBottomBar.getChildAt(i).getTag();
            if (theAction.tag().equals(tag)) {
                mBottomBar.removeViewAt(i);
                if (mBottomBar.getChildCount() == 0) {
                    mBottomBar.setVisibility(View.GONE);
                }
                return;
            }
        }
    }

    protected void onAction(View actionView) {
        // An Action tag takes precedence over the view id. The built-in settings and history
        // buttons carry no Action, so they fall through to the switch below.
        if (actionView.getTag() instanceof Action) {
            ((Action) actionView.getTag()).onAction();
            return;
        }
        // Only internal use.
        if (mSwitchExecutor != null) {
            switch (actionView.getId()) {
                case R.id.setting :
                        mSwitchExecutor.switchToSettings();
                break;
                case R.id.history :
                        mSwitchExecutor.switchToHistories();
                break;
            }
        }
    }

    /**
     * Used to switch to settings & histories.
     */
    public interface SwitchExecutor {

        /**
         * Switch to settings.
         */
        public void switchToSettings();

        /**
         * Switch to histories.
         */
        public void switchToHistories();
    }

    /**
     * Action on action bar.
     */
    public interface Action {

        /**
         * Get tag of action.
         */
        public String tag();

        /**
         * On action occur.
         */
        public void onAction();
    }
}
