/*
 * Binds genre rows from a cursor into list item views, scales their sizes to the display, and
 * switches to a toned-down look without a click listener while isRunning() is true. The
 * constructor converts dimension resources into scaled pixel sizes once, through the inherited
 * measuring helpers. bindView applies those sizes only the first time a row view is bound, then
 * fills the name and artist count from the GENRE_NAME, GENRE_ID and ARTITST_COUNT columns and
 * stores the id and raw name as view tags. Colors, icon drawable and click listener are chosen
 * again on every bind, so a recycled row always matches the current running state.
 */
package com.renvetro.kmc.itemadapter.mhl;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.tools.MetaUtils;
import com.renvetro.kmc.tools.StringUtils;

public class MhlGenresCursorAdapter extends AbstractMhlCursorAdapter {

    /** 「ジャンル」 タグキー */
    public static final int TAG_GENRE_ID = R.id.tag_key_genre_id;
    /**
     * Tag key for the raw GENRE_NAME value as read from the cursor, which can differ from the
     * title that is shown.
     */
    public static final int TAG_GENRE_NAME = R.id.tag_key_genre_name;

    /**
     * Listener attached to each row while not running; bindView detaches it while running.
     */
    private final View.OnClickListener _onClickListener;

    /**
     * Pixel sizes below are computed once in the constructor and reused for every row; horizontal
     * ones go through the horizontal helper, and vertical ones, font sizes included, through the
     * vertical helper.
     */
    private final int PX_LIST_PADDING;
    private final int PX_GENRE_FONT_SIZE;
    private final int PX_ICON_LEFT_MARGIN;
    private final int PX_ICON_WIDTH;
    private final int PX_ICON_HEIGHT;
    private final int PX_NUM_ARTISTS_FONT_SIZE;
    private final int PX_NUM_ARTISTS_WIDTH;
    private final int PX_NUM_ARTISTS_RIGHT_MARGIN;


    /**
     * ジャンル一覧 Adapter コンストラクタ
     *
     * @param context
     * @param cursor
     * @param listener
     */
    public MhlGenresCursorAdapter( Context context, Cursor cursor, View.OnClickListener listener ) {
        super( context, cursor, R.layout.mhl_list_item_genres, false, "GENRE_NAME" );

        _onClickListener = listener;

        // Get resources
        Resources res = context.getResources();

        PX_LIST_PADDING = getMeasuredVerticalSize( res.getDimensionPixelSize( R.dimen.mhl_browsing_list_vertical_padding ) );
        PX_GENRE_FONT_SIZE = getMeasuredVerticalSize( res.getDimensionPixelSize( R.dimen.mhl_browsing_list_large_font_size ) );
        PX_ICON_LEFT_MARGIN = getMeasuredHorizontalSize( res.getDimensionPixelSize( R.dimen.mhl_browsing_genre_icon_left_margin ) );
        PX_ICON_WIDTH = getMeasuredHorizontalSize( res.getDimensionPixelSize( R.dimen.mhl_browsing_list_icon_size ) );
        // The same icon-size dimension is scaled twice, horizontally for the width and vertically
        // for the height, so the two can come out different.
        PX_ICON_HEIGHT = getMeasuredVerticalSize( res.getDimensionPixelSize( R.dimen.mhl_browsing_list_icon_size ) );
        PX_NUM_ARTISTS_FONT_SIZE = getMeasuredVerticalSize( res.getDimensionPixelSize( R.dimen.mhl_browsing_list_small_font_size ) );
        PX_NUM_ARTISTS_WIDTH = getMeasuredHorizontalSize( res.getDimensionPixelSize( R.dimen.mhl_browsing_genre_num_artists_width ) );
        PX_NUM_ARTISTS_RIGHT_MARGIN = getMeasuredHorizontalSize( res.getDimensionPixelSize( R.dimen.mhl_browsing_list_right_margin ) );
    }


    /** {@inheritDoc} */
    @Override
    public void bindView( View view, Context context, Cursor cursor ) {
        if ( ( cursor == null ) || cursor.isClosed() || ( view == null ) ) {  // Exception ignorance needless.
            return;
        }

        // A missing genre id tag means this view has never been bound, because the tag is only
        // written further down; sizing therefore runs once per inflated view and is skipped when
        // the view is recycled.
        if ( view.getTag( TAG_GENRE_ID ) == null ) {
            LinearLayout layout = ( LinearLayout )view.findViewById( R.id.mhl_genre_item );
            layout.setPadding( 0, PX_LIST_PADDING, 0, PX_LIST_PADDING );
        
            TextView text = ( TextView )view.findViewById( R.id.mhl_genre_name );
            text.setTextSize( TypedValue.COMPLEX_UNIT_PX, PX_GENRE_FONT_SIZE );

            ImageView icon = ( ImageView )view.findViewById( R.id.mhl_genre_artist_icon );
            LinearLayout.LayoutParams params = ( LinearLayout.LayoutParams )icon.getLayoutParams();
            params.width = PX_ICON_WIDTH;
            params.height = PX_ICON_HEIGHT;
            params.leftMargin = PX_ICON_LEFT_MARGIN;
            icon.setLayoutParams( params );

            // The artist count uses the mhl_num_albums view id; its size and margin are set here
            // and its text on every bind.
            TextView numArtistsText = ( TextView )view.findViewById( R.id.mhl_num_albums );
            numArtistsText.setTextSize( TypedValue.COMPLEX_UNIT_PX, PX_NUM_ARTISTS_FONT_SIZE );
            params = ( LinearLayout.LayoutParams )numArtistsText.getLayoutParams();
            params.width = PX_NUM_ARTISTS_WIDTH;
            params.rightMargin = PX_NUM_ARTISTS_RIGHT_MARGIN;
            numArtistsText.setLayoutParams( params );
        }

        long genreId = getLong( cursor, "GENRE_ID" );
        String orgTitle = getString( cursor, "GENRE_NAME" );

        // Tags hold the cursor values, the id as a boxed Long and the untranslated name, not the
        // displayed title.
        view.setTag( TAG_GENRE_ID, genreId );
        view.setTag( TAG_GENRE_NAME, orgTitle );

        TextView text = ( TextView )view.findViewById( R.id.mhl_genre_name );
        // The shown title is derived in two steps: the raw name goes through
        // MetaUtils.getDisplayGenre, then through StringUtils.translateTextWhenRunning.
        String title = StringUtils.translateTextWhenRunning( MetaUtils.getDisplayGenre( context, orgTitle ) );
        text.setText( title );

        // Colors are resolved again on every bind, so a view inflated under one running state is
        // corrected when it is rebound under the other.
        if ( isRunning() ) {
            text.setTextColor( ContextCompat.getColor( context, R.color.mhl_tone_down_color ) );
        } else {
            text.setTextColor( ContextCompat.getColor( context, R.color.mhl_list_item_main_font_color ) );
        }

        // アーティスト数アイコン設定
        ImageView icon = ( ImageView )view.findViewById( R.id.mhl_genre_artist_icon );
        if ( isRunning() ) {
            icon.setImageResource( R.drawable.mhl_icon_onlist_artist_d );
        } else {
            icon.setImageResource( R.drawable.mhl_icon_onlist_artist );
        }

        // アーティスト数 テキスト設定
        int numArtists = getInt( cursor, "ARTITST_COUNT" );
        TextView numArtistsText = ( TextView )view.findViewById( R.id.mhl_num_albums );
        numArtistsText.setText( String.valueOf( numArtists ) );
        if ( isRunning() ) {
            numArtistsText.setTextColor( ContextCompat.getColor( context, R.color.mhl_tone_down_color ) );
        } else {
            numArtistsText.setTextColor( ContextCompat.getColor( context, R.color.mhl_list_item_sub2_font_color ) );
        }

        // 車載時のアイテムクリックリスナー設定/解除
        if ( isRunning() ) {
            // While running the row's listener is removed; the next bind after running ends puts
            // it back.
            view.setOnClickListener( null );
        } else {
            view.setOnClickListener( _onClickListener );
        }
    }

}
