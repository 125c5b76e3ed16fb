package com.renvetro.kmc.tools;

import java.util.HashMap;

/**
 * Class for handling event flags on thread synchronization.
 */
public class EventFlags {
    /**
     * Flag indexes are bit positions 0 to 31 in the masks. A higher index has higher priority: the
     * scans run from bit 31 downward.
     */
    private static final int FLAG_MAX = 31; // Max value of flag indexes
    public static final int FLAG_THREAD_INTERRUPTED = -1;
    public static final int FLAG_TIMEOUT = -2;

    /**
     * 現在通知済のイベントフラグのビットパターン
     */
    private long _flags = 0;

    /**
     * 保留中のイベントフラグのビットパターン
     */
    private long _pendingFlags = 0;

    /**
     * イベント待ち受けのタイムアウト情報
     *
     * 初期化時にセットされたタイムアウト情報が格納されます
     * このタイムアウト情報をもとに待ち受けを行い、
     * 待ち受け中にタイムアウトした場合には、以後の待ち受けタイムを初期値に戻します。
     */
    private long _timeout = 0;

    /**
     * イベント待ち受けタイムアウト情報の格納域です。
     *
     * 初期化時にセットされたタイムアウト情報が格納されます
     * この値は保持しておくだけで、実際の待ち受け時にはタイムアウトが０になったタイミングで、
     * このタイムアウト情報がコピーされます。
     */
    private long _timeLimit = 0;

    private HashMap<Integer, Object> _parameters;

    public EventFlags(long timeout) {
        _parameters = new HashMap<Integer, Object>();
        setTimeout(timeout);
    }

    /**
     * This method sets the flag bit (normal or pending) and wakes up waiting threads.
     *
     * @param flag  Event ID
     * @param pendingOperation  true to set the flag as pending
     */
    private synchronized void setFlagInternal(int flag, boolean pendingOperation) {
        if (pendingOperation) {
            _pendingFlags |= (1L << flag);
        } else {
            _flags |= (1L << flag);
        }

        // All waiters wake; each one rechecks its loop condition.
        notifyAll();
    }

    /**
     * フラグを立てる
     */
    public synchronized void setFlag(final int event) {
        setFlagInternal(event, false);
    }

    /**
     * フラグを立て、パラメータを保存する
     */
    public synchronized void setFlag(final int event, Object value) {
        // The parameter stays stored until it is overwritten. Taking the flag does not remove it.
        _parameters.put(event, value);
        setFlagInternal(event, false);
    }

    /**
     * Returns the highest set flag index, FLAG_THREAD_INTERRUPTED on cancel or interrupt, or -2
     * (FLAG_TIMEOUT). The wait budget carries over between calls and is reloaded from _timeLimit
     * only when a timeout is reported. With a limit of 1000, a call that gets a flag after 300 ms
     * leaves 700 ms for the next call.
     */
    public synchronized int waitFlag() {
        if(CancelableThread.canceled()) {
            return FLAG_THREAD_INTERRUPTED;
        }
        int flagNo = -1;
        long currentTime = System.currentTimeMillis();

        if(_timeout > 0) {
            while(_flags == 0 && _timeout > 0) {
                try {
                    wait(_timeout);
                    long now = System.currentTimeMillis();
                    // A wake-up can come from notifyAll for a flag already taken by another
                    // waiter, so the elapsed time is charged and the loop waits again on the
                    // remainder.
                    _timeout = _timeout - (now - currentTime);
                    currentTime = now;
                } catch (InterruptedException e) {
                    return FLAG_THREAD_INTERRUPTED;
                }
            }
            // Pending flags alone do not end the wait, but they are still returned here before a
            // timeout is reported.
            if(_timeout <= 0){
                flagNo = getPriorityPendingEvent();
                if(flagNo == -1) {
                    _timeout = _timeLimit;
                    flagNo = FLAG_TIMEOUT;
                }
            } else {
                flagNo = getPriorityEvent();
            }
        } else {
            // A zero or negative budget reports a timeout at once, without waiting, and reloads
            // the budget.
            _timeout = _timeLimit;
            flagNo = FLAG_TIMEOUT;
        }

        return flagNo;
    }

    /**
     * Wait until a flag is set.
     */
    public synchronized int waitFlagEternally() {
        if(CancelableThread.canceled()) {
            return FLAG_THREAD_INTERRUPTED;
        }
        // Only normal flags end this wait. A pending flag alone keeps the thread blocked.
        while(_flags == 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                return FLAG_THREAD_INTERRUPTED;
            }
        }
        return getPriorityEvent();
    }

    /**
     * 待ち受け中のイベントから優先順位の高い値をもつイベント IDを取得する。
     * 返さなかった方のイベントは保留イベントとして残す。
     *
     * @return イベント ID。イベントがない場合は -1
     */
    private int getPriorityEvent() {
        // Takes one bit from each mask, returns the higher index and puts the other back into the
        // pending mask. Normal 5 and pending 3 give 5, and bit 3 stays pending. On equal indexes
        // the normal flag wins.
        int flagNo = -1;
        int normalFlagNo = getPriorityNormalEvent();
        int pendingNo = getPriorityPendingEvent();

        if(normalFlagNo == -1 && pendingNo == -1) {
            return -1;
        }

        if(normalFlagNo >= pendingNo) {
            flagNo = normalFlagNo;

            if(pendingNo >= 0) {
                _pendingFlags |= 1L << pendingNo;
            }
        } else {
            flagNo = pendingNo;

            if(normalFlagNo >= 0) {
                _pendingFlags |= 1L << normalFlagNo;
            }
        }

        return flagNo;
    }

    /**
     * 通知済のイベントから優先順位の高い値をもつイベント IDを取得する。
     *
     * @return イベント ID。イベントがない場合は -1
     */
    private int getPriorityNormalEvent() {
        int result = -1;
        long mark = 1L << FLAG_MAX;
        for (int i = 0; i <= FLAG_MAX; i++) {
            if((mark & _flags) != 0) {
                result = FLAG_MAX - i;
                _flags = _flags  & ~mark;
                break;
            }
            mark = mark >> 1;
        }

        return result;
    }

    private int getPriorityPendingEvent() {
        int result = -1;
        long mark = 1L << FLAG_MAX;
        for (int i = 0; i <= FLAG_MAX; i++) {
            if((mark & _pendingFlags) != 0) {
                result = FLAG_MAX - i;
                _pendingFlags = _pendingFlags  & ~mark;
                break;
            }
            mark = mark >> 1;
        }

        return result;
    }

    /**
     * This method gets parameter set by setFlag.
     *
     * @param event  ID of the event
     * @return  The parameter. (Object) Empty if it doesn't exist (NULL)
     */
    public synchronized Object getParameter(final int event) {
        // If no value exist, return empty value.
        if (_parameters.containsKey(event) == false) return null;

        return _parameters.get(event);
    }

    /**
     * This method sets flag to pendingEvent.
     *
     * @param event  ID of the event.
     */
    public synchronized void pendingEvent(final int event) {
        setFlagInternal(event, true);
    }

    /**
     * Resets both the limit and the remaining budget.
     */
    public synchronized void setTimeout(long timeout) {
        _timeLimit = timeout;
        _timeout = _timeLimit;
    }
}
