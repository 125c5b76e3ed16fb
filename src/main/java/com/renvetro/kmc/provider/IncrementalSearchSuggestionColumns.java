/*
 * Defines the authority that IncrementalSuggestionProvider's UriMatcher keys on, so suggestion
 * requests must use it, along with the suggestions content URI and MIME types.
 */
package com.renvetro.kmc.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class IncrementalSearchSuggestionColumns implements BaseColumns {
	/** 認証に利用するID */
	public static final String AUTHORITY = "com.renvetro.kmc.provider.IncrementalSearchSuggestion";

	/** URI */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/suggestions");

	/** 複数行取得のときのMIMEタイプ */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.renvetro.kmc.suggestion";

	/** 一行取得のときのMIMEタイプ */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.renvetro.kmc.suggestion";
}
