/*
 * Runs an Android service on top of MHLServerService that listens for an MHL peer, decodes its
 * binary commands and turns them into broadcasts, activity launches and injected touch events.
 * Library callbacks in _mhlEventListener repost each command's work to _asyncHandler, which
 * onCreate creates on the main thread. There each handler checks isRunning() and the message
 * length before acting. Touch commands go through feedTouchEvent and then invokeMouseCallback,
 * which calls the bound client's IMouseEventCallback and, while a client is bound, injects a
 * MotionEvent on a separate HandlerThread. _isAppConnected becomes true only after a valid connect
 * command, and it gates the touch, key, running-state and resume commands.
 */
package com.renvetro.kmc.mhl;

import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.music.activities.MHLDispatchActivity;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.ArrayUtils;
import com.renvetro.kmc.tools.DisplayUtils;
import com.renvetro.kmc.tools.ServiceUtils;
import com.renvetro.mhl.commlib.IMHLEventListener;
import com.renvetro.mhl.commlib.MHLHandler;
import com.renvetro.mhl.server.MHLServerService;

import java.util.Locale;
import java.util.Map;

public class MHLEventServerService extends MHLServerService {
	
	private static final	String TAG = MHLEventServerService.class.getSimpleName();
	
	private static final	int    STATUS_BAR_ICON_ID    = R.drawable.icon_notify_mhl;
	/**
	 * Prefixing each action with the canonical class name plus a dot keeps these broadcast names
	 * distinct from other apps' actions.
	 */
	private static final    String BASE_URI              = MHLEventServerService.class.getCanonicalName() + ".";
	public static final		String PERMISSION_ACTION_EVENT = BASE_URI + "PERMISSION_ACTION_EVENT";

	public static final		String	ACTION_MHL_CONNECTED	= BASE_URI + "ACTION_MHL_CONNECTED";
	public static final		String	PARAM_MHL_CONNECTED		= BASE_URI + "PARAM_MHL_CONNECTED";

	public static final		String ACTION_HARD_KEY_EVENT	= BASE_URI + "ACTION_HARD_KEY_EVENT";
	/**
	 * The string value does not spell out the constant's name, so receivers must read the extra
	 * through this constant rather than rebuild the string.
	 */
	public static final		String PARAM_HARD_KEY_EVENT		= BASE_URI + "PARAM_HARD_KEY_EVETN";
	
	public	static final	String	ACTION_RUNNING_STATE_EVENT	= BASE_URI + "ACTION_RUNNING_STATE_EVENT";
	public 	static final	String	PARAM_RUNNING_STATE_EVENT	= BASE_URI + "PARAM_RUNNING_STATE_EVENT"; 

	/**
	 * Private action that requestDisconnect sends to the already running service; onStartCommand
	 * answers it by restarting listening.
	 */
	private	static final	String	REQ_DISCONNECT	= BASE_URI + "REQ_DISCONNECT";

	private	StatusNotifier		_notifier = null;
	private	Handler				_asyncHandler = null;
	
	private	IMouseEventCallback	_callback = null;

	/**
	 * Used only from _touchDispatchThread, because Instrumentation.sendPointerSync cannot be
	 * called from the main thread.
	 */
	Instrumentation	_touchDispatcher = new Instrumentation();
	private	HandlerThread	_touchDispatchThread = null;
	private	Handler			_touchDispatchHandler = null;
	/**
	 * Local uptime at which the current injected gesture began. It is set on the first DOWN and
	 * cleared on UP, so every event of one gesture shares one down time.
	 */
	private	long			_onTime = 0;
	
	/**
	 * Last running state reported by the peer. Restarting and disconnecting clear it, and
	 * getRunningState returns it to bound clients.
	 */
	private	boolean	_isHuRunning = false;

	/**
	 * Returns true only when the default locale equals Locale.JAPAN, a Bluetooth adapter exists
	 * and is enabled, and the MHL preference is on. In any other case nothing is started and the
	 * result is false.
	 */
	public static boolean startService(Context context) {
		boolean ret = false;

		Locale        locale    = Locale.getDefault();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if (Locale.JAPAN.equals(locale) && adapter != null && adapter.isEnabled()) {
			boolean isOn = PreferenceUtilities.getMhlConnection(context);
			if ( isOn ) {
				ret = MHLServerService.startService( context, MHLEventServerService.class );
			}
		}
		return ret;
	}

	public static void stopService(Context context) {
		MHLServerService.stopService( context, MHLEventServerService.class );
	}

	/**
	 * Sends the disconnect request only if the service is already started, so a disconnect never
	 * creates the service.
	 */
	public static void requestDisconnect(Context context) {
		boolean isExist = ServiceUtils.isStartedService( context, MHLEventServerService.class );
		if ( isExist ) {
			Intent intent = new Intent(context, MHLEventServerService.class); 
			intent.setAction(REQ_DISCONNECT);
			context.startService(intent);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before startListening so that the waiting notification can be shown as soon as
		// listening succeeds.
		_notifier      = new StatusNotifier( this, R.string.notification_mhl_id, R.drawable.icon_notify_mhl, R.string.notification_mhl_waiting_connection );
		_asyncHandler = new Handler();
		
		// The thread must be started before getLooper can return its looper for
		// _touchDispatchHandler.
		_touchDispatchThread	= new HandlerThread(TAG);
		_touchDispatchThread.start();
		_touchDispatchHandler	= new Handler(_touchDispatchThread.getLooper());

		boolean result = startListening( "KMC for Android", "bc406360-f1b0-11e1-8e64-0002a5d5c51b", _mhlEventListener );
		if ( result ) {
			_notifier.update( STATUS_BAR_ICON_ID, getString(R.string.notification_mhl_waiting_connection), false );
		}
		else {
			// If listening fails, the service stops itself instead of running without a listener.
			stopSelf();
		}
		_isHuRunning = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		_notifier.dismiss();

		_asyncHandler.post(null);
		_touchDispatchHandler.post(null);
		
		if ( _touchDispatchThread != null ) {
			// The thread is interrupted and joined only when quit succeeded. The reference is then
			// cleared even if the join is interrupted.
			if ( _touchDispatchThread.quit() ) {
				_touchDispatchThread.interrupt();
				
				try {
					_touchDispatchThread.join();
				} catch ( InterruptedException e ) {
					AppLog.e( TAG, e.toString() );
				}
				finally {
					_touchDispatchThread	= null;
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Any bind whose action is not the IEventService interface name is rejected with an
		// exception; onRebind applies the same rule.
		if ( !IEventService.class.getName().equals(intent.getAction()) ) {
			throw new IllegalArgumentException();
		}
		
		// isBinded is checked before super.onBind, so the foreground state goes to the peer only
		// when the first client arrives and the app is connected.
		if ( !isBinded() && isAppConnected() ) {
			sendNotifyAppState( true );
		}
		
		super.onBind( intent );
		return _eventIf;
	}

	@Override
	public void onRebind(Intent intent) {
		if ( !IEventService.class.getName().equals(intent.getAction()) ) {
			throw new IllegalArgumentException();
		}
		
		if ( !isBinded() && isAppConnected() ) {
			sendNotifyAppState( true );
		}

		super.onRebind( intent );
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// super.onUnbind runs first so that isBinded already reflects the departing client.
		// Clearing _callback stops touch forwarding, and returning true makes later binds arrive
		// through onRebind.
		super.onUnbind( intent );
		
		_callback = null;

		if ( !isBinded() && isAppConnected() ) {
			sendNotifyAppState( false );
		}

		return true;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand( intent, flags, startId );
		
		if ( null != intent ) {
			String action = intent.getAction(); 
			if ( !TextUtils.isEmpty(action) && REQ_DISCONNECT.equals(action) ) {
				restartListening();
			}
		}
		
		// START_STICKY asks the system to recreate the service after it is killed; the intent may
		// then be null, which is why the null check above is there.
		return START_STICKY; 
	}
	
	@Override
	public boolean isRestart() {
		boolean ret = false;

	   	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if ( adapter != null && adapter.isEnabled() ) {
			Locale locale = Locale.getDefault();
			if ( Locale.JAPAN.equals(locale) ) {
				boolean setting = PreferenceUtilities.getMhlConnection(this);
				if ( setting ) { 
					ret = true;
				}
			}
		}
		
		return ret;
	}

	private void restartListening() {
		stopListening();
		// Resetting the flag makes getRunningState report false until the new peer reports its
		// state.
		_isHuRunning = false;
		startListening( "KMC for Android", "bc406360-f1b0-11e1-8e64-0002a5d5c51b", _mhlEventListener );
	}
	
	/**
	 * Binder interface handed to bound clients. Its calls arrive on binder threads, not on
	 * _asyncHandler.
	 */
	private final IEventService.Stub _eventIf = new IEventService.Stub() {
		@Override
		public void start() throws RemoteException {
			startListening( "KMC for Android", "bc406360-f1b0-11e1-8e64-0002a5d5c51b", _mhlEventListener );
		}

		@Override
		public void stop() throws RemoteException {
			stopListening();
		}

		@Override
		public void setMouseEventCallback(IMouseEventCallback callback) throws RemoteException {
			_callback = callback;
		}

		@Override
		public boolean isConnected() throws RemoteException {
			return MHLEventServerService.this.isConnected();
		}
		
		@Override
		public boolean getRunningState() throws RemoteException {
			return _isHuRunning;
		}
	};

	private final IMHLEventListener _mhlEventListener = new IMHLEventListener() {
		@Override
		public void onConnected(MHLHandler sender, Map<String, Object> prop) {
			// The peer address is saved only when the property map exists and "Address" is
			// non-empty.
			if ( prop	 != null ) {
				String address	= (String) prop.get("Address");
				if ( !TextUtils.isEmpty(address) ) {
					PreferenceUtilities.setMhlConnectedDeviceAddress( getApplicationContext(), address );
				}
			}
			// A link-level connect clears the app connection; only a valid MHL_CMD_CONNECT sets
			// it.
			_asyncHandler.post(
				new Runnable() {
					@Override
					public void run() {
						if ( isRunning() ) {
							setAppConnectedStatus(false);
						}
					}
				}
			);
		}

		@Override
		public void onDisconnected(MHLHandler sender) {
			PreferenceUtilities.setMhlConnectedDeviceAddress( getApplicationContext(), null );
			_asyncHandler.post(
				new Runnable() {
					@Override
					public void run() {
						if ( isRunning() ) {
							_isHuRunning = false;
							setAppConnectedStatus( false );
							_notifier.update( STATUS_BAR_ICON_ID, getString(R.string.notification_mhl_waiting_connection), false );
						}
					}
				}
			);
		}
		@Override
		public void onMessageReceived(final MHLHandler sender, final byte[] message) {
			// Null or empty messages are dropped. The command id is read from the start of the
			// message, and each handler reads its payload from byte 2 onward.
			if ( message != null && message.length > 0 ) {
				int cmdId = MHLCmdUtils.byteArrayToWord( message );
				switch (cmdId) {
				case MHLCmdConsts.MHL_CMD_CONNECT:
					onReceiveCmdConnect( message );
					break;
				case MHLCmdConsts.MHL_CMD_NOTIFY_TOUCH_INFO:
					onReceiveCmdNotifyTouchInfo( message );
					break;
				case MHLCmdConsts.MHL_CMD_NOTIFY_KEY_INFO:
					onReceiveCmdNotifyKeyInfo( message );
					break;
				case MHLCmdConsts.MHL_CMD_NOTIFY_RUNNING_STATE:
					onReceiveCmdNotifyRunningState( message );
					break;
				case MHLCmdConsts.MHL_CMD_NOTIFY_RESUME_APP:
					onReceiveCmdNotifyResumeApp( message );
					break;
				case MHLCmdConsts.MHL_CMD_DISCONNECT:
					onReceiveCmdDisconnect( message );
					break;
				default:
					AppLog.d( TAG, String.format("Unknown message (%d) received", cmdId) );
					break;
				}
			}
		}

		@Override
		public void onError(MHLHandler sender, Exception e) {
			// Errors are only logged; the connection state is left unchanged.
			AppLog.d( TAG, String.format("<onError> exception: %s", (e != null) ? e.getMessage() : "") );
		}
		
	};

	private boolean	_isAppConnected = false;

	private void onReceiveCmdConnect( final byte[] message ) {
		_asyncHandler.post(
			new Runnable() {
				@Override
				public void run() {
					// The length must match exactly. On a valid version the service replies with
					// the display size, then its foreground state, then marks the app connected
					// and launches MHLDispatchActivity, which needs FLAG_ACTIVITY_NEW_TASK because
					// it starts from a service.
					if ( isRunning() && message.length == MHLCmdConsts.MHL_LEN_CMD_CONNECT ) {
						int version = message[2];
						if ( MHLCmdUtils.isValidVersion( version ) ) {
							sendReturnConnect();
							sendNotifyAppState( isBinded() );
							setAppConnectedStatus( true );
							_notifier.update( STATUS_BAR_ICON_ID, getString(R.string.notification_mhl_connected), true );

							Context context = MHLEventServerService.this;
											
							Intent intent = new Intent( context, MHLDispatchActivity.class );
							intent.putExtra(MHLDispatchActivity.LAUNCH_MODE, true);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
							startActivity(intent);
						}
					}
				}
			}
		);
	}

	private void onReceiveCmdNotifyTouchInfo( final byte[] message ) {
		_asyncHandler.post(
			new Runnable() {
				@Override
				public void run() {
					// Longer messages are accepted. Byte 2 is the phase, bytes 3 to 10 the
					// timestamp, byte 11 the touch count, bytes 13 to 14 x and bytes 15 to 16 y;
					// only the first touch is used. A count byte of 0x80 or more reads as negative
					// in Java and is dropped.
					if ( isRunning() && message.length >= MHLCmdConsts.MHL_LEN_CMD_NOTIFY_TOUCH_INFO ) {
						if ( isAppConnected() ) {
							int    numTouches = message[11];
							if ( numTouches > 0 ) {
								int    phase = message[2];
								int    x     = MHLCmdUtils.byteArrayToWord( ArrayUtils.copy( message, 13, 2 ) );
								int    y     = MHLCmdUtils.byteArrayToWord( ArrayUtils.copy( message, 15, 2 ) );
								long   time  = MHLCmdUtils.byteArrayToQDword( ArrayUtils.copy( message, 3, 8 ) );

								feedTouchEvent( phase, x, y, time );
							}
						}
					}
				}
			}
		);
	}

	private void onReceiveCmdNotifyKeyInfo( final byte[] message ) {
		_asyncHandler.post(
			new Runnable() {
				@Override
				public void run() {
					if ( isRunning() && message.length == MHLCmdConsts.MHL_LEN_CMD_NOTIFY_KEY_INFO ) {
						if ( isAppConnected() ) {
							// The byte is signed, so codes above 127 reach isValidKeyCode as
							// negative values.
							int keyCode = message[2];

							if ( MHLCmdUtils.isValidKeyCode( keyCode ) ) {
								sendHardKeyEvent( keyCode );
							}
						}
					}
				}
			}
		);
	}

	private void onReceiveCmdNotifyRunningState( final byte[] message ) {
		_asyncHandler.post(
			new Runnable() {
				@Override
				public void run() {
					if ( isRunning() && message.length == MHLCmdConsts.MHL_LEN_CMD_NOTIFY_RUNNING_STATE ) {
						if ( isAppConnected() ) {
							int runningState = message[2];

							if ( MHLCmdUtils.isValidRunningState( runningState ) ) {
								_isHuRunning = (runningState == MHLCmdConsts.MHL_RUNNING_STATE_RUNNING);
								sendRunningStateEvent(runningState);
							}
						}
					}
				}
			}
		);
	}

	private void onReceiveCmdNotifyResumeApp( final byte[] message ) {
		_asyncHandler.post(
			new Runnable() {
				@Override
				public void run() {
					if ( isRunning() && message.length == MHLCmdConsts.MHL_LEN_CMD_NOTIFY_RESUME_APP ) {
						if ( isAppConnected() ) {
							// resumeAppForcely brings up the dispatch activity only when no client
							// is bound.
							resumeAppForcely();
						}
					}
				}
			}
		);
	}

	private void onReceiveCmdDisconnect( final byte[] message ) {
		_asyncHandler.post(
			new Runnable() {
				@Override
				public void run() {
					if ( isRunning() && message.length == MHLCmdConsts.MHL_LEN_CMD_DISCONNECT ) {
						restartListening();
					}
				}
			}
		);
	}

	/**
	 * Broadcasts on every call, even when the state has not changed.
	 */
	private void setAppConnectedStatus(boolean state) {
		_isAppConnected = state;

		Intent intent = new Intent( ACTION_MHL_CONNECTED );
		intent.putExtra( PARAM_MHL_CONNECTED, state );
		sendBroadcast( intent );
	}

	private boolean isAppConnected() {
		return _isAppConnected;
	}
	
	/**
	 * Peer timestamp of the current press, in the peer's own time units; 0 means no press is
	 * active.
	 */
	private long	_downTime	=	0;
	
	/**
	 * Example: DOWN at 1000 stores 1000, MOVE at 1040 passes down time 1000, and UP at 1100 passes
	 * 1000 and then resets to 0. A DOWN while a press is active keeps the older down time. Unknown
	 * phases stay ACTION_OUTSIDE and are dropped.
	 */
	private void feedTouchEvent(int phase, int x, int y, long eventTime) {
		// downTimeが未設定でphase = 0(DOWN)の時、eventTimeをdownTimeとして保持し、phase = 2(UP)でクリアする
		long	downTime = _downTime;
		if ( (_downTime == 0) && ( phase == MHLCmdConsts.MHL_TOUCH_STATE_PRESSED ) ) {
			downTime	= _downTime = eventTime;
		}
		else if ( phase == MHLCmdConsts.MHL_TOUCH_STATE_RELEASED ) {
			_downTime	= 0;
		}
		int action = MotionEvent.ACTION_OUTSIDE;
		switch ( phase ) {
		case MHLCmdConsts.MHL_TOUCH_STATE_PRESSED:
			action = MotionEvent.ACTION_DOWN; break;
		case MHLCmdConsts.MHL_TOUCH_STATE_DRAGGED:
			action = MotionEvent.ACTION_MOVE; break;
		case MHLCmdConsts.MHL_TOUCH_STATE_RELEASED:
			action = MotionEvent.ACTION_UP;   break;
		}
		if ( action != MotionEvent.ACTION_OUTSIDE ) {
			invokeMouseCallback( action, x, y, downTime, eventTime );
		}
	}

	private void invokeMouseCallback(int action, int x, int y, long downTime, long eventTime) {
		if ( _callback != null ) {
			try {
				_callback.update( action, x, y, downTime, eventTime );
			} catch (RemoteException e) {
				AppLog.e( TAG, e.toString() );
			}

			// Touches are injected only while a client is bound; the callback above runs whenever
			// one is set.
			if ( isBinded() ) {
				_touchDispatchHandler.post( new Runnable() {
					@Override
					public void run() {
						// Moves peer times onto local uptime. With downTime 1000, eventTime 1040
						// and _onTime 50000, the event time becomes 50040, so the gaps the peer
						// measured are kept.
						long cachedTime = _onTime;
						if ( _onTime == 0 && action == MotionEvent.ACTION_DOWN ) {
							cachedTime = _onTime = SystemClock.uptimeMillis();
						} else if ( action == MotionEvent.ACTION_UP ) {
							_onTime = 0;
						}

						MotionEvent ev;
						ev = MotionEvent.obtain(
							cachedTime,
							eventTime - downTime + cachedTime,
							action, x, y, 0
						);
						// Failures are logged rather than thrown, so one failed injection does not
						// end the dispatch thread's looper.
						try {
							_touchDispatcher.sendPointerSync(ev);
						}
						catch ( Exception    e ) { AppLog.e( TAG, e.getMessage() ); }
						catch ( Throwable    th ) { AppLog.e( TAG, th.getMessage() ); }
					}
				} );
			}
		}
	}

	private void sendHardKeyEvent(int keyCode) {
		Intent intent = new Intent( ACTION_HARD_KEY_EVENT );
		intent.putExtra( PARAM_HARD_KEY_EVENT, keyCode );
		sendBroadcast(intent);
	}
	
	private void sendRunningStateEvent(int runningState) {
		Intent intent = new Intent( ACTION_RUNNING_STATE_EVENT );
		intent.putExtra( PARAM_RUNNING_STATE_EVENT, runningState );
		sendBroadcast(intent);
	}

	private void resumeAppForcely() {
		if ( !isBinded() ) {
			Intent intent = new Intent();
			intent.setClassName( this.getPackageName(), MHLDispatchActivity.class.getName() );
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK ); 
			startActivity(intent);
		}
	}

	private void sendReturnConnect() {
		Pair<Integer, Integer> size = DisplayUtils.getDisplaySize(this);
		// Sends the display width and height from DisplayUtils; if the builder returns null,
		// nothing is sent.
		byte[] response = MHLCmdBuilder.buildCmdReturnConnect( 1, size.first, size.second );
		if ( response != null ) {
			sendMessage(response);
		}
	}

	private void sendNotifyAppState( boolean isForeground ) {
		// If the builder returns null, nothing is sent to the peer.
		byte[] response = MHLCmdBuilder.buildCmdNotifyAppState( isForeground );
		if ( response != null) {
			sendMessage(response);
		}
	}
}
