/*
 * Requests the reading locations for one content key at a URL path from CloudService. The
 * constructors and setters only store the path and key. The work runs in the service-connection
 * callback, which registers an optional receptor through the binder, sends a start intent with the
 * connection values, path, key and receptor id, and then ends the binding.
 */
package com.peldevo.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class DownloadLocationsOperation extends RestrictedCloudOperation implements ServiceConnection {
    private String urlPath;
    private String contentKey;
    
    /**
     * Without a context, the callback cannot build its intent, so one has to be provided before
     * binding completes.
     */
    public DownloadLocationsOperation(String urlPath, String contentKey) {
        this(null, null, urlPath, contentKey);
    }
    
    public DownloadLocationsOperation(Context context, CloudReceptor receptor, String urlPath, String contentKey) {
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
     * Fires after a successful bind; the cast assumes the bound service hands back a
     * CloudService.Binder.
     */
    public void onServiceConnected(ComponentName name, IBinder service) {
        CloudService.Binder binder = (CloudService.Binder) service;
        
        Intent downloadLocations = new Intent(context, CloudService.class);
        downloadLocations.setAction("com.peldevo.cloud.ActionGetReadingLocations");
        downloadLocations.putExtra("StoprHost", stoprHost);
        downloadLocations.putExtra("StoprPort", stoprPort);
        downloadLocations.putExtra("StoprToken", stoprToken);
        downloadLocations.putExtra("StoprSecret", stoprSecret);
        downloadLocations.putExtra("UrlPath", urlPath);
        downloadLocations.putExtra("ContentKey", contentKey);
        
        // The receptor id is only known after registration, which is why this step precedes adding
        // extras and starting the service.
        if(receptor != null) {
            int id = binder.registerCloudReceptor(receptor);
            downloadLocations.putExtra("ReceptorID", id);
        }
        
        context.startService(downloadLocations);
        // Unbinding only ends the connection used for registration; the started request goes on
        // independently.
        context.unbindService(this);
    }
}
