/*
 * Shows the music library as six icon tabs (genres, artists, albums, playlists, moods, songs),
 * each holding a pager fragment of stacked list pages, plus a sliding side menu for settings,
 * search, song reordering, switching to the video list and picking a playlist. onCreate builds the
 * tabs and the menu once. onResume picks the tab from a VIEW intent, a pending search or the saved
 * last tab, and registers the media-scanner receiver that onPause unregisters. The search action
 * and parameter live in one shared holder that onNewIntent and saved state fill and that fragments
 * read or clear through the search interface. A playlist position chosen in the menu or returned
 * from the player screen is held until a fragment takes it.
 */
package com.renvetro.kmc.music.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TabHost;

import com.renvetro.kmc.KMCApplication;
import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.activities.PreferencesActivity;
import com.renvetro.kmc.artwork.AlbumArtCache;
import com.renvetro.kmc.artwork.AlbumArtUtils;
import com.renvetro.kmc.dap.ShortNameTranslator;
import com.renvetro.kmc.dap.shortname.ShortnameUtils;
import com.renvetro.kmc.itemcount.ChildItemCntUtils;
import com.renvetro.kmc.music.fragments.lists.MusicFilteredSongsListFragment;
import com.renvetro.kmc.music.fragments.lists.MusicGenresListFragment;
import com.renvetro.kmc.music.fragments.lists.MusicListFragment;
import com.renvetro.kmc.music.fragments.lists.MusicPlaylistsListFragment;
import com.renvetro.kmc.music.fragments.lists.MusicSongsListFragment;
import com.renvetro.kmc.music.fragments.pages.MusicAlbumsPageFragment;
import com.renvetro.kmc.music.fragments.pages.MusicArtistsPageFragment;
import com.renvetro.kmc.music.fragments.pages.MusicGenresPageFragment;
import com.renvetro.kmc.music.fragments.pages.MusicMoodsPageFragment;
import com.renvetro.kmc.music.fragments.pages.MusicPlaylistsPageFragment;
import com.renvetro.kmc.music.fragments.pages.MusicSongsPageFragment;
import com.renvetro.kmc.music.services.PlaylistTransitService;
import com.renvetro.kmc.player.SongPlayerSettings;
import com.renvetro.kmc.provider.MusicPlaylistColumn;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.DialogUtils;
import com.renvetro.kmc.tools.QueryUtils;
import com.renvetro.kmc.video.activities.ICurrentTabCheckable;
import com.renvetro.kmc.video.activities.ISearchResultGettable;
import com.renvetro.kmc.video.activities.ISelectedPlaylistGettable;
import com.renvetro.kmc.video.activities.MountDetectableFragmentActivity;
import com.renvetro.kmc.video.activities.VideoListPagerActivity;
import com.renvetro.kmc.video.fragments.PagerFragment;
import com.renvetro.kmc.views.ReclickableFragmentTabHost;
import com.renvetro.kmc.views.SlidingMenuUtils;

import java.util.Locale;

/**
 * 楽曲リスト画面
 */
public class MusicTabListActivity extends MountDetectableFragmentActivity implements ICurrentTabCheckable
, ISearchResultGettable, ISelectedPlaylistGettable {

    //------------------------------------------------------------------------------------------
    // class definitions
    //------------------------------------------------------------------------------------------
    public class SearchFinishParameter {
        /** 検索完了時のアクション */
        public String Action = null;
        /** 検索完了時のパラメータ */
        public String Parameter = null;
    }

    //------------------------------------------------------------------------------------------
    // definitions
    //------------------------------------------------------------------------------------------
    private static final String TAG = MusicTabListActivity.class.getSimpleName();

    /**
     * Prefix for extra and state keys; the key name is appended with no separator, so each key
     * carries the full class name.
     */
    private static final String BASE_URI = MusicTabListActivity.class.getName();
    /**
     * Result extra read from the player screen: with RESULT_OK, the int under this key becomes the
     * selected playlist position, or -1 when absent.
     */
    public static final String PARAM_SELECTED_PLAYLIST_ID = BASE_URI + "PARAM_SELECTED_PLAYLIST_ID";
    /**
     * Boolean result extra; when true, onActivityResult opens the video list and finishes this
     * screen.
     */
    public static final String PARAM_TRANSIT_TO_VIDEO_LIST = BASE_URI + "PARAM_TRANSIT_TO_VIDEO_LIST";

    /** 再生画面を開始する際のリクエストコード */
    public static final int REQUEST_CODE = 3695;

    // タブID定義（引数として利用するもの）
    /** ジャンル */
    public static final int TAB_GENRES = 0;
    /** アーティスト */
    public static final int TAB_ARTISTS = 1;
    /** アルバム */
    public static final int TAB_ALBUMS = 2;
    /** プレイリスト */
    public static final int TAB_PLAYLISTS = 3;
    /** ムード */
    public static final int TAB_MOODS = 4;
    /** 楽曲 */
    public static final int TAB_SONGS = 5;
    /** タブ数 */
    public static final int NUM_OF_TABS = 6;

    /**
     * Tab tags, which FragmentTabHost also uses as the fragment tag of each page, so
     * getCurrentPagerFragment can find a page from the current tab index. This array and the three
     * below are parallel and indexed by the TAB_ constants, so each must keep six entries in the
     * same order.
     */
    private static final String[] TAB_NAMEs = {
            "genres",
            "artists",
            "albums",
            "playlists",
            "moods",
            "songs"
    };
    private static final int[] TAB_ICONs = {
            R.drawable.ic_tab_genres,
            R.drawable.ic_tab_artists,
            R.drawable.ic_tab_albums,
            R.drawable.ic_tab_playlist,
            R.drawable.ic_tab_moods,
            R.drawable.ic_tab_songs
    };
    /**
     * Ids passed to each page fragment in its arguments under PagerFragment.KEY_FRAGMENT_ID;
     * isCurrentTab maps such an id back to its tab index.
     */
    private static final int[] FRAGMENT_IDs = {
            R.id.music_tab_genres,
            R.id.music_tab_artists,
            R.id.music_tab_albums,
            R.id.music_tab_playlists,
            R.id.music_tab_moods,
            R.id.music_tab_songs
    };
    private static final Class<?>[] PAGE_FRAGMENTs = {
            MusicGenresPageFragment.class,
            MusicArtistsPageFragment.class,
            MusicAlbumsPageFragment.class,
            MusicPlaylistsPageFragment.class,
            MusicMoodsPageFragment.class,
            MusicSongsPageFragment.class
    };

    //------------------------------------------------------------------------------------------
    // member variables
    //------------------------------------------------------------------------------------------
    private static final String STORE_SEARCH_ACTION = BASE_URI + "STORE_SEARCH_ACTION";
    private static final String STORE_SEARCH_PARAMETER = BASE_URI + "STORE_SEARCH_PARAMETER";
    /**
     * Pending search shared across the lifecycle: set by a VIEW intent in onResume or by
     * onNewIntent, saved and restored with instance state, copied out by getSearchResult and
     * emptied by clearSearchResult. While Action is non-null, onResume opens the songs tab.
     */
    private final SearchFinishParameter _searchResult = new SearchFinishParameter();

    /**
     * True only while onResume runs, so a current-tab click reported while it calls setCurrentTab
     * does not send the page back to its top list.
     */
    private boolean isJustAfterResume = false;

    /**
     * Playlist position waiting to be picked up through getSelectedPlaylistPosition; -1 means
     * none.
     */
    private int _selectedPlaylistPosition = -1;

    /** 楽曲リストクリックリスナ */
    private final View.OnClickListener _onMusicListClickListener = new View.OnClickListener() {
        // Tapping the music entry only closes the menu, since this screen already is the music
        // list.
        @Override
        public void onClick(View v) {
            // スライディングメニューを折りたたむ
            toggleSlidingMenu();
        }
    };

    /** 動画リストクリックリスナ */
    private final View.OnClickListener _onVideoListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finishing after the start removes this screen, so Back from the video list does not
            // come back here; the list mode is then saved as video.
            Activity thiz = MusicTabListActivity.this;

            // 動画リスト画面に遷移する
            Intent intent = new Intent(MusicTabListActivity.this, VideoListPagerActivity.class);
            thiz.startActivity(intent);
            thiz.finish();

            // リスト表示モードの設定を更新する
            PreferenceUtilities.setLastListMode(thiz, PreferenceUtilities.LIST_MODE_VIDEO);
        }
    };

    /** 設定スライドメニュークリックリスナ */
    private final SlidingMenuUtils.OnSlideMenuItemListener _onSetupSlideMenuItemListener
    = new SlidingMenuUtils.OnSlideMenuItemListener() {
        // Item meanings shift with canChangeOrderSongs, matching the adapter chosen in
        // onPanelOpened: with reordering, 0 is settings, 1 reorder, 2 search; without it, 0 is
        // settings, 1 search, 2 the info-update broadcast. Whatever the item, the menu is toggled
        // afterwards, which closes the open menu.
        @Override
        public void onClick(int position) {
            Context context = MusicTabListActivity.this;
            switch (position) {
            case 0: {
                // 設定画面に遷移する
                Intent intent = new Intent(context, PreferencesActivity.class);
                MusicTabListActivity.this.startActivity(intent);
                break;
            }

            case 1: {
                // Rechecked at click time against the current list fragment, so it must agree with
                // the check made when the menu was opened for the item positions to line up.
                if (canChangeOrderSongs()) {
                    // 楽曲の並べ替え
                    onClickChangeSongsOrder();
                } else {
                    // 検索要求
                    MusicTabListActivity.this.onSearchRequested();
                }
                break;
            }

            case 2: {
                if (canChangeOrderSongs()) {
                    // 検索要求
                    MusicTabListActivity.this.onSearchRequested();
                } else {
                    // 情報更新をリクエストするメッセージ送信
                    onClickInfoUpdateRequest();
                }
                break;
            }

            default: {
                AppLog.e(TAG, "Invalid sliding menu index!");
                break;
            }
            }

            // スライディングメニューを折りたたむ
            MusicTabListActivity.this.toggleSlidingMenu();
        }

        // Opens the order-setting screen for the playlist that the shown songs list sits under,
        // passing its id as a long extra; any other list does nothing.
        private void onClickChangeSongsOrder() {
            MusicListFragment frag = MusicTabListActivity.this.getCurrentListFragment();
            if (frag == null || !(frag instanceof MusicSongsListFragment)) return;

            MusicSongsListFragment songsLists = (MusicSongsListFragment)frag;
            // A songs list not under a playlist has no playlist order to edit, so nothing is
            // started.
            if (songsLists.isUnderPlaylist()) {
                // 楽曲リスト画面が「プレイリスト下」なら、プレイリスト並べ替え画面に遷移する
                long pid = songsLists.getPlaylistId();

                Intent intent = new Intent(MusicTabListActivity.this, PlaylistSongOrderSettingActivity.class);
                intent.putExtra("PLAYLIST_ORDER_OPTION_PID", pid);
                MusicTabListActivity.this.startActivity(intent);
            }
        }

        // Sends an implicit broadcast with no data; any receiver registered for this action
        // handles the update.
        private void onClickInfoUpdateRequest() {
            // 情報更新リクエストをブロードキャストする
            Intent intent = new Intent("com.renvetro.kmc.INFO_UPDATE_REQUEST_MSG");
            MusicTabListActivity.this.sendBroadcast(intent);
        }
    };

    /** プレイリストスライドメニュークリックリスナ */
    private final SlidingMenuUtils.OnSlideMenuItemListener _onPlaylistSlideMenuItemListener
    = new SlidingMenuUtils.OnSlideMenuItemListener() {
        @Override
        public void onClick(int position) {
            // プレイリストを選択した場合の処理
            FragmentTabHost tabhost = (FragmentTabHost)findViewById(android.R.id.tabhost);
            // Switching to the playlists tab lets that page react to the new tab; if the tab is
            // already current and shows the playlists list, that list is told directly, since no
            // tab change will occur. Any other list on the playlists tab gets the same tab set
            // again.
            if (tabhost.getCurrentTab() != TAB_PLAYLISTS) {
                // プレイリストタブ以外の場合は、プレイリストタブを選択する
                tabhost.setCurrentTab(TAB_PLAYLISTS);
            } else {
                MusicListFragment frag = getCurrentListFragment();
                if (frag != null && frag instanceof MusicPlaylistsListFragment) {
                    // プレイリストリスト画面の場合は、プレイリストリスト画面にプレイリスト選択通知
                    ((MusicPlaylistsListFragment)frag).notifyPlaylistSelected();
                } else {
                    // プレイリストタブを選択(プレイリスト以外)する
                    tabhost.setCurrentTab(TAB_PLAYLISTS);
                }
            }

            // Stored after the tab handling, for a page to read through
            // getSelectedPlaylistPosition.
            _selectedPlaylistPosition = position;

            // スライディングメニューを折りたたむ
            MusicTabListActivity.this.toggleSlidingMenu();
        }
    };

    //------------------------------------------------------------------------------------------
    // virtuals
    //------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タブホストとタブを作成する
        setContentView(R.layout.tab_list_activity);

        // 再生ボタンを有効にする
        Button jumpBtn = (Button) findViewById(R.id.jump_player_button);
        // The listener field is already set here, because instance field initializers run before
        // onCreate.
        jumpBtn.setOnClickListener(_onClickJumpListener);

        // 選択中のタブを再クリックできるタブホストをセットアップする
        final ReclickableFragmentTabHost host = (ReclickableFragmentTabHost)findViewById(android.R.id.tabhost);
        // Page fragments go into the R.id.content container through the support fragment manager.
        host.setup(this, getSupportFragmentManager(), R.id.content);

        // タブを作成
        LayoutInflater inflater = LayoutInflater.from(this);
        // One tab per entry: the text indicator set first is replaced by an inflated icon view,
        // and the tab's fragment id reaches the page as an argument.
        for (int i = 0; i < TAB_NAMEs.length; i++) {
            TabHost.TabSpec spec = host.newTabSpec(TAB_NAMEs[i]).setIndicator(TAB_NAMEs[i]);
            View tabView = inflater.inflate(R.layout.tab_widget, null);
            ImageView img = (ImageView)tabView.findViewById(R.id.tab_image);
            img.setImageResource(TAB_ICONs[i]);
            spec.setIndicator(tabView);

            Bundle args = new Bundle();
            args.putInt(PagerFragment.KEY_FRAGMENT_ID, FRAGMENT_IDs[i]);
            // The spec tag, TAB_NAMEs[i], becomes the fragment tag that the lookups by tab name
            // depend on.
            host.addTab(spec, PAGE_FRAGMENTs[i], args);
        }

        // タブの状態変更リスナ登録
        host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId)
            {
                // Maps the tab tag back to its index and saves it as the last tab; a tag not in
                // TAB_NAMEs saves nothing.
                for (int i=0; i<TAB_NAMEs.length; i++) {
                    if (tabId.equals(TAB_NAMEs[i])) {
                        // 最後に変更したリストタブを保存しておく
                        PreferenceUtilities.setLastTabList(MusicTabListActivity.this, i);
                        break;
                    }
                }
            }
        });

        // タブクリックリスナ登録
        host.setOnCurrentTabClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clicking the current tab again sends its page to the top list, except during
                // onResume.
                if(!isJustAfterResume){
                    String currentTag = host.getCurrentTabTag();
                    if(currentTag != null){
                        FragmentManager fm = getSupportFragmentManager();
                        // The tab tag is the fragment tag, so this finds the current page; the
                        // null check covers a tab whose fragment is not found.
                        PagerFragment fragment = (PagerFragment) fm.findFragmentByTag(currentTag);
                        if (fragment!=null) {
                            fragment.directTop();
                        }
                    }
                }
            }
        });

        // スライディングメニューボタンをセットアップ
        Button sltBtn = (Button)findViewById(R.id.sliding_menu_button);
        sltBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // スライディングメニューを開閉する
                toggleSlidingMenu();
            }
        });

        // スライディングメニューの設定を行う
        SlidingPaneLayout slidingPnlLayout = (SlidingPaneLayout)findViewById(R.id.tab_list_layout);
        // A transparent fade color keeps the content pane from being dimmed while the menu is
        // open; the parallax distance is 100 pixels.
        slidingPnlLayout.setSliderFadeColor(ContextCompat.getColor(this, android.R.color.transparent));
        slidingPnlLayout.setParallaxDistance(100);
        slidingPnlLayout.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {
            }

            @Override
            public void onPanelOpened(View view) {
                Context context = MusicTabListActivity.this;

                // スライディングメニューを開いたら初期化を行う
                View parent = findViewById(R.id.sliding_menu);

                // Menu contents are rebuilt on each open, because whether reordering is offered
                // depends on the list shown at that moment.
                boolean canOrder = canChangeOrderSongs();

                ListAdapter setupAdapter
                        = SlidingMenuUtils.getSetupMenuAdapter(context, _onSetupSlideMenuItemListener, canOrder ? SlidingMenuUtils.SETUP_MENU_SETUP_SEARCH_ORDERCHANGE : SlidingMenuUtils.SETUP_MENU_SETUP_SEARCH);

                // Fills the menu with the music and video list entries, the music playlist entries
                // and the setup items, wired to the listener fields above.
                SlidingMenuUtils.initializeSlidingMenu(context, parent, R.string.sliding_menu_title
                        , _onMusicListClickListener, _onVideoListClickListener
                        , SlidingMenuUtils.getMusicPlaylistMenuAdapter(context, _onPlaylistSlideMenuItemListener)
                        , setupAdapter);
                // Focus moves into the menu on open and back to the tab content on close, so key
                // navigation follows the visible pane.
                parent.setFocusableInTouchMode(true);
                parent.requestFocus();
            }

            @Override
            public void onPanelClosed(View view) {
                View content = findViewById(android.R.id.tabcontent);
                content.requestFocus();
                View parent = findViewById(R.id.sliding_menu);
                // Dismisses the menu contents built in onPanelOpened.
                SlidingMenuUtils.dismissSlidingMenu(parent);
            }
        });

        // スライディングメニューの幅をセットアップ
        LinearLayout slidingMenuParent = (LinearLayout)findViewById(R.id.sliding_menu);
        SlidingMenuUtils.setSlidingMenuWidth(this, slidingMenuParent, true);
    }

    @Override
    public void onBackPressed() {
        // スライディングメニューが開いている場合
        if (isSlidingeMenuOpened()) {
            // スライディングメニューを閉じる
            toggleSlidingMenu();
            return;
        }

        // ページフラグメントを取得する
        PagerFragment pager = getCurrentPagerFragment();
        // Back closes the menu first, then pops one list page while the current pager holds more
        // than one, and only at the first page falls through to the default, which finishes the
        // activity.
        if (pager != null && pager.getNumListFragments() > 1) {
            // 先頭ページ以外(2ページ以上ある場合)は１つ戻る
            pager.backForcely();
            return;
        }

        super.onBackPressed();
    }

    /**
     * 楽曲の並べ替えができるかを取得する
     * @return trueなら、できる
     */
    private boolean canChangeOrderSongs() {
        // True only for a songs list under a playlist with at least two items; a playlist of 1
        // song gives false, since a single item has no order to change.
        boolean canChange = false;

        MusicListFragment frag = getCurrentListFragment();
        if (frag != null && frag instanceof MusicSongsListFragment) {
            MusicSongsListFragment songList = (MusicSongsListFragment)frag;
            if (songList.isUnderPlaylist()) {
                // リスト画面がプレイリスト下なら、プレイリストの並べ替えが出来る
                canChange = true;

                // song item が1件以下の場合は、並べ替えメニューを表示しない。
                if (songList.getItemCount() <= 1) {
                    canChange = false;
                }
            }
        }
        return canChange;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set before setCurrentTab below and cleared at the end of onResume, bracketing the tab
        // selection.
        isJustAfterResume = true;

        // タイトルバーの有効化
        boolean isSabi = SongPlayerSettings.getInstance(this).getSabiMode();
        ActivityUtils.setupTitleBar(this, isSabi, true);

        // 復元処理を行う
        int tabIndex = NUM_OF_TABS;   // 未決定を表す値
        // A VIEW intent with a data string opens the songs tab and stores that data as the pending
        // search.
        Intent intent = this.getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (Intent.ACTION_VIEW.equals(action)) {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        tabIndex = TAB_SONGS;
                        _searchResult.Action = action;
                        _searchResult.Parameter = dataString;
                        // Clearing the intent keeps a later onResume from applying the same data a
                        // second time.
                        setIntent(null);
                    }
                }
            }
        }
        // A pending search from onNewIntent or restored state also forces the songs tab, even
        // without a VIEW intent.
        if (_searchResult.Action != null) {
            tabIndex = TAB_SONGS;
        }

        // Falls back to the saved last tab; a stored value outside 0..5, such as 6 or -1, becomes
        // the genres tab.
        if (tabIndex == NUM_OF_TABS) {
            tabIndex = PreferenceUtilities.getLastTabList(this);
            if (tabIndex < 0 || tabIndex >= NUM_OF_TABS) {
                tabIndex = TAB_GENRES;
            }
        }

        // タブを設定する
        FragmentTabHost host = (FragmentTabHost) findViewById(android.R.id.tabhost);
        host.setCurrentTab(tabIndex);

        AlbumArtCache.initialize(this, false);

        // メディアスキャナ完了イベントを登録
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renvetro.kmc.MEDIA_SCANNER_FINISHED_MSG");
        // Registered here and unregistered in onPause, so the receiver is active only between
        // resume and pause.
        registerReceiver(_mediaScannerReceiver, filter);

        isJustAfterResume = false;
    }

    @Override
    public void moveToUnmountScreen() {
        ActivityUtils.goToNoOperation(MusicTabListActivity.this, 0);
    }

    /**
     * アクティビティ開始時処理
     */
    @Override
    protected void onStart() {
        super.onStart();

        // クエリ処理用ショートネーム変換クラスを初期化する
        ShortNameTranslator.initialize(this);

        // ショートネームのutil初期化
        ShortnameUtils.initialize(this);

        //アプリ起動2回目以上かどうかをフラグにセット
        boolean startup_flg_is_restart = PreferenceUtilities.getAppFirstStartFlag(this);

        // The flag stays false only until the first launch sets it below, so the dialogs that
        // follow appear on the first start alone.
        if(startup_flg_is_restart){
            //2回目起動なので特にモーダルダイアログ表示処理はナシ、
            //通常の起動処理時のみ実行
            AppLog.d(TAG, "The app has been launched once more.");
        }else{
            //１回目起動
            //初期起動時のみDAPモーダルを表示
            PreferenceUtilities.setAppFirstStartFlag(this, true);

            //通常アプリ起動処理と、DAPアプリ起動処理分岐
            if (ShortNameTranslator.isAvailable(this)) {

                // When the short-name API is available, the playlist dialog is shown with no
                // guidance dialog first.
                AppLog.d(TAG, "The device can use APIs of shortname.");

                //プレイリストふりがな対応モーダル画面の表示を表示
                showPlaylistChangeConfirmDialog();
            }else{
                //通常アプリ起動時
                if (!ShortnameUtils.isPcAppOutput() && !Locale.JAPAN.equals(Locale.getDefault())) {
                    // Without the helper app's output and outside a Japanese locale, the guidance
                    // dialog is skipped and the playlist dialog is shown directly.
                    AppLog.d(TAG, "The app has not put KMCHelper app and locale is not JAPAN.");

                    //プレイリストふりがな対応モーダル画面の表示を表示
                    showPlaylistChangeConfirmDialog();
                }else{
                    //KMCHelperの出力がある、もしくは日本のロケールの場合、
                    //DAPアプリ案内ダイアログを表示

                    //DAPアプリ案内モーダルの表示メッセージを分岐
                    int dap_message_id;
                    // Reached with helper output or a Japanese locale: warning text when there is
                    // no helper output, which here means the locale is Japanese, and caution text
                    // when the output exists.
                    if (!ShortnameUtils.isPcAppOutput() && Locale.JAPAN.equals(Locale.getDefault())) {
                        dap_message_id = R.string.dialog_dap_output_warning;
                    } else {
                        dap_message_id = R.string.dialog_dap_output_caution;
                    }

                    //DAPアプリ案内モーダル生成
                    AlertDialog dialog
                        = DialogUtils.createDapDialog(MusicTabListActivity.this,
                                        R.string.app_name, dap_message_id
                                        , new DialogInterface.OnClickListener() {
                            //「はい」ボタンがタップされた場合の処理
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //プレイリストふりがな対応モーダル画面の表示を表示
                                showPlaylistChangeConfirmDialog();
                            }
                        });

                    //DAPアプリ案内モーダル表示
                    if(dialog != null) {
                        // The playlist dialog is shown from this dialog's listener, not from here.
                        dialog.show();
                    }

                }
            }
        }
    }

    /**
     * プレイリスト読み替えチェックダイアログ表示
     */
    private void showPlaylistChangeConfirmDialog(){

        //KMC上に保存された（仕様変更前の）プレイリストの件数を取得し、0件の場合のみ
        //プレイリスト読み替えするか否かのモーダルを表示
        if (getNumberOriginalMusicPlaylist() == 0) {
            // Offered only when the playlist provider holds no rows; accepting starts the transit
            // service, declining does nothing.
            AlertDialog dialog = DialogUtils.createVideoConfirmDialog(this,
                R.string.music_dialog_confirm_transit_playlist, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // プレイリスト取り込みサービスを開始する
                        Intent intent = new Intent(MusicTabListActivity.this, PlaylistTransitService.class);
                        startService(intent);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // プレイリスト取り込みを行わない
                    }
                }
            );
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    /**
     * 仕様変更前のオリジナルのプレイリストの総数を取得する
     * @return 仕様変更前のオリジナルのプレイリストの総数
     */
    private int getNumberOriginalMusicPlaylist() {
        Cursor cursor = null;
        try {
            // All rows and columns are queried; only the row count is used.
            cursor = QueryUtils.queryWithoutId(getContentResolver(),
                            MusicPlaylistColumn.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The count is returned only when the cursor has a first row; a null or empty
                    // cursor falls through to 0, and the finally block closes the cursor on both
                    // paths.
                    return cursor.getCount();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return 0;
    }

    /**
     * 本アクティビティ上でインテントの受取処理
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // SEARCH takes its text from the query extra and VIEW takes the data string;
                // either one overwrites the pending search, which the next onResume applies by
                // opening the songs tab.
                if (Intent.ACTION_SEARCH.equals(action)) {
                    String query = intent.getStringExtra("query");
                    if (query != null) {
                        _searchResult.Action = action;
                        _searchResult.Parameter = query;
                    }
                } else if (Intent.ACTION_VIEW.equals(action)) {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        _searchResult.Action = action;
                        _searchResult.Parameter = dataString;

                        // 絞り込み楽曲リストを表示中の楽曲ページなら、１つ戻す
                        MusicListFragment frag = getCurrentListFragment();
                        // If the songs page is showing a filtered songs list, it pops one page so
                        // the page's earlier list is on top again.
                        if (frag != null && frag instanceof MusicFilteredSongsListFragment) {
                            PagerFragment pager = getCurrentPagerFragment();
                            if (pager != null && pager instanceof MusicSongsPageFragment) {
                                pager.backForcely();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * アクティビティポーズ時処理
     */
    @Override
    protected void onPause() {
        super.onPause();

        // 最後に変更したリストタブを保存しておく
        FragmentTabHost host = (FragmentTabHost)findViewById(android.R.id.tabhost);
        // Saves the tab shown at pause, which the fallback in onResume reads back.
        PreferenceUtilities.setLastTabList(this, host.getCurrentTab());

        // メディアスキャナ完了イベントを解除
        unregisterReceiver(_mediaScannerReceiver);
    }

    /**
     * ローメモリ通知時の処理
     */
    @Override
    public void onLowMemory() {
        AppLog.d(TAG, "onLowMemory");
        super.onLowMemory();

        // Clears the album art and child item count caches to give memory back.
        AlbumArtUtils.clear();
        ChildItemCntUtils.clear();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        AppLog.d(TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        // 検索情報を復元する
        if (savedInstanceState != null) {
            // Both values may be null when no search was pending at save time.
            _searchResult.Action = savedInstanceState.getString(STORE_SEARCH_ACTION);
            _searchResult.Parameter = savedInstanceState.getString(STORE_SEARCH_PARAMETER);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        AppLog.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // 検索情報を保存する
        if (outState != null) {
            // Null values are stored as is, and onRestoreInstanceState reads them back as null.
            outState.putString(STORE_SEARCH_ACTION, _searchResult.Action);
            outState.putString(STORE_SEARCH_PARAMETER, _searchResult.Parameter);
        }
    }

    /**
     * アクティビティ返り値処理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results of the player started by the play button, with data and RESULT_OK, are
        // handled.
        if (data != null && requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // A true transit flag wins; otherwise the returned playlist position and the
                // playlists tab are stored, and onResume, which runs after this result, selects
                // that tab unless a search is pending.
                boolean isToTransit = data.getBooleanExtra(PARAM_TRANSIT_TO_VIDEO_LIST, false);
                if (isToTransit) {
                    // 動画リスト画面に遷移する
                    Intent intent = new Intent(MusicTabListActivity.this, VideoListPagerActivity.class);
                    startActivity(intent);
                    finish();

                    // リスト表示モードの設定を更新する
                    PreferenceUtilities.setLastListMode(this, PreferenceUtilities.LIST_MODE_VIDEO);
                } else {
                    // 選択されたプレイリストIDを格納する
                    _selectedPlaylistPosition = data.getIntExtra(PARAM_SELECTED_PLAYLIST_ID, -1);
                    // プレイリストを選択させる
                    PreferenceUtilities.setLastTabList(this, TAB_PLAYLISTS);
                }
            }
        }
    }

    /**
     * Returning false keeps the options menu from showing; on API 11 and above the menu request
     * toggles the sliding menu instead.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        /* オプションメニューの処理をオーバーライドして解除する */

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            //Android3以上の場合の処理
            //メニューボタンの代わりにスライディングメニュー起動処理割り当て
            toggleSlidingMenu();
        }

        //メニューは表示しない
        return false;
    }

    //------------------------------------------------------------------------------------------
    // privates
    //------------------------------------------------------------------------------------------

    /** 再生ボタンのクリックリスナ */
    private final View.OnClickListener _onClickJumpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity thiz = MusicTabListActivity.this;

            KMCApplication application = (KMCApplication) thiz.getApplication();
            long[] songIds = application.getSongIdList(thiz);

            // The player starts only when the application returns a song id list; null leaves the
            // button with no effect.
            if(songIds != null){
                // プレイヤーアクティビティを開始する
                Intent intent = new Intent(MusicTabListActivity.this, PlayingSongActivity.class);
                intent.putExtra("PLAYER_PARAM_SONG_ID_LIST", songIds);
                // Started with REQUEST_CODE so onActivityResult can recognise the player's result.
                startActivityForResult(intent, REQUEST_CODE);
            }
        }
    };

    /**
     * スライドメニューの開閉を行う
     */
    public void toggleSlidingMenu() {
        // スライディングメニューを開閉する
        SlidingPaneLayout slidingPnlLayout = (SlidingPaneLayout)findViewById(R.id.tab_list_layout);
        // Opens when closed and closes when open; callers use it both to open and to dismiss the
        // menu.
        boolean isOpened =  slidingPnlLayout.isOpen();
        if (isOpened) {
            slidingPnlLayout.closePane();
        } else {
            slidingPnlLayout.openPane();
        }
    }

    /**
     * スライドメニューが開いているかを取得する
     * @return trueなら開いている
     */
    private boolean isSlidingeMenuOpened() {
        SlidingPaneLayout slidingPnlLayout = (SlidingPaneLayout)findViewById(R.id.tab_list_layout);
        return slidingPnlLayout.isOpen();
    }

    //------------------------------------------------------------------------------------------
    // implement for ISelectedPlaylistGettable
    //------------------------------------------------------------------------------------------
    /**
     * 選択されているプレイリストのポジション番号を取得する
     * @param isClear trueならば、取得後にクリアする
     * @return ポジション番号
     */
    @Override
    public int getSelectedPlaylistPosition(boolean isClear) {
        try {
            // The return value is taken before the finally block runs, so with isClear the caller
            // still gets the stored position while the field resets: for example, 3 is returned
            // and the field becomes -1.
            return _selectedPlaylistPosition;
        } finally {
            if (isClear) {
                _selectedPlaylistPosition = -1;
            }
        }
    }

    //------------------------------------------------------------------------------------------
    // implement for ISearchResultGettable
    //------------------------------------------------------------------------------------------
    @Override
    public void getSearchResult(ISearchResultGettable.SearchResult output) {
        if (output != null) {
            // Copies both fields into the caller's object; a null output is ignored.
            output.Action = _searchResult.Action;
            output.Parameter = _searchResult.Parameter;
        }
    }

    @Override
    public void clearSearchResult() {
        _searchResult.Action = null;
        _searchResult.Parameter = null;
    }

    //------------------------------------------------------------------------------------------
    // implement for ICurrentTabCheckable
    //------------------------------------------------------------------------------------------
    @Override
    public boolean isCurrentTab(int tabId) {
        FragmentTabHost host = (FragmentTabHost)findViewById(android.R.id.tabhost);
        int index = host.getCurrentTab();

        // Translates a fragment id to its tab index; an id not in FRAGMENT_IDs leaves the index at
        // 0, so it is compared against the genres tab.
        int tagIndex = 0;
        for (int loop = 0; loop < FRAGMENT_IDs.length; loop++) {
            if (tabId == FRAGMENT_IDs[loop]) {
                tagIndex = loop;
                break;
            }
        }
        return (index == tagIndex);
    }

    /**
     * カレントタブのフラグメントを取得する
     * @return ページャフラグメント、nullなら取得失敗
     */
    private PagerFragment getCurrentPagerFragment() {
        FragmentTabHost host = (FragmentTabHost)findViewById(android.R.id.tabhost);
        int index = host.getCurrentTab();
        // Guards the array index before the tab index is used to look up the fragment tag.
        if (index >= TAB_NAMEs.length) {
            return null;
        }

        FragmentManager fm = getSupportFragmentManager();
        if (fm == null) {
            return null;
        }

        Fragment frag = fm.findFragmentByTag(TAB_NAMEs[index]);
        // instanceof is false for null, so a missing fragment also returns null.
        if ((frag instanceof PagerFragment) == false) {
            return null;
        }

        return (PagerFragment)frag;
    }

    /**
     * 現在のリストフラグメントを取得する
     * @return リストフラグメント、nullなら失敗
     */
    private MusicListFragment getCurrentListFragment() {
        PagerFragment frag = getCurrentPagerFragment();
        if (frag == null) return null;

        Fragment pagerFrag = frag.getCurrentList();
        if (pagerFrag == null) return null;

        // Pages may hold list fragments of other types; only music lists are returned.
        if ((pagerFrag instanceof MusicListFragment) == false) return null;
        return (MusicListFragment)pagerFrag;
    }

    //------------------------------------------------------------------------------------------
    // inner class
    //------------------------------------------------------------------------------------------
    private BroadcastReceiver _mediaScannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context , Intent intent) {
            if (intent == null) return;

            String action = intent.getAction();
            // Only a genres list that is currently shown is told the database changed; other lists
            // are not notified here.
            if("com.renvetro.kmc.MEDIA_SCANNER_FINISHED_MSG".equals(action)) {
                MusicListFragment fragment = getCurrentListFragment();
                if (fragment instanceof MusicGenresListFragment) {
                    ((MusicGenresListFragment)fragment).notifyDatabaseUpdated();
                }
            }
        }
    };

}
