/*
 * Builds the artist block: one NAME_INFO per artist, the artist name string table, and two track
 * id lists in different sort orders. build checks that every input is present and that all lists
 * are equal in length, derives the entries through a callback that reads artist names from the
 * sorted tracks, and keeps references to the table and the track lists. Serialize writes the
 * entries, then the table, then each track id. GetSize predicts that byte count, and both return 0
 * until build has run.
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
 * アーティストリスト用の定義クラス
 * 
 */
public class DapArtistInfo implements IDapSerializable
{
	// データセット
	private List<NAME_INFO> _nameInfoList = null;
	/**
	 * Kept so Serialize writes the same table that the NAME_INFO entries index into.
	 */
	private DapStringTable _artistNameTable = null;
	/**
	 * Holds the caller's two lists themselves, artist order first and artist track name order
	 * second.
	 */
	private List<List<Integer>> _sortedTrackIdList = null;

	/**
	 * IDapSerializableの実装
	 * 
	 * 1.ARTIST_INFORMATION_TABLE
	 * 2.STRING_TABLE
	 * 3.ARTIST_TRACKS
	 */
	@Override
	public int Serialize( OutputStream out ) throws NotSerializableException
	{
		int totalSize = 0;

		// All three fields are assigned together in build, so any null means there is nothing to
		// write.
		if( ( _nameInfoList == null ) || ( _artistNameTable == null ) || ( _sortedTrackIdList == null ) )
		{
			return totalSize;
		}


		for( IDapSerializable artistInfo : _nameInfoList )
		{
			totalSize += artistInfo.Serialize( out );
		}

		totalSize += _artistNameTable.Serialize( out );

		// Track ids from both lists are written back to back, first list first, with nothing
		// between them.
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
			// Stream failures on the track ids surface as the checked exception Serialize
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

		if( ( _nameInfoList == null ) || ( _artistNameTable == null ) || ( _sortedTrackIdList == null ) )
		{
			return totalSize;
		}

		// For example, 12 ids in each of the two lists give 24 ids, which add 48 bytes.
		int trackIdCount = 0;

		for( List<Integer> trackIdList : _sortedTrackIdList )
		{
			trackIdCount += trackIdList.size();
		}

		// 名前情報は1件16バイト、トラックIDは1件2バイト
		totalSize += _nameInfoList.size() * NAME_INFO.SIZE;
		totalSize += _artistNameTable.GetSize();
		totalSize += 2 * trackIdCount;

		return totalSize;
	}

	/**
	 * 各インデックスを参照して、保有する構造体の情報を構築します
	 * @param sortedTrackInfoList AlbumTitle順になっているDapTrackインデックス
	 * @param sortedArtistIdList Artist順になっているArtistId
	 * @param nameTable ArtistNameTable
	 * @param sortedArtist1TrackIdList Artist順になっているTrackID
	 * @param sortedArtist2TrackIdList ArtistTrackName順になっているTrackID
	 */
	public void build( List<DapTrack> sortedTrackInfoList,
						List<Integer> sortedArtistIdList,
						DapStringTable nameTable,
						List<Integer> sortedArtist1TrackIdList,
						List<Integer> sortedArtist2TrackIdList
	)
	{
		if(
			( sortedTrackInfoList == null ) ||
			( sortedArtistIdList == null ) ||
			( nameTable == null ) ||
			( sortedArtist1TrackIdList == null ) ||
			( sortedArtist2TrackIdList == null )
		)
		{
			throw new IllegalArgumentException();
		}

		// Each list is indexed by the same track position, so all sizes must match.
		final int sortedTrackInfoListSize = sortedTrackInfoList.size();
		final int sortedArtistIdListSize = sortedArtistIdList.size();
		final int sortedArtist1TrackIdListSize = sortedArtist1TrackIdList.size();
		final int sortedArtist2TrackIdListSize = sortedArtist2TrackIdList.size();

		// A mismatch throws before any field changes, so an earlier build stays usable.
		if(
			( sortedTrackInfoListSize != sortedArtistIdListSize ) ||
			( sortedArtistIdListSize != sortedArtist1TrackIdListSize ) ||
			( sortedArtist1TrackIdListSize != sortedArtist2TrackIdListSize )
		)
		{
			throw new IllegalArgumentException();
		}

		// The callback maps an index taken from sortedArtistIdList to the artist name of the track
		// at that position of sortedTrackInfoList.
		_nameInfoList = NAME_INFO.buildNameList( sortedArtistIdList, new IGetName()
		{
			@Override
			public String getName( int trackIndex )
			{
				return sortedTrackInfoList.get( trackIndex ).getArtistName();
			}
		}, nameTable );

		_artistNameTable = nameTable;

		// The order of the adds is the order in which Serialize writes the ids.
		_sortedTrackIdList = ListBuilder.createMultiList();
		_sortedTrackIdList.add( sortedArtist1TrackIdList );
		_sortedTrackIdList.add( sortedArtist2TrackIdList );
	}

	/**
	 * パラメータの個数を返します
	 * @return 個数
	 */
	public int GetCount()
	{
		// Counts artist entries, or 0 before build.
		return ( _nameInfoList == null ) ? 0 : _nameInfoList.size();
	}
}
