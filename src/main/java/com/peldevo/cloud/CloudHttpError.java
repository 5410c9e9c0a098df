/*
 * Adds the HTTP status code to CloudError; the exception starts null because the constructor
 * passes only the body.
 */
package com.peldevo.cloud;

/**
 * A {@link CloudError} for an HTTP status outside 2xx; the response body is the message.
 */
public class CloudHttpError extends CloudError {
  private int statusCode;

  public CloudHttpError(int statusCode, String body) {
    super(body);
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
