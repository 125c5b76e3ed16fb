/*
 * Computes child counts for music and video list rows by querying the media provider through
 * QueryUtils, and shows them in TextViews. setChildItemCntAsync tags the view with its cache key
 * and shows a cached count at once. Otherwise it queues the view behind a running fetch through
 * ChildItemCntPosting, or starts a ChildItemCntTask. If the executor rejects the task, it computes
 * the count on the calling thread. The get* methods return null when the provider gives no cursor
 * or their inputs are missing. The video counts share where-clause builders that add conditions
 * and their bind values in the same order.
 */
package com.renvetro.kmc.itemcount;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Pair;
import android.widget.TextView;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.provider.MoodsColumns;
import com.renvetro.kmc.tools.ListBuilder;
import com.renvetro.kmc.tools.QueryUtils;
import com.renvetro.kmc.tools.ResUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class ChildItemCntUtils {
	/** 子アイテム数の種別：アルバム数（ジャンル＞アーティスト＞アルバム） */
	public static final int CHILDITEMKIND_GenreArtistAlbums = 1;	
	/** 子アイテム数の種別：楽曲数（ジャンル＞アーティスト＞アルバム＞楽曲） */
	public static final int CHILDITEMKIND_GenreArtistAlbumSongs = 2;	
	/** 子アイテム数の種別：アルバム数（アーティスト＞アルバム） */
	public static final int CHILDITEMKIND_ArtistAlbums = 3;	
	/** 子アイテム数の種別：楽曲数（アーティスト＞アルバム＞楽曲） */
	public static final int CHILDITEMKIND_ArtistAlbumSongs = 4;	
	/** 子アイテム数の種別：楽曲数（プレイリスト＞楽曲） */
	public static final int CHILDITEMKIND_PlaylistSongs = 5;	
	/** 子アイテム数の種別：楽曲数（ムード＞楽曲） */
	public static final int CHILDITEMKIND_MoodSongs = 6;
	/** 子アイテム数の種別：アルバム数（＜unknown＞ジャンル＞アーティスト＞アルバム） */
	public static final int CHILDITEMKIND_UnknownGenreArtistAlbums = 7;
	/** 子アイテム数の種別：楽曲数（＜unknown＞ジャンル＞アーティスト＞アルバム＞楽曲） */
	public static final int CHILDITEMKIND_UnknownGenreAlbumSongs = 8;

	// ビデオ用
	/**  カテゴリー下のビデオアーティスト数 */
	public static final int TYPE_VIDEO_ARTISTS_NUM_UNDER_CATEGORY = 9;
	/** ビデオアーティスト下のアルバム(ビデオタイトル)数 */
	public static final int TYPE_VIDEO_ALBUMS_NUM_UNDER_ARTIST = 10;
	/** ビデオアルバム(ビデオタイトル)下のトラック数 */
	public static final int TYPE_VIDEO_TRACKS_NUM_UNDER_ALBUM = 11;
	/** ビデオプレイリスト下のトラック数 */
	public static final int TYPE_VIDEO_TRACKS_NUM_UNDER_PLAYLIST = 12;


	// targetView(このメンバーが指すViewに対してChildItemCntをセット)のタグに置くアイテムID
	public final static int TAG_CHILDITEMCNT_ID = R.string.tag_key_childitemcnt_id;

	/**
	 * アーティスト下のアルバム一覧
	 */
	public static Long getArtistAlbums(ContentResolver resolver, long artistId) {
		// Counts distinct album names. Rows are sorted by album, so equal names sit next to each
		// other, and a row is counted only when its name differs from the previous one. Example:
		// rows A, A, B give 2. A null album leaves prevAlbum null, so each null row is counted on
		// its own.
		Long  childItemCnt = null;
		Cursor cur = null;
		try {
			// 同じアルバムが複数件あるので、昇順ソートして同名のアルバムを重複して数えないようにする。
			cur = QueryUtils.queryWithId(resolver,
				QueryUtils.ArtistAlbumUriComposer, 
				artistId, 
				new String[] { "album" },
				null, 
			    null, 
				"album" + " ASC");
			// With no cursor the result stays null instead of 0.
			if (cur == null) {
			} else {
				long count = 0;
				String prevAlbum = null;
				int albumColIndex = cur.getColumnIndex("album");
				if (cur.moveToFirst()) {
					do {
						String album = cur.getString(albumColIndex);
						if ((prevAlbum == null)
								|| (!prevAlbum.equals(album))) {						
							count++;
							prevAlbum = album;
						}
					} while (cur.moveToNext());
				}
				childItemCnt = count;
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return childItemCnt;
	}

	/**
	 * アーティスト下の楽曲一覧
	 */
	public static Long getArtistAlbumSongs(ContentResolver resolver, long artistId, String[] queryArgs) {
		Long  childItemCnt = null;

		Cursor cur = null;
		try {
			// The selection has one placeholder, so queryArgs must supply exactly the album name.
			cur = QueryUtils.queryWithId(resolver, 
				QueryUtils.ArtistAlbumUriComposer,
				artistId, 				
				new String[] { "_id", "numsongs_by_artist" },
				"album== ?",
				queryArgs,
				"album" + " ASC");

			if (cur != null) {
				long count = 0;
				int trackColIndex = cur.getColumnIndex("numsongs_by_artist");
				if (cur.moveToFirst()) {
					do {
						// Adds up the per-row song counts instead of counting rows. Example: two
						// rows with 3 and 5 give 8.
						count += cur.getLong(trackColIndex);
					} while (cur.moveToNext());
				}
				childItemCnt = count;
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return childItemCnt;
	}

	/**
	 * 未定義ジャンル＞アーティスト＞アルバム一覧
	 */
	public static Long getUnknownGenreArtistAlbums(	Context context, 
														ContentResolver resolver, 
														long artistId,
														String[] queryArgs) {
		Long  childItemCnt = null;
		// queryArgs[0] must be the artist name; a missing array, an empty array or a null artist
		// gives null.
		if (queryArgs == null
			|| queryArgs.length <= 0) {
			return null;
		}
		String srcArtist = queryArgs[0];// artist
		if (srcArtist == null) {
			return null;
		}
		// 未定義ジャンルを条件とする検索文字列
		String unknown = PreferenceUtilities.getUnknownQueryString(context);
		// Without the unknown-genre condition from preferences there is nothing to filter on, so
		// the result is null.
		if (unknown == null) {
			return null;
		}
		Map<String, String> columnMap = new LinkedHashMap<String,String>();
		columnMap.put("artist", srcArtist);//artist突き合わせ
		Pair<String, String[]> fix = QueryUtils.makeSelection(columnMap);
		// The unmatched parentheses assume the provider wraps the whole selection in parentheses.
		// The text then reads (unknown) AND (artist match) GROUP BY (album), so each album is one
		// row.
		String where = new StringBuilder(unknown).append(") AND (")
												 .append(fix.first)
												 .append(") GROUP BY (")
												 .append("album")
												 .toString();

		Cursor cur = null;
		// アーティスト毎のアルバム検索
		try {
			cur = QueryUtils.queryWithoutId(resolver, 
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				null,
				where,
				fix.second,
				null);
			
			if (cur != null) {
				// getCount runs only when there is a first row, so an artist with no matching
				// albums gives null, not 0.
				if (cur.moveToFirst()) {
					childItemCnt = (long) cur.getCount();
				}
			}
			
		} finally {
			if (cur != null)
				cur.close();
		}	
		
		return childItemCnt;
	}

	/**
	 * 未定義ジャンル＞アーティスト＞アルバム＞楽曲一覧
	 */
	public static Long getUnknownGenreAlbumSongs(	Context context,
													ContentResolver resolver, 
													long albumId,
													String[] queryArgs) {
		Long  childItemCnt = null;

		// queryArgs must hold the artist at index 0 and the album at index 1; fewer entries, or a
		// null in either, gives null.
		if (queryArgs == null
			|| queryArgs.length < 2) {
			return null;
		}
		String srcArtist = queryArgs[0];// artist
		String srcAlbum = queryArgs[1];// album		
		if (srcArtist == null
			|| srcAlbum == null) {
			return null;
		}

		// 未定義ジャンルを条件とする検索文字列
		String unknown = PreferenceUtilities.getUnknownQueryString(context);
		if (unknown == null) {
			return null;
		}
		Cursor cur = null;
		try {
			Map<String, String> columnMap = new LinkedHashMap<String,String>();
			columnMap.put("artist", srcArtist);//artist突き合わせ
			columnMap.put("album", srcAlbum);//album突き合わせ
			Pair<String, String[]> fix = QueryUtils.makeSelection(columnMap);
			// Unlike the album count there is no GROUP BY, so every matching track is one row.
			String where = new StringBuilder(unknown).append(") AND (")
													 .append(fix.first)
													 .toString();
			
			cur = QueryUtils.queryWithoutId(resolver, 
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				null,
				where,
				fix.second,
				null);
			
			if (cur != null) {
				if (cur.moveToFirst()) {
					// As above, an empty result gives null rather than 0.
					childItemCnt = (long) cur.getCount();
				}
			}
			
		} finally {
			if (cur != null)
				cur.close();
		}		
		return childItemCnt;
	}

	/**
	 * ムード楽曲一覧
	 */
	public static Long getMoodSongs(ContentResolver resolver, String[] queryArgs){
		Long  childItemCnt = null;
    	Cursor cur = null;
    	try {
			// queryArgs supplies the single DETAIL_MOOD_ID value; each matching row in the moods
			// table is one song.
			cur =  QueryUtils.queryWithoutId(	resolver,
					MoodsColumns.CONTENT_URI,
					null, // projection 属性は指定なし 
					"DETAIL_MOOD_ID=?",
					queryArgs,
					null);
    		
    		if (cur != null) {
    			// getCount is taken without moveToFirst, so an empty mood gives 0.
    			childItemCnt = (long) cur.getCount();
    		}
    	} finally {
    		if (cur != null)
    			cur.close();
    	}
		return childItemCnt;    			
	}

	/**
	 * プレイリスト楽曲一覧
	 */
	public static Long getPlaylistSongs(ContentResolver resolver, long playlistId) {
		Long  childItemCnt = null;
    	Cursor cur = null;
		try {
    		// Counts the playlist's rows whose is_music is non-zero.
    		cur = QueryUtils.queryWithId(resolver,
    				QueryUtils.PlaylistUriComposer,
    				playlistId, 
    				null, // projection 属性は指定なし 
    				"is_music!= 0",
    				null,
    				null);
    		
    		if (cur != null) {
    			childItemCnt = (long) cur.getCount();
    		}
    	} finally {
    		if (cur != null)
    			cur.close();
    	}
		return childItemCnt;
	}

	/**
	 * ジャンル＞アーティスト＞アルバム＞楽曲一覧
	 */
	public static Long getGenreArtistAlbumSongs(ContentResolver resolver, long genreId, String[] queryArgs) {
		Long  childItemCnt = null;
    	Cursor cur = null;
    	// アーティストとアルバムで絞り込んで、曲数を調べる
    	try {
    		// queryArgs must hold the artist first and the album second, matching the order of the
    		// two placeholders.
    		cur = QueryUtils.queryWithId(resolver,
    				QueryUtils.GenreUriComposer,
    				genreId, 
    				null, // projection 属性は指定なし 
    				"artist=? AND album=? AND is_music!=0",
    				queryArgs,
    				null);
    		
    		if (cur != null) {
    			childItemCnt = (long)cur.getCount();
    		}
    	} finally {
    		if (cur != null)
    			cur.close();
    	}
		return childItemCnt;
	}

	/**
	 * ジャンル＞アーティスト＞アルバム一覧
	 */
	public static Long getGenreArtistAlbums(ContentResolver resolver, long genreId, String[] queryArgs) {
		Long  childItemCnt = null;
    	Cursor cur = null;
		
		// アーティストで絞り込み、アルバムごとにまとめてアルバム数を調べる
    	try {
    		// The selection closes the provider's parentheses early and adds GROUP BY album, so
    		// each album by the artist in this genre is one row and getCount gives the album
    		// count.
    		cur = QueryUtils.queryWithId(resolver,
    				QueryUtils.GenreUriComposer,
    				genreId, 
    				new String[] { "album_id" },
    				"artist = ? AND is_music!=0) GROUP BY (album",
    				queryArgs,
    				null);
    		
    		if (cur != null) {
    			childItemCnt = (long)cur.getCount();
    		}
    	} finally {
    		if (cur != null)
    			cur.close();
    	}
		return childItemCnt;
	}

	/**
	 * 指定 where 句で取得した内容を count メソッドにより件数を取得します。
	 * @param resolver
	 * @param where
	 * @param whereArgs
	 * @return 件数
	 */
	private static Long getVideoItemNum(ContentResolver resolver, String where, String[] whereArgs) {
		// Shared by the three where-clause video counts. It queries all external video and counts
		// the rows left after the caller's where clause, including any GROUP BY it appends.
		Long childItemCnt = null;
    	Cursor cur = null;
		
    	try {
    		cur = QueryUtils.queryWithoutId(
    				resolver,
    				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
    				null/* projection */, 
    				where,
    				whereArgs,
    				null/* sortOrder */);
    		
    		// No cursor gives null; an empty cursor gives 0 below.
    		if (cur == null) {
    			return null;
    		}
    	
    		if (!cur.moveToFirst()) {
    			childItemCnt = (long)0;// count not found
    		} else {
    			childItemCnt = (long)cur.getCount();
    		}
    		
    	} finally {
    		if (cur != null)
    			cur.close();
    	}
    	return childItemCnt;
	}

	/**
	 * 各種内部パラメータからクエリを組み立てます。
	 * @param context コンテキスト
	 * @param sb Where句に値を設定するビルダー
	 * @param value Where句の組み立てに使用する値を設定するリスト
	 * @param categoryName カテゴリー名
	 */
	private static void buildCategoryQuery(
		Context context, 
		StringBuilder sb,
		List<String> value, 
		String categoryName) {
		// When any argument is null nothing is appended, so the where text and bind values stay in
		// step.
		if (context == null || sb == null || value == null || categoryName == null) {
			return;
		}

		// Builders are chained on one StringBuilder; a non-empty builder already holds a
		// condition, so this one is joined with AND.
		if (sb.length() > 0) {
			// 既存要素があるので、ANDを追加
			sb.append(" AND ");
		}

		// The localized default category label stands for "no category" and maps to IS NULL with
		// no bind value; any other name adds a placeholder and its value in the same order.
		if (categoryName.equals(ResUtils.getString(context, R.string.default_dap_category_name))) {
			// (ビデオ)カテゴリー無
			sb.append("category").append(" IS NULL");
		} else {
			// (ビデオ)カテゴリー指定
			sb.append("category").append(" = ").append("?");
			value.add(categoryName);
		}
	}
	
	/**
	 * 各種内部パラメータからクエリを組み立てます。
	 * @param context コンテキスト
	 * @param sb Where句に値を設定するビルダー
	 * @param value Where句の組み立てに使用する値を設定するリスト
	 * @param artistName アーティスト名
	 */
	private static void buildArtistQuery(
		Context context,
		StringBuilder sb, 
		List<String> value, 
		String artistName) {
		if (context == null || sb == null || value == null) {
			return;
		}
	
		if (sb.length() > 0) {
			// 既存要素があるので、ANDを追加
			sb.append(" AND ");
		}
	
		// A null artist matches rows with no artist. The localized default artist label matches
		// MediaStore.UNKNOWN_STRING, and any other name matches itself.
		if (artistName == null) {
			// アーティストフィルタは未定義のみ
			sb.append("artist").append(" IS NULL");
		} else if (artistName.equals(ResUtils.getString(context, R.string.default_dap_artist_or_cast_name))) {
			// (ビデオ)アーティスト or キャスト未定義
			sb.append("artist").append(" = ").append("?");
			value.add(MediaStore.UNKNOWN_STRING);
			
		} else {
			// (ビデオ)アーティスト or キャスト 指定名
			sb.append("artist").append(" = ").append("?");
			value.add(artistName);
		}
	}

	/**
	 * 各種内部パラメータからクエリを組み立てます。
	 * @param context コンテキスト
	 * @param sb Where句に値を設定するビルダー
	 * @param value Where句の組み立てに使用する値を設定するリスト
	 * @param albumName アルバム名
	 */
	private static void buildAlbumQuery(
		Context context,
		StringBuilder sb, 
		List<String> value, 
		String albumName) {
		if (context == null 
				|| sb == null 
				|| value == null ) {
			return;
		}
	
		if (sb.length() > 0) {
			// 既存要素があるので、ANDを追加
			sb.append(" AND ");
		}
	
		// Same mapping as for artists: a null album matches rows with no album, the default label
		// matches MediaStore.UNKNOWN_STRING, and any other name matches itself.
		if (albumName == null) {
			// アルバムフィルタは未定義のみ
			sb.append("album").append(" IS NULL");
		} else if (albumName.equals(ResUtils.getString(context, R.string.default_dap_album_or_series_name))) {
			// (ビデオ)アルバム or シリーズ未定義
			sb.append("album").append(" = ").append("?");
			value.add(MediaStore.UNKNOWN_STRING);
			
		} else {
			// (ビデオ)アルバム or シリーズ 指定名
			sb.append("album").append(" = ").append("?");
			value.add(albumName);
		}
	}

	
	/**
	 * (ビデオ)カテゴリー下のアーティスト数
	 * @param context コンテキスト
	 * @param queryArgs 項目ごとの動的取得
	 */
	public static Long getArtistsNumUnderCategory(Context context,
													ContentResolver resolver, 
													String[] queryArgs) {
		Long  childItemCnt = null;
		String where = null;
		String[] whereArgs = null;

		// queryArgs[0] is the category name; a null or empty array gives null.
		if (queryArgs == null
			|| queryArgs.length < 1) {
			// 項目ごとの動的取得がない場合は何もしない
			return childItemCnt;
		}

		// 内部パラメータからクエリを組み立てる。
		String categoryName = queryArgs[0];
		StringBuilder sb = new StringBuilder();
		List<String> arg = ListBuilder.createList();
		
		// where構築
		buildCategoryQuery(context, sb, arg, categoryName);
		// The closing parenthesis and GROUP BY make each artist one row, so the count is the
		// number of distinct artists. Example: a named category gives "category = ?) GROUP BY
		// (artist" with that name as the only bind value.
		sb.append(")")
		  .append(" GROUP BY (")
		  .append("artist");
		where = sb.toString();
		whereArgs = arg.toArray(new String[]{});

		childItemCnt = getVideoItemNum(resolver, where, whereArgs);
		
		return childItemCnt;
	}

	/**
	 * (ビデオ)カテゴリー下アーティスト下のアルバムの数
	 * @param context コンテキスト
	 * @param queryArgs 項目ごとの動的取得
	 */
	public static Long getAlbumsNumUnderArtist(Context context,
												ContentResolver resolver, 
												String[] queryArgs) {
		Long  childItemCnt = null;
		String where = null;
		String[] whereArgs = null;

		if (queryArgs == null) {
			// 項目ごとの動的取得がない場合は何もしない
			return childItemCnt;
		}

		// 内部パラメータからクエリを組み立てる。
		String categoryName = null;
		String artistName = null;
		// カテゴリ・アクセスの場合、カテゴリパラメータの設定
		boolean[] categoryKeyFlag = {};
		// Two arguments mean [category, artist] and one means [artist]; any other length gives
		// null. The flags choose which builders run.
		if (queryArgs.length == 2) {
			categoryKeyFlag = new boolean[] {true, true};
			categoryName = queryArgs[0];
			artistName = queryArgs[1];
		} else if (queryArgs.length == 1) {
			categoryKeyFlag = new boolean[] {false, true};
			artistName = queryArgs[0];
		} else {
			// それ以外は未対応
			return childItemCnt;
		}
		StringBuilder sb = new StringBuilder();
		List<String> arg = ListBuilder.createList();
		
		// where構築
		
		// カテゴリ
		if (categoryKeyFlag[0]) {
			buildCategoryQuery(context, sb, arg, categoryName);
		}
		// アーティスト
		if (categoryKeyFlag[1]) {
			buildArtistQuery(context, sb, arg, artistName);
		}
		// Grouping by album makes the count the number of distinct albums under the artist.
		sb.append(")")
		  .append(" GROUP BY (")
		  .append("album");
		where = sb.toString();
		whereArgs = arg.toArray(new String[]{});

		childItemCnt = getVideoItemNum(resolver, where, whereArgs);
		
		return childItemCnt;
	}

	/**
	 * (ビデオ)アルバム下のトラック数
	 * @param context コンテキスト
	 * @param queryArgs 項目ごとの動的取得
	 */
	public static Long getTracksNumUnderAlbum(Context context,
												ContentResolver resolver, 
												String[] queryArgs) {
		Long  childItemCnt = null;
		String where = null;
		String[] whereArgs = null;

		if (queryArgs == null) {
			// 項目ごとの動的取得がない場合は何もしない
			return childItemCnt;
		}

		// 内部パラメータからクエリを組み立てる。
		String categoryName = null;
		String artistName = null;
		String albumName = null;
		// カテゴリ・アクセスの場合、カテゴリパラメータの設定
		boolean[] categoryKeyFlag = {};
		// Three arguments mean [category, artist, album], two mean [artist, album] and one means
		// [album]; other lengths give null. With no GROUP BY, every matching track is counted.
		if (queryArgs.length == 3) {
			categoryKeyFlag = new boolean[] {true, true, true};
			categoryName = queryArgs[0];
			artistName = queryArgs[1];
			albumName = queryArgs[2];
		} else if (queryArgs.length == 2) {
			categoryKeyFlag = new boolean[] {false, true, true};
			artistName = queryArgs[0];
			albumName = queryArgs[1];
		} else if (queryArgs.length == 1) {
			categoryKeyFlag = new boolean[] {false, false, true};
			albumName = queryArgs[0];
		} else {
			// それ以外は未対応
			return childItemCnt;
		}
		StringBuilder sb = new StringBuilder();
		List<String> arg = ListBuilder.createList();
		
		// where構築
		
		// カテゴリ
		if (categoryKeyFlag[0]) {
			buildCategoryQuery(context, sb, arg, categoryName);
		}
		// アーティスト
		if (categoryKeyFlag[1]) {
			buildArtistQuery(context, sb, arg, artistName);
		}
		// アルバム
		if (categoryKeyFlag[2]) {
			buildAlbumQuery(context, sb, arg, albumName);
		}
		where = sb.toString();
		whereArgs = arg.toArray(new String[]{});

		childItemCnt = getVideoItemNum(resolver, where, whereArgs);
		
		return childItemCnt;
	}

	/**
	 * (ビデオ)プレイリスト下のトラック数
	 * @param context コンテキスト
	 * @param playlistId プレイリストID
	 */
	public static Long getTracksNumUnderPlaylist(Context context,
													ContentResolver resolver,
													long playlistId) {
		Long  childItemCnt = null;
		// -1 means no playlist ID, so the result is null without a query.
		if (playlistId == -1) {
			return childItemCnt;
		}
    	Cursor cur = null;
    	try {
    		cur = QueryUtils.queryWithId(
    				resolver,
    				QueryUtils.VideoPlaylistComposer,
    				playlistId, 
    				null, // projection 属性は指定なし 
    				null,
    				null,
    				null);
    		
    		if (cur == null) {
    			return null;
    		}
    		// An empty playlist returns 0 directly.
    		if (!cur.moveToFirst()) {
				// 件数０
    			return (long) 0;
			} else {
				childItemCnt = (long) cur.getCount();
			}
    	} finally {
    		if (cur != null)
    			cur.close();
    	} 		
		return childItemCnt;	
    }


	/**
	 * 子アイテム数を取得してtextViewに設定します。キャッシュにない場合は非同期で取得します。
	 * 
	 * @param itemKind
	 *            子アイテム数の種別
	 * @param itemId
	 *            親アイテムのID
	 * @param context
	 *            コンテキスト
	 * @param textView
	 *            表記対象のtextview
	 * @param id
	 *            textViewのタグに設定するアイテムID（キャッシュのキー）
	 * @param queryArgs
	 *            項目ごとの動的取得
	 */
	public static void setChildItemCntAsync(int itemKind, long itemId, Context context, TextView textView, long id, String[] queryArgs) {

		// まず（自身の）項目のIDを textview のタグに格納する。
		textView.setTag(ChildItemCntUtils.TAG_CHILDITEMCNT_ID, id);
		
		// 既にキャッシュしてあれば、そこから値を取得して格納
		Long childItemCnt = ChildItemCntCache.getChildItemCnt(id);
		// The tag was set just before this, so a task or queued request can later check that the
		// view still shows this row.
		if (childItemCnt != null) {
			textView.setText(childItemCnt.toString());
		} else {
			// 取得完了待ち
			textView.setText("");
			// The running check is keyed by item ID and query arguments, not by the tag ID, so
			// rows sharing them share one fetch.
			boolean isProcessing = ChildItemCntPosting.isProcessing(itemId, queryArgs);
			if (isProcessing) {
				// 要求だけポストしておく
				ChildItemCntPosting.postRequest(itemId, id, queryArgs, textView);
			} else {
				// The task reads the tag that was just set as its cache key.
				ChildItemCntTask childItemCntTask = new ChildItemCntTask(context, textView, itemKind, itemId, queryArgs);
				// 非同期処理を実行
				try {
					// After execute succeeds, startChildItemCnt queues this view and marks the
					// fetch as running, so later rows only post requests. If execute throws, no
					// mark is added.
					childItemCntTask.execute();
					// タスクを開始した印として登録
					ChildItemCntPosting.startChildItemCnt(itemId, id, queryArgs, textView);
				} catch (RejectedExecutionException rejectedExecutionException) {
					// タスクを実行できない場合は、キャッシュになければこのスレッドで取得する
					childItemCnt = ChildItemCntCache.getChildItemCnt(id);
					// Rejected by the executor: the same switch as ChildItemCntTask runs on this
					// thread, and the result, null included, is cached.
					if (childItemCnt == null) {
						ContentResolver resolver = context.getContentResolver();
						switch (itemKind) {
							case ChildItemCntUtils.CHILDITEMKIND_GenreArtistAlbumSongs:
								childItemCnt = ChildItemCntUtils.getGenreArtistAlbumSongs(resolver, itemId, queryArgs);
								break;
							case ChildItemCntUtils.CHILDITEMKIND_GenreArtistAlbums:
								childItemCnt = ChildItemCntUtils.getGenreArtistAlbums(resolver, itemId, queryArgs);
								break;
							case ChildItemCntUtils.CHILDITEMKIND_ArtistAlbumSongs:
								childItemCnt = ChildItemCntUtils.getArtistAlbumSongs(resolver, itemId, queryArgs);
								break;
							case ChildItemCntUtils.CHILDITEMKIND_ArtistAlbums:
								childItemCnt = ChildItemCntUtils.getArtistAlbums(resolver, itemId);
								break;
							case ChildItemCntUtils.CHILDITEMKIND_MoodSongs:
								childItemCnt = ChildItemCntUtils.getMoodSongs(resolver, queryArgs);
								break;
							case ChildItemCntUtils.CHILDITEMKIND_PlaylistSongs:
								childItemCnt = ChildItemCntUtils.getPlaylistSongs(resolver, itemId);
								break;
							case ChildItemCntUtils.CHILDITEMKIND_UnknownGenreArtistAlbums:
								childItemCnt = ChildItemCntUtils.getUnknownGenreArtistAlbums(context, resolver, itemId, queryArgs);
								break;
							case ChildItemCntUtils.CHILDITEMKIND_UnknownGenreAlbumSongs:
								childItemCnt = ChildItemCntUtils.getUnknownGenreAlbumSongs(context, resolver, itemId, queryArgs);
								break;
							case ChildItemCntUtils.TYPE_VIDEO_ARTISTS_NUM_UNDER_CATEGORY:
								childItemCnt = ChildItemCntUtils.getArtistsNumUnderCategory(context, resolver, queryArgs);
								break;
							case ChildItemCntUtils.TYPE_VIDEO_ALBUMS_NUM_UNDER_ARTIST:
								childItemCnt = ChildItemCntUtils.getAlbumsNumUnderArtist(context, resolver, queryArgs);
								break;
							case ChildItemCntUtils.TYPE_VIDEO_TRACKS_NUM_UNDER_ALBUM:
								childItemCnt = ChildItemCntUtils.getTracksNumUnderAlbum(context, resolver, queryArgs);
								break;
							case ChildItemCntUtils.TYPE_VIDEO_TRACKS_NUM_UNDER_PLAYLIST:
								childItemCnt = ChildItemCntUtils.getTracksNumUnderPlaylist(context, resolver, itemId);
								break;
							default:
								break;
						}
						ChildItemCntCache.setChildItemCnt(id, childItemCnt);
					}
					// Only a non-null count is shown; otherwise the text stays empty.
					if (childItemCnt != null) {
						textView.setText(childItemCnt.toString());
					}
				} 
				
				
			}
		}
	}
	/**
	 * はキャッシュをクリアします。
	 */
	public static void clear() {
		// Clears the cached counts and the pending and running lists together. Keeping just one of
		// them would leave the other describing fetches that no longer apply.
		ChildItemCntCache.clear();
		ChildItemCntPosting.clear();
	}	
}
