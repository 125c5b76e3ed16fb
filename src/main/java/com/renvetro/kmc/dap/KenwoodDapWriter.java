/*
 * Builds the kenwood.dap database by filling in AbstractDapWriter's hooks with a track list,
 * normal and category playlists, extra playlists and album artwork, all gathered through
 * DapUtilities. Each list it builds is also kept in a field, and MusicDapWriter reads those fields
 * through the cached getters instead of scanning the media again. For those caches to be reused,
 * the hooks of this writer have to run before the music writer's. clear() drops the caches and
 * empties the artwork map that getTrackList hands to DapUtilities.
 */
package com.renvetro.kmc.dap;

import android.content.Context;
import android.text.TextUtils;

import com.renvetro.kmc.R;
import com.renvetro.kmc.dap.tools.DapUtilities;
import com.renvetro.kmc.tools.ListBuilder;

import java.util.HashMap;
import java.util.List;

public class KenwoodDapWriter extends AbstractDapWriter {
	/** DAPファイル名 */
	private static final String DAP_FILE_NAME = "kenwood.dap";
	/** Music Climax モード */
	private static final boolean DAP_CLIMAX_MODE = true;
	/** DAP情報 */
	private static final long   DAP_DB_VERSION = 0x02000000;
	private static final int    DAP_DATA_FLAG  = 6;
	/**
	 * The same climax flag goes into the header and into the category playlist builder in
	 * getPlaylists, so both always agree.
	 */
	private static final DapHeaderParam DAP_HEADER_PARAMETER = new DapHeaderParam(DAP_DB_VERSION, DAP_DATA_FLAG, DAP_CLIMAX_MODE);
	/** アルバムアート一覧データ */
	private HashMap<Long, AlbumArtInfo> _albumArtMap;

	/**
	 * These caches stay null until the matching hook succeeds, and go back to null after clear();
	 * a null cache makes MusicDapWriter build its own list.
	 */
	private List<DapTrack>              _cachedTrackList = null;
	private List<List<DapPlaylist>>     _cachedExPlaylists = null;
	private List<DapPlaylist>           _cachedPlaylists = null;

	/**
	 * The order is genre, artist, album, and the base writer receives it through getUnknownNames.
	 */
	private final String[] UNKNOWN_NAME_TABLE;;

	public KenwoodDapWriter(Context context, Callback callback) {
		super(context, callback, DAP_HEADER_PARAMETER);
		_albumArtMap = new HashMap<Long, AlbumArtInfo>();

		UNKNOWN_NAME_TABLE = new String[]{
				context.getString(R.string.default_dap_genre_name),
				context.getString(R.string.default_dap_artist_name),
				context.getString(R.string.default_dap_album_name),
		};
	}

	@Override
	public void clear() {
		// The map is emptied rather than replaced, so the same instance keeps serving later scans.
		if (_albumArtMap != null) {
			_albumArtMap.clear();
		}
		_cachedTrackList = null;
		_cachedExPlaylists = null;
		_cachedPlaylists = null;
	}

	@Override
	protected String getDapFileName() {
		return DAP_FILE_NAME;
	}

	@Override
	protected String[] getUnknownNames() {
		return UNKNOWN_NAME_TABLE;
	}

	@Override
	protected List<DapTrack> getTrackList(String mediaRoot, String[] mediaPaths, boolean outputArtworks) {
		if (TextUtils.isEmpty(mediaRoot) || mediaPaths == null || mediaPaths.length <= 0) {
			return null;
		} else {
			// The cache is overwritten on every successful call; if the arguments are rejected,
			// the previous cache is kept.
			_cachedTrackList = DapUtilities.getTrackList(_context, _albumArtMap, _getTrackListAssist, mediaRoot, mediaPaths, outputArtworks);
			return _cachedTrackList;
		}
	}

	@Override
	protected List<DapPlaylist> getPlaylists(List<DapTrack> track, String mediaRoot, String[] mediaPaths) {
		if (track == null || TextUtils.isEmpty(mediaRoot) || mediaPaths == null || mediaPaths.length <= 0) {
			return null;
		} else {
			List<DapPlaylist> allPlaylist = ListBuilder.createList();
			// Category playlists take their share of the limit first: with a limit of 100 and 12
			// category playlists, at most 88 normal playlists are requested.
			final int maxPlaylistNumber = MAX_NUM_PLAYLISTS_FOR_DB;
			List<DapPlaylist> moodCategoryPlaylist = DapUtilities.getJvc13CategoryPlaylist(_context,
					track,
					DAP_CLIMAX_MODE,
					mediaRoot,
					mediaPaths);
			// A null from either builder makes the whole result null and leaves _cachedPlaylists
			// unchanged.
			if (moodCategoryPlaylist == null) {
				return null;
			}
			List<DapPlaylist> dapPlaylistForPlaylist = DapUtilities.getNormalPlaylist(_context,
					track,
					mediaRoot,
					mediaPaths,
					maxPlaylistNumber - moodCategoryPlaylist.size());
			if (dapPlaylistForPlaylist == null) {
				return null;
			}
			// Normal playlists come first in the combined list and category playlists follow; only
			// the normal part is cached, because MusicDapWriter takes it as its complete playlist
			// list.
			allPlaylist.addAll(dapPlaylistForPlaylist);
			allPlaylist.addAll(moodCategoryPlaylist);
			_cachedPlaylists = dapPlaylistForPlaylist;
			return allPlaylist;
		}
    }

	@Override
	protected List<List<DapPlaylist>> getExPlaylists(List<DapTrack> track, String mediaRoot, String[] mediaPaths) {
		if (track == null || TextUtils.isEmpty(mediaRoot) || mediaPaths == null || mediaPaths.length <= 0) {
			return null;
		} else {
			_cachedExPlaylists = DapUtilities.getExPlaylists(_context, track, mediaRoot, mediaPaths);
			return _cachedExPlaylists;
		}
	}

	@Override
	protected List<DapVideoExPlaylist> getVideoExPlaylist(List<DapTrack> track, List<DapPlaylist> playlist, String mediaRoot, String[] mediaPaths) {
		// The Kenwood file carries no video extra playlists, so an empty list is returned instead
		// of null.
		return ListBuilder.createList();
	}

	@Override
	protected List<AlbumArtInfo> getArtworkList() {
		if (_albumArtMap == null) {
			return null;
		}
		else {
			// Each call builds a fresh list from the map's current values, in HashMap iteration
			// order.
			return ListBuilder.createList(_albumArtMap.values());
		}
    }


	/**
	 * These getters may return null, either before the matching hook has run or after clear().
	 */
	public List<DapTrack> getCachedTrackList() {
		return _cachedTrackList;
	}

	public List<List<DapPlaylist>> getCachedExPlaylist() {
		return _cachedExPlaylists;
	}

	public List<DapPlaylist> getCachedPlaylists() {
		return _cachedPlaylists;
	}
}
