/*
 * Signals a missing download; only the reason message is kept, through AudioEngineException.
 */
package com.quanerel.audioengine.exceptions;

/**
 * Thrown when no download exists for the content or chapter asked for.
 */
public class DownloadNotFoundException extends AudioEngineException {

	public DownloadNotFoundException(String p_Reason) {
		super(p_Reason);
	}
}
