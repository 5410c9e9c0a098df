/*
 * Asks CloudService to fetch annotations for one content key at a URL path, with optional since,
 * limit and skip filters. Request values come in through the constructors or setters. The work
 * happens when Android reports the binding to CloudService: the callback registers the receptor
 * with the binder, packs the receptor id and every request value into an intent, starts the
 * service with it and releases the binding.
 */
package com.peldevo.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class DownloadAnnotationsOperation extends RestrictedCloudOperation implements ServiceConnection {
    private String urlPath;
    private String contentKey;
    /**
     * Null means the filter is left out of the request; the three filters are independent, so any
     * mix of them may be set.
     */
    private Long sinceFilter = null;
    private Integer limitFilter = null;
    private Integer skipFilter = null;
    
    /**
     * Constructors without a context leave context and receptor null, and a context must be in
     * place before onServiceConnected runs, because that method builds and starts the intent with
     * it.
     */
    public DownloadAnnotationsOperation(String urlPath, String contentKey, Long since, Integer limit, Integer skip) {
        this(null, null, urlPath, contentKey, since, limit, skip);
    }
    
    public DownloadAnnotationsOperation(String urlPath, String contentKey) {
        this(null, null, urlPath, contentKey, null, null, null);
    }

    public DownloadAnnotationsOperation(Context context, CloudReceptor receptor, String urlPath, String contentKey) {
        this(context, receptor, urlPath, contentKey, null, null, null);
    }

    public DownloadAnnotationsOperation(Context context, CloudReceptor receptor, String urlPath, String contentKey, Long since, Integer limit, Integer skip) {
        super(context, receptor);
        setUrlPath(urlPath);
        setContentKey(contentKey);
        setSinceFilter(since);
        setLimitFilter(limit);
        setSkipFilter(skip);
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }
    
    public void setContentKey(String contentKey) {
        this.contentKey = contentKey;
    }
    
    public void setSinceFilter(Long since) {
        this.sinceFilter = since;
    }
    
    public void setLimitFilter(Integer limit) {
        this.limitFilter = limit;
    }
    
    public void setSkipFilter(Integer skip) {
        this.skipFilter = skip;
    }
    
    /**
     * Runs once the binding is established; the binder is cast to CloudService.Binder, so it only
     * works when bound to that service.
     */
    public void onServiceConnected(ComponentName name, IBinder service) {
        CloudService.Binder binder = (CloudService.Binder) service;
        
        Intent downloadAnnotations = new Intent(context, CloudService.class);
        downloadAnnotations.setAction("com.peldevo.cloud.ActionGetAnnotations");
        downloadAnnotations.putExtra("StoprHost", stoprHost);
        downloadAnnotations.putExtra("StoprPort", stoprPort);
        downloadAnnotations.putExtra("StoprToken", stoprToken);
        downloadAnnotations.putExtra("StoprSecret", stoprSecret);
        downloadAnnotations.putExtra("UrlPath", urlPath);
        downloadAnnotations.putExtra("ContentKey", contentKey);
        
        // Each filter extra is written only when set, so an unset filter adds no key to the intent
        // at all rather than a default such as 0.
        if(sinceFilter != null) {
            downloadAnnotations.putExtra("since", sinceFilter);
        }
        if(limitFilter != null) {
            downloadAnnotations.putExtra("limit", limitFilter);
        }
        if(skipFilter != null) {
            downloadAnnotations.putExtra("skip", skipFilter);
        }
        
        // Registration must come before startService so the returned id can travel in the intent;
        // with no receptor, no ReceptorID extra is added.
        if(receptor != null) {
            int id = binder.registerCloudReceptor(receptor);
            downloadAnnotations.putExtra("ReceptorID", id);
        }
        
        context.startService(downloadAnnotations);
        // The binding is only used for the receptor registration, so it is released right after
        // the start request; a started service keeps running after the unbind.
        context.unbindService(this);
    }
}
