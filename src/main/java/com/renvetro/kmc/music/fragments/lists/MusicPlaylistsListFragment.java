/*
 * Lists the device's music playlists: a cursor loader supplies the rows, and once they arrive one
 * of two adapters is built, chosen by isMhl(). Tapping a row, through either the adapter's click
 * listener or the list's item click listener, reads the playlist id and name stored as view tags
 * and moves to a songs list for that playlist. After each load, a playlist position reported by
 * the hosting activity is opened automatically. notifyPlaylistSelected clears the list and
 * restarts the loader, so that load path runs again.
 */
package com.renvetro.kmc.music.fragments.lists;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.Bundle;
import android.provider.MediaStore.Audio;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.itemadapter.PlaylistsCursorAdapter;
import com.renvetro.kmc.itemadapter.mhl.MhlPlaylistsCursorAdapter;
import com.renvetro.kmc.provider.MusicPlaylistColumn;
import com.renvetro.kmc.tools.CursorHelper;
import com.renvetro.kmc.tools.PlaylistUtils;
import com.renvetro.kmc.tools.ResUtils;
import com.renvetro.kmc.video.activities.ISelectedPlaylistGettable;
import com.renvetro.kmc.video.fragments.FragmentUtils;
import com.renvetro.kmc.video.fragments.LoaderUtils;
import com.renvetro.kmc.video.fragments.VideoListFragment;

public class MusicPlaylistsListFragment extends MusicListFragment {

	/**
	 * Marks the fragment as an initial screen and stores both ids in its arguments; the parent
	 * fragment manager is set on the instance, not put in the bundle.
	 */
	public static MusicPlaylistsListFragment newInstance(int fragmentId, int pageNumberId, FragmentManager parentFragmentManager) {
		MusicPlaylistsListFragment fragment = new MusicPlaylistsListFragment();

		Bundle args = new Bundle();
		args.putBoolean(KEY_IS_INITIAL_SCREEN, true);
		args.putInt(KEY_FRAGMENT_ID, fragmentId);
		args.putInt(KEY_PAGE_NUMBER_ID, pageNumberId);
		fragment.setArguments(args);
		fragment.setParentFragmentManager(parentFragmentManager);
		return fragment;
	}

	@Override
	protected String getListTitle() {
		Context context = getActivity();
		if (context == null) {
			return null;
		}
		return ResUtils.getString(context, R.string.category_name_playlists);
	}

	/**
	 * The loader id is not checked, so any id, including the 0 used by notifyPlaylistSelected,
	 * yields the playlists loader.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Context context = getActivity();
		if (context == null) {
			return null;
		}
		return LoaderUtils.getMusicPlaylistsLoader(context);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		final Context context = getActivity();
		if (context == null) {
			return;
		}
		if (data != null) {
			ContentResolver contentResolver = context.getContentResolver();
			if (contentResolver != null) {
				// Registers the cursor for change notifications on the playlist content URI, so
				// observers of this cursor hear about playlist changes.
				data.setNotificationUri(contentResolver, MusicPlaylistColumn.CONTENT_URI);
			}
		}
		delayDisplayList(data, new VideoListFragment.IListUpdatable() {
			@Override
			public void update(Cursor data) {
				// A stale cursor shows the empty text and ends the update with no adapter built,
				// while a null or empty cursor still gets a new adapter.
				try {
					if ((data == null) || (data.getCount() <= 0)) {
						setEmptyText();
					}
				} catch (StaleDataException e) {
					setEmptyText();
					return;
				}

				ListAdapter adapter;
				if (!isMhl()) {
					adapter = new PlaylistsCursorAdapter(context, data, _onTapListener);
				} else {
					adapter = new MhlPlaylistsCursorAdapter(context, data, _onTapListener);
				}
				setListAdapter(adapter);

				ListView listView = getListView();
				if (listView != null) {
					listView.setOnItemClickListener(_onItemListener);
				}

				// Runs after setListAdapter, since the selection indexes the new adapter's rows.
				setSelection(getCurrentListPosition());

				// Open the playlist the activity reports as selected, if any
				if ((data != null) && (context instanceof ISelectedPlaylistGettable)) {
					ISelectedPlaylistGettable selplaylst = (ISelectedPlaylistGettable) context;
					// A result of -1 means no playlist is selected.
					int pos = selplaylst.getSelectedPlaylistPosition(true);
					if (pos != -1) {
						// moveToPosition returns false for positions outside the cursor, such as 5
						// in a 3-row cursor, so nothing opens.
						if (data.moveToPosition(pos)) {
							long playlistId = CursorHelper.getLong(data, Audio.Playlists._ID);
							String playlitName = CursorHelper.getString(data, Audio.Playlists.NAME);
							// An id of -1 or a null name from CursorHelper is treated as unusable.
							if (playlistId != -1 && playlitName != null) {
								transitToSongsList(playlistId, playlitName);
							}
						}
					}
				}
			}
		});
	}

	private void transitToSongsList(long playlistId, String playlistName) {
		// Passes the playlist id and name with -1 or null in the other slots, plus this fragment's
		// id, page number and parent fragment manager.
		Fragment fragment = MusicSongsListFragment.newInstance(-1, null, -1, null, -1, null, playlistId, playlistName, -1, null, false, getFragmentId(), getPageNumber(), getParentFragmentManager());
		FragmentUtils.transit(getParentFragmentManager(), fragment, getFragmentId());
	}

	private void onPlaylistClick(View view) {
		// Rows missing either tag are ignored.
		String playlistName = (String) view.getTag(R.id.tag_key_playlist_name);
		Long playlistId = (Long) view.getTag(R.id.tag_key_playlist_id);
		if (playlistName != null && playlistId != null) {
			transitToSongsList(playlistId, playlistName);
		}
	}

	private final View.OnClickListener _onTapListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			onPlaylistClick(view);
		}
	};

	/**
	 * Shares onPlaylistClick with _onTapListener, so row taps behave the same on both paths.
	 */
	private final AdapterView.OnItemClickListener _onItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onPlaylistClick(view);
		}
	};

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter so the list stops using the cursor the loader is releasing.
		setListAdapter(null);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Context context = getActivity();
		if (context != null) {
			AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			View clickedView = adapterContextMenuInfo.targetView;
			if (clickedView != null) {
				// Uses the same view tags as onPlaylistClick, and no menu is built unless both are
				// present.
				Long pId = (Long) clickedView.getTag(R.id.tag_key_playlist_id);
				String pName = (String) clickedView.getTag(R.id.tag_key_playlist_name);
				if (pId != null && pName != null) {
					menu.setHeaderTitle(pName);
					{
						PlaylistUtils.makePlaylistContextMenuWithRename(context, menu, pId, 0);
					}
				}
			}
		}
	}

	public void notifyPlaylistSelected() {
		LoaderManager loaderManager = getLoaderManager();
		if (loaderManager != null) {
			// Clearing the adapter before the restart means onLoadFinished rebuilds the list and
			// can open the activity's selected playlist again.
			setListAdapter(null);
			loaderManager.restartLoader(0, null, this);
		}
	}
}
