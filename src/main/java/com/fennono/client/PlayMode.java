/*
 * Three play modes, with conversion to and from the ints 0 to 2 so that a mode can travel in an
 * Intent, and a fixed cycle to the next mode.
 */
package com.fennono.client;

public enum PlayMode {
	/** Play in loop */
	LOOP, /** Play single one */
	SINGLE, /** Play in random */
	RANDOM;

	public static int toInt(PlayMode playMode) {
		int value;
		if (LOOP.equals(playMode)) {
			value = 0;
		} else if (SINGLE.equals(playMode)) {
			value = 1;
		} else {
			// Any value other than LOOP or SINGLE, including null, maps to 2, the same as RANDOM.
			value = 2;
		}
		
		return value;
	}
	
	public static PlayMode toMode(int num) {
		PlayMode playMode;
		switch (num) {
		case 0:
			playMode = PlayMode.LOOP;
			break;
		case 1:
			playMode = PlayMode.SINGLE;
			break;
		case 2:
			playMode = PlayMode.RANDOM;
			break;
		// Out-of-range ints such as 7 or -1 fall back to LOOP, so toMode never returns null.
		default:
			playMode = PlayMode.LOOP;
			break;
		}
		
		return playMode;
	}
	
	public static PlayMode nextMode(PlayMode curPlayMode) {
		PlayMode nextMode;
		if (LOOP.equals(curPlayMode)) {
			nextMode = PlayMode.SINGLE;
		} else if (SINGLE.equals(curPlayMode)) {
			nextMode = RANDOM;
		} else {
			// RANDOM and null both wrap to LOOP, which gives the cycle LOOP, SINGLE, RANDOM, LOOP.
			nextMode = LOOP;
		}
		
		return nextMode;
	}
}
