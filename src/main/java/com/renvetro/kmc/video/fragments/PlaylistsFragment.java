/*
 * Lists the video playlists and lets the user open, rename or delete one. A loader with id 0
 * supplies the playlists cursor. When the cursor arrives, the adapter is rebuilt, and if the host
 * activity reports a selected playlist position, that row is read and its video list opens at
 * once. Opening a playlist, by tap or by that selection, creates a PlaylistMoviesListFragment with
 * this fragment's container id and page and hands it to FragmentUtils.transit through the parent
 * manager. The loader is destroyed on pause, and notifyPlaylistSelected restarts it to rerun the
 * selection check.
 */
package com.renvetro.kmc.video.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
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

import com.renvetro.kmc.R;
import com.renvetro.kmc.tools.CursorHelper;
import com.renvetro.kmc.tools.DialogUtils;
import com.renvetro.kmc.tools.DialogUtils.InputVideoPlaylistListener;
import com.renvetro.kmc.tools.ResUtils;
import com.renvetro.kmc.tools.VideoPlaylistUtils;
import com.renvetro.kmc.video.activities.ISelectedPlaylistGettable;
import com.renvetro.kmc.video.adapters.PlaylistAdapter;

public class PlaylistsFragment extends VideoListFragment {
	/**
	 * initialFlag marks whether this list is the page's first screen; PlaylistsPageFragment passes
	 * true.
	 */
	public static PlaylistsFragment newInstance(
			boolean initialFlag,
			int fragmentId, int page, FragmentManager manager) {
		PlaylistsFragment fragment = new PlaylistsFragment();
		
		Bundle args = new Bundle();
		args.putBoolean(KEY_IS_INITIAL_SCREEN, initialFlag);
		args.putInt(KEY_FRAGMENT_ID, fragmentId);
		args.putInt(KEY_PAGE_NUMBER_ID, page);
		fragment.setArguments(args);
		fragment.setParentFragmentManager(manager);
		
		return fragment;
	}
	
	public void notifyPlaylistSelected() {
		// Clearing the adapter first empties the list until the restarted loader delivers. The
		// finished load then reruns the selected-playlist check in onLoadFinished.
		LoaderManager manager = this.getLoaderManager();
		if (manager != null) {
			this.setListAdapter(null);
			manager.restartLoader(0, null, this);
		}
	}
	
	@Override
	protected String getListTitle() {
		return ResUtils.getString(
				this.getActivity(),
				R.string.video_tab_title_playlists);
	}
	
	@Override
	protected MovieListParam getMovieListParam(View v) {
		return null;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Context context = this.getActivity();
		return context == null ? null : LoaderUtils.getPlaylistsLoader(context);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor csr) {
		final Context context = this.getActivity();
		if (context != null) {
			this.delayDisplayList(csr, new IListUpdatable() {
				@Override
				public void update(Cursor csr) {
					setEmptyText();
					
					ListAdapter adapter = new PlaylistAdapter(context, csr, _onTapListener);
					setListAdapter(adapter);
					setSelection(getCurrentListPosition());
					
					ListView listView = getListView();
					if (listView != null) {
						listView.setOnItemClickListener(_onItemListener);
					}
					
					
					// 選択中のプレイリストがあれば動画リストへ遷移する
					if (csr != null) {
						
						// The host activity must implement ISelectedPlaylistGettable, or this cast
						// throws.
						ISelectedPlaylistGettable getter =
								(ISelectedPlaylistGettable) context;
						int playlistPosition =
								getter.getSelectedPlaylistPosition(true);
						// -1 means no selection. moveToPosition fails when the position is past
						// the last row, for example position 5 with 3 playlists, and then nothing
						// opens.
						if (playlistPosition != -1 && csr.moveToPosition(playlistPosition)) {
						
							// Columns are read by their MediaStore.Audio.Playlists names. An id of
							// -1 or a null name stops the transition.
							long id = CursorHelper.getLong(csr, MediaStore.Audio.Playlists._ID);
							String name = CursorHelper.getString(csr, MediaStore.Audio.Playlists.NAME);
							
							if (id != -1 && name != null) {
								transitToMovieList(id, name);
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * The id and name come from view tags on the row; if either is missing, there is no
	 * transition.
	 */
	private void onPlaylistClick(View view) {
		Long id =
				(Long) view.getTag(R.string.video_list_tag_playlist_id);
		if (id != null) {
			String name =
					(String) view.getTag(R.string.video_list_tag_playlist_name);
			if (name != null) {
				transitToMovieList(id, name);
			}
		}
	}
	
	private void transitToMovieList(long id, String name) {
		// Passing this fragment's container id, page and parent manager puts the movie list in the
		// same frame as this list.
		Fragment nextFragment =
				PlaylistMoviesListFragment.newInstance(
						id, name, getFragmentId(),
						getPageNumber(), getParentFragmentManager());
		FragmentUtils.transit(
				getParentFragmentManager(), nextFragment, getFragmentId());
	}
	
	/**
	 * Both listeners lead to onPlaylistClick, so a tap inside the row and a click on the row act
	 * alike.
	 */
	private final OnClickListener _onTapListener =
			new OnClickListener() {
		@Override
		public void onClick(View v) {
			onPlaylistClick(v);
		}
	};
	private final OnItemClickListener _onItemListener = 
			new OnItemClickListener() {
				@Override
				public void onItemClick(
						AdapterView<?> parent, View view, int position, long id) {
					onPlaylistClick(view);
				}
			};
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		this.setListAdapter(null);
	}
	
	/**
	 * Item ids for the long-press menu on a playlist row.
	 */
	private static final int MENU_ID_RENAME = 0;
	private static final int MENU_ID_DELETE = 1;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuinfo) {
		// プレイリストの長押し
		View view = ((AdapterView.AdapterContextMenuInfo) menuinfo).targetView;
		if (view != null) {
			final Long id = (Long) view.getTag(R.string.video_list_tag_playlist_id);
			final String playlistName = (String) view.getTag(R.string.video_list_tag_playlist_name);
			if (id != null && playlistName != null) {
				// The list position is saved before either action so the reload after a rename or
				// delete can return to it.
				this.storeListPosition();
				
				menu.setHeaderTitle(playlistName);
				menu.add(Menu.NONE, MENU_ID_RENAME, Menu.NONE,
						R.string.context_menu_rename_playlist).setOnMenuItemClickListener(
								new OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem item) {
										boolean handled = false;
										
										// プレイリスト名編集ダイアログダイアログ生成
										final Context context = getActivity();
										if (context != null) {
											AlertDialog dialog =
													DialogUtils.createInputVideoPlaylistNameDialog(
															context,
															playlistName,
															new InputVideoPlaylistListener() {
														@Override
														public void onInputPlaylistName(
																String changedName) {
															// 空の名前(nullを含む)は無視する
															if (!TextUtils.isEmpty(changedName)) {
																// The result picks the success or the failure toast.
																// The loader restarts in both cases so the list
																// shows the current names.
																boolean result =
																		VideoPlaylistUtils.renamePlaylist(
																				context, id, changedName);
																Toast.makeText(
																		context,
																		result
																			? R.string.toast_success_rename_playlist :
																				R.string.toast_failed_rename_playlist,
																		Toast.LENGTH_SHORT).show();
																restartLoader();
															}
														}
													});
											if (dialog != null) {
												dialog.show();
												handled = true;
											}
										}
										return handled;
									}
								});
				menu.add(Menu.NONE, MENU_ID_DELETE, Menu.NONE,
						R.string.context_menu_delete_playlist).setOnMenuItemClickListener(
								new OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem item) {
										boolean handled = false;
										final Context context = getActivity();
										if (context != null) {
											AlertDialog dialog =
													DialogUtils.createVideoConfirmDialog(
															context, R.string.dialog_delete_to_playlist_title,
															new OnClickListener() {
																@Override
																public void onClick(View view) {
																	// The delete runs only after confirmation in the
																	// dialog, and restartLoader then reloads the list.
																	VideoPlaylistUtils.deletePlaylist(context, id);
																	restartLoader();
																}
															}, null);
											if (dialog != null) {
												dialog.show();
												handled = true;
											}
										}
										return handled;
									}
								});
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Loader 0 is destroyed on every pause, so its cursor is released while the fragment is
		// paused. This is the same id that notifyPlaylistSelected restarts.
		LoaderManager manager = this.getLoaderManager();
		if (manager != null) {
			manager.destroyLoader(0);
		}
	}
}
