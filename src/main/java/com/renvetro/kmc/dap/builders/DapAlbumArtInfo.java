/*
 * Builds the album art information table and writes it followed by its path string table. build
 * must run first: it creates one placeholder entry and then one entry per AlbumArtInfo in list
 * order, and keeps the given path table for output. Serialize writes every entry and then the path
 * table, while GetSize predicts the same total from the entry count times ALBUM_ART_INFO.SIZE plus
 * the table size. Both return 0 until build has run.
 */
package com.renvetro.kmc.dap.builders;

import com.renvetro.kmc.dap.AlbumArtInfo;
import com.renvetro.kmc.dap.primitives.ALBUM_ART_INFO;
import com.renvetro.kmc.tools.ListBuilder;

import java.io.NotSerializableException;
import java.io.OutputStream;
import java.util.List;

/**
 * アルバムアートデータを構成する
 * 
 */
public class DapAlbumArtInfo implements IDapSerializable
{
	// データセット
	private List<ALBUM_ART_INFO> _artInfoList = null;
	/**
	 * Set only at the end of build, so a non-null value means the entry list is complete.
	 */
	private DapStringTable _artPathTable = null;

	/**
	 * IDapSerializableの実装
	 * 
	 * ALBUM_ART_INFORMATION_TABLE
	 */
	@Override
	public int Serialize( OutputStream out ) throws NotSerializableException
	{
		int totalSize = 0;

		// Nothing is written before build, so callers see a size of 0 rather than an exception.
		if( ( _artInfoList == null ) || ( _artPathTable == null ) )
		{
			return totalSize;
		}

		// アートワーク情報テーブル
		for( IDapSerializable artInfo : _artInfoList )
		{
			totalSize += artInfo.Serialize( out );
		}

		// アートワークパステーブル
		totalSize += _artPathTable.Serialize( out );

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

		if( ( _artInfoList == null ) || ( _artPathTable == null ) )
		{
			return totalSize;
		}

		// アートワーク情報テーブル (1件20バイト)
		totalSize += _artInfoList.size() * ALBUM_ART_INFO.SIZE;

		// アートワークパステーブル
		totalSize += _artPathTable.GetSize();

		return totalSize;
	}

	/**
	 * 各インデックスを参照して、保有する構造体の情報を構築します
	 * @param albumArtList AlbumArtInfoリスト
	 * @param pathTable アートワークパステーブル
	 */
	public void build( List<AlbumArtInfo> albumArtList, DapStringTable pathTable )
	{
		if( ( albumArtList == null ) || ( pathTable == null ) )
		{
			throw new IllegalArgumentException();
		}


		// Each call starts a new list, so calling build again replaces earlier entries instead of
		// appending to them.
		_artInfoList = ListBuilder.createList();

		// 0番目はダミーデータ
		ALBUM_ART_INFO dummyAlbumArtInfo = new ALBUM_ART_INFO();

		dummyAlbumArtInfo.setDataOffset( 0 );
		// The placeholder takes whatever index the path table gives for the empty name, with both
		// dimensions set to 65535.
		dummyAlbumArtInfo.setFilePath(pathTable.GetDapString(""));
		dummyAlbumArtInfo.setFileSize( 0 );
		dummyAlbumArtInfo.setSize(
										65535,
										65535
		);

		_artInfoList.add( dummyAlbumArtInfo );

		for( AlbumArtInfo albumArtInfo : albumArtList )
		{
			ALBUM_ART_INFO artInfo = new ALBUM_ART_INFO();

			artInfo.setSize( albumArtInfo.getWidth(), albumArtInfo.getHeight() );
			// The size from AlbumArtInfo is narrowed to int before it is stored in the entry.
			artInfo.setFileSize( (int)albumArtInfo.getSize() );
			// The stored path is the table lookup of the file name ALBUM_ART_INFO derives from the
			// directory id and art id.
			artInfo.setFilePath(pathTable.GetDapString(ALBUM_ART_INFO.getPathName(albumArtInfo.getDirId(), albumArtInfo.getId())));
			artInfo.setDataOffset( 0 );

			_artInfoList.add( artInfo );
		}

		_artPathTable = pathTable;
	}

	/**
	 * パラメータの個数を返します
	 * @return 個数
	 */
	public int GetCount()
	{
		// The count includes the placeholder, so three AlbumArtInfo items give 4.
		return ( _artInfoList == null ) ? 0 : _artInfoList.size();
	}
}
