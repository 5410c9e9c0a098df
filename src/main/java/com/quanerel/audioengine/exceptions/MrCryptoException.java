/*
 * Crypto failure raised as an AudioEngineException, built from a reason string or by wrapping
 * another exception.
 */
package com.quanerel.audioengine.exceptions;

public class MrCryptoException extends AudioEngineException {

	static final long serialVersionUID = -233823124229948L;

	public MrCryptoException(String p_Reason) {
		super(p_Reason);
	}

	public MrCryptoException(Exception exception) {
		super(exception);
	}
}
