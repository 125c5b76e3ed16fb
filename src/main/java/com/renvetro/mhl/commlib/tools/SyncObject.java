package com.renvetro.mhl.commlib.tools;

/**
 * Class for accessing object safely from multiple thread.
 */
public class SyncObject<T> {

  private T _object = null;


  /**
   * Get value synchronously.
   * 
   * @return value.
   */
  public synchronized T get() {
    return _object;
  }


  /**
   * Set a value synchronously.
   * 
   * @param newValue New value to set.
   */
  public synchronized void set(T newValue) {
    _object = newValue;
  }
}
