package com.renvetro.mhl.server;

import com.renvetro.mhl.commlib.IMHLEventListener;
import com.renvetro.mhl.commlib.IMHLSessionListener;
import com.renvetro.mhl.commlib.MHLHandler;

/**
 * Wrapper class for MHL to monitor network state.
 */
public class MHLWrapper {

  private MHLHandler _handler = null;
  private IMHLEventListener _listener = null;


  /**
   * Initialize this class.
   * 
   * @param sessionListener Listener for session event.
   * @param eventListener Listener for MHL event.
   */
  public void initialize(final IMHLSessionListener sessionListener,
      final IMHLEventListener eventListener) {
    if (sessionListener == null) {
      throw new IllegalArgumentException();
    }

    if (isAlive()) {
      _handler.stopListening();
    }

    _handler = new MHLHandler(sessionListener);
    _listener = eventListener;
  }


  /**
   * Get running status of MHL.
   * 
   * @return If MHL is running return true.
   */
  public boolean isAlive() {
    return _handler == null ? false : _handler.isAlive();
  }


  /**
   * Is MHL connected.
   * 
   * @return true if communication is established.
   */
  public boolean isConnected() {
    return _handler == null ? false : _handler.isConnected();
  }


  /**
   * Start accepting client connection.
   * 
   * @return Result of the requesting.
   */
  public boolean start() {
    return _handler == null ? false : _handler.startListening(_listener);
  }


  /**
   * Stop working MHL.
   */
  public void stop() {
    if (_handler != null) {
      _handler.stopListening();
    }
  }


  /**
   * Send message to client.
   * 
   * @param message Sending message.
   * @return If result is successful, return true.
   */
  public boolean send(byte[] message) {
    return _handler == null ? false : _handler.sendMessage(message);
  }


  /**
   * Cancel sending message.
   */
  public void cancel() {
    if (_handler != null) {
      _handler.cancelSending();
    }
  }
}
