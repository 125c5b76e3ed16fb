/*
 * Wraps another exception as a connection error, prefixing the inner exception's message and text
 * with this class's simple name.
 */
package com.renvetro.mhl.commlib.internal;

/**
 * Exception for connection error.
 */
public class ConnectionException extends Exception {
  private static final String TAG = ConnectionException.class.getSimpleName();
  /**
   * May be null; the overrides then fall back to the plain Throwable behaviour.
   */
  private final Exception _innerExceptin;

  /**
   * Constructor.
   * 
   * @param innerEx inner exception.
   */
  public ConnectionException(Exception innerEx) {
    _innerExceptin = innerEx;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Throwable#getMessage()
   */
  @Override
  public String getMessage() {
    // An inner message "timeout" gives "ConnectionException:timeout"; with no inner exception the
    // result is null, since no detail message reaches the superclass.
    return _innerExceptin == null ? super.getMessage() : new StringBuilder(TAG).append(":")
        .append(_innerExceptin.getMessage()).toString();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Throwable#toString()
   */
  @Override
  public String toString() {
    return _innerExceptin == null ? super.toString() : new StringBuilder(TAG).append(":")
        .append(_innerExceptin.toString()).toString();
  }
}
