/*
 * Stores one track's fixed 64-byte record: four IDs linking it to genre, artist, album and album
 * art, three 32-bit values, five name strings and two volume words. Setters build the record for
 * Serialize, and Deserialize fills it from a file at a given offset, after which the getters
 * expose the names and IDs. Both directions share one layout, so the sequence in Serialize and the
 * offsets in Deserialize must change together.
 */
package com.renvetro.kmc.dap.primitives;

import com.renvetro.kmc.dap.builders.IDapDeserializable;
import com.renvetro.kmc.dap.builders.IDapSerializable;
import com.renvetro.kmc.dap.tools.SerializeUtilities;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class TRACK_INFO implements IDapSerializable, IDapDeserializable {

	/**
	 * Writes words at 0, 2, 4 and 6, dwords at 8, 12 and 16, the five strings eight bytes apart
	 * from 20 to 52, and the two volume words at 60 and 62, for 64 bytes in all.
	 */
	@Override
	public int Serialize(OutputStream o) throws NotSerializableException {
		int ret = 0;
		try {
			ret += SerializeUtilities.serializeWord(o, this._genreId);
			ret += SerializeUtilities.serializeWord(o, this._artistId);
			ret += SerializeUtilities.serializeWord(o, this._albumId);
			ret += SerializeUtilities.serializeWord(o, this._albumArtId);
			ret += SerializeUtilities.serializeDword(o, this._sabiStartTime);
			ret += SerializeUtilities.serializeDword(o, this._impressX);
			ret += SerializeUtilities.serializeDword(o, this._impressY);
			// Each DAPSTR takes eight bytes, matching the 8-byte steps in Deserialize. String
			// fields that were never set are still null when passed here.
			ret += SerializeUtilities.serializeDAPSTR(o, this._title);
			ret += SerializeUtilities.serializeDAPSTR(o, this._shortFolder);
			ret += SerializeUtilities.serializeDAPSTR(o, this._shortFile);
			ret += SerializeUtilities.serializeDAPSTR(o, this._folder);
			ret += SerializeUtilities.serializeDAPSTR(o, this._file);
			ret += SerializeUtilities.serializeWord(o, this._volumeAverage);
			ret += SerializeUtilities.serializeWord(o, this._volumePeak);
		} catch (IOException e) {
			throw new NotSerializableException();
		}

		return ret;
	}

	@Override
	public int GetSize() {
		return SIZE;
	}

	/**
	 * Every read names its own position relative to offset, so the result does not depend on where
	 * the file pointer was before the call. SIZE is returned as the span covered.
	 */
	@Override
	public int Deserialize(final RandomAccessFile o, final int offset)
			throws NotSerializableException {
		try {
			// With offset 128, for example, the title is read from 148 and the peak volume from
			// 190.
			this._genreId = SerializeUtilities.getShort(o, offset);
			this._artistId = SerializeUtilities.getShort(o, offset + 2);
			this._albumId = SerializeUtilities.getShort(o, offset + 4);
			this._albumArtId = SerializeUtilities.getShort(o, offset + 6);
			this._sabiStartTime = SerializeUtilities.getInt(o, offset + 8);
			this._impressX = SerializeUtilities.getInt(o, offset + 12);
			this._impressY = SerializeUtilities.getInt(o, offset + 16);
			this._title = SerializeUtilities.getDapStr(o, offset + 20);
			this._shortFolder = SerializeUtilities.getDapStr(o, offset + 28);
			this._shortFile = SerializeUtilities.getDapStr(o, offset + 36);
			this._folder = SerializeUtilities.getDapStr(o, offset + 44);
			this._file = SerializeUtilities.getDapStr(o, offset + 52);
			this._volumeAverage = SerializeUtilities.getShort(o, offset + 60);
			this._volumePeak = SerializeUtilities.getShort(o, offset + 62);
		} catch (IOException e) {
			throw new NotSerializableException();
		}

		return SIZE;
	}

	/**
	 * Genre identification ID
	 */
	private int _genreId;

	/**
	 * Artist identification ID
	 */
	private int _artistId;

	/**
	 * Album identification ID
	 */
	private int _albumId;

	/**
	 * Album art identification ID
	 */
	private int _albumArtId;

	/**
	 * The reproduction time of the Sabi start
	 */
	private long _sabiStartTime;

	/**
	 * Impression X coordinate
	 */
	private long _impressX;

	/**
	 * Impression Y coordinate
	 */
	private long _impressY;

	/**
	 * Song title
	 */
	private DAPSTR _title;

	/**
	 * Short directory name
	 */
	private DAPSTR _shortFolder;

	/**
	 * Short file names
	 */
	private DAPSTR _shortFile;

	/**
	 * Long directory name
	 */
	private DAPSTR _folder;

	/**
	 * Long file name
	 */
	private DAPSTR _file;

	/**
	 * Average volume
	 */
	private int _volumeAverage;

	/**
	 * Peak volume
	 */
	private int _volumePeak;

	public void setGenreId(int _genreId) {
		this._genreId = _genreId;
	}

	public void setArtistId(int _artistId) {
		this._artistId = _artistId;
	}

	public void setAlbumId(int _albumId) {
		this._albumId = _albumId;
	}

	public void setAlbumArtId(int _albumArtId) {
		this._albumArtId = _albumArtId;
	}

	public void setSabiStartTime(long _sabiStartTime) {
		this._sabiStartTime = _sabiStartTime;
	}

	public void setImpress(long impressX, long impressY) {
		this._impressX = impressX;
		this._impressY = impressY;
	}

	public void setTitle(DAPSTR _title) {
		this._title = _title;
	}

	public void setShortFolder(DAPSTR _shortFolder) {
		this._shortFolder = _shortFolder;
	}

	public void setShortFile(DAPSTR _shortFile) {
		this._shortFile = _shortFile;
	}

	public void setFolder(DAPSTR _folder) {
		this._folder = _folder;
	}

	public void setFile(DAPSTR _file) {
		this._file = _file;
	}

	public void setVolumeInfo(int _volumeAverage, int _volumePeak) {
		this._volumeAverage = _volumeAverage;
		this._volumePeak = _volumePeak;
	}

	public DAPSTR getTitle() { return this._title; }
	public DAPSTR getFolder() { return this._folder; }
	public DAPSTR getFile() { return this._file; }
	public int getGenreId() { return this._genreId; }
	public int getArtistId() { return this._artistId; }
	public int getAlbumId() { return this._albumId; }
	public int getAlbumArtId() { return this._albumArtId; }

	/**
	 * Ends where the last field ends: the peak volume word at offset + 62 runs to 64.
	 */
	public static final int SIZE = 64;
}
