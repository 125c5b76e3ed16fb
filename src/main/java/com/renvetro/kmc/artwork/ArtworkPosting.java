/*
 * Tracks which album IDs have a load in progress and which image views wait for each. startArtwork
 * or postRequest queues a view, and setArtwork, called when a load finishes, gives the bitmap or a
 * no-image fallback to each waiting view whose tag still matches, then forgets that album. The
 * state sits in two static lists shared by all callers.
 */
package com.renvetro.kmc.artwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.ListBuilder;

import java.util.List;

public class ArtworkPosting
{
    //----------------------------------------------------------------
    //  CONSTANTS
    //----------------------------------------------------------------
    private static final String TAG = ArtworkPosting.class.getSimpleName();


    //----------------------------------------------------------------
    //  PRIVATE FIELDS
    //----------------------------------------------------------------
    static class ArtworkPostingRequest
    {
        long albumId;
        /**
         * The value the view's album-art tag must still hold when the result arrives; the callers
         * shown pass the album ID for both.
         */
        long tag;
        ImageView view;
    }


    /**
     * May hold several requests for one album or one view, while startArtwork adds each ID to
     * _processingArtwork at most once.
     */
    private static List<ArtworkPostingRequest> _postingList = ListBuilder.createList();
    private static List<Long> _processingArtwork = ListBuilder.createList();


    //----------------------------------------------------------------
    //  PUBLIC METHODS
    //----------------------------------------------------------------
    public static void clear()
    {
        _postingList.clear();
        _processingArtwork.clear();
    }

    public static boolean isProcessing(long albumId)
    {
        boolean rtn = false;

        for (Long startedId : _processingArtwork) {
            // The Long is unboxed, so this compares values, not references.
            if (startedId == albumId) {
                rtn = true;
                break;
            }
        }

        return rtn;
    }

    public static void postRequest(long albumId, long tag, ImageView view)
    {
        ArtworkPostingRequest info = new ArtworkPostingRequest();
        info.albumId = albumId;
        info.tag = tag;
        info.view = view;

        _postingList.add(info);
    }

    public static void startArtwork(long albumId, long tag, ImageView view)
    {
        postRequest(albumId, tag, view);

        // A duplicate start still queues its view but adds the ID only once, and is only logged.
        if (_processingArtwork.contains(albumId)) {
            AppLog.d(TAG, String.format("This album id (%d) already registered!", albumId));
        }
        else {
            _processingArtwork.add(albumId);
        }
    }

    public static void setArtwork(Context context, long albumId, Bitmap artwork, boolean isMhl)
    {
        List<ArtworkPostingRequest> deletes = ListBuilder.createList();

        for (ArtworkPostingRequest request : _postingList) {
            if (request.albumId == albumId) {
                ImageView view = request.view;

                // Skips views whose tag has since moved to another album, such as a reused list
                // row; the tag is unboxed to long for the comparison.
                if (request.tag == (long)view.getTag(R.string.tag_key_albumart_id)) {
                    if (artwork != null) {
                        view.setImageBitmap(artwork);
                    }
                    else {
                        if (isMhl == false) {
                            view.setImageResource(R.drawable.sym_albumart_small_noimage);
                        }
                        else {
                            view.setImageBitmap(AlbumArtCache.getDefaultBitmap());
                        }
                    }
                }

                // Each request for this album is dropped whether or not its view was updated, so
                // stale requests do not linger.
                deletes.add(request);
            }
        }

        // Removal waits until after the loop, since removing during the for-each could throw
        // ConcurrentModificationException.
        _postingList.removeAll(deletes);
        // A long cannot narrow to int, so this boxes to Long and calls remove(Object), not remove
        // by index; clearing the mark lets the next miss start a new task.
        _processingArtwork.remove(albumId);
    }
}
