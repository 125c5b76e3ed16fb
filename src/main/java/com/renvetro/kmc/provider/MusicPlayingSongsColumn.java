package com.renvetro.kmc.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/** Columns of the playing songs (queue) database. */
public class MusicPlayingSongsColumn implements BaseColumns {
    /** Authority part of this provider's URI */
    public static final String AUTHORITY = "com.renvetro.kmc.provider.MusicPlayingSongs";
    /** 再生中曲テーブルのContentURI */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/musicplayingsongs");
    /** 再生中曲カラムのMime-typeのマルチレコード用の文字列 */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.renvetro.kmc.provider.musicplayingsongs";
    /** 【テーブルカラム】曲ID */
    public static final String AUDIO_ID = "audio_id";
}
