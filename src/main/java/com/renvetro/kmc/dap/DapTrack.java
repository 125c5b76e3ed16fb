package com.renvetro.kmc.dap;

import com.renvetro.kmc.tools.StringUtils;

/**
 * Holds one track to be output. Only the genre can change after construction.
 */
public class DapTrack {
    // 楽曲ID.
    private int _trackId;
    // 楽曲名.
    private String _trackName;
    // ジャンル.
    private String _genreName;
    // アーティスト.
    private String _artistName;
    // アルバム.
    private String _albumName;
    // アルバムIndex.
    private int _albumTrack;
    // 再生時間（SABI時間）.
    private long _sabiDuration;
    // 再生開始時間（SABI時間）.
    private long _sabiStart;
    // アルバムID.
    private long _albumId;
    // アルバムアートのあるフォルダID.
    private int _albumDirId;
    // アルバムアートの有無.
    private boolean _existAlbumArt;
    // プレイリスト参照用.
    private String _folderName;
    /**
     * Paired with _folderName. Both are the long names used to look up playlist entries.
     */
    private String _fileName;
    // プレイリスト用.
    private String _shortFolderName;
    /**
     * The 8.3 counterpart of _fileName, written into playlists.
     */
    private String _shortFileName;
    
    /** 
     * コンストラクタ.
     * 
     * @param trackId ID
     * @param trackName 楽曲名
     * @param genreName ジャンル名
     * @param artistName アーティスト名
     * @param albumName アルバム名
     * @param albumTrack アルバムIndex
     * @param folderName フォルダ名
     * @param fileName ファイル名
     * @param shortFolderName フォルダ名（8.3）
     * @param shortFileName ファイル名（8.3）
     * @param sabiStart 開始サビ時間
     * @param sabiDuration サビ時間
     * @param albumId アルバムID
     * @param albumDirId アルバムアートのあるフォルダID
     * @param existAlbumArt アルバムアート有無
     */
    public DapTrack(int trackId, String trackName, String genreName, String artistName, String albumName, int albumTrack,
            String folderName, String fileName, String shortFolderName, String shortFileName, long sabiStart,long sabiDuration,
            long albumId, int albumDirId, boolean existAlbumArt) {
        // Several parameters share a type (the four name strings, sabiStart and sabiDuration), so
        // swapping them at a call site still compiles.
        _trackId = trackId;
        _albumTrack = albumTrack;
        _sabiStart = sabiStart;
        _sabiDuration = sabiDuration;
        _albumId = albumId;
        _albumDirId = albumDirId;
        _existAlbumArt = existAlbumArt;
        // All strings go through translateNotNull here and in setGenreName, so every string field
        // is set the same way.
        _trackName = StringUtils.translateNotNull(trackName);
        _genreName = StringUtils.translateNotNull(genreName);
        _artistName = StringUtils.translateNotNull(artistName);
        _albumName = StringUtils.translateNotNull(albumName);
        _folderName = StringUtils.translateNotNull(folderName);
        _fileName = StringUtils.translateNotNull(fileName);
        _shortFolderName = StringUtils.translateNotNull(shortFolderName);
        _shortFileName = StringUtils.translateNotNull(shortFileName);
    }
    
    /** 
     * ID取得.
     * 
     * @return ID
     */
    public int getTrackId() {
        return _trackId;
    }
    
    /** 
     * 楽曲名取得.
     * 
     * @return 楽曲名取得
     */
    public String getTrackName() {
        return _trackName;
    }
    
    /** 
     * ジャンル取得.
     * 
     * @return ジャンル取得
     */
    public String getGenreName() {
        return _genreName;
    }
    
    /** 
     * アーティスト取得.
     * 
     * @return アーティスト取得
     */
    public String getArtistName() {
        return _artistName;
    }
    
    /** 
     * アルバム取得.
     * 
     * @return アルバム取得
     */
    public String getAlbumName() {
        return _albumName;
    }
    
    /** 
     * アルバムIndex取得.
     * 
     * @return アルバムIndex取得
     */
    public int getAlbumTrack() {
        return _albumTrack;
    }
    
    /** 
     * フォルダ名取得.
     * 
     * @return フォルダ名
     */
    public String getFolderName() {
        return _folderName;
    }
    
    /** 
     * ファイル名取得.
     * 
     * @return ファイル名
     */
    public String getFileName() {
        return _fileName;
    }
    
    /** 
     * フォルダ名取得（8.3）.
     * 
     * @return フォルダ名
     */
    public String getShortFolderName() {
        return _shortFolderName;
    }
    
    /** 
     * ファイル名取得（8.3）.
     * 
     * @return ファイル名
     */
    public String getShortFileName() {
        return _shortFileName;
    }
    
    /** 
     * 開始サビ時間取得.
     * 
     * @return 開始サビ時間
     */
    public long getSabiStart() {
        return _sabiStart;
    }
    
    /** 
     * サビ時間取得.
     * 
     * @return サビ時間
     */
    public long getSabiDuration() {
        return _sabiDuration;
    }
    
    /** 
     * アルバムID.
     * 
     * @return アルバムID
     */
    public long getAlbumId() {
        return _albumId;
    }
    
    /** 
     * アルバムアートのあるフォルダID.
     * 
     * @return アルバムアートのあるフォルダID
     */
    public int getAlbumDirId() {
        return _albumDirId;
    }
    
    /** 
     * アルバムアート有無.
     * 
     * @return アルバムアート有無
     */
    public boolean isExistAblumArt() {
        return _existAlbumArt;
    }
    
    /** 
     * ジャンル名の設定.
     * 
     * @param genreName ジャンル名
     */
    public void setGenreName(String genreName) {
        // Uses the same conversion as the constructor.
        _genreName = StringUtils.translateNotNull(genreName);
    }
}
