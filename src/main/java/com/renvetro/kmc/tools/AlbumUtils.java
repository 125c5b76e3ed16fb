/*
 * Looks up display data for one album and maps placeholder metadata to readable names.
 * getAlbumInfo reads the artist and album name of an album row by id and loads its art or a
 * placeholder bitmap. It wraps them in AlbumInfo, which keeps the raw album name beside display
 * forms computed by MetaUtils. The three getDisplay methods replace the media store's "<unknown>"
 * marker with a localized default string.
 */
package com.renvetro.kmc.tools;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.AudioColumns;

import com.renvetro.kmc.R;
import com.renvetro.kmc.artwork.AlbumArtUtils;

public class AlbumUtils {

    //====================================================================================
    // private constants
    //====================================================================================
    private static final String TAG = 
            AlbumUtils.class.getSimpleName();
    
    //====================================================================================
    // private or protected member variables
    //====================================================================================
    private static final String[] _projectionForAlbumInfo = 
            new String[] {
                AudioColumns.ARTIST
                , AudioColumns.ALBUM
                };
    /**
     * Matches the album row by its _ID column, with the id bound as the single selection argument.
     */
    private static final String _selectionForAlbumInfo = 
            BaseColumns._ID + "=?";

    /**
     * Value object built once per lookup; getAlbum returns the name as stored, while
     * getDisplayAlbum returns the MetaUtils form.
     */
    public static class AlbumInfo {
        
        //====================================================================================
        // private or protected member variables
        //====================================================================================
        private Bitmap _albumArt = null;
        private String _album = null;
        private String _displayArtist = null;
        private String _displayAlbum = null;
        
        //====================================================================================
        // constructor
        //====================================================================================
        public AlbumInfo(Context context, Bitmap albumArt, String artist, String album) {
            
            _albumArt = albumArt;
            _album = album;
            _displayArtist = MetaUtils.getDisplayArtist(context, artist);
            _displayAlbum = MetaUtils.getDisplayAlbum(context, album);
        }
        
        //====================================================================================
        // getter or setter
        //====================================================================================
        public Bitmap getAlbumArt() {
            return _albumArt;
        }
        
        public String getAlbum() {
            return _album;
        }
        
        public String getDisplayArtist() {
            return _displayArtist;
        }
        
        public String getDisplayAlbum() {
            return _displayAlbum;
        }
        
    }

    /**
     * アルバム情報を取得
     * 
     * @param context
     * @param albumKey
     * @return
     */
    public static AlbumInfo getAlbumInfo(Context context, long albumKey) {

        // Stays null on every failure path, so callers must check the result.
        AlbumInfo ret = null;

        Cursor cursor = null;
        try {
            cursor = QueryUtils.queryWithoutId(
                    context.getContentResolver(), 
                    Albums.EXTERNAL_CONTENT_URI,
                    _projectionForAlbumInfo, 
                    _selectionForAlbumInfo, 
                    new String[] { String.valueOf(albumKey) }, 
                    null);

            // Anything but exactly one matching row yields null; the finally block still closes a
            // non-null cursor on this early return.
            if ((cursor == null)
                    || (cursor.getCount() != 1)
                    || (cursor.moveToFirst() != true)
            ) {
                
                return ret;
            }

            // Both column indexes come from the projection above, so the columns are present in
            // the cursor.
            final String albumArtist = cursor.getString(cursor.getColumnIndex(AudioColumns.ARTIST));
            final String albumName = cursor.getString(cursor.getColumnIndex(AudioColumns.ALBUM));
            // false is passed in the position where SongInfoRunnable passes its MHL-mode flag.
            final Bitmap rawAlbumArt = AlbumArtUtils.getAlbumArt(context, albumKey, false);
            Bitmap albumArt = null;
            if (rawAlbumArt == null) {
                
                try {
                    albumArt = BitmapFactory.decodeResource(context.getResources(), R.drawable.sym_albumart_mid_noimage);
                } catch (OutOfMemoryError e) {
                    AppLog.e(TAG, e.toString());
                }
            } else {
                
                albumArt = rawAlbumArt;
            }

            ret = new AlbumInfo(context, albumArt, albumArtist, albumName);
        } finally {

            if (cursor != null) {
                
                cursor.close();
            }
        }

        return ret;
    }
    
    public static String getDisplayArtist(Context context, String artist){
        
        String ret = artist;
        
        // Only the exact string "<unknown>" is replaced, becoming the default_artist_name resource
        // text; null and every other value are returned unchanged.
        if((artist != null)
            && ("<unknown>".equals(artist) == true)
        ) {
            
            ret = context.getString(R.string.default_artist_name);
        }
        
        return ret;
    }
    
    public static String getDisplayAlbum(Context context, String album){
        
        String ret = album;
        
        // Same rule as getDisplayArtist, with the default_album_name resource.
        if((album != null)
            && ("<unknown>".equals(album) == true)
        ) {
            
            ret = context.getString(R.string.default_album_name);
        }
        
        return ret;
    }
    
    public static String getDisplayGenre(Context context, String genre){
        
        String ret = genre;
        
        // Same rule again, with the default_genre_name resource.
        if((genre != null)
            && ("<unknown>".equals(genre) == true)
        ) {
            
            ret = context.getString(R.string.default_genre_name);
        }
        
        return ret;
    }
    
}
