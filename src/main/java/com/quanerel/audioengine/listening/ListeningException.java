/*
 * Checked error raised when the upload key request fails.
 */
package com.quanerel.audioengine.listening;

public class ListeningException extends Exception {

    public ListeningException(String message) {
        super(message);
    }
}
