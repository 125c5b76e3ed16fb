/*
 * Finds album art for an album ID through the media store. It reads the album's name, lists every
 * album row sharing that name with its album_art path, and tries the file path and then the
 * provider's albumart stream, first for the requested ID and then for each same-named album in
 * ascending _id order. getAlbumArt returns a decoded Bitmap, optionally reshaped by scaleForMhl,
 * while prepareArtwork returns the path of an existing art file. setAlbumArtAsync links this to
 * views through AlbumArtCache, AlbumArtTask and ArtworkPosting, and runs the lookup directly when
 * the executor rejects the task.
 */
package com.renvetro.kmc.artwork;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.ImageView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.CursorHelper;
import com.renvetro.kmc.tools.DisplayUtils;
import com.renvetro.kmc.tools.QueryUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

public class AlbumArtUtils
{
    //----------------------------------------------------------------
    //  CONSTANTS
    //----------------------------------------------------------------
    private static final String TAG = AlbumArtUtils.class.getSimpleName();

    private static final String[] _projection_albumname = new String [] {
        "album",
    };

    private static final String _selection_albumname = null;


    /**
     * Column order matters: callers read _id as column 0 and album_art as column 1.
     */
    private static final String[] _projection_albumart = new String [] {
        "_id",
        "album_art",
    };

    /**
     * Used by getAlbumArtFromOtherAlbum; getAlbumArt builds its selection through
     * QueryUtils.makeSelection instead.
     */
    private static final String _selection_albumart = "album=?";
    /**
     * Ascending _id decides the order of the LinkedHashMaps, and so which same-named album is
     * tried first.
     */
    private static final String _sortorder_albumart = "_id ASC";


    //----------------------------------------------------------------
    //  PUBLIC METHODS
    //----------------------------------------------------------------
    public static void clear()
    {
        // Emptying both also drops pending view requests, so a task still running afterwards finds
        // no registered views for its album.
        AlbumArtCache.clear();   //AlbumArtCache をクリアする。
        ArtworkPosting.clear();  //ArtworkPosting をクリアする。
    }

    public static Bitmap getAlbumArt(Context context, long albumID, boolean isForMhl)
    {
        // An ID of -1 means no album; both early exits return null, which callers treat as no art.
        if (context == null || albumID == -1) {
            return null;
        }
        
        ContentResolver cr = context.getContentResolver();

        String albumName = null;

        //--- パラメータなしVer. で Album Name を取得。それを使って Album Art List を作成する。
        // 1. Album ID を使って album name を検索。
        Cursor cursor = null;
        try {
            cursor = QueryUtils.queryWithId(cr, QueryUtils.AlbumUriComposer, albumID,
                _projection_albumname, _selection_albumname, null, null);

            // The name is used only when the ID maps to exactly one row.
            if (cursor != null  &&  cursor.getCount() == 1) {
                if (cursor.moveToFirst()) {
                    albumName = cursor.getString(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // 2. album name を使って album id を検索。
        if (albumName == null)  return null;    //アートワークを割り当てられないケース。

        LinkedHashMap<Long, String> albumArtList = new LinkedHashMap<Long, String>();
        String albumArt;
        
        try {
            // The pair supplies the selection string and its argument array for the album-name
            // match.
            Map<String, String> selectMap = new LinkedHashMap<String, String>();
            selectMap.put("album", albumName);
            Pair<String, String[]> pair = QueryUtils.makeSelection(selectMap);

            cursor = QueryUtils.queryWithoutId(cr,
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                _projection_albumart,
                pair.first,
                pair.second,
                _sortorder_albumart);

            if (cursor != null  &&  cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(0);
                        // The album_art value may be null; the LinkedHashMap keeps the query's
                        // ascending _id order.
                        albumArtList.put(id, cursor.getString(1));
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (albumArtList.size() == 0)  return null; //アートワークを割り当てられないケース。

        // この段階の albumArtList には albumName に一致する album id が全て入っている。
        // とりあえず Album Art List から albumID に対応する Album Art を取り出し返す。
        albumArt = albumArtList.get(albumID);

        Bitmap bitmap = getAlbumArtFromFile(albumArt);
        if (bitmap != null) {
            if (isForMhl == true)  //for MHL mode
            {
                bitmap = scaleForMhl(context, bitmap);
            }

            return bitmap;
        }

        //searching from android system
        bitmap = getAlbumArtFromProvider(cr, albumID);
        if (bitmap != null) {
            if (isForMhl == true)  //for MHL mode
            {
                bitmap = scaleForMhl(context, bitmap);
            }

            return bitmap;
        }

        // 何も取得できなかった場合。次の有効な Album Art を返す。
        // 探すときは同じ albumName を持つ他とのアルバムの Album Art を対象とする。
        Set<Long> otherAlbumIds;

        // Drops the requested ID so that the loop tries only other albums. Example: IDs 3, 8 and
        // 12 share a name and 8 has no art; 3 is tried (file, then provider) before 12, and the
        // first hit is returned, scaled in MHL mode.
        albumArtList.remove(albumID);
        otherAlbumIds = albumArtList.keySet();
        for (long other_albumID : otherAlbumIds) {

            albumArt = albumArtList.get(other_albumID);

            //このアルバムIDで取得を試みる。
            bitmap = getAlbumArtFromFile(albumArt);
            if (bitmap != null) {
                if (isForMhl == true)  //for MHL mode
                {
                    bitmap = scaleForMhl(context, bitmap);
                }
                return bitmap;
            }

            //searched from android system
            bitmap = getAlbumArtFromProvider(cr, other_albumID);
            if (bitmap != null) {
                if (isForMhl == true)  //for MHL mode
                {
                    bitmap = scaleForMhl(context, bitmap);
                }
                return bitmap;
            }
        }
        
        return null;
    }
    
    /**
     * Stretches vertically by 15% (a 200x200 image becomes 200x230) and then resizes with
     * DisplayUtils.getScaledBitmapForMhl. The source may be recycled, so callers must not use the
     * passed bitmap afterwards; an OutOfMemoryError or a null resize gives null.
     */
    private static Bitmap scaleForMhl(Context context, Bitmap origin) {
        Bitmap rtn;
        try {
            Matrix matrix = new Matrix();
            matrix.postScale(1f, 1.15f);    //ジャケット画像のアスペクト比を補正。
            Bitmap stretched = Bitmap.createBitmap(origin,
                0,
                0,  // x, y
                origin.getWidth(), origin.getHeight(),
                matrix, true);
            // Recycles only a distinct source, because when createBitmap returns the same object,
            // recycling it would destroy the result.
            if (stretched != origin) {
                origin.recycle();
            }

            //MHL画面サイズにリサイズ。
            rtn = DisplayUtils.getScaledBitmapForMhl(context, stretched);

            if (rtn == null) {
                AppLog.e(TAG, "!!!!! No memory !!!!!");
                rtn = null;
            }
            else {
                int height = rtn.getHeight();
            }
        }
        catch (OutOfMemoryError e) {
            AppLog.e(TAG, e.toString());
            rtn = null;
        }
        return rtn;
    }

    /**
     * Tries three sources in order: the album_art path stored for this album; the same path read
     * again after the provider decodes the art, with that bitmap serving only as a success check;
     * and the stored path of a same-named album that has art. Returns null when none names an
     * existing regular file.
     */
    public static String prepareArtwork(ContentResolver cr, long albumID)
    {
        if (cr == null  ||  albumID == -1) {
            return null;
        }

        String artworkPath = checkArtworkCacheExistence(cr, albumID);
        if (!TextUtils.isEmpty(artworkPath)) {
            File artwork = new File(artworkPath);
            if (artwork.exists()  &&  artwork.isFile()) {
                return artworkPath;
            }
        }

        Bitmap bitmap = getAlbumArtFromProvider(cr, albumID);
        if (bitmap != null) {
            artworkPath = checkArtworkCacheExistence(cr, albumID);  //cache path
            if (!TextUtils.isEmpty(artworkPath)) {
                File artwork = new File(artworkPath);
                if (artwork.exists()  &&  artwork.isFile()) {
                    return artworkPath;
                }
            }
        }

        long other_albumID = getAlbumArtFromOtherAlbum(cr, albumID);
        if (other_albumID != -1) {
            artworkPath = checkArtworkCacheExistence(cr, other_albumID);  //cache path
            if (!TextUtils.isEmpty(artworkPath)) {
                File artwork = new File(artworkPath);
                if (artwork.exists()  &&  artwork.isFile()) {
                    return artworkPath;
                }
            }
        }

        return null;
    }

    //
    // return: album id of another album with the same name that has album art. -1: no album art.
    //
    private static long getAlbumArtFromOtherAlbum(ContentResolver cr, long albumID) {
        if (cr == null  ||  albumID == -1) {
            return -1;
        }
        
        String albumName = null;

        //--- パラメータなしVer. で Album Name を取得。それを使って Album Art List を作成する。
        // 1. Album ID を使って album name を検索。
        Cursor cursor = null;
        try {
            // Unlike getAlbumArt, this passes the name as a bound argument to the fixed album=?
            // selection. Each candidate below is fully decoded only to test for art, and the
            // bitmap is then discarded.
            cursor = QueryUtils.queryWithId(cr, QueryUtils.AlbumUriComposer, albumID,
                _projection_albumname, _selection_albumname, null, null);

            if (cursor != null  &&  cursor.getCount() == 1) {
                if (cursor.moveToFirst()) {
                    albumName = cursor.getString(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // 2. album name を使って album id を検索。
        if (albumName == null)  return -1;

        LinkedHashMap<Long, String> albumArtList = new LinkedHashMap<Long, String>();
        Bitmap albumArt;
        
        try {
            cursor = QueryUtils.queryWithoutId(cr,
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                _projection_albumart,
                _selection_albumart,
                new String[] { albumName },
                _sortorder_albumart);

            if (cursor != null  &&  cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(0);
                        albumArtList.put(id, cursor.getString(1));
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        if (albumArtList.size() == 0)  return -1;
        
        // この段階の albumArtList には albumName に一致する album id が全て入っているので、
        // 一致する albumID は必要ないので albumID を削除。
        // 次の有効な Album Art を返す。

        albumArtList.remove(albumID);

        // 他とのアルバムの Album Art を返す。
        Set<Long> otherAlbumIds = albumArtList.keySet();
        for (long other_albumID : otherAlbumIds) {

            String path = albumArtList.get(other_albumID);
            albumArt = getAlbumArtFromFile(path);
            if (albumArt != null) {
                return other_albumID;
            }

            //searching from android system
            albumArt = getAlbumArtFromProvider(cr, other_albumID);
            if (albumArt != null) {
                return other_albumID;
            }
        }
        
        return -1;
    }

    /**
     * Returns the album_art value only when it names an existing regular file; null for an empty
     * value, a missing file, a directory, or an ID that does not map to exactly one row.
     */
    private static String checkArtworkCacheExistence(ContentResolver cr, long albumID)
    {
        if (cr == null  ||  albumID == -1) {
            return null;
        }

        String path = null;

        Cursor c = null;
        try {
            c = QueryUtils.queryWithId(cr, QueryUtils.AlbumUriComposer, albumID,
                  _projection_albumart, null, null, null);
                
            if (c != null  &&  c.moveToFirst()  &&  c.getCount() == 1) {
                path = CursorHelper.getString(c, "album_art");

                if (TextUtils.isEmpty(path)) {
                    return null;
                }
                File file = new File(path);
                if (!file.exists()) {
                    return null;
                }
                if (!file.isFile()) {
                    return null;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return path;
    }

    /**
     * Opens the provider's albumart entry for the ID and decodes it from the file descriptor.
     * Negative IDs are skipped, and a missing entry, OutOfMemoryError or SQLiteException each give
     * null silently; once opened, the descriptor is closed on every path.
     */
    private static Bitmap getAlbumArtFromProvider(ContentResolver cr, long albumID)
    {
        Bitmap bitmap = null;

        if (albumID >= 0) {
		    try {
			    Uri albumArtUri = ContentUris.withAppendedId(
			       Uri.parse("content://media/external/audio/albumart"), albumID);

			    ParcelFileDescriptor pfd = cr.openFileDescriptor(albumArtUri, "r");
			    if( pfd != null ) {
				    try {
					    FileDescriptor fd = pfd.getFileDescriptor();
                        bitmap = BitmapFactory.decodeFileDescriptor(fd);
				    }
				    finally {
					    try {
						    pfd.close();
					    }
					    catch (IOException e) {
					    }
				    }
			    }
		    }
		    catch( FileNotFoundException e ) {
		    }
		    catch( OutOfMemoryError e ) {
		    }
            catch (SQLiteException e) {
            }
        }

        return bitmap;
    }
    
    /**
     * A null path, a missing file, OutOfMemoryError or undecodable data each give null; the stream
     * is closed whenever it was opened.
     */
    public static Bitmap getAlbumArtFromFile(String albumArtPath)
    {
        if (albumArtPath == null)  return null;
        
        InputStream stream = null;
        Bitmap bitmap = null;
        try {
            stream = new FileInputStream(albumArtPath);
            bitmap = BitmapFactory.decodeStream(stream);
        }
        catch (FileNotFoundException e) {
        }
        catch (OutOfMemoryError e) {
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException e) {
                }
            }
        }

        return bitmap;
    }
    
    //----------------------------------------------------------------
    //  WRAPPERS
    //----------------------------------------------------------------
    public static void setAlbumArtAsync(long albumID, Context context, ImageView imageView, boolean isForMhl)
    {
        // Defaults to showing the transparent image while loading.
        setAlbumArtAsync(albumID, context, imageView, isForMhl, true);
    }

    public static void setAlbumArtAsync(long albumID, Context context, ImageView imageView, boolean isForMhl, boolean isTransparent)
    {
        // The tag records the album this view now expects; ArtworkPosting.setArtwork compares
        // against it so that a reused view is not given art for an album it no longer shows.
        imageView.setTag(AlbumArtTask.TAG_ALBUMART_ID, albumID);

        // A hit, including the default image for known artless albums, is shown at once without a
        // task.
        Bitmap bitmap = AlbumArtCache.getAlbumArt(albumID);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        else
        {
            if (isTransparent == true) {
                imageView.setImageResource(R.drawable.transparent);
            }

            // If a task for this album is already running, the view is only queued for its result;
            // otherwise a new task starts and the album is marked as processing.
            boolean isProcess = ArtworkPosting.isProcessing(albumID);
            if (isProcess == true) {
                ArtworkPosting.postRequest(albumID, albumID, imageView);
            }
            else {
                AlbumArtTask task = new AlbumArtTask(context, albumID, isForMhl);

                try {
                    task.execute();
                    // Registration follows execute, so a rejected task leaves nothing queued or
                    // marked.
                    ArtworkPosting.startArtwork(albumID, albumID, imageView);
                }
                catch (RejectedExecutionException e) {
                    //スレッドプールがいっぱいで処理ができない。
                    bitmap = AlbumArtCache.getAlbumArt(albumID);

                    if (bitmap == null) {
                        //get album art
                        bitmap = getAlbumArt(context, albumID, isForMhl);

                        //update cache
                        AlbumArtCache.setAlbumArt(albumID, bitmap);
                    }

                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                    else {
                        //スレッドを使わずに直接表示。
                        if (isForMhl == false) {
                            imageView.setImageResource(R.drawable.sym_albumart_small_noimage);
                        }
                        else {
                            imageView.setImageBitmap(AlbumArtCache.getDefaultBitmap());
                        }
                    }
                }

            }
        }
    }
}
