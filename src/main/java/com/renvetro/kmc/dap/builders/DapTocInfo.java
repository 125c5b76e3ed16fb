/*
 * Computes the byte layout of the DAP database file. build walks the regions in a fixed order
 * starting at offset 192, advancing a running offset by each region's size, which comes from entry
 * counts and string table byte sizes. Every region start is recorded both in a DB_TOC and in a
 * local pointer table indexed by the POINTER_ constants. Serialize then writes that DB_TOC, and
 * GetPointer lets other builders look up a region start; both return 0 until build has run.
 */
package com.renvetro.kmc.dap.builders;

import com.renvetro.kmc.dap.primitives.DB_TOC;

import java.io.NotSerializableException;
import java.io.OutputStream;

/*** DAP本体が読み込むポインタ情報のtocファイルを構成する。 */
public class DapTocInfo implements IDapSerializable {
	/**
	 * Indices into the pointer table, numbered in the same order as build lays out the regions;
	 * POINTER_NUM is the table length, one past the last index.
	 */
	public static final int POINTER_TRACK_INFO = 0;
	public static final int POINTER_TRACK_TITLE = 1;
	public static final int POINTER_SHORT_FOLDER_PATH = 2;
	public static final int POINTER_SHORT_FILE_NAME = 3;
	public static final int POINTER_LONG_FOLDER_NAME = 4;
	public static final int POINTER_LONG_FILE_NAME = 5;
	public static final int POINTER_TRACK_ALPHABET = 6;
	public static final int POINTER_GENRE_INFO = 7;
	public static final int POINTER_GENRE_TITLE = 8;
	public static final int POINTER_GENRE_TRACK_ID = 9;
	public static final int POINTER_GENRE_TRACK_ID2 = 10;
	public static final int POINTER_ARTIST_INFO = 11;
	public static final int POINTER_ARTIST_TITLE = 12;
	public static final int POINTER_ARTIST_TRACK_ID = 13;
	public static final int POINTER_ARTIST_TRACK_ID2 = 14;
	public static final int POINTER_ALBUM_INFO = 15;
	public static final int POINTER_ALBUM_TITLE = 16;
	public static final int POINTER_ALBUM_TRACK_ID = 17;
	public static final int POINTER_ALBUM_TRACK_ID2 = 18;
	public static final int POINTER_ALBUM_TRACK_ID3 = 19;
	public static final int POINTER_PLAYLIST_INFO = 20;
	public static final int POINTER_PLAYLIST_TITLE = 21;
	public static final int POINTER_PLAYLIST_TRACK_ID = 22;
	public static final int POINTER_ALBUM_ART_INFO = 23;
	public static final int POINTER_ALBUM_VOLUME = 24;
	public static final int POINTER_TRACK_INFO2 = 25;
	public static final int POINTER_EXTEND_BROWS_TOC = 26;
	public static final int POINTER_NUM = 27;

	/*** 本クラスが管理するtoc情報。 */
	private DB_TOC _dbToc = null;
	/*** 上記のtoc情報に記録するバイナリファイルのポインター。 */
	private long[] _pointerTable = null;

	@Override
	public int Serialize(OutputStream stream) throws NotSerializableException {
		// A null DB_TOC means build has not run, so nothing is written and 0 bytes are reported.
		if (null != _dbToc) {
			return _dbToc.Serialize(stream);
		} // if
		return 0;
	}

	/**
	 * Reports the fixed DB_TOC size even before build, while Serialize writes nothing at that
	 * point.
	 */
	@Override
	public int GetSize() {
		return DB_TOC.SIZE;
	}

	/**
	 * stringSizeArray must hold at least ten byte sizes, and its indices are not in region order:
	 * index 0 for the title region, 5 to 8 for the folder and file name regions, then 1 genre, 2
	 * artist, 3 album, 9 playlist and 4 album art path. The return value is the offset just past
	 * the last region. Example: with trackNum 10, track info starts at 192 and the title region at
	 * 192 + 10 * 64 = 832.
	 */
	public long build(int trackNum, int genreNum, int artistNum, int albumNum, int playlistNum,
			int playlistTrackNum, int artworkNum, int albumVolumeNum, int trackInfo2Num, int[] stringSizeArray) {
		// データ領域はファイル先頭から192バイトの位置から始まる
		long pointer = 192;

		// Each call replaces both the DB_TOC and the pointer table, so pointers from an earlier
		// build are discarded.
		_dbToc = new DB_TOC();
		_pointerTable = new long[POINTER_NUM];

		_dbToc.setTrackInfoPointer(pointer);
		_pointerTable[POINTER_TRACK_INFO] = pointer;
		// Count-based regions use fixed per-entry widths: 64 bytes per track info, 2 per track in
		// each sort or id list, 16 per genre, artist, album or playlist entry, 20 per artwork, and
		// 4 per album volume or track info 2 entry.
		pointer += trackNum * 64;
		_dbToc.setTrackTitlePointer(pointer);
		_pointerTable[POINTER_TRACK_TITLE] = pointer;
		pointer += stringSizeArray[0];
		_dbToc.setShortFolderPathPointer(pointer);
		_pointerTable[POINTER_SHORT_FOLDER_PATH] = pointer;
		pointer += stringSizeArray[5];
		_dbToc.setShortFileNamePointer(pointer);
		_pointerTable[POINTER_SHORT_FILE_NAME] = pointer;
		pointer += stringSizeArray[6];
		_dbToc.setLongFolderPathPointer(pointer);
		_pointerTable[POINTER_LONG_FOLDER_NAME] = pointer;
		pointer += stringSizeArray[7];
		_dbToc.setLongFileNamePointer(pointer);
		_pointerTable[POINTER_LONG_FILE_NAME] = pointer;
		pointer += stringSizeArray[8];
		_dbToc.setTrackSortAlphabetPointer(pointer);
		_pointerTable[POINTER_TRACK_ALPHABET] = pointer;
		pointer += trackNum * 2;
		_dbToc.setGenreInfoPointer(pointer);
		_pointerTable[POINTER_GENRE_INFO] = pointer;
		pointer += genreNum * 16;
		_dbToc.setGenreTitlePointer(pointer);
		_pointerTable[POINTER_GENRE_TITLE] = pointer;
		pointer += stringSizeArray[1];
		_dbToc.setGenreTrackIdPointer(pointer);
		_pointerTable[POINTER_GENRE_TRACK_ID] = pointer;
		pointer += trackNum * 2;
		_dbToc.setGenreTrackId2Pointer(pointer);
		_pointerTable[POINTER_GENRE_TRACK_ID2] = pointer;
		pointer += trackNum * 2;
		_dbToc.setArtistInfoPointer(pointer);
		_pointerTable[POINTER_ARTIST_INFO] = pointer;
		pointer += artistNum * 16;
		_dbToc.setArtistTitlePointer(pointer);
		_pointerTable[POINTER_ARTIST_TITLE] = pointer;
		pointer += stringSizeArray[2];
		_dbToc.setArtistTrackIdPointer(pointer);
		_pointerTable[POINTER_ARTIST_TRACK_ID] = pointer;
		pointer += trackNum * 2;
		_dbToc.setArtistTrackId2Pointer(pointer);
		_pointerTable[POINTER_ARTIST_TRACK_ID2] = pointer;
		pointer += trackNum * 2;
		_dbToc.setAlbumInfoPointer(pointer);
		_pointerTable[POINTER_ALBUM_INFO] = pointer;
		pointer += albumNum * 16;
		_dbToc.setAlbumTitlePointer(pointer);
		_pointerTable[POINTER_ALBUM_TITLE] = pointer;
		pointer += stringSizeArray[3];
		_dbToc.setAlbumTrackIdPointer(pointer);
		_pointerTable[POINTER_ALBUM_TRACK_ID] = pointer;
		pointer += trackNum * 2;
		_dbToc.setAlbumTrackId2Pointer(pointer);
		_pointerTable[POINTER_ALBUM_TRACK_ID2] = pointer;
		pointer += trackNum * 2;
		_dbToc.setAlbumTrackId3Pointer(pointer);
		_pointerTable[POINTER_ALBUM_TRACK_ID3] = pointer;
		pointer += trackNum * 2;
		_dbToc.setPlaylistInfoPointer(pointer);
		_pointerTable[POINTER_PLAYLIST_INFO] = pointer;
		pointer += playlistNum * 16;
		_dbToc.setPlaylistTitlePointer(pointer);
		_pointerTable[POINTER_PLAYLIST_TITLE] = pointer;
		pointer += stringSizeArray[9];
		_dbToc.setPlaylistTrackIdPointer(pointer);
		_pointerTable[POINTER_PLAYLIST_TRACK_ID] = pointer;
		pointer += playlistTrackNum * 2;
		_dbToc.setAlbumArtInfoPointer(pointer);
		_pointerTable[POINTER_ALBUM_ART_INFO] = pointer;
		pointer += artworkNum * 20;
		// The album art path pointer goes only into the DB_TOC; the pointer table has no slot for
		// it, so GetPointer cannot return it.
		_dbToc.setAlbumArtPathPointer(pointer);
		pointer += stringSizeArray[4];
		_dbToc.setAlbumVolumePointer(pointer);
		_pointerTable[POINTER_ALBUM_VOLUME] = pointer;

		pointer += albumVolumeNum * 4;
		_dbToc.setTrackInfoPointer2(pointer);
		_pointerTable[POINTER_TRACK_INFO2] = pointer;

		pointer += trackInfo2Num * 4;
		_dbToc.setExtendBrowsToc(pointer);
		_pointerTable[POINTER_EXTEND_BROWS_TOC] = pointer;
		// The extended browse block has a fixed 116-byte size, added after its pointer so that the
		// returned end offset covers it.
		pointer += 116;

		// 他のポインタには0を設定する
		_dbToc.setVoiceIndexTocPointer(0L);
		_dbToc.setPlaylistInfoPointer2(0L);
		_dbToc.setCrossfadePathPointer(0L);

		// Example: with every count and string size 0, all regions start at 192 and the result is
		// 192 + 116 = 308.
		return pointer;
	}

	/***
	 * 指定した種類のデータ格納位置のポインターを取得する。
	 * @param type 取得したいtoc情報のタイプ。(POINTER_***)
	 * @return バイナリーファイルデータ位置の（先頭からの）バイト数。
	 */
	public long GetPointer(int type) {
		// ポインタータイプは13種類以上存在しているため、以下処理で範囲チェックを行う。
		if ((type < POINTER_NUM) && (null != _pointerTable) && type < _pointerTable.length) {
			// A type at or above POINTER_NUM, or a call before build, falls through to 0. A built
			// region never has that value, because regions start at 192.
			return _pointerTable[type];
		}
		return 0;
	}
}
