/*
 * Connects the player overlay's views to a VideoView and to two listener interfaces. The
 * constructor inflates the layout into the anchor, registers itself for clicks and for both seek
 * bars, and shows the starting mode icon. The host then calls beforeStart, onVideoPrepared,
 * setVideo and setSupport as playback goes on. onClick dispatches by view id, and the lock flag
 * blocks every id except the lock button itself. User moves on the two seek bars either set the
 * music stream volume or seek the video, and a handler runnable refreshes progress each second
 * while the video plays.
 */
package com.fennono.client.widget;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennono.client.PlayMode;
import com.fennono.client.R;
import com.fennono.client.Setting;
import com.fennono.client.Umeng;
import com.fennono.client.model.VideoItem;
import com.fennono.client.util.LogUtil;
import com.fennono.client.util.ModelUtil;
import com.fennono.client.util.ToastUtil;
import com.meldelia.levelup.views.gallery.Gallery;
import com.umeng.analytics.MobclickAgent;

/**
 * The player's overlay: name, favourite, lock, volume and sound on top; play/pause, next, mode,
 * download, sleep, progress and the recommended gallery at the bottom. While locked only the lock
 * button acts.
 */
public class ExMediaController implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	private static final String TAG = ExMediaController.class.getSimpleName();

	public interface OnBackListener {
		void onBack();
	}

	public interface OnExtraControllListener {
		void onSleepToggle(boolean currentOn);
		void onNext();
		void onModeChanged(PlayMode curMode);
		void onDownloadRequested();
	}

	private final Context mContext;
	private final AudioManager mAudioManager;
	/**
	 * Bound to the looper of the thread that constructs the controller, which is where the
	 * progress runnable runs.
	 */
	private final Handler mHandler = new Handler();
	private OnBackListener mOnBackListener;
	private OnExtraControllListener mOnExtraControllListener;
	private VideoView mVideoView;
	private VideoItem mVideo;
	private PlayMode mMode;
	/**
	 * While true, onClick ignores every id except the lock button, and both seek bars are
	 * disabled.
	 */
	private boolean mLocked;
	/**
	 * Mirrors the saved sound state; setVolume changes the stream only while this is true.
	 */
	private boolean mSoundOn;
	private boolean mSleepOn;
	private boolean mDownloadSupported;

	private TextView mName;
	private ImageView mFavorite;
	private ImageView mLock;
	private SeekBar mVolumeBar;
	private ImageView mSoundSwitcher;
	private ImageView mPause;
	private ImageView mModeButton;
	private ImageView mDownload;
	private ImageView mSleep;
	private SeekBar mProgress;
	private TextView mCurrentTime;
	private TextView mEndTime;
	private View mRecommendedSwitcher;
	private Gallery mRecommendedList;

	/**
	 * Refreshes the progress and the times every second while the video plays.
	 */
	private final Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			int position = mVideoView.getCurrentPosition();
			mProgress.setProgress(position);
			mCurrentTime.setText(stringForTime(position));
			if (mVideoView.isPlaying()) {
				// Reschedules itself only while the video plays, so a pause or completion ends the
				// loop after at most one more run. updatePausePlay starts it again.
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	public ExMediaController(Context context, ViewGroup anchor, AudioManager audioManager, PlayMode mode) {
		mContext = context;
		mAudioManager = audioManager;
		mMode = mode;
		// With attachToRoot true, inflate adds the layout to anchor and returns anchor, so the
		// lookups below search the whole anchor.
		View root = LayoutInflater.from(context).inflate(R.layout.media_controller, anchor, true);
		mName = (TextView) root.findViewById(R.id.player_name);
		mFavorite = (ImageView) root.findViewById(R.id.player_favorite);
		mLock = (ImageView) root.findViewById(R.id.player_lock);
		mVolumeBar = (SeekBar) root.findViewById(R.id.player_volume_bar);
		mSoundSwitcher = (ImageView) root.findViewById(R.id.player_sound_switcher);
		mPause = (ImageView) root.findViewById(R.id.player_controller_pause);
		mModeButton = (ImageView) root.findViewById(R.id.player_controller_mode);
		mDownload = (ImageView) root.findViewById(R.id.player_controller_download);
		mSleep = (ImageView) root.findViewById(R.id.player_controller_sleep);
		mProgress = (SeekBar) root.findViewById(R.id.mediacontroller_progress);
		mCurrentTime = (TextView) root.findViewById(R.id.time_current);
		mEndTime = (TextView) root.findViewById(R.id.time);
		mRecommendedSwitcher = root.findViewById(R.id.recommended_switcher);
		mRecommendedList = (Gallery) root.findViewById(R.id.recommended_list);

		// Every id listed here must exist in media_controller, because the loop calls
		// setOnClickListener on each lookup result.
		int[] clickables = {R.id.player_back, R.id.player_favorite, R.id.player_lock,
				R.id.player_sound_switcher, R.id.player_controller_pause, R.id.player_controller_next,
				R.id.player_controller_mode, R.id.player_controller_download,
				R.id.player_controller_sleep, R.id.recommended_switcher};
		for (int id : clickables) {
			root.findViewById(id).setOnClickListener(this);
		}
		// The bar's range equals the music stream's number of volume steps, so its progress can go
		// straight to setStreamVolume.
		mVolumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		mVolumeBar.setOnSeekBarChangeListener(this);
		mProgress.setOnSeekBarChangeListener(this);
		updateMode();
	}

	public void setOnBackListener(OnBackListener l) {
		mOnBackListener = l;
	}

	public void setOnExtraControllListener(OnExtraControllListener l) {
		mOnExtraControllListener = l;
	}

	public Gallery getRecommendedList() {
		return mRecommendedList;
	}

	public void requestCollapsRecommended() {
		mRecommendedList.setVisibility(View.GONE);
	}

	/**
	 * @return true if the key collapsed the recommended gallery
	 */
	public boolean handleBackPressed() {
		// A visible gallery uses up the back key by collapsing; otherwise false tells the host to
		// handle back itself.
		if (mRecommendedList.getVisibility() == View.VISIBLE) {
			requestCollapsRecommended();
			return true;
		}
		return false;
	}

	/**
	 * Resets the progress and the times before a new path is opened.
	 */
	public void beforeStart() {
		// Removing pending runs first stops the previous video's updates from overwriting the
		// reset values.
		mHandler.removeCallbacks(mProgressUpdater);
		mProgress.setProgress(0);
		mCurrentTime.setText(stringForTime(0));
		mEndTime.setText(stringForTime(0));
	}

	public void onVideoPrepared(VideoView videoView) {
		mVideoView = videoView;
		// The bar's range is in milliseconds, the same unit that seekTo and getCurrentPosition
		// use.
		mProgress.setMax(videoView.getDuration());
		mEndTime.setText(stringForTime(videoView.getDuration()));
		updatePausePlay();
	}

	/**
	 * Sets the play/pause icon from the video's state and runs the progress updates while it plays.
	 */
	void updatePausePlay() {
		boolean playing = mVideoView != null && mVideoView.isPlaying();
		mPause.setImageResource(playing ? R.drawable.player_controller_pause : R.drawable.player_controller_play);
		mHandler.removeCallbacks(mProgressUpdater);
		if (playing) {
			mHandler.post(mProgressUpdater);
		}
	}

	public void setSupport(boolean downloadSupported, boolean sleepSupported, boolean recommendedShown) {
		mDownloadSupported = downloadSupported;
		// When download isn't supported, the downloaded icon is shown and onClick ignores presses
		// on the button.
		mDownload.setImageResource(downloadSupported
				? R.drawable.player_controller_not_downloaded : R.drawable.player_controller_downloaded);
		mSleep.setVisibility(sleepSupported ? View.VISIBLE : View.GONE);
		mRecommendedSwitcher.setVisibility(recommendedShown ? View.VISIBLE : View.GONE);
		if (!recommendedShown) {
			requestCollapsRecommended();
		}
	}

	public void setVideo(VideoItem video, boolean isFromOnline) {
		LogUtil.i(TAG, "setVideo " + video + " online=" + isFromOnline);
		mVideo = video;
		mName.setText(video.getName());
		updateFavorite();
	}

	/**
	 * Applies the saved volume and sound state to the music stream.
	 */
	public void loadVolumnAndSoundState() {
		// setProgress from code reports fromUser as false, so this line doesn't go through
		// setVolume; setSoundOn then pushes the bar's value to the stream.
		mVolumeBar.setProgress(Setting.getLastVolume(mContext,
				mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)));
		setSoundOn(Setting.isSoundOn(mContext));
	}

	public void handleVolumeKeyDown(int keyCode) {
		// Moves the volume one step per key press. setVolume clamps the result, so pressing volume
		// up at a maximum of 15 stays at 15.
		setVolume(mVolumeBar.getProgress() + (keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1));
	}

	/**
	 * Sets the sleep state and its icon without telling the listener.
	 */
	public void requestSleepStateOuter(boolean on) {
		mSleepOn = on;
		mSleep.setImageResource(on ? R.drawable.player_controller_sleep_on : R.drawable.player_controller_sleep_off);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (mLocked && id != R.id.player_lock) {
			return;
		}
		if (id == R.id.player_back) {
			mOnBackListener.onBack();
		} else if (id == R.id.player_favorite) {
			toggleFavorite();
		} else if (id == R.id.player_lock) {
			// Locking also disables both bars, so a drag can't change the volume or seek while
			// locked.
			mLocked = !mLocked;
			mLock.setImageResource(mLocked ? R.drawable.player_locked : R.drawable.player_unlocked);
			mVolumeBar.setEnabled(!mLocked);
			mProgress.setEnabled(!mLocked);
		} else if (id == R.id.player_sound_switcher) {
			setSoundOn(!mSoundOn);
		} else if (id == R.id.player_controller_pause) {
			if (mVideoView != null) {
				if (mVideoView.isPlaying()) {
					mVideoView.pause();
				} else {
					mVideoView.start();
				}
			}
		} else if (id == R.id.player_controller_next) {
			mOnExtraControllListener.onNext();
		} else if (id == R.id.player_controller_mode) {
			// The mode advances first, so the icon and the listener both see the new mode.
			mMode = PlayMode.nextMode(mMode);
			updateMode();
			mOnExtraControllListener.onModeChanged(mMode);
		} else if (id == R.id.player_controller_download) {
			if (mDownloadSupported) {
				mOnExtraControllListener.onDownloadRequested();
			}
		} else if (id == R.id.player_controller_sleep) {
			// The state flips before the toast and the listener run, so both use the new value;
			// the toast appears only when sleep is turned on.
			requestSleepStateOuter(!mSleepOn);
			if (mSleepOn) {
				ToastUtil.shortToastMsg(mContext, mContext.getString(R.string.sleep_after)
						+ Setting.getSleepModeDescription(mContext));
			}
			mOnExtraControllListener.onSleepToggle(mSleepOn);
		} else if (id == R.id.recommended_switcher) {
			mRecommendedList.setVisibility(mRecommendedList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Ignores changes made from code, such as those by the progress updater and setVolume,
		// which would otherwise seek or loop back into setVolume.
		if (!fromUser) {
			return;
		}
		if (seekBar == mVolumeBar) {
			setVolume(progress);
		} else if (mVideoView != null) {
			// The current time updates at once because the progress updater isn't running while
			// the video is paused.
			mVideoView.seekTo(progress);
			mCurrentTime.setText(stringForTime(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	private void toggleFavorite() {
		boolean success;
		// Chooses add or remove from the stored favourite state, not from the icon. updateFavorite
		// then reads the stored state again, so the icon shows the real outcome even when the
		// operation fails.
		if (ModelUtil.isFavorited(mContext, mVideo.getUrl())) {
			success = ModelUtil.removeFavorite(mContext, mVideo.getUrl());
			ToastUtil.toastResultMsg(mContext, R.string.op_remove_favorite, success, Toast.LENGTH_SHORT);
			MobclickAgent.onEvent(mContext, Umeng.EVENT_FAVORITE_REMOVED, mVideo.getName());
		} else {
			success = ModelUtil.favorite(mContext, mVideo, System.currentTimeMillis());
			ToastUtil.toastResultMsg(mContext, R.string.op_favorite, success, Toast.LENGTH_SHORT);
			MobclickAgent.onEvent(mContext, Umeng.EVENT_FAVORITE_ADDED, mVideo.getName());
		}
		updateFavorite();
	}

	private void updateFavorite() {
		mFavorite.setImageResource(ModelUtil.isFavorited(mContext, mVideo.getUrl())
				? R.drawable.player_favorited : R.drawable.player_unfavorited);
	}

	/**
	 * Shows the mode's icon.
	 */
	private void updateMode() {
		int modeRes;
		if (mMode == PlayMode.LOOP) {
			modeRes = R.drawable.player_controller_mode_loop;
		} else if (mMode == PlayMode.SINGLE) {
			modeRes = R.drawable.player_controller_mode_single;
		} else {
			// Any mode other than LOOP and SINGLE gets the random icon.
			modeRes = R.drawable.player_controller_mode_random;
		}
		mModeButton.setImageResource(modeRes);
	}

	/**
	 * Clamps, shows and saves the volume; the stream follows only while the sound is on.
	 */
	private void setVolume(int volume) {
		// Clamps to the bar's range; with a maximum of 15, 17 becomes 15 and -1 becomes 0.
		volume = Math.max(0, Math.min(volume, mVolumeBar.getMax()));
		mVolumeBar.setProgress(volume);
		// The volume is saved even while sound is off, so turning sound back on restores it.
		Setting.setLastVolumn(mContext, volume);
		if (mSoundOn) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		}
	}

	private void setSoundOn(boolean on) {
		mSoundOn = on;
		Setting.setSoundState(mContext, on);
		mSoundSwitcher.setImageResource(on ? R.drawable.player_controller_sound_on : R.drawable.player_controller_sound_off);
		// Turning sound off sets the stream to 0 but keeps the bar's value, so turning it on again
		// brings that value back.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, on ? mVolumeBar.getProgress() : 0, 0);
	}

	private static String stringForTime(int ms) {
		// For example, 125000 ms is 125 seconds, which gives "02:05". Minutes don't roll over into
		// hours, so 3,700,000 ms shows "61:40".
		int seconds = ms / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}
}
