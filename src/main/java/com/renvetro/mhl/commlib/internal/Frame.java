package com.renvetro.mhl.commlib.internal;

import java.io.ByteArrayOutputStream;

/**
 * MHL packet operation class.
 */
public class Frame {
  private final byte[] _frame;


  /**
   * Constructor.
   * 
   * @param frame Message that should convert to MHL packet.
   */
  public Frame(final byte[] frame) {
    if (frame == null) {
      throw new IllegalArgumentException();
    }
    _frame = frame;
  }


  /**
   * Convert to escaped message.
   * 
   * @return Converted message.
   */
  public byte[] escapeDecode() {
    final ByteArrayOutputStream messageStream = new ByteArrayOutputStream();
    for (int i = 0; i < _frame.length; i++) {
      int readByte = _frame[i] & 0xFF;

      if (readByte == MHLSpecs.ESC_HEAD) {
        // A trailing escape head ends the decoding.
        if (i >= _frame.length - 1) {
          break;
        }
        int nextByte = _frame[i + 1] & 0xFF;
        switch (nextByte) {
          case MHLSpecs.ESC_ESC_HEAD:
            readByte = MHLSpecs.ESC_HEAD;
            i++;
            break;

          case MHLSpecs.ESC_END_SYNC:
            readByte = MHLSpecs.END_SYNC;
            i++;
            break;

          case MHLSpecs.ESC_START_SYNC:
            readByte = MHLSpecs.START_SYNC;
            i++;
            break;

          default:
            // Drop the escape head of an unknown sequence.
            continue;
        }
      }

      messageStream.write(readByte);
    }

    return messageStream.toByteArray();
  }


  /**
   * Convert to MHL packet.
   * 
   * @return Converted message.
   */
  public byte[] escapeEncode() {
    final ByteArrayOutputStream messageStream = new ByteArrayOutputStream();

    for (int i = 0; i < _frame.length; i++) {
      // Escape message.
      int readByte = _frame[i] & 0xFF;

      switch (readByte) {
        case MHLSpecs.START_SYNC:
          messageStream.write(MHLSpecs.ESC_HEAD);
          messageStream.write(MHLSpecs.ESC_START_SYNC);
          break;

        case MHLSpecs.END_SYNC:
          messageStream.write(MHLSpecs.ESC_HEAD);
          messageStream.write(MHLSpecs.ESC_END_SYNC);
          break;

        case MHLSpecs.ESC_HEAD:
          messageStream.write(MHLSpecs.ESC_HEAD);
          messageStream.write(MHLSpecs.ESC_ESC_HEAD);
          break;

        default:
          messageStream.write(readByte);
          break;
      }
    }
    return messageStream.toByteArray();
  }
}
