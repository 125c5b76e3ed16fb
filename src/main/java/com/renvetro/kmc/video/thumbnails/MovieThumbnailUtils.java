/*
 * Shows a video's thumbnail in an ImageView, fetching it off the main thread when it is not
 * cached. getThumbnailAsync tries AlbumArtCache first. On a miss it shows a transparent
 * placeholder and either joins an artwork request already running for the same id through
 * ArtworkPosting, or starts a ThumbnailTask. The task reads the MediaStore mini thumbnail, stores
 * it in the cache and hands it to ArtworkPosting.setArtwork.
 */
package com.renvetro.kmc.video.thumbnails;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.artwork.AlbumArtCache;
import com.renvetro.kmc.artwork.ArtworkPosting;
import com.renvetro.kmc.tools.AppLog;

import java.util.concurrent.RejectedExecutionException;

public class MovieThumbnailUtils {
    private static final String TAG = MovieThumbnailUtils.class
            .getSimpleName();

    public static void getThumbnailAsync(Context context, int id, ImageView iv) {
        if (context == null || iv == null) {
            return;
        }

        // Records which id the view is now meant to show, as a Long under the album art tag key,
        // before any result can arrive.
        iv.setTag(R.string.tag_key_albumart_id, Long.valueOf(id));

        Bitmap thumbnail = AlbumArtCache.getAlbumArt(id);

        if (thumbnail != null) {
            iv.setImageBitmap(thumbnail);

        } else {
            // アートワークなし、透明画像を表示しておく
            iv.setImageResource(R.drawable.transparent);

            // A second request for an id already in progress does not start another task; the view
            // is only registered for the pending result.
            boolean processing = ArtworkPosting.isProcessing(id);
            if (processing) {
                // 何らかのスレッドが存在するので、Mappingテーブルに登録する
                ArtworkPosting.postRequest(id, id, iv);

            } else {
                // アートワークなし、新規アートワークスレッド作成
                ThumbnailTask task = new ThumbnailTask(context, id);
                try {
                    // アートワークスレッド起動
                    task.execute();
                    // Registered only after execute succeeds, so a rejected task leaves no mapping
                    // behind.
                    ArtworkPosting.startArtwork(id, id, iv);

                } catch (RejectedExecutionException e) {
                    // When the executor refuses the task, the thumbnail is read synchronously on
                    // the calling thread and not cached. An OutOfMemoryError there leaves the
                    // transparent placeholder in place.
                    try {
                        // スレッドが起動できない場合はその場でMediaStoreから取得する
                        thumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, null);
                        if (thumbnail == null) {
                            // 失敗した場合は defaultアートワーク
                            iv.setImageResource(R.drawable.sym_movie_thumb);
                        } else {
                            iv.setImageBitmap(thumbnail);
                        }
                    } catch (OutOfMemoryError e1) {
                        AppLog.d(TAG, e1.toString());
                    }
                }

            }
        }
    }

    /**
     * Loads one video's thumbnail; the same id serves as the MediaStore video id and as the cache
     * key.
     */
    private static class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
        private final Context context;
        private final int id;

        public ThumbnailTask(Context context, int id) {
            this.context = context;
            this.id = id;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap artwork = null;

            // Whatever getThumbnail returns, null included, is stored in the cache. On
            // OutOfMemoryError nothing is cached and null is posted.
            try {
                // ビットマップ変換
                artwork = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, null);
                // キャッシュ保存
                AlbumArtCache.setAlbumArt(id, artwork);
            } catch (OutOfMemoryError e) {
                AppLog.e(TAG, e.toString());
                artwork = null;
            }

            return artwork;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // アートワーク設定
            ArtworkPosting.setArtwork(context, id, result, true);
        }
    }
}
