/*
 * Fills in the extended browsing TOC record: a pointer, entry size and entry count for each sort
 * table, plus the extensible playlist area. build lays out the eight sort id tables back to back
 * from the given pointer, in the same order DapBrowsingExtInfo writes them, and returns the
 * address just past them. Track id tables are not placed here; they point into areas the caller
 * passes in through pointersToc. Serialize writes the single record, or nothing before build.
 */
package com.renvetro.kmc.dap.builders;

import com.renvetro.kmc.dap.primitives.BROWSING_EXT_TOC;
import com.renvetro.kmc.dap.primitives.EXTENSIBLE_PLAYLIST_HEADER;

import java.io.NotSerializableException;
import java.io.OutputStream;

/**
 * 拡張ブラウジングTOC用の定義クラス
 * 
 */
public class DapBrowsingExtTocInfo implements IDapSerializable
{
	// データセット
	private BROWSING_EXT_TOC _browsingExtTocInfo = null;

	/**
	 * IDapSerializableの実装
	 * 
	 * BROWSING_EXTENDED_TOC
	 */
	@Override
	public int Serialize( OutputStream out ) throws NotSerializableException
	{

		// A call before build writes nothing and returns 0.
		int totalSize = 0;

		if( _browsingExtTocInfo == null )
		{
			return totalSize;
		}

		return _browsingExtTocInfo.Serialize( out );
	}

	/**
	 * IDapSerializableの実装
	 * @see com.renvetro.kmc.dap.builders.IDapSerializable#GetSize()
	 */
	@Override
	public int GetSize()
	{
		// Returns the fixed record size even before build, so it can differ from what Serialize
		// writes at that point.
		return BROWSING_EXT_TOC.SIZE;
	}

	/**
	 * 各インデックス予約データを参照して、保有する構造体の情報を構築します
	 * @param trackNum 楽曲数
	 * @param pointer 拡張ブラウジング情報テーブルの先頭ポインタ
	 * @param pointersToc TOCのポインタ配列
	 * @param numsBrowsingExtInfo 拡張ブラウジング情報の種類ごとの個数
	 * @param numExPlaylist 拡張プレイリスト数
	 * @return 拡張ブラウジング情報テーブルの終端ポインタ
	 */
	public long build( int trackNum, long pointer, long[] pointersToc, int[] numsBrowsingExtInfo, int numExPlaylist )
	{
		// Both arrays are indexed by fixed constants below, so they must be present and long
		// enough.
		if(
			( pointersToc == null ) ||
			( numsBrowsingExtInfo == null )
		)
		{
			throw new IllegalArgumentException();
		}

		if(
			( pointersToc.length < DapTocInfo.POINTER_NUM ) ||
			( numsBrowsingExtInfo.length < DapBrowsingExtInfo.NUM )
		)
		{
			throw new IllegalArgumentException();
		}

		// Running end pointer, advanced by 8 bytes per entry after each sort id table is placed.
		long retPointer = pointer;

		// For example, with pointer 1000 and SORT1_GENRE count 3, the first table sits at 1000 and
		// the next one starts at 1024.
		_browsingExtTocInfo = new BROWSING_EXT_TOC();

		// ソートIDテーブルは1件8バイト、トラックIDテーブルは1件2バイト

		// Sort1_Genre
		int tableNum = numsBrowsingExtInfo[DapBrowsingExtInfo.SORT1_GENRE];
		_browsingExtTocInfo.setSort1GenreIdTablePointer( retPointer );
		_browsingExtTocInfo.setSort1GenreIdTableSize( 8 );
		_browsingExtTocInfo.setSort1GenreIdTableCount( tableNum );
		retPointer += 8 * tableNum;

		// Sort1_Artist
		tableNum = numsBrowsingExtInfo[DapBrowsingExtInfo.SORT1_ARTIST];
		_browsingExtTocInfo.setSort1ArtistIdTablePointer( retPointer );
		_browsingExtTocInfo.setSort1ArtistIdTableSize( 8 );
		_browsingExtTocInfo.setSort1ArtistIdTableCount( tableNum );
		retPointer += 8 * tableNum;

		// Sort1_Album
		tableNum = numsBrowsingExtInfo[DapBrowsingExtInfo.SORT1_ALBUM];
		_browsingExtTocInfo.setSort1AlbumIdTablePointer( retPointer );
		_browsingExtTocInfo.setSort1AlbumIdTableSize( 8 );
		_browsingExtTocInfo.setSort1AlbumIdTableCount( tableNum );
		retPointer += 8 * tableNum;

		// Sort1_TrackID
		tableNum = trackNum;
		// Points into a table placed elsewhere, so retPointer does not move; Sort4 below uses the
		// same table.
		_browsingExtTocInfo.setSort1TrackIdTablePointer( pointersToc[DapTocInfo.POINTER_GENRE_TRACK_ID2] );
		_browsingExtTocInfo.setSort1TrackIdTableSize( 2 );
		_browsingExtTocInfo.setSort1TrackIdTableCount( tableNum );

		// Sort2_Genre
		tableNum = numsBrowsingExtInfo[DapBrowsingExtInfo.SORT2_GENRE];
		_browsingExtTocInfo.setSort2GenreIdTablePointer( retPointer );
		_browsingExtTocInfo.setSort2GenreIdTableSize( 8 );
		_browsingExtTocInfo.setSort2GenreIdTableCount( tableNum );
		retPointer += 8 * tableNum;

		// Sort2_Album
		tableNum = numsBrowsingExtInfo[DapBrowsingExtInfo.SORT2_ALBUM];
		_browsingExtTocInfo.setSort2AlbumIdTablePointer( retPointer );
		_browsingExtTocInfo.setSort2AlbumIdTableSize( 8 );
		_browsingExtTocInfo.setSort2AlbumIdTableCount( tableNum );
		retPointer += 8 * tableNum;

		// Sort2_TrackID
		tableNum = trackNum;
		// Sort2 uses the genre track table, while Sort1 and Sort4 use the second genre track
		// table.
		_browsingExtTocInfo.setSort2TrackIdTablePointer( pointersToc[DapTocInfo.POINTER_GENRE_TRACK_ID] );
		_browsingExtTocInfo.setSort2TrackIdTableSize( 2 );
		_browsingExtTocInfo.setSort2TrackIdTableCount( tableNum );

		// Sort3_Artist
		tableNum = numsBrowsingExtInfo[DapBrowsingExtInfo.SORT3_ARTIST];
		_browsingExtTocInfo.setSort3ArtistIdTablePointer( retPointer );
		_browsingExtTocInfo.setSort3ArtistIdTableSize( 8 );
		_browsingExtTocInfo.setSort3ArtistIdTableCount( tableNum );
		retPointer += 8 * tableNum;

		// Sort3_Album
		tableNum = numsBrowsingExtInfo[DapBrowsingExtInfo.SORT3_ALBUM];
		_browsingExtTocInfo.setSort3AlbumIdTablePointer( retPointer );
		_browsingExtTocInfo.setSort3AlbumIdTableSize( 8 );
		_browsingExtTocInfo.setSort3AlbumIdTableCount( tableNum );
		retPointer += 8 * tableNum;

		// Sort3_TrackID
		tableNum = trackNum;
		// Sort3 track ids point to the artist track table placed elsewhere.
		_browsingExtTocInfo.setSort3TrackIdTablePointer( pointersToc[DapTocInfo.POINTER_ARTIST_TRACK_ID] );
		_browsingExtTocInfo.setSort3TrackIdTableSize( 2 );
		_browsingExtTocInfo.setSort3TrackIdTableCount( tableNum );

		// Sort4_Genre
		// Sort1_Genreのテーブルを共用する
		tableNum = numsBrowsingExtInfo[DapBrowsingExtInfo.SORT1_GENRE];
		// Points back to the start, where the Sort1 genre table sits, and does not advance
		// retPointer, which matches the eight lists DapBrowsingExtInfo writes.
		_browsingExtTocInfo.setSort4GenreIdTablePointer( pointer );
		_browsingExtTocInfo.setSort4GenreIdTableSize( 8 );
		_browsingExtTocInfo.setSort4GenreIdTableCount( tableNum );

		// Sort4_Artist
		tableNum = numsBrowsingExtInfo[DapBrowsingExtInfo.SORT4_ARTIST];
		_browsingExtTocInfo.setSort4ArtistIdTablePointer( retPointer );
		_browsingExtTocInfo.setSort4ArtistIdTableSize( 8 );
		_browsingExtTocInfo.setSort4ArtistIdTableCount( tableNum );
		// After this step retPointer has moved by 8 times the sum of all eight counts; counts that
		// sum to 33 from pointer 1000 end at 1264.
		retPointer += 8 * tableNum;

		// Sort4_TrackID
		tableNum = trackNum;
		_browsingExtTocInfo.setSort4TrackIdTablePointer( pointersToc[DapTocInfo.POINTER_GENRE_TRACK_ID2] );
		_browsingExtTocInfo.setSort4TrackIdTableSize( 2 );
		_browsingExtTocInfo.setSort4TrackIdTableCount( tableNum );

		// With no playlists the pointer is 0; otherwise the playlist headers are expected right
		// after the last sort table.
		if( numExPlaylist == 0 )
		{
			_browsingExtTocInfo.setExtensiblePlaylistPointer( 0 );
		}
		else
		{
			_browsingExtTocInfo.setExtensiblePlaylistPointer( retPointer );
		}

		_browsingExtTocInfo.setExtensiblePlaylistSize( EXTENSIBLE_PLAYLIST_HEADER.SIZE );
		// The extra one matches the movie playlist header that DapExPlaylistHeaderInfo adds after
		// the music headers.
		_browsingExtTocInfo.setExtensiblePlaylistCount( numExPlaylist + 1 );

		// The caller can use this end address as the start of whatever follows the sort tables.
		return retPointer;
	}
}
