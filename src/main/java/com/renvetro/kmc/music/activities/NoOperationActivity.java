/*
 * Shows a waiting screen while external storage is not mounted, then sends the user back to the
 * screen that opened it once storage is available. onCreate keeps the caller's screen code from
 * the launching intent and shows the app version. onResume returns at once if storage is mounted.
 * Otherwise it switches between the no-operation and no-permission layouts according to the
 * WRITE_EXTERNAL_STORAGE grant, and registers a media-scanner receiver that triggers the return.
 * onRequestPermissionsResult only sets a flag, and the next onResume reads that flag. The receiver
 * lives from onResume to onPause, and the screen code survives recreation through instance state.
 */
package com.renvetro.kmc.music.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvetro.kmc.AppVersion;
import com.renvetro.kmc.R;
import com.renvetro.kmc.activities.PreferencesActivity;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.video.activities.VideoListPagerActivity;
import com.renvetro.kmc.video.activities.VideoMovOrderChangeActivity;
import com.renvetro.kmc.video.activities.VideoPlaybackActivity;

public class NoOperationActivity extends Activity {
    private static final String TAG = NoOperationActivity.class.getSimpleName();

    /**
     * Created while the activity is constructed; the receiver posts the return through it so
     * returnActivity runs after onReceive has finished.
     */
    private Handler _handler = new Handler();
    /**
     * Non-null only between registration in the unmounted branch of onResume and the matching
     * unregister in onPause.
     */
    private BroadcastReceiver _receiver = null;

    /**
     * ソースActivity.
     */
    private int _sourceActivity = SOURCE_ACTIVITY_NOT_SELECTED;
    /**
     * The default -1 matches no case in returnActivity, so a launch without the extra ends with a
     * plain finish() and no new screen.
     */
    private static final int SOURCE_ACTIVITY_NOT_SELECTED = -1;

    /**
     * ソースActivity保存.
     */
    private static final String SAVE_INSTANCE_SOURCE_ACTIVITY = "SAVE_INSTANCE_SOURCE_ACTIVITY";

    /**
     * requestPermission リクエストコード
     */
    private static final int REQUEST_STORAGE_PERMISSIONS = 1;
    
    /**
     * True only for the onResume that follows a permission result. It lets that resume show the
     * retry layout instead of asking again; the permission dialog pauses and resumes this
     * activity, so asking on every resume would reopen the dialog in a loop.
     */
    private boolean mIsRequestPermissionsResult = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        AppLog.d(TAG, "onCreate");

        // 基底クラスの onCreate を呼ぶ
        super.onCreate(savedInstanceState);

        // レイアウトの設定
        setContentView(R.layout.nooperation);

        final Intent intent = getIntent();
        if (intent != null) {
            // 連動元Activity情報の保持
            _sourceActivity = intent.getIntExtra("com.renvetro.kmc.SOURCE_ACVITIVY", SOURCE_ACTIVITY_NOT_SELECTED);
            // アプリバージョン表示
            final TextView text = (TextView)findViewById(R.id.no_operation_app_version);
            // Joins the localized label and the display version with a single space.
            final String appVersion = getString(R.string.version) + " " + AppVersion.getDispVersionString();
            text.setText(appVersion);
        }
    }

    @Override
    protected void onResume() {
        AppLog.d(TAG, "onResume");

        // 基底クラスの onResume を呼ぶ
        super.onResume();

        // SDカードマウントチェック
        final boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        // Storage is usable, so this branch returns at once without registering a receiver;
        // _receiver stays null and onPause skips the unregister.
        if (mounted) {
            // SDカードがマウントされているなら
            // 遷移元画面に戻る
            returnActivity(_sourceActivity);
        } else {
            // Permission存在チェック
            int checkResult;
            // Checked on every unmounted resume, so a grant made elsewhere (for example in system
            // settings) is picked up on return.
            checkResult = PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Permission state is checked on every resume and the layouts are switched to match it.
            if (checkResult != PermissionChecker.PERMISSION_GRANTED) {
                // 権限無し
                ((LinearLayout)findViewById(R.id.no_operation_layout)).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.no_permission_layout)).setVisibility(mIsRequestPermissionsResult
                    ? View.VISIBLE: View.GONE);
                // First resume without permission: ask through the system dialog, and let the
                // answer arrive through onRequestPermissionsResult and the following onResume.
                if (!mIsRequestPermissionsResult) {
                    // 権限要求ダイアログ表示
                    ActivityCompat.requestPermissions(NoOperationActivity.this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, REQUEST_STORAGE_PERMISSIONS);
                } else {
                    ((Button)findViewById(R.id.btnPermissionCheck)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 権限要求ダイアログ表示
                            ActivityCompat.requestPermissions(NoOperationActivity.this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, REQUEST_STORAGE_PERMISSIONS);
                        }
                    });
                }
            } else {
                ((LinearLayout)findViewById(R.id.no_operation_layout)).setVisibility(View.VISIBLE);
                ((LinearLayout)findViewById(R.id.no_permission_layout)).setVisibility(View.GONE);
            }
            // Cleared so that a later resume asks again, unless a new permission result arrives
            // first.
            mIsRequestPermissionsResult = false;
            // SDカード挿入またはマウント完了を通知するレシーバを設定する
            _receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The filter also requires a file-scheme URI, so only scanner completions for
                    // file paths reach this check.
                    if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                        final String path = intent.getData().getPath();
                        final String sd_card = Environment.getExternalStorageDirectory().toString();
                        // Only a scan of the storage root counts; for example a scan of the root
                        // path returns to the caller, while a scan of a subfolder of it is
                        // ignored.
                        if (path == null || path.equals(sd_card)) {
                            _handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 遷移元画面に戻る
                                    returnActivity(_sourceActivity);
                                    // レシーバは onPause で外す
                                }
                            });
                        }
                    }
                }
            };
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            // Media broadcasts carry a file: URI, and an IntentFilter with no data scheme does not
            // match intents that carry data.
            intentFilter.addDataScheme("file");
            registerReceiver(_receiver, intentFilter);
        }
    }

    /**
     * 遷移元アクティビティに復帰する.
     * @param sourceActivity ソースActivity
     */
    private void returnActivity(int sourceActivity) {
        Intent intent = null;
        // Maps the caller's screen code to its activity; for example, PlayingSongsListActivity
        // passes 3 to goToNoOperation, and 3 maps back to that class here.
        switch (sourceActivity) {

            case 2:
                intent = new Intent(this, PlayingSongActivity.class);
                break;

            case 3:
                intent = new Intent(this, PlayingSongsListActivity.class);
                break;

            case 0:
                intent = new Intent(this, MusicTabListActivity.class);
                break;

            case 4:
                intent = new Intent(this, PlaylistSongOrderSettingActivity.class);
                break;

            case 5:
                intent = new Intent(this, PreferencesActivity.class);
                break;

            case 1:
                intent = new Intent(this, AnalyzingActivity.class);
                break;

            case 6:
                intent = new Intent(this, VideoListPagerActivity.class);
                break;

            case 7:
                intent = new Intent(this, VideoPlaybackActivity.class);
                break;

            case 8:
                intent = new Intent(this, VideoMovOrderChangeActivity.class);
                break;

            default:
                intent = null;
                break;
        }

        if (intent != null) {
            // Copies every extra of this screen's launching intent onto the new intent, so the
            // returning screen gets back the parameters it originally held (such as its song id
            // list).
            startActivity(intent.putExtras(getIntent()));
        }
        // Runs for every code, so an unknown code simply closes this screen.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // 外部ストレージアクセス権限
        if (requestCode == REQUEST_STORAGE_PERMISSIONS) {
            // Only records that an answer came; the layout switch happens in the onResume that
            // follows.
            this.mIsRequestPermissionsResult = true;
        }
    }

    /**
     * インスタンス保存処理.
     * @param outState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // ソースActivity
            outState.putInt(SAVE_INSTANCE_SOURCE_ACTIVITY, _sourceActivity);
        }
    }

    /**
     * インスタンス回復処理.
     * @param savedInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // ソースActivity
            _sourceActivity = savedInstanceState.getInt(SAVE_INSTANCE_SOURCE_ACTIVITY, SOURCE_ACTIVITY_NOT_SELECTED);
        }
    }

    @Override
    protected void onPause() {
        AppLog.d(TAG, "onPause");

        // 基底クラスの onPause を呼ぶ
        super.onPause();

        // すでに登録済みのマウント完了を通知するレシーバを外す
        if (_receiver != null) {
            // Balances the registerReceiver in onResume; nulling the field lets the next unmounted
            // resume register a fresh receiver.
            unregisterReceiver(_receiver);
            _receiver = null;
        }
    }
}
