/*
 * Supplies the session ID that NetworkModule adds as each request's Session-Key header.
 */
package com.quanerel.audioengine;

public interface SessionProvider {
    String getSessionId();
}
