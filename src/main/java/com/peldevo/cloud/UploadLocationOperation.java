/*
 * Uploads a reading location for a fulfilled book through CloudService. The location object is
 * staged on the binder under the fulfilled book ID, and the intent carries that ID together with
 * the host, port, token, secret, URL path and overwrite flag. Overwriting defaults to on here, and
 * nothing in this class switches it off. Any receptor is registered for a numeric ID before the
 * service is started and the binding released.
 */
package com.peldevo.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class UploadLocationOperation
extends RestrictedCloudOperation
implements ServiceConnection {
  private String fulfilledBookID;
  private ReadingLocation readingLocation;
  private String urlPath;
  
  // Passed to CloudService as "AllowOverwrite"; true by default.
  private boolean allowOverwrite = true;
  
  /**
   * urlPath is sent exactly as given; nothing here derives it from the location or the book ID.
   */
  public UploadLocationOperation(Context context, CloudReceptor receptor,
      ReadingLocation readingLocation, String urlPath, String fulfilledBookID) {
    super(context, receptor);
    
    setReadingLocation(readingLocation);
    setUrlPath(urlPath);
    setFulfilledBookID(fulfilledBookID);
  }
  
  public UploadLocationOperation(ReadingLocation readingLocation, String urlPath,
      String fulfilledBookID) {
    this(null, null, readingLocation, urlPath, fulfilledBookID);
  }
  
  public void setReadingLocation(ReadingLocation readingLocation) {
    this.readingLocation = readingLocation;
  }
  
  public void setUrlPath(String urlPath) {
    this.urlPath = urlPath;
  }
  
  public void setFulfilledBookID(String fulfilledBookID) {
    this.fulfilledBookID = fulfilledBookID;
  }
  
  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    CloudService.Binder binder = (CloudService.Binder)service;

    Intent uploadLocation = new Intent(context, CloudService.class);
    uploadLocation.setAction("com.peldevo.cloud.ActionPostReadingLocation");
    uploadLocation.putExtra("StoprHost", stoprHost);
    uploadLocation.putExtra("StoprPort", stoprPort);
    uploadLocation.putExtra("StoprToken", stoprToken);
    uploadLocation.putExtra("StoprSecret", stoprSecret);
    uploadLocation.putExtra("UrlPath", urlPath);
    uploadLocation.putExtra("AllowOverwrite", allowOverwrite);
    // Staging happens before startService, so the location is on the binder under fulfilledBookID
    // before the intent goes out.
    binder.stageReadingLocation(fulfilledBookID, readingLocation);
    uploadLocation.putExtra("FulfilledBookID", fulfilledBookID);
    if (receptor != null) {
      int ID = binder.registerCloudReceptor(receptor);
      uploadLocation.putExtra("ReceptorID", ID);
    }

    context.startService(uploadLocation);
    // Unbinding right after startService releases the connection while the started service carries
    // on.
    context.unbindService(this);
  }
}
