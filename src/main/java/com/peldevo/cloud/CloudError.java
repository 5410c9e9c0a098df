/*
 * Holds a message and an optional exception. The one-argument constructor leaves the exception
 * null, so a receiver has to check it before use. Both values can be replaced later through the
 * setters.
 */
package com.peldevo.cloud;

/**
 * An error of a {@link CloudService} request, handed to the request's {@link CloudReceptor}: a
 * message and, when one was caught, the exception behind it.
 */
public class CloudError {
  private String message;
  private Exception exception;

  public CloudError(String message) {
    this(message, null);
  }

  public CloudError(String message, Exception exception) {
    setMessage(message);
    setException(exception);
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setException(Exception exception) {
    this.exception = exception;
  }

  public String getMessage() {
    return message;
  }

  public Exception getException() {
    return exception;
  }
}
