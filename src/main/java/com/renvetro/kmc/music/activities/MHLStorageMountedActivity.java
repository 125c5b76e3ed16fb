/*
 * Waits for external storage to be mounted, then returns to the screen that launched it and
 * finishes. On each resume it returns at once if storage is already mounted. Otherwise it
 * registers a receiver for media-scanner-finished broadcasts and returns when the scanned path is
 * the external storage directory or the broadcast has no path. The receiver lives only from resume
 * to pause.
 */
package com.renvetro.kmc.music.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import com.renvetro.kmc.AppVersion;
import com.renvetro.kmc.R;
import com.renvetro.kmc.activities.tools.MHLActivity;

public class MHLStorageMountedActivity extends MHLActivity {
	private BroadcastReceiver _receiver = null;
	/**
	 * A code for the screen to return to, read from an intent extra; -1 when absent, and that maps
	 * to no screen.
	 */
	private int _sourceActivity = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mhl_screen_mounted);
        final Intent intent = getIntent();
        if(intent != null) {
            _sourceActivity = intent.getIntExtra("com.renvetro.kmc.SOURCE_ACVITIVY", -1);
            TextView textVersion = (TextView) findViewById(R.id.no_operation_app_version);
            String version = getString(R.string.version) + " " + AppVersion.getDispVersionString();
            textVersion.setText(version);
        }
	}

	
	@Override
	protected void onResume() {
		super.onResume();
				
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            returnActivity(_sourceActivity);
        } else {
            // メディア接続の通知が来るまで待つ
            _receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if(action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                        // The file-scheme filter below means matching broadcasts carry a data URI,
                        // so getData() is present here.
                        String path = intent.getData().getPath();
                        String target = Environment.getExternalStorageDirectory().toString();
                        if(path == null || path.equals(target)) {
                            returnActivity(_sourceActivity);
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            // An IntentFilter without a scheme matches only intents that have no data. Without
            // this line, the scanner's file URIs would never be delivered.
            filter.addDataScheme("file");
            registerReceiver(_receiver, filter);
            updateView();
        }
	}

	@Override
	protected void onPause() {
        super.onPause();
        if(_receiver != null) {
            unregisterReceiver(_receiver);
            _receiver = null;
        }
	}

    @Override
    public void onRunningStateChanged(boolean running) {
    }
    
    private void returnActivity(int sourceActivity) {
        Intent intent = null;
        // Only codes 0, 2 and 3 open a screen; any other code, including -1 and 1, just finishes.
        switch(sourceActivity) {
        case 0: // 曲一覧
            intent = new Intent(this, MHLMusicTabListActivity.class);
            break;
        case 2: // 再生画面
            intent = new Intent(this, MHLPlayControlActivity.class);
            break;
        case 3: // 再生中リスト
            intent = new Intent(this, MHLPlayingListActivity.class);
            break;
        default:
            break;
        }
        if(intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Runs on every path, so this screen never stays in the back stack once it returns.
        finish();
    }

}
