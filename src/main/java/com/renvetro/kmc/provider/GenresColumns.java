/*
 * Constants shared by GenresProvider and its callers: the authority that its UriMatcher matches,
 * the content URI ending in /genres, the MIME types returned by getType, and the names of the
 * columns created in the genres table.
 */
package com.renvetro.kmc.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class GenresColumns implements BaseColumns {
	/** 認証に利用するID */
	public static final String AUTHRITY = "com.renvetro.kmc.provider.genresprovider";

	/** URI */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHRITY
			+ "/genres");

	/** 複数行取得のときのMIMEタイプ */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.renvetro.kmc.genres";

    /** 一行取得のときのMIMEタイプ */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.renvetro.kmc.genres";

    // key項目
    public static final String GENRE_ID = "GENRE_ID";		// ジャンルID

    // 表示、ソート、垂れ流し項目
    public static final String GENRE_NAME = "GENRE_NAME";	// ジャンル名

    // 表示、ソート、垂れ流し項目
    public static final String ARTITST_COUNT = "ARTITST_COUNT";	// アーティストカウント
}
