/*
 * Converts a list of tracks into the binary track section. build resolves each track's genre,
 * artist and album ids and its string pointers through the shared string tables, then keeps the
 * five tables whose data follows the records. Serialize writes the TRACK_INFO records, then those
 * five tables, then the sorted track ids as words. This matches the order in which
 * DapTocInfo.build lays out the regions from track info through the track alphabet list. GetSize
 * sums the same three parts, and both return 0 until build has run.
 */
package com.renvetro.kmc.dap.builders;

import com.renvetro.kmc.dap.DapTrack;
import com.renvetro.kmc.dap.primitives.ALBUM_ART_INFO;
import com.renvetro.kmc.dap.primitives.TRACK_INFO;
import com.renvetro.kmc.dap.tools.SerializeUtilities;
import com.renvetro.kmc.tools.ListBuilder;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.OutputStream;
import java.util.List;

/*** DAP本体が読み込むトラック情報のバイナリデータを構成する。 */
public class DapTrackInfo implements IDapSerializable {
	/*** TRACK_INFOとしてシリアライズされたリスト(不変)。 */
	private List<TRACK_INFO> _trackInfoList = null;
	/** 格納する文字列テーブルの総数（不変） */
	private final int TRACK_INFO_TABLE_NUM = 5;
	/*** バイナリ化したTRACK_INFOに保存されるポインター情報の文字列テーブル(不変)。 */
	private DapStringTable[] _stringTables = null;
	/*** トラックIDをソートしたリスト(不変)。 */
	private List<Integer> _sortedTrackIdList = null;

	@Override
	public int Serialize(OutputStream stream) throws NotSerializableException {
		int size = 0;
		// build sets all three parts together, so any null means build has not run and nothing is
		// written.
		if (null != _trackInfoList && null != _stringTables && null != _sortedTrackIdList) {
			for (IDapSerializable dapSerializable : _trackInfoList) {
				size += dapSerializable.Serialize(stream);
			}
			for (IDapSerializable dapSerializable : _stringTables) {
				size += dapSerializable.Serialize(stream);
			}

			// An IOException from the word writer is rethrown as NotSerializableException to fit
			// the exception the interface declares.
			try {
				for (int trackId : _sortedTrackIdList) {
					size += SerializeUtilities.serializeWord(stream, trackId);
				}
			} catch (IOException e) {
				throw new NotSerializableException();
			}
		}
		return size;
	}

	@Override
	public int GetSize() {
		if (null == _trackInfoList || null == _stringTables || null == _sortedTrackIdList) {
			return 0;
		}
		int stringTableSize = 0;
		for (DapStringTable stringTable : _stringTables) {
			stringTableSize += stringTable.GetSize();
		}
		int trackInfoSize = _trackInfoList.size() * TRACK_INFO.SIZE;
		// Each sorted track id is counted as 2 bytes, one word per id as written by Serialize.
		int sortedTrackIdListSize = _sortedTrackIdList.size() * 2;
		return trackInfoSize + stringTableSize + sortedTrackIdListSize;
	}

	/***
	 * 引数の設定に従い格納するデータを構築する。
	 * @param trackInfoSortedTitle   　ソート済みのDapTrackのリスト。
	 * @param stringTables       　　　　DapStringTableにまとめられた文字列テーブル。
	 * @param sortedTrackIdList  　　　ソート済みのトラックIDリスト。
	 */
	public void build(List<DapTrack> trackInfoSortedTitle, DapStringTable[] stringTables,
			List<Integer> sortedTrackIdList) {
		if (null == trackInfoSortedTitle || null == stringTables || null == sortedTrackIdList) {
			throw new IllegalArgumentException();
		}
		// The full set of DapBuilder.STRING_TABLE_NUM tables is required, and there must be
		// exactly one sorted id per track. A mismatch throws before any field is replaced, so a
		// failed call keeps the previous build.
		if (stringTables.length != DapBuilder.STRING_TABLE_NUM
				|| trackInfoSortedTitle.size() != sortedTrackIdList.size()) {
			throw new IllegalArgumentException();
		}

		DapStringTable _dbtrkInfo_Genre = stringTables[DapBuilder.STRING_TABLE_GENRE];
		DapStringTable _dbtrkInfo_Artist = stringTables[DapBuilder.STRING_TABLE_ARTIST];
		DapStringTable _dbtrkInfo_Album = stringTables[DapBuilder.STRING_TABLE_ALBUM];

		DapStringTable _dbtrkInfo_Title = stringTables[DapBuilder.STRING_TABLE_TITLE];
		DapStringTable _dbtrkInfo_ShortFolder = stringTables[DapBuilder.STRING_TABLE_SHORT_FOLDER];
		DapStringTable _dbtrkInfo_ShortFile = stringTables[DapBuilder.STRING_TABLE_SHORT_FILE];
		DapStringTable _dbtrkInfo_Folder = stringTables[DapBuilder.STRING_TABLE_FOLDER];
		DapStringTable _dbtrkInfo_File = stringTables[DapBuilder.STRING_TABLE_FILE];
		DapStringTable _dbtrkAlbumArt = stringTables[DapBuilder.STRING_TABLE_ART];

		_trackInfoList = ListBuilder.createList();
		// Records are appended in input order, so record i describes trackInfoSortedTitle.get(i).
		for (int i = 0; i < trackInfoSortedTitle.size(); i++) {
			DapTrack track = trackInfoSortedTitle.get(i);
			TRACK_INFO dapTrackInfo = new TRACK_INFO();

			// Genre, artist and album are stored as indices into their tables, while the five name
			// fields store pointers into the tables that are written right after the records.
			dapTrackInfo.setGenreId(_dbtrkInfo_Genre.GetIndex(track.getGenreName()));
			dapTrackInfo.setArtistId(_dbtrkInfo_Artist.GetIndex(track.getArtistName()));
			dapTrackInfo.setAlbumId(_dbtrkInfo_Album.GetIndex(track.getAlbumName()));

			dapTrackInfo.setTitle(_dbtrkInfo_Title.GetDapString(track.getTrackName()));
			dapTrackInfo.setShortFolder(_dbtrkInfo_ShortFolder.GetDapString(track.getShortFolderName()));
			dapTrackInfo.setShortFile(_dbtrkInfo_ShortFile.GetDapString(track.getShortFileName()));
			dapTrackInfo.setFolder(_dbtrkInfo_Folder.GetDapString(track.getFolderName()));
			dapTrackInfo.setFile(_dbtrkInfo_File.GetDapString(track.getFileName()));

			dapTrackInfo.setSabiStartTime(track.getSabiStart());
			// アルバムアートが無い場合のIDは0
			if (track.isExistAblumArt()) {
				// The art table is looked up by a path built from the track's album directory id
				// and album id, so both must match what was registered in that table.
				dapTrackInfo.setAlbumArtId(_dbtrkAlbumArt
						.GetIndex(ALBUM_ART_INFO.getPathName(track.getAlbumDirId(), track.getAlbumId())));
			} else {
				dapTrackInfo.setAlbumArtId(0);
			}
			// VolumeInfo、Impress には固定値を設定する
			dapTrackInfo.setVolumeInfo(0, 0);
			dapTrackInfo.setImpress(-2147483648L, -2147483648L);

			_trackInfoList.add(dapTrackInfo);
		}
		// トラック情報と共に出力する5つの文字列テーブルのみ保持する
		_stringTables = new DapStringTable[TRACK_INFO_TABLE_NUM];
		// The slot order here sets the order in which Serialize writes the tables: title, short
		// folder, short file, long folder, long file, as in the layout of DapTocInfo.build.
		_stringTables[0] = _dbtrkInfo_Title;
		_stringTables[1] = _dbtrkInfo_ShortFolder;
		_stringTables[2] = _dbtrkInfo_ShortFile;
		_stringTables[3] = _dbtrkInfo_Folder;
		_stringTables[4] = _dbtrkInfo_File;

		_sortedTrackIdList = ListBuilder.createList(sortedTrackIdList);
	}

	/***
	 * 構築したTRACK_INFOの個数を取得する。 
	 * @return TRACK_INFOの個数（未構築の場合は0）。
	 */
	public int GetCount() {
		return (null == _trackInfoList) ? 0 : _trackInfoList.size();
	}
}
