/*
 * Holds the player's last known playback state (song, playlist, position, status, title, artist,
 * duration, artwork) and keeps it in a private SharedPreferences file. The constructor and
 * restore() use the same defaults, so a new instance and a restore from an empty store end up in
 * the same state. save() writes every field except the decoded artwork bitmap. restore() rebuilds
 * that bitmap from the stored artwork URI, so the URI is the only lasting record of the artwork.
 */
package com.renvetro.kmc.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.renvetro.kmc.artwork.AlbumArtUtils;
import com.renvetro.kmc.tools.AppLog;

public class SongPlayerStatus {
	/**
	 * Also used as the SharedPreferences file name in restore() and save(), so renaming the class
	 * changes which file is read and written.
	 */
	private static final String TAG = SongPlayerStatus.class.getSimpleName();

	/**
	 * Preference keys; renaming one means values saved under the old key are no longer read back.
	 */
	private static final String SONG_ID		= "SONG_ID";		// 再生曲のID
	private static final String SONG_INDEX	= "SONG_INDEX";		// 再生曲のインデックス
	private static final String PLAYLIST_ID	= "PLAYLIST_ID";	// 再生プレイリストのID
	private static final String TIMECODE	= "TIMECODE";		// 曲の再生経過時間
	private static final String PLAY_STATUS	= "PLAY_STATUS";	// 再生状態
	private static final String SONG_TITLE	= "SONG_TITLE";		// 曲名
	private static final String ARTIST		= "ARTIST";			// アーティスト
	private static final String DURATION	= "DURATION";		// 曲の再生時間(ミリ秒)
	private static final String ARTWORK_URI	= "ARTWORK_URI";	// アートワークのUri

	private long _songId;			// 再生曲のID
	private int _songIndex;			// 再生曲のインデックス
	private long _playlistId;		// 再生プレイリストのID
	private long _timeCode;			// 曲の再生経過時間
	private int _playStatus;		// 再生状態
	private String _songTitle;		// 曲名
	private String _artist;			// アーティスト
	private long _duration;			// 曲の再生時間(ミリ秒)
	private String _artworkUri;		// アートワークのUri
	private Bitmap _artwork;		// アートワーク
	private Context _context;		// コンテキスト


	/**
	 * Ids and play status start at -1, meaning nothing is selected, and numbers start at 0. These
	 * match the defaults passed to the getters in restore().
	 */
	public SongPlayerStatus(Context context) {
		_songId		= -1;
		_songIndex	= 0;
		_playlistId	= -1;
		_timeCode	= 0;
		_playStatus	= -1;
		_songTitle	= null;
		_artist		= null;
		_duration	= 0;
		_artworkUri	= null;
		_artwork	= null;

		_context = context;
	}

	/**
	 * Every field is overwritten, including the in-memory artwork, which is decoded again from the
	 * stored URI at the end.
	 */
	public void restore() {
	    SharedPreferences prefs = _context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

		_songId		= prefs.getLong(SONG_ID, -1);
		_songIndex	= prefs.getInt(SONG_INDEX, 0);
		_playlistId	= prefs.getLong(PLAYLIST_ID, -1);
		_timeCode	= prefs.getLong(TIMECODE, 0);
		_playStatus	= prefs.getInt(PLAY_STATUS, -1);
		_songTitle	= prefs.getString(SONG_TITLE, null);
		_artist		= prefs.getString(ARTIST, null);
		_duration	= prefs.getLong(DURATION, 0);
		_artworkUri	= prefs.getString(ARTWORK_URI, null);
		// Runs after _artworkUri is assigned above, because getArtworkImage reads that field.
		_artwork	= getArtworkImage();
	}

	/**
	 * The in-memory bitmap is not stored. For the String keys, SharedPreferences treats a null
	 * value as a removal, so a null title reads back as null. commit() writes synchronously and
	 * returns false if the write fails.
	 */
	public boolean save() {
	    SharedPreferences prefs = _context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();

	    editor.putLong(SONG_ID, _songId);
	    editor.putInt(SONG_INDEX, _songIndex);
	    editor.putLong(PLAYLIST_ID, _playlistId);
	    editor.putLong(TIMECODE, _timeCode);
	    editor.putInt(PLAY_STATUS, _playStatus);
	    editor.putString(SONG_TITLE, _songTitle);
	    editor.putString(ARTIST, _artist);
	    editor.putLong(DURATION, _duration);
	    editor.putString(ARTWORK_URI, _artworkUri);

	    return editor.commit();
	}

	/**
	 * Returns null when the URI is null or empty, or when decoding runs out of memory. That error
	 * is logged and absorbed so restore() still finishes with the other fields set.
	 */
	private Bitmap getArtworkImage() {
		Bitmap artwork = null;

		if(!TextUtils.isEmpty(_artworkUri)) {
			try {
				artwork = AlbumArtUtils.getAlbumArtFromFile(_artworkUri);
			} catch (OutOfMemoryError e) {
				AppLog.e(TAG, e.toString());
			}
		}

		return artwork;
	}

	public long getSongId() {
		return _songId;
	}

	public int getSongIndex() {
		return _songIndex;
	}

	public long getPlaylistId() {
		return _playlistId;
	}

	public long getTimeCode() {
		return _timeCode;
	}

	public int getPlayStatus() {
		return _playStatus;
	}

	public String getSongTitle() {
		return _songTitle;
	}

	public String getArtist() {
		return _artist;
	}

	public long getDuration() {
		return _duration;
	}

	public String getArtworkUri() {
		return _artworkUri;
	}

	public Bitmap getArtwork() {
		return _artwork;
	}

	public void setSongId(long songId) {
		_songId = songId;
	}

	public void setSongIndex(int songIndex) {
		_songIndex = songIndex;
	}

	public void setPlaylistId(long playlistId) {
		_playlistId = playlistId;
	}

	public void setTimeCode(long timeCode) {
		_timeCode = timeCode;
	}

	public void setPlayStatus(int playStatus) {
		_playStatus = playStatus;
	}

	public void setSongTitle(String songTitle) {
		_songTitle = songTitle;
	}

	public void setArtist(String artist) {
		_artist = artist;
	}

	public void setDuration(long duration) {
		_duration = duration;
	}

	public void setArtworkUri(String artworkUri) {
		_artworkUri = artworkUri;
	}

	/**
	 * Changes only the in-memory bitmap; save() does not store it.
	 */
	public void setArtwork(Bitmap artwork) {
		_artwork = artwork;
	}
}
