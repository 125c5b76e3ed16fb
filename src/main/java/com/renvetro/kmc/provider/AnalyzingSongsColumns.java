/*
 * Contract constants for the analyzing-songs provider: authority, content URI ending in /songs,
 * MIME types for list and single-row results, column names and the analysis status codes. _ID
 * comes from BaseColumns.
 */
package com.renvetro.kmc.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class AnalyzingSongsColumns implements BaseColumns {
	/** 認証に利用するID */
	public static final String AUTHRITY = "com.renvetro.kmc.provider.analyzingsongsprovider";

	/** URI */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHRITY
			+ "/songs");

	/** 複数行取得のときのMIMEタイプ */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.renvetro.kmc.songs";

    /** 一行取得のときのMIMEタイプ */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.renvetro.kmc.songs";

    // key項目
    public static final String SONG_ID 		= "SONG_ID";		// 歌のID
    /**
     * SONG_ID and PATH are grouped as the key columns that identify a song row.
     */
    public static final String PATH 		= "PATH";			// 曲のパス

    // 表示、ソート、垂れ流し項目
    public static final String TITLE 		= "TITLE";			// 曲名
    public static final String ARTIST 		= "ARTIST";			// アーティスト
    public static final String ALBUM 		= "ALBUM";			// アルバム
    public static final String GENRE 		= "GENRE";			// ジャンル
    public static final String DURATION 	= "DURATION";		// 再生時間
    public static final String TRACK 		= "TRACK";			// トラック
    public static final String ALBUM_ID  	= "ALBUM_ID";		// アルバムID

    // アーティスト解析ステータス項目
    public static final String STATUS 		= "STATUS";											// ステータス

    /**
     * Codes run from 0 to 3. Analyzing is 0, so a zero integer in this column means analyzing, not
     * unanalyzed.
     */
    public static final int STATUS_ANALYZING 			= 0;	// 0	解析中
    public static final int STATUS_UNANALYZED 			= 1;	// 1	未解析
    public static final int STATUS_ANALYZED 			= 2;	// 2	解析済み
    public static final int STATUS_FAILED 				= 3;	// 3	解析失敗
}
