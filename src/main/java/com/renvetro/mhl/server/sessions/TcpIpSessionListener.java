/*
 * Binds a ServerSocket on the given port in init. listen accepts one client and returns a Session
 * holding its streams and host address, and cancelListen closes the socket to break a blocking
 * accept. The server socket is closed after each accept, so each session needs init again.
 */
package com.renvetro.mhl.server.sessions;

import com.renvetro.mhl.commlib.IMHLSession;
import com.renvetro.mhl.commlib.IMHLSessionListener;
import com.renvetro.mhl.commlib.tools.AppLog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Session listener over a TCP server socket.
 */
public class TcpIpSessionListener implements IMHLSessionListener {
  private static final String TAG = TcpIpSessionListener.class.getSimpleName();

  private final int _port;
  private volatile ServerSocket _serverSocket = null;
  private volatile boolean _isCanceled = false;

  /**
   * Constructor.
   * 
   * @param port Port number to listen.
   */
  public TcpIpSessionListener(final int port) {
    _port = port;
  }

  @Override
  public void init() throws IOException {
    _isCanceled = false;
    _serverSocket = new ServerSocket(_port);
  }

  @Override
  public IMHLSession listen() throws IOException {
    try {
      final Socket socket = _serverSocket.accept();
      return new Session(socket.getInputStream(), socket.getOutputStream(), socket
          .getInetAddress().getHostAddress());
    } catch (IOException e) {
      // accept throws once cancelListen has closed the socket, and the flag turns that into a null
      // result.
      if (_isCanceled) {
        return null;
      }
      throw e;
    } finally {
      // Closing here frees the port both after a client is accepted and after accept fails.
      _serverSocket.close();
    }
  }

  @Override
  public void cancelListen() {
    _isCanceled = true;
    try {
      if (_serverSocket != null) {
        _serverSocket.close();
      }
    } catch (IOException e) {
      AppLog.e(TAG, e.toString());
    }
  }
}
