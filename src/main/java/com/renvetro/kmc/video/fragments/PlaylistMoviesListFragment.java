/*
 * Shows the videos of one playlist, identified by the id and name passed in its arguments and kept
 * across state saves. A loader query for that playlist feeds a PlaylistMovieListAdapter once the
 * delayed display runs. The cursor is tied to the playlist members uri for change notification.
 * Tapping a row, through either the adapter's tap listener or the list's item listener, pauses the
 * player and plays the video in VideoPlaybackActivity or, per preference, in another app. A long
 * press offers category selection, adding to playlists and removal from this playlist.
 */
package com.renvetro.kmc.video.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.player.ISongPlayer;
import com.renvetro.kmc.provider.VideoPlaylistColumn;
import com.renvetro.kmc.queries.VideoQueryUtils;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.DialogUtils;
import com.renvetro.kmc.tools.PlayerUtils;
import com.renvetro.kmc.tools.ResUtils;
import com.renvetro.kmc.tools.VideoPlaylistUtils;
import com.renvetro.kmc.video.activities.VideoListPagerActivity;
import com.renvetro.kmc.video.activities.VideoPlaybackActivity;
import com.renvetro.kmc.video.adapters.PlaylistMovieListAdapter;

public class PlaylistMoviesListFragment extends AbstractMoviesListFragment {
	private static final String TAG =
			PlaylistMoviesListFragment.class.getSimpleName();
	private static final String BASE_URI =
			PlaylistMoviesListFragment.class.getName() + ".";
	
	public static final String KEY_PLAYLIST_ID = BASE_URI + "KEY_PLAYLIST_ID";
	public static final String KEY_PLAYLIST_NAME = BASE_URI + "KEY_PLAYLIST_NAME";
	
	/**
	 * Starts at -1 and is replaced from the arguments in onCreate and, after recreation, from the
	 * saved state in onActivityCreated. It is the id given to the loader, the notification uri and
	 * the playback intent.
	 */
	private long _playlistId = -1;
	private String _playlistName = null;
	
	/**
	 * fragmentId is the container id the list is placed in; the result is never marked as the
	 * initial screen.
	 */
	public static PlaylistMoviesListFragment newInstance(
			long playlistid, String playlistname, int fragmentId,
			int page, FragmentManager manager) {
		PlaylistMoviesListFragment fragment = new PlaylistMoviesListFragment();
		
		Bundle args = new Bundle();
		args.putLong(KEY_PLAYLIST_ID, playlistid);
		args.putString(KEY_PLAYLIST_NAME, playlistname);

		// 初期起動フラグを指定する
		args.putBoolean(KEY_IS_INITIAL_SCREEN, false);
			
		// PlaylistsFragment passes its own container id and page here, so this list is placed in
		// the same frame as that list.
		args.putInt(KEY_FRAGMENT_ID, fragmentId);
		args.putInt(KEY_PAGE_NUMBER_ID, page);
		fragment.setArguments(args);
		fragment.setParentFragmentManager(manager);
		
		
		return fragment;
	}
	
	@Override
	protected String getListTitle() {
		String title = null;
		if (this._playlistName != null) {
			title = this._playlistName;
			
		} else {
			// プレイリストがない場合、「プレイリスト」という文字列が表示されること
			title = ResUtils.getString(
					this.getActivity(),
					R.string.video_tab_title_playlists);
		}
		return title;
	}
	
	@Override
	protected MovieListParam getMovieListParam(View v) {
		return null;
	}
	
	public long getPlaylistId() {
		return this._playlistId;
	}
	
	/**
	 * Returns 0 until an adapter has been set, for example before the first load finishes or after
	 * onLoaderReset has cleared it.
	 */
	public int getItemCount() {
		int itemCount = 0;
		ListView listView = this.getListView();
		if (listView != null) {
			ListAdapter adapter = listView.getAdapter();
			if (adapter != null) {
				itemCount = adapter.getCount();
			}
		}
		return itemCount;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = this.getArguments();
		
		if (bundle != null) {
			// getLong yields 0 if the key is absent; newInstance always writes both keys.
			this._playlistId = bundle.getLong(KEY_PLAYLIST_ID);
			this._playlistName = bundle.getString(KEY_PLAYLIST_NAME);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (savedInstanceState != null) {
			// This runs after onCreate, so after a recreation the saved values take precedence
			// over the arguments.
			this._playlistId = savedInstanceState.getLong(KEY_PLAYLIST_ID);
			this._playlistName = savedInstanceState.getString(KEY_PLAYLIST_NAME);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (outState != null) {
			outState.putLong(KEY_PLAYLIST_ID, this._playlistId);
			outState.putString(KEY_PLAYLIST_NAME, this._playlistName);
		}
	}
	
	/**
	 * Both listeners route to onMovieClick, so a tap on a row's inner view and a click on the row
	 * itself behave the same. Each reads the track id from the tapped view's tags.
	 */
	private final OnClickListener _onTapListener =
			new OnClickListener() {
		@Override
		public void onClick(View v) {
			onMovieClick(v);
		}
	};
	private final OnItemClickListener _onItemListener =
			new OnItemClickListener() {
				@Override
				public void onItemClick(
						AdapterView<?> parent, View view, int position, long id) {
					onMovieClick(view);
				}
			};
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Context context = this.getActivity();
		// No loader is created while the fragment is detached from an activity.
		return context == null ? null :
			LoaderUtils.getPlaylistMoviesLoader(context, this._playlistId);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor csr) {
		final Context context = this.getActivity();
		if (context != null) {
			if (csr != null) {
				// Registering this uri lets the cursor be notified when the members of this
				// playlist change.
				Uri uri = VideoPlaylistColumn.Members.getContentUri(
						this._playlistId);
				if (uri != null) {
					ContentResolver resolver = context.getContentResolver();
					if (resolver != null) {
						csr.setNotificationUri(resolver, uri);
					}
				}
			}
			
			// The update callback receives the cursor to show, which shadows csr. The selection is
			// restored from the stored list position, such as the one saved before a context menu
			// opened.
			this.delayDisplayList(csr, new IListUpdatable() {
				@Override
				public void update(Cursor csr) {
					setEmptyText();
					
					ListAdapter adapter = new PlaylistMovieListAdapter(
							context, csr, _onTapListener);
					setListAdapter(adapter);
					ListView listView = getListView();
					if (listView != null) {
						listView.setOnItemClickListener(_onItemListener);
					}
					setSelection(getCurrentListPosition());
				}
			});
		}
	}
	
	private void onMovieClick(View view) {
		ISongPlayer binder = this.getPlayer();
		if (null != binder) {
			try {
				// Playback is paused before a video opens. A RemoteException from the player is
				// only logged, and the video still opens.
				binder.pauseAsync();
			} catch (RemoteException e) {
				AppLog.e(TAG, e.toString());
			}
			
			Activity context = this.getActivity();
			if (context != null) {
				// The track id comes from a view tag keyed by a string resource id. A row without
				// this tag, or a track with no path, is ignored.
				Long trackId =
						(Long) view.getTag(R.string.video_list_tag_playlist_movie_track_id);
				if (trackId != null) {
					String path =
							VideoQueryUtils.getMoviePath(context, trackId.longValue());
					if (path != null) {
						
						//------------------------------------------------------------------------------
						// 設定ファイルに「他アプリで再生」の値が保持されていた場合は、プレイヤーへ遷移しない
						//------------------------------------------------------------------------------
						if (PreferenceUtilities.getMusicPlayer(context) == PreferenceUtilities.PLAYER_SELECT_OTHER) {
							
							PlayerUtils.playWithOtherApp(context, path);
							
						} else {
														
							Intent intent = new Intent(
									context,
									VideoPlaybackActivity.class);
							intent.putExtra(
									VideoPlaybackActivity.PARAM_VIDEO_PATH,
									path);
							intent.putExtra(
									VideoPlaybackActivity.PARAM_PLAYLIST_ID,
									this._playlistId);
							// Started for a result with VideoListPagerActivity's request code; the
							// playlist id travels along with the path.
							context.startActivityForResult(
									intent, 
									VideoListPagerActivity.REQUEST_CODE);
						}
					}
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter so the list no longer refers to the cursor being released.
		this.setListAdapter(null);
	}
	
	/**
	 * These are the item ids within this context menu. MENU_ID_PLAYLIST is handed to
	 * VideoPlaylistUtils for the playlist items it adds.
	 */
	private static final int MENU_ID_CATEGORY = 0;
	private static final int MENU_ID_PLAYLIST = 1;
	private static final int MENU_ID_DELETE = 2;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuinfo) {
		final Context context = this.getActivity();
		if (context != null) {
			// menuinfo is cast to AdapterContextMenuInfo, so this menu works only when registered
			// on an AdapterView.
			View view = ((AdapterView.AdapterContextMenuInfo) menuinfo).targetView;
			if (view != null) {
				final Long columnId = (Long) view.getTag(R.string.video_list_tag_playlist_movie_id);
				final Long movieId = (Long) view.getTag(R.string.video_list_tag_playlist_movie_track_id);
				String title = (String) view.getTag(R.id.video_list_movie_title_tag);
				// All three tags must be present, or the menu stays empty. storeListPosition runs
				// first so a later reload returns to the same row.
				if (columnId != null && movieId != null && title != null) {
					this.storeListPosition();
					
					menu.add(Menu.NONE, MENU_ID_CATEGORY, Menu.NONE,
							R.string.video_quick_action_title_category)
								.setOnMenuItemClickListener(new OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Returning false when no dialog could be built leaves the click
							// unconsumed.
							boolean handled = false;
							
							AlertDialog dialog =
									DialogUtils.createVideoCategorySelectionDialog(context, movieId);
							if (dialog != null) {
								dialog.show();
								handled = true;
							}
							return handled;
						}
					});
					
					VideoPlaylistUtils.createPlaylistMenuItems(
							context, menu, title, MENU_ID_PLAYLIST, movieId.longValue());
					
					menu.add(Menu.NONE, MENU_ID_DELETE, Menu.NONE,
							R.string.context_menu_delete_song_from_playlist)
								.setOnMenuItemClickListener(new OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							boolean handled = false;
							
							// Deletion uses the value under video_list_tag_playlist_movie_id,
							// while the category dialog and the playlist items use the track id.
							AlertDialog dialog =
									DialogUtils.createVideoConfirmDialog(
											context,
											R.string.dialog_delete_from_playlist_title,
											new OnClickListener() {
												@Override
												public void onClick(View view) {
													VideoPlaylistUtils.deleteTrackPlaylist(
															context, _playlistId, columnId);
													Toast.makeText(
															context, 
															R.string.toast_success_delete_from_playlist, 
															Toast.LENGTH_SHORT).show();
												}
											}, null);
							if (dialog != null) {
								dialog.show();
								handled = true;
							}
							return handled;
						}
					});
				}
			}
		}
	}
}
