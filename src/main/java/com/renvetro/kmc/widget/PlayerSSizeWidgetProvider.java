/*
 * Builds the small player widget. Track-up and play/pause buttons are bound to SongPlayerService
 * actions, an app button opens SplashActivity, and a single title line sits over the non-large
 * background. If the service is running, the widget shows a waiting title and sends ACTION_UPDATE.
 * Otherwise it restores SongPlayerStatus and shows either a not-started title with both service
 * buttons unbound, or the saved title with the matching play/pause icon. Artist, time and artwork
 * are not set at this size.
 */
package com.renvetro.kmc.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.renvetro.kmc.R;
import com.renvetro.kmc.activities.SplashActivity;
import com.renvetro.kmc.player.SongPlayerService;
import com.renvetro.kmc.player.SongPlayerStatus;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.ServiceUtils;

/**
 * AppWidgetProvider クラスを拡張したクラス<br />
 * Android 端末のホーム画面上に表示されるウィジェットを制御する。
 */
public class PlayerSSizeWidgetProvider extends AppWidgetProvider {

    private static final String TAG = PlayerSSizeWidgetProvider.class.getSimpleName();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppLog.d(TAG,  ">>>>>>>>>> onUpdate <<<<<<<<<<");

        // Unlike the other two providers, this one also checks appWidgetIds for null before
        // looping, so a null array returns quietly.
        if ((context == null) || (appWidgetManager == null) || (appWidgetIds == null)) {
            return;
        }
        for (int widgetId : appWidgetIds) {
            setupWidget(context, appWidgetManager, widgetId);
        }
    }

    /**
     * ウィジェットのセットアップを行う。<br />
     * @param context   システムの実行コンテキスト
     * @param manager   AppWidgetManager クラス
     * @param widgetId  Appウィジェット ID
     */
    private void setupWidget(Context context, AppWidgetManager manager, int widgetId) {
        // 必須データのNullチェック
        if ((context == null) || (manager == null)) {
            // Returning here, before the try, leaves this widget id without an update.
            return;
        }
        String pkgName = context.getPackageName();
        if (pkgName == null) {
            return;
        }

        RemoteViews views = null;

        // app_widget_s is used with the non-large background; only the title and three buttons are
        // set on it.
        views = new RemoteViews(pkgName, R.layout.app_widget_s);
        try {
            // バックグラウンド設定
            WidgetUtils.setBackground(context, views, false);

            // トラックアップアイコン
            WidgetUtils.setPendingServiceIntent(context, manager, SongPlayerService.class,
                    SongPlayerService.ACTION_TRACKUP, views, R.id.widget_track_up);

            // 再生／一時停止アイコン
            WidgetUtils.setPendingServiceIntent(context, manager, SongPlayerService.class,
                    SongPlayerService.ACTION_PLAY_PAUSE, views, R.id.widget_play_pause);

            // アプリ起動アイコン
            WidgetUtils.setPendingActivityIntent(context, manager, SplashActivity.class,
                    Intent.ACTION_MAIN, false, views, R.id.widget_app_invoke);

            // サービスが起動済みかどうかを判定
            boolean isStarted = ServiceUtils.isStartedService(context, SongPlayerService.class);
            // A running service means only the waiting title is shown and the saved status is not
            // restored; the service is asked for fresh data with ACTION_UPDATE.
            if (isStarted) {
                views.setTextViewText(R.id.widget_title, context.getString(R.string.playing_waiting));

                // ウィジェット更新インテントの送信
                Intent refresh = new Intent(context, SongPlayerService.class);
                refresh.setAction(SongPlayerService.ACTION_UPDATE);
                context.startService(refresh);
                // This return still passes through finally, which pushes the waiting title.
                return;
            }

            // ステータス情報を取得する
            SongPlayerStatus status = new SongPlayerStatus(context);
            // restore must come before getSongTitle, which reads the loaded state.
            status.restore();

            // 楽曲情報の取得
            String title = status.getSongTitle();

            // タイトルがnullの場合は有効なステータスが復元できなかったとして判定
            if (title == null) {
                // A null title means no valid saved state; both service buttons are then rebound
                // with a null action, which gives an empty intent with no target.
                views.setTextViewText(R.id.widget_title, context.getString(R.string.widget_not_started));

                // 各ボタンアイコンはアプリ起動ボタン以外は無効とする
                WidgetUtils.setPendingServiceIntent(context, manager, SongPlayerService.class, null,
                        views, R.id.widget_track_up);
                WidgetUtils.setPendingServiceIntent(context, manager, SongPlayerService.class, null,
                        views, R.id.widget_play_pause);
                // The SplashActivity binding from above stays, so launching the app is the only
                // action left.
                views.setViewVisibility(R.id.widget_app_invoke, View.VISIBLE);
                return;
            }

            // 楽曲情報の表示
            views.setTextViewText(R.id.widget_title, title);

            // プレイステータスを元に再生／一時停止アイコンを切り替える (1:再生中, 0:一時停止中)
            int playstatus = status.getPlayStatus();
            // A status that is neither PLAY nor PAUSE changes no image; playing shows the pause
            // drawable and paused shows the play drawable.
            if (playstatus == SongPlayerService.PLAY_STATUS_PLAY) {
                views.setInt(R.id.widget_play_pause, "setImageResource", R.drawable.widget_button_pause);

            } else if (playstatus == SongPlayerService.PLAY_STATUS_PAUSE) {
                views.setInt(R.id.widget_play_pause, "setImageResource", R.drawable.widget_button_play);
            }

        } finally {
            // ウィジェットの更新
            manager.updateAppWidget(widgetId, views);
        }
    }
}
