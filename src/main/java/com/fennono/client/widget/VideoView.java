/*
 * Wraps a single MediaPlayer and its surface, and asks the ExMediaController to refresh its
 * play/pause state as playback changes. setVideoPath releases any old player, checks the network
 * for http paths and prepares asynchronously. Calling start before preparation finishes only
 * records a request, which the prepared callback then carries out. The surface callbacks attach
 * and detach the display independently of the player's lifetime, so either surface creation or
 * setVideoPath can happen first.
 */
package com.fennono.client.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fennono.client.http.HttpChecker;
import com.fennono.client.util.LogUtil;

import java.io.IOException;

/**
 * Plays one path at a time through a MediaPlayer. The player opens on setVideoPath; the surface
 * is attached whenever it exists, so preparing never waits for it.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = VideoView.class.getSimpleName();

	/**
	 * Told when an online path is set while there is no network.
	 */
	public interface onNetworkListener {
		void onNetworkUnavailable();
	}

	private MediaPlayer mMediaPlayer;
	private SurfaceHolder mHolder;
	/**
	 * Guards each call on the player that needs it to be prepared; release resets this flag and
	 * mStartRequested.
	 */
	private boolean mPrepared;
	private boolean mStartRequested;
	private ExMediaController mMediaController;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private onNetworkListener mOnNetworkListener;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setMediaController(ExMediaController controller) {
		mMediaController = controller;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnNetworkListener(onNetworkListener l) {
		mOnNetworkListener = l;
	}

	/**
	 * Releases the previous player and prepares the new path asynchronously.
	 */
	public void setVideoPath(String path) {
		release();
		// Any path starting with "http", including https, counts as online. When there's no
		// network the listener is told and no player is created, so isPlaying stays false.
		if (path.startsWith("http") && !HttpChecker.isNetworkAvailable(getContext())) {
			mOnNetworkListener.onNetworkUnavailable();
			return;
		}
		LogUtil.i(TAG, "setVideoPath " + path);
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mPrepared = true;
				// A start requested during preparation runs here, before the outside prepared
				// listener, so that listener already sees playback under way.
				if (mStartRequested) {
					start();
				}
				mOnPreparedListener.onPrepared(mp);
			}
		});
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Playback ended, so the pending start is cleared; the controller then shows the
				// play icon and stops its progress updates.
				mStartRequested = false;
				mMediaController.updatePausePlay();
				mOnCompletionListener.onCompletion(mp);
			}
		});
		mMediaPlayer.setOnErrorListener(mOnErrorListener);
		try {
			mMediaPlayer.setDataSource(path);
			// If the surface already exists it's attached now; otherwise surfaceCreated attaches
			// it later.
			if (mHolder != null) {
				mMediaPlayer.setDisplay(mHolder);
			}
			mMediaPlayer.prepareAsync();
		} catch (IOException e) {
			LogUtil.e(TAG, "Unable to open " + path + ": " + e);
			// An IOException is reported through the error listener as MEDIA_ERROR_UNKNOWN with
			// extra 0, and the player stays unprepared.
			mOnErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * Starts now if prepared, otherwise as soon as the player is prepared.
	 */
	public void start() {
		mStartRequested = true;
		if (mPrepared) {
			mMediaPlayer.start();
			mMediaController.updatePausePlay();
		}
	}

	public void pause() {
		mStartRequested = false;
		// isPlaying checks mPrepared first, so pausing an unprepared player only cancels the
		// pending start.
		if (isPlaying()) {
			mMediaPlayer.pause();
		}
		mMediaController.updatePausePlay();
	}

	public boolean isPlaying() {
		// The short-circuit means MediaPlayer.isPlaying is never called while no prepared player
		// exists.
		return mPrepared && mMediaPlayer.isPlaying();
	}

	public void stopPlayback() {
		release();
		mMediaController.updatePausePlay();
	}

	public int getDuration() {
		return mPrepared ? mMediaPlayer.getDuration() : 0;
	}

	public int getCurrentPosition() {
		return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
	}

	public void seekTo(int msec) {
		if (mPrepared) {
			mMediaPlayer.seekTo(msec);
		}
	}

	private void release() {
		if (mMediaPlayer != null) {
			// A released MediaPlayer can't be used again, so the reference is dropped and the next
			// setVideoPath creates a new one.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mPrepared = false;
		mStartRequested = false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
		if (mMediaPlayer != null) {
			// Detaches the display from the destroyed surface; surfaceCreated attaches the next
			// one.
			mMediaPlayer.setDisplay(null);
		}
	}
}
