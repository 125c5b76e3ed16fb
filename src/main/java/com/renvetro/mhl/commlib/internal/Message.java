package com.renvetro.mhl.commlib.internal;

/**
 * Message data.
 */
public class Message {

  private final byte[] _message;


  /**
   * Constructor.
   * 
   * @param message Message String.
   */
  public Message(byte[] message) {
    _message = message;
  }

  /**
   * Get message string in this class.
   * 
   * @return Message string.
   */
  public byte[] getMessage() {
    return _message;
  }
}
