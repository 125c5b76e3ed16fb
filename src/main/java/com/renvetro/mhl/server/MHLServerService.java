package com.renvetro.mhl.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.renvetro.kmc.tools.ServiceUtils;
import com.renvetro.mhl.commlib.IMHLEventListener;
import com.renvetro.mhl.commlib.MHLHandler;
import com.renvetro.mhl.commlib.internal.ConnectionException;
import com.renvetro.mhl.server.sessions.BluetoothSessionListener;
import com.renvetro.mhl.server.sessions.TcpIpSessionListener;
import com.renvetro.mhl.commlib.tools.SyncObject;

import java.util.Map;

/**
 * MHL server service.<br>
 * It enables to send/receive via the network.
 */
public abstract class MHLServerService extends Service {
  private static final String TAG = MHLServerService.class.getSimpleName();
  private static final String BASE_URI = new StringBuilder(
      MHLServerService.class.getCanonicalName()).append(".").toString();

  private static final String REQ_STOP = new StringBuilder(BASE_URI).append("REQ_STOP").toString();
  private static final String REQ_RESTART =
      new StringBuilder(BASE_URI).append("REQ_RESTART").toString();

  private PowerManager.WakeLock _wakeLock = null;

  private int _bindCounter = 0;

  private final Handler _asyncHandler = new Handler();
  private final MHLWrapper _mhlWrapper = new MHLWrapper();
  private final SyncObject<IMHLEventListener> _clientListener = new SyncObject<IMHLEventListener>();
  // When restart MHL, these values are used.
  private boolean _isBluetooth = true;
  private String _serviceName = null;
  private String _uuid = null;
  private int _portNum = -1;

  // Listener for internal MHL.
  private final IMHLEventListener _mhlEventListener = new IMHLEventListener() {
    @Override
    public void onConnected(MHLHandler sender, Map<String, Object> properties) {
      IMHLEventListener proxy = _clientListener.get();
      if (proxy != null) {
        proxy.onConnected(sender, properties);
      }

    }


    @Override
    public void onDisconnected(MHLHandler sender) {
      IMHLEventListener proxy = _clientListener.get();
      if (proxy != null) {
        proxy.onDisconnected(sender);
        // try to restart
        _asyncHandler.post(_restartRunner);
      }
    }


    @Override
    public void onMessageReceived(MHLHandler sender, byte[] message) {
      IMHLEventListener proxy = _clientListener.get();
      if (proxy != null) {
        proxy.onMessageReceived(sender, message);
      }
    }


    @Override
    public void onError(MHLHandler sender, Exception ex) {
      IMHLEventListener proxy = _clientListener.get();
      if (proxy != null) {
        proxy.onError(sender, ex);

        if (ex instanceof ConnectionException) {
          _asyncHandler.post(_stopSelfRunner);
        }
      }
    }
  };

  // For restarting MHL previous connection method.
  private final Runnable _restartRunner = new Runnable() {

    @Override
    public void run() {
      boolean isRestart = isRestart();
      if (!isRestart) {
        stopSelf();
      } else {
        if (_isBluetooth) {
          startListening(_serviceName, _uuid, _clientListener.get());
        } else {
          startListening(_portNum, _clientListener.get());
        }
      }
    }
  };

  private final Runnable _stopSelfRunner = new Runnable() {
    @Override
    public void run() {
      stopSelf();
    }
  };


  /**
   * Static method to start service.
   * 
   * @param context App context.
   * @param serviceClass Service class.
   * @return Requesting result.<br>
   *         If service is restated, init Intent again. It's return true.<br>
   *         for Input parameter is null, return false.
   */
  public static boolean startService(final Context context, final Class<? extends Service> serviceClass) {
    if (context == null || serviceClass == null) {
      return false;
    } else {
      final Intent intent = new Intent(context, serviceClass);
      final boolean isStarted = ServiceUtils.isStartedService(context, serviceClass);
      if (isStarted) {
        intent.setAction(REQ_RESTART);
      }

      context.startService(intent);

      return true;
    }
  }


  /**
   * Static method for end the service.
   * 
   * @param context Application context.
   * @param serviceClass Derived service class.
   */
  public static void stopService(final Context context, final Class<? extends Service> serviceClass) {
    if (context == null || serviceClass == null) {
      return;
    } else if (ServiceUtils.isStartedService(context, serviceClass)) {
      final Intent intent = new Intent(context, serviceClass);
      intent.setAction(REQ_STOP);
      context.startService(intent);
    }
  }


  /*
   * (non-Javadoc)
   * 
   * @see android.app.Service#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();

    _wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK, TAG);
    _wakeLock.acquire();

    _bindCounter = 0;

    _isBluetooth = true;
    _serviceName = null;
    _uuid = null;
    _portNum = -1;
  }


  /*
   * (non-Javadoc)
   * 
   * @see android.app.Service#onDestroy()
   */
  @Override
  public void onDestroy() {
    super.onDestroy();

    _asyncHandler.removeCallbacks(_stopSelfRunner);

    if (_wakeLock != null) {
      _wakeLock.release();
      _wakeLock = null;
    }

    _mhlWrapper.stop();

    _asyncHandler.removeCallbacks(_stopSelfRunner);
    _asyncHandler.removeCallbacks(_restartRunner);
  }


  /*
   * (non-Javadoc)
   * 
   * @see android.app.Service#onBind(android.content.Intent)
   */
  @Override
  public IBinder onBind(Intent intent) {
    _bindCounter++;
    return null;
  }


  /*
   * (non-Javadoc)
   * 
   * @see android.app.Service#onRebind(android.content.Intent)
   */
  @Override
  public void onRebind(Intent intent) {
    super.onRebind(intent);
    _bindCounter++;
  }


  /*
   * (non-Javadoc)
   * 
   * @see android.app.Service#onUnbind(android.content.Intent)
   */
  @Override
  public boolean onUnbind(Intent intent) {
    if (_bindCounter <= 0) {
      throw new IllegalStateException();
    }

    _bindCounter--;
    if (_bindCounter <= 0 && !_mhlWrapper.isAlive()) {
      // try to stop myself.
      stopSelf();
    }

    return true;
  }


  /*
   * (non-Javadoc)
   * 
   * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      if (!TextUtils.isEmpty(action)) {
        if (REQ_RESTART.equals(action)) {
          IMHLEventListener proxy = _clientListener.get();
          if (proxy != null) {
            if (_isBluetooth) {
              startListening(_serviceName, _uuid, proxy);
            } else {
              startListening(_portNum, proxy);
            }
          }
        } else if (REQ_STOP.equals(action)) {
          // service should be stop natural.
          stopListening();

          if (!isBinded()) {
            stopSelf();
          }
        }
      }
    }

    return Service.START_STICKY;
  }


  /**
   * Start accepting client connection via Bluetooth.
   * 
   * @param serviceName MHL service name.
   * @param uuid MHL connection UUID.
   * @param listener Listener for MHL events.
   * @return Result of the requesting as return value.
   */
  protected boolean startListening(final String serviceName, final String uuid,
      final IMHLEventListener listener) {
    if (TextUtils.isEmpty(serviceName) || TextUtils.isEmpty(uuid) || listener == null
        || _mhlWrapper.isAlive()) {
      return false;
    }

    _clientListener.set(listener);
    _mhlWrapper.initialize(new BluetoothSessionListener(serviceName, uuid), _mhlEventListener);
    boolean result = _mhlWrapper.start();

    if (result) {
      _isBluetooth = true;

      _serviceName = serviceName;
      _uuid = uuid;
    }

    return result;
  }


  /**
   * Start accepting client connection via socket.
   * 
   * @param port The socket port number.
   * @param listener Listener for MHL events.
   * @return Result of the requesting as return value.
   */
  protected boolean startListening(final int port, final IMHLEventListener listener) {
    if (listener == null || _mhlWrapper.isAlive()) {
      return false;
    }

    _clientListener.set(listener);
    _mhlWrapper.initialize(new TcpIpSessionListener(port), _mhlEventListener);
    boolean result = _mhlWrapper.start();

    if (result) {
      _isBluetooth = false;

      _portNum = port;
    }

    return result;
  }


  /**
   * Stop working MHL.
   */
  protected void stopListening() {
    if (_mhlWrapper.isAlive()) {
      _mhlWrapper.stop();
    }
  }


  /**
   * Send message to client.
   * 
   * @param message Sending message.
   * @return If result is successful, return true.
   */
  protected boolean sendMessage(byte[] message) {
    return message == null ? false : _mhlWrapper.isConnected() ? _mhlWrapper.send(message) : false;
  }


  /**
   * Is MHL connected.
   * 
   * @return true if communication is established.
   */
  protected boolean isConnected() {
    return _mhlWrapper.isConnected();
  }


  /**
   * Is this service bounded.
   * 
   * @return true if bounded at more a point.
   */
  protected boolean isBinded() {
    return _bindCounter != 0;
  }


  /**
   * Cancel sending message.
   */
  protected void cancelMessages() {
    if (_mhlWrapper.isConnected()) {
      _mhlWrapper.cancel();
    }
  }


  /**
   * Get running status of MHL.
   * 
   * @return If MHL is running return true.
   */
  protected boolean isRunning() {
    return _wakeLock != null;
  }


  /**
   * If lost a connection, ask to restart MHL.
   * 
   * @return Return true to continue running MHL process, otherwise stop.
   */
  public abstract boolean isRestart();
}
