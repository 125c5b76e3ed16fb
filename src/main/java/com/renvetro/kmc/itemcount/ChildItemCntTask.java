/*
 * Computes one row's child count off the main thread and hands it to ChildItemCntPosting. The
 * constructor reads the cache key from the view's tag when the task is created, so the key belongs
 * to the row the task was started for even if the view is reused later. doInBackground returns a
 * cached count, or runs the query for the item kind and caches the result. onPostExecute delivers
 * a non-null count to every view waiting on the same item ID and query arguments.
 */
package com.renvetro.kmc.itemcount;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import com.renvetro.kmc.R;

public class ChildItemCntTask extends AsyncTask<Void, Void, Long> {

	// targetView(このメンバーが指すViewに対してChildItemCntをセット)のタグに置くアイテムID
	public final static int TAG_CHILDITEMCNT_ID = R.string.tag_key_childitemcnt_id;
	private ContentResolver _resolver = null;
	private TextView _textView = null;
	private long _id = -1;
	private Context _context = null;
	private int _itemKind = -1;
	private long _itemId = -1;
	// 項目ごとの動的取得
	private String[] _queryArgs = null;

	public ChildItemCntTask(Context context, TextView textView, int itemKind, long itemId, String[] queryArgs) {
		_context = context;
		_resolver = context.getContentResolver();
		_textView = textView;
		// textViewのタグに設定済みのアイテムIDを取得
		_id = (Long) _textView.getTag(TAG_CHILDITEMCNT_ID);
		_itemKind = itemKind;
		_itemId = itemId;
		_queryArgs = queryArgs;
	}

	@Override
	protected Long doInBackground(Void... params) {
		// Tasks that share the same Context object run this block one at a time. A second task for
		// the same key therefore sees the value the first one cached.
		synchronized (_context) {
			// A cached count skips the provider query entirely.
			Long res = ChildItemCntCache.getChildItemCnt(_id);
			if (res == null) {
				
				switch (_itemKind) {
					case ChildItemCntUtils.CHILDITEMKIND_GenreArtistAlbumSongs:
						res = ChildItemCntUtils.getGenreArtistAlbumSongs(_resolver, _itemId, _queryArgs);
						break;
					case ChildItemCntUtils.CHILDITEMKIND_GenreArtistAlbums:
						res = ChildItemCntUtils.getGenreArtistAlbums(_resolver, _itemId, _queryArgs);
						break;
					case ChildItemCntUtils.CHILDITEMKIND_ArtistAlbumSongs:
						res = ChildItemCntUtils.getArtistAlbumSongs(_resolver, _itemId, _queryArgs);
						break;
					case ChildItemCntUtils.CHILDITEMKIND_ArtistAlbums:
						res = ChildItemCntUtils.getArtistAlbums(_resolver, _itemId);
						break;
					case ChildItemCntUtils.CHILDITEMKIND_MoodSongs:
						res = ChildItemCntUtils.getMoodSongs(_resolver, _queryArgs);
						break;
					case ChildItemCntUtils.CHILDITEMKIND_PlaylistSongs:
						res = ChildItemCntUtils.getPlaylistSongs(_resolver, _itemId);
						break;
					case ChildItemCntUtils.CHILDITEMKIND_UnknownGenreArtistAlbums:
						res = ChildItemCntUtils.getUnknownGenreArtistAlbums(_context, _resolver, _itemId, _queryArgs);
						break;
					case ChildItemCntUtils.CHILDITEMKIND_UnknownGenreAlbumSongs:
						res = ChildItemCntUtils.getUnknownGenreAlbumSongs(_context, _resolver, _itemId, _queryArgs);
						break;
					case ChildItemCntUtils.TYPE_VIDEO_ARTISTS_NUM_UNDER_CATEGORY:
						res = ChildItemCntUtils.getArtistsNumUnderCategory(_context, _resolver, _queryArgs);
						break;
					case ChildItemCntUtils.TYPE_VIDEO_ALBUMS_NUM_UNDER_ARTIST:
						res = ChildItemCntUtils.getAlbumsNumUnderArtist(_context, _resolver, _queryArgs);
						break;
					case ChildItemCntUtils.TYPE_VIDEO_TRACKS_NUM_UNDER_ALBUM:
						res = ChildItemCntUtils.getTracksNumUnderAlbum(_context, _resolver, _queryArgs);
						break;
					case ChildItemCntUtils.TYPE_VIDEO_TRACKS_NUM_UNDER_PLAYLIST:
						res = ChildItemCntUtils.getTracksNumUnderPlaylist(_context, _resolver, _itemId);
						break;
					// An unknown kind leaves res null, which is then cached as null.
					default:
						break;
				}
				// A null result is cached too, but reads of a null value look like a miss, so a
				// later call queries again.
				ChildItemCntCache.setChildItemCnt(_id, res);
			}
			return res;
		}
	}
	@Override	
	  protected void onPostExecute(Long param)  {
		// With a null count, no view is updated and the pending requests and running mark for this
		// item stay in ChildItemCntPosting.
		if (param != null) {
			//取得したカウントをtargetviewに設定
			ChildItemCntPosting.setChildItemCnt(_itemId, _queryArgs, param);
		}
	}

}
