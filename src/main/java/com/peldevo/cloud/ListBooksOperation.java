package com.peldevo.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ListBooksOperation extends RestrictedCloudOperation implements ServiceConnection
{
  public ListBooksOperation()
  {
    this(null, null);
  }

  /**
   * @param context The Context within which to work.
   * @param receptor An object that implements the CloudReceptor interface, and that will receive the results of this operation.
   */
  public ListBooksOperation(Context context,
                            CloudReceptor receptor)
  {
    super(context, receptor);
  }

  /**
   * Runs once the bind succeeds: it passes the connection settings to the service through the
   * intent and then unbinds, since the binder is needed only to register the receptor.
   */
  @Override
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    CloudService.Binder binder = (CloudService.Binder) service;

  	Intent syncBooks = new Intent(context, CloudService.class);
  	syncBooks.setAction("com.peldevo.cloud.ActionListBooks");
  	syncBooks.putExtra("StoprHost", stoprHost);
  	syncBooks.putExtra("StoprPort", stoprPort);
  	syncBooks.putExtra("StoprToken", stoprToken);
  	syncBooks.putExtra("StoprSecret", stoprSecret);

    if (receptor != null)
    {
      // The service hands back an id for the receptor, and the intent carries that id instead of
      // the object itself; with no receptor the extra is left out.
      int id = binder.registerCloudReceptor(receptor);
  	  syncBooks.putExtra("ReceptorID", id);
    }

    context.startService(syncBooks);
    context.unbindService(this);
  }
}
