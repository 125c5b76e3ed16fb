package com.renvetro.kmc.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/** Columns from the music playlist database. */
public class MusicPlaylistColumn implements BaseColumns {
    /** Authority part of this provider's URI */
    private static final String AUTHORITY = "com.renvetro.kmc.provider.MusicPlaylists";
    /** PlaylistsテーブルのContentURI*/
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/musicplaylists");

    /** プレイリストメンバーのカラム定義 */
    public static final class Members implements BaseColumns {
        // TABLE
        /** 【テーブルカラム】楽曲ID */
        public static final String AUDIO_ID = "audio_id";
        /** 【テーブルカラム】タイトル */
        public static final String TITLE = "title";
        /** 【テーブルカラム】アーティスト名 */
        public static final String ARTIST = "artist";
        /** 【テーブルカラム】アルバム名 */
        public static final String ALBUM = "album";
        /** 【テーブルカラム】アルバムID */
        public static final String ALBUM_ID = "album_id";
        /** 【テーブルカラム】再生時間 */
        public static final String DURATION = "duration";
        /** 【テーブルカラム】楽曲のパス */
        public static final String DATA = "data";
        /** 【テーブルカラム】音楽か否か */
        public static final String IS_MUSIC = "is_music";

        /**
         * プレイリスト内メンバー情報用URIを取得する
         *
         * @param playlistId プレイリストID
         * @return URI
         */
        public static final Uri getContentUri(long playlistId) {
            return Uri.parse(CONTENT_URI + "/" + playlistId + "/members");
        }
    }
}
