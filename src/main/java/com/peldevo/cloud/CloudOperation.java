package com.peldevo.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;

/**
 * A {@code CloudOperation} encapsulates the parameters required to contact a {@link CloudService} for a remote operation.
 */
public abstract class CloudOperation implements ServiceConnection {
  protected Context context;
  protected CloudReceptor receptor;
  /**
   * Not set by any constructor; host stays null and port 0 until setStoprEndpoint is called.
   */
  protected String stoprHost;
  protected int stoprPort;

  /** Creates an {@code CloudOperation} with an undefined {@link CloudReceptor}. */
  protected CloudOperation(Context context) {
    this(context, null);
  }

  /** Creates an {@code CloudOperation} with an undefined {@link Context} or {@link CloudReceptor}. */
  protected CloudOperation() {
    this(null);
  }

  /** Creates an {@code CloudOperation} with the given {@link Context} and {@link CloudReceptor}. */
  protected CloudOperation(Context context, CloudReceptor receptor) {
    // Both may be null; subclasses check the receptor before registering it, but use the context
    // when the service connects.
    this.context = context;
    this.receptor = receptor;
  }

  /**
   * Sets the host and port to contact Stopr.
   * @param stoprHost The host for Stopr
   * @param stoprPort The port on the host for Stopr
   */
  public void setStoprEndpoint(String stoprHost, int stoprPort) {
    this.stoprHost = stoprHost;
    this.stoprPort = stoprPort;
  }

  /**
   * Sets the {@link CloudReceptor} to consume the operation's result.
   * @param cloudReceptor The {@link CloudReceptor} to consume the result.
   */
  public void setCloudReceptor(CloudReceptor cloudReceptor) {
    this.receptor = cloudReceptor;
  }

  /**
   * Sets the {@link Context} to use for the operation.
   * @param context The Android {@link Context} of the application.
   */
  public void setContext(Context context) {
    this.context = context;
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
  }
}
