package com.renvetro.kmc.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;

/**
 * ウィジェットテンプレートの設定を行うUtilクラス<br />
 */
public class WidgetUtils {

    /**
     * ウィジェットボタン押下時にサービスへのインテント送信を行う設定を行う。<br />
     * @param context       システムの実行コンテキスト
     * @param manager       AppWidgetManager クラス
     * @param targetClass   送信対象のサービスクラス
     * @param action        インテントアクション<br />
     *                          空の場合はアクション・送信先を持たないインテントを設定する<br />
     * @param views         ウィジェットの View クラス
     * @param widgetId      ウィジェットID
     */
    public static void setPendingServiceIntent(Context context, AppWidgetManager manager,
            Class<?> targetClass, String action, RemoteViews views, int widgetId) {
        // 必須データのNullチェック
        if ((context == null) || (manager == null) || (targetClass == null) || (views == null)) {
            // On a null argument the button keeps whatever binding it already had in these views.
            return;
        }

        // インテントの生成
        Intent intent;
        // Null and "" both count as empty. The resulting intent has no action and no component, so
        // firing it starts nothing.
        if (TextUtils.isEmpty(action)) {
            // アクションが空の場合は空のインテントとする
            intent = new Intent();
        } else {
            intent = new Intent(action);
            intent.setClassName(context, targetClass.getName());
        }

        // 保留インテント
        PendingIntent pintent = PendingIntent.getService(context, 0, intent, 0);
        // Request code and flags are both 0. PendingIntents are matched by action and component,
        // not by extras, so each distinct action gets its own PendingIntent, and all empty intents
        // share one.
        views.setOnClickPendingIntent(widgetId, pintent);
    }

    /**
     * ウィジェットボタン押下時にアクティビティへのインテント送信を行う設定を行う。<br />
     * @param context       システムの実行コンテキスト
     * @param manager       AppWidgetManager クラス
     * @param targetClass   起動対象のActivityクラス
     * @param action        インテントアクション<br />
     *                          空の場合はアクション・送信先を持たないインテントを設定する<br />
     * @param isNewTask     新規タスクフラグ<br />
     *                          true の場合は FLAG_ACTIVITY_NEW_TASK フラグが付与される
     * @param views         ウィジェットの View クラス
     * @param widgetId      ウィジェットID
     */
    public static void setPendingActivityIntent(Context context, AppWidgetManager manager,
            Class<?> targetClass, String action, boolean isNewTask, RemoteViews views, int widgetId) {
        // 必須データのNullチェック
        if ((context == null) || (manager == null) || (targetClass == null) || (views == null)) {
            // On a null argument the button keeps whatever binding it already had in these views.
            return;
        }

        // インテントの生成
        Intent intent;
        if (TextUtils.isEmpty(action)) {
            // アクションが空の場合は空のインテントとする
            intent = new Intent();
        } else {
            intent = new Intent(action);
            intent.setClassName(context, targetClass.getName());
            // The flag is applied only together with an action. An empty intent never gets
            // FLAG_ACTIVITY_NEW_TASK, even when isNewTask is true.
            if (isNewTask) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }

        // 呼び出し元フラグの付与
        intent.putExtra("com.renvetro.kmc.IS_FROM_WIDGET", true);

        // 保留インテント
        PendingIntent pintent = PendingIntent.getActivity(context, 0, intent, 0);
        // The widget-origin extra is added even to an empty intent. With flags 0, an existing
        // matching PendingIntent is returned as is, and its extras are not replaced.
        views.setOnClickPendingIntent(widgetId, pintent);
    }

    /**
     * アートワーク画像の設定を行う。<br />
     * @param views     ウィジェットの View クラス
     * @param artwork   画像 Bitmap
     */
    public static void setArtworkImage(RemoteViews views, Bitmap artwork) {
        // A null bitmap falls back to the bundled no-image picture, so the artwork view always
        // gets an image.
        if (artwork == null) {
            views.setInt(R.id.widget_artwork, "setImageResource", R.drawable.sym_albumart_mid_noimage);

        } else {
            views.setBitmap(R.id.widget_artwork, "setImageBitmap", artwork);
        }
    }

    /**
     * バックグラウンドの表示設定を行う。<br />
     * @param context       システムの実行コンテキスト
     * @param views         ウィジェットの View クラス
     * @param isLSize       ラージサイズフラグ
     */
    public static void setBackground(Context context, RemoteViews views, boolean isLSize) {
        // The stored preference decides the opacity, so every widget size follows the same
        // setting.
        int type = PreferenceUtilities.getWidgetBackgroundType(context);
        setBackground(context, views, type, isLSize);
    }

    /**
     * バックグラウンドの表示設定を行う。<br />
     * @param context       システムの実行コンテキスト
     * @param views         ウィジェットの View クラス
     * @param type          バックグラウンドのタイプ<br />
     *                          0:100%, 1:70%, 2:50%
     * @param isLSize       ラージサイズフラグ
     */
    public static void setBackground(Context context, RemoteViews views, int type, boolean isLSize) {
        String pkgName = context.getPackageName();
        // Without a package name no resource URI can be built, so the background is left as the
        // layout has it.
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        // -1 marks "no match". A type other than 0, 1 or 2 sets no background at all.
        int resId = -1;
        switch (type) {
        case PreferenceUtilities.WIDGET_BACK_TYPE_100:
            // The L size has its own drawables. The M and S widgets both pass false and share the
            // sm ones.
            if (isLSize) {
                resId = R.drawable.sym_widg_base_l_100;
            } else {
                resId = R.drawable.sym_widg_base_sm_100;
            }
            break;

        case PreferenceUtilities.WIDGET_BACK_TYPE_70:
            if (isLSize) {
                resId = R.drawable.sym_widg_base_l_70;
            } else {
                resId = R.drawable.sym_widg_base_sm_70;
            }
            break;

        case PreferenceUtilities.WIDGET_BACK_TYPE_50:
            if (isLSize) {
                resId = R.drawable.sym_widg_base_l_50;
            } else {
                resId = R.drawable.sym_widg_base_sm_50;
            }
            break;

        default:
            break;
        }

        // リソースのURIで背景画像を設定する
        if (resId != -1) {
            Uri uri = Uri.parse("android.resource://" + pkgName + "/" + resId);
            if (uri != null) {
                views.setImageViewUri(R.id.widget_background, uri);
            }
        }
    }
}
