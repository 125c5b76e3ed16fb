/*
 * Lists video categories as the first level of the category browser and lets the user rename or
 * delete a category from a long-press menu. Loading and display follow the same loader-to-adapter
 * path as the artist list, and a tap opens an ArtistsListFragment narrowed to the tapped category.
 * Rename and delete both run ChangeCategoryTask in the background. It rewrites the category of
 * every movie in the old category and then reloads the list. The three built-in categories get no
 * rename or delete item, and the default category can be renamed but not deleted.
 */
package com.renvetro.kmc.video.fragments;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.renvetro.kmc.R;
import com.renvetro.kmc.queries.VideoQueryUtils;
import com.renvetro.kmc.tools.CursorHelper;
import com.renvetro.kmc.tools.DialogUtils;
import com.renvetro.kmc.tools.ResUtils;
import com.renvetro.kmc.tools.VideoPlaylistUtils;
import com.renvetro.kmc.video.adapters.CategoryListAdapter;

/**
 * カテゴリリストフラグメント.
 */
public class CategoriesListFragment extends VideoListFragment {

    /** ラベル用のタッチリスナー. */
    private final View.OnClickListener _onTapListener = new View.OnClickListener() {

        /**
         * ラベルタップ時処理.
         *
         * @param view ラベルタップView
         */
        @Override
        public void onClick(View view) {
            onCategoryClick(view);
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
         * @param id アイテムID
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // Every row, at any position, is handled as a category. Unlike the artist list, there
            // is no separate "all" entry here.
            onCategoryClick(view);
        }

    };

    /**
     * ファクトリメソッド.
     *
     * @param isTop 初期画面フラグ
     * @param fragmentId フラグメントID
     * @param pageNo ページ番号
     * @param connector 子フラグメント接続先
     * @return インスタンス
     */
    public static CategoriesListFragment newInstance(boolean isTop, int fragmentId, int pageNo, FragmentManager connector) {
        // No category is stored in the arguments, because this list always shows every category.
        CategoriesListFragment fragment = new CategoriesListFragment();
        Bundle args = new Bundle();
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
        return ResUtils.getString(getActivity(), R.string.video_tab_title_categories);
    }

    /**
     * 動画リストパラメータ取得.
     *
     * @param view クリック対象
     * @return 動画リストパラメータ
     */
    @Override
    protected MovieListParam getMovieListParam(View view) {
        // A category tag yields a parameter with the flag set {true, false, false}, the same set
        // ChangeCategoryTask queries with. A null view or a null tag gives null.
        MovieListParam result = null;
        if (view != null) {
            String categoryName = (String) view.getTag();
            if (categoryName != null) {
                result = new MovieListParam(categoryName, null, null, new boolean[] {true, false, false});
            }
        }
        return result;
    }

    /**
     * カテゴリリスト用 Loader生成.
     *
     * @param id ローダーID
     * @param arg 任意データ
     * @return ローダー
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg) {
        Context context = getActivity();
        // Without an activity there is no loader.
        return context == null ? null : LoaderUtils.getCategoriesLoader(context);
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
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                // The cursor is tied to the external video media URI so that changes to video
                // entries reach it, just as in the artist list.
                cursor.setNotificationUri(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            }
        }
        delayDisplayList(cursor, new IListUpdatable() {

            /**
             * リスト表示更新.
             *
             * @param cursor ロード結果
             */
            @Override
            public void update(Cursor cursor) {
                // Unlike the artist list, the adapter here does not depend on the page or level,
                // and no index table is set up.
                setEmptyText();
                ListAdapter adapter = new CategoryListAdapter(context, cursor, _onTapListener);
                setListAdapter(adapter);
                ListView list = getListView();
                if (list != null) {
                    list.setOnItemClickListener(_onItemListener);
                }
                setSelection(getCurrentListPosition());
            }

        });
    }

    /**
     * カテゴリタッチ時処理.
     *
     * @param view タッチView
     */
    private void onCategoryClick(View view) {
        // Rows without a tag are ignored. The artist list gets the tapped category, is marked not
        // top level, and keeps this fragment's container id and page number. On the page 0 set by
        // CategoriesPageFragment, that makes the artist list show only the artists in this
        // category.
        String categoryName = (String) view.getTag();
        if (categoryName != null) {
            Fragment nextFragment = ArtistsListFragment.newInstance(categoryName, false, getFragmentId(), getPageNumber(), getParentFragmentManager());
            FragmentUtils.transit(getParentFragmentManager(), nextFragment, getFragmentId());
        }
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

    /**
     * コンテキストメニュー生成時の処理.
     *
     * @param menu コンテキストメニュー
     * @param v ロングタッチView
     * @param menuInfo メニュー情報
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu needs an activity, a target row, its category tag and the default category
        // name. If any of these is missing, no item is added, not even the playlist items.
        final Context context = getActivity();
        if (context == null) {
            return;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        View view = info.targetView;
        if (view == null) {
            return;
        }
        final String category = (String) view.getTag();
        final String defaultCategory = ResUtils.getString(context, R.string.default_dap_category_name);
        if (category == null || defaultCategory == null) {
            return;
        }
        // Stores the list position before any menu item can change the data and reload the list.
        storeListPosition();
        // order counts the items added so far. Rename takes 0 and delete takes 1, so the playlist
        // items start at 2. They start at 1 when delete is withheld, and at 0 for a built-in
        // category.
        int groupId = 0;
        int order = 0;
        // 初期カテゴリ以外に変更・削除メニューの追加
        final String[] DEFAULT_CATEGORIES = new String[] {
            ResUtils.getString(context, R.string.category_music),
            ResUtils.getString(context, R.string.category_movie),
            ResUtils.getString(context, R.string.category_drama)
        };
        // Compares the category against the localized names of the three built-in categories. A
        // match suppresses both rename and delete.
        boolean isNotDefaultCategory = true;
        for (String name : DEFAULT_CATEGORIES) {
            if (name.equals(category)) {
                isNotDefaultCategory = false;
                break;
            }
        }
        if (isNotDefaultCategory) {
            MenuItem menuChange = menu.add(groupId, order++, 0, R.string.category_changed);
            menuChange.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                /**
                 * メニュー選択時処理.
                 *
                 * @param item メニューアイテム
                 * @return 有効時はtrue
                 */
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    boolean result = false;
                    AlertDialog dialog = DialogUtils.createInputCategoryDialog(context, category, new DialogUtils.InputVideoCategoryListener() {
                        /**
                         * 変更されたカテゴリ名を通知するリスナー.
                         *
                         * @param newCategory 変更されたカテゴリ名
                         */
                        @Override
                        public void onInputCategoryName(String newCategory) {
                            // The task runs only for a non-empty name that differs from the
                            // current one, so confirming the dialog unchanged does nothing.
                            if (!TextUtils.isEmpty(newCategory) && !newCategory.equals(category)) {
                                new ChangeCategoryTask(context, category, newCategory).execute();
                            }
                        }
                    });
                    // Returns true only when a dialog was created and shown, marking the click as
                    // handled.
                    if (dialog != null) {
                        dialog.show();
                        result = true;
                    }
                    return result;
                }
            });
            // デフォルトカテゴリは削除禁止
            if (!category.equals(defaultCategory)) {
                MenuItem menuDelete = menu.add(groupId, order++, 0, R.string.category_delete);
                menuDelete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    /**
                     * メニュー選択時処理.
                     *
                     * @param item メニューアイテム
                     * @return 有効時はtrue
                     */
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        boolean result = false;
                        AlertDialog dialog = DialogUtils.createVideoConfirmDialog(
                                context, 
                                R.string.video_dialog_confirm_delete_category, 
                                new View.OnClickListener() {
                                     @Override
                                    public void onClick(View v) {
                                         // Delete reuses ChangeCategoryTask with a null new name,
                                         // which is passed through to VideoQueryUtils.setCategory
                                         // for each movie.
                                         new ChangeCategoryTask(context, category, null).execute();
                                     }
                                },
                                null);
                        if (dialog != null) {
                            dialog.show();
                            result = true;
                        }
                        return result;
                    }
                });
            }
        }
        // Playlist items are added for every category, built-in or not, numbered from the current
        // order. The category name fills two argument positions, together with the same {true,
        // false, false} flag set.
        VideoPlaylistUtils.createPlaylistMenuItems(context, menu, category, order, category, null, null, new boolean[] {true, false, false});
    }

    /**
     * カテゴリ名変更タスク.
     */
    private class ChangeCategoryTask extends AsyncTask<Void, Void, Boolean> {

        /** コンテキスト. */
        private final Context context;
        /** 変更対象のカテゴリ名. */
        private final String oldCategory;
        /** 変更後のカテゴリ名. */
        private final String newCategory;

        /**
         * コンストラクタ.
         *
         * @param context コンテキスト
         * @param oldCategory 変更対象のカテゴリ名
         * @param newCategory 変更後のカテゴリ名
         */
        public ChangeCategoryTask(Context context, String oldCategory, String newCategory) {
            // Keeps the context and both names for the background step and the result toast. A
            // null newCategory marks the task as a delete.
            this.context = context;
            this.oldCategory = oldCategory;
            this.newCategory = newCategory;
        }

        /**
         * 実処理.
         *
         * @param args 任意パラメータ
         * @return 処理結果(true：成功、false：失敗)
         */
        @Override
        protected Boolean doInBackground(Void... args) {
            // A null context fails the task at once.
            if (context == null) {
                return false;
            }
            Cursor movieCursor = null;
            try {
                // Queries the movies of the old category with the {true, false, false} flag set
                // that the category list also uses.
                movieCursor = LoaderUtils.getMoviesCursor(context, oldCategory, null, null, false, new boolean[] {true, false, false});
                // A null or empty cursor returns false, so renaming or deleting a category with no
                // movies reports failure.
                if (movieCursor != null && movieCursor.moveToFirst()) {
                    do {
                        long movieId = CursorHelper.getLong(movieCursor, MediaStore.Video.Media._ID);
                        // Rows whose id reads as -1 are skipped. Every other movie gets the new
                        // category, or null when deleting. The task returns true once the loop
                        // ends, whatever each setCategory call did.
                        if (movieId != -1) {
                            VideoQueryUtils.setCategory(context, movieId, newCategory);
                        }
                    } while (movieCursor.moveToNext());
                    return true;
                }
            } finally {
                // The cursor is closed on every path, including the return from inside the try.
                if (movieCursor != null) {
                    movieCursor.close();
                }
            }
            return false;
        }

        /**
         * 結果通知.
         *
         * @param success 処理結果(true：成功、false：失敗)
         */
        @Override
        protected void onPostExecute(Boolean success) {
            // Picks one of four messages. A null new name means a delete and anything else means a
            // rename, and each case has a success text and a failure text.
            if (success == null) {
                return;
            }
            int messageId;
            if (newCategory == null) {
                messageId = success ? R.string.toast_category_deleted : R.string.toast_deleting_category_failed;
            } else {
                messageId = success ? R.string.toast_category_renamed : R.string.toast_category_renamed_failed;
            }
            Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
            // Reloads the list whether or not the change succeeded, so the list shows any movies
            // that were already updated.
            restartLoader();
        }

    }

}
