/*
 * Base for tokens that records the user they belong to; the user UUID may start out null.
 */
package com.peldevo.cloud;

abstract public class Token {
  private String userUUID;

  protected Token() {
    this(null);
  }

  protected Token(String userUUID) {
    setUserUUID(userUUID);
  }

  public String getUserUUID() {
    return userUUID;
  }

  public void setUserUUID(String userUUID) {
    this.userUUID = userUUID;
  }
}
