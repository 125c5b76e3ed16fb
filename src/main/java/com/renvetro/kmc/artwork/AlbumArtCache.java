/*
 * Keeps decoded album art in a process-wide map keyed by album ID, plus a default bitmap returned
 * for albums whose entry holds no image. initialize or initializeForThumbnail loads that default
 * image, chooses the capacity limits and empties the map. An entry may hold a null bitmap to
 * remember that an album has no art; _numValidItems counts only non-null ones, and setAlbumArt
 * evicts the entry with the oldest timestamp when either limit is reached. The public methods that
 * touch the map synchronize on the class.
 */
package com.renvetro.kmc.artwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvetro.kmc.R;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.DisplayUtils;

import java.util.HashMap;

public class AlbumArtCache {
    //----------------------------------------------------------------
    //  CONSTANTS
    //----------------------------------------------------------------
    private static final String TAG = AlbumArtCache.class.getSimpleName();

    /**
     * IMAGES caps entries holding a real bitmap, and INFOS caps all entries including null ones;
     * the MHL pair halves both.
     */
    private static final int MAX_SIZE_IMAGES_FOR_NORMAL_MODE = 50;
    private static final int MAX_SIZE_INFOS_FOR_NOMARL_MODE = 200;

    private static final int MAX_SIZE_IMAGES_FOR_MHL_MODE = 25;
    private static final int MAX_SIZE_INFOS_FOR_MHL_MODE = 100;


    //----------------------------------------------------------------
    //  PRIVATE FIELDS
    //----------------------------------------------------------------
    private static int MAX_SIZE_IMAGES = MAX_SIZE_IMAGES_FOR_NORMAL_MODE;
    /**
     * The current limits, switched by initialize and initializeForThumbnail.
     */
    private static int MAX_SIZE_INFOS = MAX_SIZE_INFOS_FOR_NOMARL_MODE;

    private static Bitmap _defaultImage = null;
    private static boolean _isForMhl = false;
    /**
     * Set by initializeForThumbnail so that the next initialize call reloads the album default
     * image even when the mode flag is unchanged.
     */
    private static boolean _isForVideo = false;

    private static HashMap<Long, BitmapCache> _cache = new HashMap<Long, BitmapCache>();

    /**
     * Number of map entries with a non-null bitmap, kept in step by setAlbumArt,
     * removeOldestAlbumArt and clear.
     */
    private static int _numValidItems = 0;


    //----------------------------------------------------------------
    //  INNER CLASSES
    //----------------------------------------------------------------
    static class BitmapCache {
        private Bitmap _bitmap = null;
        /**
         * Milliseconds at creation or at the last getAlbumArt hit; removeOldestAlbumArt evicts the
         * smallest.
         */
        private long _timeStamp = 0;

        public BitmapCache(Bitmap bitmap) {
            _bitmap = bitmap;
            _timeStamp = System.currentTimeMillis();
        }

        public Bitmap getBitmap() {
            return _bitmap;
        }

        public long getTimeStamp() {
            return _timeStamp;
        }

        public void updateTimeStamp() {
            _timeStamp = System.currentTimeMillis();
        }
    }


    //----------------------------------------------------------------
    //  MANAGE RESOURCES
    //----------------------------------------------------------------
    public static synchronized void initialize(final Context context, boolean isForMhl) {
        boolean refresh = false;

        // Reloads when no default image is loaded yet, when the mode changes, or after the
        // thumbnail default was installed; otherwise the call does nothing and the cache survives.
        if (_defaultImage == null || _isForMhl != isForMhl || _isForVideo) {
            refresh = true;
        }

        if (refresh == true) {
            try {
                if (isForMhl == false) {
                    _defaultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.sym_albumart_small_noimage);

                    MAX_SIZE_IMAGES = MAX_SIZE_IMAGES_FOR_NORMAL_MODE;
                    MAX_SIZE_INFOS = MAX_SIZE_INFOS_FOR_NOMARL_MODE;
                }
                else {
                    _defaultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.mhl_sym_albumart_small_noimage);
                    _defaultImage = DisplayUtils.getScaledBitmapForMhl(context, _defaultImage);

                    MAX_SIZE_IMAGES = MAX_SIZE_IMAGES_FOR_MHL_MODE;
                    MAX_SIZE_INFOS = MAX_SIZE_INFOS_FOR_MHL_MODE;
                }

                // An OutOfMemoryError while decoding skips these updates, so the condition above
                // still holds and the next initialize call tries again.
                _isForMhl = isForMhl;
                _isForVideo = false;
                clear();
            }
            catch (OutOfMemoryError e) {
                AppLog.d(TAG, e.toString());
            }
        }
    }

    /**
     * Unlike initialize, this reloads on every call with a non-null context, using the movie
     * thumbnail as the default and the smaller MHL limits.
     */
    public static synchronized void initializeForThumbnail(final Context context) {
        if (context != null) {
            try {
                _defaultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.sym_movie_thumb);

                MAX_SIZE_IMAGES = MAX_SIZE_IMAGES_FOR_MHL_MODE;
                MAX_SIZE_INFOS = MAX_SIZE_INFOS_FOR_MHL_MODE;

                _isForVideo = true;
                clear();
            }
            catch (OutOfMemoryError e) {
                AppLog.d(TAG, e.toString());
            }
        }
    }

    //----------------------------------------------------------------
    //  CACHE OPERATIONS
    //----------------------------------------------------------------
    public static synchronized Bitmap getAlbumArt(long albumID) {
        Bitmap bmp = null;

        // Returns null only for an ID never stored, which callers treat as a miss; a stored null
        // bitmap yields the default image, so a known artless album is not looked up again.
        if (_cache.containsKey(albumID) == true) {
            BitmapCache info = _cache.get(albumID);
            bmp = info.getBitmap();

            if (bmp == null) {
                bmp = _defaultImage;
            }

            info.updateTimeStamp();
        }

        return bmp;
    }

    public static synchronized void setAlbumArt(long albumID, Bitmap bitmap) {

        boolean incrementCount = true;

        //already registered
        if (_cache.containsKey(albumID) == true) {
            //valid data?
            if (bitmap != null) {
                //this albumid contains invalid data. so process updating.
                if (_cache.get(albumID).getBitmap() == null) {
                    // the stored entry holds no bitmap, so the new one is counted.
                    incrementCount = true;
                }
                else {
                    //no operations. already registered.
                    return;
                }
            }
            else {
                //no operations. already registered and invalid data.
                return;
            }
        }

        // Makes room before inserting. Example in normal mode: with 50 images stored, adding a new
        // album evicts the oldest image-bearing entry (count 50 to 49), and the insert brings it
        // back to 50.
        if ((_numValidItems >= MAX_SIZE_IMAGES) || (_cache.size() >= MAX_SIZE_INFOS)) {
            boolean result = removeOldestAlbumArt();
            // When nothing can be evicted, the new entry is dropped rather than exceeding the
            // limits.
            if (result == false) {
                //error
                return;
            }
        }

        //valid data?
        if ((bitmap != null) && (incrementCount == true)) {
            // Null bitmaps are stored but not counted here, so they only weigh against
            // MAX_SIZE_INFOS.
            _numValidItems++;
        }

        _cache.put(albumID, new BitmapCache(bitmap));
    }

    /**
     * Its only caller is setAlbumArt, so it runs under the class lock. When the image limit is
     * full, entries without a bitmap are skipped so that the eviction frees an image slot;
     * otherwise any entry qualifies.
     */
    private static boolean removeOldestAlbumArt() {
        boolean removeValid = false;
        if (_numValidItems >= MAX_SIZE_IMAGES) {
            removeValid = true;
        }

        // targetKey stays -1 when the scan finds no candidate, for example on an empty map.
        long targetKey = -1;
        long oldTimeStamp = -1;

        //search target
        for (long key : _cache.keySet()) {
            BitmapCache cache = _cache.get(key);

            //skip invalid data
            if ((removeValid == true) && (cache.getBitmap() == null)) {
                continue;
            }

            //is old?
            if ((oldTimeStamp == -1) ||
                    (oldTimeStamp > cache.getTimeStamp()))
            {
                targetKey = key;
                oldTimeStamp = cache.getTimeStamp();
            }
        }

        if (targetKey == -1) {
            //error.
            return false;
        }

        //delete from Cache object
        BitmapCache removed = _cache.remove(targetKey);

        // Decrements only for image-bearing entries, matching how setAlbumArt counted them.
        if (removed.getBitmap() != null) {
            _numValidItems--;
        }

        return true;
    }

    //----------------------------------------------------------------
    //  PUBLIC METHODS
    //----------------------------------------------------------------
    public static synchronized void clear() {
        _cache.clear();
        _numValidItems = 0;
    }

    public static Bitmap getDefaultBitmap() {
        return _defaultImage;
    }
}
