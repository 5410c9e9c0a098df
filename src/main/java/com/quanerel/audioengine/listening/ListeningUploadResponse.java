/*
 * Upload response body, holding an error string when the service sends one.
 */
package com.quanerel.audioengine.listening;

public class ListeningUploadResponse {
    String error;

    String getError() {
        return error;
    }
}
