package com.renvetro.mhl.commlib;

import com.renvetro.mhl.commlib.internal.ConnectionException;
import com.renvetro.mhl.commlib.internal.FrameReader;
import com.renvetro.mhl.commlib.internal.FrameWriter;
import com.renvetro.mhl.commlib.internal.Message;
import com.renvetro.mhl.commlib.internal.MessageQueue;
import com.renvetro.mhl.commlib.tools.AppLog;

import java.io.IOException;

/**
 * MHL handler.<br>
 * Accepts one session per start and exchanges frames on its own threads.
 */
public class MHLHandler {
  private static final String TAG = MHLHandler.class.getSimpleName();

  private final IMHLSessionListener _sessionListener;
  private final MessageQueue _queue = new MessageQueue();
  private volatile boolean _isAlive = false;
  private boolean _stopRequested = false;
  private volatile FrameReader _reader = null;
  private volatile FrameWriter _writer = null;
  private Thread _thread = null;


  /**
   * Constructor.
   * 
   * @param sessionListener Listener that accepts the session.
   */
  public MHLHandler(final IMHLSessionListener sessionListener) {
    if (sessionListener == null) {
      throw new IllegalArgumentException();
    }
    _sessionListener = sessionListener;
  }


  /**
   * Start listening a session on a new thread.
   * 
   * @param listener Listener for MHL events.
   * @return false if already alive or listener is null.
   */
  public synchronized boolean startListening(final IMHLEventListener listener) {
    if (listener == null || _isAlive) {
      return false;
    }
    _isAlive = true;
    _stopRequested = false;
    _thread = new Thread(new Runnable() {
      @Override
      public void run() {
        runSession(listener);
      }
    }, TAG);
    _thread.start();
    return true;
  }


  /**
   * Stop listening and end the current session.
   */
  public synchronized void stopListening() {
    _stopRequested = true;
    _sessionListener.cancelListen();
    closeStreams();
    if (_thread != null) {
      _thread.interrupt();
    }
  }


  /**
   * @return true while listening or connected.
   */
  public boolean isAlive() {
    return _isAlive;
  }


  /**
   * @return true while a session is established.
   */
  public boolean isConnected() {
    return _writer != null;
  }


  /**
   * Queue a message to send.
   * 
   * @param message Sending message.
   * @return false if not connected.
   */
  public boolean sendMessage(byte[] message) {
    if (message == null || !isConnected()) {
      return false;
    }
    _queue.putMessage(new Message(message));
    return true;
  }


  /**
   * Drop queued messages.
   */
  public void cancelSending() {
    _queue.clear();
  }


  private void runSession(final IMHLEventListener listener) {
    final IMHLSession session;
    try {
      _sessionListener.init();
      synchronized (this) {
        if (_stopRequested) {
          _sessionListener.cancelListen();
          _isAlive = false;
          return;
        }
      }
      session = _sessionListener.listen();
    } catch (IOException e) {
      _isAlive = false;
      listener.onError(this, new ConnectionException(e));
      return;
    }
    if (session == null) {
      // Stop was requested.
      _isAlive = false;
      return;
    }

    final FrameWriter writer = new FrameWriter(session.getOutputStream());
    _reader = new FrameReader(session.getInputStream());
    _writer = writer;
    final Thread writerThread = new Thread(new Runnable() {
      @Override
      public void run() {
        Message message;
        // getMessage() returns null when this thread is interrupted.
        while ((message = _queue.getMessage()) != null) {
          try {
            writer.write(message.getMessage());
          } catch (IOException e) {
            AppLog.e(TAG, e.toString());
            break;
          }
        }
      }
    }, TAG);
    writerThread.start();

    listener.onConnected(this, session.getProperties());
    try {
      while (true) {
        listener.onMessageReceived(this, _reader.read());
      }
    } catch (IOException e) {
      AppLog.d(TAG, e.toString());
    }

    writerThread.interrupt();
    closeStreams();
    _queue.clear();
    _isAlive = false;
    listener.onDisconnected(this);
  }


  private synchronized void closeStreams() {
    try {
      if (_reader != null) {
        _reader.close();
      }
      if (_writer != null) {
        _writer.close();
      }
    } catch (IOException e) {
      AppLog.e(TAG, e.toString());
    } finally {
      _writer = null;
    }
  }
}
