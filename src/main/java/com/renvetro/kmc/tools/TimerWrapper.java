/*
 * Wraps one java.util.Timer, built on the first start as a non-daemon thread named by the
 * constructor, and at most one current task. Each start cancels the task before it and schedules
 * the new one. cancelTimer drops only the task and keeps the thread. stopTimer ends the thread, so
 * the next start builds a new Timer.
 */
package com.renvetro.kmc.tools;

import java.util.Timer;
import java.util.TimerTask;

/**
 * タイマーラッパー
 * 
 */
public class TimerWrapper {

	private Timer _timer = null;
	private TimerTask _task = null;
	private final String _name;

	/**
	 * コンストラクタ
	 * @param name	タイマー名（Timerに渡す）
	 */
	public TimerWrapper(String name) {
		_name = name;
	}

	/**
	 * タイマー開始
	 * @param process	実行処理
	 * @param delay		開始時間(ms)
	 * @param period	繰り返し間隔(ms)
	 */
	public void startTimer(Runnable process, long delay, long period) {
		if (_timer == null) {
			_timer = new Timer(_name, false);
		}
		// Runs after the Timer exists so a repeated start swaps the task instead of adding a
		// second repeating one.
		cancelTimer();
		_task = new TaskWrapper(process);
		_timer.schedule(_task, delay, period);
	}

	/**
	 * タイマーキャンセル
	 */
	public void cancelTimer() {
		if (_timer != null && _task != null) {
			_task.cancel();
			_timer.purge();
			_task = null;
		}
	}

	/**
	 * タイマー終了
	 */
	public void stopTimer() {
		if(_timer != null) {
			// A cancelled Timer accepts no more tasks, so it is set to null here and startTimer
			// will build a fresh one.
			_timer.cancel();
			_timer = null;
		}
	}

	/**
	 * タスクラッパー
	 */
	private class TaskWrapper extends TimerTask {

		private final Runnable _process;

		public TaskWrapper(Runnable process) {
			_process = process;
		}

		@Override
		public void run() {
			if(_process != null) {
				_process.run();
			}
		}
	}

}
