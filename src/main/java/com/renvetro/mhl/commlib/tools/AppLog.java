package com.renvetro.mhl.commlib.tools;

/**
 * Device for output log.
 */
public class AppLog {
  /**
   * Abstract interface for LogExtend.
   */
  public interface IImplement {
    /**
     * @see Log#d(String, String)
     */
    public int d(String tag, String msg);

    /**
     * @see Log#e(String, String)
     */
    public int e(String tag, String msg);

    /**
     * @see Log#i(String, String)
     */
    public int i(String tag, String msg);

    /**
     * @see Log#v(String, String)
     */
    public int v(String tag, String msg);

    /**
     * @see Log#w(String, String)
     */
    public int w(String tag, String msg);

    /**
     * @see Log#d(String, String, Throwable)
     */
    public int d(String tag, String msg, Throwable tr);

    /**
     * @see Log#e(String, String, Throwable)
     */
    public int e(String tag, String msg, Throwable tr);

    /**
     * @see Log#i(String, String, Throwable)
     */
    public int i(String tag, String msg, Throwable tr);

    /**
     * @see Log#v(String, String, Throwable)
     */
    public int v(String tag, String msg, Throwable tr);

    /**
     * @see Log#w(String, String, Throwable)
     */
    public int w(String tag, String msg, Throwable tr);
  }

  private static IImplement _Implement = null;


  /**
   * Change method of implements.
   * 
   * @param newImp New implementation for delegate.<br>
   *        null if you want to clear it.
   * @return Old implementation for delegate.
   */
  public static IImplement setImplement(final IImplement newImp) {
    IImplement oldImpl = _Implement;
    _Implement = newImp;
    return oldImpl;
  }


  /**
   * Refer implementation.
   * 
   * @return implementation.
   */
  public static IImplement getImplement() {
    return _Implement;
  }


  /**
   * @see Log#e(String, String)
   */
  public static int e(String tag, String msg) {
    return _Implement == null ? 0 : _Implement.e(tag, msg);
  }


  /**
   * @see Log#w(String, String)
   */
  public static int w(String tag, String msg) {
    return _Implement == null ? 0 : _Implement.w(tag, msg);
  }


  /**
   * @see Log#i(String, String)
   */
  public static int i(String tag, String msg) {
    return _Implement == null ? 0 : _Implement.i(tag, msg);
  }


  /**
   * @see Log#d(String, String)
   */
  public static int d(String tag, String msg) {
    return _Implement == null ? 0 : _Implement.d(tag, msg);
  }


  /**
   * @see Log#v(String, String)
   */
  public static int v(String tag, String msg) {
    return _Implement == null ? 0 : _Implement.v(tag, msg);
  }


  /**
   * @see Log#e(String, String, Throwable)
   */
  public static int e(String tag, String msg, Throwable tr) {
    return _Implement == null ? 0 : _Implement.e(tag, msg, tr);
  }


  /**
   * @see Log#w(String, String, Throwable)
   */
  public static int w(String tag, String msg, Throwable tr) {
    return _Implement == null ? 0 : _Implement.w(tag, msg, tr);
  }


  /**
   * @see Log#i(String, String, Throwable)
   */
  public static int i(String tag, String msg, Throwable tr) {
    return _Implement == null ? 0 : _Implement.i(tag, msg, tr);
  }


  /**
   * @see Log#d(String, String, Throwable)
   */
  public static int d(String tag, String msg, Throwable tr) {
    return _Implement == null ? 0 : _Implement.d(tag, msg, tr);
  }


  /**
   * @see Log#v(String, String, Throwable)
   */
  public static int v(String tag, String msg, Throwable tr) {
    return _Implement == null ? 0 : _Implement.v(tag, msg, tr);
  }

}
