/*
 * Rebuilds the genre summary table behind GenresColumns.CONTENT_URI from MediaStore: it empties
 * the table, adds a GENRE_ID -1 row when some music files belong to no genre, then adds one row
 * per MediaStore genre with its artist count. run does all of this on the calling thread, polling
 * CancelableThread.canceled() and reporting through Callback start and finish.
 * prepareUnknownGenreInfo hands its no-genre selection to putUnknownGenreInfo through a preference
 * string, so it must run first. Only a run that is not reported as canceled clears the genre-list
 * update flag.
 */
package com.renvetro.kmc.runnables;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.util.Pair;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.provider.GenresColumns;
import com.renvetro.kmc.tools.CancelableThread;
import com.renvetro.kmc.tools.ListBuilder;
import com.renvetro.kmc.tools.MetaUtils;
import com.renvetro.kmc.tools.QueryUtils;

import java.util.List;

public class GenresUpdate implements Runnable
{
    private static final String PROJECTION_NUM_ARTISTS[] = {
        MediaStore.Audio.Media.ARTIST_ID
    };
    /**
     * Relies on the selection being wrapped in parentheses in the WHERE clause: the closing
     * parenthesis ends the filter and the rest appends GROUP BY (artist), so each cursor row is
     * one artist and getCount gives the distinct artists in the genre.
     */
    private static final String SELECTION_NUM_ARTISTS = 
        Media.IS_MUSIC + " != 0) GROUP BY (artist";
    
    public interface Callback
    {
        void start();
        void finish(boolean isCanceled);
    }
    
    private ContentResolver _resolver = null;
    Context _context = null;

    private static final String _sortOrderGenres = MediaStore.Audio.Genres.NAME + " ASC";
    private static final String[] _projectionGenres = new String[] {
    	MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME };
    private Callback _callback = null;
    
    /**
     * Set in invokeStartUpdating and cleared in invokeFinish; stays false when run returns early
     * for a null resolver.
     */
    boolean _isActive = false;

    public GenresUpdate(Context context, Callback callback)
    {
        _context = context;
        _resolver = context.getContentResolver();
        _callback = callback;
    }
    
    @Override
    public void run()
    {
    	if (_resolver == null)
    	{
    		invokeFinish(false);
    		return;
    	}
    	
    	invokeStartUpdating();
    	
    	// The table is emptied before any query, so a run that is canceled or ends early leaves it
    	// empty or partly filled.
    	_resolver.delete(GenresColumns.CONTENT_URI, null, null);
    	
    	boolean isCanceled = false;
    	
    	try
        {
            boolean isRequired = prepareUnknownGenreInfo();
            if(isRequired)
            {
                putUnknownGenreInfo();
            }
        }
    	catch (InterruptedException e)
    	{
            // Cancellation during the no-genre scan ends the run as canceled with the table empty
            // and the update flag still set.
            invokeFinish(true);
            return;
    	}
    	
		Cursor genres = null;
		
		try
        {
			genres = QueryUtils.queryWithoutId(_resolver, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
					_projectionGenres, null, null, _sortOrderGenres);
			
			// With no genres the run finishes as not canceled, clearing the flag, and the table
			// holds at most the no-genre row.
			if ((genres == null) || (genres.getCount() < 1) || !genres.moveToFirst())
			{
				invokeFinish(false);
				return;
			}

			do
			{
				// On cancel the loop stops but rows already inserted stay; finishing as canceled
				// keeps the update flag set.
				if (CancelableThread.canceled())
				{
					isCanceled = true;
					break;
				}

				int genreId = genres.getInt(genres.getColumnIndex(MediaStore.Audio.Genres._ID));
				String genreName = genres.getString(genres
						.getColumnIndex(MediaStore.Audio.Genres.NAME));
				
    			Cursor artistCur = null;
    			
    			int numArtist = 0;
    			try
    			{
    				artistCur = QueryUtils.queryWithId(_resolver, QueryUtils.GenreUriComposer, genreId,
    						PROJECTION_NUM_ARTISTS, SELECTION_NUM_ARTISTS, null, null);
    				if (artistCur == null)
    				{
    					// A failed artist query is reported as canceled, keeping the update flag
    					// set; the outer finally still closes the genre cursor.
    					invokeFinish(true);
    					return;
    				}
    				numArtist = artistCur.getCount();
    			}
    			finally
    			{
    				if (artistCur != null)
    				{
    					artistCur.close();
    				}
    			}
				
    			ContentValues target = new ContentValues();
    			target.put("GENRE_ID", genreId);
    			target.put("GENRE_NAME", genreName);
    			// putUnknownGenreInfo writes the same three keys, so both kinds of row share one
    			// layout.
    			target.put("ARTITST_COUNT", numArtist);
    			
				_resolver.insert(GenresColumns.CONTENT_URI, target);
			}
			while(genres.moveToNext());
        }
		finally
		{
			if (genres != null)
			{
				genres.close();
			}
		}

        invokeFinish(isCanceled);
    }

    private void invokeStartUpdating()
    {
    	_isActive = true;
    	if (_callback != null)
    	{
    		_callback.start();
    	}
    }

    /**
     * The flag is cleared only for a run not reported as canceled, so a canceled or failed run
     * leaves the update request pending.
     */
    private void invokeFinish(boolean isCanceled)
    {
    	if (!isCanceled)
    	{
    		PreferenceUtilities.setGenreListUpdate(_context, false);
    	}

    	_isActive = false;
    	if (_callback != null)
    	{
    		_callback.finish(isCanceled);
    	}
    }
    
    public boolean isActive()
    {
    	return _isActive;
    }

    private static final String PROJECTION_UNKNOWN_SONGS[] = {
        Media.DATA,
        Media._ID        
    };
    private static final String SELECTION_UNKNOWN_SONGS = 
        Media.IS_MUSIC + "!=0"; 
    private static final String PROJECTION_UNKNOWN_GENRES[] = {
        Media._ID
    };
    private static final String PROJECTION_UNKNOWN_GENRENS_SONGS[] = {
        Media.DATA
    };
    private static final String SELECTION_UNKNOWN_GENRES_SONGS = 
        Media.IS_MUSIC + "!=0";     

    /**
     * Lists every music file as a (path, id) pair, then for each genre removes the files whose
     * DATA path appears among that genre's members; what remains has no genre. Example: files A, B
     * and C, with Rock holding A and Pop holding C, leave B, so the stored selection names only
     * B's id. Returns true only when a non-empty selection was stored; cancellation throws
     * InterruptedException.
     */
    private boolean prepareUnknownGenreInfo() throws InterruptedException
    {
        // Cleared first so a run that finds nothing, or is interrupted, never leaves an earlier
        // selection for putUnknownGenreInfo.
        PreferenceUtilities.setUnknownQueryString(_context, null);
        
        List<Pair<String, Long>> unknownSongs = ListBuilder.createList();
        
        Cursor cur = null;
        Cursor genreCur = null;
        
        try
        {
            cur = QueryUtils.queryWithoutId(_resolver, Media.EXTERNAL_CONTENT_URI,
                PROJECTION_UNKNOWN_SONGS, SELECTION_UNKNOWN_SONGS, null, null);
            if(cur == null || !cur.moveToFirst())
            {
                return false;
            }
            do
            {
                if (CancelableThread.canceled())
                {
                	throw new InterruptedException();
                }
                
                String path = cur.getString(cur.getColumnIndex(Media.DATA));
                long id = cur.getLong(cur.getColumnIndex(Media._ID));
                
                Pair<String, Long> song = new Pair<String, Long>(path, id);
                unknownSongs.add(song);                

            } while(cur.moveToNext());
            
            genreCur = QueryUtils.queryWithoutId(_resolver, 
                MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                PROJECTION_UNKNOWN_GENRES, null, null, null);
            // A null genre cursor falls through to return false after the finally block; an empty
            // one means every music file lacks a genre.
            if(genreCur != null)
            {
                if(!genreCur.moveToFirst())
                {
                	String unknownQuery = buildUnknowGenreQueryString(unknownSongs);
                	if (unknownQuery == null)
                	{
                		return false;
                	}
                	PreferenceUtilities.setUnknownQueryString(_context, unknownQuery);
                	return true;
                }
               
                do
                {
                    long id = genreCur.getLong(genreCur.getColumnIndex(Media._ID));

                    Cursor songCur = null;
                    
                    try
                    {
                        songCur = QueryUtils.queryWithId(_resolver, QueryUtils.GenreUriComposer, id,
                            PROJECTION_UNKNOWN_GENRENS_SONGS, SELECTION_UNKNOWN_GENRES_SONGS, null, null);
                        if(songCur != null &&  songCur.moveToFirst())
                        {
                        	List<String> foundPathList = ListBuilder.createList();
                            do
                            {
                                if (CancelableThread.canceled())
                                {
                                	throw new InterruptedException();
                                }
                                
                                String path = songCur.getString(songCur
                                    .getColumnIndex(Media.DATA));
                                
                                // Songs are matched by file path, not id, and only paths still in
                                // the list are collected for removal.
                                if(containsPath(unknownSongs, path))
                                {
                                	foundPathList.add(path);
                                }

                            } while(songCur.moveToNext()); 
                            
                            unknownSongs = removePaths(unknownSongs, foundPathList);
                        }
                    }
                    finally
                    {
                        if(songCur != null)
                        {
                            songCur.close();
                        }
                    }

                } while(genreCur.moveToNext()); 
          
            	String unknownQuery = buildUnknowGenreQueryString(unknownSongs);
            	if (unknownQuery == null)
            	{
            		return false;
            	}
            	PreferenceUtilities.setUnknownQueryString(_context, unknownQuery);
            	return true;
            }
        }
        finally
        {
            if(genreCur != null)
            {
                genreCur.close();
            }
            if(cur != null)
            {
                cur.close();
            }
        }
        return false;
    }
    
    private boolean containsPath(List<Pair<String, Long>> songs,
			String path) {
    	for(Pair<String, Long> song : songs)
    	{
    		if (song.first.equals(path))
    		{
    			return true;
    		}
    	}
		return false;
	}

	/**
	 * Returns a new list of the targets whose path is not in deletes, in original order, leaving
	 * the input unchanged; checks cancellation once per target.
	 */
	private List<Pair<String, Long>> removePaths(
			List<Pair<String, Long>> targets, List<String> deletes)
			throws InterruptedException {
		List<Pair<String, Long>> result = ListBuilder.createList();
		for (Pair<String, Long> target : targets) {
			if (CancelableThread.canceled()) {
				throw new InterruptedException();
			}

			boolean isHit = false;
			for (String delete : deletes) {
				if (target.first.equals(delete)) {
					isHit = true;
					break;
				}
			}
			if (!isHit)
			{
				result.add(target);
			}
		}
		return result;
	}

    /**
     * Example: ids 3 and 7 give "_id IN (3,7)"; an empty list gives null.
     */
    private String buildUnknowGenreQueryString(List<Pair<String, Long>> unknownSongs)
    {
        StringBuilder builder = new StringBuilder();
        for(Pair<String, Long> song : unknownSongs)
        {
            if(builder.length() != 0)
            {
                builder.append(",");
            }

            builder.append(String.valueOf(song.second));
        }
        // A null result tells prepareUnknownGenreInfo that no no-genre songs remain, and it then
        // returns false without storing a selection.
        return (builder.length() != 0 ? Media._ID + " IN (" + builder.toString() + ")" : null);
    }

    /**
     * Counts distinct artists among the stored no-genre files: the appended text turns "_id IN
     * (3,7)" into "_id IN (3,7)) GROUP BY (artist", the same parenthesis trick as
     * SELECTION_NUM_ARTISTS.
     */
    private void putUnknownGenreInfo()
    {
        String query = PreferenceUtilities.getUnknownQueryString(_context);
        
        if (query != null)
        {
            Cursor cur = null;
            
            try
            {
                cur = QueryUtils.queryWithoutId(_resolver, 
                    Media.EXTERNAL_CONTENT_URI,
                    // At this time, we need to query only number of artists.
                    // Therefore we don't need projection columns.
                    new String[]{},
                    query + ") GROUP BY (artist", null, null);
                // The row is inserted only when the query returns at least one artist row;
                // GENRE_ID -1 marks it as the no-genre entry, named by the display string for
                // MediaStore's unknown value.
                if(cur != null && cur.moveToFirst())
                {
                    int nArtist = cur.getCount();
                    
                    ContentValues target = new ContentValues();
                    target.put("GENRE_ID", -1);
                    target.put("GENRE_NAME", MetaUtils.getDisplayGenre(
                        _context, MediaStore.UNKNOWN_STRING));
                    target.put("ARTITST_COUNT", nArtist);                    
                    
                    _resolver.insert(GenresColumns.CONTENT_URI, target);
                }
            }
            finally
            {
                if(cur != null)
                {
                    cur.close();
                }
            }
        }
    }
}
