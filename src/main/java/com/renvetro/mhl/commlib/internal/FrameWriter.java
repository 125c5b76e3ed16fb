package com.renvetro.mhl.commlib.internal;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Frame output class.
 */
public class FrameWriter {

  private final BufferedOutputStream _stream;

  /**
   * Constructor.
   * 
   * @param stream Output stream.
   */
  public FrameWriter(OutputStream stream) {
    if (stream == null) {
      throw new IllegalArgumentException();
    }
    _stream = new BufferedOutputStream(stream);
  }


  /**
   * Set raw-message to frame and write to output stream.
   * 
   * @param data Raw-message data.
   * @throws IOException Exception on the stream.
   */
  public void write(byte[] data) throws IOException {
    _stream.write(MHLSpecs.START_SYNC);
    _stream.write(new Frame(data).escapeEncode());
    _stream.write(MHLSpecs.END_SYNC);
    _stream.flush();
  }


  /**
   * Close output stream.
   * 
   * @throws IOException Exception on the stream.
   */
  public void close() throws IOException {
    _stream.close();
  }
}
