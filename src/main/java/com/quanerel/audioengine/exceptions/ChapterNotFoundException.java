/*
 * An exception for a failed chapter lookup; the reason text is passed unchanged to
 * AudioEngineException.
 */
package com.quanerel.audioengine.exceptions;

/**
 * Thrown when a chapter (content id, part and chapter number) is not known to the engine.
 */
public class ChapterNotFoundException extends AudioEngineException {

	public ChapterNotFoundException(String p_Reason) {
		super(p_Reason);
	}
}
