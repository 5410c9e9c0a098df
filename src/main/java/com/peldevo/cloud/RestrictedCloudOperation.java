/*
 * Base for cloud operations that send a token and secret pair: subclasses put stoprToken and
 * stoprSecret into their service intents, so a setStoprAccessToken overload has to be called
 * before the connection arrives.
 */
package com.peldevo.cloud;

import android.content.Context;
import android.content.ServiceConnection;

/**
 * Operations that contain stopr security credentials inherit from here.
 */
public abstract class RestrictedCloudOperation
extends CloudOperation
implements ServiceConnection {
  protected String stoprToken;
  protected String stoprSecret;
  
  protected RestrictedCloudOperation() {
    this(null);
  }
  
  protected RestrictedCloudOperation(Context context) {
    this(context, null);
  }
  
  protected RestrictedCloudOperation(Context context, CloudReceptor receptor) {
    super(context, receptor);
  }
  
  public void setStoprAccessToken(String stoprToken, String stoprSecret) {
    this.stoprToken = stoprToken;
    this.stoprSecret = stoprSecret;
  }
  
  /**
   * Copies both values out of accessToken; a null accessToken throws NullPointerException.
   */
  public void setStoprAccessToken(AccessToken accessToken) {
    this.stoprToken = accessToken.getToken();
    this.stoprSecret = accessToken.getSecret();
  }
}
