package com.renvetro.mhl.commlib;

import java.io.IOException;

/**
 * Network listener interface.
 */
public interface IMHLSessionListener {

  /**
   * Initialise this listener.
   * 
   * @throws IOException Thrown if operation failed.
   */
  public abstract void init() throws IOException;

  /**
   * Listen network connection.
   * 
   * @return Connection in this method, or null if this termination is requested.
   * @throws IOException Thrown if operation failed.
   */
  public abstract IMHLSession listen() throws IOException;

  /**
   * Interrupt listen() method.
   */
  public abstract void cancelListen();

}
