/*
 * Holds the request ID, the challenge and a modification time, each filled by its setter.
 * dateModified starts at -1 until setDateModified is called, and it has no getter here.
 */
package com.peldevo.cloud;

/**
 * A request token from SToPR: the request ID and the challenge that the user's activation must
 * sign before an {@link AccessToken} is granted.
 */
public class RequestToken extends Token {
  private String requestID;
  private String challenge;
  private long dateModified = -1;

  public RequestToken() {
    super();
  }

  public String getRequestID() {
    return requestID;
  }

  public void setRequestID(String requestID) {
    this.requestID = requestID;
  }

  public String getChallenge() {
    return challenge;
  }

  public void setChallenge(String challenge) {
    this.challenge = challenge;
  }

  public void setDateModified(long dateModified) {
    this.dateModified = dateModified;
  }
}
