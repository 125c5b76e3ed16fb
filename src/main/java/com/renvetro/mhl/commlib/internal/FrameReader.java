package com.renvetro.mhl.commlib.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Frame input class.<br>
 * Read received message from input stream.
 */
public class FrameReader {

  private final InputStream _stream;

  /**
   * Constructor.
   * 
   * @param stream Input stream.
   */
  public FrameReader(final InputStream stream) {
    if (stream == null) {
      throw new IllegalArgumentException();
    }
    _stream = stream;
  }


  /**
   * Read received message from input stream.<br>
   * This method execute blocking I/O if data is not exist.
   * 
   * @return Frame data.
   * @throws IOException Exception on the stream.
   */
  public byte[] read() throws IOException {

    final ByteArrayOutputStream messageBuffer = new ByteArrayOutputStream();

    int readByte;
    // Move to start probe
    while (true) {
      readByte = _stream.read();
      if (readByte == -1) {
        throw new IOException();
      }

      readByte = readByte & 0xFF;

      if (readByte == MHLSpecs.START_SYNC) {
        // Start sync
        break;
      }
    }

    while (true) {
      readByte = _stream.read();
      if (readByte == -1) {
        throw new IOException();
      }

      readByte = readByte & 0xFF;

      if (readByte == MHLSpecs.END_SYNC) {
        // End sync.
        break;
      }

      messageBuffer.write(readByte & 0xFF);
    }

    return new Frame(messageBuffer.toByteArray()).escapeDecode();
  }


  /**
   * Close input stream.
   * 
   * @throws IOException Exception on the stream.
   */
  public void close() throws IOException {
    _stream.close();
  }
}
