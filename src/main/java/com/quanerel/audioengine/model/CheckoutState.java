/*
 * Two-state flag for whether content is currently checked out.
 */
package com.quanerel.audioengine.model;

public enum CheckoutState {

	CHECKED_OUT,
	NOT_CHECKED_OUT;
	
	
}
