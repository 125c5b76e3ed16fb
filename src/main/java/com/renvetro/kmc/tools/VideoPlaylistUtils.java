/*
 * Creates, renames, deletes and reorders video playlists and their member rows through the
 * ContentResolver at VideoPlaylistColumn URIs, and builds the context-menu items and dialogs that
 * lead the user to those operations. In the single-movie path, menu listeners open
 * createPlaylistDialog or createNewPlaylistDialog, which end in addTrackPlaylist or
 * createAndAddPlaylist (addPlaylist, then addTrackPlaylist for each movie). In the
 * category/artist/album path, AddNewPlaylistTask first collects the movie ids off the UI thread.
 * getPlaylistDefaultName proposes the first unused numbered name. Every cursor opened here is
 * closed in a finally block.
 */
package com.renvetro.kmc.tools;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.widget.Toast;

import com.renvetro.kmc.R;
import com.renvetro.kmc.provider.VideoPlaylistColumn;
import com.renvetro.kmc.queries.VideoQueryUtils;
import com.renvetro.kmc.video.fragments.LoaderUtils;

import java.util.List;

/**
 * Video Playlist操作のロジッククラス
 * 
 */
public class VideoPlaylistUtils {

	/**
	 * デバッグ用Tag
	 */
	private static final String TAG = VideoPlaylistUtils.class.getSimpleName();

	/**
	 * Only the name column is read when choosing a default playlist name.
	 */
	private static final String[] PROJECTION_FOR_DEFAULT_NAME = new String[] {
			"name"
			};

	/**
	 * SQLite's || joins the argument with '%', so a bound base of "T " becomes the prefix pattern
	 * "T %". The exact numbered form is then checked by a regex in getPlaylistDefaultName.
	 */
	private static final String SELECTION_FOR_DEFAULT_NAME
		= "name LIKE ? || '%'";

	/**
	 * The order does not affect the gap search, which looks names up with indexOf.
	 */
	private static final String SORT_ORDER_FOR_DEFAULT_NAME
		= "LOWER(name) ASC";
	
	/**
	 * Menu ids are built from these two values plus the caller's menuIdx. With menuIdx 2, the
	 * new-playlist item gets id 2, and every existing-playlist item shares id 3.
	 */
	private static final int MENU_ID_NEW_PLAYLIST  = 0;
	private static final int MENU_ID_PLAYLIST = 1;

	/**
	 * playlistの新規作成
	 * @param context
	 * @param name
	 * @return 追加したplaylistのuri, 失敗したらnull
	 */
	public static Uri addPlaylist(Context context, String name) {
		// Stays null when context is null, name is empty, the resolver is null, or the insert
		// returns null.
		Uri ret = null;

		if (context != null
				&& !TextUtils.isEmpty(name)) {

			ContentResolver resolver = context.getContentResolver();
			if (resolver == null) {
				//null
			}
			else {

				ContentValues values = new ContentValues();
				values.put("name", name);

				// createAndAddPlaylist reads the new playlist id from the path of this Uri.
				ret = resolver.insert(VideoPlaylistColumn.CONTENT_URI, values);
			}
		}

		return ret;
	}

	/**
	 * playlistに、track追加
	 * @param context
	 * @param playlistId
	 * @param movieId
	 */
	public static void addTrackPlaylist(Context context, long playlistId, long movieId) {
		// Negative ids are rejected, which also covers the -1 used elsewhere as "not found".
		if (context != null
				&& 0 <= playlistId
				&& 0 <= movieId) {
			Uri playlistUri = VideoPlaylistColumn.Members.getContentUri(playlistId);
			if (playlistUri != null) {
				ContentResolver resolver = context.getContentResolver();
				if (resolver == null) {
					//null
				}
				else {

					Cursor cursor = null;
					try {
						// The movie row is read so the member row stores its own copy of title,
						// artist, album, duration and path.
						cursor = VideoQueryUtils.getOneMovieCursor(context, movieId);
						if (cursor != null
								&& cursor.moveToFirst()) {

							//info
							String title = CursorHelper.getString(cursor, "title");
							String artist = CursorHelper.getString(cursor, "artist");
							String album = CursorHelper.getString(cursor, "album");
							long duration = CursorHelper.getLong(cursor, "duration");
							String path = CursorHelper.getString(cursor, "_data");
							// A movie without a path is skipped without any signal to the caller.
							if (TextUtils.isEmpty(path)) {
								//null
							}
							else {

								// Null text columns are stored as empty strings rather than left
								// out of the insert.
								if (title == null) {
									title = "";
								}
								if (artist == null) {
									artist = "";
								}
								if (album == null) {
									album = "";
								}

								//value
								ContentValues values = new ContentValues();
								values.put("track_id", movieId);
								values.put("title", title);
								values.put("artist", artist);
								values.put("album", album);
								values.put("duration", duration);
								values.put("path", path);

								//db
								resolver.insert(playlistUri, values);
							}
						}
					}
					finally{
						// Runs on every exit, including when the query or insert throws.
						if (cursor != null) {
							cursor.close();
							cursor = null;
						}
					}
				}
			}
		}
	}

	/**
	 * playlistから、track削除
	 * @param context
	 * @param playlistId
	 * @param movieId
	 */
	public static void deleteTrackPlaylist(Context context, long playlistId, long movieId) {
		if (context != null
				&& 0 <= playlistId
				&& 0 <= movieId) {
			ContentResolver resolver = context.getContentResolver();
			if (resolver != null) {
				Uri playlistUri = VideoPlaylistColumn.Members.getContentUri(playlistId);
				if (playlistUri != null) {
					// The member row is addressed by appending movieId to the playlist's members
					// URI, with no selection.
					Uri deleteUri = ContentUris.withAppendedId(playlistUri, movieId);
					if (deleteUri != null) {
						resolver.delete(deleteUri, null, null);
					}
				}
			}
		}
	}

	/**
	 * Playlistの削除
	 * @param context
	 * @param playlistId
	 */
	public static void deletePlaylist(Context context, long playlistId) {
		if(context != null
				&& 0 <= playlistId) {
			ContentResolver resolver = context.getContentResolver();
			if (resolver == null) {
				//null
			}
			else {

				// The playlist row is addressed by id under CONTENT_URI.
				Uri deleteUri = ContentUris.withAppendedId(VideoPlaylistColumn.CONTENT_URI, playlistId);
				if (deleteUri != null) {
					resolver.delete(deleteUri, null, null);
				}
			}
		}
	}

	/**
	 * Playlistの名前変更
	 * @param context
	 * @param playlistId
	 * @param name
	 * @return true:完了, false:エラー
	 */
	public static boolean renamePlaylist(Context context, long playlistId, String name) {
		boolean ret = false;
		if (context != null
				&& 0 <= playlistId
				&& !TextUtils.isEmpty(name)) {
			ContentResolver resolver = context.getContentResolver();
			if (resolver == null) {
				//null
			}
			else {

				Uri updateUri = ContentUris.withAppendedId(VideoPlaylistColumn.CONTENT_URI, playlistId);
				if (updateUri != null) {
					ContentValues values = new ContentValues();
					values.put("name", name);
					//database
					int ret_count = resolver.update(updateUri, values, null, null);
					// Success means exactly one row changed. Zero, for an unknown id, gives false.
					if (ret_count == 1) {
						ret = true;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * 動画の移動
	 *@param playlist_id プレイリストID
	 *@param org_pos 移動する動画ポジション
	 *@param to_pos 移動後の動画ポジション
	 */
	public static void moveMovieInPlaylist(Context context, long playlist_id, long org_pos, long to_pos) {

		// context must be non-null, because it is dereferenced before any check.
		ContentResolver resolver = context.getContentResolver();
		if (resolver == null) {
			//null
		}
		else {

			//移動対象
			long org_movie_id = getMovieIdInPlaylist(resolver, playlist_id, (int)org_pos);
			//移動場所
			long to_movie_id  = getMovieIdInPlaylist(resolver, playlist_id, (int)to_pos);
			if (org_movie_id == -1
					|| to_movie_id == -1) {
				//invalid index
			}
			else {
				//org->to
				Uri org_update_uri = null;
				Uri org_playlist_uri = VideoPlaylistColumn.Members.getContentUri(playlist_id);
				if(org_playlist_uri != null) {
					org_update_uri = ContentUris.withAppendedId(org_playlist_uri, org_movie_id);
				}
				if (org_update_uri != null) {
					ContentValues org_values = new ContentValues();
					org_values.put("play_order", to_pos);
					resolver.update(org_update_uri, org_values, null, null);
				}

				//to->org
				Uri to_update_uri = null;
				Uri to_playlist_uri = VideoPlaylistColumn.Members.getContentUri(playlist_id);
				if (to_playlist_uri != null) {
					to_update_uri = ContentUris.withAppendedId(to_playlist_uri, to_movie_id);
				}
				if (to_update_uri != null) {
					ContentValues to_values = new ContentValues();
					to_values.put("play_order", org_pos);
					resolver.update(to_update_uri, to_values, null, null);
				}
			}
		}
	}

	/**
	 * 指定した位置の動画ID取得
	 *@param resolver コンテント
	 *@param playlist_id プレイリストID
	 *@param pos 位置
	 * @return -1 or 動画ID
	 */
	private static long getMovieIdInPlaylist(ContentResolver resolver, long playlist_id, int pos) {
		// Stays -1 when there is no cursor, no row at pos, or more than one row with that
		// play_order.
		long ret = -1;

		Cursor cursor = null;

		try {

			String[] projection = new String[] {
					"_id",
			};

			String selection = "play_order=?";

			String[] selectionArgs = new String[] {
					String.valueOf(pos)
			};

			String sortOrder  = null;

			// Queries only the member rows of playlist_id and keeps those whose play_order equals
			// pos.
			cursor = QueryUtils.queryWithId(resolver,
					QueryUtils.VideoPlaylistComposer,
					playlist_id,
					projection,
					selection,
					selectionArgs,
					sortOrder);

			// Requiring exactly one row makes a duplicated play_order read as "not found".
			if (cursor != null
					&& cursor.moveToFirst()
					&& cursor.getCount() == 1) {
				ret = CursorHelper.getLong(cursor, "_id");
			}

		} finally{
			if(cursor != null){
				cursor.close();
				cursor = null;
			}
		}
		return ret;
	}

	/**
	 * 新規プレイリスト作成してmovie追加
	 * @param context
	 * @param name
	 * @param movieIds
	 * @return true:作成成功, false:作成失敗
	 */
	public static boolean createAndAddPlaylist(Context context, String name, long[] movieIds) {
		boolean ret = false;

		//create
		Uri createUri = addPlaylist(context, name);
		if (createUri != null) {
			// The new id is the second path segment. A returned path of "/x/12" gives segments
			// ["x", "12"] and pId 12. A non-numeric segment makes parseLong throw
			// NumberFormatException.
			List<String> paths = createUri.getPathSegments();
			if (paths != null && 1 < paths.size()) {
				long pId = Long.parseLong(paths.get(1));

				//add tracks
				for (long movieId : movieIds) {
					addTrackPlaylist(context, pId, movieId);
				}

				// true means only that the playlist was created and its id parsed.
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * When menuIdx is positive and playlists exist, a single "add to playlist" item opens a
	 * selection dialog. Otherwise there is a "new playlist" item and one item per existing
	 * playlist, each adding movieId directly with a toast.
	 */
	public static void createPlaylistMenuItems(final Context context, ContextMenu menu,String title,int menuIdx, final long movieId) {
		if ((context != null) && (menu != null) && (title != null)) {
			menu.setHeaderTitle(title);
			boolean existPlaylsit = isPlaylistExist(context);
			if (( 0 < menuIdx) && (existPlaylsit)) {
				MenuItem item = menu.add(0, MENU_ID_NEW_PLAYLIST, 0,R.string.context_menu_add_to_playlist);
				item.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// The playlist list is read at click time, so it reflects playlists
						// created after the menu was built.
						List<Pair<String,Long>> array = VideoPlaylistUtils.getPlaylistInfo(context);
						if(array != null){
							AlertDialog dialog = VideoPlaylistUtils.createPlaylistDialog(context, array, movieId);
							if (dialog != null) {
								dialog.show();
							}
						}
						return true;
					}
				});
			
			}else{
				// Offset by menuIdx so callers with different menus can keep their ids apart.
				MenuItem item = menu.add(0, MENU_ID_NEW_PLAYLIST + menuIdx, 0, R.string.context_menu_add_to_new_playlist);
				item.setOnMenuItemClickListener(new OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						AlertDialog dialog = VideoPlaylistUtils.createNewPlaylistDialog(
								context,
								movieId
								);
						if (dialog != null) {
							dialog.show();
						}
						return true;
					}
				});


				if (existPlaylsit) {
					// All playlist items share this id. Each one is told apart by its own listener
					// and its order.
					int menuId = MENU_ID_NEW_PLAYLIST + menuIdx + MENU_ID_PLAYLIST;
					int order = 0;
					Cursor cursor = null;
					try {
						cursor = VideoQueryUtils.getPlaylistCursor(context);
						if(cursor != null && cursor.moveToFirst()){
							do {
								String name = CursorHelper.getString(cursor,"name");
								final Long playlistId =  CursorHelper.getLong(cursor, "_id");
		
								// Unlike getPlaylistInfo, this loop does not skip an id of -1.
								if((name != null)&&(playlistId != null)){
									item = menu.add(0, menuId, order, name);
									item.setOnMenuItemClickListener(new OnMenuItemClickListener() {
		
										@Override
										public boolean onMenuItemClick(MenuItem item) {
											VideoPlaylistUtils.addTrackPlaylist(context, playlistId, movieId);
											Toast.makeText(context, R.string.toast_success_add_to_playlist, Toast.LENGTH_SHORT).show();
											return true;
										}
									});
									// order only counts items that were actually added, so skipped
									// rows leave no gaps.
									order++;
								}
							} while (cursor.moveToNext());
						}
					} finally {
						if (cursor != null) {
							cursor.close();
							cursor = null;
						}
					}
				}
			}
		}
	}

	/**
	 * プレイリスト選択ダイアログ作成
	 * ※プレイリストに追加する、のダイアログ
	 * @param context
	 * @param playlists プレイリスト (名前, id)
	 * @param movieId ムービーID
	 * @return null or ダイアログ
	 */
	public static AlertDialog createPlaylistDialog(final Context context, List<Pair<String,Long>> playlists,final long movieId) {

		// Returns null when context or playlists is null or movieId is -1.
		AlertDialog dialog = null;
		if (context != null
				&& playlists != null
				&& movieId != -1) {
			dialog = DialogUtils.createSelectPlaylistDialog(
					context,
					R.string.context_menu_add_to_playlist,
					playlists,
					new DialogUtils.OnSelectPlaylistListener() {
						@Override
						public void onNewPlaylistSelected() {
							// Choosing "new playlist" in the selection dialog leads to the
							// name-input dialog for the same movie.
							AlertDialog newPlaylistDialog = null;
								newPlaylistDialog = createNewPlaylistDialog(context,movieId);
							if (newPlaylistDialog != null) {
								newPlaylistDialog.show();
							}
						}

						@Override
						public void onExistingPlaylistSelected(long playlistId) {
							addTrackPlaylist(context, playlistId, movieId);
							Toast.makeText(context, R.string.toast_success_add_to_playlist, Toast.LENGTH_SHORT).show();
						}
					});
		}

		return dialog;

	}

	/**
	 * プレイリスト新規登録ダイアログ作成
	 * @param context
	 * @param movieId
	 * @return null or ダイアログ
	 */
	public static AlertDialog createNewPlaylistDialog(final Context context,final long movieId) {
		AlertDialog dialog = null;
		if (context != null
				&& movieId != -1) {

			// May be null when the playlist query returns no cursor. It is passed to the dialog as
			// is.
			String defaultName = getPlaylistDefaultName(context);

			dialog = DialogUtils.createInputVideoPlaylistNameDialog(
					context,
					defaultName,
					new DialogUtils.InputVideoPlaylistListener() {
						@Override
						public void onInputPlaylistName(String name) {
							int message = R.string.toast_fail_add_to_playlist;
							// The single movie is wrapped in an array so the multi-movie path can
							// be reused. The toast reports failure when the playlist could not be
							// created.
							boolean result = createAndAddPlaylist(context, name, new long[]{movieId});
							if (result) {
								message = R.string.toast_success_add_to_playlist;
							}
							Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
						}
					});
		}
		return dialog;

	}

	/**
	 * Returns base + N for the smallest N ≥ 1 not already used. With base "T " and existing "T 1"
	 * and "T 3", it returns "T 2". With "T 1" and "T 2", it returns "T 3". It returns null when no
	 * cursor is available. context must be non-null.
	 */
	private static String getPlaylistDefaultName(Context context) {
		AppLog.d(TAG, "getPlaylistDefaultName");

		// クエリ名
		String base = context.getString(R.string.playlist_name_template) + " ";

		// クエリ実行
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = QueryUtils.queryWithoutId(
					cr,
					VideoPlaylistColumn.CONTENT_URI,
					PROJECTION_FOR_DEFAULT_NAME,
					SELECTION_FOR_DEFAULT_NAME,
					new String[] { base },
					SORT_ORDER_FOR_DEFAULT_NAME);

			if (cursor == null) {
				AppLog.d(TAG, "The cursor is not available.");
				return null;
			}

			String suggestion = base + 1;
			// No name starts with base, so the suggestion is "base 1".
			if (!cursor.moveToFirst()) {
				AppLog.d(TAG, "No playlist");
				return suggestion;
			}

			List<String> namelist = ListBuilder.createList();
			do {
				String name = CursorHelper.getString(cursor, "name");
				// base goes into the pattern unquoted, so any regex characters in the template
				// string act as regex syntax.
				if (name.matches(base + "[0-9]+$")) {
					namelist.add(name);
				}
			} while (cursor.moveToNext());

			// The loop runs up to the number of prefix-matched rows, which is at least the number
			// of numbered names. So if any number in 1..count is free it is found here, and
			// otherwise count + 1 is free.
			for (int i = 1; i <= cursor.getCount(); i++) {
				suggestion = base + i;
				if (namelist.indexOf(suggestion) == -1) {
					AppLog.d(TAG, "The space has been found!");
					return suggestion;
				}
			}
			// Reached only when 1..count are all taken. With rows "T 1" and "T 2", count is 2, so
			// this returns "T 3".
			suggestion = base + (cursor.getCount() + 1);
			return suggestion;
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	//プレイリストが1件以上存在するか
	public static boolean isPlaylistExist(Context context){
		// true only when the playlist cursor has at least one row. false for a null context or no
		// cursor.
		boolean result = false;
		if(context != null){
			Cursor cursor = null;
			try {
				cursor = VideoQueryUtils.getPlaylistCursor(context);
				if(cursor != null){
					if (cursor.moveToFirst()) {
						int playlistCount = cursor.getCount();
						if (0 < playlistCount) {
							result =true;
						}
					}
				}
			}finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}
		return result;
	}

	/**
	 * Returns null, not an empty list, when context is null, no cursor comes back, or there are no
	 * rows. Rows with a null name, a null id or an id of -1 are left out.
	 */
	public static List<Pair<String,Long>> getPlaylistInfo(Context context){
		List<Pair<String,Long>> result = null;
		if(context != null){
			Cursor cursor = null;
			try {
				cursor = VideoQueryUtils.getPlaylistCursor(context);
				if(cursor != null){
					if (cursor.moveToFirst()) {
						result =  ListBuilder.createList();
						do {
							String name = CursorHelper.getString(cursor,"name");
							final Long playlistId =  CursorHelper.getLong(cursor, "_id");
							if((name != null)&&(playlistId != null)&&(playlistId.longValue() != -1)){
								result.add(new Pair<String,Long>(name, playlistId));
							}
						} while (cursor.moveToNext());
					}
				}
			}finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}
		return result;
	}

	/**
	 * カテゴリ・アーティスト・アルバム指定の動画をプレイリストに追加するコンテキストメニューを作成
	 */
	public static void createPlaylistMenuItems(final Context context, ContextMenu menu,String title,int menuIdx, final String category, final String artistName, final String album, final boolean[] movieMask) {
		// Here the movies are chosen later by category, artist, album and movieMask, and
		// AddNewPlaylistTask resolves and adds them in the background.
		if ((context != null) && (menu != null) && (title != null)) {
			menu.setHeaderTitle(title);

			Cursor mCursor = null;
			try {
				mCursor = VideoQueryUtils.getPlaylistCursor(context);
				if (mCursor != null) {
					boolean existPlaylsit = false;
					// moveToFirst leaves the cursor on row 0, which the do/while at the "add to
					// playlist" branch relies on without repositioning.
					if(mCursor.moveToFirst()){
						if (0 < mCursor.getCount()) {
							existPlaylsit = true;
						}
					}
					if (( 0 < menuIdx) && (existPlaylsit)) {
						// The playlist snapshot is copied now, because the cursor is closed in the
						// finally block before any click can happen. Unlike the single-movie
						// variant, the list does not reflect later changes.
						final List<Pair<String,Long>> array = ListBuilder.createList();
						do {
							String name = CursorHelper.getString(mCursor,"name");
							Long playlistId =  CursorHelper.getLong(mCursor, "_id");
	
							if((name != null)&&(playlistId != null)&&(playlistId.longValue() != -1)){
								array.add(new Pair<String,Long>(name, playlistId));
							}
						} while (mCursor.moveToNext());
	
						MenuItem item = menu.add(0, MENU_ID_NEW_PLAYLIST, 0,R.string.context_menu_add_to_playlist);
						item.setOnMenuItemClickListener(new OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								AlertDialog dialog = DialogUtils.createSelectPlaylistDialog(
										context,
										R.string.context_menu_add_to_playlist,
										array,
										new DialogUtils.OnSelectPlaylistListener() {
											@Override
											public void onNewPlaylistSelected() {
												String defaultName = VideoPlaylistUtils.getPlaylistDefaultName(context);
												AlertDialog newPlaylistDialog = DialogUtils.createInputVideoPlaylistNameDialog(
														context,
														defaultName,
														new DialogUtils.InputVideoPlaylistListener(){
															@Override
															public void onInputPlaylistName(String name) {
																// Three arguments are passed because doInBackground
																// does nothing unless params.length is exactly 3.
																new AddNewPlaylistTask(context, name, movieMask).
																		execute(category, artistName, album);
															}
														}
														);
												if (newPlaylistDialog != null) {
													newPlaylistDialog.show();
												}
											}
											@Override
											public void onExistingPlaylistSelected(long playlistId) {
												// An existing playlist gets the movies matching the
												// same category, artist, album and mask.
												new AddNewPlaylistTask(context, playlistId, movieMask).
													execute(category, artistName, album);
											}
										}
								);
								if (dialog != null) {
									dialog.show();
								}
								return true;
							}
						});
	
					}else{
						MenuItem item = menu.add(0, MENU_ID_NEW_PLAYLIST + menuIdx, 0, R.string.context_menu_add_to_new_playlist);
						item.setOnMenuItemClickListener(new OnMenuItemClickListener() {
	
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								String defaultName = VideoPlaylistUtils.getPlaylistDefaultName(context);
								AlertDialog dialog = DialogUtils.createInputVideoPlaylistNameDialog(
										context,
										defaultName,
										new DialogUtils.InputVideoPlaylistListener(){
	
											@Override
											public void onInputPlaylistName(String name) {
												new AddNewPlaylistTask(context, name, movieMask).
														execute(category, artistName, album);
											}
										}
								);
	
								// false is reported to the menu when no dialog could be built.
								boolean ret = false;
								if (dialog != null) {
									dialog.show();
									ret = true;
								}
	
								return ret;
							}
						});
	
	
						// Rewinds to row 0 before listing playlists. false here means there are no
						// playlists, so only the new-playlist item is shown.
						if(mCursor.moveToFirst()){
							// Same shared-id scheme as the single-movie variant: base + menuIdx +
							// 1 for every playlist entry.
							int menuId = MENU_ID_NEW_PLAYLIST + menuIdx + MENU_ID_PLAYLIST;
							int order = 0;
							do {
								String name = CursorHelper.getString(mCursor,"name");
								final Long playlistId =  CursorHelper.getLong(mCursor, "_id");
	
								if((name != null)&&(playlistId != null)){
									item = menu.add(0, menuId, order, name);
	
									item.setOnMenuItemClickListener(new OnMenuItemClickListener() {
	
										@Override
										public boolean onMenuItemClick(MenuItem item) {
											new AddNewPlaylistTask(context, playlistId, movieMask).
													execute(category, artistName, album);
											return true;
										}
									});
									order++;
								}
							} while (mCursor.moveToNext());
						}
					}
				}
			} finally {
				if (mCursor != null) {
					mCursor.close();
					mCursor = null;
				}
			}			
			
		}
	}

	/**
	 * Resolves the matching movie ids and inserts them off the UI thread, then shows a toast in
	 * onPostExecute. The constructor sets exactly one of playlistName (create a new playlist) and
	 * playlistId (add to an existing one).
	 */
	private static class AddNewPlaylistTask extends AsyncTask<String, Void, Boolean> {
		private final Context context;
		private final String playlistName;
		private final Long playlistId;
		private final boolean[] movieMask;

		public AddNewPlaylistTask(Context context, String playlistName, boolean[] movieMask) {
			this.context = context;
			this.playlistName = playlistName;
			this.playlistId = null;
			this.movieMask = movieMask;
		}
		public AddNewPlaylistTask(Context context, long playlistId, boolean[] movieMask) {
			this.context = context;
			this.playlistName = null;
			this.playlistId = playlistId;
			this.movieMask = movieMask;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean ret = false;
			if (params != null
					&& params.length == 3) {

				if (playlistName != null || playlistId != null) {

					Cursor cursor = null;

					try {
						// params are category, artist and album, in the order given to execute.
						cursor = LoaderUtils.getMoviesCursor(context, params[0], params[1], params[2], true, movieMask);
						if (cursor != null && cursor.moveToFirst()) {

							//movie id list
							long[] movieIds = new long[cursor.getCount()];
							int index = 0;
							do {
								movieIds[index++] = CursorHelper.getLong(cursor, "_id");
							} while (cursor.moveToNext());

							//movie add
							ret = true;
							if (playlistName != null) {
								ret = createAndAddPlaylist(context, playlistName, movieIds);
							} else {
								for(long movieId : movieIds) {
									addTrackPlaylist(context, playlistId, movieId);
								}
							}
						}
					} finally{
						if(cursor != null){
							cursor.close();
							cursor = null;
						}
					}
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result != null
					&& (playlistName != null || playlistId != null)) {
				// Four cases: success or failure, each for a new or an existing playlist. Each
				// case has its own message.
				int message = R.string.toast_fail_add_to_playlist;
				if (playlistName != null) {
					if (result) {
						message = R.string.toast_success_add_to_new_playlist;
					} else {
						message = R.string.toast_fail_add_to_new_playlist;
					}
				} else {
					if (result) {
						message = R.string.toast_success_add_to_playlist;
					} else {
						message = R.string.toast_fail_add_to_playlist;
					}
				}
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
