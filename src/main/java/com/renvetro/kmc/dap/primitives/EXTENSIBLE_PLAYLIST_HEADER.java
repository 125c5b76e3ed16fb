/*
 * Reads and writes one 32-byte playlist header: a type code, then where the playlist info entries,
 * the playlist names and the playlist track info entries start, with their sizes or counts.
 * Setters fill it before Serialize. Deserialize fills it from a file, and the getters hand back
 * the pointers and counts.
 */
package com.renvetro.kmc.dap.primitives;

import com.renvetro.kmc.dap.builders.IDapDeserializable;
import com.renvetro.kmc.dap.builders.IDapSerializable;
import com.renvetro.kmc.dap.tools.SerializeUtilities;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class EXTENSIBLE_PLAYLIST_HEADER implements IDapSerializable, IDapDeserializable {
	public EXTENSIBLE_PLAYLIST_HEADER() {

	}

	/**
	 * Layout written: type at 0, zero padding at 2, info pointer at 4, info size at 8, info count
	 * at 10, name pointer at 12, name total size at 16, track info pointer at 20, track info size
	 * at 24, track info count at 26, reserved zeros at 28, ending at 32, which is SIZE.
	 */
	@Override
	public int Serialize(final OutputStream o) throws NotSerializableException {
		int ret = 0;
		try {
			ret += SerializeUtilities.serializeWord(o, this._playlistInfoType);
			ret += SerializeUtilities.serializeBytes(o, new int[]{0,0});
			ret += SerializeUtilities.serializeDword(o, this._playlistInfoPointer);
			ret += SerializeUtilities.serializeWord(o, this._playlistInfoSize);
			ret += SerializeUtilities.serializeWord(o, this._playlistInfoCount);
			ret += SerializeUtilities.serializeDword(o, this._playlistNamePointer);
			ret += SerializeUtilities.serializeDword(o, this._playlistNameTotalSize);
			ret += SerializeUtilities.serializeDword(o, this._playlistTrackInfoPointer);
			ret += SerializeUtilities.serializeWord(o, this._playlistTrackInfoSize);
			ret += SerializeUtilities.serializeWord(o, this._playlistTrackInfoCount);
			ret += SerializeUtilities.serializeBytes(o, new int[]{0,0,0,0});
		} catch (final IOException e) {
			throw new NotSerializableException();
		}

		return ret;
	}

	/**
	 * Reads back the layout Serialize writes and returns SIZE as the span the header occupies.
	 */
	@Override
	public int Deserialize(final RandomAccessFile o, final int offset) throws NotSerializableException {
		int ret = 0;
		try {
			// Takes the type without an offset, so it comes from wherever the file pointer already
			// is. The caller must have the file at offset for this value to belong to this header.
			this._playlistInfoType = SerializeUtilities.getShort(o);
			// Seeks to offset + 4, past the type and its two padding bytes. Every later read
			// continues from where the previous one stopped.
			this._playlistInfoPointer = SerializeUtilities.getInt(o, offset + 4);

			this._playlistInfoSize = SerializeUtilities.getShort(o);
			this._playlistInfoCount = SerializeUtilities.getShort(o);
			this._playlistNamePointer = SerializeUtilities.getInt(o);
			this._playlistNameTotalSize = SerializeUtilities.getInt(o);
			this._playlistTrackInfoPointer = SerializeUtilities.getInt(o);
			this._playlistTrackInfoSize = SerializeUtilities.getShort(o);
			this._playlistTrackInfoCount = SerializeUtilities.getShort(o);
			// The four trailing reserved bytes are never read, yet SIZE is still returned, so a
			// caller that advances by the result skips them too.
			ret = SIZE;
		} catch (final IOException e) {
			throw new NotSerializableException();
		}

		return ret;
	}

	@Override
	public int GetSize() {
		return SIZE;
	}

	private int _playlistInfoType;
	private long _playlistInfoPointer;
	private int _playlistInfoSize;
	private int _playlistInfoCount;
	private long _playlistNamePointer;
	private long _playlistNameTotalSize;
	private long _playlistTrackInfoPointer;
	private int _playlistTrackInfoSize;
	private int _playlistTrackInfoCount;

	public void setPlaylistInfoType(final int playlistInfoType){
		this._playlistInfoType = playlistInfoType;
	}

	public void setPlaylistInfoPointer(final long playlistInfoPointer){
		this._playlistInfoPointer = playlistInfoPointer;
	}

	public void setPlaylistInfoSize(final int playlistInfoSize){
		this._playlistInfoSize = playlistInfoSize;
	}

	public void setPlaylistInfoCount(final int playlistInfoCount){
		this._playlistInfoCount = playlistInfoCount;
	}

	public void setPlaylistNamePointer(final long playlistNamePointer){
		this._playlistNamePointer = playlistNamePointer;
	}

	public void setPlaylistNameTotalSize(final long playlistNameTotalSize){
		this._playlistNameTotalSize = playlistNameTotalSize;
	}

	public void setPlaylistTrackInfoPointer(final long playlistTrackInfoPointer){
		this._playlistTrackInfoPointer = playlistTrackInfoPointer;
	}

	public void setPlaylistTrackInfoSize(final int playlistTrackInfoSize){
		this._playlistTrackInfoSize = playlistTrackInfoSize;
	}

	public void setPlaylistTrackInfoCount(final int playlistTrackInfoCount){
		this._playlistTrackInfoCount = playlistTrackInfoCount;
	}

	/**
	 * Playlist information type
	 */
	public int getPlaylistInfoType() { return this._playlistInfoType; }

	/**
	 * Known type codes. Neither Serialize nor Deserialize checks the type field against them.
	 */
	public static final int PLAYLIST_TYPE_JVC13_CATEGORY = 0x0001;
	public static final int PLAYLIST_TYPE_JVC4_CATEGORY = 0x0002;
	public static final int PLAYLIST_TYPE_JVC_CATEGORY_LINK = 0x0003;
	public static final int PLAYLIST_TYPE_MOVIE_PLAYLIST = 0x0101;

	public static int SIZE = 32;

	public long getPlaylistInfoPointer() { return this._playlistInfoPointer; }
	public int getPlaylistInfoSize() { return this._playlistInfoSize; }
	public int getPlaylistInfoCount() { return this._playlistInfoCount; }
	public long getPlaylistNamePointer() { return this._playlistNamePointer; }
	public long getPlaylistTrackInfoPointer() { return this._playlistTrackInfoPointer; }
	public int getPlaylistTrackInfoCount() { return this._playlistTrackInfoCount; }
}
