package com.renvetro.kmc.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 動画インクリメンタルサーチサジェストデータのカラム定義
 */
public class VideoIncrementalSearchSuggestionColumns implements BaseColumns {
    /**
     * The scheme part for this provider's URI
     */
    private static final String SCHEME = "content://";
    /** プロバイダのオーソリティ */
    public static final String AUTHORITY =
            "com.renvetro.kmc.provider.VideoIncrementalSearchSuggestion";
    /**
     * サジェスト一覧のURI
     */
    public static final Uri CONTENT_URI =
            Uri.parse(SCHEME + AUTHORITY + "/suggestions");
    /** サジェストのMime-typeのマルチレコード用の文字列 */
    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.renvetro.kmc.suggestion";
    /** サジェストのMime-typeのひとつのレコード用の文字列 */
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.renvetro.kmc.suggestion";
}
