package com.renvetro.mhl.commlib;

import java.util.Map;

/**
 * Interface of MHL event listener.
 */
public interface IMHLEventListener {
  /**
   * Called when an MHL session starts.
   * 
   * @param sender MHL Handler that calls this event.
   * @param properties Properties of current MHL session.
   */
  public abstract void onConnected(MHLHandler sender, Map<String, Object> properties);

  /**
   * Called when an MHL session is ended.
   * 
   * @param sender MHL Handler that calls this event.
   */
  public abstract void onDisconnected(MHLHandler sender);

  /**
   * Called when a message is received.
   * 
   * @param sender MHL Handler that calls this event.
   * @param message Received message.
   */
  public abstract void onMessageReceived(MHLHandler sender, byte[] message);

  /**
   * Called when any error occurs.
   * 
   * @param sender MHL Handler that calls this event.
   * @param ex Generated error.
   */
  public abstract void onError(MHLHandler sender, Exception ex);
}
