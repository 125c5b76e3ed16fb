/*
 * Holds one song's metadata, as read from MediaStore by SongProducer or from a pending row by
 * SongConsumer, and hands it out through getters; nothing changes it after construction.
 */
package com.renvetro.kmc.analyzer;

/**
 * 分析対象のトラック情報
 */
public class SongInfoForAnalyzing {
    /**
     * The constructor always overwrites these defaults, so a null read from a cursor is stored as
     * null rather than replaced by an empty string or -1.
     */
    private long   _id       = 0; // ID
    private String _path     = ""; // パス
    private String _title    = ""; // タイトル
    private String _genre    = ""; // ジャンル
    private String _artist   = ""; // アーティスト
    private String _album    = ""; // アルバム
    private long   _albumId  = -1; // アルバムID
    private int    _trackNo  = 0; // トラック番号
    /**
     * In milliseconds; SongConsumer halves it to choose the analysis length.
     */
    private long   _duration = 0; // 再生時間(ミリ秒)

    /**
     * Genre comes before artist in this parameter list, so callers must pass arguments in exactly
     * this order.
     */
    public SongInfoForAnalyzing(
            long   id,
            String path,
            String title,
            String genre,
            String artist,
            String album,
            long   albumId,
            int    trackNo,
            long   duration) {
        _id       = id;
        _path     = path;
        _title    = title;
        _genre    = genre;
        _artist   = artist;
        _album    = album;
        _albumId  = albumId;
        _trackNo  = trackNo;
        _duration = duration;
    }

    /**
     *
     * @return id
     */
    public long getId() {
        return _id;
    }

    /**
     *
     * @return path
     */
    public String getPath() {
        return _path;
    }

    /**
     *
     * @return title
     */
    public String getTitle() {
        return _title;
    }

    /**
     *
     * @return genre
     */
    public String getGenre() {
        return _genre;
    }

    /**
     *
     * @return artist
     */
    public String getArtist() {
        return _artist;
    }

    /**
     *
     * @return album
     */
    public String getAlbum() {
        return _album;
    }

    /**
     *
     * @return albumId
     */
    public long getAlbumId() {
        return _albumId;
    }

    /**
     *
     * @return trackNo
     */
    public int getTrackNo() {
        return _trackNo;
    }

    /**
     *
     * @return duration
     */
    public long getDuration() {
        return _duration;
    }
}
