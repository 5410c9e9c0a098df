/*
 * A plain holder of the token, secret and realm strings. The no-argument constructor leaves token
 * and secret null, and the setters take any value, null included, without checks.
 */
package com.peldevo.cloud;

/**
 * An OAuth access token (token and secret) granted by SToPR for a user; signs the restricted
 * cloud operations.
 */
public class AccessToken extends Token {
  private String token;
  private String secret;
  private String realm;

  /**
   * Both values start null and are filled in later through the setters.
   */
  public AccessToken() {
    this(null, null);
  }

  public AccessToken(String token, String secret) {
    setToken(token);
    setSecret(secret);
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getSecret() {
    return secret;
  }

  public void setSecret(String secret) {
    this.secret = secret;
  }

  public void setRealm(String realm) {
    this.realm = realm;
  }
}
