/*
 * A spinner progress dialog that stays up for at least a minimum time. start posts a timeout after
 * waitTime and shows the dialog. The dialog closes, with an optional toast, only on the second of
 * two calls into dismissSelf, normally finish and the timeout, whichever comes last. Cancelling
 * the dialog instead runs the caller's callback, cancels the pending timeout and dismisses without
 * a toast.
 */
package com.renvetro.kmc.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

public class TimeWaitProgressDialog extends ProgressDialog {

	private static final String TAG = TimeWaitProgressDialog.class.getSimpleName();

	/**
	 * アプリ内でキャンセルボタンを押したときのリスナ
	 */
	public interface OnCanceled {

		void onCanceled();
	}

	private final Context _context;

	private final long _waitTime;

	private final CancelableRunnable _runnable;

	private final OnCanceled _onCanceled;

	private String _toastMessage = null;

	private boolean _dismissFlag = false;

	public TimeWaitProgressDialog(Context context, long waitTime, String message, OnCanceled onCanceled) {
		super(context);

		_waitTime = waitTime;
		// _onTimeoutListener is already set here, because field initializers run after super and
		// before the constructor body.
		_runnable = new CancelableRunnable(new Handler(), _onTimeoutListener);
		_onCanceled = onCanceled;
		_dismissFlag = false;
		_context = context;

		// このClassでのフィールドのデフォルト値指定
		_toastMessage = null;

		this.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.setMessage(message);
		this.setCancelable(true);
		this.setOnCancelListener(_cancelListener);
	}

	public void start() {
		// The Handler was created with the constructing thread's looper, so the timeout runs on
		// that thread.
		_runnable.postDelay(_waitTime);
		this.show();
	}

	public void finish(String toastMessage) {
		// The message is stored first so the toast can still appear when the timeout is the call
		// that finally dismisses.
		_toastMessage = toastMessage;

		this.dismissSelf();
	}

	/**
	 * finishとタイムアウトの両方が呼ばれた時点でダイアログを終了する
	 **/
	private void dismissSelf() {
		// dismissSelfが2つ来たら、2つ目の方でダイアログのdismissを行う。
		if (_dismissFlag) {
			// If the dialog is no longer showing, for example after a cancel, neither the dismiss
			// nor the toast happens.
			if (this.isShowing()) {
				try {
					this.dismiss();
				} catch (Exception e) {
					AppLog.e(TAG, e.toString());
				}
				if (_toastMessage != null) {
					Toast.makeText(_context, _toastMessage, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			// The first call only records itself, and the dialog keeps showing.
			_dismissFlag = true;
		}
	}

	/**
	 * アプリ側からキャンセルボタンが押されたらリソースを解放してダイアログを終了する
	 */
	private final DialogInterface.OnCancelListener _cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			if (_onCanceled != null) {
				_onCanceled.onCanceled();
			}

			// タイムアウト監視を停止
			_runnable.cancel();

			// ダイアログ終了処理
			if (TimeWaitProgressDialog.this.isShowing()) {
				try {
					TimeWaitProgressDialog.this.dismiss();
				} catch (Exception e) {
					AppLog.e(TAG, e.toString());
				}
			}
		}
	};

	/**
	 * 待ち時間経過時の処理
	 **/
	private final Runnable _onTimeoutListener = new Runnable() {

		@Override
		public void run() {
			TimeWaitProgressDialog.this.dismissSelf();
		}
	};

}
