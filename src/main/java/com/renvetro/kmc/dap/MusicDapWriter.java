/*
 * Writes music.dap through the same AbstractDapWriter hooks, reusing data already computed by a
 * KenwoodDapWriter and a VideoDapWriter so that one media scan can serve several database files.
 * Each hook first asks the matching cached getter of the other writer. Only when that writer is
 * absent or its cache is null does the hook compute the data itself through DapUtilities, using
 * this writer's own artwork map. Cached lists are taken as they are, without comparing their media
 * root or paths with the arguments passed here.
 */
package com.renvetro.kmc.dap;

import android.content.Context;
import android.text.TextUtils;

import com.renvetro.kmc.R;
import com.renvetro.kmc.dap.tools.DapUtilities;
import com.renvetro.kmc.tools.ListBuilder;

import java.util.HashMap;
import java.util.List;

public class MusicDapWriter extends AbstractDapWriter {
	/** DAPファイル名 */
	private static final String DAP_FILE_NAME = "music.dap";
	/** Music Climax モード */
	private static final boolean DAP_CLIMAX_MODE = true;
	/** DAP情報 */
	private static final int    DAP_DB_VERSION = 0x02020000;
	private static final int    DAP_DATA_FLAG  = 6;
	private static final DapHeaderParam DAP_HEADER_PARAMETER = new DapHeaderParam(DAP_DB_VERSION, DAP_DATA_FLAG, DAP_CLIMAX_MODE);
	/** アルバムアート一覧データ */
	private HashMap<Long, AlbumArtInfo> _albumArtMap = null;

	private final String[] UNKNOWN_NAME_TABLE;

	/**
	 * Either writer may be null; in that case each hook computes its own data.
	 */
	private final KenwoodDapWriter _kenwoodWriter;
	private final VideoDapWriter _videoWriter;

	public MusicDapWriter(Context context, Callback callback, KenwoodDapWriter kenwoodWriter, VideoDapWriter videoWriter) {
		super(context, callback, DAP_HEADER_PARAMETER);
		_albumArtMap = new HashMap<Long, AlbumArtInfo>();
		UNKNOWN_NAME_TABLE = new String[]{
				context.getString(R.string.default_dap_genre_name),
				context.getString(R.string.default_dap_artist_name),
				context.getString(R.string.default_dap_album_name),
		};
		_kenwoodWriter = kenwoodWriter;
		_videoWriter = videoWriter;
	}

	@Override
	public void clear() {
		// Only the artwork map is reset here; the caches of the Kenwood and video writers are
		// cleared by those writers' own clear().
		if (_albumArtMap != null) {
			_albumArtMap.clear();
		}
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
			List<DapTrack> temporaryTrackList = null;
			if (_kenwoodWriter != null) {
				// The Kenwood list is returned as the same instance, so this writer and the
				// Kenwood writer share it.
				temporaryTrackList = _kenwoodWriter.getCachedTrackList();
			}
			if (temporaryTrackList == null) {
				temporaryTrackList = DapUtilities.getTrackList(_context, _albumArtMap, _getTrackListAssist, mediaRoot, mediaPaths, outputArtworks);
			}
			return temporaryTrackList;
		}
	}

	@Override
	protected List<DapPlaylist> getPlaylists(List<DapTrack> track, String mediaRoot, String[] mediaPaths) {
		if (track == null || TextUtils.isEmpty(mediaRoot) || mediaPaths == null || mediaPaths.length <= 0) {
			return null;
		} else {
			List<DapPlaylist> tempPlaylists = null;
			if (_kenwoodWriter != null) {
				tempPlaylists = _kenwoodWriter.getCachedPlaylists();
			}
			if (tempPlaylists == null) {
				// On the fallback path the whole MAX_NUM_PLAYLISTS_FOR_DB budget goes to normal
				// playlists, since no category playlists are added for music.dap.
				tempPlaylists = DapUtilities.getNormalPlaylist(_context, track, mediaRoot, mediaPaths, MAX_NUM_PLAYLISTS_FOR_DB);
			}
			return tempPlaylists;
		}
	}

	@Override
	protected List<List<DapPlaylist>> getExPlaylists(List<DapTrack> track, String mediaRoot, String[] mediaPaths) {
		if (track == null || TextUtils.isEmpty(mediaRoot) || mediaPaths == null || mediaPaths.length <= 0) {
			return null;
		} else {
			List<List<DapPlaylist>> tempExPlaylists = null;
			if (_kenwoodWriter != null) {
				// On this path the Kenwood writer's cache is reused, just as the track list and
				// playlists are.
				tempExPlaylists = _kenwoodWriter.getCachedExPlaylist();
			}
			if (tempExPlaylists == null) {
				tempExPlaylists = DapUtilities.getExPlaylists(_context, track, mediaRoot, mediaPaths);
			}
			return tempExPlaylists;
		}
	}

	@Override
	protected List<DapVideoExPlaylist> getVideoExPlaylist(List<DapTrack> track, List<DapPlaylist> playlist, String mediaRoot, String[] mediaPaths) {
		// Unlike the other hooks, this one does not check its arguments before trying the video
		// cache or rebuilding.
		if (_videoWriter != null) {
			List<DapVideoExPlaylist> videoExPlaylist = _videoWriter.getCachedVideoExPlaylist();
			if (videoExPlaylist != null) {
				return videoExPlaylist;
			}
		}
		// On the fallback path the video playlists are built from this call's track list, and a
		// null at that step yields null.
		List<DapPlaylist> videoPlaylistPlaylist = DapUtilities.getVideoPlaylist(_context, track, mediaRoot, mediaPaths);
		List<DapVideoExPlaylist> videoExPlaylist = null;
		if (videoPlaylistPlaylist == null) {
			return null;
		}
		else {
			videoExPlaylist = DapUtilities.getVideoExPlaylist(track, videoPlaylistPlaylist);
		}
		return videoExPlaylist;
	}

	@Override
	protected List<AlbumArtInfo> getArtworkList() {
		List<AlbumArtInfo> tempArtworkList = null;
		if (_kenwoodWriter != null && (_albumArtMap == null || _albumArtMap.isEmpty())) {
			// KenwoodDapWriter creates its map in its constructor and never nulls it, so this call
			// does not return null. The own map is used when no Kenwood writer was given or when
			// the fallback path filled it.
			tempArtworkList = _kenwoodWriter.getArtworkList();
		}
		if (tempArtworkList == null) {
			tempArtworkList = _albumArtMap == null ? null : ListBuilder.createList(_albumArtMap.values());
		}
		return tempArtworkList;
	}


}
