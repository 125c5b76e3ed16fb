/*
 * Deletes the rows of the moods content provider on whichever thread runs it. It then reports
 * through Callback whether that thread had a pending cancel request.
 */
package com.renvetro.kmc.runnables;

import android.content.ContentResolver;
import android.content.Context;

import com.renvetro.kmc.provider.MoodsColumns;
import com.renvetro.kmc.tools.CancelableThread;

public class MoodDeleter implements Runnable {

	private ContentResolver _resolver = null;
	private Callback _callback = null;
	
	public MoodDeleter(Context context,Callback callback){
		_resolver = context.getContentResolver();
		_callback = callback;
	}
	
	@Override
	public void run() {

		if(_resolver == null){
			invokeFinish(false);
			return;
		}
		
		// No selection or arguments are passed, so the delete is not limited to particular songs.
		_resolver.delete(MoodsColumns.CONTENT_URI, null, null);
		
		invokeFinish(CancelableThread.canceled());
	}
	
	private void invokeFinish(boolean isMoodCanceled){
		if(_callback != null) _callback.finish(isMoodCanceled);
	}
	
	public interface Callback{
		void finish(boolean isMoodCanceled);
	}
}
