/*
 * Hosts the video library as five tabs (categories, artists, albums, playlists, movies) in a
 * FragmentTabHost beside a SlidingPaneLayout menu, and binds to the ISongPlayer service while
 * resumed. onResume picks the tab to show: the movies tab when a search or view intent left a
 * request in _searchResult, otherwise the last tab saved in preferences, which onTabChanged and
 * onActivityResult keep updated. Child fragments call back through the three interfaces to test
 * whether their tab is current, to read or clear the pending search, and to take the playlist
 * position chosen in the sliding menu or returned from VideoPlaybackActivity.
 */
package com.renvetro.kmc.video.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SlidingPaneLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TabHost;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.activities.PreferencesActivity;
import com.renvetro.kmc.artwork.AlbumArtCache;
import com.renvetro.kmc.music.activities.ActivityUtils;
import com.renvetro.kmc.music.activities.MusicTabListActivity;
import com.renvetro.kmc.player.ISongPlayer;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.video.fragments.AlbumsPageFragment;
import com.renvetro.kmc.video.fragments.ArtistsPageFragment;
import com.renvetro.kmc.video.fragments.CategoriesPageFragment;
import com.renvetro.kmc.video.fragments.MoviesPageFragment;
import com.renvetro.kmc.video.fragments.PagerFragment;
import com.renvetro.kmc.video.fragments.PlaylistMoviesListFragment;
import com.renvetro.kmc.video.fragments.PlaylistsFragment;
import com.renvetro.kmc.video.fragments.PlaylistsPageFragment;
import com.renvetro.kmc.video.fragments.VideoListFragment;
import com.renvetro.kmc.views.ReclickableFragmentTabHost;
import com.renvetro.kmc.views.SlidingMenuUtils;

public class VideoListPagerActivity 
		extends MountDetectableFragmentActivity 
		implements ICurrentTabCheckable, ISearchResultGettable, ISelectedPlaylistGettable {
	
	/**
	 * Request code for VideoPlaybackActivity; onActivityResult only acts on results that carry it.
	 */
	public static final int REQUEST_CODE = 5963;
	private static final String TAG = VideoListPagerActivity.class.getSimpleName();
	/**
	 * Class-name prefix that keeps the extra keys below from colliding with other extras.
	 */
	private static final String BASE_URI = VideoListPagerActivity.class.getName() + ".";
	/**
	 * Int extra returned by the playback screen; it is read with -1 as the default into
	 * selectedPlaylistInSlidingMenu.
	 */
	public static final String PARAM_SELECTED_PLAYLIST_ID = BASE_URI + "PARAM_SELECTED_PLAYLIST_ID";
	/**
	 * Boolean extra; when it is true on a returned result, this activity opens
	 * MusicTabListActivity and finishes.
	 */
	public static final String PARAM_TRANSIT_TO_MUSIC_LIST = BASE_URI + "PARAM_TRANSIT_TO_MUSIC_LIST";
	
	/**
	 * The four arrays are parallel: index i gives a tab's tag, icon, fragment id and page class,
	 * so they must keep the same length and order. The tag also names the page fragment in the
	 * FragmentManager, and other code hard-codes index 3 for playlists and the last index for
	 * movies.
	 */
	private static final String[] TAB_NAMEs = {
		"categories",
		"artists",
		"albums",
		"playlists",
		"movies"
	};
	private static final int[] TAB_ICONs = {
		R.drawable.ic_tab_video_categories,
		R.drawable.ic_tab_video_artists_casts,
		R.drawable.ic_tab_video_albums_series,
		R.drawable.ic_tab_video_playlists,
		R.drawable.ic_tab_video_tracks_titles
	};
	private static final int[] FRAGMENT_IDs = {
		R.id.video_page_categories,
		R.id.video_page_artists,
		R.id.video_page_albums,
		R.id.video_page_playlists,
		R.id.video_page_movies
	};
	private static final Class<?>[] PAGE_FRAGMENTs = {
		CategoriesPageFragment.class,
		ArtistsPageFragment.class,
		AlbumsPageFragment.class,
		PlaylistsPageFragment.class,
		MoviesPageFragment.class
	};
	
	/**
	 * Pending search or view request; getSearchResult(Intent) sets it,
	 * getSearchResult(SearchResult) copies it out, and it stays until clearSearchResult runs.
	 */
	private SearchResult _searchResult = new SearchResult();
	/**
	 * True only while onResume runs, so a current-tab click delivered in that window does not
	 * scroll the list to the top.
	 */
	private boolean isJustAfterResume = false;
	/**
	 * Playlist position chosen in the sliding menu or returned from playback, and -1 when there is
	 * none; getSelectedPlaylistPosition reads it and can reset it.
	 */
	private int selectedPlaylistInSlidingMenu = -1;
	
	/**
	 * Publishes the bound player interface into _serviceIF, which is null before the connection
	 * and after a disconnect; the jump-to-player button does nothing while it is null.
	 */
	private class PlayerServiceConnector implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			_serviceIF = ISongPlayer.Stub.asInterface(service);
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			_serviceIF = null;
		}
	}
	private ISongPlayer _serviceIF = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_list_activity);
		
		// Pager(=Tab) セットアップ。
		final ReclickableFragmentTabHost host = (ReclickableFragmentTabHost)findViewById(android.R.id.tabhost);
		host.setup(this, getSupportFragmentManager(), R.id.content);
		final LayoutInflater inflater = LayoutInflater.from(this);
		// Each tab first gets a placeholder text indicator and then a custom view with its icon. A
		// Bundle carries the tab's fragment id, so the shared page classes know which page they
		// are.
		for(int i = 0; i < TAB_NAMEs.length; i++) {
			final TabHost.TabSpec spec = host.newTabSpec(TAB_NAMEs[i])
										.setIndicator(TAB_NAMEs[i]); // ⇒後段で上書きするので気にしてない。（無いと生成時にエラーになるので）
			final View tab = inflater.inflate(R.layout.tab_widget, null);
			final ImageView tabIcon = (ImageView)tab.findViewById(R.id.tab_image);
			tabIcon.setImageResource(TAB_ICONs[i]);
			spec.setIndicator(tab);
			
			final Bundle args = new Bundle();
			args.putInt(PagerFragment.KEY_FRAGMENT_ID, FRAGMENT_IDs[i]);
			host.addTab(spec, PAGE_FRAGMENTs[i], args);
		}
		host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Maps the tag back to its index and saves it, so the next onResume reopens this
				// tab; an unknown tag saves nothing.
				for(int i = 0; i < TAB_NAMEs.length; i++) {
					if(tabId.equals(TAB_NAMEs[i]))	{
						// 最後に選択されたタブ情報を記憶する。（固定タブの決め打ち指定ではなく）
						PreferenceUtilities.setLastVideoTab(VideoListPagerActivity.this, i);
						break;
					}
				}
			}
		});
		host.setOnCurrentTabClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isJustAfterResume) {
					return;
				}
				
				// Reclicking the current tab sends its PagerFragment to the top. The fragment is
				// looked up by the tab tag, and nothing happens if no tag or fragment is found.
				final String currentTab = host.getCurrentTabTag();
				if(currentTab != null) {
					final FragmentManager fm = getSupportFragmentManager();
					final PagerFragment listFragment = (PagerFragment)fm.findFragmentByTag(currentTab);
					if(listFragment != null) {
						listFragment.directTop();
					}
				}
			}
		});
		
		// スライドメニューのボタンへイベントハンドラを追加。
		Button slideButton = (Button)findViewById(R.id.sliding_menu_button);
		slideButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleSlidingMenu();
			}
		});
		
		// 再生中画面へ飛ぶボタンへイベントハンドラを追加。
		Button directPlayerButton = (Button)findViewById(R.id.jump_player_button);
		directPlayerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(_serviceIF != null) {
					// 再生中画面へ飛ぶ前に、再生を一時停止させる。
					try {
						final ISongPlayer serviceIF = _serviceIF;
						// A RemoteException while pausing is only logged, and the playback screen
						// still opens. Its result returns through onActivityResult with
						// REQUEST_CODE.
						serviceIF.pauseAsync();
					} catch (RemoteException e) {
						AppLog.e(TAG, e.toString());
					}
					
					// 再生画面へ飛ぶ。
					final Activity from = VideoListPagerActivity.this;
					final Intent to = new Intent(VideoListPagerActivity.this, VideoPlaybackActivity.class); 
					from.startActivityForResult(to, REQUEST_CODE);
				}
			}
		});
		
		// スライドメニューを生成する

		final SlidingPaneLayout layout = (SlidingPaneLayout) findViewById(R.id.tab_list_layout);
		// A transparent fade color leaves the content undimmed while the pane slides; the parallax
		// distance is in pixels.
		layout.setSliderFadeColor(ContextCompat.getColor(this, android.R.color.transparent));
		layout.setParallaxDistance(100);
		layout.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				
			}

			@Override
			public void onPanelOpened(View panel) {
				// スライドメニューのセットアップ。
				final Context thiz = VideoListPagerActivity.this;
				final View slidingMenu = findViewById(R.id.sliding_menu);
				// The menu is rebuilt on every open because its setup entries depend on the
				// current list. A PlaylistMoviesListFragment with two or more items adds an
				// order-change entry, which shifts the indices that _onSetupSlideMenuItemListener
				// handles.
				final boolean canChangeOrder = canChangeOrderMovies();
				final ListAdapter setupSlideMenuAdapter = SlidingMenuUtils.getSetupMenuAdapter(
						thiz, _onSetupSlideMenuItemListener, canChangeOrder ? SlidingMenuUtils.SETUP_MENU_SETUP_SEARCH_ORDERCHANGE : SlidingMenuUtils.SETUP_MENU_SETUP_SEARCH);
				SlidingMenuUtils.initializeSlidingMenu(
						thiz, 
						slidingMenu, 
						R.string.sliding_menu_title, 
						_onMusicListClickListener, 
						_onVideoListClickListener, 
						SlidingMenuUtils.getVideoPlaylistMenuAdapter(
								thiz, 
								_onPlaylistSlideMenuItemListener), 
						setupSlideMenuAdapter);
				// Focus moves to the menu so key navigation reaches it; onPanelClosed hands focus
				// back to the content and releases the menu.
				slidingMenu.setFocusableInTouchMode(true);
				slidingMenu.requestFocus();
			}

			@Override
			public void onPanelClosed(View panel) {
				findViewById(R.id.content).requestFocus();
				
				// スライドメニューの開放。
				final View slidingMenu = findViewById(R.id.sliding_menu);
				SlidingMenuUtils.dismissSlidingMenu(slidingMenu);
			}
		});
		
		// スライドメニューの幅をウィンドウサイズから決定する
		LinearLayout slidingMenu = (LinearLayout)findViewById(R.id.sliding_menu);
		// The width is set once from the window size, before the pane is first opened.
		SlidingMenuUtils.setSlidingMenuWidth(this, slidingMenu, true);
	}
	
	private void toggleSlidingMenu() {
		final SlidingPaneLayout layout = (SlidingPaneLayout) findViewById(R.id.tab_list_layout);
		final boolean isOpen = layout.isOpen();
		if(isOpen) {
			layout.closePane();
		} else {
			layout.openPane();
		}
	}
	private boolean isSlidingeMenuOpened() {
		return ((SlidingPaneLayout) findViewById(R.id.tab_list_layout)).isOpen();
	}
	
	/**
	 * プレイリスト順並び替えが実行可能か？
	 */
	private boolean canChangeOrderMovies() {
		final VideoListFragment videoListFragment = this.getCurrentListFragment();
		// Only a playlist's movie list can be reordered, and only with more than one item: a count
		// of 1 gives false, a count of 2 gives true.
		if(videoListFragment == null || (videoListFragment instanceof PlaylistMoviesListFragment == false)) {
			return false;
		}
		// ムービーが2つ以上存在しているか
		return ((PlaylistMoviesListFragment)videoListFragment).getItemCount() > 1;
	}
	
	/**
	 * 現在選択されているPagerFragmentを取得する。
	 * @return 選択されているPagerFragment.
	 */
	private PagerFragment getCurrentPagerFragment() {
		final FragmentTabHost host = (FragmentTabHost)this.findViewById(android.R.id.tabhost);
		final int selectedIndex = host.getCurrentTab();
		// An index at or beyond the tab count has no tag to look up, so null is returned.
		if(selectedIndex >= TAB_NAMEs.length) {
			return null;
		}
		
		final FragmentManager fragmentManager = this.getSupportFragmentManager();
		if(fragmentManager == null) {
			return null;
		}
		
		// PagerFragmentを取得する為、そこからListFragmentの操作を行う。
		final Fragment lastFragment = fragmentManager.findFragmentByTag(TAB_NAMEs[selectedIndex]);
		// The page is found by the tab tag, because the tab host registers each page fragment
		// under it. Anything that is not a PagerFragment, including null, yields null.
		return (lastFragment instanceof PagerFragment == false) ? null : (PagerFragment)lastFragment;
	}
	/**
	 * 現在選択されているListFragmentを取得する。
	 * @return 選択されているListFragment.
	 */
	private VideoListFragment getCurrentListFragment() {
		// Goes from the current page to the list it shows; the result is null when either is
		// missing or the list is not a VideoListFragment.
		final PagerFragment page = getCurrentPagerFragment();
		if(page == null) {
			return null;
		}
		final Fragment lastFragment = page.getCurrentList();
		return (lastFragment instanceof VideoListFragment == false) ? null : (VideoListFragment)lastFragment;
	}
	
	/**
	 * プレイリスト順並び替えアクティビティへ遷移する
	 */
	private void transitOrderChangeActivity() {
		final VideoListFragment videoListFragment = this.getCurrentListFragment();
		if (videoListFragment == null || (videoListFragment instanceof PlaylistMoviesListFragment == false)) {
			return;
		}
		// An id of -1 means no playlist is known, so no screen opens. Otherwise the id goes out
		// under the key that VideoMovOrderChangeActivity reads.
		final long playlistId = ((PlaylistMoviesListFragment)videoListFragment).getPlaylistId();
		if (playlistId == -1) {
			return;
		}
		Intent intent = new Intent(VideoListPagerActivity.this, VideoMovOrderChangeActivity.class);
		intent.putExtra("PLAYLIST_ORDER_OPTION_PID", playlistId);
		VideoListPagerActivity.this.startActivity(intent);
	}
	/**
	 * 情報更新リクエストを実行する
	 */
	private void onClickInfoUpdateRequest() {
		// Only sends a broadcast; whichever receiver listens for this action performs the update.
		Intent restartIntent = new Intent("com.renvetro.kmc.INFO_UPDATE_REQUEST_MSG");
		VideoListPagerActivity.this.sendBroadcast(restartIntent);
	}
	
	
	@Override
	public void onBackPressed() {
		// Back closes an open sliding menu first; the activity handles back normally only when the
		// menu is closed.
		if(isSlidingeMenuOpened()) {
			toggleSlidingMenu();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// API 11以降においては、オプションメニューを表示せず
		// スライドメニューのトグル処理のみ実施させる。
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// On API 11 and above the menu key toggles the sliding menu. Returning false keeps the
			// options menu from showing on every version.
			toggleSlidingMenu();
		}
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Cleared because onPause unbound the service; it is set again when the new connection
		// arrives.
		_serviceIF = null;
		isJustAfterResume = true;
		
		// 検索結果を取得する。
		final Intent intent = this.getIntent();
		if(intent != null) {
			final boolean result = getSearchResult(intent);
			// A handled intent is replaced with null, so a later onResume does not apply the same
			// search again.
			if(result) {
				// ハンドルした（＝得た）ら破棄する。
				setIntent(null);
			}
		}
		
		// 最後に開いていたタブを開くが、
		// 検索がある場合は先に検索タイプを開く。
		int currentTab = 0;
		// A pending search forces the last tab, movies. Otherwise the saved tab is clamped, so a
		// stored 7 becomes 4.
		if(_searchResult.Action != null) {
			currentTab = TAB_NAMEs.length - 1;
		} else {
			currentTab = PreferenceUtilities.getLastVideoTab(this);
			if(currentTab >= TAB_NAMEs.length) {
				currentTab = TAB_NAMEs.length - 1;
			}
		}
		final FragmentTabHost host = (FragmentTabHost)this.findViewById(android.R.id.tabhost);
		host.setCurrentTab(currentTab);
		
		// タイトルバーのセットアップ。
		final String lastMountTracked = PreferenceUtilities.getLastPlayingVideoFilePath(this);
		// The third flag is true only when a path of a last played video is saved.
		ActivityUtils.setupTitleBar(this, false, lastMountTracked != null);
		
		// Serviceに接続する。
		final Intent service = new Intent(ISongPlayer.class.getName()).setPackage(getPackageName());
		// A fresh connector is created on each resume to match the unbind in onPause.
		_serviceConnector = new PlayerServiceConnector();
		bindService(service, _serviceConnector, BIND_AUTO_CREATE);

		AlbumArtCache.initializeForThumbnail(this);
		
		isJustAfterResume = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Serviceから接続解除する。
		if(_serviceConnector != null) {
			unbindService(_serviceConnector);
			_serviceConnector = null;
		}
	}
	
	private PlayerServiceConnector _serviceConnector = null;
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// 検索結果を取得する。
		if(intent != null) {
			if(intent != null) {
				final boolean result = getSearchResult(intent);
				if(result) {
					// ハンドルした（＝得た）ら破棄する。
					setIntent(null);
				}
			}
		}
	}

	/**
	 * Accepts only ACTION_SEARCH with a SearchManager.QUERY extra, or ACTION_VIEW with a data
	 * string. It returns true only after storing the action and parameter, and leaves
	 * _searchResult untouched otherwise.
	 */
	private boolean getSearchResult(Intent intent) {
		final String action = intent.getAction();
		if(TextUtils.isEmpty(action)) {
			return false;
		}
		
		if(Intent.ACTION_SEARCH.equals(action)) {
			final String searchWord = intent.getStringExtra(SearchManager.QUERY);
			if(searchWord == null) {
				return false;
			}
			_searchResult.Action = action;
			_searchResult.Parameter = searchWord;
			return true;
		} else if(Intent.ACTION_VIEW.equals(action)) {
			final String movieFilePath = intent.getDataString();
			if(movieFilePath == null) {
				return false;
			}
			_searchResult.Action = action;
			_searchResult.Parameter = movieFilePath;
			return true;
		}
		
		return false;
	}

	@Override
	public boolean isCurrentTab(int tabId) {
		final FragmentTabHost host = (FragmentTabHost)findViewById(android.R.id.tabhost);
		final int currentIndex = host.getCurrentTab();
		
		// An id that is not in FRAGMENT_IDs leaves targetIndex at 0, so such an id reports true
		// whenever the categories tab is current.
		int targetIndex = 0;
		for(int i = 0; i < FRAGMENT_IDs.length; i++) {
			if(tabId == FRAGMENT_IDs[i]) {
				targetIndex = i;
				break;
			}
		}
		return currentIndex == targetIndex;
	}

	@Override
	public void getSearchResult(SearchResult data) {
		// A null target is ignored; otherwise both fields are copied, which gives nulls when
		// nothing is pending.
		if(data != null) {
			data.Action = _searchResult.Action;
			data.Parameter = _searchResult.Parameter;
		}
	}

	@Override
	public void clearSearchResult() {
		_searchResult.Action = null;
		_searchResult.Parameter = null;
	}
	
	@Override
	public int getSelectedPlaylistPosition(boolean isDeleted) {
		// The finally block runs after the return value is taken. With 2 stored, a call with
		// isDeleted true returns 2, and later calls return -1.
		try {
			return selectedPlaylistInSlidingMenu;
		} finally {
			if(isDeleted) {
				selectedPlaylistInSlidingMenu = -1;
			}
		}
	}
	
	/**
	 * 再生画面からの戻りデータを処理します。
	 */	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 戻し先データがない場合は無視。
				if(data == null) {
					// A result without data is dropped before the request code is checked.
					return;
				}
				
		// 再生画面からのデータでない場合は無視する。
		if(requestCode != REQUEST_CODE || resultCode != RESULT_OK) {
			return;
		}
		
		// 楽曲リストへの遷移要求があるか？
		final boolean isTransit = 
				data.getBooleanExtra(
						VideoListPagerActivity.PARAM_TRANSIT_TO_MUSIC_LIST, false);
		// When the flag is true, the activity hands over to MusicTabListActivity, finishes and
		// records music as the list mode. Otherwise the returned position goes to
		// selectedPlaylistInSlidingMenu and index 3, the playlists tab, is saved as the last tab,
		// which the following onResume then opens.
		if(isTransit) {
			// 遷移させる。
			final Activity from = VideoListPagerActivity.this;
			final Intent to = new Intent(VideoListPagerActivity.this, MusicTabListActivity.class);
			from.startActivity(to);
			from.finish();
			// 最後に開いていたリストモードを更新しておく。
			PreferenceUtilities.setLastListMode(from, PreferenceUtilities.LIST_MODE_MUSIC);
		}else{		
			// プレイリストを選択状態にする
			selectedPlaylistInSlidingMenu = data.getIntExtra(
					VideoListPagerActivity.PARAM_SELECTED_PLAYLIST_ID, -1);
		
			// プレイリストリストに遷移する。
			PreferenceUtilities.setLastVideoTab(
					VideoListPagerActivity.this, 3);
		}
	}
	
	@Override
	public void moveToUnmountScreen() {
		ActivityUtils.goToNoOperation(this, 6);
	}
	
	/**
	 * プレイリスト切り替え用のリスナー
	 */
	private final SlidingMenuUtils.OnSlideMenuItemListener _onPlaylistSlideMenuItemListener = new SlidingMenuUtils.OnSlideMenuItemListener() {
		// Makes sure the playlists tab (index 3) is showing. On that tab, a PlaylistsFragment list
		// is told about the selection; any other list calls setCurrentTab(3). The index is stored
		// for getSelectedPlaylistPosition, and then the menu closes.
		@Override
		public void onClick(int index) {
			// スライドメニューで選択されたPagerFragmentを取得する。
			// →プレイリストPagerに切り替える。
			final FragmentTabHost host = (FragmentTabHost)findViewById(android.R.id.tabhost);
			final int selectedIndex = host.getCurrentTab();
			if(selectedIndex != 3) {
				// 先にタブを変更する。
				host.setCurrentTab(3);
			} else {
				// 現在のリストを変更状態にする
				final VideoListFragment currentFragment = getCurrentListFragment();
				if(currentFragment != null && currentFragment instanceof PlaylistsFragment) {
					(((PlaylistsFragment)currentFragment)).notifyPlaylistSelected();
				} else {
					host.setCurrentTab(3);
				}
			}

			// 選択されているプレイリストをActivityレベルで記憶しておく
			selectedPlaylistInSlidingMenu = index;
			
			// スライドメニューを閉じる。
			toggleSlidingMenu();
		}
	};
	
	private final SlidingMenuUtils.OnSlideMenuItemListener _onSetupSlideMenuItemListener = new SlidingMenuUtils.OnSlideMenuItemListener() {
		@Override
		public void onClick(int index) {
			// 範囲外のインデックスは無視する。
			if( index >= TAB_NAMEs.length ) {
				// An index of 5 or more returns here and leaves the menu open; index 4 reaches
				// default, is logged, and still closes the menu.
				return;
			}
			
			final Context context = VideoListPagerActivity.this;
			// The meaning of an index depends on canChangeOrderMovies. With reordering: 0
			// settings, 1 order change, 2 search, 3 info update. Without it: 0 settings, 1 search,
			// 2 info update, and 3 only logs.
			switch(index) {
			case 0:
				context.startActivity(new Intent(context, PreferencesActivity.class));
				break;
			case 1:
				
				if (canChangeOrderMovies()) {
					transitOrderChangeActivity();
				} else {
					onSearchRequested();
				}
				
				break;
			case 2:
				if (canChangeOrderMovies()) {
					onSearchRequested();
				} else {
					onClickInfoUpdateRequest();
				}
				
				break;
			case 3:
				if (canChangeOrderMovies()) {
					onClickInfoUpdateRequest();
				} else {
					AppLog.e(TAG, "Invalid sliding menu index!");
				}
				
				break;
			default:
				AppLog.e(TAG, "Invalid sliding menu index!");
				break;
			}
			
			// スライドメニューを閉じる。
			toggleSlidingMenu();
		}
	};
	
	/**
	 * Switching to the music list finishes this activity and saves music as the list mode.
	 */
	private final View.OnClickListener _onMusicListClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Activity activity = VideoListPagerActivity.this;
			
			final Intent intent = new Intent(activity, MusicTabListActivity.class);
			activity.startActivity(intent); 
			activity.finish();
			
			// 最後に開いていたリストとして、楽曲リストを記憶しておく。
			PreferenceUtilities.setLastListMode(activity, PreferenceUtilities.LIST_MODE_MUSIC);
		}
	};
	
	/** 現在選択されているのが、動画リスト画面です。 */ 
	private final View.OnClickListener _onVideoListClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 現在、動画リスト画面が開いているので、
			// スライドメニューを閉じるのみ。
			
			// スライドメニューを閉じる。
			toggleSlidingMenu();
		}
	};
}
