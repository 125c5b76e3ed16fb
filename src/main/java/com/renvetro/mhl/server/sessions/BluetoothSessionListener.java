/*
 * Accepts one RFCOMM connection per init/listen cycle and wraps its streams in a Session that
 * carries the remote device address. init opens the server socket and must run before listen.
 * listen blocks in accept and closes the server socket afterwards in every case, so the next
 * connection needs a new init. cancelListen closes the socket from another thread to unblock
 * accept, and _isCanceled lets listen report that as null instead of an error.
 */
package com.renvetro.mhl.server.sessions;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.renvetro.mhl.commlib.IMHLSession;
import com.renvetro.mhl.commlib.IMHLSessionListener;
import com.renvetro.mhl.commlib.tools.AppLog;

import java.io.IOException;
import java.util.UUID;

/**
 * Session listener over a Bluetooth RFCOMM server socket.
 */
public class BluetoothSessionListener implements IMHLSessionListener {
  private static final String TAG = BluetoothSessionListener.class.getSimpleName();

  private final String _serviceName;
  private final UUID _uuid;
  private volatile BluetoothServerSocket _serverSocket = null;
  /**
   * Set by cancelListen and cleared by init; it is volatile because the accepting thread reads it.
   */
  private volatile boolean _isCanceled = false;

  /**
   * Constructor.
   * 
   * @param serviceName Service name of the SDP record.
   * @param uuid UUID of the SDP record.
   */
  public BluetoothSessionListener(final String serviceName, final String uuid) {
    _serviceName = serviceName;
    _uuid = UUID.fromString(uuid);
  }

  @Override
  public void init() throws IOException {
    _isCanceled = false;
    // Also registers an SDP record with this name and UUID so that clients can find the channel.
    _serverSocket = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord(
        _serviceName, _uuid);
  }

  @Override
  public IMHLSession listen() throws IOException {
    try {
      final BluetoothSocket socket = _serverSocket.accept();
      return new Session(socket.getInputStream(), socket.getOutputStream(), socket
          .getRemoteDevice().getAddress());
    } catch (IOException e) {
      if (_isCanceled) {
        return null;
      }
      throw e;
    } finally {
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
