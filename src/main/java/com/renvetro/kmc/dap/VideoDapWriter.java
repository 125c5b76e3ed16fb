/*
 * Writes video.dap with climax mode off, taking the video track list and video playlists from
 * DapUtilities and supplying no artwork. The extra playlist slot is filled with three empty
 * placeholders. The video extra playlists it builds are kept in a field that MusicDapWriter reads
 * through getCachedVideoExPlaylist, so they are not built twice. clear() drops that cache.
 */
package com.renvetro.kmc.dap;

import android.content.Context;
import android.text.TextUtils;

import com.renvetro.kmc.R;
import com.renvetro.kmc.dap.tools.DapUtilities;
import com.renvetro.kmc.tools.ListBuilder;

import java.util.List;

public class VideoDapWriter extends AbstractDapWriter {
	/** DAPファイル名 */
	private static final String DAP_FILE_NAME = "video.dap";
	/** Music Climax モード */
	private static final boolean DAP_CLIMAX_MODE = false;
	/** DAP情報 */
	private static final int    DAP_DB_VERSION = 0x02020000;
	private static final int    DAP_DATA_FLAG  = 4;
	private static final DapHeaderParam DAP_HEADER_PARAMETER = new DapHeaderParam(DAP_DB_VERSION, DAP_DATA_FLAG, DAP_CLIMAX_MODE);
	private List<DapVideoExPlaylist> _videoExPlaylists = null;
	/**
	 * The order is category, artist-or-cast, album-or-series, which occupies the same slots that
	 * the music writers fill with genre, artist and album.
	 */
	private final String[] UNKNOWN_NAME_TABLE;;

	public VideoDapWriter(Context context, Callback callback){
		super(context, callback, DAP_HEADER_PARAMETER);
		UNKNOWN_NAME_TABLE = new String[] {
				context.getString(R.string.default_dap_category_name),
				context.getString(R.string.default_dap_artist_or_cast_name),
				context.getString(R.string.default_dap_album_or_series_name),
		};
		_videoExPlaylists = null;
	}

	@Override
	public void clear() {
		_videoExPlaylists = null;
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
		return TextUtils.isEmpty(mediaRoot) || mediaPaths == null || mediaPaths.length <= 0 ? null : DapUtilities.getVideoTrackList(
				_context,
				mediaRoot,
				mediaPaths,
				_getTrackListAssist);
	}

	@Override
	protected List<DapPlaylist> getPlaylists(List<DapTrack> track, String mediaRoot, String[] mediaPaths) {
		// Unlike getExPlaylists, this does not reject a null track list; that list is passed
		// straight to DapUtilities.
		return TextUtils.isEmpty(mediaRoot) || mediaPaths == null || mediaPaths.length <= 0 ? null : DapUtilities.getVideoPlaylist(_context, track, mediaRoot, mediaPaths);
	}

	@Override
	protected List<List<DapPlaylist>> getExPlaylists(List<DapTrack> track, String mediaRoot, String[] mediaPaths) {
		return track == null || TextUtils.isEmpty(mediaRoot) || mediaPaths == null || mediaPaths.length <= 0 ? null : getDummyExPlaylist();
	}

	private List<List<DapPlaylist>> getDummyExPlaylist() {
		List<List<DapPlaylist>> exPlaylists = ListBuilder.createList();
		if (exPlaylists == null) {
			return null;
		}
		else {
			// The same empty list instance fills all three slots, so adding an entry to one slot
			// would change all three.
			List<DapPlaylist> dummyExPlaylist = ListBuilder.createList();
			/** 空プレイリストを3つ作成 */
			for (int i = 0; i < 3; ++i) {
				exPlaylists.add(dummyExPlaylist);
			}
		}
		return exPlaylists;
	}

	@Override
	protected List<DapVideoExPlaylist> getVideoExPlaylist(List<DapTrack> track, List<DapPlaylist> playlist, String mediaRoot, String[] mediaPaths) {
		if (track == null || playlist == null || TextUtils.isEmpty(mediaRoot) || mediaPaths == null || mediaPaths.length <= 0) {
			return null;
		} else {
			// The cache is replaced only on success; rejected arguments return null and keep the
			// previous cache.
			_videoExPlaylists = DapUtilities.getVideoExPlaylist(track, playlist);
			return _videoExPlaylists;
		}
	}

	@Override
	protected List<AlbumArtInfo> getArtworkList() {
		// A new empty list is returned instead of null, because video.dap carries no artwork.
		return ListBuilder.createList();
	}


	/**
	 * Returns null until getVideoExPlaylist succeeds, and again after clear().
	 */
	public List<DapVideoExPlaylist> getCachedVideoExPlaylist() {
		return _videoExPlaylists;
	}

}
