/*
 * Keeps app-wide state: it sets up the shared image loader, holds the current playlist, and hands
 * out lazily built service objects through getSystemService. Its main job is an eye-protection
 * timer. Each resumed UI calls onUIResume, which starts or resumes a countdown, and onUIPause
 * saves the time left. If the time runs out while a UI is resumed, a dialog counts down ten
 * seconds through delayed handler messages and then dismisses itself, and that dismissal starts
 * the next period. A setting listener turns the timer on and off as the eye-protection preference
 * changes.
 */
package com.fennono.client.app;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.LoaderSettings;
import com.novoda.imageloader.core.cache.LruBitmapCache;
import com.fennono.client.DownloadService;
import com.fennono.client.PlayService;
import com.fennono.client.R;
import com.fennono.client.Setting;
import com.fennono.client.UI;
import com.fennono.client.download.DownloadManagerService;
import com.fennono.client.download.IDownloadManager;
import com.fennono.client.model.VideoItem;
import com.fennono.client.util.LogUtil;

import java.util.List;

public class FennonoApplication extends Application{

	private static final String TAG = FennonoApplication.class.getSimpleName();
	
	/**
	 * Built once in onCreate; getImageManager returns null before that.
	 */
	private static ImageManager sImageManager;
	
	private static final int WHAT_COUNT_DOWN = 0;
	/**
	 * Mirrors the saved preference; while false, startCountDown does nothing.
	 */
	private boolean mIsEyesProtectionAllowed;
	
	/**
	 * The last UI passed to onUIResume. onUIPause leaves it set, so the time-up runnable checks
	 * isResumed_private before using it.
	 */
	private UI mCurrentUI;
	
	private static final int TIMER_MINITES = 30;
	/**
	 * False means the next startCountDown begins a fresh full period; true means it resumes from
	 * mLeftTime. The time-up runnable and switching eye protection off both reset it.
	 */
	private boolean mIsCountDownStarted;
	/**
	 * Milliseconds left before the time-up runnable is due, saved by pauseCountDown and never
	 * below 0.
	 */
	private long mLeftTime;
	private Dialog mCountDownDialog;
	/**
	 * Uptime in milliseconds at which the time-up runnable is posted.
	 */
	private long mStopTime;
	/**
	 * The index equals the number shown, so index 10 is the first frame and length - 1 is the
	 * countdown length in seconds.
	 */
	private static final int[] NUMBERS_RES_ID = new int[]{
		R.drawable.countdown_0,	
		R.drawable.countdown_1,	
		R.drawable.countdown_2,	
		R.drawable.countdown_3,	
		R.drawable.countdown_4,	
		R.drawable.countdown_5,	
		R.drawable.countdown_6,	
		R.drawable.countdown_7,	
		R.drawable.countdown_8,	
		R.drawable.countdown_9,	
		R.drawable.countdown_10,	
	};
	private ImageView mNumberField;
	private Setting.OnSettingChangeListener mSettingListener;
	
	/**
	 * Created with the application on the main thread, so countdown messages and the posted
	 * runnable run on that looper. Each message carries the drawable in arg1 and the number in
	 * arg2. At 0 it dismisses the dialog, and the dismiss listener restarts the timer.
	 */
	private Handler mHandler = new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			if(msg.what == WHAT_COUNT_DOWN){
				LogUtil.i(TAG, "mHandler#handleMessage: " + msg);
				if(mNumberField != null){
					mNumberField.setImageResource(msg.arg1);
				}
				int num = msg.arg2;				
				if(num == 0 && mCountDownDialog != null){
					mCountDownDialog.dismiss();
				}
			}
			
		};
	};
	
	private Runnable mTimeIsUpRunnable = new Runnable() {
		
		@Override
		public void run() {
			LogUtil.i(TAG,  "mTimeIsUpRunnable#run");
			// Without a resumed UI no dialog is shown, but the flag is still reset below, so the
			// next resume starts a full period.
			if(mCurrentUI != null && mCurrentUI.isResumed_private()){
				final Context context = mCurrentUI.getDialogContext();
				mCurrentUI.onAppTimeIsUp();
			
				LogUtil.i(TAG,  "mTimeIsUpRunnable#run: show dialog");
				final Dialog dialog = new Dialog(context);
				LayoutInflater inflater = LayoutInflater.from(context);
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().getDecorView().setBackgroundDrawable(null);
				View content = inflater.inflate(R.layout.tip_eyes_protection_dialog, null, false);
				mNumberField = (ImageView)content.findViewById(R.id.number);
				mNumberField.setImageResource(NUMBERS_RES_ID[NUMBERS_RES_ID.length-1]);
				View cancelBtn = content.findViewById(R.id.cancel);
				cancelBtn.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						dialog.dismiss();					
					}
				});
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {					
					@Override
					public void onDismiss(DialogInterface dialog) {
						mNumberField = null;
						mCountDownDialog = null;
						// Drops ticks still queued when the user cancels early, so they can't
						// redraw or dismiss a later dialog.
						mHandler.removeMessages(WHAT_COUNT_DOWN);
						startCountDown(); // start another countdown when user dismiss dialog
					}
				});
				dialog.setContentView(content);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				mCountDownDialog = dialog;
				
				long curTime = SystemClock.uptimeMillis();
				// For example, i = 1 sends number 9 at +1 s, and i = 10 sends number 0 at +10 s,
				// which dismisses the dialog.
				for(int i=1; i<=NUMBERS_RES_ID.length-1; i++){
					Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
					int num = NUMBERS_RES_ID.length-1-i;
					msg.arg1 = NUMBERS_RES_ID[num];
					msg.arg2 = num;
					mHandler.sendMessageAtTime(msg, curTime + i * 1000L);
				}
			}
			// Makes the next startCountDown, such as the one from the dismiss listener, schedule a
			// fresh full period instead of resuming.
			mIsCountDownStarted = false;
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		initImageManager();
		
		// Read once here; later changes arrive through the listener below.
		mIsEyesProtectionAllowed = Setting.isEyesProtectionAllowed(this);
		// Kept in a field: the preferences hold their listeners only weakly.
		Setting.registerOnSettingChangeListener(this, mSettingListener = new Setting.OnSettingChangeListener() {
			
			@Override
			public void onUpdateChanged(boolean isUpdateAllowed) {
			}
			
			@Override
			public void onSleepModeChanged(int sleepMode) {
				
			}
			
			@Override
			public void onOnlyWifiChanged(boolean isOnlyWifi) {
			}
			
			@Override
			public void onEyesProtectionChanged(
					boolean isEyesProtectionAllowed) {
				mIsEyesProtectionAllowed = isEyesProtectionAllowed;
				if(isEyesProtectionAllowed){
					startCountDown();
				}else{
					pauseCountDown();
					// Cleared after the pause so that turning protection back on starts a whole
					// new period rather than the paused remainder.
					mIsCountDownStarted = false;
				}
			}
		});
	}
	
	private void initImageManager() {
		LoaderSettings.SettingsBuilder settingsBuilder = new LoaderSettings.SettingsBuilder();
        settingsBuilder.withDisconnectOnEveryCall(true);
        settingsBuilder.withCacheManager(new LruBitmapCache(this));
        // 15 × 24 × 60 × 60 × 1000 = 1,296,000,000 ms, which still fits in an int.
        settingsBuilder.withExpirationPeriod(15 * 24 * 60 * 60 * 1000); // 15day
        settingsBuilder.withReadTimeout(20 * 1000); // 20 seconds
        settingsBuilder.withConnectionTimeout(5 * 1000); // 5 seconds
        settingsBuilder.withoutResizing(true);
        settingsBuilder.withEnableQueryInHashGeneration(false);
        LoaderSettings loaderSettings = settingsBuilder.build(this);
        sImageManager = new ImageManager(this, loaderSettings);
	}
	
	public static ImageManager getImageManager(){
		return sImageManager;
	}
	
	public void onUIResume(UI ui){
		LogUtil.i(TAG,  "onUIResume " + ui);
		mCurrentUI = ui;
		startCountDown();
	}
	
	public void onUIPause(UI ui){
		LogUtil.i(TAG,  "onUIPause " + ui);
		pauseCountDown();
	}
	
	/**
	 * Does nothing while eye protection is off. A first start schedules the runnable 30 minutes
	 * minus the 10 s countdown ahead: 1,800,000 - 10,000 = 1,790,000 ms, so the dialog reaches 0
	 * at the 30-minute mark. Any later start resumes with the remainder saved by pauseCountDown,
	 * or with the whole period when no pause came after the first start. A queued runnable is
	 * replaced, never doubled.
	 */
	private void startCountDown() {
		if(mIsEyesProtectionAllowed){
			LogUtil.i(TAG, "startCountDown");
			long curTime = SystemClock.uptimeMillis();
			if(!mIsCountDownStarted){
				mStopTime = curTime + TIMER_MINITES * 60 * 1000L - (NUMBERS_RES_ID.length - 1) * 1000L;
				mIsCountDownStarted = true;
				mLeftTime = mStopTime - curTime;
			}else{
				mStopTime = mLeftTime + curTime;
			}
			mHandler.removeCallbacks(mTimeIsUpRunnable);
			mHandler.postAtTime(mTimeIsUpRunnable, mStopTime);
		}	
	}
	
	public void pauseCountDown(){
		LogUtil.i(TAG,  "pauseCountDown");
		long curTime = SystemClock.uptimeMillis();
		// Measured against mStopTime and clamped, so a pause after the due time saves 0.
		mLeftTime = Math.max(0, mStopTime - curTime);	
		
		mHandler.removeCallbacks(mTimeIsUpRunnable);
	}
	
	List<VideoItem> mPlaylist;
	public List<VideoItem> getPlaylist(){
		return mPlaylist;
	}
	public void setPlaylist(List<VideoItem> playlist){
		mPlaylist = playlist;
	}

	private PlayService mPlayService;
	private DownloadService mDownloadService;
	private IBinder mDownloadManagerService;
	
	/**
	 * Serves three custom names with objects created on the first request and reused afterwards;
	 * any other name goes to the platform. The download manager binder is wrapped in its
	 * IDownloadManager interface on each call.
	 */
	@Override
	public Object getSystemService(String name) {
		Object object = null;
		if("download_manager_qpx".equals(name)){
			if(mDownloadManagerService == null){
				mDownloadManagerService = new DownloadManagerService(this);
			}
			object = IDownloadManager.Stub.asInterface(mDownloadManagerService);
		}else if("download_qpx".equals(name)){
			if(mDownloadService == null){
				mDownloadService = new DownloadService(this);
			}
			object = mDownloadService;
		}else if(PlayService.PLAY_SERVICE.equals(name)) {
			if(mPlayService == null){
				mPlayService = new PlayService();
			}
			object = mPlayService;
		}else {
			object = super.getSystemService(name);
		}
		
		return object;
	}
}
