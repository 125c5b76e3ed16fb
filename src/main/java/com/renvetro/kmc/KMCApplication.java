package com.renvetro.kmc;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Arrays;

import com.renvetro.kmc.extpath.SDMountChecker;
import com.renvetro.kmc.mhl.MHLEventServerService;
import com.renvetro.kmc.player.SongPlayerService;
import com.renvetro.kmc.player.SongPlayerStatus;
import com.renvetro.kmc.provider.MusicPlayingSongsColumn;
import com.renvetro.kmc.tools.DisplayUtils;
import com.renvetro.kmc.tools.QueryUtils;

/**
 * Global application class <br>
 */
public class KMCApplication extends Application {
	
	/* flag of debug */
	public static final boolean DEBUG = false;
	
	/* configuration parameters */
	public static final String SPP_SERVICE_NAME = "KMC for Android";
	public static final String SPP_UUID = "bc406360-f1b0-11e1-8e64-0002a5d5c51b";
	
    /* constant of TAG */
    private static final String TAG = KMCApplication.class.getSimpleName();

    /* constant of label for store */
    private static final String SEPARATOR = "\n";
    /**
     * Preference keys for the committed query; renaming one loses the query stored under the old
     * key.
     */
    private static final String URI = "URI";
    private static final String PROJECTION = "PROJECTION";
    private static final String SELECTION = "SELECTION";
    private static final String SELECTION_ARGS = "SELECTION_ARGS";
    private static final String SORT_ORDER = "SORT_ORDER";
    private static final String SONG_ID_LABEL = "SONG_ID_LABEL";
    private static final String GENRE_FLAG = "GENRE_FLAG";
    
    /* member for cursor */
    private Uri _uri = null;                 // URI
    private String[] _projection = null;     // projection
    private String _selection = null;        // Where Condition
    private String[] _selectionArgs = null;  // Parameter of ?
    private String _sortOrder = null;        // order
    private String _songIdLabel = null;      // Id of song
    private boolean _isGenre = false;        // Is genre data

    /* member for cursor before commit */
    private Uri _uriBuf = null;                 // URI
    /**
     * Staged by setCursorInfo and copied into the fields above only by commit, and only when the
     * staged URI is non-null. Staging fields are never cleared, so a second commit repeats the
     * same store and rebuild.
     */
    private String[] _projectionBuf = null;     // projection
    private String _selectionBuf = null;        // Where Condition
    private String[] _selectionArgsBuf = null;  // Parameter of ?
    private String _sortOrderBuf = null;        // order
    private String _songIdLabelBuf = null;      // Id of song
    /**
     * Boxed, but only ever assigned false or a boolean, so unboxing in commit cannot fail.
     */
    private Boolean _isGenreBuf = false;        // Is genre data
    
    /* constant of query for ID */
    private static final String _selectionSongId = MediaStore.Audio.Media.DATA + "=?" + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=?";
    /**
     * Used with _selectionSongId and the args {path, "1"}, so only a row flagged as music with
     * that exact path matches, and only its _ID is read.
     */
    private static final String[] _projectionSongId = new String[] { MediaStore.MediaColumns._ID };
    
    /* (non Javadoc)
     * @see android.app.Application#onCreate()
     */
	@Override
	public void onCreate() {
		super.onCreate();
		/* init setting parameter */
		AppVersion.init(this);
		PreferenceUtilities.initialize(this);
		SDMountChecker.initialize(this);
		
		//Restart AppWidget
		refreshAppWidget();
		MHLEventServerService.startService(this);
		DisplayUtils.initialize(this);
		
        /* read store */
        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // The query is restored only when both the URI and the song id label were stored;
        // otherwise every field stays null and getSongIdList returns null until a commit.
        String stored_uri = prefs.getString(URI, null);
        if(stored_uri != null) {
            String stored_song_id_label = prefs.getString(SONG_ID_LABEL, null);
            if(stored_song_id_label != null) {
                String stored_projection = prefs.getString(PROJECTION, null);
                String stored_selection = prefs.getString(SELECTION, null);
                String stored_selection_args = prefs.getString(SELECTION_ARGS, null);
                String stored_sort_order = prefs.getString(SORT_ORDER, null);
                boolean stored_is_genre = prefs.getBoolean(GENRE_FLAG, false);
                
            	/* set into member */
                _uri = Uri.parse(stored_uri);
                // Null stays null, matching what serialize writes for a null array.
                _projection = deSerialize(stored_projection);
                _selection = stored_selection;
                _selectionArgs = deSerialize(stored_selection_args);
                _sortOrder = stored_sort_order;
                _songIdLabel = stored_song_id_label;
                _isGenre = stored_is_genre;
            }
        }
	}
	
	/**
	 * Starts the player service for a widget update only when a song title was restored.
	 */
	private void refreshAppWidget() {
		SongPlayerStatus songStatus = new SongPlayerStatus(this);
		songStatus.restore();
		String songTitle = songStatus.getSongTitle();
		if (songTitle != null) {
			Intent update = new Intent(this, SongPlayerService.class);
			update.setAction(SongPlayerService.ACTION_UPDATE);
			startService(update);
		}
	}
    
	/**
     * de serialize cursor data
     * @param origin string of de serialize
     * @return parameter
     */
	private String[] deSerialize(String origin) {

		/* return value */
        String[] dests = null;

        /* split string */
        if(origin == null) {
            dests = null;
        } else {
            // Reverses serialize: {"a b", "c"} is stored as a%20b, a newline, then c, and is read
            // back as {"a b", "c"}.
            dests = origin.split(SEPARATOR);
            for(int i = 0; i < dests.length; i++) {
                dests[i] = Uri.decode(dests[i]);
            }
        }
        
		return dests;
	}

    /**
     * Get configured song id list<br>
     * this method depend on configuration.<br>
     * @param context context for query
     * @return Id list of songs
     */
    public long[] getSongIdList(Context context) {
    	
    	/* if play list is selected */
		if ((_uri != null) && (_uri.toString().startsWith("content://com.renvetro.kmc.provider.MusicPlaylists/musicplaylists"))) {
			// A playlist selection is not re-queried; its ids are read from the audio_id column of
			// the table that commit filled.
			return getSongIdList(context, MusicPlayingSongsColumn.CONTENT_URI, new String[] { "_id", "audio_id" }, null, null, null, "audio_id", false);
		}
    	
    	/* return list */
    	return getSongIdList(context, _uri, _projection, _selection, _selectionArgs, _sortOrder, _songIdLabel, _isGenre);
	}
    
    /**
     * Extract song id from cursor<br>
     * This method make ids from DB query<br>
     * @param context context of caller activity
     * @param uri URI for query
     * @param projection projection of query
     * @param selection selection of query
     * @param selectionArgs args of query
     * @param sort sort order
     * @param stSongId label of song id
     * @param isGenre is genre data(convert id and return)
     * @return Id list of songs
     */
    public long[] getSongIdList(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sort, String stSongId, boolean isGenre) {

    	/* return list */
    	long[] iReturnList = null;
    	
    	/* if uri than null return array-null */
    	if(uri == null) {
    		// Null, not an empty array, also comes back when the query gives no cursor or no rows;
    		// callers must handle null.
    		return iReturnList;
    	}
    	
    	/* build cursor */
		/* retrieve cursor by query */
		Cursor cursor = null;
		try {
	    	cursor = QueryUtils.queryWithoutId(context.getContentResolver(), uri, projection, selection, selectionArgs, sort);

	        if(cursor != null) {
	        	if(cursor.moveToFirst()) {
	        		/* make id array */
	        		iReturnList = new long[cursor.getCount()];
	        		// Sized for every row; in genre mode the slots of skipped rows are trimmed off
	        		// after the loop.
	        		int iIndex = 0;
	        		/* convert translate cursor to data in application */
	        		do {
	        			/* get song id */
	        			long song_id = 0;
	        			// In genre mode the id is not read from stSongId; each row's file path is
	        			// looked up to get its audio id.
	        			if (!isGenre) {
	        				song_id = cursor.getLong(cursor.getColumnIndex(stSongId));
	        			} else {
	                	    /* get path */
	                	    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
		                	/* get song id */
	                	    Long id = getSongIdFromPath(path);
		                	if (id != null) {
		                		song_id = id;
		                	} else {
		                		// In a do-while, continue jumps to moveToNext, so this row is
		                		// skipped without advancing iIndex.
		                		continue;
		                	}
	        			}

	                	/* make data */
	        			iReturnList[iIndex++] = song_id;
	                }while(cursor.moveToNext());
	        		if (iIndex < iReturnList.length) {
	        			iReturnList = Arrays.copyOf(iReturnList, iIndex);
	        		}
	        	}
	        }
		} finally {
			// Closes the cursor even when reading a row throws.
			if(cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
  	
		/* return list */
		return iReturnList;
    }
    
    /**
     * Media id from path
     * @param path file path by '/'
     * @return audio id if nothing return null
     */
    private Long getSongIdFromPath(String path) {
    	
    	/* cursor for query */
    	Cursor c = null;
    	
    	// Null unless exactly one music row has this exact path; several matching rows count as no
    	// match, so that file is left out of the list.
    	try {
    		/* make query */
    		c = QueryUtils.queryWithoutId(getContentResolver(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, _projectionSongId, _selectionSongId, new String[] { path, "1" }, null);
    		
    		/* not exist */
    		if(c == null) {
    			/* return null */
    			return null;
    		}
    		
    		/* indicate count is one only */
    		if(c.getCount() != 1) {
    			/* return null */
    			return null;
    		}
    		
    		/* move */
    		if(!c.moveToFirst()) {
    			/* return null */
    			return null;
    		}
    		
    		/* get id */
    		return c.getLong(0);
    		
    	} finally {
    		if(c != null) {
    			c.close();
    			c = null;
    		}
    	}
    }
    
    /**
     * Set parameter of cursor
     * @param uri URI for query
     * @param projection projection of query
     * @param selection selection of query
     * @param selectionArgs args of query
     * @param sortOrder order
     * @param songIdLabel label of song id
     * @param isGenre is genre data
     */
    public void setCursorInfo(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, String songIdLabel, boolean isGenre) {
    	
    	/* set into buffer member */
    	_uriBuf = uri;
    	_projectionBuf = projection;
    	_selectionBuf = selection;
    	_selectionArgsBuf = selectionArgs;
    	_sortOrderBuf = sortOrder;
    	_songIdLabelBuf = songIdLabel;
    	_isGenreBuf = isGenre;
    }
    
    /**
     * Commit buffered cursor data and store it.
     */
    public void commit() {
    	
    	/* paramter of cursor */
    	if(_uriBuf != null) {
    		/* set from buffer member */
    		_uri = _uriBuf;
    		// _uri is non-null here, so _uri.toString() below cannot throw.
    		_projection = _projectionBuf;
    		_selection = _selectionBuf;
    		_selectionArgs = _selectionArgsBuf;
    		_sortOrder = _sortOrderBuf;
    		_songIdLabel = _songIdLabelBuf;
    		_isGenre = _isGenreBuf;
    		
    		/* store data */
    		SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
    	    SharedPreferences.Editor editor = prefs.edit();
    	    editor.putString(URI, _uri.toString());
    	    editor.putString(PROJECTION, serialize(_projection));
    	    editor.putString(SELECTION, _selection);
    	    editor.putString(SELECTION_ARGS, serialize(_selectionArgs));
    	    editor.putString(SORT_ORDER, _sortOrder);
    	    editor.putString(SONG_ID_LABEL, _songIdLabel);
    	    editor.putBoolean(GENRE_FLAG, _isGenre);
    	    // Written synchronously before the table rebuild below, so the stored query does not
    	    // depend on the rebuild finishing.
    	    editor.commit();
    	    
            /** id list of play songs */
    	    long _selectSongIds[] = null;
        	/* set id list */
        	if (isMusicPlayListSelected(_uri)) {
        		// Uses the committed query directly; the one-argument getSongIdList would read a
        		// playlist URI back from the table being rebuilt below.
        		_selectSongIds = getSongIdList(getApplicationContext(), _uri, _projection, _selection, _selectionArgs, _sortOrder, _songIdLabel, _isGenre);
        	}
            ContentResolver cResolver = getContentResolver();
            // The table is emptied on every commit, so a non-playlist selection leaves it empty
            // and a playlist one holds only the new ids.
            cResolver.delete(MusicPlayingSongsColumn.CONTENT_URI, null, null);
        	if(_selectSongIds != null && _selectSongIds.length > 0) {
            	/* insert data to database */
                for (long id : _selectSongIds) {
                    ContentValues values = new ContentValues();
                    values.put( "audio_id", id );
                    
                    cResolver.insert(MusicPlayingSongsColumn.CONTENT_URI, values);
                }
            }
    	}
    }
    
	private boolean isMusicPlayListSelected(Uri uri) {
		// Same prefix test as in getSongIdList(Context); both must change together.
		return ((uri != null) && (uri.toString().startsWith("content://com.renvetro.kmc.provider.MusicPlaylists/musicplaylists")));
	}

    /**
     * serialize
     * @param strs strings of de serialize
     * @return parameter
     */
    private String serialize(String[] strs) {
    	/* return value */
    	String st = null;
    	
    	/* make string */
    	if(strs == null) {
    		// A null array is stored as null, so onCreate restores it as null, not as an empty
    		// array.
    		st = null;
    	} else {
    		StringBuilder str = new StringBuilder();
    		for(int i = 0; i < strs.length; i++) {
    			// Encoding turns any newline in an element into %0A, so SEPARATOR only ever
    			// appears between elements.
    			str.append(Uri.encode(strs[i]));
    			if(i < strs.length - 1) {
    				str.append(SEPARATOR);
    			}
    		}
    		st = str.toString();	
    	}
    	
    	return st;
    }
}
