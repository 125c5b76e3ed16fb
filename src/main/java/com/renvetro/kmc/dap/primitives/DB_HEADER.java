/*
 * Holds the fixed 64-byte database header: a signature and version, a count and record size for
 * each record kind, two four-part application versions, four one-byte modes, two further sizes and
 * eight reserved bytes. Callers fill the fields through the setters, and Serialize writes them in
 * declaration order with SerializeUtilities. Any field left unset goes out as zero.
 */
package com.renvetro.kmc.dap.primitives;

import com.renvetro.kmc.dap.builders.IDapSerializable;
import com.renvetro.kmc.dap.tools.SerializeUtilities;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.OutputStream;

public class DB_HEADER implements IDapSerializable {
	/**
	 * With two-byte words and four-byte dwords the fields add up exactly to 64: 8 for signature
	 * and version, 24 for the twelve count and size words, 16 for the two version arrays, 4 single
	 * bytes, 4 for two more words and 8 reserved bytes.
	 */
	public static final int SIZE = 64;  // Must be 64 bytes.
	
	/**
	 * The flags are single bits, 1, 2, 4 and 8, so they can be OR-ed together; for example,
	 * CombineAlbumArt | HasMusicLinkInfo is 9.
	 */
	public static final short None = 0;
	public static final short CombineAlbumArt = (1 << 0);
	public static final short HasShortFileName = (1 << 1);
	public static final short AnalyzeMode_Victor = (1 << 2);
	public static final short HasMusicLinkInfo = (1 << 3);

	/**
	 * This is the magic signature.
	 */
	private long _signature;

	/**
	 * Written as a dword straight after the signature.
	 */
	private long _version;
	/**
	 * Count of Music track record (=number of TRACK_RECORD)
	 */
	private int _trackRecordCount;

	/**
	 * Size of track record.
	 */
	private int _trackRecordSize;

	/**
	 * Count of Genre record.
	 */
	private int _genreRecordCount;

	/**
	 * Size of genre record.
	 */
	private int _genreRecordSize;

	/**
	 * Count of Artist record.
	 */
	private int _artistRecordCount;

	/**
	 * Size of artist record.
	 */
	private int _artistRecordSize;

	/**
	 * Count of album record.
	 */
	private int _albumRecordCount;

	/**
	 * Size of album record.
	 */
	private int _albumRecordSize;

	/**
	 * Count of playlist record.
	 */
	private int _playlistRecordCount;

	/**
	 * Size of playlist record.
	 */
	private int _playlistRecordSize;

	/**
	 * Count of album art record.
	 */
	private int _albumArtRecordCount;
	
	/**
	 * Size of album art record.
	 */
	private int _albumArtRecordSize;

	/**
	 * Each of the four elements is written as a word, giving eight bytes per array.
	 */
	private int[] _applicationVersion1 = new int[4];

	private int[] _applicationVersion2 = new int[4];

	/**
	 * This field and the next three mode fields are written as single bytes, not words.
	 */
	private int _normalizeMode;
	
	private int _climaxMode;
	
	private int _dataTypeFlag1;

	private int _voiceIndexMode;
	
	/**
	 * Written as words after the four byte-sized modes.
	 */
	private int _trackRecord2Size;
	
	private int _playlistRecord2Size;

	/**
	 * Reserved, written as zero.
	 */
	private int[] _reserved = new int[] {
		0, 0, 0, 0, 0, 0, 0, 0
	};

	@Override
	public int Serialize(OutputStream writer) throws NotSerializableException {
		// Returns the byte total reported by the helpers. An IOException becomes
		// NotSerializableException.
		int ret = 0;
		try {
			ret += SerializeUtilities.serializeDword(writer, _signature);
			ret += SerializeUtilities.serializeDword(writer, _version);
			ret += SerializeUtilities.serializeWord(writer, _trackRecordCount);
			ret += SerializeUtilities.serializeWord(writer, _trackRecordSize);
			ret += SerializeUtilities.serializeWord(writer, _genreRecordCount);
			ret += SerializeUtilities.serializeWord(writer, _genreRecordSize);
			ret += SerializeUtilities.serializeWord(writer, _artistRecordCount);
			ret += SerializeUtilities.serializeWord(writer, _artistRecordSize);
			ret += SerializeUtilities.serializeWord(writer, _albumRecordCount);
			ret += SerializeUtilities.serializeWord(writer, _albumRecordSize);
			ret += SerializeUtilities.serializeWord(writer, _playlistRecordCount);
			ret += SerializeUtilities.serializeWord(writer, _playlistRecordSize);
			ret += SerializeUtilities.serializeWord(writer, _albumArtRecordCount);
			ret += SerializeUtilities.serializeWord(writer, _albumArtRecordSize);
			// serializeWords writes every element, and the arrays' fixed length of four keeps this
			// part at 16 bytes.
			ret += SerializeUtilities.serializeWords(writer, _applicationVersion1);
			ret += SerializeUtilities.serializeWords(writer, _applicationVersion2);
			ret += SerializeUtilities.serializeByte(writer, _normalizeMode);
			ret += SerializeUtilities.serializeByte(writer, _climaxMode);
			ret += SerializeUtilities.serializeByte(writer, _dataTypeFlag1);
			ret += SerializeUtilities.serializeByte(writer, _voiceIndexMode);
			ret += SerializeUtilities.serializeWord(writer, _trackRecord2Size);
			ret += SerializeUtilities.serializeWord(writer, _playlistRecord2Size);
			// Eight zero bytes fill the header out to 64.
			ret += SerializeUtilities.serializeBytes(writer, _reserved);
		} catch (IOException ex) {
			throw new NotSerializableException();
		}
		return ret;
	}

	@Override
	public int GetSize() {
		return SIZE;
	}

	/**
	 * The signature goes out first, as a dword.
	 */
	public void setSignature(long signature) {
		_signature = signature;
	}
	
	public void setVersion(long version) {
		_version = version;
	}
	
	public void setTrackRecordCount(int count) {
		_trackRecordCount = count;
	}
	
	public void setTrackRecordSize(int size) {
		_trackRecordSize = size;
	}
	
	public void setGenreRecordCount(int count) {
		_genreRecordCount = count;
	}
	
	public void setGenreRecordSize(int size) {
		_genreRecordSize = size;
	}
	public void setArtistRecordCount(int count) {
		_artistRecordCount = count;
	}
	
	public void setArtistRecordSize(int size) {
		_artistRecordSize = size;
	}

	public void setAlbumRecordCount(int count) {
		_albumRecordCount = count;
	}
	
	public void setAlbumRecordSize(int size) {
		_albumRecordSize = size;
	}
	
	public void setPlaylistRecordCount(int count) {
		_playlistRecordCount = count;
	}
	
	public void setPlaylistRecordSize(int size) {
		_playlistRecordSize = size;
	}

	public void setAlbumArtRecordCount(int count) {
		_albumArtRecordCount = count;
	}

	public void setAlbumArtRecordSize(int size) {
		_albumArtRecordSize = size;
	}
	
	/**
	 * Copies exactly four elements into the existing array, so later changes to the caller's array
	 * do not reach the header. An array shorter than four makes System.arraycopy throw
	 * IndexOutOfBoundsException, a null array throws NullPointerException, and extra elements are
	 * ignored.
	 */
	public void setApplicationVersion1(int[] ver) {
		System.arraycopy(ver, 0, _applicationVersion1, 0, _applicationVersion1.length);
	}
	
	/**
	 * Follows the same copy rule as setApplicationVersion1.
	 */
	public void setApplicationVersion2(int[] ver) {
		System.arraycopy(ver, 0, _applicationVersion2, 0, _applicationVersion2.length);		
	}
	
	public void setNormalizeMode(int value) {
		_normalizeMode = value;
	}
	
	public void setClimaxMode(int value) {
		_climaxMode = value;
	}
	
	public void setDataTypeFlag1(int value) {
		_dataTypeFlag1 = value;
	}

	public void setVoiceIndexMode(int value) {
		_voiceIndexMode = value;
	}
	
	public void setTrackRecord2Size(int value) {
		_trackRecord2Size = value;
	}
	
	public void setPlaylistRecord2Size(int value) {
		_playlistRecord2Size = value;
	}
}
