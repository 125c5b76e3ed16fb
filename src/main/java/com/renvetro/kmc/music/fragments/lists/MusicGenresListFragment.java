/*
 * Shows the device's music genres as a list backed by a cursor loader, and opens the artist list
 * of a genre when a row is tapped. The loader's callback posts _listUpdater on _asyncHandler,
 * which restarts loader 0 through notifyDatabaseUpdated, and onPause drops any post still queued.
 * When a load finishes, the cursor goes to delayDisplayList, whose update callback picks the
 * empty-list message, builds a normal or MHL adapter and restores the saved position. Row views
 * carry the genre id and name as tags, which both the tap handler and the add-to-playlist context
 * menu read.
 */
package com.renvetro.kmc.music.fragments.lists;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.itemadapter.GenresCursorAdapter;
import com.renvetro.kmc.itemadapter.mhl.MhlGenresCursorAdapter;
import com.renvetro.kmc.tools.PlaylistUtils;
import com.renvetro.kmc.tools.QueryUtils;
import com.renvetro.kmc.tools.ResUtils;
import com.renvetro.kmc.video.fragments.FragmentUtils;
import com.renvetro.kmc.video.fragments.LoaderUtils;
import com.renvetro.kmc.video.fragments.VideoListFragment;

public class MusicGenresListFragment extends MusicListFragment {
	private static final String ALL_SONGS_SELECTION = MediaStore.Audio.Media.IS_MUSIC
		+ "!=0";
	private static final String ALL_SONGS_SORTODER = "LOWER(" + MediaStore.Audio.Media.TITLE + ") ASC";
	private static final String[] ALL_SONGS_PROJECTION = new String[] {
		MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.ALBUM_ID,
        MediaStore.Audio.Media.DURATION,
	};
	
	/**
	 * Bound to the looper of the thread that creates the fragment, so callbacks posted from
	 * elsewhere run _listUpdater on that thread.
	 */
	private Handler _asyncHandler = new Handler();
	/**
	 * One shared instance, so onPause can cancel the pending post by identity with
	 * removeCallbacks.
	 */
	private final Runnable _listUpdater = new Runnable() {
		public void run() {
			notifyDatabaseUpdated();
		}
	};
	/**
	 * Given to the adapters for views inside each row, while _onItemListener covers taps on the
	 * row itself; both end in onGenreClick.
	 */
	private final View.OnClickListener _onTapListener = new View.OnClickListener() {
		public void onClick(View v) {
			onGenreClick(v);
		}
	};
	private final AdapterView.OnItemClickListener _onItemListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			onGenreClick(view);
		}
	};
	
	public static MusicGenresListFragment newInstance(
		int fragmentId,
		int no,
		FragmentManager manager)
	{
		MusicGenresListFragment f = new MusicGenresListFragment();
		Bundle b = new Bundle();

		// Marks the fragment as the first screen of its tab; the id and page number are later
		// handed to the artist list opened from a row.
		b.putBoolean(KEY_IS_INITIAL_SCREEN, true);
		b.putInt(KEY_FRAGMENT_ID, fragmentId);
		b.putInt(KEY_PAGE_NUMBER_ID, no);

		f.setArguments(b);
		// Kept so onGenreClick can replace this fragment through the same manager.
		f.setParentFragmentManager(manager);

		return f;
	}

	@Override
	public void onResume() {
		super.onResume();

		Context context = getActivity();
		if (context != null) {
			boolean isGenreUpdate = PreferenceUtilities.getGenreListUpdate(context);
			// Only when the stored genre-list-update flag is false is the genres loader requested
			// here, with the same restart-scheduling callback that onCreateLoader uses.
			if (false == isGenreUpdate) {
				LoaderUtils.getMusicGenresLoader(context, new Runnable()
				{
					public void run()
					{
						_asyncHandler.post(_listUpdater);
					}
				});
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Removes a restart still queued, so no loader restart runs after the fragment has left
		// the foreground.
		_asyncHandler.removeCallbacks(_listUpdater);
	}


	@Override
	protected String getListTitle() {
		Context context = getActivity();
		return (null == context)
				? null : ResUtils.getString(context, R.string.category_name_genres);
	}


	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Context context = getActivity();
		if (null == context) {
			return null;
		}

		return LoaderUtils.getMusicGenresLoader(context, new Runnable()
		{
			public void run()
			{
				_asyncHandler.post(_listUpdater);
			}
		});
	}

	public void notifyDatabaseUpdated() {
		Activity activity = getActivity();
		// Skips the restart while the activity is absent or finishing; otherwise loader 0 is
		// restarted with no arguments, which calls onCreateLoader again.
		if ( (activity == null) || activity.isFinishing() ) {
			return;
		}
		LoaderManager manager = getLoaderManager();
		if (manager != null) {
			manager.restartLoader(0, null, this);
		}
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		final Context context = getActivity();
		if (context == null) {
			return;
		}

		delayDisplayList(
			cursor,
			new VideoListFragment.IListUpdatable() {
				public void update(Cursor cursor) {
					try {
						// An empty genre cursor gets one of two messages: with no music rows at
						// all, the usual empty text; with songs present, for example 120, but no
						// genre rows, the waiting text instead.
						if ((cursor == null) || (cursor.getCount() <= 0)) {
							int numSongs =  getNumSongs(context);
							if (numSongs == 0) {
								setEmptyText();
							} else {
								((TextView) getActivity().findViewById(R.id.list_empty_text)).setText(R.string.playing_waiting);
							}
						}
					}
					catch (StaleDataException e) {
						// A closed or invalidated cursor stops the update before any adapter is
						// made, leaving only the empty message.
						setEmptyText();
						return;
					}

					// The adapter is still built when the cursor is empty, after the message above
					// is set.
					ListAdapter adapter;
					if (false == isMhl()) {
						adapter = new GenresCursorAdapter(
							context,
							cursor,
							_onTapListener);
					} else {
						adapter = new MhlGenresCursorAdapter(
							context,
							cursor,
							_onTapListener);
					}

					setListAdapter(adapter);

					ListView lv = getListView();
					if (lv != null) {
						lv.setOnItemClickListener(_onItemListener);
					}

					// Restores the list position kept by the base class once the new adapter is in
					// place.
					setSelection(getCurrentListPosition());
				}
				// Counts rows whose IS_MUSIC is non-zero; a null cursor or one with no first row
				// gives 0, and the finally block closes the cursor on every path.
				private int getNumSongs(Context context) {
			        Cursor cur = null;
			        try{
			            cur = QueryUtils.queryWithoutId(
			            		context.getContentResolver(),
			            		MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			                    ALL_SONGS_PROJECTION,
			                    ALL_SONGS_SELECTION,
			                    null,
			                    ALL_SONGS_SORTODER);
			            if (cur == null || !cur.moveToFirst()) {
			                // The cursor is empty.
			                return 0;
			            }
			    		return cur.getCount();
			        } finally {
			        	if (cur != null) {
			        		cur.close();
			        	}
			        }			
				}
			});

	}

	private void onGenreClick(View v) {
		Long genreId = (Long) v.getTag(R.id.tag_key_genre_id);
		String genreName = (String) v.getTag(R.id.tag_key_genre_name);
		// Rows that lack either tag are ignored.
		if ( (genreId == null) || (genreName == null) ) {
			return;
		}

		FragmentManager manager = getParentFragmentManager();
		// Opens the artists of the chosen genre, passing this fragment's id and page number so the
		// next fragment is placed under the same fragment id.
		Fragment nextFragment = MusicArtistsListFragment.newInstance(
			genreId, genreName,
			false,
			getFragmentId(), getPageNumber(),
			manager);
		FragmentUtils.transit(manager, nextFragment, getFragmentId());
	}

	public void onLoaderReset(Loader<Cursor> arg0) {
		// Detaches the adapter so the list stops reading the cursor the loader is releasing.
		setListAdapter(null);
	}

	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Activity parent = getActivity();
		if (null == parent) {
			return;
		}

		// menuInfo is taken as adapter info for a list row; the genre tags on its target view
		// decide the menu.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		View view = info.targetView;
		if (null == view) {
			return;
		}

		Long genreId = (Long) view.getTag(R.id.tag_key_genre_id);
		String genreName = (String) view.getTag(R.id.tag_key_genre_name);
		if ( (null == genreId) || (null == genreName) ) {
			return;
		}

		menu.setHeaderTitle(R.string.context_menu_add_to_playlist);

		// The Long is unboxed for this compare; an id of -1 uses the unknown-genre menu builder,
		// any other id, e.g. 42, builds the menu for that genre.
		if (genreId == -1) {
			PlaylistUtils.makePlaylistUnknownGenreContextMenu(parent, menu, 0);
		} else {
			PlaylistUtils.makePlaylistGenreContextMenu(parent, menu, genreId, 0);
		}
	}


	@Override
	protected boolean isShowAzButton() {
		// Enables the A-Z index button that MusicListFragment sets up in MHL mode.
		return true;
	}

}
