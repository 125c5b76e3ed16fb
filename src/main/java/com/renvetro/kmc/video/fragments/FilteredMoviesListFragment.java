/*
 * Lists the movies that match a search keyword and plays the one tapped. The keyword is set in the
 * arguments and read in onCreate. It is also saved in onSaveInstanceState and restored in
 * onActivityCreated. The keyword drives both the loader query and the title. A tap pauses the
 * music player, looks up the movie's file path from the id stored on the row, and hands the path
 * to another app or to VideoPlaybackActivity, depending on the player preference.
 */
package com.renvetro.kmc.video.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.player.ISongPlayer;
import com.renvetro.kmc.queries.VideoQueryUtils;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.PlayerUtils;
import com.renvetro.kmc.video.activities.VideoPlaybackActivity;

/**
 * フィルタリングされた映像リストフラグメント.
 */
public class FilteredMoviesListFragment extends MoviesListFragment {

    /** ログ用タグ名. */
    private static final String TAG = FilteredMoviesListFragment.class.getSimpleName();
    /** キー名のベース. */
    private static final String BASE_URI = FilteredMoviesListFragment.class.getName() + ".";
    /** キーワードのキー名. */
    public static final String KEY_KEYWORD = BASE_URI + "KEY_KEYWORD";

    /** 映像再生画面起動時のリクエストコード. */
    private static final int REQUEST_MOVIE_TOUCH = 5963;

    /** 検索キーワード. */
    private String _searchKeyword = null;

    /**
     * ファクトリメソッド.
     *
     * @param searchKeyword 検索キーワード
     * @param isTop 初期画面フラグ
     * @param fragmentId フラグメントID
     * @param pageNo ページ番号
     * @param connector 子フラグメント接続先
     * @return インスタンス
     */
    public static FilteredMoviesListFragment newInstance(String searchKeyword, boolean isTop, int fragmentId, int pageNo,
            FragmentManager connector) {
        FilteredMoviesListFragment fragment = new FilteredMoviesListFragment();
        Bundle args = new Bundle();
        args.putString(KEY_KEYWORD, searchKeyword);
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
        // A keyword such as cats shows as "cats" inside quotes. With no keyword the title is an
        // empty string rather than null.
        return _searchKeyword == null ? "" : "\"" + _searchKeyword + "\"";
    }

    /**
     * フラグメント生成完了時のコールバック.
     *
     * @param savedState 保存データ
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Bundle state = getArguments();
        if (state != null) {
            _searchKeyword = state.getString(KEY_KEYWORD);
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
        if (savedState != null) {
            // Only restored state overrides the keyword from the arguments.
            _searchKeyword = savedState.getString(KEY_KEYWORD);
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
            outState.putString(KEY_KEYWORD, _searchKeyword);
        }
    }

    /**
     * フィルタリングされた作品一覧 Loader生成.
     *
     * @param id ローダーID
     * @param arg 任意データ
     * @return ローダー
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg) {
        Context context = getActivity();
        // Without an activity there is no loader. Otherwise the query is narrowed by the current
        // keyword.
        return context == null ? null : LoaderUtils.getFilteredMoviesLoader(context, _searchKeyword);
    }

    /**
     * 動画タッチ時のコールバック.
     *
     * @param view タッチView
     */
    @Override
    protected void onMovieClick(View view) {
        // 音楽を停止
        ISongPlayer player = getPlayer();
        // Nothing happens unless a player is available. A failure to pause is only logged, and
        // playback still goes ahead.
        if (player != null) {
            try {
                player.pauseAsync();
            } catch (RemoteException e) {
                AppLog.e(TAG, e.toString());
            }
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // The movie id is read from a dedicated view tag, not the default tag. A missing id,
            // or a path lookup that returns null, stops here without any feedback.
            Long value = (Long) view.getTag(R.id.video_list_movie_id_tag);
            if (value != null) {
                String videoPath = VideoQueryUtils.getMoviePath(activity, value);
                if (videoPath != null) {
                    int target = PreferenceUtilities.getMusicPlayer(activity);
                    // The player preference decides between handing the path to another app and
                    // the built-in playback screen. Only the built-in screen receives the keyword
                    // and an all-false mask, and it is started for a result with
                    // REQUEST_MOVIE_TOUCH.
                    if (target == PreferenceUtilities.PLAYER_SELECT_OTHER) {
                        PlayerUtils.playWithOtherApp(activity, videoPath);
                    } else {
                        Intent intent = new Intent(activity, VideoPlaybackActivity.class);
                        intent.putExtra(VideoPlaybackActivity.PARAM_VIDEO_PATH, videoPath);
                        intent.putExtra(VideoPlaybackActivity.PARAM_FILTER_TEXT, _searchKeyword);
                        intent.putExtra(VideoPlaybackActivity.PARAM_MOVIE_MASK, new boolean[] {false, false, false});
                        activity.startActivityForResult(intent, REQUEST_MOVIE_TOUCH);
                    }
                }
            }
        }
    }

}
