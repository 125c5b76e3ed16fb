/*
 * Contract constants for the moods provider: authority, content URI ending in /moods, MIME types,
 * and per-song column names. The columns cover file metadata, SABI_START and SABI_DURATION (which
 * the comments describe as the chorus position and its length), and two mood ids, a summary one
 * and a detailed one. _ID comes from BaseColumns.
 */
package com.renvetro.kmc.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class MoodsColumns implements BaseColumns {
	/** 認証に利用するID */
	public static final String AUTHRITY = "com.renvetro.kmc.provider.moodsprovider";

	/** URI */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHRITY
			+ "/moods");

	/** 複数行取得のときのMIMEタイプ */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.renvetro.kmc.moods";

    /** 一行取得のときのMIMEタイプ */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.renvetro.kmc.moods";

    // key項目
    public static final String SONG_ID 		= "SONG_ID";		// 歌のID
    /**
     * PATH, FILE_SIZE and DATE_UPDATED describe the audio file, beside the song's display columns.
     */
    public static final String PATH 		= "PATH";			// 曲のパス
    public static final String TITLE 		= "TITLE";			// 曲名
    public static final String ARTIST 		= "ARTIST";			// アーティスト
    public static final String ALBUM 		= "ALBUM";			// アルバム
    public static final String DURATION 	= "DURATION";		// 再生時間
    public static final String FILE_SIZE 	= "FILE_SIZE";		// ファイルサイズ
    public static final String DATE_UPDATED	= "DATE_UPDATED";	// 最終更新日時
    public static final String TRACK 		= "TRACK";			// トラック
    public static final String ALBUM_ID  	= "ALBUM_ID";		// アルバムID
    /**
     * The column comments give only position and length; the units are not defined here.
     */
    public static final String SABI_START 	= "SABI_START";		// サビ位置
    public static final String SABI_DURATION = "SABI_DURATION";	// サビ区間の長さ
    /**
     * Each row carries both a summary mood id and a detailed mood id, so one song can be filtered
     * at either level.
     */
    public static final String SUMMARY_MOOD_ID  = "SUMMARY_MOOD_ID";	// 大分類のムードID
    public static final String DETAIL_MOOD_ID  = "DETAIL_MOOD_ID";		// 詳細なムードID
}
