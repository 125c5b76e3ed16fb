/*
 * Supplies rows for a list of songs given as an array of media ids, and marks the one currently
 * playing. getView inflates and sizes a row once, then on every bind runs a query keyed by that
 * position's id with PROJECTION, fills title, artist and duration, shows or hides the playing
 * mark, and stores id, file path and position as tags, closing the cursor afterwards. _songIndex,
 * _songId and _isRunning are the state getView reads; setSongInfo and setRunningState change it
 * and call notifyDataSetChanged so visible rows are bound again. Pixel sizes are scaled once in
 * the constructor against the display size read there.
 */
package com.renvetro.kmc.itemadapter.mhl;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.activities.tools.MHLActivity;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.DisplayUtils;
import com.renvetro.kmc.tools.MetaUtils;
import com.renvetro.kmc.tools.QueryUtils;
import com.renvetro.kmc.tools.StringUtils;

public class MhlPlayingSongsAdapter extends BaseAdapter {

    /** TAG */
    private static final String TAG = MhlPlayingSongsAdapter.class.getSimpleName();

    /** 「曲ID」 タグキー */
    public static final int TAG_SONG_ID = R.string.tag_key_song_id;
    /** 「パス」 タグキー */
    public static final int TAG_PATH = R.string.tag_key_path;
    /** 「再生順」 タグキー */
    public static final int TAG_PLAY_ORDER = R.string.tag_key_play_order;


    // 各 Column 名
    private static final String[] PROJECTION = new String[] {
        BaseColumns._ID,
        AudioColumns.DATA,
        AudioColumns.TITLE,
        AudioColumns.ARTIST,
        AudioColumns.DURATION,
    };

    /** 再生中のソングインデクス */
    private long _songIndex = -1;
    /** 現在再生中の曲ID */
    private long _songId = -1;

    private boolean _isRunning = false;  // 走行中状態に対応するため

    /**
     * Song ids in list order; its length is the row count and each position indexes into it. The
     * reference is kept, not copied.
     */
    private final long[] _songIds;
    private final View.OnClickListener _listener;

    private final Context _context;
    private final LayoutInflater _inflater;
    private final Resources _resource;
    /**
     * Display size captured once in the constructor; both scaling helpers use it, and because the
     * fields are final it is never updated.
     */
    private final int _displayWidth;
    private final int _displayHeight;

    private final int PX_ICON_WIDTH;
    private final int PX_ICON_HEIGHT;
    private final int PX_TEXT_LEFT_MARGIN;
    private final int PX_TEXT_RIGHT_MARGIN;
    private final int PX_TITLE_FONT_SIZE;
    private final int PX_ARTIST_TOP_MARGIN;
    private final int PX_ARTIST_FONT_SIZE;
    private final int PX_DURATION_WIDTH;
    private final int PX_DURATION_RIGHT_MARGIN;
    private final int PX_DURATION_FONT_SIZE;


    /**
     * Constructor
     *
     * @param context
     * @param songIds songIds
     * @param songIndex
     * @param songId _ID
     * @param listener ユーザアクションリスナ
     */
    public MhlPlayingSongsAdapter( Context context, long[] songIds, long songIndex, long songId, View.OnClickListener listener ) {
        // Initialize fields
        _songIds = songIds;
        // Initial playing position and id; the mark appears only on a row where both match.
        _songIndex = songIndex;
        _songId = songId;
        _listener = listener;
        _context = context;
        _inflater = ( LayoutInflater )context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        _resource = context.getResources();

        // The display size has to be read before the PX_ values below, because the scaling helpers
        // read _displayWidth and _displayHeight, which would otherwise still be 0.
        Pair<Integer, Integer> size = DisplayUtils.getDisplaySize( context );
        _displayWidth = size.first;
        _displayHeight = size.second;

        // Initialize measurements
        PX_ICON_WIDTH = getMeasuredHorizontalSize( _resource.getDimensionPixelSize( R.dimen.mhl_playing_icon_width ) );
        PX_ICON_HEIGHT = getMeasuredVerticalSize( _resource.getDimensionPixelSize( R.dimen.mhl_playing_icon_height ) );
        PX_TEXT_LEFT_MARGIN = getMeasuredHorizontalSize( _resource.getDimensionPixelSize( R.dimen.mhl_playing_text_left_margin ) );
        PX_TEXT_RIGHT_MARGIN = getMeasuredHorizontalSize( _resource.getDimensionPixelSize( R.dimen.mhl_playing_text_right_margin ) );
        PX_TITLE_FONT_SIZE = getMeasuredVerticalSize( _resource.getDimensionPixelSize( R.dimen.mhl_browsing_list_large_font_size ) );
        PX_ARTIST_TOP_MARGIN = getMeasuredVerticalSize( _resource.getDimensionPixelSize( R.dimen.mhl_playing_artist_top_margin ) );
        PX_ARTIST_FONT_SIZE = getMeasuredVerticalSize( _resource.getDimensionPixelSize( R.dimen.mhl_browsing_list_small_font_size ) );
        PX_DURATION_WIDTH = getMeasuredHorizontalSize( _resource.getDimensionPixelSize( R.dimen.mhl_playing_duration_width ) );
        PX_DURATION_RIGHT_MARGIN = getMeasuredHorizontalSize( _resource.getDimensionPixelSize( R.dimen.mhl_playing_list_right_margin ) );
        PX_DURATION_FONT_SIZE = getMeasuredVerticalSize( _resource.getDimensionPixelSize( R.dimen.mhl_browsing_list_small_font_size ) );

        // The running state is only taken from an MHLActivity host; with any other context it
        // stays false until setRunningState is called.
        if ( context instanceof MHLActivity ) {
            MHLActivity activity = ( MHLActivity )context;
            _isRunning = activity.isRunning();
        } else {
            AppLog.d(TAG, "Unknown host context for the adapter!");
        }
    }


    /**
     * Scales a resource pixel size against the display width captured in the constructor.
     */
    private int getMeasuredHorizontalSize( int origin ) {
        return DisplayUtils.getMeasuredHorizontalSize( origin, _displayWidth );
    }


    /**
     * Scales a resource pixel size against the display height captured in the constructor.
     */
    private int getMeasuredVerticalSize( int origin ) {
        return DisplayUtils.getMeasuredVerticalSize( origin, _displayHeight );
    }


    /** {@inheritDoc} */
    @Override
    public int getCount() {
        // A null id array counts as an empty list, so the adapter yields no rows.
        return ( ( _songIds == null ) ? 0 : _songIds.length );
    }

    /** {@inheritDoc} */
    @Override
    public Object getItem( int position ) {
        // Rows carry no item object; the song's data is kept in the row view's tags instead.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public long getItemId( int position ) {
        // The position serves as the row id instead of the song id, so a song that appears twice
        // still gets two distinct ids.
        return position;
    }


    /** {@inheritDoc} */
    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        View v = convertView;
        // Only a freshly inflated row gets sizes and starting colors; a recycled convertView keeps
        // the ones set when it was inflated.
        if ( v == null ) {
            v = _inflater.inflate( R.layout.mhl_list_item_play_songs, null );

            // 再生中画像サイズ
            ImageView image = ( ImageView )v.findViewById( R.id.playing_mark );
            LinearLayout.LayoutParams params = ( LinearLayout.LayoutParams )image.getLayoutParams();
            params.width = PX_ICON_WIDTH;
            params.height = PX_ICON_HEIGHT;
            image.setLayoutParams( params );

            // テキスト
            LinearLayout linearLayout = ( LinearLayout )v.findViewById( R.id.playing_text );
            params = ( LinearLayout.LayoutParams )linearLayout.getLayoutParams();
            params.leftMargin = PX_TEXT_LEFT_MARGIN;
            params.rightMargin = PX_TEXT_RIGHT_MARGIN;
            linearLayout.setLayoutParams( params );

            // 曲名
            TextView textView = ( TextView )v.findViewById( R.id.playing_songs_title );
            textView.setTextSize( TypedValue.COMPLEX_UNIT_PX, PX_TITLE_FONT_SIZE );
            // Starting colors go through setTextColor, which uses the toned-down color if running
            // at inflate time; rows that the query finds get their colors set again below.
            setTextColor( textView, ContextCompat.getColor( _context, R.color.mhl_list_item_main_font_color ) );

            // アーティスト
            textView = ( TextView )v.findViewById( R.id.playing_songs_artist );
            textView.setTextSize( TypedValue.COMPLEX_UNIT_PX, PX_ARTIST_FONT_SIZE );
            setTextColor( textView, ContextCompat.getColor( _context, R.color.mhl_list_item_sub1_font_color ) );
            params = ( LinearLayout.LayoutParams )textView.getLayoutParams();
            params.topMargin = PX_ARTIST_TOP_MARGIN;
            textView.setLayoutParams( params );

            // 再生時間
            textView = ( TextView )v.findViewById( R.id.playing_songs_duration );
            textView.setTextSize( TypedValue.COMPLEX_UNIT_PX, PX_DURATION_FONT_SIZE );
            setTextColor( textView, ContextCompat.getColor( _context, R.color.mhl_list_item_sub2_font_color ) );
            params = ( LinearLayout.LayoutParams )textView.getLayoutParams();
            params.width = PX_DURATION_WIDTH;
            params.rightMargin = PX_DURATION_RIGHT_MARGIN;
            textView.setLayoutParams( params );
        }

        // A position beyond the array is returned without being bound.
        if (position < _songIds.length) {
            // The listener is chosen before the query and is removed again in the else branch when
            // the song cannot be bound.
            if ( _isRunning ) {
                v.setOnClickListener( null );
            } else {
                v.setOnClickListener( _listener );
            }

            Cursor cursor = null;
            try {
                // One query per bound row, keyed by the song id at this position; selection,
                // selection arguments and sort order are all null.
                cursor = QueryUtils.queryWithId( _context.getContentResolver(), QueryUtils.MediaUriComposer, _songIds[position], PROJECTION, null, null, null );
                // If the query does not return exactly one row, the row's texts, mark and tags
                // are cleared and its click listener is removed.
                if ( ( cursor != null ) && cursor.moveToFirst() && cursor.getCount() == 1 ) {
                    // 再生中画像
                    ImageView image = ( ImageView )v.findViewById( R.id.playing_mark );
                    long id = getLong( cursor , BaseColumns._ID );
                    // The mark needs both the position and the id to match. With ids {5, 7, 5},
                    // _songIndex 2 and _songId 5, only position 2 is marked: position 0 has id 5
                    // but the wrong index, and if _songId were 7, position 2 would stay unmarked
                    // as well.
                    if ( ( _songIndex == position ) && ( id == _songId ) ) {
                        image.setVisibility( View.VISIBLE );
                    } else {
                        image.setVisibility( View.INVISIBLE );
                    }

                    // 各テキスト項目
                    int color;
                    TextView title = ( TextView )v.findViewById( R.id.playing_songs_title );
                    // Colors are resolved again on every bind, so a recycled row follows the
                    // current running state rather than the one at inflate time.
                    color = _isRunning ? R.color.mhl_tone_down_color : R.color.mhl_list_item_main_font_color;
                    title.setTextColor( ContextCompat.getColor( _context, color ) );

                    TextView artist = ( TextView )v.findViewById( R.id.playing_songs_artist );
                    color = _isRunning ? R.color.mhl_tone_down_color : R.color.mhl_list_item_sub1_font_color;
                    artist.setTextColor( ContextCompat.getColor( _context, color ) );

                    TextView time = ( TextView )v.findViewById( R.id.playing_songs_duration );
                    color = _isRunning ? R.color.mhl_tone_down_color : R.color.mhl_list_item_sub2_font_color;
                    time.setTextColor( ContextCompat.getColor( _context, color ) );

                    // The artist goes through MetaUtils.getDisplayArtist before the running-state
                    // translation; the title only goes through the translation.
                    title.setText( StringUtils.translateTextWhenRunning( getString( cursor, AudioColumns.TITLE ) ) );
                    artist.setText( StringUtils.translateTextWhenRunning( MetaUtils.getDisplayArtist( _context, getString( cursor, AudioColumns.ARTIST ) ) ) );
                    // MediaStore's DURATION column is in milliseconds; StringUtils.formatTimeCode
                    // turns that into the shown text.
                    long duration = getLong( cursor, AudioColumns.DURATION );
                    time.setText( StringUtils.formatTimeCode( duration ) );

                    // Tag データ設定
                    v.setTag( TAG_SONG_ID, _songIds[position] );
                    v.setTag( TAG_PATH, getString( cursor, AudioColumns.DATA ) );
                    v.setTag( TAG_PLAY_ORDER, position );
                } else {
                    v.setOnClickListener( null );
                    v.findViewById( R.id.playing_mark ).setVisibility( View.INVISIBLE );
                    ( ( TextView )v.findViewById( R.id.playing_songs_title ) ).setText( null );
                    ( ( TextView )v.findViewById( R.id.playing_songs_artist ) ).setText( null );
                    ( ( TextView )v.findViewById( R.id.playing_songs_duration ) ).setText( null );
                    // Clearing the tags as well keeps a recycled view from carrying the id, path
                    // and position of the song it showed before.
                    v.setTag( TAG_SONG_ID, null );
                    v.setTag( TAG_PATH, null );
                    v.setTag( TAG_PLAY_ORDER, null );
                }
            } finally {
                // The cursor is closed whether binding finishes or throws, so none outlives its
                // row.
                if ( cursor != null ) {
                    cursor.close();
                }
            }
        }

        return v;
    }


    /**
     * 再生曲を指定
     *
     * @param songIndex 再生曲インデクス
     * @param songId 再生中曲ID
     */
    public void setSongInfo( int songIndex, long songId ) {
        // songIndex is an int widened into the long field and compared with the row position in
        // getView.
        _songIndex = songIndex;
        _songId = songId;
        // Binding the visible rows again moves the playing mark; each of those binds runs its
        // row's query again.
        notifyDataSetChanged();
    }


    /**
     * Returns a string from the specified column.
     *
     * @param cursor cursor
     * @param columnName the name of the target column. This must be one of the columns declared in the projection.
     * @return the value as String.
     */
    private String getString( Cursor cursor, String columnName ) {
        // getColumnIndex returns -1 for a column the cursor lacks, which is not a valid index for
        // the read.
        return cursor.getString( cursor.getColumnIndex( columnName ) );
    }


    /**
     * Returns a long from the specified column.
     *
     * @param cursor cursor
     * @param columnName the name of the target column. This must be one of the columns declared in the projection.
     * @return the value as long.
     */
    private long getLong( Cursor cursor, String columnName ) {
        return cursor.getLong( cursor.getColumnIndex( columnName ) );
    }


    /**
     * 走行中状態を設定
     * @param isRunning
     */
    public void setRunningState( boolean isRunning ) {
        this._isRunning = isRunning;
        // Visible rows are bound again, which updates colors and listeners for rows the query
        // finds; sizes and starting colors of rows already inflated are not redone.
        notifyDataSetChanged();
    }


    /**
     * color must already be a resolved color value, as every caller passes. It is applied
     * directly, not looked up.
     */
    private void setTextColor( TextView textView, int color ) {
        // While running, the given color is ignored and the toned-down color is used instead.
        textView.setTextColor( _isRunning ? ContextCompat.getColor( _context, R.color.mhl_tone_down_color ) : color );
    }

}
