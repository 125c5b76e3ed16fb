package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for Android's media store (MediaProvider, authority "media") and its media scanner.
 * An SQLite database is filled from a folder: each row of its media.tsv (relative path, kind
 * audio or video, title, artist, album, genre, track, duration ms, category) is one file, ids
 * in listing order; each .m3u file in the folder is a playlist. Album art is the album folder's
 * cover.jpg, a video's thumbnail the .jpg beside it. Queries pass the caller's projection,
 * selection and sort order to SQLiteQueryBuilder as written.
 */
public class MediaStoreStub extends ContentProvider {
	private static final String FILE_COLS = "_data TEXT, _display_name TEXT, _size INTEGER, mime_type TEXT, "
			+ "date_added INTEGER, date_modified INTEGER, title TEXT, artist TEXT, album TEXT, duration INTEGER";
	private static final String AUDIO_COLS = FILE_COLS
			+ ", artist_id INTEGER, album_id INTEGER, genre TEXT, genre_id INTEGER, track INTEGER, is_music INTEGER";
	private static final String VIDEO_COLS = FILE_COLS + ", category TEXT, datetaken INTEGER, bookmark INTEGER, "
			+ "bucket_id TEXT, bucket_display_name TEXT, description TEXT, isprivate INTEGER, language TEXT, "
			+ "latitude REAL, longitude REAL, mini_thumb_magic INTEGER, resolution TEXT, tags TEXT";
	private static final String ART = " LEFT JOIN album_art USING (album_id)";
	private static final String[] SCHEMA = {
		"CREATE TABLE audio (_id INTEGER PRIMARY KEY, " + AUDIO_COLS + ")",
		"CREATE TABLE video (_id INTEGER PRIMARY KEY, " + VIDEO_COLS + ")",
		"CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)",
		"CREATE TABLE video_thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, video_id INTEGER, kind INTEGER)",
		"CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT, date_added INTEGER, date_modified INTEGER)",
		"CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)",
		"CREATE VIEW albums AS SELECT album_id AS _id, album, artist, artist_id, COUNT(*) AS numsongs,"
				+ " album_art._data AS album_art FROM audio" + ART + " GROUP BY album_id",
		"CREATE VIEW artist_albums AS SELECT album_id AS _id, album, artist, artist_id, COUNT(*) AS numsongs_by_artist,"
				+ " album_art._data AS album_art FROM audio" + ART + " GROUP BY album_id, artist_id",
		"CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id) AS number_of_albums,"
				+ " COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id",
		"CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM audio WHERE genre_id IS NOT NULL GROUP BY genre_id",
		"CREATE VIEW playlist_members AS SELECT playlist_map._id AS _id, audio_id, playlist_id, play_order, "
				+ AUDIO_COLS.replaceAll(" [A-Z]+", "") + " FROM playlist_map JOIN audio ON audio._id = audio_id",
	};
	/** Path under content://media/external/, table or view, column that the path's number selects. */
	private static final String[][] PATHS = {
		{ "audio/media", "audio", null }, { "audio/media/#", "audio", "_id" },
		{ "audio/albums", "albums", null }, { "audio/albums/#", "albums", "_id" },
		{ "audio/artists", "artists", null }, { "audio/artists/#", "artists", "_id" },
		{ "audio/artists/#/albums", "artist_albums", "artist_id" },
		{ "audio/genres", "genres", null }, { "audio/genres/#", "genres", "_id" },
		{ "audio/genres/#/members", "audio", "genre_id" },
		{ "audio/playlists", "playlists", null }, { "audio/playlists/#", "playlists", "_id" },
		{ "audio/playlists/#/members", "playlist_members", "playlist_id" },
		{ "audio/albumart", "album_art", null }, { "audio/albumart/#", "album_art", "album_id" },
		{ "video/media", "video", null }, { "video/media/#", "video", "_id" },
		{ "video/thumbnails", "video_thumbnails", null }, { "video/thumbnails/#", "video_thumbnails", "_id" },
	};
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int i = 0; i < PATHS.length; i++) {
			MATCHER.addURI(MediaStore.AUTHORITY, "external/" + PATHS[i][0], i);
		}
	}

	private static File _folder;
	private SQLiteDatabase _db;

	/** Registers a media store filled from folder as the provider of authority "media". */
	public static void install(File folder) {
		_folder = folder;
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		Robolectric.buildContentProvider(MediaStoreStub.class).create(info);
	}

	@Override
	public boolean onCreate() {
		_db = SQLiteDatabase.create(null);
		for (String sql : SCHEMA) {
			_db.execSQL(sql);
		}
		try {
			scan();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	private void scan() throws IOException {
		Map<String, Long> artists = new HashMap<>(), albums = new HashMap<>(), genres = new HashMap<>();
		long id = 0;
		for (String line : Files.readAllLines(new File(_folder, "media.tsv").toPath())) {
			String[] f = Arrays.copyOf(line.split("\t", -1), 9);
			boolean audio = "audio".equals(f[1]);
			if (!audio && !"video".equals(f[1])) {
				continue;
			}
			File file = new File(_folder, f[0]);
			String name = file.getName(), base = name.replaceFirst("\\.[^.]*$", ""), ext = name.substring(base.length()).replace(".", "");
			ContentValues v = new ContentValues();
			v.put("_id", ++id);
			v.put("_data", file.getAbsolutePath());
			v.put("_display_name", name);
			v.put("_size", file.length());
			v.put("mime_type", MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase()));
			v.put("date_added", file.lastModified() / 1000);
			v.put("date_modified", file.lastModified() / 1000);
			v.put("title", empty(f[2]) ? base : f[2]);
			v.put("artist", empty(f[3]) ? MediaStore.UNKNOWN_STRING : f[3]);
			v.put("album", empty(f[4]) ? MediaStore.UNKNOWN_STRING : f[4]);
			v.put("duration", empty(f[7]) ? 0 : Long.parseLong(f[7].trim()));
			if (audio) {
				int known = albums.size();
				long albumId = key(albums, v.getAsString("album") + "\n" + file.getParent());
				File art = new File(file.getParentFile(), "cover.jpg");
				if (albums.size() > known && art.isFile()) {
					_db.execSQL("INSERT INTO album_art VALUES (?, ?)", new Object[] { albumId, art.getAbsolutePath() });
				}
				v.put("album_id", albumId);
				v.put("artist_id", key(artists, v.getAsString("artist")));
				v.put("genre", empty(f[5]) ? null : f[5]);
				v.put("genre_id", empty(f[5]) ? null : key(genres, f[5]));
				v.put("track", empty(f[6]) ? 0 : Integer.parseInt(f[6].trim()));
				v.put("is_music", 1);
			} else {
				v.put("category", empty(f[8]) ? null : f[8]);
				File thumb = new File(file.getParentFile(), base + ".jpg");
				if (thumb.isFile()) {
					_db.execSQL("INSERT INTO video_thumbnails VALUES (?, ?, ?, ?)", new Object[] { id, thumb.getAbsolutePath(), id,
							MediaStore.Video.Thumbnails.MINI_KIND });
				}
			}
			_db.insert(audio ? "audio" : "video", null, v);
		}
		File[] lists = _folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".m3u"));
		Arrays.sort(lists);
		for (int i = 0; i < lists.length; i++) {
			long modified = lists[i].lastModified() / 1000;
			_db.execSQL("INSERT INTO playlists VALUES (?, ?, ?, ?, ?)", new Object[] { i + 1,
					lists[i].getName().replaceFirst("\\.[^.]*$", ""), lists[i].getAbsolutePath(), modified, modified });
			int order = 0;
			for (String line : Files.readAllLines(lists[i].toPath())) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					_db.execSQL("INSERT INTO playlist_map (playlist_id, audio_id, play_order) SELECT ?, _id, ? FROM audio WHERE _data = ?",
							new Object[] { i + 1, ++order, new File(_folder, line.trim()).getAbsolutePath() });
				}
			}
		}
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static long key(Map<String, Long> keys, String name) {
		Long k = keys.get(name);
		if (k == null) {
			keys.put(name, k = (long) keys.size() + 1);
		}
		return k;
	}

	private static String[] withId(String id, String[] args) {
		return args == null ? new String[] { id } : DatabaseUtils.appendSelectionArgs(new String[] { id }, args);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = MATCHER.match(uri);
		if (code < 0) {
			return null;
		}
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(PATHS[code][1]);
		if (PATHS[code][2] != null) {
			qb.appendWhere(PATHS[code][2] + "=?");
			selectionArgs = withId(uri.getPathSegments().get(3), selectionArgs);
		}
		Cursor c = qb.query(_db, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int code = MATCHER.match(uri);
		// Only video rows change here; audio, playlist and other paths return 0 untouched, whereas
		// Android's media store updates them too.
		if (code < 0 || !"video".equals(PATHS[code][1])) {
			return 0;
		}
		if (PATHS[code][2] != null) {
			selection = DatabaseUtils.concatenateWhere("_id=?", selection);
			selectionArgs = withId(uri.getLastPathSegment(), selectionArgs);
		}
		int count = _db.update("video", values, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	/** Album art for albumart/#, the thumbnail for video/media/#. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		boolean video = uri.getPath().contains("/video/");
		try (Cursor c = _db.rawQuery(video ? "SELECT _data FROM video_thumbnails WHERE video_id = ?"
				: "SELECT _data FROM album_art WHERE album_id = ?", new String[] { uri.getLastPathSegment() })) {
			if (!c.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		return new AssetFileDescriptor(openFile(uri, "r"), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
	}

	@Override
	public String getType(Uri uri) {
		// Gives no MIME type for any uri, unlike Android's media store, which names a type for its
		// media paths.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Adds no row and returns null, unlike Android's media store, which inserts the row and
		// returns the new row's uri.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Removes nothing and returns 0, unlike Android's media store, which deletes the matched
		// rows.
		return 0;
	}
}
