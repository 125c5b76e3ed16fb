package com.renvetro.mhl.commlib.internal;

import com.renvetro.mhl.commlib.tools.AppLog;

import java.util.LinkedList;

/**
 * FIFO queue accumulates messages with threading mechanism.
 */
public class MessageQueue {
  private static final String TAG = MessageQueue.class.getSimpleName();

  private final LinkedList<Message> _queue = new LinkedList<Message>();


  /**
   * Constructor.
   */
  public MessageQueue() {

  }


  /**
   * Get first message in the queue.<br>
   * When the queue is empty, this method is blocked.
   * 
   * @return Removed message.
   */
  public synchronized Message getMessage() {
    while (_queue.size() <= 0) {
      try {
        wait();
      } catch (InterruptedException e) {
        AppLog.e(TAG, e.getMessage());
        return null;
      }
    }

    return _queue.removeFirst();
  }


  /**
   * Add message in the end of the queue.
   * 
   * @param message Message that added.
   */
  public synchronized void putMessage(Message message) {
    _queue.addLast(message);
    notifyAll();
  }


  /**
   * Clear the queue.
   */
  public synchronized void clear() {
    _queue.clear();
  }


  /**
   * Get message count.
   * 
   * @return Message count.
   */
  public synchronized int getCount() {
    return _queue.size();
  }
}
