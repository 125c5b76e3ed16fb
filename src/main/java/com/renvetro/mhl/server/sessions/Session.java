/*
 * Holds the two streams of one accepted connection and a property map whose only entry, "Address",
 * holds the peer address passed in by the listener.
 */
package com.renvetro.mhl.server.sessions;

import com.renvetro.mhl.commlib.IMHLSession;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Session over an accepted socket.
 */
class Session implements IMHLSession {
  private final InputStream _input;
  private final OutputStream _output;
  /**
   * The map is returned as is, so a caller that changes it changes this session's properties.
   */
  private final Map<String, Object> _properties = new HashMap<String, Object>();

  Session(final InputStream input, final OutputStream output, final String address) {
    _input = input;
    _output = output;
    _properties.put("Address", address);
  }

  @Override
  public InputStream getInputStream() {
    return _input;
  }

  @Override
  public OutputStream getOutputStream() {
    return _output;
  }

  @Override
  public Map<String, Object> getProperties() {
    return _properties;
  }
}
