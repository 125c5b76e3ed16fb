/*
 * Lists artists as one level of a drill-down video browser and opens the next level when a row is
 * tapped. The page number in the arguments picks the mode. Page 0 loads the artists within the
 * category passed in, and page 1 loads every artist. onCreateLoader builds the query and
 * onLoadFinished hands the cursor to an ArtistCastListAdapter. A tap goes through onArtistClick to
 * an AlbumsListFragment, or through onAllMoviesClick to an AllMoviesFragment, and
 * FragmentUtils.transit places either one in the same container. The category name is read from
 * the arguments in onCreate, saved in onSaveInstanceState and read back in onActivityCreated.
 */
package com.renvetro.kmc.video.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.tools.MetaUtils;
import com.renvetro.kmc.tools.ResUtils;
import com.renvetro.kmc.video.adapters.ArtistCastListAdapter;

/**
 * アーティストリストフラグメント.
 */
public class ArtistsListFragment extends VideoListFragment {

    /** キー名のベース. */
    private static final String BASE_URI = ArtistsListFragment.class.getName() + ".";
    /** カテゴリ名のキー名. */
    public static final String KEY_CATEGORY = BASE_URI + "KEY_CATEGORY";

    /** カテゴリ名. */
    private String _categoryName = null;

    /** ラベル用のタッチリスナー. */
    private final View.OnClickListener _onTapListener = new View.OnClickListener() {

        /**
         * ラベルタップ時処理.
         *
         * @param view ラベルタップView
         */
        @Override
        public void onClick(View view) {
            onArtistClick(view);
        }

    };

    /** リストアイテム用のタッチリスナー. */
    private final AdapterView.OnItemClickListener _onItemListener = new AdapterView.OnItemClickListener() {

        /**
         * アイテムタッチ時処理.
         *
         * @param parent AdapterView
         * @param view タッチView
         * @param pos アイテム位置
         * @param id アイテムのID
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // Off the top level, position 0 is treated as the "all" entry and opens every movie of
            // the category. At the top level, or at any other position, the row's tag is taken as
            // an artist name. For example, a non-top list tapped at position 0 goes to
            // onAllMoviesClick, while a tap at position 2 goes to onArtistClick.
            if (isTopLevel() || pos != 0) {
                onArtistClick(view);
            } else {
                onAllMoviesClick(view);
            }
        }

    };

    /** "全て"ラベル用のタッチリスナー. */
    private final View.OnClickListener onAllTapListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onAllMoviesClick(view);
        }
    };

    /**
     * ファクトリメソッド.
     *
     * @param category カテゴリ名
     * @param isTop 初期画面フラグ
     * @param fragmentId フラグメントID
     * @param pageNo ページ番号
     * @param connector 子フラグメント接続先
     * @return インスタンス
     */
    public static ArtistsListFragment newInstance(String category, boolean isTop, int fragmentId, int pageNo,
            FragmentManager connector) {
        // The category, flags, container id and page go into the arguments Bundle, which is kept
        // when the fragment is re-created. The parent FragmentManager is set on the fragment
        // directly, and onArtistClick and onAllMoviesClick later use it for their transitions.
        ArtistsListFragment fragment = new ArtistsListFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CATEGORY, category);
        args.putBoolean(KEY_IS_INITIAL_SCREEN, isTop);
        args.putInt(KEY_FRAGMENT_ID, fragmentId);
        args.putInt(KEY_PAGE_NUMBER_ID, pageNo);
        fragment.setArguments(args);
        fragment.setParentFragmentManager(connector);
        return fragment;
    }

    /**
     * リストタイトル取得.
     *
     * @return Fragmentタイトル
     */
    @Override
    protected String getListTitle() {
        // Returns null while no activity is attached. Otherwise it returns the display form of the
        // category when one is set, and the generic artists tab title when the category is null.
        Context context = getActivity();
        if (context == null) {
            return null;
        }
        return _categoryName != null ? MetaUtils.getDisplayCategory(context, _categoryName) : ResUtils.getString(getActivity(), R.string.video_tab_title_artists);
    }

    /**
     * 動画リストパラメータ取得.
     *
     * @param view クリック対象
     * @return 動画リストパラメータ
     */
    @Override
    protected MovieListParam getMovieListParam(View view) {
        // The tapped view's tag holds the artist name. Page 0 yields the flag set {true, true,
        // false} and page 1 yields {false, true, false}. Any other page number leaves the filter
        // null, so the result is null, and a null view also gives null.
        MovieListParam result = null;
        if (view != null) {
            String artistName = (String) view.getTag();
            boolean[] filter = null;
            int pageNumber = getPageNumber();
            if (pageNumber == 0) {
                filter = new boolean[] {true, true, false};
            } else if (pageNumber == 1) {
                filter = new boolean[] {false, true, false};
            }
            if (filter != null) {
                result = new MovieListParam(_categoryName, artistName, null, filter);
            }
        }
        return result;
    }

    /**
     * フラグメント生成完了時のコールバック.
     *
     * @param savedState 保存データ
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The arguments are read first. onActivityCreated may then replace the category with the
        // value from saved state.
        Bundle state = getArguments();
        if (state != null) {
            _categoryName = state.getString(KEY_CATEGORY);
        }
    }

    /**
     * アクティビティ生成完了時のコールバック.
     *
     * @param savedState 保存データ
     */
    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // Only restored state overrides the argument value. On first creation savedState is null,
        // so the category from the arguments stays.
        if (savedState != null) {
            _categoryName = savedState.getString(KEY_CATEGORY);
        }
    }

    /**
     * アクティビティ中断時のコールバック.
     *
     * @param outState 保存データ
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Stores the category under the same key the arguments use, so onActivityCreated can
            // read it back with one lookup.
            outState.putString(KEY_CATEGORY, _categoryName);
        }
    }

    /**
     * アーティスト Loader生成.
     *
     * @param id ローダーID
     * @param arg 任意データ
     * @return ローダー
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg) {
        Context context = getActivity();
        if (context == null) {
            return null;
        }
        Loader<Cursor> loader = null;
        // Page 0 queries only the artists in _categoryName, and page 1 queries every artist. Any
        // other page number, or a missing activity, gives a null loader.
        int pageNumber = getPageNumber();
        if (pageNumber == 0) {
            loader = LoaderUtils.getArtistsLoader(context, _categoryName);
        } else if (pageNumber == 1) {
            loader = LoaderUtils.getArtistsLoader(context);
        }
        return loader;
    }

    /**
     * ロード終了時処理.
     *
     * @param loader  対象ローダー
     * @param cursor ロード結果
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        final Context context = getActivity();
        if (context == null) {
            return;
        }
        if (cursor != null) {
            // Registering the cursor on the external video media URI means it is notified when
            // video entries there change.
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                cursor.setNotificationUri(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            }
        }
        // The list is rebuilt inside the callback passed to delayDisplayList, using the cursor
        // that callback receives.
        delayDisplayList(cursor, new IListUpdatable() {

            /**
             * リスト表示更新.
             *
             * @param cursor ロード結果
             */
            @Override
            public void update(Cursor cursor) {
                setEmptyText();
                ListAdapter adapter = null;
                int pageNumber = getPageNumber();
                // The adapter's boolean flag is true off the top level, and page 0 also gets the
                // category name. An unknown page returns before any adapter or item listener is
                // set.
                if (pageNumber == 0) {
                    adapter = new ArtistCastListAdapter(context, cursor, _onTapListener, onAllTapListener, !isTopLevel(), _categoryName);
                } else if (pageNumber == 1) {
                    adapter = new ArtistCastListAdapter(context, cursor, _onTapListener, onAllTapListener, !isTopLevel());
                } else {
                    return;
                }
                setListAdapter(adapter);
                ListView list = getListView();
                if (list != null) {
                    list.setOnItemClickListener(_onItemListener);
                }
                // Restores the remembered list position after the adapter is replaced. The index
                // table is only set up for the top-level list.
                setSelection(getCurrentListPosition());
                if (isTopLevel()) {
                    setupIndexTable();
                }
            }

        });
    }

    /**
     * アーティストタッチ時処理.
     *
     * @param view タッチView
     */
    private void onArtistClick(View view) {
        // The row tag is the artist name. The album list keeps the category, container id, page
        // number and parent manager, and is created as not top level. It then replaces this
        // fragment in the container and goes on the back stack, so Back returns here.
        String artistName = (String) view.getTag();
        Fragment nextFragment = AlbumsListFragment.newInstance(_categoryName, artistName, false, getFragmentId(), getPageNumber(), getParentFragmentManager());
        FragmentUtils.transit(getParentFragmentManager(), nextFragment, getFragmentId());
    }

    /**
     * "全て"タッチ時処理.
     *
     * @param view タッチView
     */
    private void onAllMoviesClick(View view) {
        // Opens the movie list for the current category, in the same container with the same page
        // and parent manager.
        Fragment nextFragment = AllMoviesFragment.newInstance(_categoryName, null, getFragmentId(), getPageNumber(), getParentFragmentManager());
        FragmentUtils.transit(getParentFragmentManager(), nextFragment, getFragmentId());
    }

    /**
     * ローダーリセット時処理(ローダー終了時).
     *
     * @param loader 対象ローダー
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter so the list stops using the cursor the loader is releasing.
        setListAdapter(null);
    }

}
