/*
 * Passes the reason text straight to AudioEngineException and adds no fields of its own.
 */
package com.quanerel.audioengine.exceptions;

/**
 * Thrown when no content is known for a content id.
 */
public class ContentNotFoundException extends AudioEngineException {

	public ContentNotFoundException(String p_Reason) {
		super(p_Reason);
	}
}
