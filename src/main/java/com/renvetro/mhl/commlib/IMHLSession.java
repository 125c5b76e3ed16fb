package com.renvetro.mhl.commlib;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Aggregate interface of network connecition.
 */
public interface IMHLSession {

  /**
   * Get the input stream.
   * 
   * @return Input stream.
   */
  public InputStream getInputStream();

  /**
   * Get the output stream.
   * 
   * @return Output stream.
   */
  public OutputStream getOutputStream();

  /**
   * Get connection information.
   * 
   * @return Connection information.
   */
  public Map<String, Object> getProperties();
}
