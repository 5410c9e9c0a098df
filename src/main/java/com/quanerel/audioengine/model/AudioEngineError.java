/*
 * Error type carrying a numeric code plus optional long and short messages, with fixed code
 * constants grouped into ranges from 31000. The ranges cover initialization, content lookup, key
 * and URL parsing, and network or HTTP failures. The code, message and shortMessage fields come
 * from AudioEngineException and are set directly by these constructors and by
 * AudioEngineErrorAdapter.
 */
package com.quanerel.audioengine.model;

import com.quanerel.audioengine.exceptions.AudioEngineException;

public class AudioEngineError extends AudioEngineException {

	/**
	 * Ranges of errors start at 31000
	 */
	
	public static final Integer NOT_INITIALIZED = 31000;

	public static final Integer CONTENT_NOT_FOUND = 31010;
	public static final Integer CHAPTER_NOT_FOUND = 31011;

	public static final Integer AUDIO_KEY_ERROR = 31030;
	public static final Integer URL_ENCODING_ERROR = 31031;
	public static final Integer MALFORMED_URL_ERROR = 31032;
	public static final Integer PARSING_ERROR = 31033;
	
	public static final Integer NETWORK_ERROR = 31050;
	public static final Integer HTTP_ERROR = 31051;
	public static final Integer UNAUTHORIZED = 31052;
	public static final Integer FORBIDDEN = 31053;
	public static final Integer CONTENT_NOT_PART_OF_ACCOUNT = 31054;
	
	/**
	 * Sets no fields; AudioEngineErrorAdapter uses it and then fills the fields from JSON.
	 */
	public AudioEngineError() {
		
	}
	
	public AudioEngineError(int code) {
		this.code = code;
	}

	public AudioEngineError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public AudioEngineError(int code, String message, String shortMessage) {
		this.code = code;
		this.message = message;
		this.shortMessage = shortMessage;
	}
	
	
}
