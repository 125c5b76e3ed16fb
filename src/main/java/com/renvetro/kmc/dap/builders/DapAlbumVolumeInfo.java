/*
 * Builds the album volume table: build adds one ALBUM_VOLUME per album with average and peak both
 * set to 0. Serialize writes the entries in order, GetSize reports entry count times
 * ALBUM_VOLUME.SIZE, and both give 0 before build has run.
 */
package com.renvetro.kmc.dap.builders;

import com.renvetro.kmc.dap.primitives.ALBUM_VOLUME;
import com.renvetro.kmc.tools.ListBuilder;

import java.io.NotSerializableException;
import java.io.OutputStream;
import java.util.List;

/**
 * アルバムボリューム用の定義クラス
 * 
 */
public class DapAlbumVolumeInfo implements IDapSerializable
{
	// データセット
	private List<ALBUM_VOLUME> _albumVolumeList = null;

	/**
	 * IDapSerializableの実装
	 * 
	 * ALBUM_VOLUME_INFORMATION_TABLE
	 */
	@Override
	public int Serialize( OutputStream out ) throws NotSerializableException
	{
		int totalSize = 0;

		// Null only before build, since build always assigns a list, even an empty one.
		if( _albumVolumeList == null )
		{
			return totalSize;
		}

		for( IDapSerializable albumVolume : _albumVolumeList )
		{
			totalSize += albumVolume.Serialize( out );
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

		if( _albumVolumeList == null )
		{
			return totalSize;
		}

		// 1件4バイト
		totalSize += _albumVolumeList.size() * ALBUM_VOLUME.SIZE;

		return totalSize;
	}

	/**
	 * 各インデックスを参照して、保有する構造体の情報を構築します
	 * @param albumNum アルバム数
	 */
	public void build( int albumNum )
	{
		_albumVolumeList = ListBuilder.createList();

		// A zero or negative albumNum leaves an empty list, so GetSize and GetCount both return 0.
		for( int index = 0; index < albumNum; index++ )
		{
			ALBUM_VOLUME albumVolume = new ALBUM_VOLUME();

			// Every entry carries the same zero values, so only the number of albums affects the
			// output.
			albumVolume.setAverage( 0 );
			albumVolume.setPeak( 0 );

			_albumVolumeList.add( albumVolume );
		}
	}

	/**
	 * パラメータの個数を返します
	 * @return 個数
	 */
	public int GetCount()
	{
		// Equals the albumNum last passed to build when it was positive, or 0 otherwise.
		return ( _albumVolumeList == null ) ? 0 : _albumVolumeList.size();
	}
}
