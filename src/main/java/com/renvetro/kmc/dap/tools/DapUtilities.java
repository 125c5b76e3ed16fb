/*
 * Collects audio tracks, video tracks, mood categories and playlists from MediaStore and the mood
 * provider, keeps only files that SDMountChecker places under the root path and allowed paths, and
 * turns them into DapTrack and DapPlaylist lists; it also scales album art and writes it as JPEG
 * files. getTrackList must run first, because every playlist builder refers to a track by its
 * index in that list, which it finds by rebuilding rootPath plus folder plus file name. The
 * albumIdToArtInfo map passed in by the caller is filled as a side effect and caches artwork per
 * album. Long loops poll CancelableThread.canceled() and return null when it is set, while an
 * empty list means there was nothing to collect; progress and short-name failures go out through
 * IGetTrackList.
 */
package com.renvetro.kmc.dap.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Video;
import android.text.TextUtils;
import android.util.Pair;

import com.renvetro.kmc.artwork.AlbumArtUtils;
import com.renvetro.kmc.dap.AbstractDapWriter;
import com.renvetro.kmc.dap.AlbumArtInfo;
import com.renvetro.kmc.dap.DapPlaylist;
import com.renvetro.kmc.dap.DapTrack;
import com.renvetro.kmc.dap.DapVideoExPlaylist;
import com.renvetro.kmc.dap.ShortNameTranslator;
import com.renvetro.kmc.dap.primitives.ALBUM_ART_INFO;
import com.renvetro.kmc.extpath.SDMountChecker;
import com.renvetro.kmc.provider.MoodsColumns;
import com.renvetro.kmc.provider.MusicPlaylistColumn;
import com.renvetro.kmc.provider.VideoPlaylistColumn;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.CancelableThread;
import com.renvetro.kmc.tools.CursorHelper;
import com.renvetro.kmc.tools.ListBuilder;
import com.renvetro.kmc.tools.MoodsUtils;
import com.renvetro.kmc.tools.QueryUtils;
import com.renvetro.kmc.tools.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

/** プレイリストやトラックなどの情報抜き出しに使うユーティリティ */
public class DapUtilities {
	private static final String TAG = DapUtilities.class.getSimpleName();

	/** ファームウェア上の1カテゴリーが保持できるサブカテゴリーの数 */
	private static final int NUM_SUBCATEGORY = 4;
	/** ファームウェアで作成できるファイル数の上限 */
	private static final int NUM_MAX_FILES = 65533;
	/** 音楽ファイルの数を得る際に、蓄積データの provider から受けとるカラム */
	private static final String[] PROJECTION_NUM_SONGS =
	{ Audio.Media.DATA };
	/** ジャンルの情報を得る際に、蓄積データの provider から受けとるカラム */
	private static final String[] PROJECTION_GENRES =
	{ Audio.Genres._ID, Audio.Genres.NAME };
	/** ジャンルと音楽ファイルの対応付を得る際に、蓄積データの provider から受けとるカラム */
	private static final String[] PROJECTION_GENRES_SONGS =
	{ Audio.Media.DATA };
	/** 音楽ファイルの詳細情報を得る際に、蓄積データの provider から受けとるカラム */
	private static final String[] PROJECTION_ALL_TRACKS =
	{ Audio.Media._ID, Audio.Media.TITLE, Audio.Media.ARTIST, Audio.Media.ALBUM,
			Audio.Media.TRACK, Audio.Media.DATA, Audio.Media.ALBUM_ID };
	/** 音楽ファイルの SABI の情報を得る際に、Mood Provider から受けとるカラム */
	private static final String[] PROJECTION_SABI_INFO = { "SABI_START",
			"SABI_DURATION" };
	/** ムードの音楽ファイルの対応付を得る際に、Mood Provider から受けとるカラム */
	private static final String[] PROJECTION_MOODS = { "DETAIL_MOOD_ID",
			"PATH" };
	/** プレイリスト名を得る際に、蓄積データの provider から受けとるカラム */
	private static final String[] PROJECTION_PLAYLISTS =
	{ "_id", "name" };
	/** プレイリストの中の音楽ファイルパスを得る際に、蓄積データの provider から受けとるカラム */
	private static final String[] PROJECTION_PLAYLIST =
	{ "data" };
	/** 動画ファイルの大まかな情報を得る際に、蓄積データの provider から受けとるカラム */
	private static final String[] PROJECTION_VIDEO_TRACKS =
	{ Video.Media._ID, Video.Media.TITLE, Video.Media.ARTIST, Video.Media.ALBUM,
			Video.Media.CATEGORY, Video.Media.DATA };
	/**
	 * Column read from each video playlist member row in getVideoPlaylist; it holds the member's
	 * full file path.
	 */
	private static final String[] PROJECTION_PLAYLIST_TRACKS =
	{ "path" };

	/**
	 * Cap on members per audio playlist: getNormalPlaylist stops reading a playlist once this many
	 * tracks have been added to it.
	 */
	private static final int MAX_NUM_SONGS_IN_PLAYLIST_FOR_DB = 9999;

	/**
	 * Same cap as above, applied to each video playlist in getVideoPlaylist.
	 */
	private static final int MAX_NUM_TRACKS_IN_PLAYLIST = 9999;
	/**
	 * 音楽ファイルの数を得る際に使う、where 句の項目
	 *
	 * is_music != 0: 音楽ファイルのみを対象にする
	 *
	 * "_data LIKE '%' || ? || '%'": ?にルートパスが入る
	 */
	private static final String SELECTION_NUM_SONGS = Audio.Media.IS_MUSIC
			+ "!=0 AND _data LIKE '%' || ? || '%'";
	/**
	 * ジャンルと音楽ファイルの対応付を得る際に使う、where 句の項目
	 *
	 * is_music != 0: 音楽ファイルのみを対象にする
	 *
	 * "_data LIKE '%' || ? || '%'": ?にルートパスが入る
	 */
	private static final String SELECTION_GENRES_SONGS = Audio.Media.IS_MUSIC
			+ " != 0 AND _data LIKE '%' || ? || '%'";
	/** 音楽ファイルの詳細情報を得る際に使う、where 句の項目 */
	private static final String SELECTION_ALL_TRACKS = Audio.Media.IS_MUSIC
			+ " != 0 AND _data LIKE '%' || ? || '%'";
	/**
	 * 音楽ファイルの SABI の情報を得る際に使う、where 句の項目
	 *
	 * "SONG_ID=?":?に音楽ファイルの ID が入る
	 */
	private static final String SELECTION_SABI_INFO = "SONG_ID=?";
	/**
	 * ムードの音楽ファイルの対応付を得る際に使う、where 句の項目
	 *
	 * "DETAIL_MOOD_ID=?":?にmoodの ID が入る
	 *
	 * "PATH LIKE '%' || ? || '%'": ?にルートパスが入る
	 */
	private static final String SELECTION_MOODS = "DETAIL_MOOD_ID=? AND PATH LIKE '%' || ? || '%'";
	/**
	 * Binds the video playlist id as a selection argument; the same id is also passed to the URI
	 * composer in that query.
	 */
	private static final String SELECTION_PLAYLIST_TRACKS = "playlist_id=?";
	/**
	 * プレイリストの中の音楽ファイルパスを得る際に使う、where 句の項目
	 *
	 * is_music!= 0: 音楽ファイルのみを対象にする
	 *
	 * data LIKE '%' || ? || '%': ?にルートパスが入る
	 */
	private static final String SELECTION_PLAYLIST =
			Audio.Playlists.Members.IS_MUSIC
					+ "!= 0 AND data LIKE '%' || ? || '%'";
	/**
	 * 音楽ファイルの詳細情報を並べるために使う、sort order 句の項目
	 *
	 * album, track, title, _data の順にそれぞれ昇順で並べる
	 */
	private static final String SORTORDER_ALL_TRACKS =
			Audio.Media.ALBUM + " ASC," + Audio.Media.TRACK + " ASC," + Audio.Media.TITLE + " ASC,"
					+ Audio.Media.DATA + " ASC";

	/**
	 * ムードの音楽ファイルの対応付を並べるために使う、sort order 句の項目
	 *
	 * ALBUM, TRACK の順にそれぞれ昇順で並べる
	 */
	private static final String SORTORDER_MOODS = "ALBUM ASC,TRACK ASC";
	/**
	 * プレイリスト名を並べるために使う、sort order 句の項目
	 *
	 * "name ASC": プレイリストの名前を昇順で並べる
	 */
	private static final String SORTORDER_PLAYLISTS = Audio.Playlists.NAME + " ASC";
	/**
	 * プレイリストの中の音楽ファイルパスを並べるために使う、sort order 句の項目
	 *
	 * "play_order ASC": プレイリストの中の音楽ファイルを昇順に並べる
	 */
	private static final String SORTORDER_PLAYLIST =
			Audio.Playlists.Members.PLAY_ORDER + " ASC";
	/**
	 * 動画ファイルの大まかな情報を並べるために使う、sort order 句の項目
	 *
	 * "datetaken ASC": 取得日付をもとに、動画ファイルを昇順で並べる
	 *
	 * "title ASC": 取得日付が同じ動画ファイルについては、動画ファイルのタイトル名をもとに昇順で並べる
	 *
	 * "_data ASC": 取得日付およびタイトル名が同じ動画ファイルについては、動画ファイルのファイル名をもとに昇順で並べる
	 */
	private static final String SORTORDER_VIDEO_TRACKS =
			Video.Media.DATE_TAKEN + " ASC, " + Video.Media.TITLE + " ASC, " + Video.Media.DATA
					+ " ASC";
	/**
	 * 動画プレイリスト名を並べるために使う、sort order 句の項目
	 *
	 * "name ASC": 動画プレイリストの名前を昇順で並べる。
	 */
	private static final String SORTORDER_VIDEO_PLAYLISTS = "name ASC";
	/**
	 * プレイリストの中の動画ファイルパスを並べるために使う、sort order 句の項目
	 *
	 * "play_order ASC": プレイリストの中のファイルを昇順に並べる
	 */
	private static final String SORTORDER_PLAYLIST_TRACKS = "play_order ASC";

	/**
	 * Once ALBUM_ART_INFO.getDirId(numAlbums) reaches this value, getAndWriteAlbumArtInfo returns
	 * null, so no further album gets artwork.
	 */
	private static final int MAX_ALBUM_ART_DIR_NUM = 255;

	/**
	 * Callback supplied by the caller: notifyProgress receives a zero-based index and a total,
	 * getDapTopPath is inserted between rootPath and the artwork file path, and setShortnameError
	 * is called when a short folder or file name comes out empty.
	 */
	public interface IGetTrackList {
		void notifyProgress(int index, int total);

		String getDapTopPath();

		void setShortnameError();
	}

	/**
	 * 音楽ファイルの情報を得て、ジャンルのカテゴリーに関する情報を加える。ジャンルのカテゴリーとは、その音楽ファイルが所属するジャンルの名前である
	 *
	 * @param context コンテキスト
	 * @param albumIdToArtInfo アルバムID vs アートワークの情報からなる HashMap
	 * @param interface_getAudioFile 進捗通知などに使うコールバック
	 * @param rootPath ルートパス
	 * @param allowedPaths 取得対象要件のひとつである。取得対象かどうかの判断に用いる
	 * @param artwork アートワークを書き出すかどうか
	 * @return まとめられた音楽ファイルのリスト。取得途中で中断した場合は null
	 */
	public static List<DapTrack> getTrackList(final Context context,
			final HashMap<Long, AlbumArtInfo> albumIdToArtInfo,
			final IGetTrackList interface_getAudioFile, final String rootPath,
			final String[] allowedPaths, boolean artwork) {
		// Bad arguments give an empty list rather than null, so callers can read a null result as
		// cancellation only.
		if ((context == null) || (albumIdToArtInfo == null)
				|| (interface_getAudioFile == null) || TextUtils.isEmpty(rootPath)
				|| (allowedPaths == null)) {
			return ListBuilder.createList();
		}

		List<DapTrack> list;
		// The count is used only to cap how many entries getAllTrackInfo builds and as its
		// progress total; it applies the same filter as the detail query.
		int numSongs = getNumTracks(context, rootPath, allowedPaths);
		int maxNumsSongs = DapUtilities.NUM_MAX_FILES;
		if (numSongs <= 0) {
			// 音楽ファイルがない場合
			list = ListBuilder.createList();
		} else {
			// Caps the count at NUM_MAX_FILES; for example, 70000 matching tracks become 65533,
			// and the detail loop stops after that many entries.
			numSongs = maxNumsSongs > numSongs ? numSongs : maxNumsSongs;

			// ジャンルのカテゴリーに関する整理
			HashMap<String, String> hashMap = getGenrePathDictionary(context, rootPath, allowedPaths);

			// 音楽ファイルの整理
			List<DapTrack> get_list =
					getAllTrackInfo(context, albumIdToArtInfo, interface_getAudioFile,
							numSongs, rootPath, allowedPaths, artwork);

			// A null result means the detail loop was cancelled or interrupted, so the genre map
			// is dropped and the null is passed on.
			if (get_list == null) {
				// 音楽ファイルの取得が中断された場合
				list = null;
			} else {
				// ジャンルのカテゴリーについて情報をつける
				for (DapTrack track : get_list) {
					String absolutePath =
							DapUtilities.getAbsolutePath(track.getFolderName(), track.getFileName(), rootPath);
					// The key is rebuilt as rootPath plus the relative folder plus the file name. It
					// matches only if that equals the MediaStore path used as the key in
					// getGenrePathDictionary.
					if (hashMap.containsKey(absolutePath)) {
						track.setGenreName(hashMap.get(absolutePath));
					}
				}

				// The same DapTrack objects, now with genre names, are returned; tracks with no
				// genre keep the empty genre given in getAllTrackInfo.
				list = get_list;
			}
		}

		return list;
	}

	/**
	 * 蓄積データの音楽ファイルの数を得る
	 *
	 * @param context コンテキスト
	 * @param rootPath 指定されたディレクトリからの音楽ファイルのみを対象にするための条件
	 * @param allPaths 取得対象かどうかの判断に用いるパス
	 * @return 蓄積データの音楽ファイルの数。指定されたディレクトリの条件を満たさない音楽ファイルは入っていない
	 */
	private static int getNumTracks(Context context, final String rootPath, final String[] allPaths) {
		int numSongs = 0;
		ContentResolver cr = context.getContentResolver();
		if (cr != null) {
			Cursor cursor = null;
			try {
				// The LIKE clause is only a coarse substring match on the root path; isValidTrack
				// then decides exactly which rows count.
				cursor =
						QueryUtils.queryWithoutId(cr, Audio.Media.EXTERNAL_CONTENT_URI,
								PROJECTION_NUM_SONGS, SELECTION_NUM_SONGS,
								new String[]
								{ rootPath }, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						numSongs = 0;
						do {
							String path =
									cursor.getString(cursor.getColumnIndex(Audio.Media.DATA));
							if (isValidTrack(path, rootPath, allPaths)) {
								++numSongs;
							}
						} while (cursor.moveToNext());
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		// Gives 0 when there is no resolver, the query yields no cursor, or no row passes
		// isValidTrack.
		return numSongs;
	}

	private static boolean isValidTrack(String path, String rootPath, final String[] allowedPaths) {
		// 音楽ファイルが指定パス以下に存在する場合のみデータベース化の対象
		return (SDMountChecker.isExistUnderThePath(path, rootPath, allowedPaths));
	}

	/**
	 * ジャンルに属する音楽ファイルをまとめる
	 *
	 * @param context コンテキスト
	 * @return 音楽ファイルのパスをキー、そのファイルが属するジャンルの名前を値とする HashMap
	 */
	private static HashMap<String, String> getGenrePathDictionary(final Context context,
			final String rootPath, final String[] allowedPaths) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		ContentResolver cr = context.getContentResolver();
		if (cr != null) {
			Cursor cursor = null;
			try {
				// Reads every genre with no filter; each genre then gets its own member query
				// below.
				cursor =
						QueryUtils.queryWithoutId(cr, Audio.Genres.EXTERNAL_CONTENT_URI,
								PROJECTION_GENRES, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							long genreId = cursor.getLong(cursor.getColumnIndex(Audio.Genres._ID));
							String genreName = cursor.getString(cursor.getColumnIndex(Audio.Genres.NAME));

							Cursor genreCursor = null;
							try {
								// Member rows of one genre, reached through GenreUriComposer with
								// genreId and limited to music files whose path contains rootPath.
								genreCursor =
										QueryUtils.queryWithId(cr, QueryUtils.GenreUriComposer,
												genreId, PROJECTION_GENRES_SONGS, SELECTION_GENRES_SONGS,
												new String[]
												{ rootPath }, null);
								if (genreCursor != null) {
									if (genreCursor.moveToFirst()) {
										do {
											String path =
													genreCursor.getString(genreCursor
															.getColumnIndex(Media.DATA));
											if (isValidTrack(path, rootPath, allowedPaths)) {
												// A path that belongs to several genres is
												// overwritten each time, so it keeps the genre that
												// comes last in genre cursor order.
												hashMap.put(path, genreName);
											}
										} while (genreCursor.moveToNext());
									}
								}
							} finally {
								if (genreCursor != null) {
									genreCursor.close();
								}
							}

						} while (cursor.moveToNext());
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		// Keys are full MediaStore paths; getTrackList rebuilds the same form from rootPath,
		// folder and file name to look them up.
		return hashMap;
	}

	/**
	 * 蓄積データの音楽ファイルの情報を得る (但し、ジャンルのカテゴリーの情報は除く)
	 *
	 * @param albumIdToArtInfo アルバムID vs アートワークの情報からなる HashMap
	 * @param interface_getAudioFile 進捗通知などに使うコールバック
	 * @param maxNumsSongs 必要な音楽ファイルの数
	 * @param rootPath ルートパス
	 * @return 音楽ファイルの名前などの、各音楽ファイルの詳細情報からなるリスト。中断された場合は null
	 */
	private static List<DapTrack> getAllTrackInfo(final Context context,
			final HashMap<Long, AlbumArtInfo> albumIdToArtInfo,
			final IGetTrackList interface_getAudioFile, final int maxNumsSongs, final String rootPath,
			final String[] allowedPaths, boolean writeArtwork) {
		// 変数
		final List<DapTrack> list = ListBuilder.createList();

		// DB から音楽ファイルの詳細情報を得る
		int numSongs = 0;
		ContentResolver cr = context.getContentResolver();
		if (cr != null) {
			Cursor cursor = null;
			try {
				// The sort order (album, track, title, path) fixes each track's index, and that
				// index is the id that every playlist stores.
				cursor =
						QueryUtils.queryWithoutId(cr, Media.EXTERNAL_CONTENT_URI,
								PROJECTION_ALL_TRACKS, SELECTION_ALL_TRACKS,
								new String[]
								{ rootPath }, SORTORDER_ALL_TRACKS);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int numAlbums = 0;
						do {
							// Cancellation returns null at once; the finally block still closes
							// the cursor.
							if (CancelableThread.canceled()) {
								return null;
							}
							
							// Stops once maxNumsSongs tracks have been built, so later rows, even
							// if valid, are never read.
							if (numSongs >= maxNumsSongs) {
								break;
							}

							// データベースから色々と取り出す
							final String path = cursor.getString(cursor.getColumnIndex(Media.DATA));

							// In a do-while, continue jumps to the moveToNext condition, so a
							// skipped row uses no numSongs slot and leaves the ids contiguous.
							if (!isValidTrack(path, rootPath, allowedPaths)) {
								continue;
							}

							final long id = cursor.getLong(cursor.getColumnIndex(Media._ID));
							final String title =
									cursor.getString(cursor.getColumnIndex(Media.TITLE));
							String artist = cursor.getString(cursor.getColumnIndex(Media.ARTIST));
							String album = cursor.getString(cursor.getColumnIndex(Media.ALBUM));
							final int trackNum = cursor.getInt(cursor.getColumnIndex(Media.TRACK));
							final long albumID =
									cursor.getLong(cursor.getColumnIndex(Media.ALBUM_ID));

							// MediaStore's placeholder for missing artist or album text is
							// replaced with an empty string before it is stored in the track.
							if (MediaStore.UNKNOWN_STRING.equals(artist)) {
								artist = "";
							}
							if (MediaStore.UNKNOWN_STRING.equals(album)) {
								album = "";
							}

							// データベースから色々と取り出す
							File file = new File(path);
							// SABI start and length in seconds, or (-1, 0) when the mood provider
							// has no single usable record.
							Pair<Long, Long> pair_val = getSabiStart(cr, id);
							final ShortNameTranslator translator =
									new ShortNameTranslator(file.getAbsolutePath(), rootPath);

							// Album Artwork
							int dirId = 0;
							boolean existAlbumArt = false;
							// Artwork is resolved once per album id. A hit in the shared map
							// reuses its directory id; a miss tries to create the artwork now.
							if (albumIdToArtInfo.containsKey(albumID)) {
								existAlbumArt = true;
								dirId = albumIdToArtInfo.get(albumID).getDirId();
							} else {
								// numAlbums starts at 0 in each call and grows only when new
								// artwork is produced, so it counts albums whose art this call
								// wrote.
								AlbumArtInfo albumArtInfo =
										getAndWriteAlbumArtInfo(context, interface_getAudioFile, albumID,
												numAlbums, rootPath, writeArtwork);
								if (albumArtInfo != null) {
									existAlbumArt = true;
									albumIdToArtInfo.put(albumID, albumArtInfo);
									// The directory id comes from the album's index before the
									// increment, which is the same value getAndWriteAlbumArtInfo
									// used for the file path.
									dirId = ALBUM_ART_INFO.getDirId(numAlbums);
									numAlbums++;
								}
							}

							// 色々と詰める
							final String shortname_folderpath = translator.getFolderName();
							final String shortname_filepath = translator.getFileName();

							// An empty short name only raises the error flag; the track is still
							// added with the empty short name.
							if (shortname_folderpath.equals("") || shortname_filepath.equals("")) {
								interface_getAudioFile.setShortnameError();
							}

							// The id passed here equals numSongs, which is also the index of this
							// track in the list, because each added track increments numSongs
							// exactly once.
							DapTrack data =
									new DapTrack(numSongs, title, "", artist, album, trackNum,
											getMassStoragePath(file.getParent(), rootPath), file.getName(),
											shortname_folderpath, shortname_filepath, pair_val.first,
											pair_val.second, albumID, dirId, existAlbumArt);

							// リストへ追加
							list.add(data);

							// 進捗の更新
							interface_getAudioFile.notifyProgress(numSongs, maxNumsSongs);

							// Incremented only after a track is added, so the next notifyProgress
							// index equals the count of tracks already added.
							++numSongs;

						} while (cursor.moveToNext());
					}
				}
			} catch (final InterruptedException ex) {
				// 処理が中断された
				AppLog.e(TAG, ex.toString());
				// An InterruptedException raised inside the try is treated like cancellation and
				// gives null.
				return null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		// Empty when there is no resolver or no row passes the filters.
		return list;
	}

	/**
	 * Loads the album's artwork bitmap, scales it, encodes it as JPEG and writes it, returning its
	 * size and path; it returns null when the directory cap is reached or any step fails.
	 */
	private static AlbumArtInfo getAndWriteAlbumArtInfo(Context context,
			IGetTrackList interface_getAudioFile, final long albumID,
			final int numAlbums, final String rootPath, boolean writeArtwork) {
		// Checked before any bitmap work, so albums past the cap cost no decoding.
		if (ALBUM_ART_INFO.getDirId(numAlbums) >= MAX_ALBUM_ART_DIR_NUM) {
			return null;
		}
		Bitmap bitmap = AlbumArtUtils.getAlbumArt(context, albumID, false);
		if (bitmap == null) {
			return null;
		}

		// scaleBitmap recycles the original when it makes a new bitmap, so only scaleBitmap is
		// used from here on.
		Bitmap scaleBitmap = scaleBitmap(bitmap);
		if (scaleBitmap == null) {
			return null;
		}

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// JPEG at quality 100; the byte size recorded in AlbumArtInfo is the size of this encoded
		// output.
		scaleBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
		// An empty encoding is treated as having no artwork for this album.
		if (byteArrayOutputStream.size() > 0) {
			String imgPath =
					writeAlbumArt(interface_getAudioFile, albumID, numAlbums, byteArrayOutputStream
							.toByteArray(), rootPath, writeArtwork);
			if (imgPath == null) {
				scaleBitmap.recycle();
				return null;
			}
			// Width, height and byte size describe the scaled JPEG; imgPath is the path that
			// writeAlbumArt returned.
			return new AlbumArtInfo(albumID, ALBUM_ART_INFO.getDirId(numAlbums),
							scaleBitmap.getWidth(), scaleBitmap.getHeight(), byteArrayOutputStream
									.size(), imgPath);
		} else {
			scaleBitmap.recycle();
			return null;
		}
	}

	/**
	 * 長辺が 220 になるように画像を縮小する
	 *
	 * @param bitmap 元の画像
	 * @return 縮小した画像。メモリ不足の場合は null
	 */
	private static Bitmap scaleBitmap(Bitmap bitmap) {
		// 取得した画像のリサイズ
		int longSide = 220;
		// Worked example: 500x300 takes the first branch, giving 220x132 (220*300/500) and scale
		// factors 0.44 and 0.44.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int newWidth;
		int newHeight;
		// Square images take the else branch and become 220x220. Images smaller than 220 are
		// enlarged, since the scale factor then exceeds 1.
		if (width > height) {
			newWidth = longSide;
			newHeight = newWidth * height / width;
		} else {
			newHeight = longSide;
			// Integer division truncates: 300x700 gives newWidth 220*300/700 = 94, so the aspect
			// ratio is only close, not exact.
			newWidth = newHeight * width / height;
		}
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap result;
		try {
			result =
					Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
			// createBitmap can return the source itself when no change is needed, so the source is
			// recycled only when a separate bitmap came back.
			if (result != bitmap){
				bitmap.recycle();
			}
			
		} catch (OutOfMemoryError err) {
			// On OutOfMemoryError the caller gets null and the source bitmap is not recycled here.
			return null;
		}
		return result;
	}

	/**
	 * アルバムアートの画像を保存する
	 *
	 * @param albumIndex アルバムアートの通し番号
	 * @param bytearray_album_cover 画像のバイト列
	 * @param writeArtwork 実際に書き出すかどうか
	 * @return 画像のパス名。書き出しに失敗した場合は null
	 */
	private static String writeAlbumArt(IGetTrackList interface_getAudioFile, final long albumID,
			final int albumIndex, final byte[] bytearray_album_cover, final String rootPath, boolean writeArtwork) {
		// Primary location: rootPath, then the callback's DAP top path, then the per-directory
		// file path from ALBUM_ART_INFO.
		String albumArtPath = rootPath + interface_getAudioFile.getDapTopPath() + ALBUM_ART_INFO.getPathName(ALBUM_ART_INFO.getDirId(albumIndex), albumID);
		
		// With writeArtwork false, the path is computed and returned without touching the file
		// system, as if the write had succeeded.
		if (writeArtwork) {
			String writePath = albumArtPath;
			boolean isRetry = true;

			while (isRetry) {
				// The loop runs at most twice: once at the primary path, then once under
				// LOCAL_APP_PRIVATE_DIR if the first attempt throws.
				isRetry = false; // 上手くいかない場合は、アプリ専用のディレクトリに一度だけ書き込みを試す
				
				FileOutputStream out = null;
				try {
					if(!checkAndCreateDirectory(writePath)){
						throw(new IOException("AlbumArt directory Not Created"));
					}
					out = new FileOutputStream(writePath);
					out.write(bytearray_album_cover);
					out.flush();
					// Returns the primary path even when the bytes were written to the fallback
					// location.
					return albumArtPath;
				} catch (FileNotFoundException e) {
					AppLog.e(TAG, e.toString());
					// Only a failure at the primary path switches to the fallback; a failure at
					// the fallback leaves isRetry false and the loop ends.
					if (writePath.equals(albumArtPath)) {
						writePath =
								rootPath
										+ AbstractDapWriter.LOCAL_APP_PRIVATE_DIR
										+ interface_getAudioFile.getDapTopPath()
										+ ALBUM_ART_INFO.getPathName(
												ALBUM_ART_INFO.getDirId(albumIndex), albumID);
						isRetry = true;
					}
				} catch (IOException e) {
					AppLog.e(TAG, e.toString());
					// FileNotFoundException is a subclass of IOException, so both catch blocks
					// take the same fallback step.
					if (writePath.equals(albumArtPath)) {
						writePath =
								rootPath
										+ AbstractDapWriter.LOCAL_APP_PRIVATE_DIR
										+ interface_getAudioFile.getDapTopPath()
										+ ALBUM_ART_INFO.getPathName(
												ALBUM_ART_INFO.getDirId(albumIndex), albumID);
						isRetry = true;
					}
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							AppLog.e(TAG, e.toString());
						}
					}
				}
			}
			// Reached only after both locations have failed; null tells getAndWriteAlbumArtInfo to
			// drop this album's artwork.
			albumArtPath = null;
		}
		return albumArtPath;
	}
	
	/**
	 * 指定パスにディレクトリを作成する。階層になっていれば、階層ごとに確認しながら作成
	 * 途中で失敗したら、作成されるフォルダ以下は無いものとする
	 *
	 * @param path 作成したいファイルのパス (最後の要素はファイル名として扱う)
	 * @return 作成結果
	 */
	private static boolean checkAndCreateDirectory(final String path){
		// Worked example: "/a/b/c.jpg" splits into "", "a", "b", "c.jpg"; the empty first part is
		// skipped and the last part is treated as the file name, so "/a" and then "/a/b" are
		// created if missing.
		boolean result = false;
		String[] separateDirectory = path.split(StringUtils.FILE_SEPERATOR_FOR_REGS);
		String createDirectory = "";
		if(separateDirectory.length > 0){
			for(int i = 0; i < separateDirectory.length - 1; i++){
				final String directoryName = separateDirectory[i];
				if( ! directoryName.equals("")){
					// The built path always starts with the separator, so a relative input is
					// handled as if it were absolute.
					createDirectory = createDirectory + File.separator + directoryName;
					File systemFile = new File(createDirectory);
					if( ! systemFile.exists()){
						// On the first failed mkdir it returns false; directories made earlier at
						// higher levels are left in place.
						if( ! systemFile.mkdir()){
							return result;
						}
					}
				}
			}
			// Returns true also when nothing needed creating, including a path with no separator,
			// where the loop does not run.
			result = true;
		}
		return result;
	}

	/**
	 * MoodのProvider から、音楽ファイルの SABI 情報を得る
	 *
	 * @param cr コンテントリゾルバ
	 * @param songID 音楽ファイルのID
	 * @return SABI の開始位置と長さ (秒)。情報が無い場合は (-1, 0)
	 */
	private static Pair<Long, Long> getSabiStart(final ContentResolver cr, final long songID) {
		/* コンテントプロバイダの特定のテーブルから指定フィールドのレコードを取り出す */
		Cursor cursor = null;
		try {
			// Looks up the mood provider row for this MediaStore audio id.
			cursor =
					QueryUtils.queryWithoutId(cr, MoodsColumns.CONTENT_URI, PROJECTION_SABI_INFO,
							SELECTION_SABI_INFO, new String[]
							{ String.valueOf(songID) }, null);
			/* レコードがちょうど1件取れた場合のみ SABI 情報を得る */
			if (((cursor != null) && (cursor.getCount() == 1)) && cursor.moveToFirst()) {
				final long start =
						cursor.getLong(cursor.getColumnIndex("SABI_START"));
				final long duration =
						cursor.getLong(cursor.getColumnIndex("SABI_DURATION"));
				// A start of -1 or a zero duration both mean no SABI data.
				if ((start == -1) || (duration == 0L)) {
					return new Pair<Long, Long>(-1L, 0L);
				} else {
					// Integer division truncates: a stored 65500 and 30000 become 65 and 30.
					return new Pair<Long, Long>(start / 1000L, duration / 1000L);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return new Pair<Long, Long>(-1L, 0L);
	}

	/**
	 * 親ディレクトリのパスから、ベースとなるディレクトリ以下の相対パスを作る
	 *
	 * @param path 親ディレクトリのパス
	 * @param topPath ベースとなるディレクトリ
	 * @return 末尾に区切り文字を付けた相対パス
	 */
	private static String getMassStoragePath(String path, String topPath) {
		// An empty path or top path gives an empty folder name instead of throwing.
		if (TextUtils.isEmpty(path) || TextUtils.isEmpty(topPath)) {
			return "";
		}
		// Only the lengths are compared; the code does not check that path really starts with
		// topPath before cutting its prefix.
		if (path.length() < topPath.length()) {
			return "";
		}
		// Example: parent "/root/Music/Pop" with topPath "/root" gives "/Music/Pop/". When parent
		// equals topPath the result is just the separator.
		path = path.substring(topPath.length());
		return path + File.separator;
	}

	/**
	 * 拡張プレイリストを得る
	 *
	 * @param context コンテキスト
	 * @param trackList プレイリストの元となる音楽ファイルのリスト
	 * @return プレイリストのリスト。中断された場合は null
	 */
	public static List<List<DapPlaylist>> getExPlaylists(final Context context,
			final List<DapTrack> trackList, final String rootPath, final String[] allowedPaths) {
		// Bad arguments give an empty outer list, while cancellation in a mood query gives null.
		if ((context == null) || (trackList == null) || TextUtils.isEmpty(rootPath)
				|| (allowedPaths == null)) {
			return ListBuilder.createMultiList();
		}

		List<List<DapPlaylist>> list = ListBuilder.createMultiList();

		// The outer list always has three entries in this order: 13 mood lists (empty moods kept,
		// as isPlaylistMode is false), 4 subcategory lists and the link lists.
		List<DapPlaylist> jvc13CategoryPlaylistBuffer =
				getJvc13CategoryPlaylist(context, trackList, false, rootPath, allowedPaths);
		if (jvc13CategoryPlaylistBuffer == null) {
			return null;
		}
		list.add(jvc13CategoryPlaylistBuffer);

		List<DapPlaylist> jvc4CategoryPlaylistBuffer =
				getJvc4CategoryPlaylist(context, trackList, rootPath, allowedPaths);
		if (jvc4CategoryPlaylistBuffer == null) {
			return null;
		}
		list.add(jvc4CategoryPlaylistBuffer);
		
		// Built from fixed tables only, without provider queries or cancellation checks, so it
		// never returns null.
		List<DapPlaylist> jvcLinkPlaylistBuffer = getJvcLinkPlaylist(context);
		list.add(jvcLinkPlaylistBuffer);

		return list;
	}

	/**
	 * Plain concatenation; folderName already begins and ends with a separator, so "/root" +
	 * "/Music/" + "a.mp3" gives "/root/Music/a.mp3".
	 */
	private static String getAbsolutePath(final String folderName, final String fileName,
			final String rootPath) {
		return rootPath + folderName + fileName;
	}

	/**
	 * 13 のムードごとの音楽ファイルカテゴリを生成する
	 *
	 * @param context コンテキスト
	 * @param list 音楽ファイルのリスト
	 * @return 音楽ファイルのカテゴリごとのリスト。中断された場合は null
	 */
	public static List<DapPlaylist> getJvc13CategoryPlaylist(
			final Context context, final List<DapTrack> list, boolean isPlaylistMode,
			final String rootPath, final String[] allowedPaths) {
		// Returns an empty list on bad input or a missing resolver, and null only on cancellation.
		List<DapPlaylist> playlists = ListBuilder.createList();
		if ((context == null) || (list == null) || (TextUtils.isEmpty(rootPath))
				|| (allowedPaths == null)) {
			return playlists;
		}
		ContentResolver cr = context.getContentResolver();
		if (cr == null) {
			return playlists;
		}

		// Mood ids 1 to 13 are used both as the display-name key and as the DETAIL_MOOD_ID
		// selection argument.
		for (int i = 1; i <= 13; ++i) {
			DapPlaylist playlist = new DapPlaylist(MoodsUtils.getMoodName(context, i));
			Cursor cursor = null;
			try {
				cursor =
						QueryUtils.queryWithoutId(cr, MoodsColumns.CONTENT_URI, PROJECTION_MOODS,
								SELECTION_MOODS, new String[]
								{ String.valueOf(i), rootPath }, SORTORDER_MOODS);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							// The finally block below still runs on this return, closing the
							// cursor; the list it adds to is then dropped.
							if (CancelableThread.canceled()) {
								return null;
							}
							final String path =
									cursor.getString(cursor.getColumnIndex("PATH"));

							// Each member is stored as an index into the given track list, not as
							// a path.
							if (isValidTrack(path, rootPath, allowedPaths)) {
								try {
									// 実際に後ろに追加する
									playlist.add(getTrackIdByPath(path, list, rootPath));
								} catch (DapUtilities.IdNotFoundException e) {
									// A path that passes isValidTrack but is not in the track
									// list, for example one beyond the NUM_MAX_FILES cap, is
									// logged and skipped.
									AppLog.d(TAG, e.toString());
								}
							}
						} while (cursor.moveToNext());
					}
				}
			} finally {
				// プレイリストモードでは、空のカテゴリは追加しない
				if (!isPlaylistMode || (playlist.getCount() > 0)) {
					// Because this is in finally, the playlist is appended even if the query
					// throws. Outside playlist mode all 13 moods are kept, so each one's position
					// equals its mood id minus one.
					playlists.add(playlist);
				}
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return playlists;
	}

	/**
	 * サブムードカテゴリを生成する
	 *
	 * @param context コンテキスト
	 * @param list 音楽ファイルのリスト
	 * @return サブムードカテゴリごとのリスト。中断された場合は null
	 */
	private static List<DapPlaylist> getJvc4CategoryPlaylist(
			final Context context, final List<DapTrack> list, final String rootPath,
			final String[] allowedPaths) {
		// detailNum groups mood ids 1 to 13 into four subcategories of sizes 4, 3, 3 and 3; row i
		// is the group for subcategory i.
		final int summaryNum = NUM_SUBCATEGORY;
		final int[][] detailNum =
		{ { 1, 2, 3, 4 },
				{ 5, 6, 7 },
				{ 8, 9, 10 },
				{ 11, 12, 13 } };
		List<DapPlaylist> playlists = ListBuilder.createList();
		if ((context == null) || (list == null) || (TextUtils.isEmpty(rootPath))
				|| (allowedPaths == null)) {
			return playlists;
		}
		ContentResolver cr = context.getContentResolver();
		if (cr == null) {
			return playlists;
		}
		// Subcategory i (0 to 3) gets its name from getSummaryMoodName and is filled by its moods
		// in row order.
		for (int i = 0; i < summaryNum; ++i) {
			DapPlaylist playlist = new DapPlaylist(MoodsUtils.getSummaryMoodName(context, i));

			for (final int j : detailNum[i]) {
				Cursor cursor = null;
				try {
					cursor =
							QueryUtils.queryWithoutId(cr, MoodsColumns.CONTENT_URI, PROJECTION_MOODS,
									SELECTION_MOODS, new String[]
									{ String.valueOf(j), rootPath }, SORTORDER_MOODS);

					if (cursor != null) {
						if (cursor.moveToFirst()) {
							do {
								if (CancelableThread.canceled()) {
									return null;
								}
								final String path =
										cursor.getString(cursor.getColumnIndex("PATH"));

								// Tracks are appended mood by mood with no de-duplication, and
								// each mood's tracks are sorted by the provider's album and track
								// order.
								if (isValidTrack(path, rootPath, allowedPaths)) {
									try {
										// 実際に後ろに追加する
										playlist.add(getTrackIdByPath(path, list, rootPath));
									} catch (DapUtilities.IdNotFoundException e) {
										AppLog.d(TAG, e.toString());
									}
								}
							} while (cursor.moveToNext());
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			// Each of the four subcategories is added even when it is empty.
			playlists.add(playlist);
		}

		return playlists;
	}

	/**
	 * Builds four fixed playlists whose stored values are mood positions, not track indices: each
	 * row is the matching getJvc4CategoryPlaylist row minus one, which matches a mood's place in
	 * the 13-entry mood list. Only the names come from context.
	 */
	private static List<DapPlaylist> getJvcLinkPlaylist(final Context context) {
		// サブムードカテゴリごとに、属するムードカテゴリの番号
		final int[][] detailNum = {
		{ 0, 1, 2, 3 },
		{ 4, 5, 6 },
		{ 7, 8, 9 },
		{ 10, 11, 12 }
		};

		List<DapPlaylist> playlists = ListBuilder.createList();
		
		// Throws junit's AssertionFailedError if the table does not have NUM_SUBCATEGORY rows.
		Assert.assertTrue(detailNum.length == NUM_SUBCATEGORY);
		int i=0;
		while (i<detailNum.length) {
			String name = MoodsUtils.getSummaryMoodName(context, i);
			DapPlaylist playlist = new DapPlaylist(name);
			for (int trackId : detailNum[i]) {
				playlist.add(trackId);
			}
			playlists.add(playlist);

			i++;
		}
		
		return playlists;
	}

	/**
	 * 通常のプレイリスト情報を得る
	 *
	 * @param context コンテキスト
	 * @param list 音楽ファイルのリスト
	 * @param maxNumPlaylists 必要とするプレイリストの数の上限
	 * @return プレイリストのリスト。中断された場合は null
	 */
	public static List<DapPlaylist> getNormalPlaylist(final Context context,
			final List<DapTrack> list, final String rootPath, final String[] allowedPaths,
			final int maxNumPlaylists) {
		// Returns an empty list on bad input or a missing resolver, and null only on cancellation.
		List<DapPlaylist> normalBuffer = ListBuilder.createList();
		if ((context == null) || (list == null) || TextUtils.isEmpty(rootPath)
				|| (allowedPaths == null)) {
			return normalBuffer;
		}

		// ContentResolverの取得
		ContentResolver cr = context.getContentResolver();
		if (cr == null) {
			return normalBuffer;
		}

		// プレイリスト名を全部吸い出す
		Cursor playlistCursor = null;
		try {
			// Reads every playlist name, sorted by name; members are read per playlist below.
			playlistCursor =
					QueryUtils.queryWithoutId(cr, MusicPlaylistColumn.CONTENT_URI,
							PROJECTION_PLAYLISTS, null, null,
							SORTORDER_PLAYLISTS);
			if (playlistCursor != null) {
				if (playlistCursor.moveToFirst()) {
					do {
						final long playlistID =
								playlistCursor.getLong(playlistCursor
										.getColumnIndex("_id"));
						Cursor trackCursor = null;
						try {
							// Members of one playlist in play order, limited to music files whose
							// path contains rootPath.
							trackCursor =
									QueryUtils.queryWithId(cr, QueryUtils.PlaylistUriComposer,
											playlistID, PROJECTION_PLAYLIST, SELECTION_PLAYLIST,
											new String[]
											{ rootPath }, SORTORDER_PLAYLIST);
							// continue in the do-while jumps to moveToNext after finally closes
							// trackCursor; it also skips the maxNumPlaylists check for this
							// playlist.
							if (trackCursor == null || !trackCursor.moveToFirst()) {
								// 曲が取れないプレイリストは件数の判定をせずに次へ
								continue;
							}
							// プレイリスト名
							String playlistName =
									playlistCursor.getString(playlistCursor
											.getColumnIndex("name"));
							DapPlaylist playlist = new DapPlaylist(playlistName);

							// プレイリストに入る曲
							do {
								// Cancellation returns null; both finally blocks still close their
								// cursors.
								if (CancelableThread.canceled()) {
									return null;
								}

								// 曲を登録
								final String path = trackCursor
										.getString(trackCursor
												.getColumnIndex("data"));
								if (isValidTrack(path, rootPath, allowedPaths)) {
									try {
										// 実際に追加する
										playlist.add(getTrackIdByPath(path, list, rootPath));
									} catch (DapUtilities.IdNotFoundException e) {
										AppLog.d(TAG, e.toString());
									}
									// Only valid paths reach this check, and the count grows only
									// when the path matched a track, so the cap counts tracks
									// actually stored.
									if (playlist.getCount() >= MAX_NUM_SONGS_IN_PLAYLIST_FOR_DB) {
										break;
									}
								}
							} while (trackCursor.moveToNext());
							// Playlists that end up with no matched tracks are left out and do not
							// count toward maxNumPlaylists.
							if (playlist.getCount() > 0) {
								normalBuffer.add(playlist);
							}
						} finally {
							if (trackCursor != null) {
								trackCursor.close();
							}
						}

						// Stops once maxNumPlaylists non-empty playlists have been collected;
						// playlists after that in name order are never read.
						if (normalBuffer.size() >= maxNumPlaylists) {
							break;
						}

					} while (playlistCursor.moveToNext());
				}
			}
		} finally {
			if (playlistCursor != null) {
				playlistCursor.close();
			}
		}

		return normalBuffer;
	}

	/**
	 * Linear scan, so each lookup costs one pass over the track list. The returned index is the id
	 * getAllTrackInfo gave that track.
	 */
	private static int getTrackIdByPath(final String path, final List<DapTrack> trackList, final String rootPath) throws IdNotFoundException {
		for (int i = 0; i < trackList.size(); ++i) {
			DapTrack track = trackList.get(i);
			// 曲の名前を組み立てる
			String path_of_list_member =
					rootPath + track.getFolderName() + track.getFileName();

			// 同じだったら
			if (path_of_list_member.equals(path)) {
				// Returns the first match; a path repeated in the list can only ever resolve to
				// its earliest index.
				return i;
			}
		}
		// 対応するものが無い場合
		throw new IdNotFoundException(path + " isnot found");
	}

	/**
	 * Builds video DapTrack entries in the same index-as-id form used for audio, so
	 * getVideoPlaylist can refer to them by position. Returns null on cancellation.
	 */
	public static List<DapTrack> getVideoTrackList(final Context cont, final String rootPath,
			final String[] allowedPaths, IGetTrackList getTrackListInterface) {
		List<DapTrack> buffer = ListBuilder.createList();
		if ((cont == null) || TextUtils.isEmpty(rootPath) || (allowedPaths == null)
				|| (getTrackListInterface == null)) {
			return buffer;
		}

		// ContentResolver の取得
		ContentResolver cr = cont.getContentResolver();
		if (cr == null) {
			return buffer;
		}

		// アクセス結果を保持するカーソル
		Cursor vCursor = null;
		try {
			// No selection is given, so every video row is read and isValidTrack alone decides
			// which ones are kept.
			vCursor =
					QueryUtils.queryWithoutId(cr, Video.Media.EXTERNAL_CONTENT_URI,
							PROJECTION_VIDEO_TRACKS, null, null, SORTORDER_VIDEO_TRACKS);
			if (vCursor != null) {
				// 情報が無い場合
				if (vCursor.moveToFirst() == false) {
					return buffer;
				}
				// 新しくリストを作る
				int max = vCursor.getCount();
				int size = 0;
				do {
					// Cancellation returns null; the finally block closes the cursor.
					if (CancelableThread.canceled()) {
						return null;
					}
					String _data = CursorHelper.getString(vCursor, Video.Media.DATA);
					if (isValidTrack(_data, rootPath, allowedPaths)) {
						File file = new File(_data);
						long id = CursorHelper.getLong(vCursor, Video.Media._ID);
						String title = CursorHelper.getString(vCursor, Video.Media.TITLE);
						String artist = CursorHelper.getString(vCursor, Video.Media.ARTIST);
						String album = CursorHelper.getString(vCursor, Video.Media.ALBUM);
						String category = CursorHelper.getString(vCursor, Video.Media.CATEGORY);
						// A missing category becomes an empty string, because it is passed to
						// DapTrack in the second text slot.
						if(category == null) {
							category = "";
						}
						if (MediaStore.UNKNOWN_STRING.equals(artist)) {
							artist = "";
						}
						if (MediaStore.UNKNOWN_STRING.equals(album)) {
							album = "";
						}
						// As for audio, the id is the track's index in the list. Short names
						// are empty, SABI is (-1, 0), there is no artwork directory (-1), and the
						// video's media id goes where audio tracks pass the album id.
						DapTrack track =
								new DapTrack(size, title, category, artist, album, 0, DapUtilities.getFolder(
										rootPath, file), file.getName(), "", "", -1L, 0L, id, -1, false);
						buffer.add(track);
						getTrackListInterface.notifyProgress(size, max);
						size++;
						// Counts only added tracks; once NUM_MAX_FILES (65533) videos are in the
						// list, later rows are ignored.
						if (size >= NUM_MAX_FILES) {
							break;
						}
					}
				} while (vCursor.moveToNext());
			}
		} finally {
			if (vCursor != null) {
				vCursor.close();
			}
		}
		return buffer;
	}
	
	/**
	 * Gives the parent folder relative to rootPath, ending in a separator: "/root" with
	 * "/root/Movies/a.mp4" gives "/Movies/". Unlike getMassStoragePath, it throws instead of
	 * returning an empty string.
	 */
	private static String getFolder(final String rootPath, final File file) {
		if ((rootPath == null) || (file == null)) {
			throw new IllegalArgumentException();
		}
		final String path = file.getParent();
		if (path == null) {
			throw new IllegalArgumentException();
		}
		// substring throws StringIndexOutOfBoundsException when the parent path is shorter than
		// rootPath.
		final String cut = path.substring(rootPath.length());
		if (cut == null) {
			throw new IllegalArgumentException();
		}
		return cut + File.separator;
	}
	
	public static List<DapPlaylist> getVideoPlaylist(Context context,
			List<DapTrack> trackList, final String rootPath, final String[] allowedPaths) {
		List<DapPlaylist> videoPlaylists = ListBuilder.createList();
		// Unlike the audio builders, this also treats an empty allowedPaths array as bad input.
		if (context == null || trackList == null || TextUtils.isEmpty(rootPath) || allowedPaths == null || allowedPaths.length <= 0) {
			return videoPlaylists;
		}

		ContentResolver cr = context.getContentResolver();
		if (cr == null) {
			return videoPlaylists;
		}

		// プレイリスト名を検索する
		Cursor playlistCursor = null;
		try {
			// A null projection asks for all columns; only "_id" and "name" are read.
			playlistCursor = QueryUtils.queryWithoutId(cr, VideoPlaylistColumn.CONTENT_URI, null, null, null, SORTORDER_VIDEO_PLAYLISTS);
			if(playlistCursor != null) {
				if(playlistCursor.moveToFirst()) {
					do {
						long id = CursorHelper.getLong(playlistCursor, "_id");
						String name = CursorHelper.getString(playlistCursor, "name");
						// A playlist with a null name ends the whole scan, returning the playlists
						// gathered so far.
						if (name == null) {
							return videoPlaylists;
						}
						DapPlaylist videoPlaylist = new DapPlaylist(name);
						// プレイリストから動画ファイルのID を得る
						Cursor trackCursor = null;
						try{
							// Cancellation is checked once per playlist before its member query
							// and returns null.
							if(CancelableThread.canceled()){
								return null;
							}
							// The playlist id is passed both to the URI composer and as the
							// playlist_id selection argument.
							trackCursor = QueryUtils.queryWithId(cr, QueryUtils.VideoPlaylistComposer, id, PROJECTION_PLAYLIST_TRACKS, SELECTION_PLAYLIST_TRACKS, new String[]{String.valueOf(id)} , SORTORDER_PLAYLIST_TRACKS);
							// 曲が取れない場合は次のプレイリストへ
							if(trackCursor == null || !trackCursor.moveToFirst()) {
								// continue goes to the playlist cursor's moveToNext after finally
								// closes trackCursor, skipping the empty-playlist check below.
								continue;
							}
							do {
								// プレイリストから動画ファイルのパスを取得
								String path = CursorHelper.getString(trackCursor, "path");
								if(TextUtils.isEmpty(path)){
									// An empty member path ends the whole method, and the playlist
									// being built is not included.
									return videoPlaylists;
								}
								if(isValidTrack(path, rootPath, allowedPaths)){
									// -1 means the path is not in the video track list, for
									// example because of the NUM_MAX_FILES cap; such members are
									// skipped.
									int trackId = getTrackIdFromPath(trackList, rootPath, path);
									if(trackId != -1){
										videoPlaylist.add(trackId);
										if(videoPlaylist.getCount() >= MAX_NUM_TRACKS_IN_PLAYLIST){
											break;
										}
									}
								}									
							}while( trackCursor.moveToNext());		
						}finally{
							if(trackCursor != null) {
								trackCursor.close();
							}
						}
						// 空のプレイリストは追加しない
						if(videoPlaylist.getCount() > 0){
							videoPlaylists.add(videoPlaylist);
						}
					}while(playlistCursor.moveToNext());
				}
			}
		}finally{
			if(playlistCursor != null) {
				playlistCursor.close();
			}
		}
		return videoPlaylists;
	}

	/**
	 * Same index lookup as getTrackIdByPath, but it returns -1 instead of throwing and skips null
	 * entries in the list.
	 */
	private static int getTrackIdFromPath(List<DapTrack> trackList, String rootPath, String path) {
		int tracksSize = 0;
		// tracksSize is assigned inside the condition, so the loop below uses the size read here.
		if(trackList == null || (tracksSize=trackList.size()) <=0 || TextUtils.isEmpty(path)){
			return -1;
		}
		for(int i = 0; i < tracksSize; ++i){
			DapTrack track = trackList.get(i);
			if(track == null) {
				continue;
			}
			String nowPath = rootPath + track.getFolderName() + track.getFileName();
			if(nowPath.equals(path)){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Turns index-based video playlists into lists of name, folder and file entries. It returns
	 * null on cancellation and stops early, keeping what it has built, when an entry cannot be
	 * resolved.
	 */
	public static List<DapVideoExPlaylist> getVideoExPlaylist(
			List<DapTrack> tracklist, List<DapPlaylist> videoPlaylist){
		// プレイリスト情報の作成
		List<DapVideoExPlaylist> playlists = ListBuilder.createList();
		if(tracklist == null || videoPlaylist == null){
			return playlists;
		}
		
		for(DapPlaylist playlist : videoPlaylist) {
			
			DapVideoExPlaylist list = new DapVideoExPlaylist(playlist.getName());
		
			int num = playlist.getCount();
			for(int i=0; i<num; i++) {
				
				if(CancelableThread.canceled()){
					return null;
				}
				
				int trackId = playlist.getTrackId(i);
				// An index past the end of the track list ends the whole conversion; the playlist
				// being built is not added.
				if(trackId >= tracklist.size()) {
					return playlists;
				}
				DapTrack track = tracklist.get(trackId);
				
				// A null track or a null created entry also ends the conversion with the playlists
				// finished so far.
				if(track == null) {
					return playlists;
				}
				
				DapVideoExPlaylist.DapVideoTrack videoTrack = DapVideoExPlaylist.createTrack(track.getTrackName(), track.getFolderName(), track.getFileName());
						
				if(videoTrack == null) {
					return playlists;
				}				
				list.addTrack(videoTrack);
			}
			// Playlists that produced no entries are left out.
			if(list.getCount() > 0){
				playlists.add(list);
			}
		}
		
		return playlists;
	}

	/**
	 * Deletes everything under topPath, and topPath itself; a path that does not exist is left as
	 * it is.
	 */
	public static void deletePreviousArtworks(final String topPath){
		File dir = new File(topPath);
		deleteRecursive(dir);
	}

	/**
	 * Deletes depth-first, files and children before their directory, because File.delete only
	 * removes an empty directory; the boolean results of delete are not checked.
	 */
	private static void deleteRecursive(File dir) {
		if(!dir.exists()){
			return;
		}

		if(dir.isFile()){
			dir.delete();
		}else if(dir.isDirectory()){
			File[] files = dir.listFiles();
			for(int i=0; i<files.length;i++){
				deleteRecursive(files[i]);
			}
			dir.delete();
		}
	}
	
	/**
	 * 内部で利用する例外、IdNotFoundException
	 *
	 */
	static class IdNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;

		public IdNotFoundException(final String msg) {
			super(msg);
		}
	}

}
