/*
 * Plays one video, or steps through a list of videos, passed in the launching intent, and picks
 * the next item from either the application's playlist or an on-screen recommended list. onCreate
 * reads the playlist and the intent extras, wires the media controller, the download service and
 * the video view callbacks, and then calls play(). Each switch, whether from completion, the next
 * button or a gallery tap, goes through getNextIndex and playIndex or playNextInPlaylist into
 * play(). play() prefers a downloaded copy, then a cached file, then the online URL. A sleep timer
 * posted on mHandle pauses playback, and lifecycle flags defer its dialog while the activity is
 * not resumed.
 */
package com.fennono.client.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fennono.client.Constants;
import com.fennono.client.DownloadService;
import com.fennono.client.PlayMode;
import com.fennono.client.PlayService;
import com.fennono.client.R;
import com.fennono.client.Setting;
import com.fennono.client.TimeAction;
import com.fennono.client.UI;
import com.fennono.client.download.DownloadManager;
import com.fennono.client.download.DownloadProgressData;
import com.fennono.client.download.DownloadRequest;
import com.fennono.client.download.DownloadedItem;
import com.fennono.client.download.DownloadingItem;
import com.fennono.client.http.HttpChecker;
import com.fennono.client.model.VideoItem;
import com.fennono.client.util.FileUtil;
import com.fennono.client.util.PathUtil;
import com.fennono.client.util.ToastUtil;
import com.fennono.client.widget.ExMediaController;
import com.fennono.client.widget.LoadableContentContainer;
import com.fennono.client.widget.VideoAdapter;
import com.fennono.client.widget.VideoView;
import com.meldelia.levelup.views.gallery.AdapterView;
import com.meldelia.levelup.views.gallery.Gallery;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 视频播放。
 */
public class PlayerActivity extends Activity implements ExMediaController.OnBackListener, UI {
	@SuppressWarnings("unused")
	private static final boolean DEBUG = true;
	private static final String TAG = "FennonoClient";
	
	/**
	 * Application object; it supplies the playlist and is told about resume and pause through
	 * onUIResume and onUIPause.
	 */
	private FennonoApplication mQpxApp;
	
	private LoadableContentContainer mVideoLoadable;
	private VideoView mVideoView;
	private ExMediaController mMediaController;
	private Gallery mRecommendedList;
	/**
	 * Holds at least one item after onCreate; it has more than one only when the gallery is shown.
	 */
	private List<VideoItem> mRecommendedVideos;
	
	private AudioManager mAudioManager;
	private PlayMode mCurrentMode; // 当前播放模式
	private List<VideoItem> mVideosToBePlayed; // 需要播放的视频（单个或多个）
	private VideoItem mCurrentVideo; // 当前正在播放的视频
	/**
	 * A position in mRecommendedVideos when mIsRecommendedListNecessary, else in mPlaylist.
	 */
	private int mCurrentIndex; // 当前正在播放的视频在推荐视频中的索引
	/**
	 * True when the recommended list (several videos, or the recommended_videos extra) holds more
	 * than one; next and completion then step through mRecommendedVideos instead of the playlist.
	 */
	private boolean mIsRecommendedListNecessary; // 是否需要显示推荐区域

	/**
	 * True between onResume and onPause; the sleep timer reads it to choose between showing the
	 * dialog now and deferring it.
	 */
	private boolean mIsResumed_private = false;
	/**
	 * Recorded in onPause before the video is paused, because pausing would make isPlaying()
	 * false; onResume restarts playback only when it is true.
	 */
	private boolean mIsPlayingBeforePause = false;
	
	/**
	 * Fires when the sleep countdown ends; a dialog cannot be shown while the activity is paused,
	 * so it sets mHasPendingAction and onResume shows the dialog later.
	 */
	private TimeAction mTimeAction = new TimeAction() {
        @Override
        public void run() {
        	if (mIsResumed_private) {
	        	popupTip();
        	} else {
        		mHasPendingAction = true;
        	}
        }
    };
    private Handler mHandle = new Handler();
    private boolean mHasPendingAction = false;
    
    /**
	* 获取应用是否处于可与用户交互状态
	*/
    @Override
	public boolean isResumed_private() {
		return mIsResumed_private;
	}
    
    /**
     * Called through the UI interface; it only pauses, so playback stays at the same position.
     */
    @Override
    public void onAppTimeIsUp() {
    	mVideoView.pause();
    }

    @Override
	public Context getDialogContext() {
		return this;
	}

    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mQpxApp = (FennonoApplication)getApplication();
    	
    	// Read before any index lookup, because findIndexInPlaylist depends on mPlaylist and
    	// mIsPlaylistEmpty; the emptiness is computed once and not refreshed afterwards.
    	mPlaylist = mQpxApp.getPlaylist();
    	mIsPlaylistEmpty = mPlaylist == null || mPlaylist.size() == 0;
    	
    	// 更新友盟在线配置
    	MobclickAgent.updateOnlineConfig(this);
    	
    	// 调试用
    	Log.i(TAG, "onCreate(). has saved ? " + (savedInstanceState != null));
    	
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.player_activity);

        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // 获取要求的播放模式
        int modeInt = getIntent().getIntExtra(Constants.EXTRA_REQUESTED_PLAYMODE, PlayMode.toInt(PlayMode.LOOP));
        mCurrentMode = PlayMode.toMode(modeInt);
        
        // 初始化媒体控制视图
        mMediaController = new ExMediaController(this, (ViewGroup)findViewById(R.id.media_controller_anchor), mAudioManager, mCurrentMode);
        mMediaController.setOnBackListener(this);
        // Next follows the same split as completion: the recommended list when it is shown,
        // otherwise the playlist.
        mMediaController.setOnExtraControllListener(new ExMediaController.OnExtraControllListener() {
			@Override
			public void onSleepToggle(boolean currentOn) {
				if (currentOn) {
					startCountDown();
				} else {
					stopCountDown();
				}
			}
			@Override
			public void onNext() {
				if (!mIsRecommendedListNecessary) {
					playNextInPlaylist();
				} else {
					playNextInRecommendeds();
				}
			}
			@Override
			public void onModeChanged(PlayMode curMode) {
				mCurrentMode = curMode;
			}
			@Override
			public void onDownloadRequested() {
				// addDownloading reports failure through a nonzero return code, which is turned
				// into a readable reason for the toast; onDownloadAddingFail below covers failures
				// reported later through the listener.
				int error = mDownloadService.addDownloading(mCurrentVideo, PathUtil.getVideoFilePath(mCurrentVideo.getName(), mCurrentVideo.getUrl()));
				if (error != 0) {
            		// 弹出错误原因
            		ToastUtil.shortToastMsg(PlayerActivity.this, 
            				getResources().getString(R.string.op_add_downloading) + getResources().getString(R.string.failed) + ", "
            				+ DownloadManager.errorToString(PlayerActivity.this, error));
            	}
			}
		});
        
        // 初始化下载服务
        mDownloadService = (DownloadService)getApplicationContext().getSystemService("download_qpx");
        // Only the adding callbacks give feedback here; the other download events are ignored by
        // this screen.
        mDownloadListener = new DownloadService.DownloadListener() {
            @Override
            public void onDownloadedDeleted(DownloadedItem item) {
            }
            @Override
            public void onDownloadedsDeleted(List<DownloadedItem> items) {
            }
            @Override
            public void onDownloadedAdded(DownloadedItem item) {
            }
            @Override
            public void onDownloadingsDeleted(List<DownloadingItem> items) {
            }
            @Override
            public void onDownloadingDeleted(DownloadingItem download) {
            }
            @Override
            public void onDownloadingError(DownloadingItem download, int error) {
            }
            @Override
            public void onDownloadingProgressUpdate(DownloadingItem download,
                    DownloadProgressData progress) {
            }
            @Override
            public void onDownloadingStateChanged(DownloadingItem download) {
            }
            @Override
            public void onDownloadingsStateChanged(List<DownloadingItem> task) {
            }
			@Override
			public void onDownloadAddingFail(DownloadRequest item, int error) {
				// 弹出错误原因
        		ToastUtil.shortToastMsg(PlayerActivity.this, 
        				getResources().getString(R.string.op_add_downloading) + getResources().getString(R.string.failed) + ", "
        				+ DownloadManager.errorToString(PlayerActivity.this, error));
			}
			@Override
			public void onDownloadingAdded(DownloadingItem download) {
				Log.i(TAG, "onDownloadingAdded: " + download);
	    		ToastUtil.shortToastSuccessMsg(PlayerActivity.this, R.string.op_add_downloading);
			}
        };
        mDownloadService.registerDownloadListener(mDownloadListener);

        // 根据传递过来的视频信息，初始化
        mVideosToBePlayed = getIntent().getParcelableArrayListExtra(Constants.EXTRA_VIDEOS);
        // With several videos, the list itself becomes the recommended list; RANDOM starts at a
        // random position, for example nextInt(4) on four videos gives 0 to 3, and every other
        // mode starts at 0.
        if (mVideosToBePlayed != null && mVideosToBePlayed.size() >= 1) {
        	if (mVideosToBePlayed.size() == 1) {
        		mCurrentVideo = mVideosToBePlayed.get(0);
        		// A single video is located in the playlist by URL, so that next and completion
        		// continue from its place there.
        		mCurrentIndex = findIndexInPlaylist(mCurrentVideo);
        	} else {
        		if (PlayMode.RANDOM.equals(mCurrentMode)) {
        			mCurrentIndex = new Random().nextInt(mVideosToBePlayed.size());
        		} else {
        			mCurrentIndex = 0;
        		}
        		mCurrentVideo = mVideosToBePlayed.get(mCurrentIndex);
        		// 多个视频时作为推荐列表
            	mRecommendedVideos = mVideosToBePlayed;
        	}
        } else {
        	// Without a usable list, a single video extra is required; if it is missing too, the
        	// activity finishes before any view is set up, and onDestroy's null check on
        	// mVideoView covers that case.
        	VideoItem video = (VideoItem)getIntent().getParcelableExtra(Constants.EXTRA_VIDEO);
        	if (video == null) {
            	Log.e(TAG, "No video to be played!");
            	finish();
            	return;
        	}
        	mVideosToBePlayed = new ArrayList<VideoItem>();
        	mVideosToBePlayed.add(video);
        	mCurrentVideo = video;
        	mCurrentIndex = findIndexInPlaylist(mCurrentVideo);
        	// PlayService.play(context, video, list, index) also sends the list and the index in it.
        	mRecommendedVideos = getIntent().getParcelableArrayListExtra(Constants.EXTRA_RECOMMENDED_VIDEOS);
        	// The passed index is used only when the recommended list will be shown; otherwise
        	// mCurrentIndex keeps the playlist position found above.
        	if (mRecommendedVideos != null && mRecommendedVideos.size() > 1) {
        		mCurrentIndex = getIntent().getIntExtra(Constants.EXTRA_CURRENT_INDEX, 0);
        	}
        }
        // 如果没有后续视频，则不显示推荐区域
        if (mRecommendedVideos == null) {
        	mRecommendedVideos = new ArrayList<VideoItem>(); 
        	mRecommendedVideos.add(mCurrentVideo);
        }
        mIsRecommendedListNecessary = mRecommendedVideos.size() <= 1 ? false : true;
        // mRecommendedList is assigned only in this branch, and playIndex touches it only when the
        // same flag is true.
        if (mIsRecommendedListNecessary) {
            // 初始化推荐列表
            mRecommendedList = mMediaController.getRecommendedList();
            mRecommendedList.setSpacing(getResources().getDimensionPixelSize(R.dimen.recommended_spacing));
            mRecommendedList.setAdapter(new VideoAdapter<VideoItem>(this, mRecommendedVideos) {
    			@Override
    			protected View createView(LayoutInflater inflater, ViewGroup parent) {
    		        return inflater.inflate(R.layout.recommended_item, parent, false);
    			}
    		});
            mRecommendedList.setExSelection(mCurrentIndex);
            mRecommendedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				// A tap goes straight to playIndex, so the play mode does not apply to manual
    				// choices.
    				playIndex(position);
    				// 选择推荐视频，自动收缩推荐区域
    				mMediaController.requestCollapsRecommended();
    			}
    		});
        }
        Log.i(TAG, "Recommended list: " + mRecommendedVideos + " index=" + mCurrentIndex);

        // 初始化视频播放视图
        mVideoLoadable = (LoadableContentContainer)findViewById(R.id.videoview_loadable);
        mVideoView = (VideoView)mVideoLoadable.findViewById(R.id.videoview);
        mVideoView.setMediaController(mMediaController);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        	// 等待播放就绪
            @Override
            public void onPrepared(MediaPlayer mp) {
            	mVideoLoadable.showContent();
            	mMediaController.onVideoPrepared(mVideoView);
            }
        });
        // Returning true marks the error as handled, which under MediaPlayer's contract keeps the
        // completion listener below from also firing.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        	// 播放出错，直接退出
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
            	ToastUtil.longToastMsg(PlayerActivity.this, R.string.player_retry_tip);
            	finish();
                return true;
            }
        });
        mVideoView.setOnNetworkListener(new VideoView.onNetworkListener() {
			@Override
			public void onNetworkUnavailable() {
				ToastUtil.longToastMsg(PlayerActivity.this, R.string.player_retry_tip);
            	finish();
			}
		});
        
        // The loading view switches to empty before the next video starts; in recommended mode a
        // failed step to the next index closes the player.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        	@Override
            public void onCompletion(MediaPlayer mp) {
        		mVideoLoadable.showEmpty();
        		if (!mIsRecommendedListNecessary) {
					playNextInPlaylist();
				} else {
					if (!playNextInRecommendeds()) {
						finish();
					}
				}
        	}
        });

        // 播放选中的视频
        play(mCurrentVideo);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        mIsResumed_private = true;
        
        mQpxApp.onUIResume(this);
        // The deferred sleep dialog is shown first, and clearing mIsPlayingBeforePause keeps the
        // video paused behind it instead of restarting it just below.
        if (mHasPendingAction) {
        	popupTip();
        	mHasPendingAction = false;
        	mIsPlayingBeforePause = false;
        }
        
        MobclickAgent.onResume(this);
        if (mIsPlayingBeforePause) {
        	mVideoView.start();
        }

        // Registered here and unregistered in onPause, so media buttons reach this activity only
        // while it is in the foreground.
        mAudioManager.registerMediaButtonEventReceiver(new ComponentName(Constants.PACKAGE_NAME, "PlayerActivity"));
        mMediaController.loadVolumnAndSoundState();
        
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	mIsResumed_private = false;
    	mQpxApp.onUIPause(this);
    	MobclickAgent.onPause(this);
    	mIsPlayingBeforePause = mVideoView.isPlaying(); // 保存是否正在播放的状态，以便需要时恢复播放
    	mVideoView.pause();
    	mAudioManager.unregisterMediaButtonEventReceiver(new ComponentName(Constants.PACKAGE_NAME, "PlayerActivity"));
    }
    
    private void startCountDown() {
    	// Removing any pending callback first keeps only one countdown running; toggling on again
    	// restarts the full delay.
    	stopCountDown();
		mHandle.postDelayed(mTimeAction, Setting.getSleepModeTime(this));
    }
    
    private void stopCountDown() {
    	mHandle.removeCallbacks(mTimeAction);
    }
	
    /**
     * 弹出提示对话框，暂停视频播放
     */
    private void popupTip() {
    	// Resets the controller's sleep toggle to off, because the countdown has already been used
    	// up.
    	mMediaController.requestSleepStateOuter(false);
		mVideoView.pause();
		// The dialog only asks for acknowledgement: its OK image dismisses it and does not resume
		// playback.
		final Dialog dialog = new Dialog(PlayerActivity.this);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().getDecorView().setBackgroundDrawable(null);
		FrameLayout content = new FrameLayout(PlayerActivity.this);
		content.setBackgroundResource(R.drawable.tip_sleep_mode_bg);
		ImageView iv = new ImageView(PlayerActivity.this);
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iv.setImageResource(R.drawable.btn_ok);
		iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dialog.dismiss();
            }
		});
		content.addView(iv);
		dialog.setContentView(content);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled;
    	// Volume keys are consumed and handled by the controller, so the system's own volume
    	// handling does not run for them.
    	if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
        	// 音量键交给媒体控制视图处理
        	mMediaController.handleVolumeKeyDown(keyCode);
        	handled = true;
        } else {
        	handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
	@Override
	public void onBackPressed() {
		// The controller gets the back key first; the activity closes only when the controller
		// does not consume it.
		if (!mMediaController.handleBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onBack() {
		finish();
	}
	
	///////////////////////////// 播放模式 /////////////////////
    
    private void playAgain() {
    	play(mCurrentVideo);
    }
    
    private void playNextInPlaylist() {
    	// With no playlist, the current video is replayed instead of advancing.
    	if (!mIsPlaylistEmpty) {
    		mCurrentIndex = getNextIndex(mCurrentIndex, mPlaylist.size(), mCurrentMode);
    		mCurrentVideo = mPlaylist.get(mCurrentIndex);
    		play(mCurrentVideo);
    	} else {
    		playAgain();
    	}
    }
    
    /**
     * 选择播放后续视频
     * @return 返回是否选中并播放后续视频
     */
    private boolean playNextInRecommendeds() {
    	boolean res = false;
    	// Returns false when the gallery is off, which makes completion finish the activity in
    	// that mode.
    	if (mIsRecommendedListNecessary && mRecommendedVideos != null) {
    		int nextIndex = getNextIndex(mCurrentIndex, mRecommendedVideos.size(), mCurrentMode);
    		res = playIndex(nextIndex);
    	}
    	return res;
    }

    private boolean playIndex(int index) {
    	boolean res = false;
    	// 如果没有后续视频，则拒绝切换并直接返回
    	if (	mIsRecommendedListNecessary
    			&& mRecommendedVideos != null
    			&& index >= 0
    			&& index <= mRecommendedVideos.size()-1) {
    		Log.i(TAG, "play index " + index);
    		res = true;
    		mCurrentIndex = index;
    		VideoItem video = mRecommendedVideos.get(mCurrentIndex);
    		play(video);
    		// Keeps the gallery highlight in step with the new index, whether the switch came from
    		// a tap, next or completion.
    		mRecommendedList.setExSelection(mCurrentIndex);
    	}
    	return res;
    }
    
    /**
     * 播放视频，处理各种视图的重置
     */
    private void play(VideoItem video) {
    	boolean isFromOnline = false;
    	if (mVideoView != null) {
    		// Stops only a playing video before loading the new path.
    		if (mVideoView.isPlaying()) {
    			mVideoView.stopPlayback();
    		}
	    	mVideoLoadable.showContent();
	    	String url = null;
	    	// 优先读取下载目录
	    	url = mDownloadService.getLocalUrlIfDownloaded(video.getUrl());
	    	if (url == null) {
		    	File file = new File(PathUtil.getVideoFilePath(video.getName(), video.getUrl()));
		        if (file.exists()) {
		        	// 有缓存直接读缓存
		        	url = Uri.fromFile(file).toString();
		        } else {
		        	// With no network and no local copy, the activity closes when the dialog is
		        	// dismissed; the return also skips the controller update below, so
		        	// mCurrentVideo is not changed.
		        	if (!HttpChecker.isNetworkAvailableWithCheckingWifi(PlayerActivity.this)) {
		        		HttpChecker.showNetworkNotAvailableDialog(PlayerActivity.this, new DialogInterface.OnDismissListener() {
		        			@Override
		        			public void onDismiss(DialogInterface dialog) {
		        				PlayerActivity.this.finish();
		        			}
		        		});
		        		return;
		        	}
		        	// 播放线上视频
		        	url = video.getUrl();
		        	isFromOnline = true;
		        }
	    	}
	        mMediaController.beforeStart();
	        mVideoView.setVideoPath(url);
	        mVideoView.start();
	        mVideoView.setFocusable(true);
    	}
    	// 未下载且未在下载时才支持缓存
        mMediaController.setSupport(
	    		!(
	    			(mDownloadService.hasDownloaded(video.getUrl()) && FileUtil.isVideoFileExists(video)) // 已下载
	        		|| mDownloadService.hasDownloading(video.getUrl()) // 正在下载
	    		), 
	    		Setting.getSleepMode(this) == 0 ? false : true,
	    		mIsRecommendedListNecessary);
        mMediaController.setVideo(video, isFromOnline);
        // Assigned at the end, so callers such as playIndex rely on play() to keep mCurrentVideo
        // in step with mCurrentIndex.
        mCurrentVideo = video;
    }
    
    /**
     * Matches by URL and returns the first match; both a missing video and an empty playlist yield
     * 0, so an unknown video continues from the start of the playlist.
     */
    private int findIndexInPlaylist(VideoItem item) {
    	if (!mIsPlaylistEmpty) {
    		String url = item.getUrl();
    		List<VideoItem> playlist = mPlaylist;
    		final int N = playlist.size();
    		VideoItem video;
    		for (int i=0; i<N; i++) {
    			video = playlist.get(i);
    			if (url.equals(video.getUrl())) {
    				return i;
    			}
    		}
    	}
		return 0;
	}

	/**
	 * LOOP wraps, for example (4+1)%5 gives 0; RANDOM with total 5 and current 2 adds 1 to 4 from
	 * nextInt(4)+1 modulo 5, so it never repeats 2, and a single item stays put; SINGLE repeats
	 * the current index; any other mode returns 0.
	 */
	private int getNextIndex(int currentIndex, int total, PlayMode mode) {
		int nextIndex = 0;
		switch (mode) {
		case LOOP:
			nextIndex = (currentIndex+1) % total;
			break;
		case RANDOM:
			// 只有一个视频时无法换到其他视频
			nextIndex = total > 1 ? (currentIndex + new Random().nextInt(total-1)+1) % total : currentIndex;
			break;
		case SINGLE:
			nextIndex = currentIndex;
			break;
		default:
			break;
		}
		return nextIndex;
	}
	
	private DownloadService mDownloadService;
	private DownloadService.DownloadListener mDownloadListener;
	/**
	 * Taken from the application in onCreate and only read here; indexes into it are valid only
	 * while mIsRecommendedListNecessary is false.
	 */
	private List<VideoItem> mPlaylist;
    private boolean mIsPlaylistEmpty;
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        Log.i(TAG, "onDestroy().");
        // mVideoView is null when onCreate finished early for lack of a video.
        if (mVideoView != null && mVideoView.isPlaying()) {
    		mVideoView.stopPlayback();
    	}
        
        // Removes a pending sleep callback, so it cannot fire after the activity is gone.
        stopCountDown();
        mDownloadService.unregisterDownloadListener(mDownloadListener);
        
        PlayService.requestUnlock();
    }

}
