/*
 * Callback interface for download notifications, with separate methods for state events, progress
 * events and errors; update is overloaded by event type.
 */
package com.quanerel.audioengine;

import com.quanerel.audioengine.model.DownloadError;
import com.quanerel.audioengine.model.DownloadEvent;
import com.quanerel.audioengine.model.DownloadProgressEvent;

public interface DownloadListener
{
    public void update(DownloadEvent status);

    public void update(DownloadProgressEvent progress);

    public void error(DownloadError error);
}
