package com.renvetro.kmc.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/** Columns from the video playlist database. */
public class VideoPlaylistColumn implements BaseColumns {
    /** The scheme part for this provider's URI */
    private static final String SCHEME = "content://";
    /** Authority part of this provider's URI */
    public static final String AUTHORITY = "com.renvetro.kmc.provider.VideoPlaylists";
    /** Path part for the Media URI */
    private static final String PATH_PLAYLISTS = "/videoplaylists";
    /** PlaylistsテーブルのContentURI*/
    public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_PLAYLISTS);
    /** プレイリストカラムのMime-typeのマルチレコード用の文字列 */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.renvetro.kmc.provider.videoplaylists";
    /** プレイリストカラムのMime-typeのひとつのレコード用の文字列 */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.renvetro.kmc.provider.videoplaylists";
    // TABLE
    /** 【テーブルカラム】プレイリストの名前 */
    public static final String NAME = "name";


    /** プレイリストメンバーのカラム定義 */
    public static final class Members implements BaseColumns {
        // TABLE
        /** 【テーブルカラム】プレイリストID */
        public static final String PLAYLIST_ID = "playlist_id";
        /** 【テーブルカラム】再生順*/
        public static final String PLAY_ORDER = "play_order";
        /** 【テーブルカラム】タイトル */
        public static final String TITLE = "title";
        /** 【テーブルカラム】アーティスト名 */
        public static final String ARTIST = "artist";
        /** 【テーブルカラム】再生時間 */
        public static final String DURATION = "duration";
        /** 【テーブルカラム】トラックID */
        public static final String TRACK_ID = "track_id";
        /** 【テーブルカラム】動画のパス */
        public static final String PATH = "path";
        /** 【テーブルカラム】アルバム名 */
        public static final String ALBUM = "album";
        /**
         * プレイリスト内メンバー情報用URIを取得する
         *
         * @param playlistId プレイリストID
         * @return URI
         */
        public static final Uri getContentUri(long playlistId) {
            return Uri.parse(VideoPlaylistColumn.CONTENT_URI + "/" + String.valueOf(playlistId) + "/members");
        }
    }

}
