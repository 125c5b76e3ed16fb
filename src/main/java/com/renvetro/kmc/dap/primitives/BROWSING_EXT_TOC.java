/*
 * Builds a fixed table of contents of fourteen slots, each holding a pointer, a size and a count,
 * for the sort-order id tables and the extensible playlist. The constructor fills every slot with
 * a zeroed item. Each setter fills one field of one slot, chosen by its index constant. Serialize
 * writes a short header and then the slots in index order. Slots that are never set are written as
 * zeros, so the setters may be called in any order before Serialize.
 */
package com.renvetro.kmc.dap.primitives;

import com.renvetro.kmc.dap.builders.IDapSerializable;
import com.renvetro.kmc.dap.tools.SerializeUtilities;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.OutputStream;

public class BROWSING_EXT_TOC implements IDapSerializable {
	/**
	 * With two-byte words and four-byte dwords, the two header words and the fourteen eight-byte
	 * slots give 4 + 112 = 116. SIZE must therefore change if ITEM_NUM or a slot's layout does.
	 */
	public static final int SIZE = 116;
	
	/**
	 * One slot. Pointer is written as a dword and Size and Count as words, and all three start at
	 * zero.
	 */
	private class BROWSING_EXT_TOC_ITEM {
		public long Pointer;
		public int Size;
		public int Count;
	}

	/**
	 * Indexed by the ITEM_ constants 0 to 13. Its length, set from ITEM_NUM, decides how many
	 * slots Serialize writes.
	 */
	private BROWSING_EXT_TOC_ITEM[] _items;
	
	@Override
	public int Serialize(OutputStream writer) throws NotSerializableException {
		int amt = 0;
		
		try {
			// The first word is the table's own SIZE and the second is always zero; both come
			// ahead of the slots.
			amt += SerializeUtilities.serializeWord(writer, SIZE);
			amt += SerializeUtilities.serializeWord(writer, 0);
			
			// Slots go out in array order, so each ITEM_ constant's value is its position in the
			// output.
			for (BROWSING_EXT_TOC_ITEM item : _items) {
				amt += SerializeUtilities.serializeDword(writer, item.Pointer);
				amt += SerializeUtilities.serializeWord(writer, item.Size);
				amt += SerializeUtilities.serializeWord(writer, item.Count);
			}
		}
		catch (IOException e) {
			throw new NotSerializableException();
		}
		
		return amt;
	}

	@Override
	public int GetSize() {
		return SIZE;
	}
	
	/**
	 * Every slot is created here, so the setters and Serialize never meet a null entry. ITEM_NUM
	 * is already 14 at this point because it is a constant.
	 */
	public BROWSING_EXT_TOC() {
		_items = new BROWSING_EXT_TOC_ITEM[ITEM_NUM];
		for (int i = 0; i < _items.length; i++) {
			_items[i] = new BROWSING_EXT_TOC_ITEM();
		}
	}
	
	/**
	 * Sort1: Genre
	 */
	private final int ITEM_SORT1_GENRE = 0;
	
	/**
	 * Sort1: Artist
	 */
	private final int ITEM_SORT1_ARTIST = 1;

	/**
	 * Sort1: Album
	 */
	private final int ITEM_SORT1_ALBUM = 2;

	/**
	 * Sort1: Track
	 */
	private final int ITEM_SORT1_TRACK = 3;

	/**
	 * Sort2: Genre
	 */
	private final int ITEM_SORT2_GENRE = 4;

	/**
	 * Sort2: Album
	 */
	private final int ITEM_SORT2_ALBUM = 5;

	/**
	 * Sort2: Track
	 */
	private final int ITEM_SORT2_TRACK = 6;

	/**
	 * Sort3: Artist
	 */
	private final int ITEM_SORT3_ARTIST = 7;

	/**
	 * Sort3: Album
	 */
	private final int ITEM_SORT3_ALBUM = 8;

	/**
	 * Sort3: Track
	 */
	private final int ITEM_SORT3_TRACK = 9;

	/**
	 * Sort4: Genre
	 */
	private final int ITEM_SORT4_GENRE = 10;

	/**
	 * Sort4: Artist
	 */
	private final int ITEM_SORT4_ARTIST = 11;

	/**
	 * Sort4: Track
	 */
	private final int ITEM_SORT4_TRACK = 12;

	/**
	 * Extensible Playlist
	 */
	private final int ITEM_EXT_PLAYLIST = 13;
	
	/**
	 * Must be one more than the highest ITEM_ index, 13, or the setters for that slot would fall
	 * outside _items.
	 */
	private final int ITEM_NUM = 14;
	
	/**
	 * The setters come in threes per slot, Pointer, Size and Count, and each stores its argument
	 * unchanged.
	 */
	public void setSort1GenreIdTablePointer(long pos) {
		_items[ITEM_SORT1_GENRE].Pointer = pos;
	}
	
	public void setSort1GenreIdTableSize(int size) {
		_items[ITEM_SORT1_GENRE].Size = size;
	}
	
	public void setSort1GenreIdTableCount(int count) {
		_items[ITEM_SORT1_GENRE].Count = count;
	}
	
	public void setSort1ArtistIdTablePointer(long pos) {
		_items[ITEM_SORT1_ARTIST].Pointer = pos;
	}
	
	public void setSort1ArtistIdTableSize(int size) {
		_items[ITEM_SORT1_ARTIST].Size = size;
	}
	
	public void setSort1ArtistIdTableCount(int count) {
		_items[ITEM_SORT1_ARTIST].Count = count;
	}
	
	public void setSort1AlbumIdTablePointer(long pos) {
		_items[ITEM_SORT1_ALBUM].Pointer = pos;
	}
	
	public void setSort1AlbumIdTableSize(int size) {
		_items[ITEM_SORT1_ALBUM].Size = size;
	}
	
	public void setSort1AlbumIdTableCount(int count) {
		_items[ITEM_SORT1_ALBUM].Count = count;
	}
	
	public void setSort1TrackIdTablePointer(long pos) {
		_items[ITEM_SORT1_TRACK].Pointer = pos;
	}
	
	public void setSort1TrackIdTableSize(int size) {
		_items[ITEM_SORT1_TRACK].Size = size;
	}
	
	public void setSort1TrackIdTableCount(int count) {
		_items[ITEM_SORT1_TRACK].Count = count;
	}
	
	/**
	 * Sort2 has genre, album and track slots, 4 to 6, but no artist slot.
	 */
	public void setSort2GenreIdTablePointer(long pos) {
		_items[ITEM_SORT2_GENRE].Pointer = pos;
	}
	
	public void setSort2GenreIdTableSize(int size) {
		_items[ITEM_SORT2_GENRE].Size = size;
	}
	
	public void setSort2GenreIdTableCount(int count) {
		_items[ITEM_SORT2_GENRE].Count = count;
	}
	
	public void setSort2AlbumIdTablePointer(long pos) {
		_items[ITEM_SORT2_ALBUM].Pointer = pos;
	}
	
	public void setSort2AlbumIdTableSize(int size) {
		_items[ITEM_SORT2_ALBUM].Size = size;
	}
	
	public void setSort2AlbumIdTableCount(int count) {
		_items[ITEM_SORT2_ALBUM].Count = count;
	}
	
	public void setSort2TrackIdTablePointer(long pos) {
		_items[ITEM_SORT2_TRACK].Pointer = pos;
	}
	
	public void setSort2TrackIdTableSize(int size) {
		_items[ITEM_SORT2_TRACK].Size = size;
	}
	
	public void setSort2TrackIdTableCount(int count) {
		_items[ITEM_SORT2_TRACK].Count = count;
	}
	
	/**
	 * Sort3 has artist, album and track slots, 7 to 9, with no genre slot.
	 */
	public void setSort3ArtistIdTablePointer(long pos) {
		_items[ITEM_SORT3_ARTIST].Pointer = pos;
	}
	
	public void setSort3ArtistIdTableSize(int size) {
		_items[ITEM_SORT3_ARTIST].Size = size;
	}
	
	public void setSort3ArtistIdTableCount(int count) {
		_items[ITEM_SORT3_ARTIST].Count = count;
	}
	
	public void setSort3AlbumIdTablePointer(long pos) {
		_items[ITEM_SORT3_ALBUM].Pointer = pos;
	}
	
	public void setSort3AlbumIdTableSize(int size) {
		_items[ITEM_SORT3_ALBUM].Size = size;
	}
	
	public void setSort3AlbumIdTableCount(int count) {
		_items[ITEM_SORT3_ALBUM].Count = count;
	}
	
	public void setSort3TrackIdTablePointer(long pos) {
		_items[ITEM_SORT3_TRACK].Pointer = pos;
	}
	
	public void setSort3TrackIdTableSize(int size) {
		_items[ITEM_SORT3_TRACK].Size = size;
	}
	
	public void setSort3TrackIdTableCount(int count) {
		_items[ITEM_SORT3_TRACK].Count = count;
	}
	
	/**
	 * Sort4 uses slots 10 to 12 for genre, artist and track, with no album slot.
	 */
	public void setSort4GenreIdTablePointer(long pos) {
		_items[ITEM_SORT4_GENRE].Pointer = pos;
	}
	
	public void setSort4GenreIdTableSize(int size) {
		_items[ITEM_SORT4_GENRE].Size = size;
	}
	
	public void setSort4GenreIdTableCount(int count) {
		_items[ITEM_SORT4_GENRE].Count = count;
	}
	
	public void setSort4ArtistIdTablePointer(long pos) {
		_items[ITEM_SORT4_ARTIST].Pointer = pos;
	}
	
	public void setSort4ArtistIdTableSize(int size) {
		_items[ITEM_SORT4_ARTIST].Size = size;
	}
	
	public void setSort4ArtistIdTableCount(int count) {
		_items[ITEM_SORT4_ARTIST].Count = count;
	}

	public void setSort4TrackIdTablePointer(long pos) {
		_items[ITEM_SORT4_TRACK].Pointer = pos;
	}
	
	public void setSort4TrackIdTableSize(int size) {
		_items[ITEM_SORT4_TRACK].Size = size;
	}
	
	public void setSort4TrackIdTableCount(int count) {
		_items[ITEM_SORT4_TRACK].Count = count;
	}

	/**
	 * Slot 13, the last one written.
	 */
	public void setExtensiblePlaylistPointer(long pos) {
		_items[ITEM_EXT_PLAYLIST].Pointer = pos;
	}
	
	public void setExtensiblePlaylistSize(int size) {
		_items[ITEM_EXT_PLAYLIST].Size = size;
	}
	
	public void setExtensiblePlaylistCount(int count) {
		_items[ITEM_EXT_PLAYLIST].Count = count;
	}
}
