/*
 * Declares playback of a whole collection of items under a chosen play mode.
 */
package com.fennono.client;

import android.content.Context;

import java.util.Collection;

public interface MultiPlayable<E> {
	void multiPlay(Context context, Collection<E> videos, PlayMode playMode);
}
