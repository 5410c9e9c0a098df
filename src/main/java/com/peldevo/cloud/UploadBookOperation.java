/*
 * Uploads a fulfilled book through CloudService. The book object is staged on the binder under the
 * ID the caller gives, and the intent carries only that ID with the host, port, token, secret and
 * overwrite flag, so the service has to look the book up by ID. Any receptor is registered for a
 * numeric ID, then the service is started and the binding released.
 */
package com.peldevo.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class UploadBookOperation
extends RestrictedCloudOperation
implements ServiceConnection {
  // Passed to CloudService as "AllowOverwrite"; an existing book is not
  // overwritten unless this is set.
  private boolean allowOverwrite = false;
  private FulfilledBook fulfilledBook;
  private String fulfilledBookID;
  
  public UploadBookOperation(Context context, CloudReceptor receptor,
      String fulfilledBookID, FulfilledBook fulfilledBook) {
    super(context, receptor);
    setFulfilledBook(fulfilledBookID, fulfilledBook);
  }
  
  public UploadBookOperation(String fulfilledBookID, FulfilledBook fulfilledBook) {
    this(null, null, fulfilledBookID, fulfilledBook);
  }
  
  /**
   * The ID and the book are set together because the ID is the key the book is staged under.
   */
  public void setFulfilledBook(String fulfilledBookID, FulfilledBook fulfilledBook) {
    this.fulfilledBookID = fulfilledBookID;
    this.fulfilledBook = fulfilledBook;
  }
  
  public void allowOverwrite(boolean allowOverwrite) {
    this.allowOverwrite = allowOverwrite;
  }
  
  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    CloudService.Binder binder = (CloudService.Binder) service;

    Intent uploadBook = new Intent(context, CloudService.class);
    uploadBook.setAction("com.peldevo.cloud.ActionPutBook");
    uploadBook.putExtra("StoprHost", stoprHost);
    uploadBook.putExtra("StoprPort", stoprPort);
    uploadBook.putExtra("StoprToken", stoprToken);
    uploadBook.putExtra("StoprSecret", stoprSecret);
    uploadBook.putExtra("AllowOverwrite", allowOverwrite);
    // Staging happens before startService, so the book is on the binder under fulfilledBookID
    // before the intent goes out.
    binder.stageFulfilledBook(fulfilledBookID, fulfilledBook);
    uploadBook.putExtra("FulfilledBookID", fulfilledBookID);
    if (receptor != null) {
      int ID = binder.registerCloudReceptor(receptor);
      uploadBook.putExtra("ReceptorID", ID);
    }

    context.startService(uploadBook);
    // The binding is released here; the started service keeps running to carry out the upload.
    context.unbindService(this);
  }
}
