/*
 * Lets another thread request a cancel, by flag and interrupt, and wait for this thread to end.
 * The running code polls the flag through the static canceled().
 */
package com.renvetro.kmc.tools;

public class CancelableThread extends Thread {

	public CancelableThread(Runnable runnable){
		super(runnable);
	}
	
	public CancelableThread(Runnable runnable,String threadName){
		super(runnable,threadName);
	}
	
	private volatile boolean _isCanceled = false;
	
	public void cancel(long millis){
		if(this.isAlive() == true){
			_isCanceled = true;
			this.interrupt();
			try {
				if(millis == 0){
					this.join();
				}else{
					this.join(millis);
				}
			} catch (InterruptedException e) {
			}
		}
	}
	
	public void cancel(){
		cancel(0);
	}
	
	private boolean isCanceled(){
		// Read-and-clear: a pending request is reported once, and later calls return false.
		try {
			return _isCanceled;
		} finally {
			_isCanceled = false;
		}
	}
	
	public static boolean canceled() {

		final Thread runningThread = Thread.currentThread();
		return runningThread instanceof CancelableThread ? 
					((CancelableThread) runningThread).isCanceled() : false;
	}
	
}
