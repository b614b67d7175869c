/*
 * Hosts the home playlist as main content, with a settings menu sliding in from one side and a
 * histories menu from the other through the sliding-menu library. It implements the callbacks
 * fragments use to open either menu and to attach or detach a settings frame laid over the
 * content, plus UI hooks that report resume state to the application. onCreate builds the three
 * fragments and the menu offsets, then starts an update check only when updates are allowed and
 * the network is available; onDestroy cancels that check.
 */
package com.fennono.client.app;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fennono.client.PlayService;
import com.fennono.client.R;
import com.fennono.client.Setting;
import com.fennono.client.UI;
import com.fennono.client.http.HttpChecker;
import com.fennono.client.update.UpdateManager;
import com.fennono.client.util.LogUtil;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends SlidingFragmentActivity implements SettingsFragment.SettingsExecutor,
      BaseFragment.SwitchExecutor, UI, UpdateManager.UpdateCheckingListener {

   private static final String       TAG = "FennonoClient";

   private HomeFragment              mHomeFragment;
   private SettingsFragment          mSettingFragment;

   private View                      mSettingFrame;
   /**
    * Guards attach and detach so each takes effect once per transition and a repeated call does
    * nothing.
    */
   private boolean                   mSettingFrameAttached;
   private ViewGroup                 mContentFrame;
   private ImageView                 mContentRightShadow;

   private FennonoApplication      mApp;
   /**
    * True between onResume and onPause, and reported to callers through isResumed_private.
    */
   private boolean                   mIsResumed_private;
   /**
    * Stays null unless onCreate started a check, which is why onDestroy tests it first.
    */
   private UpdateManager            mUpdateManager;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      mApp = (FennonoApplication) getApplication();

      MobclickAgent.updateOnlineConfig(this);

      // Get rid of original action bar, and leave
      // the content only view.
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      // Set content fragment.
      setContentView(R.layout.content_frame);
      // The home fragment receives this activity as its SwitchExecutor.
      mHomeFragment = new HomeFragment(this);
      getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mHomeFragment).commit();
      // Kept so the settings frame and the right-edge shadow can be added to and removed from the
      // content area later.
      mContentFrame = (ViewGroup) findViewById(R.id.content_frame);

      // Set settings fragment.
      setBehindContentView(R.layout.settings_frame);
      mSettingFragment = new SettingsFragment(this);
      getSupportFragmentManager().beginTransaction().replace(R.id.settings_frame, mSettingFragment).commit();

      // Initialise slidingMenu.
      SlidingMenu slidingMenu = getSlidingMenu();

      // Set histories fragment.
      slidingMenu.setSecondaryMenu(R.layout.histories_frame);
      getSupportFragmentManager().beginTransaction().replace(R.id.histories_frame, new HistoriesFragment()).commit();

      // Compute the max width of slidingMenu
      int width = getWindowManager().getDefaultDisplay().getWidth();
      int height = getWindowManager().getDefaultDisplay().getHeight();
      // On a 480x800 portrait screen width becomes 800, so the menu offsets computed below stay
      // the same after rotation.
      width = width < height ? height : width;// Use the longer side, whatever the current orientation.
      // Both side
      slidingMenu.setMode(2);

      // Set the offset to left.
      int offset = width - getResources().getDimensionPixelSize(R.dimen.menu_width_settings);
      // The offset is the content left uncovered, so the menu opens at its dimension width; with
      // width 800 and a 300-pixel settings menu the offset is 500.
      slidingMenu.setBehindOffset(offset);
      offset = width - getResources().getDimensionPixelSize(R.dimen.menu_width_histories);
      slidingMenu.setBehindSecondaryOffset(offset);

      slidingMenu.setTouchModeAbove(2);

      slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

         @Override
         public void onOpen() {
         }

         @Override
         public void onSecondaryOpen() {
            // The shadow is added only when the histories menu opens, and any close removes it.
            addContentRightShadow();
         }
      });

      slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {

         @Override
         public void onClose() {
            removeContentRightShadow();
         }
      });

      // With updates disabled or no network, no check starts and mUpdateManager stays null.
      if (Setting.isUpdateAllowed(this) && HttpChecker.isNetworkAvailable(this)) {
         mUpdateManager = new UpdateManager(this, this);
         mUpdateManager.checkUpdate();
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
      mIsResumed_private = true;
      mApp.onUIResume(this);
      MobclickAgent.onResume(this);
      PlayService.requestUnlock();
   }

   @Override
   protected void onPause() {
      super.onPause();
      mIsResumed_private = false;
      mApp.onUIPause(this);
      MobclickAgent.onPause(this);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (mUpdateManager != null) {
         mUpdateManager.cancelCheckUpdate();
         mUpdateManager = null;
      }
   }

   
   
   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      
      // The settings fragment gets the back key first; only a press it does not handle reaches the
      // default behaviour.
      if (keyCode == KeyEvent.KEYCODE_BACK && mSettingFragment != null) {
         boolean handled = mSettingFragment.handleBackKeyUp();
         if (handled) {
            return true;
         }
      }
      
      return super.onKeyUp(keyCode, event);
   }

   @Override
   public void attachSettingFrame(View frame) {
      LogUtil.i(TAG, "attachSettingFrame(). frame:" + frame);
      if (!mSettingFrameAttached) {
         // Sized from the current display width, not the longer side used in onCreate: with width
         // 480 and a 300-pixel settings menu the frame is 180 pixels wide and full height.
         int width = getWindowManager().getDefaultDisplay().getWidth();
         ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width -
               getResources().getDimensionPixelSize(R.dimen.menu_width_settings),
               ViewGroup.LayoutParams.MATCH_PARENT);
         mContentFrame.addView(frame, lp);
         mSettingFrameAttached = true;
         mSettingFrame = frame;
         // The library's static flag is raised while the frame is attached and lowered again in
         // detachSettingFrame.
         SlidingMenu.sQuiteReturnFromMenuPermited = true;
      }
   }

   @Override
   public boolean isSettingFrameAttached() {
      return mSettingFrameAttached;
   }
   
   @Override
   public View getSettingFrame() {
      return mSettingFrame;
   }

   @Override
   public void detachSettingFrame() {
      LogUtil.i(TAG, "detachSettingFrame().");
      if (mSettingFrameAttached) {
         // Clearing the field along with the flag means getSettingFrame returns null after
         // detaching.
         mContentFrame.removeView(mSettingFrame);
         mSettingFrameAttached = false;
         mSettingFrame = null;
         showContent();// Return to content when settings frame detaching.
         SlidingMenu.sQuiteReturnFromMenuPermited = false;
      }
   }
   
   private void addContentRightShadow() {
      // The null check keeps repeated secondary-menu opens from stacking more than one shadow.
      if (mContentRightShadow == null) {
         FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
               FrameLayout.LayoutParams.WRAP_CONTENT,
               FrameLayout.LayoutParams.MATCH_PARENT);
         mContentRightShadow =  new ImageView(this);
         mContentRightShadow.setScaleType(ImageView.ScaleType.FIT_XY);
         mContentRightShadow.setImageResource(R.drawable.playlist_right_shadow);
         // Pinned to the right edge and stretched to the full height by FIT_XY.
         lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
         mContentFrame.addView(mContentRightShadow, lp);
      }
   }
   
   private void removeContentRightShadow() {
      if (mContentRightShadow != null) {
         mContentFrame.removeView(mContentRightShadow);
         mContentRightShadow = null;
      }
   }

   @Override
   public void switchToSettings() {
      showMenu();
   }
   
   @Override
   public void switchToHistories() {
      showSecondaryMenu();
   }

   @Override
   public boolean isResumed_private() {
      return mIsResumed_private;
   }

   @Override
   public void onAppTimeIsUp() {
   }

   @Override
   public Context getDialogContext() {
      return this;
   }

   @Override
   public void onStartChecking() {
   }

   @Override
   public void onCheckingFinish(boolean isNewVerAvail) {
   }
}
