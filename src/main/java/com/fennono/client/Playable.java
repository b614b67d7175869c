package com.fennono.client;

import android.content.Context;

public interface Playable<E> {
	/**
	 * Starts playback of a single item.
	 */
	void play(Context context, E video);
}
