/*
 * Builds the large home-screen player widget for each id passed to onUpdate. It binds track
 * up/down, play/pause, stop, four mood-select and share buttons to SongPlayerService actions, and
 * an app button to SplashActivity. setupWidget then picks one of three outcomes. If the service is
 * already running, it shows a waiting placeholder and sends ACTION_UPDATE to the service.
 * Otherwise it restores the saved SongPlayerStatus and shows either a not-started state with all
 * nine service buttons unbound, or the saved title, artist, time, artwork and play/pause icon.
 * Every call that passes the initial null checks ends in updateAppWidget from the finally block.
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
import com.renvetro.kmc.tools.StringUtils;

/**
 * AppWidgetProvider クラスを拡張したクラス<br />
 * Android 端末のホーム画面上に表示されるウィジェットを制御する。
 */
public class PlayerLSizeWidgetProvider extends AppWidgetProvider {

    /**
     * Log tag from the class's simple name, used only by the onUpdate trace below.
     */
    private static final String TAG = PlayerLSizeWidgetProvider.class.getSimpleName();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppLog.d(TAG, ">>>>>>>>>> onUpdate <<<<<<<<<<");

        // Each id gets its own RemoteViews built and pushed by setupWidget; an empty array updates
        // nothing.
        for (int widgetId : appWidgetIds) {
            setupWidget(context, appWidgetManager, widgetId);
        }
    }

    /**
     * ウィジェットのセットアップを行う。<br />
     * @param context       システムの実行コンテキスト
     * @param manager       AppWidgetManager クラス
     * @param widgetId      Appウィジェット ID
     */
    private void setupWidget(Context context, AppWidgetManager manager, int widgetId) {
        // 必須データのNullチェック
        if ((context == null) || (manager == null)) {
            // Returning before the try skips updateAppWidget, so the widget is left as it was.
            return;
        }
        String pkgName = context.getPackageName();
        if (pkgName == null) {
            return;
        }

        // A new RemoteViews for app_widget_l collects every change below; nothing reaches the
        // launcher until updateAppWidget in the finally block.
        RemoteViews views = new RemoteViews(pkgName, R.layout.app_widget_l);
        // Every return inside this block still runs the finally block, so each branch pushes its
        // views; an exception thrown here also triggers the update before it propagates.
        try {
            // バックグラウンド設定
            WidgetUtils.setBackground(context, views, true);

            // トラックアップアイコン
            WidgetUtils.setPendingServiceIntent(context, manager, SongPlayerService.class,
                    SongPlayerService.ACTION_TRACKUP, views, R.id.widget_track_up);

            // トラックダウンアイコン
            WidgetUtils.setPendingServiceIntent(context, manager, SongPlayerService.class,
                    SongPlayerService.ACTION_TRACKDOWN, views, R.id.widget_track_down);

            // 再生／一時停止アイコン
            WidgetUtils.setPendingServiceIntent(context, manager, SongPlayerService.class,
                    SongPlayerService.ACTION_PLAY_PAUSE, views, R.id.widget_play_pause);

            // 停止アイコン
            WidgetUtils.setPendingServiceIntent(context, manager, SongPlayerService.class,
                    SongPlayerService.ACTION_STOP, views, R.id.widget_stop);

            // 選曲(アコースティック)アイコン
            WidgetUtils.setPendingServiceIntent(context, manager, SongPlayerService.class,
                    SongPlayerService.ACTION_ACOUSTIC_MOOD_SELECT, views, R.id.widget_mood_acoustic);

            // 選曲(スタンダード)アイコン
            WidgetUtils.setPendingServiceIntent(context, manager, SongPlayerService.class,
                    SongPlayerService.ACTION_STANDARD_MOOD_SELECT, views, R.id.widget_mood_standard);

            // 選曲(スタイリッシュ)アイコン
            WidgetUtils.setPendingServiceIntent(context, manager, SongPlayerService.class,
                    SongPlayerService.ACTION_STYLISTIC_MOOD_SELECT, views, R.id.widget_mood_stylistic);

            // 選曲(ハイエナジー)アイコン
            WidgetUtils.setPendingServiceIntent(context, manager, SongPlayerService.class,
                    SongPlayerService.ACTION_HIGHENERGY_MOOD_SELECT, views, R.id.widget_mood_highenergy);

            // シェアアイコン
            WidgetUtils.setPendingServiceIntent(context, manager, SongPlayerService.class,
                    SongPlayerService.ACTION_SHARE, views, R.id.widget_share);

            // アプリ起動アイコン
            WidgetUtils.setPendingActivityIntent(context, manager, SplashActivity.class,
                    Intent.ACTION_MAIN, false, views, R.id.widget_app_invoke);

            // サービスが起動済みかどうかを判定
            boolean isStarted = ServiceUtils.isStartedService(context, SongPlayerService.class);
            // When the service is already running, the saved status is not read at all; the widget
            // shows a waiting title, a blank artist and the invalid-time text, and the service is
            // asked for fresh data with ACTION_UPDATE.
            if (isStarted) {
                views.setTextViewText(R.id.widget_title, context.getString(R.string.playing_waiting));
                views.setTextViewText(R.id.widget_artist, "");
                views.setTextViewText(R.id.widget_timecode, context
                        .getString(R.string.invalid_time_format));

                // ウィジェット更新インテントの送信
                Intent refresh = new Intent(context, SongPlayerService.class);
                refresh.setAction(SongPlayerService.ACTION_UPDATE);
                // startService only queues the request, so the placeholder above is pushed by the
                // finally block right after this return.
                context.startService(refresh);
                return;
            }

            // ステータス情報を取得する
            SongPlayerStatus status = new SongPlayerStatus(context);
            // restore loads the last saved player state into this object, and the getters below
            // are read only after it.
            status.restore();

            // 楽曲情報の取得
            String title = status.getSongTitle();
            String artist = status.getArtist();
            long timecode = status.getTimeCode();
            long duration = status.getDuration();

            // タイトルがnullの場合は有効なステータスが復元できなかったとして判定
            if (title == null) {
                // Only the title decides this case; artist, timecode and duration are ignored when
                // it is null.
                views.setTextViewText(R.id.widget_title, context
                        .getString(R.string.widget_not_started));
                views.setTextViewText(R.id.widget_artist, "");
                views.setTextViewText(R.id.widget_timecode, context
                        .getString(R.string.invalid_time_format));

                // 各ボタンアイコンはアプリ起動ボタン以外は無効とする
                WidgetUtils.setPendingServiceIntent(context, manager, SongPlayerService.class, null,
                        views, R.id.widget_track_up);
                // A null action rebinds the button to one shared empty intent with no component,
                // so taps no longer reach the service.
                WidgetUtils.setPendingServiceIntent(context, manager, SongPlayerService.class, null,
                        views, R.id.widget_track_down);
                WidgetUtils.setPendingServiceIntent(context, manager, SongPlayerService.class, null,
                        views, R.id.widget_play_pause);
                WidgetUtils.setPendingServiceIntent(context, manager, SongPlayerService.class, null,
                        views, R.id.widget_stop);
                WidgetUtils.setPendingServiceIntent(context, manager, SongPlayerService.class, null,
                        views, R.id.widget_mood_acoustic);
                WidgetUtils.setPendingServiceIntent(context, manager, SongPlayerService.class, null,
                        views, R.id.widget_mood_standard);
                WidgetUtils.setPendingServiceIntent(context, manager, SongPlayerService.class, null,
                        views, R.id.widget_mood_stylistic);
                WidgetUtils.setPendingServiceIntent(context, manager, SongPlayerService.class, null,
                        views, R.id.widget_mood_highenergy);
                WidgetUtils.setPendingServiceIntent(context, manager, SongPlayerService.class, null,
                        views, R.id.widget_share);
                // The app button keeps its SplashActivity binding from above and is made visible,
                // so it is the one control that still does something.
                views.setViewVisibility(R.id.widget_app_invoke, View.VISIBLE);
                return;
            }

            // 楽曲情報および時間の表示
            views.setTextViewText(R.id.widget_title, title);
            views.setTextViewText(R.id.widget_artist, artist);
            // Shows "<timecode> / <duration>", with each long value formatted by
            // StringUtils.formatTimeCode.
            views.setTextViewText(R.id.widget_timecode, StringUtils.formatTimeCode(timecode) + " / "
                    + StringUtils.formatTimeCode(duration));

            // アートワークの設定
            WidgetUtils.setArtworkImage(views, status.getArtwork());

            // プレイステータスを元に再生／一時停止アイコンを切り替える (1:再生中, 0:一時停止中)
            int playstatus = status.getPlayStatus();
            // Any status other than PLAY or PAUSE sets no image, so the button keeps the image the
            // layout gives it.
            if (playstatus == SongPlayerService.PLAY_STATUS_PLAY) {
                // While playing, the button shows the pause drawable, since a tap sends
                // ACTION_PLAY_PAUSE; the paused case below shows the play drawable.
                views.setInt(R.id.widget_play_pause, "setImageResource",
                        R.drawable.widget_button_pause);

            } else if (playstatus == SongPlayerService.PLAY_STATUS_PAUSE) {
                views.setInt(R.id.widget_play_pause, "setImageResource",
                        R.drawable.widget_button_play);
            }

        } finally {
            // ウィジェットの更新
            manager.updateAppWidget(widgetId, views);
        }
    }
}
