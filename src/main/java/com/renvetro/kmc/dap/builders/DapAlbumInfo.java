/*
 * Builds the album block: one NAME_INFO per album, the album name string table, and three track id
 * lists in different sort orders. build checks that all inputs are present and equal in length,
 * derives the NAME_INFO entries through a callback that reads album names from the sorted tracks,
 * and keeps references to the name table and the three track lists. Serialize then writes the
 * entries, the table and every track id in that fixed order. GetSize predicts that byte count
 * without writing, and both return 0 until build has run.
 */
package com.renvetro.kmc.dap.builders;

import com.renvetro.kmc.dap.DapTrack;
import com.renvetro.kmc.dap.primitives.NAME_INFO;
import com.renvetro.kmc.dap.tools.SerializeUtilities;
import com.renvetro.kmc.tools.ListBuilder;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.OutputStream;
import java.util.List;

/**
 * アルバムデータを構成する
 */
public class DapAlbumInfo implements IDapSerializable
{
	/**
	 * One entry per album id, produced by NAME_INFO.buildNameList.
	 */
	private List<NAME_INFO> _nameInfoList = null;
	private DapStringTable _albumNameTable = null;
	/**
	 * Holds the caller's three lists themselves, in the order album, album track name, album
	 * artist track name, so later changes to them show up in the output.
	 */
	private List<List<Integer>> _sortedTrackIdList = null;

	/**
	 * IDapSerializableの実装
	 *
     * 1.ALBUM_INFORMATION_TABLE
	 * 2.STRING_TABLE
	 * 3.ALBUM_TRACKS
	 */
	@Override
	public int Serialize( OutputStream out ) throws NotSerializableException
	{
		int totalSize = 0;

		// All three fields are set together by build, so any null means build has not run.
		if( ( _nameInfoList == null ) || ( _albumNameTable == null ) || ( _sortedTrackIdList == null ) )
		{
			return totalSize;
		}


		for( IDapSerializable albumInfo : _nameInfoList )
		{
			totalSize += albumInfo.Serialize( out );
		}

		totalSize += _albumNameTable.Serialize( out );

		// Track ids are written as a flat run with no separators: every id of the first list, then
		// the second, then the third.
		try
		{
			for( List<Integer> trackIdList : _sortedTrackIdList )
			{
				for( Integer trackId : trackIdList )
				{
					totalSize += SerializeUtilities.serializeWord( out, trackId );
				}
			}
		}
		catch( IOException ioe )
		{
			// Write failures on the track ids are rethrown as the one checked exception Serialize
			// declares.
			throw new NotSerializableException();
		}

		return totalSize;
	}

	/**
	 * IDapSerializableの実装
	 */
	@Override
	public int GetSize()
	{
		int totalSize = 0;

		if( ( _nameInfoList == null ) || ( _albumNameTable == null ) || ( _sortedTrackIdList == null ) )
		{
			return totalSize;
		}

		// Sums the ids over all three lists, for example 10 ids in each list give 30.
		int trackIdCount = 0;

		for( List<Integer> trackIdList : _sortedTrackIdList )
		{
			trackIdCount += trackIdList.size();
		}

		// 名前情報は1件16バイト、トラックIDは1件2バイト
		totalSize += _nameInfoList.size() * NAME_INFO.SIZE;
		totalSize += _albumNameTable.GetSize();
		// Continuing the example, the 30 ids add 60 bytes on top of the entries and the table.
		totalSize += 2 * trackIdCount;

		return totalSize;
	}

	/**
	 * 各インデックスを参照して、保有する構造体の情報を構築します
	 * @param sortedTrackInfoList AlbumTitle順になっているDapTrackインデックス
	 * @param sortedAlbumIdList AlbumTitle順になっているAlbumId
	 * @param nameTable AlbumNameTable
	 * @param sortedAlbum1TrackIdList Album順になっているTrackID
	 * @param sortedAlbum2TrackIdList AlbumTrackName順になっているTrackID
	 * @param sortedAlbum3TrackIdList AlbumArtistTrackName順になっているTrackID
	 */
	public void build( List<DapTrack> sortedTrackInfoList,
						List<Integer> sortedAlbumIdList,
						DapStringTable nameTable,
						List<Integer> sortedAlbum1TrackIdList,
						List<Integer> sortedAlbum2TrackIdList,
						List<Integer> sortedAlbum3TrackIdList
	)
	{
		if(
			( sortedTrackInfoList == null ) ||
			( sortedAlbumIdList == null ) ||
			( nameTable == null ) ||
			( sortedAlbum1TrackIdList == null ) ||
			( sortedAlbum2TrackIdList == null ) ||
			( sortedAlbum3TrackIdList == null )
		)
		{
			throw new IllegalArgumentException();
		}

		// Every list is indexed by the same track position, so a length mismatch would pair ids
		// with the wrong tracks.
		final int sortedTrackInfoListSize = sortedTrackInfoList.size();
		final int sortedAlbumIdListSize = sortedAlbumIdList.size();
		final int sortedAlbum1TrackIdListSize = sortedAlbum1TrackIdList.size();
		final int sortedAlbum2TrackIdListSize = sortedAlbum2TrackIdList.size();
		final int sortedAlbum3TrackIdListSize = sortedAlbum3TrackIdList.size();

		// Any two sizes that differ make build fail before any field changes, which leaves an
		// earlier build intact.
		if(
			( sortedTrackInfoListSize != sortedAlbumIdListSize ) ||
			( sortedAlbumIdListSize != sortedAlbum1TrackIdListSize ) ||
			( sortedAlbum1TrackIdListSize != sortedAlbum2TrackIdListSize ) ||
			( sortedAlbum2TrackIdListSize != sortedAlbum3TrackIdListSize )
		)
		{
			throw new IllegalArgumentException();
		}

		// The callback turns an index taken from sortedAlbumIdList into the album name of the
		// track at that position of sortedTrackInfoList.
		_nameInfoList = NAME_INFO.buildNameList( sortedAlbumIdList, new IGetName()
		{
			@Override
			public String getName( int trackIndex )
			{
				return sortedTrackInfoList.get( trackIndex ).getAlbumName();
			}
		}, nameTable );

		// Kept so Serialize can write the same table whose indexes the NAME_INFO entries were
		// built against.
		_albumNameTable = nameTable;

		// The order of the adds below is the order the track ids are written.
		_sortedTrackIdList = ListBuilder.createMultiList();
		_sortedTrackIdList.add( sortedAlbum1TrackIdList );
		_sortedTrackIdList.add( sortedAlbum2TrackIdList );
		_sortedTrackIdList.add( sortedAlbum3TrackIdList );
	}

	/**
	 * パラメータの個数を返します
	 * @return 個数
	 */
	public int GetCount()
	{
		// Counts NAME_INFO entries, or 0 before build.
		return ( _nameInfoList == null ) ? 0 : _nameInfoList.size();
	}
}
