/*
 * Carries the shared MHL-mode behavior for one activity. On resume it leaves for the no-operation
 * screen when storage is shared, ends MHL mode when MHLEventServerService has not been started, or
 * else binds that service, registers the event and mount receivers, keeps the screen on and
 * records the last screen; pause undoes each of these. The service interface arrives later in
 * MHLServiceBinder, which installs the mouse callback and pushes the initial running state to the
 * detector. The size helpers convert sizes with DisplayUtils against the display size read at
 * construction.
 */
package com.renvetro.kmc.activities.tools;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.mhl.IEventService;
import com.renvetro.kmc.mhl.IMouseEventCallback;
import com.renvetro.kmc.mhl.MHLEventServerService;
import com.renvetro.kmc.music.activities.ActivityUtils;
import com.renvetro.kmc.music.activities.MHLMusicTabListActivity;
import com.renvetro.kmc.music.activities.MHLPlayControlActivity;
import com.renvetro.kmc.music.activities.MHLPlayingListActivity;
import com.renvetro.kmc.music.activities.MHLStorageMountedActivity;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.DisplayUtils;
import com.renvetro.kmc.tools.ServiceUtils;
import com.renvetro.kmc.views.MouseTracker;

public class MHLCommonActivity  {

    private static final String TAG = MHLActivity.class.getSimpleName();

    private final Activity _activity;
    private final IRunningStateDetectable _detector;
    /**
     * The display size is read once in the constructor, and every conversion below uses these
     * values.
     */
    private final int _displayWidth;
    private final int _displayHeight;
    /**
     * Passed to goToMHLNoOperation; 100 marks an activity that is none of the three known types.
     */
    private final int _activityType;
    private MHLEventReceiver _eventReceiver = null;
    private MHLMountReceiver _mountReceiver = null;
    private IEventService _serviceIf = null;
    private MouseTracker _mouseTracker = null;
    /**
     * True for MHLStorageMountedActivity, which skips the shared-storage check and the mount
     * receiver.
     */
    private boolean _isMountedScreen = false;
    private ServiceConnection _binder = null;

    /**
     * Forwards pointer events from the service to the MouseTracker found on resume. With no
     * tracker every event is dropped, and type codes other than the three handled are ignored.
     */
    private final IMouseEventCallback _mouseEventCallback = new IMouseEventCallback.Stub() {
        @Override
        public void update(int type, int x, int y, long downTime,
                long eventTime) throws RemoteException {
            if (_mouseTracker != null) {
                switch(type) {
                case 0: // down
                case 2: // move
                    _mouseTracker.setPoint(x, y);
                    break;
                
                case 1: // up
                    _mouseTracker.clear();
                    break;
                
                default:
                    break;
                }
            }
        }
    };
    
    public MHLCommonActivity(Activity activity, IRunningStateDetectable detector) {
        _activity = activity;
        _detector = detector;
        Pair<Integer, Integer> size = DisplayUtils.getDisplaySize(activity);
        _displayWidth = size.first;
        _displayHeight = size.second;
        if (activity instanceof MHLMusicTabListActivity) {
            _activityType = 0;
        } else if (activity instanceof MHLPlayControlActivity) {
            _activityType = 2;
        } else if (activity instanceof MHLPlayingListActivity) {
            _activityType = 3;
        } else {
            _activityType = 100;
            AppLog.d(TAG, "Illegal activity!");
        }
    }

    /**
     * サブクラス実装のoncreateを内包する.
     * @param savedInstanceState
     */
    public void onCreate(Bundle savedInstanceState) {
        // Clears connection state so a new instance starts with nothing bound or registered.
        _eventReceiver = null;
        _binder = null;
        _serviceIf = null;
        _isMountedScreen = (_activity instanceof MHLStorageMountedActivity);
    }

    public void onResume() {
        // The mounted screen stays in place while storage is shared; any other screen leaves
        // through goToMHLNoOperation and binds nothing, so the matching onPause has nothing to
        // undo except the screen-on flag.
        if ((!_isMountedScreen) && Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
            ActivityUtils.goToMHLNoOperation(_activity, _activityType);

        } else {
            // May be null when the layout has no mouse_tracker view.
            _mouseTracker = (MouseTracker)_activity.findViewById(R.id.mouse_tracker);
            if (_mouseTracker != null) {
                _mouseTracker.setOffset(0.0f);
            }
            // Binds only to a service that is already started; if it has stopped, MHL mode ends
            // and nothing is registered.
            boolean isExist = ServiceUtils.isStartedService(_activity, MHLEventServerService.class);
            if (!isExist) {
                // MHL the service is already finished.
                //   Back to the main screen.
                CommonActivityDispatcher.finishMHLMode(_activity);

            } else {
                _binder = new MHLServiceBinder();
                // setPackage limits the action intent to this app, since bindService rejects fully
                // implicit service intents on newer platforms.
                Intent intent = new Intent(IEventService.class.getName()).setPackage(_activity.getPackageName());
                _activity.bindService(intent, _binder, Context.BIND_AUTO_CREATE);

                IntentFilter filter = new IntentFilter();
                filter.addAction(MHLEventServerService.ACTION_MHL_CONNECTED);
                filter.addAction(MHLEventServerService.ACTION_HARD_KEY_EVENT);
                filter.addAction(MHLEventServerService.ACTION_RUNNING_STATE_EVENT);
                // The receiver gets the same detector, so running-state broadcasts reach the same
                // listener as the service connection path.
                _eventReceiver = new MHLEventReceiver(_activity, _detector);
                _activity.registerReceiver(_eventReceiver, filter);

                if (!_isMountedScreen) {
                    IntentFilter filter1 = new IntentFilter();
                    filter1.addAction(Intent.ACTION_MEDIA_SHARED);
                    filter1.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
                    filter1.addAction(Intent.ACTION_MEDIA_EJECT);
                    filter1.addAction(Intent.ACTION_MEDIA_REMOVED);
                    // Needed because media broadcasts carry a file URI, and a filter with no
                    // scheme would not match them.
                    filter1.addDataScheme("file");
                    _mountReceiver = new MHLMountReceiver(_activity);
                    _activity.registerReceiver(_mountReceiver, filter1);
                }

                // Kept on while resumed; onPause clears it on every path.
                _activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // 最後に表示した画面の種別を保持
                int screen = PreferenceUtilities.MHL_SCREEN_PLAY_CONTROL;
                // Every screen other than MHLMusicTabListActivity, including
                // MHLPlayingListActivity, is stored as play control.
                if(_activity instanceof MHLMusicTabListActivity) {
                    screen = PreferenceUtilities.MHL_SCREEN_BROWSING;
                }
                PreferenceUtilities.setMhlLastScreen(_activity, screen);

            }
        }
    }

    public void onPause() {
        // Each registration is undone only if it was made, and its field is then cleared, so a
        // pause after a resume that returned early, or a repeated pause, does not unregister or
        // unbind twice, which would throw.
        if (_eventReceiver != null) {
            _activity.unregisterReceiver(_eventReceiver);
            _eventReceiver = null;
        }
        if (_mountReceiver != null) {
            _activity.unregisterReceiver(_mountReceiver);
            _mountReceiver = null;
        }
        if (_binder != null) {
            _activity.unbindService(_binder);
            _binder = null;
        }
        _activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected IEventService getServiceIf() {
        return _serviceIf;
    }

    /** 
     * UIに変更点があるかチェックするためのメソッド.<br>
     */
    protected void updateView() {
        // Does nothing until connected; a remote failure is logged and the detector is not called.
        if (_serviceIf != null) {
            try {
                boolean isRunning = _serviceIf.getRunningState();
                _detector.onRunningStateChanged(isRunning);
            } catch(RemoteException e) {
                AppLog.e(TAG, e.getMessage());
            }
        }
    }

    /** 
     * DubタイプからPixelsタイプに変換して、Linear Layoutのサイズを変更.
     * @param ids 変更対象ID
     * @param params Dubタイプのサイズ
     */
    protected void adjustLinearSize(int[] ids, int[][] params) {
        LinearLayout.LayoutParams prevParam = null;
        // ids and params are walked together, so params needs at least as many entries as ids.
        for (int index = 0; index < ids.length; index++) {
            View view = _activity.findViewById(ids[index]);
            // A null entry keeps prevParam from the last non-null entry, so that same LayoutParams
            // object is set on this view too; a null first entry leaves the view untouched.
            if (params[index] != null) {
                int w = params[index][0];
                int h = params[index][1];
                // Only positive sizes are converted; zero and negative values such as MATCH_PARENT
                // (-1) and WRAP_CONTENT (-2) pass through unchanged.
                if (w > 0) {
                    w = DisplayUtils.getMeasuredHorizontalSize(w, _displayWidth);
                }
                if (h > 0) {
                    h = DisplayUtils.getMeasuredVerticalSize(h, _displayHeight);
                }
                // The cast requires the view to sit in a LinearLayout, and the view must exist or
                // this throws.
                prevParam = (LinearLayout.LayoutParams)view.getLayoutParams();
                prevParam.width = w;
                prevParam.height = h;
            }
            if (prevParam != null) {
                view.setLayoutParams(prevParam);
            }
        }
    }

    /**
     * DubタイプからPixelsタイプに変換して、Frame Layoutのサイズを変更.
     * @param ids 変更対象ID
     * @param params Dubタイプのサイズ
     */
    protected void adjustFrameSize(int[] ids, int[][] params) {
        FrameLayout.LayoutParams prevParam = null;
        for (int index = 0; index < ids.length; index++) {
            View view = _activity.findViewById(ids[index]);
            // Same rules as adjustLinearSize, except that the view's LayoutParams must be
            // FrameLayout ones.
            if (params[index] != null) {
                int w = params[index][0];
                int h = params[index][1];
                if (w > 0) {
                    w = DisplayUtils.getMeasuredHorizontalSize(w, _displayWidth);
                }
                if (h > 0) {
                    h = DisplayUtils.getMeasuredVerticalSize(h, _displayHeight);
                }
                prevParam = (FrameLayout.LayoutParams)view.getLayoutParams();
                prevParam.width = w;
                prevParam.height = h;
            }
            if (prevParam != null) {
                view.setLayoutParams(prevParam);
            }
        }
    }

    /**
     * DubタイプからPixelsタイプに変換して、TextViewのサイズを変更.
     * @param ids 変更対象ID
     * @param fontSizes Dubタイプのフォントサイズ
     */
    protected void adjustFontSize(int[] ids, int[] fontSizes) {
        for (int index = 0; index < ids.length; index++) {
            TextView text = (TextView)_activity.findViewById(ids[index]);
            // Font sizes scale with display height and are applied in raw pixels, so the user's
            // font scale is not applied.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.getMeasuredVerticalSize(fontSizes[index], _displayHeight));
        }
    }

    /** 
     * DubタイプからPixelsタイプに変換して、ViewのMarginサイズを変更.
     * @param ids 変更対象ID
     * @param margins Dubタイプのマージンサイズ
     */
    protected void adjustMargin(int[] ids, int[][] margins) {
        int[] prevMargin = null;
        for (int index = 0; index < ids.length; index++) {
            // A null entry reuses the previous margins; unlike the size methods, every value goes
            // through conversion, zero and negative values included.
            if (margins[index] != null) {
                prevMargin = margins[index];
            }
            if (prevMargin != null) {
                View view = _activity.findViewById(ids[index]);
                // Each view must sit in a LinearLayout, or the cast fails.
                LinearLayout.LayoutParams margin = (LinearLayout.LayoutParams)view.getLayoutParams();
                margin.setMargins(
                        DisplayUtils.getMeasuredHorizontalSize(prevMargin[0], _displayWidth),
                        DisplayUtils.getMeasuredVerticalSize(prevMargin[1], _displayHeight),
                        DisplayUtils.getMeasuredHorizontalSize(prevMargin[2], _displayWidth),
                        DisplayUtils.getMeasuredVerticalSize(prevMargin[3], _displayHeight));
                view.setLayoutParams(margin);
            }
        }
    }

    /** 
     * DubタイプからPixelsタイプへの変換処理（横サイズ）.
     * @param origin 変換対象のDubタイプのサイズ
     * @return 変換後のPixelsタイプのサイズ
     */
    protected int getMeasuredHorizontalSize(int origin) {
        return DisplayUtils.getMeasuredHorizontalSize(origin, _displayWidth);
    }

    /** 
     * DubタイプからPixelsタイプへの変換処理（縦サイズ）.
     * @param origin 変換対象のDubタイプのサイズ
     * @return 変換後のPixelsタイプのサイズ
     */
    protected int getMeasuredVerticalSize(int origin) {
        return DisplayUtils.getMeasuredVerticalSize(origin, _displayHeight);
    }

    /** 
     * MHLの再生状態を取得する.
     * 
     * @return true:再生中/false:停止中.
     */
    protected boolean isRunning() {
        boolean ret = false;
        if (_serviceIf != null) {
            try {
                ret = _serviceIf.getRunningState();
            }
            catch (RemoteException e) {
                AppLog.e(TAG, e.toString());
            }
        }
        return ret;
    }

    private class MHLServiceBinder implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            // The connection can complete after the activity has begun finishing; in that case the
            // interface is not stored and nothing is pushed.
            if (_activity.isFinishing()) {
                // Activity is already finished.
                return;
            }
            _serviceIf = IEventService.Stub.asInterface(binder);
            if (_serviceIf == null) {
                // asInterface returns null only for a null binder.
                throw new IllegalStateException();
            } else {
                try {
                    boolean isConnected = _serviceIf.isConnected();
                    // If the service no longer sees MHL attached, MHL mode ends instead of the
                    // callback being wired.
                    if (!isConnected) {
                        // MHL is already detached.
                    	//   Transfer to main screen.
                        CommonActivityDispatcher.finishMHLMode(_activity);

                    } else {
                        // Installs the pointer callback, then pulls the current running state once
                        // so the screen matches it before any broadcast arrives.
                        _serviceIf.setMouseEventCallback(_mouseEventCallback);
                        boolean isRunning = _serviceIf.getRunningState();
                        _detector.onRunningStateChanged(isRunning);
                    }
                } catch(RemoteException e) {
                    AppLog.e(TAG, e.getMessage());
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName component) {
        }
    }

}
