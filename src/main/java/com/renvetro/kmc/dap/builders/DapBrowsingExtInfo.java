/*
 * Builds the extended browsing tables, a list of BROWSING_EXT_INFO lists whose positions are named
 * by the SORT constants. build wires three callbacks that turn a track position into the
 * string-table index of its genre, artist or album name. It then asks
 * BROWSING_EXT_INFO.buildBrowsingExtList for lists over four basic id lists and appends them in a
 * fixed order. Serialize writes every list in position order as one flat run, GetSize multiplies
 * each list's length by BROWSING_EXT_INFO.SIZE, and GetCount reports a single list's length.
 * DapBrowsingExtTocInfo lays out its table pointers in this same order.
 */
package com.renvetro.kmc.dap.builders;

import com.renvetro.kmc.dap.DapTrack;
import com.renvetro.kmc.dap.primitives.BROWSING_EXT_INFO;
import com.renvetro.kmc.tools.ListBuilder;

import java.io.NotSerializableException;
import java.io.OutputStream;
import java.util.List;

/**
 * 拡張ブラウジング用の定義クラス
 * 
 */
public class DapBrowsingExtInfo implements IDapSerializable
{
	/**
	 * Positions in _browsingExtInfoLists, which are also the order the lists are written.
	 */
	public static final int SORT1_GENRE = 0;
	public static final int SORT1_ARTIST = 1;
	public static final int SORT1_ALBUM = 2;
	public static final int SORT2_GENRE = 3;
	public static final int SORT2_ALBUM = 4;
	public static final int SORT3_ARTIST = 5;
	public static final int SORT3_ALBUM = 6;
	public static final int SORT4_ARTIST = 7;
	/**
	 * Not a real position: there is no separate fourth genre list, and GetCount maps this value to
	 * SORT1_GENRE.
	 */
	public static final int SORT4_GENRE = -1;
	/**
	 * Number of stored lists, one for each non-negative SORT constant.
	 */
	public static final int NUM = 8;

	// データセット
	private List<List<BROWSING_EXT_INFO>> _browsingExtInfoLists = null;

	/**
	 * IDapSerializableの実装
	 * 
	 * BROWSING_EXTENDED_INFORMATION_TABLE
	 */
	@Override
	public int Serialize( OutputStream out ) throws NotSerializableException
	{
		int totalSize = 0;

		if( _browsingExtInfoLists == null )
		{
			return totalSize;
		}

		// Lists are written back to back with no count or separator, so a reader must learn each
		// length from the TOC.
		for( List<BROWSING_EXT_INFO> browsingExtInfoList : _browsingExtInfoLists )
		{
			for( IDapSerializable browsingExtInfo : browsingExtInfoList )
			{
				totalSize += browsingExtInfo.Serialize( out );
			}
		}

		return totalSize;
	}

	/**
	 * IDapSerializableの実装
	 * @see com.renvetro.kmc.dap.builders.IDapSerializable#GetSize()
	 */
	@Override
	public int GetSize()
	{
		int totalSize = 0;

		if( _browsingExtInfoLists == null )
		{
			return totalSize;
		}

		// 1件8バイト
		for( List<BROWSING_EXT_INFO> browsingExtInfoList : _browsingExtInfoLists )
		{
			// For example, eight lists of 5 entries each give 40 times BROWSING_EXT_INFO.SIZE.
			totalSize += ( browsingExtInfoList.size() * BROWSING_EXT_INFO.SIZE );
		}

		return totalSize;
	}

	/**
	 * 各インデックスを参照して、保有する構造体の情報を構築します
	 * @param sortedTrackInfoList AlbumTitle順になっているDapTrackインデックス
	 * @param genreBasicIdList GenreInfoリスト
	 * @param artistBasicIdList ArtistInfoリスト
	 * @param albumBasicIdList AlbumInfoリスト
	 * @param trackBasicIdList TrackInfoリスト
	 * @param stringTables StringTable配列
	 */
	public void build( final List<DapTrack> sortedTrackInfoList,
								List<Integer> genreBasicIdList,
								List<Integer> artistBasicIdList,
								List<Integer> albumBasicIdList,
								List<Integer> trackBasicIdList,
								final DapStringTable[] stringTables
	)
	{
		if(
			( sortedTrackInfoList == null ) ||
			( genreBasicIdList == null ) ||
			( artistBasicIdList == null ) ||
			( albumBasicIdList == null ) ||
			( trackBasicIdList == null ) ||
			( stringTables == null )
		)
		{
			throw new IllegalArgumentException();
		}

		// 構造体リストを構築
		_browsingExtInfoLists = ListBuilder.createMultiList();

		// stringTables[1]:ジャンル名, [2]:アーティスト名, [3]:アルバム名
		IGetNameId getGenreId = new IGetNameId()
		{
			// Callbacks read the string tables and tracks only when buildBrowsingExtList calls
			// them, not when they are created here.
			@Override
			public int getNameId( int trackIndex )
			{
				return stringTables[DapBuilder.STRING_TABLE_GENRE].GetIndex(
					sortedTrackInfoList.get( trackIndex ).getGenreName()
				);
			}
		};

		IGetNameId getArtistId = new IGetNameId()
		{
			@Override
			public int getNameId( int trackIndex )
			{
				return stringTables[DapBuilder.STRING_TABLE_ARTIST].GetIndex(
					sortedTrackInfoList.get( trackIndex ).getArtistName()
				);
			}
		};

		IGetNameId getAlbumId = new IGetNameId()
		{
			@Override
			public int getNameId( int trackIndex )
			{
				return stringTables[DapBuilder.STRING_TABLE_ALBUM].GetIndex(
					sortedTrackInfoList.get( trackIndex ).getAlbumName()
				);
			}
		};

		/*
		以下の順序で作成
		sort1GenreIdList,
		sort1ArtistIdList,
		sort1AlbumIdList,
		sort2GenreIdList,
		sort2AlbumIdList,
		sort3ArtistIdList,
		sort3AlbumIdList,
		sort4ArtistIdList
		*/

		// sort1GenreIdList, sort1ArtistIdList, sort1AlbumIdList
		_browsingExtInfoLists.addAll( BROWSING_EXT_INFO.buildBrowsingExtList( genreBasicIdList,
																			new IGetNameId[]
		{
			getGenreId, getArtistId, getAlbumId
		}
		) );

		// sort2GenreIdList,sort2AlbumIdList
		_browsingExtInfoLists.addAll( BROWSING_EXT_INFO.buildBrowsingExtList( artistBasicIdList,
																			new IGetNameId[]
		{
			getGenreId, getAlbumId
		}
		) );

		// sort3ArtistIdList, sort3AlbumIdList
		_browsingExtInfoLists.addAll( BROWSING_EXT_INFO.buildBrowsingExtList( albumBasicIdList,
																			new IGetNameId[]
		{
			getArtistId, getAlbumId
		}
		) );

		// sort4GenreIdListはsort1GenreIdListを共用するため、sort4ArtistIdListのみ追加
		List<List<BROWSING_EXT_INFO>> listBuf = BROWSING_EXT_INFO.buildBrowsingExtList( trackBasicIdList,
																						new IGetNameId[]
		{
			getGenreId, getArtistId
		}
		);
		// Of the two lists built from trackBasicIdList, only the artist one at index 1 is kept;
		// the genre one is dropped.
		_browsingExtInfoLists.add( listBuf.get( 1 ) );
	}

	/**
	 * パラメータの個数を返します
	 * @param type 拡張ブラウジングタイプ
	 * @return 個数
	 */
	public int GetCount( int type )
	{
		// Types of NUM or above, or any call before build, fall through and give 0.
		int retCount = 0;

		// SORT4_GENREはSORT1_GENREのリストを共用
		if( type == SORT4_GENRE )
		{
			type = SORT1_GENRE;
		}

		if( ( type < NUM ) && ( _browsingExtInfoLists != null ) && ( type < _browsingExtInfoLists.size() ) )
		{
			retCount = _browsingExtInfoLists.get( type ).size();
		}

		return retCount;
	}
}
