/*
 * Binds song rows of a cursor-backed list in one of two row layouts. It reads columns whose names
 * the constructor picks from the list type, so genre, playlist, mood and plain media cursors can
 * share the same binding code. The constructor fixes the column names and then computes pixel
 * sizes through initDimensions. bindView sends each row to buildListItemSong or
 * buildListItemAlbumSong according to the layout id given at construction. Each builder sizes a
 * row once, while its path tag is still unset, then fills texts, colors and click handling, plus
 * tags for the song ID, the path and, in mood lists, the detail mood ID.
 */
package com.renvetro.kmc.itemadapter.mhl;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.artwork.AlbumArtUtils;
import com.renvetro.kmc.tools.MetaUtils;
import com.renvetro.kmc.tools.StringUtils;

/**
 * カーソルによるリスト構成アダプタ。
 */
public class MhlSongsCursorAdapter extends AbstractMhlCursorAdapter {

    /** 楽曲IDのタグkeyです。 */
    public static final int TAG_SONG_ID = R.id.tag_key_song_id;

    /** 楽曲のフルパスのタグkeyです。 */
    public static final int TAG_PATH = R.id.tag_key_song_path;

    /** 詳細ムードIDのタグkeyです。 */
    public static final int TAG_DETAIL_MOOD = R.string.tag_key_detail_mood;

    /** リストタイプです。 */
    public static final int LIST_TYPE_GENRE = 0;

    /** リストタイプです。 */
    public static final int LIST_TYPE_ARTIST = 1;

    /** リストタイプです。 */
    public static final int LIST_TYPE_ALBUM = 2;

    /** リストタイプです。 */
    public static final int LIST_TYPE_PLAYLIST = 3;

    /** リストタイプです。 */
    public static final int LIST_TYPE_MOOD = 4;

    /** リストタイプです。 */
    public static final int LIST_TYPE_SONG = 5;

    /**
     * Row layout resource id; bindView only fills rows for the two layouts it switches on, so any
     * other id leaves rows unbound.
     */
    private final int _layoutId;

    /**
     * Listener attached to each row while not running; while running it is removed from the row
     * instead.
     */
    private final View.OnClickListener _onClickListener;

    /**
     * Cursor column names resolved per list type in the constructor; ID_URI is null for genre
     * lists, so no song ID tag is set there, and DETAIL_MOOD_URI is non-null only for mood lists.
     */
    private final String TITLE_URI;
    private final String ARTIST_URI;
    private final String ALBUM_URI;
    private final String DURATION_URI;
    private final String ID_URI;
    private final String DATA_URI;
    private final String ALBUM_ID_URI;
    private final String DETAIL_MOOD_URI;

    // フォントサイズ
    private int PX_S_TITLE_FONT_SIZE;
    private int PX_S_ARTIST_ALBUM_FONT_SIZE;
    private int PX_S_DURATION_FONT_SIZE;

    // 指定幅
    private int PX_S_ARTWORK_WIDTH;
    private int PX_S_ARTWORK_HEIGHT;
    private int PX_S_DURATION_WIDTH;

    // マージン
    private int PX_S_TEXT_HORIZONTAL_MARGIN;
    private int PX_S_TITLE_BOTTOM_MARGIN;
    private int PX_S_DURATION_RIGHT_MARGIN;

    // パディング
    private int PX_S_LIST_VERTICAL_PADDING;

    // フォントサイズ
    private int PX_AS_TITLE_FONT_SIZE;
    private int PX_AS_DURATION_FONT_SIZE;

    // 指定幅
    private int PX_AS_DURATION_WIDTH;
    private int PX_AS_TRACK_INDEX_WIDTH;

    // マージン
    private int PX_AS_TITLE_LEFT_MARGIN;
    private int PX_AS_DURATION_LEFT_MARGIN;
    private int PX_AS_DURATION_RIGHT_MARGIN;

    // パディング
    private int PX_AS_LIST_VERTICAL_PADDING;

    /**
     * コンストラクタです。
     *
     * @param context      画面のコンテキスト
     * @param c            カーソル
     * @param onClick      クリックリスナ
     * @param layoutId     レイアウトid
     * @param categoryType リストタイプ(LIST_TYPE_*)を指定します。
     */
    public MhlSongsCursorAdapter(Context context, Cursor c, View.OnClickListener onClick, int layoutId, int categoryType) {
        super(context, c, layoutId, false, "TITLE");
        _onClickListener = onClick;
        _layoutId = layoutId;
        // Any categoryType other than genre, playlist or mood, including artist, album and song,
        // falls through to the plain media columns in the last branch.
        if (categoryType == LIST_TYPE_GENRE) {
            // ジャンルの場合URIを変更する。
            TITLE_URI = MediaStore.Audio.Genres.Members.TITLE;
            ARTIST_URI = MediaStore.Audio.Genres.Members.ARTIST;
            ALBUM_URI = MediaStore.Audio.Genres.Members.ALBUM;
            DURATION_URI = MediaStore.Audio.Genres.Members.DURATION;
            // Genre member cursors get no song ID column here, so rows in genre lists never carry
            // TAG_SONG_ID.
            ID_URI = null;
            DATA_URI = MediaStore.Audio.Genres.Members.DATA;
            ALBUM_ID_URI = MediaStore.Audio.Genres.Members.ALBUM_ID;
            DETAIL_MOOD_URI = null;
        } else if (categoryType == LIST_TYPE_PLAYLIST) {
            // プレイリストの場合URIを変更する。
            TITLE_URI = MediaStore.Audio.Playlists.Members.TITLE;
            ARTIST_URI = MediaStore.Audio.Playlists.Members.ARTIST;
            ALBUM_URI = MediaStore.Audio.Playlists.Members.ALBUM;
            DURATION_URI = MediaStore.Audio.Playlists.Members.DURATION;
            ID_URI = MediaStore.Audio.Playlists.Members.AUDIO_ID;
            // For playlists the path column is read under the literal name "data" instead of a
            // MediaStore constant.
            DATA_URI = "data";
            ALBUM_ID_URI = MediaStore.Audio.Playlists.Members.ALBUM_ID;
            DETAIL_MOOD_URI = null;
        } else if (categoryType == LIST_TYPE_MOOD) {
            // ムードの場合URIを変更する。
            TITLE_URI = "TITLE";
            ARTIST_URI = "ARTIST";
            ALBUM_URI = "ALBUM";
            DURATION_URI = "DURATION";
            ID_URI = "SONG_ID";
            DATA_URI = "PATH";
            ALBUM_ID_URI = "ALBUM_ID";
            DETAIL_MOOD_URI = "DETAIL_MOOD_ID";
        } else {
            // 他の場合URIを変更する。
            TITLE_URI = MediaStore.Audio.Media.TITLE;
            ARTIST_URI = MediaStore.Audio.Media.ARTIST;
            ALBUM_URI = MediaStore.Audio.Media.ALBUM;
            DURATION_URI = MediaStore.Audio.Media.DURATION;
            ID_URI = MediaStore.Audio.Media._ID;
            DATA_URI = MediaStore.Audio.Media.DATA;
            ALBUM_ID_URI = MediaStore.Audio.Media.ALBUM_ID;
            DETAIL_MOOD_URI = null;
        }

        // 各項目のサイズを初期化します。
        final Resources res = context.getResources();
        // Sizes are computed after the column names are fixed, so every field is set before the
        // first bindView.
        initDimensions(res);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A missing view or a null or closed cursor leaves the row as it is instead of reading
        // columns from an unusable cursor.
        if (view == null || cursor == null || cursor.isClosed()) {
            return;
        }

        // The layout chosen at construction decides which builder fills the row; both builders
        // read the cursor's current row.
        switch (_layoutId) {
            case R.layout.mhl_list_item_songs: {
                buildListItemSong(view, context, cursor);
                break;
            }
            case R.layout.mhl_list_item_album_songs: {
                buildListItemAlbumSong(view, context, cursor);
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Converts dimension resources to pixels through the base class's measuring helpers: the
     * horizontal one for widths and margins, the vertical one for heights, paddings and font
     * sizes. PX_AS_ fields feed buildListItemAlbumSong and PX_S_ fields feed buildListItemSong.
     * They are assigned here rather than in the constructor, which is why they are not final.
     * Title and artist/album text share the large font dimension, and artwork width and height
     * come from the same dimension measured on each axis.
     */
    private void initDimensions(final Resources res) {
        // Album songs用サイズ初期化
        PX_AS_LIST_VERTICAL_PADDING = getMeasuredVerticalSize(res
                .getDimensionPixelSize(R.dimen.mhl_browsing_list_vertical_padding));
        PX_AS_TRACK_INDEX_WIDTH = getMeasuredHorizontalSize(res
                .getDimensionPixelSize(R.dimen.mhl_browsing_song_list_track_index_width));
        PX_AS_TITLE_FONT_SIZE = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_large_font_size));
        PX_AS_TITLE_LEFT_MARGIN = getMeasuredHorizontalSize(res
                .getDimensionPixelSize(R.dimen.mhl_browsing_song_list_title_left_margin));
        PX_AS_DURATION_LEFT_MARGIN = getMeasuredHorizontalSize(res
                .getDimensionPixelSize(R.dimen.mhl_browsing_song_list_duration_left_margin));
        PX_AS_DURATION_RIGHT_MARGIN = getMeasuredHorizontalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_right_margin));
        PX_AS_DURATION_WIDTH = getMeasuredHorizontalSize(res
                .getDimensionPixelSize(R.dimen.mhl_browsing_song_list_duration_width));
        PX_AS_DURATION_FONT_SIZE = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_small_font_size));

        // Songs用サイズ初期化
        PX_S_LIST_VERTICAL_PADDING = getMeasuredVerticalSize(res
                .getDimensionPixelSize(R.dimen.mhl_browsing_song_list_vertical_padding));
        PX_S_ARTWORK_WIDTH = getMeasuredHorizontalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_artwork_size));
        PX_S_ARTWORK_HEIGHT = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_artwork_size));
        PX_S_TEXT_HORIZONTAL_MARGIN = getMeasuredHorizontalSize(res
                .getDimensionPixelSize(R.dimen.mhl_browsing_song_list_text_left_margin));
        PX_S_TITLE_FONT_SIZE = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_large_font_size));
        PX_S_TITLE_BOTTOM_MARGIN = getMeasuredVerticalSize(res
                .getDimensionPixelSize(R.dimen.mhl_browsing_song_list_title_bottom_margin));
        PX_S_ARTIST_ALBUM_FONT_SIZE = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_large_font_size));
        PX_S_DURATION_RIGHT_MARGIN = getMeasuredHorizontalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_right_margin));
        PX_S_DURATION_WIDTH = getMeasuredHorizontalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_song_list_duration_width));
        PX_S_DURATION_FONT_SIZE = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_small_font_size));
    }

    /**
    * SONGを一覧を構成します。
    *
    * @param view ビューです。
    * @param context コンテキストです。
    * @param cursor カーソルです。
    */
    private void buildListItemSong(View view, Context context, Cursor cursor) {
        // 最初のみ
        if (view.getTag(TAG_PATH) == null) {
            // TAG_PATH is only set at the end of a bind, so an unset tag marks a view that has
            // never been bound and still needs its fixed sizes; if the path column value is null
            // the tag stays unset and this sizing simply runs again on the next bind.
            LinearLayout item = (LinearLayout) view.findViewById(R.id.mhl_songs_item);
            item.setPadding(0, PX_S_LIST_VERTICAL_PADDING, 0, PX_S_LIST_VERTICAL_PADDING);

            ImageView artwork = (ImageView) view.findViewById(R.id.mhl_songs_albumart);
            // The cast to LinearLayout.LayoutParams requires the artwork to sit directly inside a
            // LinearLayout in this layout.
            LinearLayout.LayoutParams artworkParam = (LinearLayout.LayoutParams) artwork.getLayoutParams();
            artworkParam.width = PX_S_ARTWORK_WIDTH;
            artworkParam.height = PX_S_ARTWORK_HEIGHT;
            artwork.setLayoutParams(artworkParam);

            LinearLayout text = (LinearLayout) view.findViewById(R.id.mhl_songs_text);
            LinearLayout.LayoutParams textParam = (LinearLayout.LayoutParams) text.getLayoutParams();
            textParam.leftMargin = PX_S_TEXT_HORIZONTAL_MARGIN;
            textParam.rightMargin = PX_S_TEXT_HORIZONTAL_MARGIN;
            text.setLayoutParams(textParam);

            TextView title = (TextView) view.findViewById(R.id.mhl_songs_title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, PX_S_TITLE_FONT_SIZE);
            LinearLayout.LayoutParams titleParam = (LinearLayout.LayoutParams) title.getLayoutParams();
            titleParam.bottomMargin = PX_S_TITLE_BOTTOM_MARGIN;
            title.setLayoutParams(titleParam);

            TextView artist = (TextView) view.findViewById(R.id.mhl_songs_artist);
            artist.setTextSize(TypedValue.COMPLEX_UNIT_PX, PX_S_ARTIST_ALBUM_FONT_SIZE);

            TextView duration = (TextView) view.findViewById(R.id.mhl_songs_duration);
            duration.setTextSize(TypedValue.COMPLEX_UNIT_PX, PX_S_DURATION_FONT_SIZE);
            LinearLayout.LayoutParams durationParam = (LinearLayout.LayoutParams) duration.getLayoutParams();
            durationParam.rightMargin = PX_S_DURATION_RIGHT_MARGIN;
            durationParam.width = PX_S_DURATION_WIDTH;
            duration.setLayoutParams(durationParam);
        }

        TextView title = (TextView) view.findViewById(R.id.mhl_songs_title);
        // Displayed text passes through translateTextWhenRunning in both builders, and the running
        // state also switches every text color to the tone-down color.
        String allTitle = getString(cursor, TITLE_URI);
        String showTitle = StringUtils.translateTextWhenRunning(allTitle);
        title.setText(showTitle);
        title.setTextColor(ContextCompat.getColor(context, isRunning()
                ? R.color.mhl_tone_down_color
                : R.color.mhl_list_item_main_font_color));

        TextView artist = (TextView) view.findViewById(R.id.mhl_songs_artist);
        // Artist and album share one line joined as "artist / album", for example "A / B", each
        // value first passed through MetaUtils.getDisplayArtist with the context.
        String displayArtist = MetaUtils.getDisplayArtist(context, getString(cursor, ARTIST_URI));
        String albumName = getString(cursor, ALBUM_URI);
        String displayAlbum = MetaUtils.getDisplayArtist(context, albumName);
        String artistAlbum = displayArtist + " / " + displayAlbum;
        artist.setText(StringUtils.translateTextWhenRunning(artistAlbum));
        artist.setTextColor(ContextCompat.getColor(context, isRunning()
                ? R.color.mhl_tone_down_color
                : R.color.mhl_list_item_sub1_font_color));

        TextView duration = (TextView) view.findViewById(R.id.mhl_songs_duration);
        // Duration is read as a long and turned into display text by StringUtils.formatTimeCode.
        long time = getLong(cursor, DURATION_URI);
        String songTime = StringUtils.formatTimeCode(time);
        duration.setText(songTime);
        duration.setTextColor(ContextCompat.getColor(context, isRunning()
                ? R.color.mhl_tone_down_color
                : R.color.mhl_list_item_sub2_font_color));

        // 実行中はクリックを無効にします。
        if (isRunning()) {
            // Clearing the listener matters because a recycled row keeps whatever listener an
            // earlier bind gave it.
            view.setOnClickListener(null);
        } else {
            view.setOnClickListener(_onClickListener);
        }

        // Tags are rewritten on every bind, so a recycled view carries the current row's values;
        // readers of the row look them up with the TAG_ constants.
        if (ID_URI != null) {
            view.setTag(TAG_SONG_ID, getLong(cursor, ID_URI));
        }
        // Only mood lists store the detail mood ID, read as an int.
        if (DETAIL_MOOD_URI != null) {
            view.setTag(TAG_DETAIL_MOOD, getInt(cursor, DETAIL_MOOD_URI));
        }

        // リストアイテムのタグにフルパスを設定します。
        String path = getString(cursor, DATA_URI);
        view.setTag(TAG_PATH, path);

        // アルバムidを取得します。
        long albumId = getLong(cursor, ALBUM_ID_URI);

        // アルバムアートを設定します。
        ImageView imageView = (ImageView) view.findViewById(R.id.mhl_songs_albumart);
        // Album art is loaded asynchronously by album ID into the row's image view, so the picture
        // can appear after bind returns.
        AlbumArtUtils.setAlbumArtAsync(albumId, context, imageView, true);
    }

    /**
     * SONGを一覧を構成します。
     *
     * @param view ビューです
     * @param context コンテキストです。
     * @param cursor カーソルです。
     */
    private void buildListItemAlbumSong(View view, Context context, Cursor cursor) {
        // 最初のみ
        if (view.getTag(TAG_PATH) == null) {
            // Uses the same one-time sizing check as buildListItemSong; this layout has no
            // artwork, so only padding, track number, title and duration are sized.
            LinearLayout item = (LinearLayout) view.findViewById(R.id.mhl_albumsongs_item);
            item.setPadding(0, PX_AS_LIST_VERTICAL_PADDING, 0, PX_AS_LIST_VERTICAL_PADDING);

            TextView trackNo = (TextView) view.findViewById(R.id.mhl_albumsongs_order);
            // The track number uses the title font size and gets a fixed width, so the titles
            // after it start at the same offset.
            trackNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, PX_AS_TITLE_FONT_SIZE);
            LinearLayout.LayoutParams trackNoParam = (LinearLayout.LayoutParams) trackNo.getLayoutParams();
            trackNoParam.width = PX_AS_TRACK_INDEX_WIDTH;
            trackNo.setLayoutParams(trackNoParam);

            TextView title = (TextView) view.findViewById(R.id.mhl_title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, PX_AS_TITLE_FONT_SIZE);
            LinearLayout.LayoutParams titleParam = (LinearLayout.LayoutParams) title.getLayoutParams();
            titleParam.leftMargin = PX_AS_TITLE_LEFT_MARGIN;
            title.setLayoutParams(titleParam);

            TextView duration = (TextView) view.findViewById(R.id.mhl_songs_duration);
            duration.setTextSize(TypedValue.COMPLEX_UNIT_PX, PX_AS_DURATION_FONT_SIZE);
            LinearLayout.LayoutParams durationParam = (LinearLayout.LayoutParams) duration.getLayoutParams();
            durationParam.leftMargin = PX_AS_DURATION_LEFT_MARGIN;
            durationParam.rightMargin = PX_AS_DURATION_RIGHT_MARGIN;
            durationParam.width = PX_AS_DURATION_WIDTH;
            duration.setLayoutParams(durationParam);
        }

        // 実行中はクリックを無効にします。
        if (isRunning()) {
            view.setOnClickListener(null);
        } else {
            view.setOnClickListener(_onClickListener);
        }

        TextView trackNo = (TextView) view.findViewById(R.id.mhl_albumsongs_order);
        // The track number is the cursor position plus one, so the first row shows "1" and the
        // tenth "10"; it follows cursor order, not a track column.
        trackNo.setText(String.valueOf(cursor.getPosition() + 1));
        trackNo.setTextColor(ContextCompat.getColor(context, isRunning()
                ? R.color.mhl_tone_down_color
                : R.color.mhl_list_item_main_font_color));

        TextView title = (TextView) view.findViewById(R.id.mhl_title);
        String allTitle = getString(cursor, TITLE_URI);
        String showTitle = StringUtils.translateTextWhenRunning(allTitle);
        title.setText(showTitle);
        title.setTextColor(ContextCompat.getColor(context, isRunning()
                ? R.color.mhl_tone_down_color
                : R.color.mhl_list_item_main_font_color));

        TextView duration = (TextView) view.findViewById(R.id.mhl_songs_duration);
        long time = getLong(cursor, DURATION_URI);
        String songTime = StringUtils.formatTimeCode(time);
        duration.setText(songTime);
        duration.setTextColor(ContextCompat.getColor(context, isRunning()
                ? R.color.mhl_tone_down_color
                : R.color.mhl_list_item_sub2_font_color));

        // Unlike the songs layout, this builder sets no detail mood tag and loads no album art.
        if (ID_URI != null){
            view.setTag(TAG_SONG_ID, getLong(cursor, ID_URI));
        }

        // リストアイテムのタグにフルパスを設定します。
        String path = getString(cursor, DATA_URI);
        view.setTag(TAG_PATH, path);
    }
}
