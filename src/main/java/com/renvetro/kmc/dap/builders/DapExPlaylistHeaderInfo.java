/*
 * Builds the extensible playlist header table, one EXTENSIBLE_PLAYLIST_HEADER per music playlist
 * plus one for the movie playlists. build places the headers at the given pointer and computes
 * where each playlist's data goes after them. addHeader lays out three areas in a row for each
 * playlist: the info records, the names and the track records. It then returns the address where
 * the next playlist's data begins. Serialize writes the headers in order, and GetSize multiplies
 * their count by the header size.
 */
package com.renvetro.kmc.dap.builders;

import com.renvetro.kmc.dap.primitives.EXTENSIBLE_PLAYLIST_HEADER;
import com.renvetro.kmc.tools.ListBuilder;

import java.io.NotSerializableException;
import java.io.OutputStream;
import java.util.List;

/**
 * 拡張プレイリストヘッダ用の定義クラス
 * 
 */
public class DapExPlaylistHeaderInfo implements IDapSerializable
{
	/**
	 * Stays empty when build got no music playlists, so nothing is written and GetSize is 0.
	 */
	private List<EXTENSIBLE_PLAYLIST_HEADER> _exPlaylistHeaders = null;

	/**
	 * IDapSerializableの実装
	 * 
	 * EXTENSIBLE_PLAYLIST_HEADER
	 */
	@Override
	public int Serialize( OutputStream out ) throws NotSerializableException
	{
		int totalSize = 0;

		if( _exPlaylistHeaders == null )
		{
			return totalSize;
		}

		for( IDapSerializable header : _exPlaylistHeaders )
		{
			totalSize += header.Serialize( out );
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

		if( _exPlaylistHeaders == null )
		{
			return totalSize;
		}

		totalSize += ( EXTENSIBLE_PLAYLIST_HEADER.SIZE * _exPlaylistHeaders.size() );

		return totalSize;
	}

	/**
	 * 各インデックス予約データを参照して、保有する構造体の情報を構築します
	 * @param exPlaylists ExPlaylistInfoリスト
	 * @param exVideoPlaylists ExVideoPlaylistInfo
	 * @param pointer 拡張プレイリストヘッダの先頭ポインタ
	 */
	public void build( List<DapExPlaylistInfo> exPlaylists,
						DapExVideoPlaylistInfo exVideoPlaylists,
						long pointer
	)
	{
		if(
			( exPlaylists == null ) ||
			( exVideoPlaylists == null )
		)
		{
			throw new IllegalArgumentException();
		}

		// 音楽プレイリストのTYPE
		final int TYPES[] =
		{
			EXTENSIBLE_PLAYLIST_HEADER.PLAYLIST_TYPE_JVC13_CATEGORY,
			EXTENSIBLE_PLAYLIST_HEADER.PLAYLIST_TYPE_JVC4_CATEGORY,
			EXTENSIBLE_PLAYLIST_HEADER.PLAYLIST_TYPE_JVC_CATEGORY_LINK
		};


		// After the guard below, this is where the first playlist's data starts, skipping every
		// header including the movie one.
		long trackInfoPointer = 0;

		// 音楽プレイリスト数+動画プレイリストの
		// 拡張プレイリストヘッダ数をサイズに乗算する
		int exPlaylistHeaderSize = EXTENSIBLE_PLAYLIST_HEADER.SIZE;

		_exPlaylistHeaders = ListBuilder.createList();

		// With no music playlists the movie header is skipped as well, even if exVideoPlaylists
		// holds entries.
		if( !exPlaylists.isEmpty() )
		{
			// n music playlists need n + 1 headers; with pointer 5000 and two playlists, data
			// starts at 5000 + 3 × EXTENSIBLE_PLAYLIST_HEADER.SIZE.
			trackInfoPointer = pointer + ( exPlaylistHeaderSize * ( exPlaylists.size() + 1 ) );

			// exPlaylists may hold at most three entries, since TYPES supplies one type per index.
			for( int index = 0; index < exPlaylists.size(); index++ )
			{
				DapExPlaylistInfo exPlaylist = exPlaylists.get( index );

				// Each call returns the start of the next playlist's data, so the playlists are
				// laid out one after another in list order.
				trackInfoPointer = addHeader( TYPES[index],
											trackInfoPointer,
											exPlaylist.getPlaylistInfoCount(),
											exPlaylist.getPlaylistNameSize(),
											exPlaylist.getPlaylistTrackCount(),
											2,
											exPlaylist.getPlaylistTrackSize()
				);
			}

			// 動画プレイリスト
			addHeader( EXTENSIBLE_PLAYLIST_HEADER.PLAYLIST_TYPE_MOVIE_PLAYLIST,
										trackInfoPointer,
										exVideoPlaylists.getPlaylistCount(),
										exVideoPlaylists.getPlaylistNameSize(),
										exVideoPlaylists.getPlaylistTrackCount(),
										20,
										exVideoPlaylists.getPlaylistTrackSize()
			);
		}
	}

	/**
	 * 構築したプレイリスト情報を追加します
	 * @param type プレイリストタイプ
	 * @param infoPointer プレイリスト情報ポインタ
	 * @param infoCount プレイリスト情報数
	 * @param nameSize プレイリスト名サイズ
	 * @param trackCount 楽曲数
	 * @param trackInfoSize 楽曲情報1件のサイズ
	 * @param trackTotalSize 楽曲リストサイズ
	 * @return 次回のプレイリスト情報ポインタ
	 */
	private long addHeader( int type, long infoPointer, int infoCount, long nameSize, int trackCount, int trackInfoSize,
								long trackTotalSize
	)
	{
		// For example, infoPointer 2000, infoCount 3, nameSize 50 and trackTotalSize 120 put the
		// names at 2048, the tracks at 2098, and return 2218.
		EXTENSIBLE_PLAYLIST_HEADER header = new EXTENSIBLE_PLAYLIST_HEADER();

		// プレイリスト情報は1件16バイト
		header.setPlaylistInfoType( type );
		header.setPlaylistInfoPointer( infoPointer ); // 自分のポインタ
		header.setPlaylistInfoSize( 16 );
		header.setPlaylistInfoCount( infoCount );

		// The names follow the 16-byte info records directly.
		long namePointer = infoPointer + ( 16 * infoCount );

		header.setPlaylistNamePointer( namePointer );
		header.setPlaylistNameTotalSize( nameSize );

		// The track records follow the names, with no padding between them.
		long trackInfoPointer = namePointer + nameSize;

		header.setPlaylistTrackInfoPointer( trackInfoPointer );
		header.setPlaylistTrackInfoCount( trackCount );
		header.setPlaylistTrackInfoSize( trackInfoSize );

		// Headers are added in call order, which is the order Serialize writes them.
		_exPlaylistHeaders.add( header );

		// 次のプレイリスト情報ポインタを返す
		return trackInfoPointer + trackTotalSize;
	}
}
