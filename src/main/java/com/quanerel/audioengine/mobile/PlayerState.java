/*
 * Lists the lifecycle states a player can report, from IDLE through COMPLETED.
 */
package com.quanerel.audioengine.mobile;

public enum PlayerState {
	IDLE, INITIALIZED, PREPARING, PREPARED, BUFFERING, PLAYING, PAUSED, STOPPED, RELEASED, ERROR, COMPLETED
}
