/*
 * Asks the MHL event service once, on connection, whether MHL is still attached, and ends MHL mode
 * on the given activity if it is not. The interface is not kept, remote failures are only logged,
 * and disconnects are ignored.
 */
package com.renvetro.kmc.activities.tools;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.renvetro.kmc.mhl.IEventService;
import com.renvetro.kmc.tools.AppLog;

public class MHLConnectCheckBinder implements ServiceConnection {

    private static final String TAG = MHLConnectCheckBinder.class.getSimpleName();
    
	private Activity _activity;
	
    public MHLConnectCheckBinder(Activity activity) {
    	_activity = activity;
    }
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		
        IEventService eventIf = IEventService.Stub.asInterface(service);
        if (eventIf == null) {
            throw new IllegalStateException();
        }
        
        try {
            boolean isConnected = eventIf.isConnected();
            // Only a false answer acts; true leaves the activity as it is.
            if (!isConnected) {
                CommonActivityDispatcher.finishMHLMode(_activity);
            }
        } catch(RemoteException e) {
            AppLog.e(TAG, e.getMessage());
        }
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

}
