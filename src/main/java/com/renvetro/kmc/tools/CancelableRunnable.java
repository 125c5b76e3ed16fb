/*
 * Runs a wrapped Runnable from a Handler with at most one post pending. cancel removes the post
 * and sets a volatile flag that run checks, so a run already dispatched is also skipped.
 */
package com.renvetro.kmc.tools;

import android.os.Handler;

public class CancelableRunnable implements Runnable {

	private final Handler _handler;
	private final Runnable _runnable;
	private volatile boolean _isKilled = false;
	
	public CancelableRunnable(Handler handler,Runnable runnable){
		_handler = handler;
		_runnable = runnable;
	}
	
	@Override
	public void run() {
		
		if(_isKilled == false){
			if(_runnable != null) _runnable.run();
		}
	}
	
	public void post() {
		
		if(_handler != null){
			// Repeated posts replace the pending one.
			this.cancel();
			_isKilled = false;
			_handler.post(this);
		}
	}
	
	public void postDelay(long delayMillis) {
		
		if(_handler != null){
			this.cancel();
			_isKilled = false;
			_handler.postDelayed(this, delayMillis);
		}
	}
	
	public void cancel(){
		
		if(_handler != null){
			_isKilled = true;
			_handler.removeCallbacks(this);
		}
	}
}
