/*
 * Reacts to system broadcasts about removable storage, the media scanner, audio output, Bluetooth
 * and locale, plus the app's own request messages, and turns them into preference updates and
 * alarm-scheduled work. Storage events first go through getPath and updateExtStorageInfo, so the
 * stored per-volume mount states follow each event. A finished scan then schedules the analyzer,
 * DAP output and playlist checker services and a scanner-finished broadcast through AlarmManager,
 * and unmount events cancel those same pending alarms. Boot, Bluetooth and locale events start or
 * stop the MHL event server, and an ACL disconnect of the remembered device clears it and requests
 * a disconnect.
 */
package com.renvetro.kmc.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.renvetro.kmc.Parameters;
import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.analyzer.SongAnalyzer;
import com.renvetro.kmc.dap.DapService;
import com.renvetro.kmc.dap.ShortNameTranslator;
import com.renvetro.kmc.extpath.SDMountChecker;
import com.renvetro.kmc.mhl.MHLEventServerService;
import com.renvetro.kmc.player.SongPlayerService;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.ServiceUtils;
import com.renvetro.kmc.video.services.PlaylistCheckerService;

import java.util.Date;
import java.util.Locale;

public class ServiceStarter extends BroadcastReceiver
{
    private static final String TAG = ServiceStarter.class.getSimpleName();
    /**
     * Milliseconds used by delayStartService and delaySendBroadcast when rounding the alarm time
     * to a whole second; see the trace at delayStartService.
     */
    private static final long SERVICE_START_DELAY_TIME = 2000;
 
    /**
     * Primary external storage path, read once at class load; updateExtStorageInfo ignores events
     * for exactly this path, so only other volumes get stored mount records.
     */
    private static final String EXTERNAL_STORAGE_PATH =
        Environment.getExternalStorageDirectory().toString();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // A mount only refreshes the stored mount state; services are not started here but when
        // the scanner finishes for the volume.
        if(action.equals(Intent.ACTION_MEDIA_MOUNTED)) 
        {
            String mountedPath = getPath(intent);
            if(!TextUtils.isEmpty(mountedPath))
            {
                AppLog.d(TAG, String.format(">>>>>>>>>> %s %s <<<<<<<<<<", action, mountedPath));

                // The result of the mount check, not the action itself, is what gets stored for
                // the path.
                boolean isMounted = SDMountChecker.isActuallyMounted(mountedPath);

                updateExtStorageInfo(context, mountedPath, isMounted);                
            }
        }
        else if(action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED) ||
                action.equals("com.renvetro.kmc.INFO_UPDATE_REQUEST_MSG"))
        {
            boolean startServices = true;
            String path = null;
                        
            // The app's own update request skips every path check, so startServices stays true and
            // all five steps run even when no volume changed.
            if(action.equals("com.renvetro.kmc.INFO_UPDATE_REQUEST_MSG"))
            {
                Toast.makeText(context, context.getString(R.string.toast_start_info_update), 
                    Toast.LENGTH_LONG).show();
            }
            else
            {
                path = getPath(intent);
                if(TextUtils.isEmpty(path))
                {
                    return;
                }

                AppLog.d(TAG, String.format(">>>>>>>>>> %s %s <<<<<<<<<<", action, path));

                boolean mounted = SDMountChecker.isActuallyMounted(path);
                updateExtStorageInfo(context, path, mounted);

                // Services start only for a path listed by getAllStoragePaths that the mount check
                // also reports as mounted; otherwise a finished scan just updates stored state.
                startServices = (isValidPath(context, path) && mounted);
            }

            if(startServices)
            {
                // The two flag updates are written synchronously, while the three services and the
                // scanner-finished broadcast are only scheduled here and run later from alarms.
                startGenreListUpdate(context);
                notifyMediaScanFinished(context);
                startBackgroundAnalyzeService(context);
                startDapFileOutputService(context);
                startVideoPlaylistCheckerService(context);
            }
        }
        else if(action.equals(Intent.ACTION_MEDIA_UNMOUNTED) ||
                action.equals(Intent.ACTION_MEDIA_EJECT) ||
                action.equals(Intent.ACTION_MEDIA_REMOVED) ||
                action.equals(Intent.ACTION_MEDIA_SHARED)
                )
        {
            String unmountedPath = getPath(intent);           
            if(TextUtils.isEmpty(unmountedPath))
            {
                return;
            }

            AppLog.d(TAG, String.format(">>>>>>>>>> %s %s <<<<<<<<<<", action, unmountedPath));

            // The action alone is not trusted: pending alarms are cancelled only for a known
            // storage path that the mount check reports as not mounted, so an eject that leaves
            // the volume mounted cancels nothing.
            boolean isMounted = SDMountChecker.isActuallyMounted(unmountedPath);

            updateExtStorageInfo(context, unmountedPath, isMounted);
            
            if(isValidPath(context, unmountedPath))
            {
                if(!isMounted)
                {
                    cancelServices(context);
                }
            }
        }
        else if(action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED))
        {
            String scannedPath = getPath(intent);
            if(TextUtils.isEmpty(scannedPath))
            {
                return;
            }
            
            AppLog.d(TAG, String.format(">>>>>>>>>> %s %s <<<<<<<<<<", action, scannedPath));

            // Only a listed storage path raises the scanning flag; notifyMediaScanFinished lowers
            // it again.
            if(isValidPath(context, scannedPath))
            {
                notifyMediaScanStarted(context);
            }
        }
        else if(action.equals("com.renvetro.kmc.ANALYZE_FINISH_MSG"))
        {
            AppLog.d(TAG, String.format(">>>>>>>>>> %s <<<<<<<<<<", action));
            
            // Runs after the analyzer reports completion; because delayStartService uses
            // FLAG_CANCEL_CURRENT, this replaces any DAP start still pending from the
            // scan-finished branch rather than adding a second one.
            startDapFileOutputService(context);
        }        
        else if(action.equals("android.media.AUDIO_BECOMING_NOISY"))
        {
            AppLog.d(TAG, String.format(">>>>>>>>>> %s <<<<<<<<<<", action));
            
            // Playback is stopped only when the player service is already running, see
            // forceStopPlayingSong.
            forceStopPlayingSong(context);
        }        
        else if(action.equals(Intent.ACTION_BOOT_COMPLETED))
        {
            AppLog.d(TAG, ">>>>>>>>>> ACTION_BOOT_COMPLETED <<<<<<<<<<");            

            MHLEventServerService.startService(context);
        }        
        else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
        {
            // Any state other than STATE_ON, including the turning-on and turning-off states,
            // stops the server, and the log labels all of them OFF.
            int newState = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
            if (newState == BluetoothAdapter.STATE_ON)
            {
                MHLEventServerService.startService(context);
            }
            else
            {
                MHLEventServerService.stopService(context);
            }
            AppLog.d(TAG, String.format(">>>>>>>>>> ACTION_STATE_CHANGED (%s) <<<<<<<<<<",
                (newState == BluetoothAdapter.STATE_ON ? "ON" : "OFF")));
        }
        else if(action.equals(Intent.ACTION_LOCALE_CHANGED))
        {
            Locale currentLocale = Locale.getDefault();
            // Locale.equals compares language, country and variant, so only exactly ja_JP starts
            // the server; plain ja or ja_JP with a variant stops it.
            if(Locale.JAPAN.equals(currentLocale))
            {
                //日本語環境識別
                MHLEventServerService.startService(context);
            }
            else
            {
                MHLEventServerService.stopService(context);
            }
            AppLog.d(TAG, String.format(">>>>>>>>>> ACTION_LOCALE_CHANGED (%s) <<<<<<<<<<",
                currentLocale.toString()));
        }        
        else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))
        {
            AppLog.d(TAG, String.format(">>>>>>>>>> ACTION_ACL_DISCONNECTED <<<<<<<<<<"));
            // Only a disconnect of the address remembered in preferences matters; with no stored
            // address or a different device, nothing happens.
            String connectedDeviceAddress = PreferenceUtilities.getMhlConnectedDeviceAddress(context);
            if(!TextUtils.isEmpty(connectedDeviceAddress))
            {
                BluetoothDevice disconnectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(disconnectedDevice != null)
                {
                    String disconnectedDeviceAddress = disconnectedDevice.getAddress();
                    if(!TextUtils.isEmpty(disconnectedDeviceAddress))
                    {
                        //接続しているデバイスだった
                        if(connectedDeviceAddress.equals(disconnectedDeviceAddress))
                        {
                            //キャッシュをクリアー
                            PreferenceUtilities.setMhlConnectedDeviceAddress(context, null);
                            // The stored address is cleared before the disconnect request, so a
                            // repeated ACL event for the same device finds no stored address and
                            // does nothing.
                            MHLEventServerService.requestDisconnect(context);
                        }
                    }
                }
            }
        }        
    }
    
    /**
     * Returns the path part of the intent's data URI, or null when the intent or its data is
     * missing; every caller checks for empty before use, which updateExtStorageInfo needs because
     * it calls equals on the path.
     */
    private String getPath(Intent intent)
    {
        String path = null;
        if (intent != null)
        {
            Uri uri = intent.getData();
            if (uri != null)
            {
                path = uri.getPath();
            }
        }
        return path;
    }

    /**
     * Keeps the stored list of secondary volumes and their mount states current. With no stored
     * list it stores this path alone. Otherwise it rewrites each stored record by index: the
     * record for this path gets isMounted and every other record is re-checked with the mount
     * check, so one event refreshes all volumes. A path not yet in the list is passed to
     * setExtStorageInfos alone, the same call used for the empty case.
     */
    private void updateExtStorageInfo(Context context, String path, boolean isMounted)
    {
        if(!path.equals(EXTERNAL_STORAGE_PATH))
        {
            PreferenceUtilities.ExtStorageInfo[] infos =
                PreferenceUtilities.getExtStorageInfos(context);
            if(infos == null || infos.length <= 0)
            {
                String[] paths = new String[]{ path };
                boolean[] mountstates = new boolean[]{ isMounted };
                PreferenceUtilities.setExtStorageInfos(context, paths, mountstates);
            }
            else
            {
                boolean found = false;
                
                for(int i = 0; i < infos.length; i++)
                {
                    boolean state = isMounted;
                    
                    PreferenceUtilities.ExtStorageInfo rec = infos[i];
                    if(path.equals(rec.getPath()))
                    {
                        found = true;
                    }
                    else
                    {
                        state = SDMountChecker.isActuallyMounted(rec.getPath());
                    }
                    
                    PreferenceUtilities.setExtStorageState(context, i, rec.getPath(), state);
                }

                if(!found)
                {
                    String[] paths = new String[]{ path };
                    boolean[] mountstates = new boolean[]{ isMounted };
                    PreferenceUtilities.setExtStorageInfos(context, paths, mountstates);
                }       
            }
        }
    }

    /**
     * Exact string match against the paths from getAllStoragePaths, so a trailing slash or other
     * spelling of the same directory counts as invalid; null gives false.
     */
    private boolean isValidPath(Context context, String path)
    {
        if(path != null)
        {
            String[] paths = SDMountChecker.getAllStoragePaths(context, null);
            for(String tmp : paths)
            {
                if(path.equals(tmp))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * START_OPT_ANALYZE_ALL when the background-analyzing preference is on, START_OPT_VACUUM when
     * it is off.
     */
    private void startBackgroundAnalyzeService(Context context)
    {
        Intent targetIntent = new Intent(context, SongAnalyzer.class);

        boolean isBackgroundMode = PreferenceUtilities.getBackgroundAnalyzing(context);

        if(isBackgroundMode)
        {
            targetIntent.putExtra("ANALYZE_OPTION", SongAnalyzer.START_OPT_ANALYZE_ALL);
        }
        else
        {
            targetIntent.putExtra("ANALYZE_OPTION", SongAnalyzer.START_OPT_VACUUM);
        }

        delayStartService(context, targetIntent);            
    }

    /**
     * Schedules the start through AlarmManager instead of starting now. Rounding example: at
     * 10,250 ms startTime is 10,251, its remainder 251 gives 2000 - 251 = 1749, so the alarm fires
     * at 12,000, a whole second about one to two seconds ahead. Request code 0 with
     * FLAG_CANCEL_CURRENT makes a later call for the same service class replace the earlier
     * pending one, even when only extras differ, while different service classes keep separate
     * alarms.
     */
    private void delayStartService(Context context, Intent intent)
    {
        AlarmManager alarmmgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarmmgr != null)
        {
            long startTime = new Date().getTime() + 1;
            startTime += (SERVICE_START_DELAY_TIME - (startTime % 1000));
            
            PendingIntent startIntent = PendingIntent.getService(
                context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            
            alarmmgr.set(AlarmManager.RTC_WAKEUP, startTime, startIntent);
        }
    }
    
    /**
     * Two gates: ShortNameTranslator.isAvailable must return true and the auto DAP output
     * preference must be on; otherwise nothing is scheduled.
     */
    private void startDapFileOutputService(Context context)
    {
        if (ShortNameTranslator.isAvailable(context))
        {
            boolean autoDapFileOutput = PreferenceUtilities.getAutoDapFileOutput(context);
            if(autoDapFileOutput)
            {
                Intent targetIntent = new Intent(context, DapService.class);
                
                delayStartService(context, targetIntent);
            }
        }
    }

    private void startVideoPlaylistCheckerService(Context context)
    {
        Intent targetIntent = new Intent(context, PlaylistCheckerService.class);

        delayStartService(context, targetIntent);
    }

    /**
     * Cancels the alarms set by delayStartService and delaySendBroadcast by rebuilding matching
     * intents; AlarmManager matches on action, data and component, not extras, so these cover the
     * scheduled analyzer, DAP, playlist checker and scanner-finished alarms whichever analyzer
     * option was used.
     */
    private void cancelServices(Context context)
    {
        AlarmManager alarmmgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarmmgr != null)
        {
            PendingIntent[] pendingIntents = new PendingIntent[]{
                PendingIntent.getService(context, 0, 
                    new Intent(context, SongAnalyzer.class).putExtra(
                    "ANALYZE_OPTION", SongAnalyzer.START_OPT_ANALYZE_ALL), 0),
                PendingIntent.getService(context, 0,
                    new Intent(context, SongAnalyzer.class).putExtra(
                    "ANALYZE_OPTION", SongAnalyzer.START_OPT_VACUUM), 0),
                PendingIntent.getService(context, 0, new Intent(context, DapService.class), 0),
                PendingIntent.getService(
                    context, 0, new Intent(context, PlaylistCheckerService.class), 0),
                PendingIntent.getBroadcast(
                    context, 0, new Intent("com.renvetro.kmc.MEDIA_SCANNER_FINISHED_MSG"), 0)
            };
            
            for(PendingIntent pendingIntent : pendingIntents)
            {
                alarmmgr.cancel(pendingIntent);
            }
        }
    }
    
    private void forceStopPlayingSong(Context context)
    {
        // Sending the force-stop option only to a running player avoids startService creating the
        // player just to stop it.
        if (ServiceUtils.isStartedService(context, SongPlayerService.class))
        {
            Intent intent = new Intent(context, SongPlayerService.class);
            intent.putExtra("PLAYER_OPTION", Parameters.PLAYER_OPTION_FORCE_STOP);
            context.startService(intent);
        }
    }
    

    /**
     * Only raises the genre-list update flag; GenresUpdate clears it after a run that is not
     * canceled.
     */
    private void startGenreListUpdate(Context context)
    {
        PreferenceUtilities.setGenreListUpdate(context, true);
    }
    
    private void notifyMediaScanStarted(Context context)
    {
        PreferenceUtilities.setMediaScannerStatus(context, true);
    }
    
    /**
     * Lowers the scanning flag now and sends MEDIA_SCANNER_FINISHED_MSG later through
     * delaySendBroadcast, so cancelServices can still withdraw that broadcast if the volume is
     * unmounted first.
     */
    private void notifyMediaScanFinished(Context context)
    {
        PreferenceUtilities.setMediaScannerStatus(context, false);
        
        Intent intent = new Intent("com.renvetro.kmc.MEDIA_SCANNER_FINISHED_MSG");
        delaySendBroadcast(context, intent);
    }
    
    /**
     * Same whole-second rounding as delayStartService but with a broadcast PendingIntent; with
     * request code 0 and FLAG_CANCEL_CURRENT, a second scan-finished event before the alarm fires
     * replaces the pending broadcast instead of queueing another.
     */
    private void delaySendBroadcast(Context context, Intent intent)
    {
        AlarmManager alarmmgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarmmgr != null)
        {
            long startTime = new Date().getTime() + 1;
            startTime += (SERVICE_START_DELAY_TIME - (startTime % 1000));
            
            PendingIntent startIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmmgr.set(AlarmManager.RTC_WAKEUP, startTime, startIntent);
        }
    }
}
