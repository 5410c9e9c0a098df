/*
 * Asks CloudService for the fulfillment token of one content key at a URL path. After the setters
 * or constructors fill in the path and key, the service-connection callback registers any receptor
 * with the binder, builds an intent carrying the inherited connection values and the request
 * values, starts the service and then unbinds.
 */
package com.peldevo.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class DownloadFulfillmentTokenOperation extends RestrictedCloudOperation implements ServiceConnection {
    private String urlPath;
    private String contentKey;

    /**
     * Leaves context and receptor null, so a context must be supplied before the connection
     * callback fires.
     */
    public DownloadFulfillmentTokenOperation(String urlPath, String contentKey) {
        this(null, null, urlPath, contentKey);
    }

    public DownloadFulfillmentTokenOperation(Context context, CloudReceptor receptor, String urlPath, String contentKey) {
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
     * Called by Android when the bind completes; the binder must be a CloudService.Binder or the
     * cast fails.
     */
    public void onServiceConnected(ComponentName name, IBinder service) {
        CloudService.Binder binder = (CloudService.Binder) service;
        
        Intent downloadFulfillmentToken = new Intent(context, CloudService.class);
        downloadFulfillmentToken.setAction("com.peldevo.cloud.ActionGetFulfillmentToken");
        downloadFulfillmentToken.putExtra("StoprHost", stoprHost);
        downloadFulfillmentToken.putExtra("StoprPort", stoprPort);
        downloadFulfillmentToken.putExtra("StoprToken", stoprToken);
        downloadFulfillmentToken.putExtra("StoprSecret", stoprSecret);
        downloadFulfillmentToken.putExtra("UrlPath", urlPath);
        downloadFulfillmentToken.putExtra("ContentKey", contentKey);
        
        // Registering first yields the id that the intent carries, so the service can find this
        // receptor again.
        if(receptor != null) {
            int id = binder.registerCloudReceptor(receptor);
            downloadFulfillmentToken.putExtra("ReceptorID", id);
        }
        
        // Starting comes before unbinding so the request is already queued when the binding is
        // dropped.
        context.startService(downloadFulfillmentToken);
        context.unbindService(this);
    }
}
