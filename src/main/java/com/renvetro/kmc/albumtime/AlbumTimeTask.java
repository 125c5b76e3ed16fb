/*
 * Sums the durations of music tracks in the media store that match an album, optionally narrowed
 * by artist and by genre, and writes the total into a TextView. Each wider constructor delegates
 * to the narrower one and then overrides _mode, so the constructor chosen fixes which query runs.
 * doInBackground builds a selection for that mode, queries, and adds up the single duration column
 * off the UI thread. onPostExecute writes the sum only if the view's album-id tag still equals
 * this task's album id.
 */
package com.renvetro.kmc.albumtime;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.AudioColumns;
import android.util.Pair;
import android.widget.TextView;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.tools.QueryUtils;
import com.renvetro.kmc.tools.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * アルバムの曲の総再生時間を計算するクラス。
 */
public class AlbumTimeTask extends AsyncTask<Void, Void, Long> {

    /** Album情報を識別する為のTagKey */
    public static final int TAG_ALBUM_ID = R.string.tag_key_album_id;
    // 以下4項目はAlbumのmode
    static final int MODE_None = -1;
    /**
     * These values are compared only against _mode in doInBackground; a mode matching none of the
     * four branches leaves the cursor null and yields no result.
     */
    static final int MODE_AlbumTime = 1;
    static final int MODE_ArtistAlbumTime = 2;
    static final int MODE_GenreArtistAlbumTime = 3;
    /** アナライザ前のUnknownのGenre内のアルバムtime表示 */
    static final int MODE_UnknownGenreArtistAlbumTime = 4;
    /** ALBUM_TABLE */
    private static final String[] PROJECTION_Album = new String[] {
        AudioColumns.DURATION
    };
    private static final String SELECTION_Album = AudioColumns.ALBUM + "=? AND "
            + AudioColumns.IS_MUSIC + "=?";

    /** ARTIST_ALBUM_TABLE */
    private static final String[] PROJECTION_ArtistAlbum = new String[] {
        AudioColumns.DURATION
    };
    private static final String SELECTION_ArtistAlbum = AudioColumns.ARTIST + "=? AND "
            + AudioColumns.ALBUM + "=? AND " + AudioColumns.IS_MUSIC + "=?";

    /** GENRE_ARTIST_ALBUM_TABLE */
    private static final String[] PROJECTION_GenreArtistAlbum = new String[] {
        AudioColumns.DURATION
    };
    private static final String SELECTION_GenreArtistAlbum = AudioColumns.ARTIST + "=? AND "
            + AudioColumns.ALBUM + "=? AND " + AudioColumns.IS_MUSIC + "=?";

    /**
     * Written in the constructor and in onPostExecute; its tag under the album-id key decides
     * whether a finished result is shown.
     */
    private TextView _timeText;
    private String _albumName;
    /**
     * -1 is the no-genre value: the genre constructor picks MODE_UnknownGenreArtistAlbumTime when
     * it receives -1.
     */
    private long _genreId = -1;
    private String _artistName = null;
    private long _albumId = -1;
    private int _mode = -1;
    private Context _context = null;

    /**
     * Sets the TextView's text, so it must be called on the UI thread; that placeholder text stays
     * if the task ends with no result.
     */
    public AlbumTimeTask(final Context context, final long albumId, final String albumName, final TextView timeText) {
        _context = context;
        _albumId = albumId;
        _albumName = albumName;
        _timeText = timeText;
        _timeText.setText(R.string.invalid_time_format);
        _mode = MODE_AlbumTime;
    }
    public AlbumTimeTask(final Context context, final String artistName, final long albumId,
            final String albumName, final TextView timeText) {
        // The base constructor sets MODE_AlbumTime first, so the assignment below must follow the
        // delegation to take effect.
        this(context, albumId, albumName, timeText);
        _artistName = artistName;
        _mode = MODE_ArtistAlbumTime;
    }
    public AlbumTimeTask(final Context context, final long genreId, final String artistName, final long albumId,
            final String albumName, final TextView timeText) {
        this(context, artistName, albumId, albumName, timeText);
        _genreId = genreId;
        // Example: genreId 5 selects the genre-scoped query, while genreId -1 selects the
        // unknown-genre query built from a preference string.
        if (genreId != -1) {
            _mode = MODE_GenreArtistAlbumTime;
        } else {
            _mode = MODE_UnknownGenreArtistAlbumTime;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected Long doInBackground(Void... params) {
        Long result = null;
        Cursor cursor = null;
        try {
            // LinkedHashMap keeps put order, so the columns reach makeSelection in the order they
            // are added below.
            final Map<String, String> selectMap = new LinkedHashMap<String, String>();
            Pair<String, String []> makedSelections;
            if (_mode == MODE_AlbumTime) {
                selectMap.put(AudioColumns.ALBUM, _albumName);
                // is_music is matched as the string "1" through a bound argument rather than
                // written into the selection.
                selectMap.put(AudioColumns.IS_MUSIC, String.valueOf(1));
                makedSelections = QueryUtils.makeSelection(selectMap);
                cursor = QueryUtils.queryWithoutId(_context.getContentResolver(), Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION_Album,
                        makedSelections.first, makedSelections.second, null);
            } else if (_mode == MODE_ArtistAlbumTime) {
                selectMap.put(AudioColumns.ARTIST, _artistName);
                selectMap.put(AudioColumns.ALBUM, _albumName);
                selectMap.put(AudioColumns.IS_MUSIC, String.valueOf(1));
                makedSelections = QueryUtils.makeSelection(selectMap);
                cursor = QueryUtils.queryWithoutId(_context.getContentResolver(), Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION_ArtistAlbum,
                        makedSelections.first, makedSelections.second, null);
            } else if (_mode == MODE_GenreArtistAlbumTime) {
                selectMap.put(AudioColumns.ARTIST, _artistName);
                selectMap.put(AudioColumns.ALBUM, _albumName);
                selectMap.put(AudioColumns.IS_MUSIC, String.valueOf(1));
                makedSelections = QueryUtils.makeSelection(selectMap);
                // The genre restriction reaches the query only through _genreId and
                // GenreUriComposer; the selection itself holds artist, album and is_music.
                cursor = QueryUtils.queryWithId(_context.getContentResolver(),
                        QueryUtils.GenreUriComposer, _genreId, PROJECTION_GenreArtistAlbum,
                        makedSelections.first, makedSelections.second, null);
            } else if (_mode == MODE_UnknownGenreArtistAlbumTime) {
                // '(unknownBlock) AND (artist=? AND album=? AND is_music!=0'
                String unknownBlock = PreferenceUtilities.getUnknownQueryString(_context);
                // With no unknown-genre clause in the preferences, no query runs, the cursor stays
                // null and the result is null.
                if (unknownBlock != null) {
                    selectMap.put(AudioColumns.ARTIST, _artistName);
                    selectMap.put(AudioColumns.ALBUM, _albumName);
                    makedSelections = QueryUtils.makeSelection(selectMap);
                    StringBuilder sb = new StringBuilder(unknownBlock);
                    // The arguments come only from makedSelections.second and bind to placeholders
                    // in order, so the preference clause must carry no placeholders of its own for
                    // artist and album to line up.
                    sb.append(") AND (").append(makedSelections.first).append(" AND is_music!=0");
                    cursor = QueryUtils.queryWithoutId(_context.getContentResolver(), Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION_Album,
                            sb.toString(), makedSelections.second, null);
                }
            }

            // No cursor or no rows gives null rather than 0, so the view keeps its placeholder.
            // Example: durations 180000 and 240000 give 420000.
            if (cursor != null && cursor.moveToFirst()) {
                long sumTime = 0;
                do {
                    // Column 0 is DURATION, the only column in every projection used above.
                    sumTime += cursor.getLong(0);
                } while (cursor.moveToNext());
                result = sumTime;
            }
        } finally {
            // Closed in finally so the cursor is released even when the query or the summing
            // throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    protected void onPostExecute(final Long result) {
        if (result != null) {
            // 他のアルバムのクエリ結果でTextを更新させない為にidで判別。
            final Long tagValue = (Long)_timeText.getTag(R.string.tag_key_album_id);
            // tagValue is unboxed for this comparison, so it compares numbers; a view with no tag
            // is never updated.
            if (tagValue != null && tagValue == _albumId) {
                _timeText.setText(StringUtils.formatTimeCode(result));
            }
        }
    }

}
