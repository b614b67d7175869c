/*
 * Starts PlayerActivity for one of three requests: a single video, a list of videos with a play
 * mode, or a video with a recommended list and its index. Each request is passed as Intent extras,
 * and the started video is then recorded in history through ModelUtil with the current time in
 * milliseconds. A process-wide static lock is set on every launch. While it is set, each entry
 * point returns silently, logging only when Constants.DEBUG is on. Only requestUnlock clears it,
 * so until something calls it, every later play request is dropped.
 */
package com.fennono.client;

import android.content.Context;
import android.content.Intent;

import com.fennono.client.app.PlayerActivity;
import com.fennono.client.model.VideoItem;
import com.fennono.client.util.LogUtil;
import com.fennono.client.util.ModelUtil;

import java.util.ArrayList;
import java.util.Collection;

public class PlayService implements Playable<VideoItem>, MultiPlayable<VideoItem> {
	
	private static final String TAG = PlayService.class.getSimpleName();
	
	// Play lock
	private static boolean sLocked;
	
	/**
	 * The lock accessors synchronize on PlayService.class, so every thread sees the latest value
	 * of sLocked.
	 */
	private static synchronized boolean isLocked() {
		return sLocked;
	}
	
	private static synchronized void lock() {
		sLocked = true;
	}
	
	public static synchronized void requestUnlock() {
		sLocked = false;
	}

	/**
	 * Name of the play service.
	 */
	public static final String PLAY_SERVICE = "play";

	public PlayService() {
		// empty
	}

	@Override
	public void play(Context context, VideoItem video) {
		if (isLocked()) {
			if (Constants.DEBUG) {
				LogUtil.w(TAG, "play cancel for locked: " + video);
			}
			return;
		}
		
		lock();
		
		Intent playIntent = new Intent(context, PlayerActivity.class);
		playIntent.putExtra(Constants.EXTRA_VIDEO, video);

		context.startActivity(playIntent);

		ModelUtil.addOrUpdateHistory(context, video, System.currentTimeMillis());
	}
	
	@Override
	public void multiPlay(Context context, Collection<VideoItem> videos, PlayMode playMode) {
		// An empty collection is rejected before the lock is taken, because videoList.get(0) below
		// would throw on an empty list.
		if (videos.size() < 1 || isLocked()) {
			if (Constants.DEBUG) {
				LogUtil.w(TAG, "multiPlay cancel for locked: " + videos);
			}
			return;
		}
		
		lock();
		
		Intent playIntent = new Intent(context, PlayerActivity.class);
		
		// The videos are copied into an ArrayList because putParcelableArrayListExtra accepts only
		// that type.
		ArrayList<VideoItem> videoList = new ArrayList<VideoItem>(videos.size());
		for (VideoItem video : videos) {
			videoList.add(video);
		}
		
		// put extras
		playIntent.putParcelableArrayListExtra(Constants.EXTRA_VIDEOS, videoList);
		playIntent.putExtra(Constants.EXTRA_REQUESTED_PLAYMODE, PlayMode.toInt(playMode));
		
		context.startActivity(playIntent);

		// automatically add to history
		ModelUtil.addOrUpdateHistory(context, videoList.get(0), System.currentTimeMillis());
	}
	
	/**
	 * This overload lets the player know the surrounding list. indexOfCurrent is passed on as
	 * given and is not checked against the size of recommendVideos.
	 */
	public void play(Context context, VideoItem video,
			ArrayList<VideoItem> recommendVideos, int indexOfCurrent) {
		if (isLocked()) {
			if (Constants.DEBUG) {
				LogUtil.w(TAG, "play cancel for locked: " + video);
			}
			return;
		}
		
		lock();
		
		Intent playIntent = new Intent(context, PlayerActivity.class);
		playIntent.putExtra(Constants.EXTRA_VIDEO, video);
		playIntent.putParcelableArrayListExtra(Constants.EXTRA_RECOMMENDED_VIDEOS, recommendVideos);
		playIntent.putExtra(Constants.EXTRA_CURRENT_INDEX, indexOfCurrent);

		context.startActivity(playIntent);

		ModelUtil.addOrUpdateHistory(context, video, System.currentTimeMillis());
	}
}
