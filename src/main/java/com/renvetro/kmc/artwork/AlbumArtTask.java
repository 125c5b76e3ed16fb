/*
 * Loads one album's art off the UI thread: doInBackground checks AlbumArtCache, calls
 * AlbumArtUtils.getAlbumArt on a miss and stores the result, even null, in the cache.
 * onPostExecute then hands the bitmap to ArtworkPosting, which fills every view still waiting for
 * that album.
 */
package com.renvetro.kmc.artwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.renvetro.kmc.R;

public class AlbumArtTask extends AsyncTask<Void, Void, Bitmap>
{
    //----------------------------------------------------------------
    //  CONSTANTS
    //----------------------------------------------------------------
    public static final int TAG_ALBUMART_ID = R.string.tag_key_albumart_id;

    //----------------------------------------------------------------
    //  PRIVATE FIELDS
    //----------------------------------------------------------------
    private final Context _context;
    private final long _albumId;
    private final boolean _isForMhl;

    //----------------------------------------------------------------
    //  CONSTRUCTOR
    //----------------------------------------------------------------
    public AlbumArtTask(Context context, long albumId, boolean isForMhl)
    {
        _context = context;
        _albumId = albumId;
        _isForMhl = isForMhl;
    }

    //----------------------------------------------------------------
    //  PRIVATE METHODS
    //----------------------------------------------------------------
    @Override
    protected Bitmap doInBackground(Void... params)
    {
        // Locking on the shared Context makes tasks with the same context run check, lookup and
        // store one at a time, so two tasks for one album cannot both miss and both query.
        synchronized (_context) {
            Bitmap bitmap = AlbumArtCache.getAlbumArt(_albumId);

            //NOT cached.
            if (bitmap == null) {

                //get album art
                bitmap = AlbumArtUtils.getAlbumArt(_context, _albumId, _isForMhl);

                //MHL mode and no image.
                if (_isForMhl == true && bitmap == null) {
                    // In MHL mode a missing image is cached as the default bitmap; in normal mode
                    // null is cached, and later cache reads return the default instead.
                    bitmap = AlbumArtCache.getDefaultBitmap();
                }

                //update cache
                AlbumArtCache.setAlbumArt(_albumId, bitmap);
            }

            return bitmap;
        }  //synchronized
    }

    @Override
    protected void onPostExecute(Bitmap result)
    {
        ArtworkPosting.setArtwork(_context, _albumId, result, _isForMhl);
    }
}
