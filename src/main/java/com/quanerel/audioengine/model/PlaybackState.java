/*
 * Player states reported for the current content.
 */
package com.quanerel.audioengine.model;

public enum PlaybackState {
	PLAYING, PAUSED, NOT_PLAYING
}
