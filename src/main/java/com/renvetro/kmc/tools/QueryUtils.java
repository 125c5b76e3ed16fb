/*
 * Builds content URIs and runs ContentResolver queries for the app's media screens. Each IUri
 * composer turns a row or group id into a URI. queryWithId rejects a null composer or the -1 id,
 * composes the URI and hands off to queryWithoutId. queryWithoutId rejects a null resolver or URI
 * and any null bind value, runs the query, and turns SQLiteException and IllegalStateException
 * into a null cursor. makeSelection builds a selection string and bind array that either query
 * method can take, and callers get null on every failure and must close any cursor returned.
 */
package com.renvetro.kmc.tools;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;

import com.renvetro.kmc.provider.MusicPlaylistColumn;
import com.renvetro.kmc.provider.VideoPlaylistColumn;

import java.util.ArrayList;
import java.util.Map;

/**
 *  クエリ呼び出しのユーティリティクラス
 */
public class QueryUtils {

	//	ログ出力用タグ
	private static final String TAG = QueryUtils.class.getSimpleName();

	//	ID指定クエリに対するUri取得用インターフェース
	public interface IUri {
		/**
		 * Returns the URI for the given id; each implementation below fixes which table or member
		 * list that id points into.
		 */
		Uri getUri(long id);
	}

	//	NULLを表す定数値
	private static final long I_NULL = -1;
	
	/**
	 *  MEDIA_STORE参照(Genres)
	 */
	public final static IUri GenreUriComposer = new IUri() {
		public Uri getUri(long id) {
			// Points at the member list of one genre on the external volume, so a query yields the
			// genre's tracks rather than the genre row.
			return MediaStore.Audio.Genres.Members.getContentUri("external", id);
		}
	};
	
	/**
	 * MEDIA_STORE参照(MusicPlaylists)
	 */
	public final static IUri PlaylistUriComposer = new IUri() {
		public Uri getUri(long id) {
			return MusicPlaylistColumn.Members.getContentUri(id);
		}
	};
	
	/**
	 * MEDIA_STORE更新(Update,Insert)、参照(Media)
	 */
	public final static IUri MediaUriComposer = new IUri() {
		public Uri getUri(long id) {
			// Appends the id to the external audio table URI, addressing a single track row; the
			// same URI serves updates and inserts.
			return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
		}
	};

	/**
	 *  MEDIA_STORE参照(Albums)
	 */
	public final static IUri AlbumUriComposer = new IUri() {
		public Uri getUri(long id) {
			return ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, id);
		}
	};

	/**
	 * MEDIA_STORE参照(Artists)
	 */
	public final static IUri ArtistAlbumUriComposer = new IUri() {
		public Uri getUri(long id) {
			// Points at the albums of the given artist on the external volume.
			return MediaStore.Audio.Artists.Albums.getContentUri("external", id);
		}
	};

	/**
	 * VIDEO_PLAYLIST参照
	 */
	public final static IUri VideoPlaylistComposer = new IUri() {
		public Uri getUri(long id) {
			return VideoPlaylistColumn.Members.getContentUri(id);
		}
	};

	/**
	 *   ID指定なしクエリ実行
	 *   @param resolver
	 *   @param uri 検索対象URI(NULLの可能性あり)
	 *   @param projection カラムリスト
	 *   @param selection 条件(NULLの可能性あり)
	 *   @param selectionArgs 条件用バインド値（NULLの可能性あり）
	 *   @param sortOrder ソート順(NULLの可能性あり)
	 *   @return
	 */
	public static Cursor queryWithoutId(ContentResolver resolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Stays null on every rejected or failed path, so null is the only failure signal callers
		// see.
		Cursor cursor = null;
		if( resolver == null || uri == null ){
			//	URIが不正
		}else{
			// A null entry anywhere in selectionArgs aborts before querying and returns null, e.g.
			// {"5", null} is rejected, while a null or empty array passes through.
			if( selectionArgs != null && selectionArgs.length > 0 ){
				for( String arg: selectionArgs ){
					if( arg == null ){
						//	クエリのバインドにNULLがある
						AppLog.d(TAG, "Illegal bind value.");
						return cursor;
					}
				}
			}

			// Only these two exception types are caught and logged; any other exception from the
			// provider reaches the caller.
			try{
				cursor = resolver.query( uri , projection, selection, selectionArgs, sortOrder);
			}catch( SQLiteException e ){
				AppLog.e(TAG, e.toString());
				cursor = null;
			}catch( IllegalStateException e){
				AppLog.e(TAG, e.toString());
				cursor = null;
			}
		}
		return cursor;
	}

	/**
	 *   ID指定クエリ実行
	 *   @param resolver
	 *   @param uriComposer URI指定可能なリソースならば共通関数でURI作成する。
	 *   @param id 検索対象ID
	 *   @param projection カラムリスト
	 *   @param selection 条件(NULLの可能性あり)
	 *   @param selectionArgs 条件用バインド値（NULLの可能性あり）
	 *   @param sortOrder ソート順(NULLの可能性あり)
	 *   @return
	 */
	public static Cursor queryWithId(ContentResolver resolver, IUri uriComposer, long id,  String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		// An id of -1 means no id, so no query is made and null is returned.
		if( uriComposer == null || id == I_NULL ){
			//	URIまたはIDが不正
		}else{
			Uri uri = uriComposer.getUri(id);
			cursor = queryWithoutId(resolver, uri, projection,selection,selectionArgs,sortOrder);
		}
		return cursor;
	}

	/**
	 *  SQLのwhere文作成
	 *  @param selectMap 検索条件Map
	 *  @return 作成SQL
	 */
	public static Pair<String,String[]> makeSelection(Map<String, String> selectMap){
		// Each map entry becomes one AND-joined term, in the map's key iteration order: a value
		// gives "key =?" with the value bound, and a null value gives "key IS NULL" with nothing
		// bound. For example, {A:"x", B:null} yields ("A =? AND B IS NULL", ["x"]). If every value
		// is null the bind array is null, and a null or empty map yields ("", null).
		Pair<String,String[]> pair = null;

		String selectValue = null;
		String[] bind = null;

		if( selectMap!= null && selectMap.size()>0 ){

			StringBuffer sb = new StringBuffer();
			ArrayList<String> bindList = new ArrayList<String>();

		    for (String strColumnKey: selectMap.keySet()) {
		    	if( sb.length() > 0 ){
		    		sb.append( " AND " );
		    	}

		    	String strColumnValue = selectMap.get(strColumnKey);
		    	sb.append( strColumnKey );
		    	if( strColumnValue == null ){
		    		//	null指定
		    		sb.append( " IS NULL" );
		    	}else{
		        	sb.append( " =?" );
		    		bindList.add( strColumnValue );
		    	}
		   }

			//	SQL条件
			selectValue = sb.toString();

			//	条件バインド
			if( bindList.size() > 0 ){
				bind = bindList.toArray(new String[0]);
			}
			pair = new Pair<String,String[]>(selectValue,bind);
		}else{
			pair = new Pair<String,String[]>("",null);
		}

		return pair;
	}
}
