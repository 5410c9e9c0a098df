/*
 * Requests a thumbnail for one content key at a URL path from CloudService. The path and key are
 * held until Android calls the service-connection callback. That callback registers a receptor if
 * there is one, starts the service with an intent that holds the request and the receptor id, and
 * unbinds.
 */
package com.peldevo.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class DownloadThumbnailOperation extends RestrictedCloudOperation implements ServiceConnection {
    private String urlPath;
    private String contentKey;

    /**
     * Context and receptor stay null here; a context is needed by the time onServiceConnected
     * builds the intent.
     */
    public DownloadThumbnailOperation(String urlPath, String contentKey) {
        this(null, null, urlPath, contentKey);
    }

    public DownloadThumbnailOperation(Context context, CloudReceptor receptor, String urlPath, String contentKey) {
        super(context, receptor);
        setUrlPath(urlPath);
        setContentKey(contentKey);
    }
    
    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public void setContentKey(String contentKey) {
        this.contentKey = contentKey;
    }
    
    /**
     * Entered when the binding succeeds; the service binder is expected to be a
     * CloudService.Binder.
     */
    public void onServiceConnected(ComponentName name, IBinder service) {
        CloudService.Binder binder = (CloudService.Binder) service;
        
        Intent downloadThumbnail = new Intent(context, CloudService.class);
        downloadThumbnail.setAction("com.peldevo.cloud.ActionGetThumbnail");
        downloadThumbnail.putExtra("StoprHost", stoprHost);
        downloadThumbnail.putExtra("StoprPort", stoprPort);
        downloadThumbnail.putExtra("StoprToken", stoprToken);
        downloadThumbnail.putExtra("StoprSecret", stoprSecret);
        downloadThumbnail.putExtra("UrlPath", urlPath);
        downloadThumbnail.putExtra("ContentKey", contentKey);
        
        // A null receptor skips registration, so the intent then goes out with no ReceptorID
        // extra.
        if(receptor != null) {
            int id = binder.registerCloudReceptor(receptor);
            downloadThumbnail.putExtra("ReceptorID", id);
        }
        
        // The start request is sent before the binding is released, and the binding serves only
        // the registration above.
        context.startService(downloadThumbnail);
        context.unbindService(this);
    }
}
