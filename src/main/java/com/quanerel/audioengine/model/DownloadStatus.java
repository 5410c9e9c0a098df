/*
 * Download lifecycle states a content or chapter can be in.
 */
package com.quanerel.audioengine.model;

public enum DownloadStatus {
	NOT_DOWNLOADED, DOWNLOADING, PAUSED, DOWNLOADED
}
