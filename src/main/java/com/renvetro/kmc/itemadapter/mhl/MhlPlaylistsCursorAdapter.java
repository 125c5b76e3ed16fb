/*
 * Binds playlist rows from a cursor into list item views, scales them to the display, and gives
 * them a toned-down look without a click listener while isRunning() is true. Sizes are converted
 * once in the constructor and applied only on a view's first bind; every bind then sets the
 * listener, title, icon and colors from the current running state. The song count is not read from
 * the cursor: the count text view and the playlist id are passed to
 * ChildItemCntUtils.setChildItemCntAsync, which fills it asynchronously. The playlist id and raw
 * name are stored as view tags at the end of each bind.
 */
package com.renvetro.kmc.itemadapter.mhl;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Playlists;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.itemcount.ChildItemCntUtils;
import com.renvetro.kmc.tools.StringUtils;

public class MhlPlaylistsCursorAdapter extends AbstractMhlCursorAdapter {

    /** 「プレイリストID」 タグキー */
    public static final int TAG_PLAYLIST_ID = R.id.tag_key_playlist_id;
    /**
     * Tag key for the raw Playlists.NAME value, stored before the running-state translation.
     */
    public static final int TAG_PLAYLIST_NAME = R.id.tag_key_playlist_name;

    /**
     * Listener given to rows while not running; bindView removes it while running.
     */
    private View.OnClickListener _onClickListener = null;

    /**
     * Pixel sizes below are computed once in the constructor and reused for every row; horizontal
     * ones go through the horizontal helper, and vertical ones, font sizes included, through the
     * vertical helper.
     */
    private final int PX_LIST_VERTICAL_PADDING;
    private final int PX_TITLE_FONT_SIZE;
    private final int PX_ICON_LEFT_MARGIN;
    private final int PX_ICON_WIDTH;
    private final int PX_ICON_HEIGHT;
    private final int PX_NUM_SONGS_FONT_SIZE;
    private final int PX_NUM_SONGS_WIDTH;
    private final int PX_NUM_SONGS_RIGHT_MARGIN;


    /**
     * 再生リスト一覧 Adapter
     *
     * @param context
     * @param cursor
     * @param listener
     */
    public MhlPlaylistsCursorAdapter( Context context, Cursor cursor, View.OnClickListener listener ) {
        super( context, cursor, R.layout.mhl_list_item_playlists, false, Playlists.NAME );

        _onClickListener = listener;

        // Get layout setting
        Resources res = context.getResources();

        PX_LIST_VERTICAL_PADDING = getMeasuredVerticalSize( res.getDimensionPixelSize( R.dimen.mhl_browsing_list_vertical_padding ) );
        PX_TITLE_FONT_SIZE = getMeasuredVerticalSize( res.getDimensionPixelSize( R.dimen.mhl_browsing_list_large_font_size ) );
        PX_ICON_LEFT_MARGIN = getMeasuredHorizontalSize( res.getDimensionPixelSize( R.dimen.mhl_browsing_playlist_icon_left_margin ) );
        PX_ICON_WIDTH = getMeasuredHorizontalSize( res.getDimensionPixelSize( R.dimen.mhl_browsing_list_icon_size ) );
        // The same icon-size dimension is scaled twice, horizontally for the width and vertically
        // for the height, so the two can come out different.
        PX_ICON_HEIGHT = getMeasuredVerticalSize( res.getDimensionPixelSize( R.dimen.mhl_browsing_list_icon_size ) );
        PX_NUM_SONGS_FONT_SIZE = getMeasuredVerticalSize( res.getDimensionPixelSize( R.dimen.mhl_browsing_list_small_font_size ) );
        PX_NUM_SONGS_WIDTH = getMeasuredHorizontalSize( res.getDimensionPixelSize( R.dimen.mhl_browsing_playlist_num_songs_width ) );
        PX_NUM_SONGS_RIGHT_MARGIN = getMeasuredHorizontalSize( res.getDimensionPixelSize( R.dimen.mhl_browsing_list_right_margin ) );
    }


    /** {@inheritDoc} */
    @Override
    public void bindView( View view, Context context, Cursor cursor ) {
        if ( ( cursor == null ) || cursor.isClosed() || ( view == null ) ) {  // Exception ignorance needless.
            return;
        }

        // A missing playlist id tag means this view has never been bound, since the tag is only
        // written at the end; sizing therefore runs once per inflated view and is skipped when the
        // view is recycled.
        if ( view.getTag( TAG_PLAYLIST_ID ) == null ) {
            LinearLayout layout = ( LinearLayout )view.findViewById( R.id.mhl_playlist_item );
            layout.setPadding( 0, PX_LIST_VERTICAL_PADDING, 0, PX_LIST_VERTICAL_PADDING );

            TextView text = ( TextView )view.findViewById( R.id.mhl_playlist_title );
            text.setTextSize( TypedValue.COMPLEX_UNIT_PX, PX_TITLE_FONT_SIZE );

            ImageView icon = ( ImageView )view.findViewById( R.id.mhl_num_songs_icon );
            LinearLayout.LayoutParams params = ( LinearLayout.LayoutParams )icon.getLayoutParams();
            params.width = PX_ICON_WIDTH;
            params.height = PX_ICON_HEIGHT;
            params.leftMargin = PX_ICON_LEFT_MARGIN;
            icon.setLayoutParams( params );

            TextView numSongsText = ( TextView )view.findViewById( R.id.mhl_num_songs );
            numSongsText.setTextSize( TypedValue.COMPLEX_UNIT_PX, PX_NUM_SONGS_FONT_SIZE );
            params = ( LinearLayout.LayoutParams )numSongsText.getLayoutParams();
            params.width = PX_NUM_SONGS_WIDTH;
            params.rightMargin = PX_NUM_SONGS_RIGHT_MARGIN;
            numSongsText.setLayoutParams( params );
        }

        // The listener follows the current running state on every bind, so a recycled row never
        // keeps one chosen under the other state.
        if ( ! isRunning() ) {
            view.setOnClickListener( _onClickListener );
        } else {
            view.setOnClickListener( null );
        }

        TextView text = ( TextView )view.findViewById( R.id.mhl_playlist_title );
        String orgTitle = getString( cursor, Playlists.NAME );
        // Only the shown title passes through StringUtils.translateTextWhenRunning; the tag keeps
        // the name exactly as the cursor returned it.
        String title = StringUtils.translateTextWhenRunning( orgTitle );
        text.setText( title );

        // Colors and the icon drawable are resolved again on every bind, so a rebound view matches
        // the current running state.
        if ( isRunning() ) {
            text.setTextColor( ContextCompat.getColor( context, R.color.mhl_tone_down_color ) );
        } else {
            text.setTextColor( ContextCompat.getColor( context, R.color.mhl_list_item_main_font_color ) );
        }

        // 曲数アイコン
        ImageView icon = ( ImageView )view.findViewById( R.id.mhl_num_songs_icon );
        if ( isRunning() ) {
            icon.setImageResource( R.drawable.mhl_icon_onlist_song_d );
        } else {
            icon.setImageResource( R.drawable.mhl_icon_onlist_song );
        }

        TextView numSongsText = ( TextView )view.findViewById( R.id.mhl_num_songs );
        if ( isRunning() ) {
            numSongsText.setTextColor( ContextCompat.getColor( context, R.color.mhl_tone_down_color ) );
        } else {
            numSongsText.setTextColor( ContextCompat.getColor( context, R.color.mhl_list_item_sub2_font_color ) );
        }

        // 曲数表示 ( 非同期処理 )
        long pId = getLong( cursor, Playlists._ID );
        // numSongsText gets no text here; the async helper receives the view and writes the count
        // into it.
        ChildItemCntUtils.setChildItemCntAsync( ChildItemCntUtils.CHILDITEMKIND_PlaylistSongs, pId, context, numSongsText, pId, new String[0] );

        // Id設定
        view.setTag( TAG_PLAYLIST_ID, pId );
        view.setTag( TAG_PLAYLIST_NAME, orgTitle );
    }

}
