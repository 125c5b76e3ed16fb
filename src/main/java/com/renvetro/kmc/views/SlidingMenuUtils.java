/*
 * Builds and tears down the contents of a sliding side menu: a title, two list-switch buttons, an
 * optional cursor-backed playlist list and an optional fixed setup list chosen by one of the
 * SETUP_MENU_* modes. Callers first build adapters with getMusicPlaylistMenuAdapter or
 * getVideoPlaylistMenuAdapter and with getSetupMenuAdapter, then pass them to
 * initializeSlidingMenu. That method attaches them and stores the playlist cursor as a view tag on
 * the playlist list. dismissSlidingMenu later detaches the adapter and closes that stored cursor,
 * so the tag is the only link between setup and release. The width helpers size the menu from the
 * display size or from dimension resources.
 */
package com.renvetro.kmc.views;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.provider.MusicPlaylistColumn;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.CursorHelper;
import com.renvetro.kmc.tools.DisplayUtils;
import com.renvetro.kmc.tools.QueryUtils;
import com.renvetro.kmc.tools.ResUtils;
import com.renvetro.kmc.video.fragments.LoaderUtils;

/**
 * SlidinngMenuに関する共通ルーチン
 */
public class SlidingMenuUtils {
    /** Setup Menu Mode：編集モード(「設定＞並び替え＞キーワード検索」) */
    final public static int SETUP_MENU_SETUP_SEARCH_ORDERCHANGE = 0;
    /** Setup Menu Mode：通常(「設定＞キーワード検索＞情報更新」) */
    final public static int SETUP_MENU_SETUP_SEARCH = 1;
    /** Setup Menu Mode：通常(「設定」のみ) */
    final public static int SETUP_MENU_SETUP = 2;
    /** Setup Menu Mode：プレイリストに追加・解析開始モード */
    final public static int SETUP_MENU_ADD_AYANLISIS_SETUP = 3;
    /** Setup Menu Mode：プレイリストに追加モード */
    final public static int SETUP_MENU_ADD_SETUP = 4;

    private static final String TAG = SlidingMenuUtils.class.getSimpleName();

    /** プレイリスト一覧リスト用のクエリ時のソート順 */
    private static final String SORTORDER_MUSIC_PLAYLISTS = "LOWER(name) ASC";
    /** プレイリスト一覧リストの情報を保持するtag用のID */
    private static final int TAG_PLAYLISTS_CURSOR = R.id.sliding_menu_playlist_cursor_tag;
    /** プレイリストプロジェクション */
    private static final String[] PROJECTION_MUSIC_PLAYLISTS = new String[] {
            "_id", "name" };

    /**
     * スライディングメニューの初期化
     * 
     * @param context
     *            コンテキスト
     * @param slidingLayout
     *            スライディングメニューのレイアウトView
     * @param titleResId
     *            タイトルのStringリソースID
     * @param musicChangeListener
     *            楽曲リストへの切り替えボタンを押下したときの動作
     * @param videoChangeListener
     *            動画リストへの切り替えボタンを押下したときの動作
     * @param playlistMenuAdapter
     *            プレイリスト用のアダプタ
     * @param setupMenuAdapter
     *            設定用のアダプタ
     */
    public static void initializeSlidingMenu(Context context,
            View slidingLayout, int titleResId,
            View.OnClickListener musicChangeListener,
            View.OnClickListener videoChangeListener,
            ListAdapter playlistMenuAdapter, ListAdapter setupMenuAdapter) {
        AppLog.d(TAG, "initializeSlidingMenu");
        // Returns early, leaving the layout untouched, when the context or the layout is null.
        if (context == null || slidingLayout == null) {
            AppLog.d(TAG, "The parameters are invalid.");
            return;
        }

        // 言語によってタイトルが入る文字列を返却
        String titleString = context.getString(titleResId);
        if (titleString == null) {
            AppLog.d(TAG, "Getting the title string has failed.");
            return;
        }

        // All seven widgets must exist in the layout; if any lookup fails the method returns
        // before wiring anything, so a partial layout gets no listeners and no title.
        Button gotoMusicButton = (Button) slidingLayout
                .findViewById(R.id.sliding_menu_go_to_music_list);
        Button gotoVideoButton = (Button) slidingLayout
                .findViewById(R.id.sliding_menu_go_to_video_list);
        TextView slidingMenuTitle = (TextView) slidingLayout
                .findViewById(R.id.sliding_menu_title);
        ListView playlistMenuList = (ListView) slidingLayout
                .findViewById(R.id.sliding_menu_playlists);
        ListView setupMenuList = (ListView) slidingLayout
                .findViewById(R.id.sliding_menu_setup_search);
        TextView playlistMenuTitle = (TextView) slidingLayout
                .findViewById(R.id.sliding_menu_playlsit_title);
        ImageView dividerImage = (ImageView) slidingLayout
                .findViewById(R.id.sliding_menu_divider);

        if (gotoMusicButton == null || gotoVideoButton == null
                || slidingMenuTitle == null || playlistMenuList == null
                || setupMenuList == null || playlistMenuTitle == null
                || dividerImage == null) {
            AppLog.d(TAG, "Retreiving some widgets has failed.");
            return;
        }

        gotoMusicButton.setOnClickListener(musicChangeListener);
        gotoVideoButton.setOnClickListener(videoChangeListener);
        slidingMenuTitle.setText(titleString);

        // A playlist list is shown only when the adapter has at least one row, and such an adapter
        // must be a PlaylistMenuAdapter because its cursor is read through a cast. The cursor is
        // stored in a tag so that dismissSlidingMenu can close it later.
        if (playlistMenuAdapter != null && playlistMenuAdapter.getCount() > 0) {
            playlistMenuList.setAdapter(playlistMenuAdapter);
            playlistMenuList.setTag(TAG_PLAYLISTS_CURSOR,
                    ((PlaylistMenuAdapter) playlistMenuAdapter).getCursor());
            playlistMenuList.invalidate();

            playlistMenuList.setVisibility(View.VISIBLE);
            dividerImage.setVisibility(View.VISIBLE);
        } else {
            // With an empty playlist adapter the cursor is still stored so it gets closed on
            // dismiss, even though the list stays hidden; a null adapter stores nothing.
            if (playlistMenuAdapter instanceof PlaylistMenuAdapter) {
                playlistMenuList.setTag(TAG_PLAYLISTS_CURSOR,
                        ((PlaylistMenuAdapter) playlistMenuAdapter).getCursor());
            }
            playlistMenuTitle.setVisibility(View.GONE);
            playlistMenuList.setVisibility(View.GONE);
            dividerImage.setVisibility(View.GONE);
        }

        // This block runs after the playlist block, so it decides the divider's final visibility.
        // For example, no playlists plus a setup adapter leaves the divider visible, while
        // playlists plus a null setup adapter hide it.
        if (setupMenuAdapter == null) {
            setupMenuList.setVisibility(View.GONE);
            dividerImage.setVisibility(View.GONE);
        } else {
            setupMenuList.setAdapter(setupMenuAdapter);
            dividerImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * スライデｳグメニューを消す(リソース解放を行う)
     * 
     * @param slidingLayout
     *            スライディングメニューのレイアウトView
     */
    public static void dismissSlidingMenu(View slidingLayout) {
        AppLog.d(TAG, "dismissSlidingMenu");
        // Returns early for a null layout or for a layout without the playlist list; in either
        // case no cursor is closed.
        if (slidingLayout == null) {
            AppLog.d(TAG, "The parameter is invalid.");
            return;
        }

        ListView playlistMenuList = (ListView) slidingLayout
                .findViewById(R.id.sliding_menu_playlists);
        if (playlistMenuList == null) {
            AppLog.d(TAG, "The playlist menu list is invalid.");
            return;
        }

        // The adapter is detached before the cursor is closed so the list cannot bind rows from a
        // closed cursor.
        playlistMenuList.setAdapter(null);
        // カーソルがあれば閉じる
        Cursor playlistsCursor = (Cursor) playlistMenuList
                .getTag(TAG_PLAYLISTS_CURSOR);
        if (playlistsCursor != null) {
            playlistsCursor.close();
        }
        // Clearing the tag makes a second call a no-op instead of closing the same cursor again.
        playlistMenuList.setTag(TAG_PLAYLISTS_CURSOR, null);
    }

    /**
     * 楽曲プレイリストを検索し、そのアダプタを取得
     * 
     * @param context
     *            コンテキスト
     * @param cl
     *            メニュー押下時の処理
     * @return アダプタ(null:異常)
     */
    public static PlaylistMenuAdapter getMusicPlaylistMenuAdapter(
            Context context, OnSlideMenuItemListener cl) {
        // Queries _id and name from the music playlist provider, sorted case-insensitively through
        // LOWER(name); CursorAdapter requires the _id column. Returns null when the context, the
        // resolver or the cursor is missing. The returned adapter holds the open cursor, which is
        // closed only through initializeSlidingMenu's tag and dismissSlidingMenu.
        PlaylistMenuAdapter adapter = null;
        if (context != null) {
            ContentResolver cr = context.getContentResolver();
            if (cr != null) {
                Cursor musicPlaylistsCursor = QueryUtils.queryWithoutId(cr,
                        MusicPlaylistColumn.CONTENT_URI,
                        PROJECTION_MUSIC_PLAYLISTS, null, null,
                        SORTORDER_MUSIC_PLAYLISTS);
                if (musicPlaylistsCursor != null) {
                    adapter = new MusicPlaylistMenuAdapter(context,
                            musicPlaylistsCursor, cl);
                }
            }
        }

        return adapter;
    }

    /**
     * 動画プレイリストを検索し、そのアダプタを取得
     * 
     * @param context
     *            コンテキスト
     * @param cl
     *            メニュー押下時の処理
     * @return アダプタ(null:異常)
     */
    public static PlaylistMenuAdapter getVideoPlaylistMenuAdapter(
            Context context, OnSlideMenuItemListener cl) {
        // The video playlist cursor comes from LoaderUtils. A null cursor yields a null adapter,
        // and a non-null cursor is closed on dismiss in the same way as in the music variant.
        PlaylistMenuAdapter adapter = null;
        Cursor playlistCursor = LoaderUtils.getVideoPlaylistsCursor(context);
        if (playlistCursor != null) {
            adapter = new VideoPlaylistMenuAdapter(context, playlistCursor, cl);
        }
        return adapter;
    }

    /**
     * スライディングメニューの設定リストを作成
     * 
     * @param context
     *            コンテキスト
     * @param cl
     *            対象リストのアイテムが押された際の処理
     * @param setupmode
     *            設定項目ID
     * @return アダプタ
     */
    public static SetupMenuAdapter getSetupMenuAdapter(Context context,
            OnSlideMenuItemListener cl, int setupmode) {
        // setupmode selects a row of SetupMenuAdapter's tables and must be one of the SETUP_MENU_*
        // values 0 to 4; any other value throws ArrayIndexOutOfBoundsException in the constructor.
        return new SetupMenuAdapter(context, cl, setupmode);
    }

    /**
     * スライディングビューの飛び出し部分の左端から、ヘッダーの左端までのピクセルを取得します。
     * 
     * @param context
     *            {@link Context}
     * @return 飛び出し部分の左端から、ヘッダーの左端までのピクセル。取得時に問題があった場合は0を返します。
     */
    public static int getLeftSidePixel(Context context) {
        // The offset is the menu width plus twice the header left margin. For example, a 240 px
        // menu and an 8 px margin give 240 + 16 = 256; a null context yields 0.
        int pixel = 0;

        if (context != null) {
            int menuWidth = ResUtils.getPixel(context,
                    R.dimen.sliding_menu_width);
            int headerSabiLeftMargin = ResUtils.getPixel(context,
                    R.dimen.header_sabi_left_margin) * 2;
            pixel = menuWidth + headerSabiLeftMargin;
        }

        return pixel;
    }

    /**
     * スライディングメニューの幅を取得
     * 
     * @param context
     *            コンテキスト
     * @param isPortrait
     *            縦画面か否か
     * @return 表示の幅
     */
    private static int getSlidingMenuWidth(Context context, boolean isPortrait) {
        // Returns 0 for a null context or a missing display size, and setSlidingMenuWidth treats 0
        // as failure.
        if (context == null) {
            AppLog.d(TAG, "Context object is invalid.");
            return 0;
        }

        Pair<Integer, Integer> sizes = DisplayUtils.getDisplaySize(context);
        if (sizes == null) {
            AppLog.d(TAG, "Display size is invalid.");
            return 0;
        }

        // Portrait uses the pair's second element and landscape its first. The result is 85% of
        // that value truncated toward zero, so 1080 becomes 918 and 719 becomes 611.
        int width = isPortrait ? sizes.second : sizes.first;
        return (int) (width * 0.85);
    }

    /**
     * スライディングメニューの幅を設定する
     * 
     * @param context
     *            コンテキスト
     * @param slidingMenu
     *            スライディングメニューのView
     * @param isPortrait
     *            縦画面か否か
     */
    public static void setSlidingMenuWidth(Context context,
            LinearLayout slidingMenu, boolean isPortrait) {
        if (context == null || slidingMenu == null) {
            AppLog.d(TAG, "Invalid parameters");
            return;
        }

        // A zero width, including one from a failed display-size lookup, leaves the layout params
        // unchanged.
        int width = getSlidingMenuWidth(context, isPortrait);
        if (width == 0) {
            AppLog.d(TAG, "Invalid caluculation of the width");
            return;
        }

        ViewGroup.LayoutParams lp = slidingMenu.getLayoutParams();
        if (lp == null) {
            AppLog.d(TAG, "Invalid layout parameters from sliding menu");
            return;
        }

        // The params are set again after lp.width changes so the view requests a new layout with
        // the updated width.
        lp.width = width;
        slidingMenu.setLayoutParams(lp);
    }

    /**
     * スライディングメニューのアイテムを押されたときの処理インタフェース
     */
    public interface OnSlideMenuItemListener {
        /**
         * アイテムを押されたときの処理
         * 
         * @param index
         *            アイテムのインデックス
         */
        public abstract void onClick(int index);
    }

    /**
     * プレイリスト一覧リストのベースとなるアダプタ抽象クラス
     */
    public static abstract class PlaylistMenuAdapter extends CursorAdapter {
        /**
         * Receives the cursor position of a tapped playlist row. It must be non-null once a row is
         * tapped, since bindView's click handler calls it directly.
         */
        private final OnSlideMenuItemListener listener;
        /**
         * Kept separately so that getCursor returns the cursor passed to the constructor, which is
         * the one initializeSlidingMenu stores for closing.
         */
        private final Cursor cursor;

        /**
         * コンストラクタ
         * 
         * @param context
         *            コンテキスト
         * @param cursor
         *            カーソル
         * @param listener
         *            プレイリストアイテムが押された際の処理
         */
        public PlaylistMenuAdapter(Context context, Cursor cursor,
                OnSlideMenuItemListener listener) {
            // With autoRequery set to false, the adapter does not requery the cursor when content
            // changes.
            super(context, cursor, false);
            this.listener = listener;
            this.cursor = cursor;
        }

        @Override
        public void bindView(final View view, Context context, Cursor cursor) {
            // Rows are left unbound when any argument is missing or the cursor is closed, which
            // can happen after dismissSlidingMenu has closed it.
            if (view == null || context == null || cursor == null
                    || cursor.isClosed()) {
                return;
            }

            TextView nameTextView = (TextView) view
                    .findViewById(R.id.playlist_name);
            if (nameTextView == null) {
                return;
            }

            // The position is captured at bind time because rows are reused; each rebind replaces
            // the click listener with one for the row's current index in the cursor.
            final int positin = cursor.getPosition();
            String playlistName = CursorHelper.getString(cursor,
                    getTitleIndex());
            nameTextView.setText(playlistName);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onClick(positin);
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Rows are inflated without a parent, and a null context yields a null view.
            View view = null;
            if (context != null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                if (inflater != null) {
                    view = inflater.inflate(R.layout.sliding_menu_playlist_item,
                            null);
                }
            }
            return view;
        }

        @Override
        public Cursor getCursor() {
            return cursor;
        }

        /**
         * プレイリスト名のインデックス情報
         * 
         * @return プレイリスト名のインデックス
         */
        abstract String getTitleIndex();
    }

    /**
     * スライディングメニュー一覧リストのベースとなるアダプタ抽象クラス
     */
    private static abstract class BaseMenuAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        /**
         * These resolved strings are used only for their count in getView, where the text is set
         * from the resource IDs instead.
         */
        private final String[] itemTitles;
        private final int[] titleResIds;
        /**
         * Must be at least as long as titleResIds, since getView indexes it with any position
         * below the title count.
         */
        private final int[] iconResIds;
        private final OnSlideMenuItemListener listener;

        /**
         * コンストラクタ
         * 
         * @param context
         *            コンテキスト
         * @param titleResIds
         *            アイテムのタイトルIDリスト
         * @param iconResIds
         *            アイテムのアイコンIDリスト
         * @param cl
         *            スライディングメニューのアイテム押下時の処理
         */
        public BaseMenuAdapter(Context context, int[] titleResIds,
                int[] iconResIds, OnSlideMenuItemListener cl) {
            // Each title ID is resolved once here, so a missing string resource fails at
            // construction rather than when a row is drawn.
            listener = cl;
            inflater = LayoutInflater.from(context);

            this.titleResIds = titleResIds;
            this.iconResIds = iconResIds;

            // 文字列の解決
            itemTitles = new String[titleResIds.length];
            for (int i = 0; i < titleResIds.length; i++) {
                itemTitles[i] = context.getString(titleResIds[i]);
            }
        }

        @Override
        public int getCount() {
            // The row count comes from the title IDs; for SETUP_MENU_SETUP it is 1.
            return titleResIds.length;
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no item objects, and getItemId returns the position, so clicks are
            // identified only by index.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {

            // A recycled row keeps its old icon, text and listener until they are overwritten
            // below; all three are reset for each position that passes the bounds check.
            View rowView = convertView;
            if (rowView == null) {
                // カスタムレイアウトを適用する
                rowView = inflater.inflate(R.layout.sliding_menu_setting_item,
                        null);
            }
            if (position < itemTitles.length) {
                ImageView image = (ImageView) rowView
                        .findViewById(R.id.category_icon);
                TextView slidingTextView = (TextView) rowView
                        .findViewById(R.id.category_name);
                if (image != null && slidingTextView != null) {
                    image.setImageResource(iconResIds[position]);
                    slidingTextView.setText(titleResIds[position]);
                    // The handler forwards the row position; for example, the second row in mode
                    // SETUP_MENU_SETUP_SEARCH reports 1 for keyword search.
                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onClick(position);
                        }
                    });
                }
            }

            return rowView;
        }
    }

    /**
     * スライディングメニュー一覧リストのアダプタクラス。「設定」に用いる。
     */
    public static class SetupMenuAdapter extends BaseMenuAdapter {
        /** 表示文字列リスト */
        private static final int[][] titleResIds = new int[][] {
                { R.string.menu_title_preference,
                        R.string.menu_title_change_order,
                        R.string.menu_title_keyword_search },
                { R.string.menu_title_preference,
                        R.string.menu_title_keyword_search,
                        R.string.menu_title_info_update },
                { R.string.menu_title_preference },
                { R.string.menu_title_add_to_existed_playlist,
                        R.string.menu_title_start_analyzing,
                        R.string.menu_title_preference },
                { R.string.menu_title_add_to_existed_playlist,
                        R.string.menu_title_preference } };
        /** アイコンリソースIDリスト */
        private static final int[][] iconResIds = new int[][] {
                { R.drawable.icon_op_preference, R.drawable.icon_op_chgord,
                        R.drawable.icon_op_search },
                { R.drawable.icon_op_preference, R.drawable.icon_op_search,
                        R.drawable.icon_op_refresh },
                { R.drawable.icon_op_preference },
                { R.drawable.icon_op_add_existlist,
                        R.drawable.icon_op_analyze,
                        R.drawable.icon_op_preference },
                { R.drawable.icon_op_add_existlist,
                        R.drawable.icon_op_preference } };

        /**
         * コンストラクタ
         * 
         * @param context
         *            コンテキスト
         * @param cl
         *            アイテム押下時の処理
         * @param setupmode
         *            設定項目ID
         */
        public SetupMenuAdapter(Context context,
                final OnSlideMenuItemListener cl, int setupmode) {
            // setupmode picks matching rows of the two tables, whose row lengths agree (3, 3, 1, 3
            // and 2). For SETUP_MENU_ADD_AYANLISIS_SETUP (3) the menu shows add to existing
            // playlist, start analyzing and preferences, so a tap on the middle row passes 1. The
            // wrapper drops clicks when cl is null.
            super(context, titleResIds[setupmode], iconResIds[setupmode],
                    new OnSlideMenuItemListener() {
                        @Override
                        public void onClick(int index) {
                            if (cl != null) {
                                cl.onClick(index);
                            }
                        }
                    });
        }
    }

    /**
     * プレイリスト一覧リストの「楽曲」用アダプタクラス
     */
    private static class MusicPlaylistMenuAdapter extends PlaylistMenuAdapter {

        /**
         * コンストラクタ
         * 
         * @param context
         *            コンテキスト
         * @param cursor
         *            カーソル
         * @param listener
         *            アイテム押下時の処理
         */
        public MusicPlaylistMenuAdapter(Context context, Cursor cursor,
                OnSlideMenuItemListener listener) {
            super(context, cursor, listener);
        }

        /**
         * Music playlist names come from the name column of the projection queried in
         * getMusicPlaylistMenuAdapter.
         */
        @Override
        String getTitleIndex() {
            return "name";
        }
    }

    /**
     * プレイリスト一覧リストの「動画」用アダプタクラス
     */
    private static class VideoPlaylistMenuAdapter extends PlaylistMenuAdapter {

        /**
         * コンストラクタ
         * 
         * @param context
         *            コンテキスト
         * @param cursor
         *            カーソル
         * @param listener
         *            アイテム押下時の処理
         */
        public VideoPlaylistMenuAdapter(Context context, Cursor cursor,
                OnSlideMenuItemListener listener) {
            super(context, cursor, listener);
        }

        /**
         * Video playlist names are read from a column also called name, in the cursor from
         * LoaderUtils.
         */
        @Override
        String getTitleIndex() {
            return "name";
        }
    }
}
