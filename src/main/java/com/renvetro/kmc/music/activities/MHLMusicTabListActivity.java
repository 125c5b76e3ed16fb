/*
 * Builds a six-tab music browser on a fragment tab host, where each tab hosts a page fragment
 * class and receives a layout id in its arguments bundle. The selected tab index is saved through
 * PreferenceUtilities whenever the tab changes and on pause, then restored on resume. While
 * playback runs, onRunningStateChanged disables the tabs and the return button, tones down the
 * title and passes the state to observers added through registerObserver. Return-button clicks go
 * to a second observable. The TAB_ constants and the four static arrays are parallel and must stay
 * in the same order.
 */
package com.renvetro.kmc.music.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.renvetro.kmc.KMCApplication;
import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.activities.tools.MHLActivity;
import com.renvetro.kmc.artwork.AlbumArtCache;
import com.renvetro.kmc.artwork.AlbumArtUtils;
import com.renvetro.kmc.itemcount.ChildItemCntUtils;
import com.renvetro.kmc.music.fragments.pages.MusicAlbumsPageFragment;
import com.renvetro.kmc.music.fragments.pages.MusicArtistsPageFragment;
import com.renvetro.kmc.music.fragments.pages.MusicGenresPageFragment;
import com.renvetro.kmc.music.fragments.pages.MusicMoodsPageFragment;
import com.renvetro.kmc.music.fragments.pages.MusicPlaylistsPageFragment;
import com.renvetro.kmc.music.fragments.pages.MusicSongsPageFragment;
import com.renvetro.kmc.player.SongPlayerSettings;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.DisplayUtils;
import com.renvetro.kmc.tools.ObservableWrapper;
import com.renvetro.kmc.video.activities.ICurrentTabCheckable;
import com.renvetro.kmc.video.fragments.PagerFragment;
import com.renvetro.kmc.views.ReclickableFragmentTabHost;

import java.util.Observer;

//----------------------------------------------------------------------------
//! @brief  MHL音楽再生リスト画面
//----------------------------------------------------------------------------
public class MHLMusicTabListActivity extends MHLActivity implements ICurrentTabCheckable {

    /**
     * Log tag used by every AppLog call in this class.
     */
    private static final String TAG = MHLMusicTabListActivity.class.getSimpleName();

    /**
     * Tab indices into the four parallel arrays below. They are also the value stored as the last
     * tab, so reordering them changes which tab a saved index restores.
     */
    public static final int TAB_GENRES = 0;
    public static final int TAB_ARTISTS = 1;
    public static final int TAB_ALBUMS = 2;
    public static final int TAB_PLAYLISTS = 3;
    public static final int TAB_MOODS = 4;
    public static final int TAB_SONGS = 5;

    /**
     * Upper bound used by onResume to validate the stored tab index; it must equal the length of
     * each array below.
     */
    public static final int NUM_OF_TABS = 6;

    /**
     * Tab tags. onTabChanged maps a tag back to its index by linear search and stops at the first
     * match, so each tag must be unique.
     */
    private static final String[]  TAB_NAMEs = {
            "mhl_genres",
            "mhl_artists",
            "mhl_albums",
            "mhl_playlists",
            "mhl_moods",
            "mhl_songs",
    };

    /**
     * Icon drawable for each tab, set on the inflated indicator view.
     */
    private static final int[] TAB_ICONs = {
            R.drawable.mhl_tab_genres,
            R.drawable.mhl_tab_artists,
            R.drawable.mhl_tab_albums,
            R.drawable.mhl_tab_playlists,
            R.drawable.mhl_tab_moods,
            R.drawable.mhl_tab_songs,

    };

    /**
     * Layout ids put into each page fragment's bundle under PagerFragment.KEY_FRAGMENT_ID;
     * isCurrentTab searches this array to turn such an id back into a tab index.
     */
    private static final int[] FRAGMENT_IDs ={
            R.id.music_tab_genres,
            R.id.music_tab_artists,
            R.id.music_tab_albums,
            R.id.music_tab_playlists,
            R.id.music_tab_moods,
            R.id.music_tab_songs,
    };

    /**
     * Fragment classes that the tab host instantiates for each tab, in the same order as the tags.
     */
    private static final Class<?>[] PAGE_FRAGMENTs ={
            MusicGenresPageFragment.class,
            MusicArtistsPageFragment.class,
            MusicAlbumsPageFragment.class,
            MusicPlaylistsPageFragment.class,
            MusicMoodsPageFragment.class,
            MusicSongsPageFragment.class,
    };

    /**
     * Type codes accepted by registerObserver and unregisterObserver to pick one of the two
     * observables.
     */
    public static final int OBSERVER_RETURN = 0;
    public static final int OBSERVER_RUNNING_STATE = 1;

    /**
     * Notified with a null argument each time the return button is clicked.
     */
    private ObservableWrapper _returnObservable = new ObservableWrapper();
    /**
     * Notified with the Boolean playing state at the end of onRunningStateChanged.
     */
    private ObservableWrapper _runningStateObservable = new ObservableWrapper();

    /**
     * True only while onResume restores the saved tab and updates the view. The current-tab click
     * listener ignores clicks during that window, so selecting the saved tab does not send its
     * page back to the top.
     */
    private boolean isJustAfterResume = false;
    /**
     * Set when onResume forwards straight to the play control screen. onPause then skips saving
     * the tab index, because the tab host was never restored in that pass.
     */
    private boolean isTemporaryLaunch = false;

    //------------------------------------------------------------------------
    //! @brief Activityインスタンス生成時コールバックメソッド
    //! @param[in]  savedInstanceState 停止状態情報
    //! @return 無し
    //------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.d(TAG, ">>>>>>>>>> onCreate() <<<<<<<<<<");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.mhl_tab_list_activity);

        View wrapper = findViewById(R.id.mhl_tab_list_activity);
        // The whole screen stays hidden until onResume reaches its normal path. When it forwards
        // to play control, the list is never shown.
        wrapper.setVisibility(View.INVISIBLE);

        Button goToControl = (Button) findViewById(R.id.mhl_goto_control_button);
        goToControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = MHLMusicTabListActivity.this;
                KMCApplication app = (KMCApplication) activity.getApplication();
                // A null list means there is nothing to control, so the click does nothing.
                long[] songIds = app.getSongIdList(activity);
                if (songIds != null) {
                    Intent intent = new Intent(MHLMusicTabListActivity.this, MHLPlayControlActivity.class);
                    intent.putExtra("PLAYER_PARAM_SONG_ID_LIST", songIds);
                    // CLEAR_TOP reuses an existing play control instance in the task instead of
                    // stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
            }
        });

        Button returnButton = (Button)findViewById(R.id.mhl_return_button);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _returnObservable.notifyObservers(null);
            }
        });

        final ReclickableFragmentTabHost host = (ReclickableFragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before any addTab call, since the host needs the fragment manager and
        // content container to attach tab fragments.
        host.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        Resources res = getResources();
        // Screen width and height are the reference for scaling the tab icon size and margins
        // below.
        Pair<Integer, Integer> displaySize = DisplayUtils.getDisplaySize(this);
        int screenWidth = displaySize.first;
        int screenHeight = displaySize.second;

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        for (int i=0;i<TAB_NAMEs.length;i++) {
            // The text indicator is replaced by the custom icon view a few lines later; the tag
            // string is what identifies the tab.
            TabHost.TabSpec tabSpec = host.newTabSpec(TAB_NAMEs[i])
                .setIndicator(TAB_NAMEs[i]);
            View tabView = layoutInflater.inflate(R.layout.mhl_widget_tab, null);
            ImageView image = (ImageView) tabView.findViewById(R.id.tab_image);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) image.getLayoutParams();
            // Width is scaled against screen width and height against screen height from the same
            // dimension, so the icon can end up non-square on some screens. The top and bottom
            // margins use one vertical value.
            lp.width = DisplayUtils.getMeasuredHorizontalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_tab_icon_size), screenWidth);
            lp.height = DisplayUtils.getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_tab_icon_size), screenHeight);
            lp.setMargins(0,
                    DisplayUtils.getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_tab_icon_vertical_margin), screenHeight),
                    0,
                    DisplayUtils.getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_tab_icon_vertical_margin), screenHeight)
            );
            image.setLayoutParams(lp);
            image.setImageResource(TAB_ICONs[i]);
            tabSpec.setIndicator(tabView);

            Bundle bundle = new Bundle();
            // The page fragment reads its layout id from this bundle under the shared
            // PagerFragment key.
            bundle.putInt(PagerFragment.KEY_FRAGMENT_ID, FRAGMENT_IDs[i]);

            host.addTab(tabSpec, PAGE_FRAGMENTs[i], bundle);
        }
        // Saves the tab index as soon as the user switches tabs, not only on pause. A tag not
        // found in TAB_NAMEs saves nothing.
        host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabTag) {
                for (int i=0;i<TAB_NAMEs.length;i++) {
                    if (tabTag.equals(TAB_NAMEs[i])) {
                        PreferenceUtilities.setLastTabList(MHLMusicTabListActivity.this, i);
                        break;
                    }
                }
            }
        });
        host.setOnCurrentTabClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // リジューム処理中は現在タブの再クリックを無視する
                if (!isJustAfterResume) {
                    // A null tag means no tab is selected yet, and a null fragment means the tab's
                    // fragment is not attached yet. In either case the click is dropped.
                    final String tag = host.getCurrentTabTag();
                    if (tag != null) {
                        FragmentManager fm = MHLMusicTabListActivity.this.getSupportFragmentManager();
                        // The host registers each tab fragment under its tab tag, so the tag
                        // lookup finds the page that is showing. directTop is then called on it.
                        PagerFragment fragment = (PagerFragment) fm.findFragmentByTag(tag);
                        if (fragment != null) {
                            fragment.directTop();
                        }
                    }
                }
            }
        });
        int PX_TITLEBAR_HEIGHT = res.getDimensionPixelSize(R.dimen.mhl_titlebar_height);
        int PX_BUTTON_ON_TITLEBR_WIDTH = res.getDimensionPixelSize(R.dimen.mhl_button_on_titlebar_width);
        int PX_BUTTON_ON_TITLEBR_HEIGHT = res.getDimensionPixelSize(R.dimen.mhl_button_on_titlebar_height);
        // The two arrays are parallel: each view id is paired with a width and height pair, here
        // the title bar background at full width and the go-to-control button.
        adjustFrameSize(
                new int[] { R.id.mhl_title_bar_back, R.id.mhl_goto_control_button },
                new int[][] {
                        new int[] { LinearLayout.LayoutParams.MATCH_PARENT, PX_TITLEBAR_HEIGHT },
                        new int[] { PX_BUTTON_ON_TITLEBR_WIDTH, PX_BUTTON_ON_TITLEBR_HEIGHT },
                }
            );

        int PX_HORIZONTAL_MARGIN = res.getDimensionPixelSize(R.dimen.mhl_horizontal_margin_size);
        int PX_SABI_ICON_ON_TITLEBAR_WIDTH = res.getDimensionPixelSize(R.dimen.mhl_sabi_icon_on_titlebar_width);
        int PX_SABI_ICON_ON_TITLEBAR_HEIGHT = res.getDimensionPixelSize(R.dimen.mhl_sabi_icon_on_titlebar_height);

        // Six view ids are paired with six size entries, three of which are null.
        adjustLinearSize(
                new int[] { R.id.mhl_header_margin_left, R.id.mhl_header_margin_right, R.id.mhl_left_body_margin_left, R.id.mhl_right_body_margin_right, R.id.mhl_return_button, R.id.mhl_sabi_status },
                new int[][] {
                        new int[] { PX_HORIZONTAL_MARGIN, LinearLayout.LayoutParams.WRAP_CONTENT },
                        null,
                        null,
                        null,
                        new int[] { PX_BUTTON_ON_TITLEBR_WIDTH, PX_BUTTON_ON_TITLEBR_HEIGHT },
                        new int[] { PX_SABI_ICON_ON_TITLEBAR_WIDTH, PX_SABI_ICON_ON_TITLEBAR_HEIGHT },
                }
            );

        int MARGIN_SABI_ICON_LEFT = res.getDimensionPixelSize(R.dimen.mhl_sabi_icon_on_titlebar_left_margin);
        // A single view id is paired with four margin values, whose first is the sabi icon's left
        // margin.
        adjustMargin(
                new int[] { R.id.mhl_sabi_status },
                new int[][] {
                        new int[] { MARGIN_SABI_ICON_LEFT, 0, 0, 0, }
                }
            );

        int FONT_LIST_TITLE_SIZE = res.getDimensionPixelSize(R.dimen.mhl_browsing_list_title_font_size);
        // Parallel arrays of view ids and pixel font sizes, here only the list title.
        adjustFontSize(
                new int[] { R.id.mhl_list_title },
                new int[] { FONT_LIST_TITLE_SIZE }
            );
    }

    //------------------------------------------------------------------------
    //! @brief Activityリジューム時コールバックメソッド
    //! @return 無し
    //------------------------------------------------------------------------
    @Override
    protected void onResume() {
        AppLog.d(TAG, ">>>>>>>>>> onResume() <<<<<<<<<<");

        super.onResume();

        final Intent intent = getIntent();
        if (intent != null) {
            int parameter = intent.getIntExtra("PLAYER_OPTION", 0);
            // PLAYER_OPTION 3 forwards to the play control screen. The extra is reset to 0 and
            // stored back with setIntent, so a later resume shows the list instead of forwarding
            // again. The early return leaves the screen invisible and the tab unrestored.
            if (parameter == 3) {
                intent.putExtra("PLAYER_OPTION", 0);
                setIntent(intent);
                Intent playControl = new Intent(this, MHLPlayControlActivity.class);
                playControl.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                playControl.putExtra("PLAYER_OPTION", 3);
                startActivity(playControl);
                isTemporaryLaunch = true;
                return;
            }
        }
        isTemporaryLaunch = false;

        View wrapper = findViewById(R.id.mhl_tab_list_activity);
        wrapper.setVisibility(View.VISIBLE);

        // Held true until updateView has finished, which covers the setCurrentTab call below.
        isJustAfterResume = true;

        // sabi ui
        ImageView sabiui = (ImageView) findViewById(R.id.mhl_sabi_status);
        // The sabi icon is shown only when sabi mode is on; GONE removes it from the title bar
        // layout rather than leaving a gap.
        if (SongPlayerSettings.getInstance(this).getSabiMode()) {
            sabiui.setVisibility(View.VISIBLE);
        } else {
            sabiui.setVisibility(View.GONE);
        }
        // Both caches are emptied on every resume, before the album art cache is initialized
        // again.
        AlbumArtCache.clear();
        ChildItemCntUtils.clear();
        AlbumArtCache.initialize(this, true);

        int lastTab = PreferenceUtilities.getLastTabList(this);
        // An out-of-range stored value, such as -1 or 7 with NUM_OF_TABS at 6, falls back to the
        // genres tab.
        if (lastTab < 0 || lastTab >= NUM_OF_TABS) {
            lastTab = TAB_GENRES;
        }

        final FragmentTabHost host = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // Changing the tab fires onTabChanged, which writes the same index back to preferences.
        host.setCurrentTab(lastTab);

        updateView();

        isJustAfterResume = false;
    }

    //------------------------------------------------------------------------
    //! @brief Activityポーズ時コールバックメソッド
    //! @return 無し
    //------------------------------------------------------------------------
    @Override
    protected void onPause() {
        AppLog.d(TAG, ">>>>>>>>>> onPause() <<<<<<<<<<");

        super.onPause();

        // Skipped after a forwarding resume, so the index saved by the last normal visit is kept.
        if (!isTemporaryLaunch) {
            final FragmentTabHost host = (FragmentTabHost) findViewById(android.R.id.tabhost);
            PreferenceUtilities.setLastTabList(this, host.getCurrentTab());
        }
    }

    //------------------------------------------------------------------------
    //! @brief メモリ不足時コールバックメソッド
    //! @return 無し
    //------------------------------------------------------------------------
    @Override
    public void onLowMemory() {
        AppLog.d(TAG, ">>>>>>>>>> onLowMemory() <<<<<<<<<<");

        super.onLowMemory();

        // Memory pressure clears the album art utility state and the child item counts; the caches
        // are set up again on the next resume.
        AlbumArtUtils.clear();
        ChildItemCntUtils.clear();
    }
    //------------------------------------------------------------------------
    //! @brief  再生状態変更コールバック
    //! @param[in] isPlaying 再生状態
    //! @return なし
    //------------------------------------------------------------------------
    @Override
    public void onRunningStateChanged(boolean isPlaying) {

        // Each tab indicator and its icon are disabled while playing and enabled again when
        // playback stops.
        final ReclickableFragmentTabHost tabHost = (ReclickableFragmentTabHost) findViewById(android.R.id.tabhost);
        TabWidget tabWidget = tabHost.getTabWidget();
        for (int i=0;i<tabWidget.getChildCount();i++) {
            View child = tabWidget.getChildAt(i);
            child.setEnabled(!isPlaying);
            ImageView childImage = (ImageView) child.findViewById(R.id.tab_image);
            childImage.setEnabled(!isPlaying);
        }

        int[] buttonIds = new int[] { R.id.mhl_return_button };
        for (int viewId : buttonIds) {
            View button = findViewById(viewId);
            // The tag holds the value last passed to setEnableReturn. Null (never set) or true
            // lets the button follow the playing state. False leaves it untouched, so a button
            // disabled by a caller stays disabled when playback stops.
            Boolean enabled = (Boolean)button.getTag(viewId);
            if (enabled == null) {
                button.setEnabled(!isPlaying);
            } else if (enabled == true) {
                button.setEnabled(!isPlaying);
            }
        }
        TextView listTitle = (TextView)findViewById(R.id.mhl_list_title);
        // The title uses the tone-down colour while playing and the normal font colour otherwise.
        listTitle.setTextColor(ContextCompat.getColor(MHLMusicTabListActivity.this,
                isPlaying ? R.color.mhl_list_title_tone_down_color : R.color.mhl_list_title_font_color
            ));
        // Autoboxed Boolean; observers registered as OBSERVER_RUNNING_STATE receive it as the
        // notify argument.
        _runningStateObservable.notifyObservers(isPlaying);
    }

    //------------------------------------------------------------------------
    //! @brief 戻るボタン関連設定
    //! @return なし
    //------------------------------------------------------------------------
    public void setEnableReturn(boolean isEnabled) {
        // The button is shown enabled only if the caller allows it and nothing is running. For
        // example, setEnableReturn(true) during playback leaves it disabled with tag true, and
        // onRunningStateChanged(false) enables it later.
        boolean showEnable = isEnabled && !isRunning();
        Button returnButton = (Button)findViewById(R.id.mhl_return_button);
        returnButton.setEnabled(showEnable);
        // The requested value, not the shown one, is stored under the button's own id for
        // onRunningStateChanged to read.
        returnButton.setTag(R.id.mhl_return_button, Boolean.valueOf(isEnabled));
    }

    //------------------------------------------------------------------------
    //! @brief 画面タイトル設定
    //! @return なし
    //------------------------------------------------------------------------
    public void setListTitle(int tab, String title) {
        // tab is compared with the host's current index, so callers pass a TAB_ constant. A null
        // title or a title for a tab that is not showing is ignored.
        if (title != null) {
            final ReclickableFragmentTabHost tabHost = (ReclickableFragmentTabHost) findViewById(android.R.id.tabhost);
            int currentTab = tabHost.getCurrentTab();
            if (currentTab == tab) {
                TextView titleText = (TextView)findViewById(R.id.mhl_list_title);
                titleText.setText(title);
            }
        }
    }

    //------------------------------------------------------------------------
    //! @brief 監視対象お登録
    //! @return なし
    //------------------------------------------------------------------------
    public void registerObserver(int type, Observer observer) {
        // An unknown type is only logged; the observer is not added anywhere.
        switch (type) {
        case OBSERVER_RETURN:
            _returnObservable.addObserver(observer);
            break;
        case OBSERVER_RUNNING_STATE:
            _runningStateObservable.addObserver(observer);
            break;
        default:
            AppLog.d(TAG, String.format("Illegal observer type added: %d", type));
        }
    }

    //------------------------------------------------------------------------
    //! @brief 監視対象お削除
    //! @return なし
    //------------------------------------------------------------------------
    public void unregisterObserver(int type, Observer observer) {
        // An unknown type is only logged, and nothing is removed.
        switch (type) {
        case OBSERVER_RETURN:
            _returnObservable.deleteObserver(observer);
            break;
        case OBSERVER_RUNNING_STATE:
            _runningStateObservable.deleteObserver(observer);
            break;
        default:
            AppLog.d(TAG, String.format("Illegal observer type deleted: %d", type));
        }
    }

    /**
     * Turns a FRAGMENT_IDs value into its tab index and compares it with the current tab. An id
     * not in the array leaves desired at 0, so it is compared with the genres tab.
     */
    @Override
    public boolean isCurrentTab(int tabId) {
        final FragmentTabHost host = (FragmentTabHost) findViewById(android.R.id.tabhost);
        int currentTab = host.getCurrentTab();
        int desired = 0;
        for (int i = 0; i < FRAGMENT_IDs.length; i++) {
            if (tabId == FRAGMENT_IDs[i]) {
                desired = i;
                break;
            }
        }
        return currentTab == desired;
    }
}
