/*
 * Holds the positions of the database's sections as 31 dword fields and writes them out as one
 * fixed-size table. Callers fill each position through its setter, then call Serialize, which
 * writes the fields in a fixed sequence, ends with the reserved block, and returns the byte count
 * the helpers report. Any position that was never set is written as zero, the Java default for a
 * long. GetSize measures nothing and returns the constant SIZE, so the write sequence and SIZE
 * must change together.
 */
package com.renvetro.kmc.dap.primitives;

import com.renvetro.kmc.dap.builders.IDapSerializable;
import com.renvetro.kmc.dap.tools.SerializeUtilities;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.OutputStream;

public class DB_TOC implements IDapSerializable {

	/**
	 * The sequence of calls below is the on-disk layout. Each value lands right after the previous
	 * one, so moving, adding or dropping a line shifts every later entry. The result is the sum of
	 * what each helper reports writing, which a caller can compare against GetSize.
	 */
	@Override
	public int Serialize(OutputStream o) throws NotSerializableException {
		int ret = 0;
		try {
			ret += SerializeUtilities.serializeDword(o, this._trackInfoPointer);
			ret += SerializeUtilities.serializeDword(o, this._trackTitlePointer);
			ret += SerializeUtilities.serializeDword(o, this._shortFolderPathPointer);
			ret += SerializeUtilities.serializeDword(o, this._shortFileNamePointer);
			ret += SerializeUtilities.serializeDword(o, this._longFolderPathPointer);
			ret += SerializeUtilities.serializeDword(o, this._longFileNamePointer);
			ret += SerializeUtilities.serializeDword(o, this._trackSortAlphabetPointer);
			ret += SerializeUtilities.serializeDword(o, this._genreInfoPointer);
			ret += SerializeUtilities.serializeDword(o, this._genreTitlePointer);
			ret += SerializeUtilities.serializeDword(o, this._genreTrackIdPointer);
			ret += SerializeUtilities.serializeDword(o, this._genreTrackId2Pointer);
			ret += SerializeUtilities.serializeDword(o, this._artistInfoPointer);
			ret += SerializeUtilities.serializeDword(o, this._artistTitlePointer);
			ret += SerializeUtilities.serializeDword(o, this._artistTrackIdPointer);
			ret += SerializeUtilities.serializeDword(o, this._artistTrackId2Pointer);

			ret += SerializeUtilities.serializeDword(o, this._albumInfoPointer);
			ret += SerializeUtilities.serializeDword(o, this._albumTitlePointer);
			ret += SerializeUtilities.serializeDword(o, this._albumTrackIdPointer);
			ret += SerializeUtilities.serializeDword(o, this._albumTrackId2Pointer);
			ret += SerializeUtilities.serializeDword(o, this._albumTrackId3Pointer);
			ret += SerializeUtilities.serializeDword(o, this._playlistInfoPointer);
			ret += SerializeUtilities.serializeDword(o, this._playlistTitlePointer);
			ret += SerializeUtilities.serializeDword(o, this._playlistTrackIdPointer);
			
			ret += SerializeUtilities.serializeDword(o, this._albumArtInfoPointer);
			ret += SerializeUtilities.serializeDword(o, this._albumArtPathPointer);
			ret += SerializeUtilities.serializeDword(o, this._albumVolumePointer);
			
			ret += SerializeUtilities.serializeDword(o, this._trackInfoPointer2);
			ret += SerializeUtilities.serializeDword(o, this._extendBrowsToc);
			ret += SerializeUtilities.serializeDword(o, this._voiceIndexTocPointer);
			
			ret += SerializeUtilities.serializeDword(o, this._playlistInfoPointer2);
			
			ret += SerializeUtilities.serializeDword(o, this._crossfadePathPointer);
			
			// Closes the table with the four zero entries of _reserved, after 31 dwords that take
			// 124 bytes at four bytes each.
			ret += SerializeUtilities.serializeBytes(o, this._reserved);
		} catch (IOException e) {
			// An IOException from the stream becomes the interface's NotSerializableException.
			// Bytes written before the failure are already in the stream, so the output is then a
			// partial table.
			throw new NotSerializableException();
		}

		return ret;
	}

	/**
	 * Returns the fixed constant rather than the count from Serialize, so it gives the same answer
	 * whether or not anything has been written.
	 */
	@Override
	public int GetSize() {
		return SIZE;
	}
	
	/**
	 * Positions are held as long, which is wide enough for any unsigned 32-bit value, and
	 * Serialize writes each one as a single dword.
	 */
	private long _trackInfoPointer;
	private long _trackTitlePointer;
	private long _shortFolderPathPointer;
	private long _shortFileNamePointer;
	private long _longFolderPathPointer;
	private long _longFileNamePointer;
	private long _trackSortAlphabetPointer;
	private long _genreInfoPointer;
	private long _genreTitlePointer;
	private long _genreTrackIdPointer;
	private long _genreTrackId2Pointer;
	private long _artistInfoPointer;
	private long _artistTitlePointer;
	private long _artistTrackIdPointer;
	private long _artistTrackId2Pointer;
	private long _albumInfoPointer;
	private long _albumTitlePointer;
	private long _albumTrackIdPointer;
	private long _albumTrackId2Pointer;
	private long _albumTrackId3Pointer;
	private long _playlistInfoPointer;
	private long _playlistTitlePointer;
	private long _playlistTrackIdPointer;

	private long _albumArtInfoPointer;
	private long _albumArtPathPointer;
	private long _albumVolumePointer;

	private long _trackInfoPointer2;
	private long _extendBrowsToc;
	private long _voiceIndexTocPointer;

	private long _playlistInfoPointer2;

	private long _crossfadePathPointer;

	/**
	 * Per-instance array of four zeros written after the last position; nothing in the class
	 * changes it.
	 */
	private int[] _reserved = {0,0,0,0};

	/**
	 * 128 bytes: the 31 dwords take 124, which leaves four for the reserved block.
	 */
	public static final int SIZE = 128;

	/**
	 * Setters only store the value. Nothing is written until Serialize, and the last value set
	 * before that call is the one written.
	 */
	public void setTrackInfoPointer(long _trackInfoPointer) {
		this._trackInfoPointer = _trackInfoPointer;
	}

	public void setTrackTitlePointer(long _trackTitlePointer) {
		this._trackTitlePointer = _trackTitlePointer;
	}

	public void setShortFolderPathPointer(long _shortFolderPathPointer) {
		this._shortFolderPathPointer = _shortFolderPathPointer;
	}

	public void setShortFileNamePointer(long _shortFileNamePointer) {
		this._shortFileNamePointer = _shortFileNamePointer;
	}

	public void setLongFolderPathPointer(long _longFolderPathPointer) {
		this._longFolderPathPointer = _longFolderPathPointer;
	}

	public void setLongFileNamePointer(long _longFileNamePointer) {
		this._longFileNamePointer = _longFileNamePointer;
	}

	public void setTrackSortAlphabetPointer(long _trackSortAlphabetPointer) {
		this._trackSortAlphabetPointer = _trackSortAlphabetPointer;
	}

	public void setGenreInfoPointer(long _genreInfoPointer) {
		this._genreInfoPointer = _genreInfoPointer;
	}

	public void setGenreTitlePointer(long _genreTitlePointer) {
		this._genreTitlePointer = _genreTitlePointer;
	}

	public void setGenreTrackIdPointer(long _genreTrackIdPointer) {
		this._genreTrackIdPointer = _genreTrackIdPointer;
	}

	public void setGenreTrackId2Pointer(long _genreTrackId2Pointer) {
		this._genreTrackId2Pointer = _genreTrackId2Pointer;
	}

	public void setArtistInfoPointer(long _artistInfoPointer) {
		this._artistInfoPointer = _artistInfoPointer;
	}

	public void setArtistTitlePointer(long _artistTitlePointer) {
		this._artistTitlePointer = _artistTitlePointer;
	}

	public void setArtistTrackIdPointer(long _artistTrackIdPointer) {
		this._artistTrackIdPointer = _artistTrackIdPointer;
	}

	public void setArtistTrackId2Pointer(long _artistTrackId2Pointer) {
		this._artistTrackId2Pointer = _artistTrackId2Pointer;
	}

	public void setAlbumInfoPointer(long _albumInfoPointer) {
		this._albumInfoPointer = _albumInfoPointer;
	}

	public void setAlbumTitlePointer(long _albumTitlePointer) {
		this._albumTitlePointer = _albumTitlePointer;
	}

	public void setAlbumTrackIdPointer(long _albumTrackIdPointer) {
		this._albumTrackIdPointer = _albumTrackIdPointer;
	}

	public void setAlbumTrackId2Pointer(long _albumTrackId2Pointer) {
		this._albumTrackId2Pointer = _albumTrackId2Pointer;
	}

	public void setAlbumTrackId3Pointer(long _albumTrackId3Pointer) {
		this._albumTrackId3Pointer = _albumTrackId3Pointer;
	}

	public void setPlaylistInfoPointer(long _playlistInfoPointer) {
		this._playlistInfoPointer = _playlistInfoPointer;
	}

	public void setPlaylistTitlePointer(long _playlistTitlePointer) {
		this._playlistTitlePointer = _playlistTitlePointer;
	}

	public void setPlaylistTrackIdPointer(long _playlistTrackIdPointer) {
		this._playlistTrackIdPointer = _playlistTrackIdPointer;
	}

	public void setAlbumArtInfoPointer(long _albumArtInfoPointer) {
		this._albumArtInfoPointer = _albumArtInfoPointer;
	}

	public void setAlbumArtPathPointer(long _albumArtPathPointer) {
		this._albumArtPathPointer = _albumArtPathPointer;
	}

	public void setAlbumVolumePointer(long _albumVolumePointer) {
		this._albumVolumePointer = _albumVolumePointer;
	}

	public void setTrackInfoPointer2(long _trackInfoPointer2) {
		this._trackInfoPointer2 = _trackInfoPointer2;
	}

	public void setExtendBrowsToc(long _extendBrowsToc) {
		this._extendBrowsToc = _extendBrowsToc;
	}

	public void setVoiceIndexTocPointer(long _voiceIndexTocPointer) {
		this._voiceIndexTocPointer = _voiceIndexTocPointer;
	}

	public void setPlaylistInfoPointer2(long _playlistInfoPointer2) {
		this._playlistInfoPointer2 = _playlistInfoPointer2;
	}

	public void setCrossfadePathPointer(long _crossfadePathPointer) {
		this._crossfadePathPointer = _crossfadePathPointer;
	}

}
