package com.renvetro.mhl.commlib.internal;

/**
 * MHL format specification.<br>
 * Message between sync probes is body-message.<br>
 * ESCAPE_HEAD is a special message for replace sync probes.<br>
 * To distribute right message is used before and after.<br>
 */
public class MHLSpecs {
  public static final int START_SYNC = 0xFE;
  public static final int END_SYNC = 0xFC;
  public static final int ESC_HEAD = 0xFD;

  public static final int ESC_END_SYNC = 0x5C;
  public static final int ESC_START_SYNC = 0x5E;
  public static final int ESC_ESC_HEAD = 0x5D;
}
