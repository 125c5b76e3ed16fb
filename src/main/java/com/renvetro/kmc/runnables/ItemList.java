/*
 * Holds an ordered list of records, each a map from the key constants below to string values,
 * filled one field at a time by add and read back by typed getters. Every getter goes through
 * getString, which yields null for an index past the end or an absent key. The getter then
 * substitutes a per-field default: an empty string for text fields, "0" for the key fields, -1 for
 * the mood and song ids, 0 for start and child count, and 30000 for the sabi duration. Numeric
 * fields are stored as strings and parsed on each read.
 */
package com.renvetro.kmc.runnables;

import com.renvetro.kmc.tools.ListBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ItemList {

	//====================================================================================
	// public constants
	//====================================================================================
	public static final String TITLE = "TITLE";
	public static final String ARTIST = "ARTIST";
	public static final String ARTIST_KEY = "ARTIST_KEY";
	public static final String ALBUM = "ALBUM";
	public static final String ALBUM_KEY = "ALBUM_KEY";
	public static final String ALBUM_URI = "ALBUM_URI";
	public static final String MOOD_ID = "MOOD_ID";
	/**
	 * SABI_START and SABI_DURATION hold millisecond counts as decimal strings.
	 */
	public static final String SABI_START = "SABI_START";
	public static final String SABI_DURATION = "SABI_DURATION";
	public static final String PATH = "PATH";
	public static final String CHILD_NUM = "CHILD_NUM";
	public static final String PLAYLIST_KEY = "PLAYLIST_KEY";
	public static final String GENRE = "GENRE";
	public static final String GENRE_KEY = "GENRE_KEY";
	public static final String SONG_ID = "SONG_ID";
	public static final String PSONG_ID = "PSONG_ID";
	
	//====================================================================================
	// private or protected member variables
	//====================================================================================
    private List<HashMap<String, String>> _items = ListBuilder.createList();

	//====================================================================================
	// public methods
	//====================================================================================
    public String getPath(int index) {

		// A missing path, including one at an index past the end, comes back as an empty string
		// rather than null.
		String ret = getString(index, PATH);
		if (ret == null) { ret = ""; }
		return ret;
	}

    public String getTitle(int index) {
		String ret = getString(index, TITLE);
		if (ret == null) { ret = ""; }
		return ret;
	}

    public String getArtist(int index) {
		String ret = getString(index, ARTIST);
		if (ret == null) { ret = ""; }
		return ret;
	}
    
    public String getArtistKey(int index){
    	String ret = getString(index,ARTIST_KEY);
    	if(ret == null) ret = "";
    	return ret;
    }

	public String getAlbum(int index) {
		String ret = getString(index, ALBUM);
		if (ret == null) { ret = ""; }
		return ret;
	}

	public String getAlbumKey(int index){
		String ret = getString(index, ALBUM_KEY);
		// Key fields default to the string "0" rather than an empty string.
		if(ret == null) ret = "0";
		return ret;
	}

	public String getAlbumArtUri(int index){
		// Unlike the other text getters, this one leaves a missing URI as null.
		String ret = getString(index, ALBUM_URI);
		if (ret == null) { ret = null; }
		return ret;
	}
	
    public int getMoodId(int index) {
		
		int ret = -1;
		String str = getString(index, MOOD_ID);
		// Stored values must be decimal integers; Integer.parseInt throws NumberFormatException on
		// anything else, an empty string included.
		if (str != null) { ret = Integer.parseInt(str); }
		
		return ret;
	}
	
    public int getSabiStart(int index) {
		
		int ret = 0;
		String str = getString(index, SABI_START);
		if (str != null) { ret = Integer.parseInt(str); }
		
		return ret;
	}

    public int getSabiDuration(int index) {

		// デフォルト値30秒
		int ret = 30 * 1000;
		String str = getString(index, SABI_DURATION);
		if (str != null) { ret = Integer.parseInt(str); }
		
		return ret;
	}
    
    public int getChildNum(int index){
    	
    	int ret = 0;
    	String str = getString(index, CHILD_NUM);
    	if(str != null) ret = Integer.parseInt(str);
    	
    	return ret;
    }
    
    public String getPlaylistKey(int index){
    	
    	String ret = getString(index, PLAYLIST_KEY);
    	if(ret == null) ret = "0";
    	return ret;
    }

	public String getGenre(int index){
		String ret = getString(index, GENRE);
		if(ret == null) ret = "";
		return ret;
	}

	public String getGenreKey(int index){
		String ret = getString(index, GENRE_KEY);
		if(ret == null) ret = "0";
		return ret;
	}

	public long getSongId(int index){
		
		long ret = -1;
		String str = getString(index, SONG_ID);
		// Ids are parsed as long, so values beyond the int range are kept.
		if (str != null) { ret = Long.parseLong(str); }
		
		return ret;
	}
	
	public long getPSongId(int index){
		
		long ret = -1;
		String str = getString(index, PSONG_ID);
		if (str != null) { ret = Long.parseLong(str); }
		
		return ret;
	}

	public void add(int index, String key, String value) {
		// Appends at most one new map per call, so records must be filled in index order. An index
		// equal to size() starts a new record, and a smaller one adds to an existing record. An
		// index more than one past the end, or a negative one, makes the get below throw
		// IndexOutOfBoundsException: with two records, add(2, TITLE, "x") creates record 2, but
		// add(4, ...) throws. Putting a key twice overwrites its value.
		if (_items.isEmpty()
			|| (index >= _items.size())
		) {
			/* add new entry */
			_items.add(new HashMap<String, String>());
		}

		/* add element */
		HashMap<String, String> element = _items.get(index);
		element.put(key, value);
	}


	public int size(){
		return _items.size();
	}

	public void reset(){

		// Empties every record map and then the list, leaving size() at 0.
		Iterator<HashMap<String, String>> iterator = _items.iterator();
		while (iterator.hasNext()) {
			HashMap<String, String> item = iterator.next();
			item.clear();
		}
		_items.clear();
	}

	//====================================================================================
	// private or protected methods
	//====================================================================================
	private String getString(int index, String key) {
		String ret = null;
		
		// Only the upper bound is checked; a negative index makes get throw
		// IndexOutOfBoundsException.
		if (index < _items.size()) {
			HashMap<String, String> item = _items.get(index);
			if (item.containsKey(key) == true) {
				ret = item.get(key);
			}
		}
		
		return ret;
	}
	
}
