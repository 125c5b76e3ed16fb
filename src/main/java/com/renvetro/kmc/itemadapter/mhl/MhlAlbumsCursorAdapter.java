/*
 * Binds album rows from a media cursor into list item views, in one of three list kinds fixed by
 * the chosen constructor: all albums, albums of one artist, or albums of an artist within a genre
 * or across all genres. getView first checks the position and the cursor, then dispatches by kind.
 * The two artist kinds put an all-songs header at position 0 and shift every album row down by one
 * cursor row. Pixel sizes are computed once in initDimensions and applied only when a row view is
 * inflated, while text, colors, icons, tags, click listener, song count and artwork are rebound on
 * every call. Whenever isRunning() is true, rows use toned-down colors and alternate icons and
 * have no click listener.
 */
package com.renvetro.kmc.itemadapter.mhl;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.artwork.AlbumArtUtils;
import com.renvetro.kmc.itemcount.ChildItemCntUtils;
import com.renvetro.kmc.tools.CursorHelper;
import com.renvetro.kmc.tools.MetaUtils;
import com.renvetro.kmc.tools.StringUtils;

/**
 * アルバム一覧リストのカーソルアダプター
 */
public class MhlAlbumsCursorAdapter extends AbstractMhlBaseAdapter {

    /* アルバム一覧種別 */
    private final int LIST_TYPE_ALBUMS = 0;
    /**
     * Kinds 1 and 2 both show a header row at position 0. Kind 0 has none, and it is the only kind
     * that shows an artist name and reads its song count straight from the cursor.
     */
    private final int LIST_TYPE_ARTIST_ALBUMS = 1;
    private final int LIST_TYPE_GENRE_ARTIST_ALBUMS = 2;

    /* コンテンツビュー行種別 */
    public static final int CONTENT_TYPE_HEADER = 0;
    /**
     * Stored under TAG_CONTENT_TYPE on each inflated view, so that a recycled view of the other
     * row kind is reinflated instead of rebound.
     */
    public static final int CONTENT_TYPE_CONTENT = 1;
    /* タグキー：行種別 */
    public static final int TAG_CONTENT_TYPE = R.string.tag_key_content_type;
    /* タグキー：アルバム ID */
    public static final int TAG_ALBUM_ID = R.id.tag_key_album_id;
    /* タグキー：アルバム名 */
    public static final int TAG_ALBUM_NAME = R.id.tag_key_album_name;

    /**
     * Kept so getView can check isClosed and move to each row; the shown code reads it but never
     * closes it.
     */
    private final Cursor _cursor;
    private final LayoutInflater _inflater;
    private final Context _context;

    /* リスナ -------------------------------------- */
    private View.OnClickListener _onContentClickListener = null;
    private View.OnClickListener _onHeaderClickListener = null;

    /* 一覧種別 */
    private final int _listType;

    /* アルバム名カラム名 */
    private final String ALBUM_URI;
    /* アルバムIDカラム名 */
    private final String ID_URI;

    /* 楽曲数の取得条件。ジャンルIDが未設定(-1)ならば全ジャンルの情報を取得する */
    private final long _genreId; 					/* ジャンルID */
    /**
     * Used only by the single-artist kind to count songs; the other constructors leave it at -1.
     */
    private final long _artistId;                   /* アーティストID */
    private final String _artistName;               /* アーティスト名 */
    private final int _layoutId;                    /* レイアウトID */

    /* 画面部品のサイズ・フォントサイズ(pixel)
     * adapter コンストラクタinitDimensions() でのみ値設定 --- */
    private int PX_LIST_VERTICAL_PADDING;                  /* リスト上下マージン(縦幅) */
    private int PX_ALBUM_FONT_SIZE;                        /* アルバム名フォントサイズ */
    private int PX_ARTIST_FONT_SIZE;                       /* アーティスト名フォントサイズ */
    private int PX_ICON_WIDTH;                             /* アイコンサイズ */
    private int PX_ICON_HEIGHT;                            /* アイコンサイズ */
    private int PX_NUM_SONGS_RIGHT_MARGIN;                 /* 楽曲数右マージン */
    private int PX_NUM_SONGS_FONT_SIZE;                    /* 楽曲数フォントサイズ */
    private int PX_ALBUM_TEXT_LEFT_MARGIN;                    /* アルバム、アーティスト左マージン */
    private int PX_ALBUM_TEXT_RIGHT_MARGIN;                    /* アルバム、アーティスト右マージン */
    private int PX_ARTWORK_WIDTH;                       /* アートワークサイズ */
    private int PX_ARTWORK_HEIGHT;                      /* アートワークサイズ */
    private int PX_NUM_SONGS_WIDTH;						/* 楽曲数領域(幅) */

    /**
     * コンストラクタ.
     *
     * @param context  Context.
     * @param c        カーソル.
     * @param listener クリックリスナ.
     */
    public MhlAlbumsCursorAdapter(Context context, Cursor c, View.OnClickListener listener) {
        // Plain album list: no header, album row layout, album id read from the _ID column, and
        // genre and artist left unset.
        super(context, c, R.layout.mhl_list_item_albums, false, MediaStore.Audio.Albums.ALBUM);
        _cursor = c;
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _context = context;
        _onContentClickListener = listener;
        _onHeaderClickListener = null;
        _layoutId = R.layout.mhl_list_item_albums;
        _listType = LIST_TYPE_ALBUMS;
        ALBUM_URI = MediaStore.Audio.Albums.ALBUM;
        ID_URI = MediaStore.Audio.Media._ID;
        _genreId = -1L;
        _artistId = -1L;
        _artistName = null;
        // Dimension
        initDimensions(_context.getResources());
    }

    /**
     * コンストラクタ.
     *
     * @param context
     *            Context.
     * @param c
     *            カーソル.
     * @param clickListener
     *            クリックリスナ.
     * @param headerClickListener
     *            アルバムヘッダークリックリスナ.
     * @param artistId
     *            アーティストID.
     */
    public MhlAlbumsCursorAdapter(Context context, Cursor c,
            View.OnClickListener clickListener, View.OnClickListener headerClickListener, long artistId) {
        // Single-artist list: passes true to the base, as the genre constructor does, and keeps
        // artistId for the per-album song counts.
        super(context, c, R.layout.mhl_list_item_artist_albums, true, MediaStore.Audio.Albums.ALBUM);
        _cursor = c;
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _context = context;
        _onContentClickListener = clickListener;
        _onHeaderClickListener = headerClickListener;
        _artistId = artistId;
        _layoutId = R.layout.mhl_list_item_artist_albums;
        _listType = LIST_TYPE_ARTIST_ALBUMS;
        // アルバムIDカラム名
        ALBUM_URI = MediaStore.Audio.Albums.ALBUM;
        ID_URI = MediaStore.Audio.Media._ID;
        _genreId = -1L;
        _artistName = null;
        // Dimension
        initDimensions(_context.getResources());
    }

    /**
     * コンストラクタ.
     *
     * @param context
     *            Context.
     * @param c
     *            カーソル.
     * @param clickListener
     *            クリックリスナ.
     * @param headerClickListener
     *            アルバムヘッダークリックリスナ.
     * @param genreId ジャンルID
     * @param artistName アーティスト名.
     */
    public MhlAlbumsCursorAdapter(Context context, Cursor c,
    		View.OnClickListener clickListener, View.OnClickListener headerClickListener, long genreId, String artistName) {
        // Artist-within-genre list. A genreId of -1 means counts are taken over all genres, keyed
        // by the artist name and album name instead of a genre id.
        super(context, c, R.layout.mhl_list_item_artist_albums, true, MediaStore.Audio.Albums.ALBUM);
        _cursor = c;
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _context = context;
        _onContentClickListener = clickListener;
        _onHeaderClickListener = headerClickListener;
        _genreId = genreId;
        _artistName = artistName;
        _layoutId = R.layout.mhl_list_item_artist_albums;
        _listType = LIST_TYPE_GENRE_ARTIST_ALBUMS;
        // アルバムIDカラム名
        if (genreId != -1) {
            // ジャンル内アーティストのアルバム一覧
            ALBUM_URI = MediaStore.Audio.Albums.ALBUM;
            // Album id column name used for the genre-specific cursor; the other branch takes the
            // column name from the MediaStore constant.
            ID_URI = "album_id";
        } else {
            // ジャンル指定なしのアーティストのアルバム一覧
            ALBUM_URI = MediaStore.Audio.Albums.ALBUM;
            ID_URI = MediaStore.Audio.Media.ALBUM_ID;
        }
        _artistId = -1L;
        // Dimension
        initDimensions(_context.getResources());
    }

    /**
     * 画面部品のサイズ・フォントサイズ取得
     *
     * @param res Resources
     */
    private void initDimensions(Resources res) {
        // Each raw dimension goes through the base class's horizontal or vertical scaling. Widths
        // and horizontal margins use the horizontal one; heights, vertical padding and font sizes
        // use the vertical one. This must run before the first getView, because inflated rows copy
        // these values only once.
        PX_LIST_VERTICAL_PADDING = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_album_list_vertical_padding));
        PX_ARTWORK_WIDTH = getMeasuredHorizontalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_artwork_size));
        PX_ARTWORK_HEIGHT = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_artwork_size));
        PX_ALBUM_TEXT_LEFT_MARGIN = getMeasuredHorizontalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_album_list_text_left_margin));
        PX_ALBUM_TEXT_RIGHT_MARGIN = getMeasuredHorizontalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_album_list_text_right_margin));
        PX_ALBUM_FONT_SIZE = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_large_font_size));
        PX_ARTIST_FONT_SIZE = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_large_font_size));
        PX_ICON_WIDTH = getMeasuredHorizontalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_icon_size));
        PX_ICON_HEIGHT = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_icon_size));
        PX_NUM_SONGS_FONT_SIZE = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_small_font_size));
        PX_NUM_SONGS_RIGHT_MARGIN = getMeasuredHorizontalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_right_margin));
        PX_NUM_SONGS_WIDTH = getMeasuredHorizontalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_album_list_num_songs_width));
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A negative position or a closed cursor returns the given view unchanged, which is null
        // when the list has no view to recycle.
        if (position < 0
                || _cursor.isClosed()) {
            // カーソル位置が負数、またはカーソルが閉じていれば、何もしない。
            return view;
        }

        // The kind is fixed at construction; any other value returns the given view untouched.
        switch (_listType) {
        case LIST_TYPE_ALBUMS:
            // アルバム名、アーティスト名、曲数、アートワーク
            return createView1(position, view, parent);
        case LIST_TYPE_ARTIST_ALBUMS:
            // ヘッダー(すべて）、アルバム名、曲数、アートワーク
            return createView2(position, view, parent);
        case LIST_TYPE_GENRE_ARTIST_ALBUMS:
            // ヘッダー(すべて）、アルバム名、曲数、アートワーク
            return createView3(position, view, parent);
        default:
            return view;
        }
    }

    /**
     * アルバム、アーティスト、アートワーク
     *
     * @param position 位置
     * @param view ビュー
     * @param parent ViewGroup
     * @return View
     */
    private View createView1(int position, View view, ViewGroup parent) {
        /* コンテンツビューの生成 */
        if (view == null
                || ((Integer) view.getTag(TAG_CONTENT_TYPE)).equals(CONTENT_TYPE_HEADER)) {
            // Reached when there is no view to recycle or the recycled one is a header. A content
            // view is reused as is, so the sizes below are applied once per inflated view.
            view = _inflater.inflate(_layoutId, null);

            /* コンテンツビューのタグ設定 -----------------------------*/
            view.setTag(TAG_CONTENT_TYPE, CONTENT_TYPE_CONTENT);

            // 項目レイアウト
            LinearLayout itemLayout = (LinearLayout) view.findViewById(R.id.mhl_albums_item);
            // Uses the same vertically scaled padding above and below the row.
            itemLayout.setPadding(0, PX_LIST_VERTICAL_PADDING, 0, PX_LIST_VERTICAL_PADDING);

            // アルバム名・アーティスト名
            LinearLayout textInfoLayout = (LinearLayout) view.findViewById(R.id.mhl_albums_text_info);
            LinearLayout.LayoutParams textInfoParams = (LinearLayout.LayoutParams)textInfoLayout.getLayoutParams();
            textInfoParams.leftMargin = PX_ALBUM_TEXT_LEFT_MARGIN;
            textInfoParams.rightMargin = PX_ALBUM_TEXT_RIGHT_MARGIN;
            textInfoParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            textInfoLayout.setLayoutParams(textInfoParams);

            TextView albumText = (TextView) view.findViewById(R.id.mhl_albums_album);
            // アルバムフォントサイズ設定
            albumText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PX_ALBUM_FONT_SIZE);

            // Only the plain album layout has an artist line, so the artist views are touched only
            // for that kind.
            if (_listType == LIST_TYPE_ALBUMS) {
                TextView artistText = (TextView) view.findViewById(R.id.mhl_albums_artist);
                // アーティストフォントサイズ設定
                artistText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PX_ARTIST_FONT_SIZE);
            }

            // アイコン
            ImageView icon = (ImageView) view.findViewById(R.id.mhl_albums_icon);
            LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams)icon.getLayoutParams();
            iconParams.width = PX_ICON_WIDTH;
            iconParams.height = PX_ICON_HEIGHT;
            icon.setLayoutParams(iconParams);

            // 楽曲数
            TextView numSongsText = (TextView) view.findViewById(R.id.mhl_num_songs);
            // 楽曲数フォントサイズ
            numSongsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PX_NUM_SONGS_FONT_SIZE);
            LinearLayout.LayoutParams numSongsParams = (LinearLayout.LayoutParams)numSongsText.getLayoutParams();
            numSongsParams.rightMargin = PX_NUM_SONGS_RIGHT_MARGIN;
            // 楽曲数領域(幅)
            numSongsParams.width = PX_NUM_SONGS_WIDTH;
            numSongsText.setLayoutParams(numSongsParams);

            // アートワーク
            ImageView artWork = (ImageView) view.findViewById(R.id.mhl_albumart);
            LinearLayout.LayoutParams artWorkParams = (LinearLayout.LayoutParams)artWork.getLayoutParams();
            artWorkParams.width = PX_ARTWORK_WIDTH;
            artWorkParams.height = PX_ARTWORK_HEIGHT;
            artWork.setLayoutParams(artWorkParams);

        }

        /* コンテンツビューを設定 */
        if (_cursor.moveToPosition(position)) {
            // Resource
            Resources r = _context.getResources();

            // アルバム
            TextView albumText = (TextView) view.findViewById(R.id.mhl_albums_album);
            // The raw album value from the cursor is stored in the row tag and passed to song
            // counting; only the display form from MetaUtils is shown on screen.
            String orgAlbum = CursorHelper.getString(_cursor, ALBUM_URI);
            String album = MetaUtils.getDisplayAlbum(_context, orgAlbum);
            // 走行中は走行中用文字列に差し替え
            albumText.setText(StringUtils.translateTextWhenRunning(album));
            // アルバムフォントサイズ設定
            albumText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PX_ALBUM_FONT_SIZE);
            // 走行中は色を差し替え
            int color;
            // The color is chosen on every bind, so a recycled view follows the current running
            // state rather than the one it was inflated under.
            if (isRunning()) {
                color = R.color.mhl_tone_down_color;
            } else {
                color = R.color.mhl_list_item_main_font_color;
            }
            albumText.setTextColor(ContextCompat.getColor(_context, color));

            // アーティスト
            if (_listType == LIST_TYPE_ALBUMS) {
                TextView artistText = (TextView) view.findViewById(R.id.mhl_albums_artist);
                String artist = MetaUtils.getDisplayArtist(_context, CursorHelper.getString(_cursor, MediaStore.Audio.Artists.ARTIST));
                // 走行中は走行中用文字列に差し替え
                artistText.setText(StringUtils.translateTextWhenRunning(artist));

                // 走行中は色を差し替え
                if (isRunning()) {
                    color = R.color.mhl_tone_down_color;
                } else {
                    color = R.color.mhl_list_item_sub1_font_color;
                }
                artistText.setTextColor(ContextCompat.getColor(_context, color));
            }

            // アルバムID
            long albumId = CursorHelper.getLong(_cursor, ID_URI);
            // These tags carry the album id and raw album name on the row view. Rewriting them on
            // every bind keeps a recycled view from holding the previous row's values.
            view.setTag(TAG_ALBUM_ID, albumId);
            // アルバム名
            view.setTag(TAG_ALBUM_NAME, orgAlbum);

            // アイコン
            ImageView icon = (ImageView) view.findViewById(R.id.mhl_albums_icon);
            // 走行中はアイコンを差し替え
            if (isRunning()) {
                icon.setImageResource(R.drawable.mhl_icon_onlist_song_d);
            } else {
                icon.setImageResource(R.drawable.mhl_icon_onlist_song);
            }

            // 楽曲数
            TextView numSongsText = (TextView) view.findViewById(R.id.mhl_num_songs);
            // 走行中は色を差し替え
            if (isRunning()) {
                color = R.color.mhl_tone_down_color;
            } else {
                color = R.color.mhl_list_item_sub2_font_color;
            }
            numSongsText.setTextColor(ContextCompat.getColor(_context, color));

            // 楽曲数設定
            if (_listType == LIST_TYPE_ALBUMS) {
                //楽曲数表示
                int numSongs = CursorHelper.getInt(_cursor, "SUM(numsongs)");
                // The plain album cursor carries a precomputed SUM(numsongs) column, so the count
                // is shown at once. The other kinds fill this text view asynchronously.
                numSongsText.setText(String.valueOf(numSongs));
            } else if (_listType == LIST_TYPE_ARTIST_ALBUMS) {
                // Counted per album for _artistId, with the album id and the raw album name as
                // extra keys.
                ChildItemCntUtils.setChildItemCntAsync(ChildItemCntUtils.CHILDITEMKIND_ArtistAlbumSongs, _artistId, _context, numSongsText,
                        albumId, new String[] {orgAlbum});
            } else if (_listType == LIST_TYPE_GENRE_ARTIST_ALBUMS) {
            	// A value of -1 selects the all-genres count, which passes -1 instead of a genre
            	// id, along with the artist and album names.
            	if (_genreId != -1) {
                    // 指定されたジャンルでの情報
                    ChildItemCntUtils.setChildItemCntAsync(ChildItemCntUtils.CHILDITEMKIND_GenreArtistAlbumSongs, _genreId, _context, numSongsText,
                            albumId, new String[] {_artistName, orgAlbum});
                } else {
                    // 全体の情報（全ジャンル）
                    ChildItemCntUtils.setChildItemCntAsync(ChildItemCntUtils.CHILDITEMKIND_UnknownGenreAlbumSongs, -1L, _context, numSongsText,
                            albumId, new String[] {_artistName, orgAlbum});
                }
            }

            /* 項目クリックリスナ登録 */
            if (isRunning()) {
                // 走行中はリスナを外す
                view.setOnClickListener(null);
            } else {
                // While running, the listener is cleared on each bind, so a recycled view gets it
                // back here only once isRunning() turns false.
                view.setOnClickListener(_onContentClickListener);
            }

            // アートワーク
            ImageView artWork = (ImageView) view.findViewById(R.id.mhl_albumart);
            //アルバムIDをタグに付加
            artWork.setTag(R.string.tag_key_albumart_id, albumId);
            // アートワークの設定
            AlbumArtUtils.setAlbumArtAsync(albumId, _context, artWork, true);
        }

        // If moveToPosition fails, the view is returned with only its layout set, and a recycled
        // view keeps its old text, tags and artwork. Otherwise the artwork view has been tagged
        // with albumId before the asynchronous art load started.
        return view;
    }

    /**
     * ヘッダー、アルバム、楽曲数、アートワーク
     *
     * @param position 位置
     * @param view ビュー
     * @param parent ViewGroup
     * @return View
     */
    private View createView2(int position, View view, ViewGroup parent) {
        // Position 0 is the header, and each later position binds the cursor row one before it;
        // for example, list position 3 binds cursor row 2.
        return (position == 0)? getHeaderView(view) : createView1(position-1, view, parent);
    }

    /**
     * ヘッダー、アルバム、楽曲数、アートワーク
     *
     * @param position 位置
     * @param view ビュー
     * @param parent ViewGroup
     * @return View
     */
    private View createView3(int position, View view, ViewGroup parent) {
        // Uses the same mapping as createView2: the header takes position 0, and position n binds
        // cursor row n-1.
        return (position == 0)? getHeaderView(view) : createView1(position-1, view, parent);
    }


    /**
     * ヘッダービュー
     *
     * @param view ビュー
     * @return View
     */
    private View getHeaderView(View view) {
        /* コンテンツビューの生成 */
        if (view == null
                || ((Integer) view.getTag(TAG_CONTENT_TYPE)).equals(CONTENT_TYPE_CONTENT)) {
            // Inflated when no view is available or the recycled view is an album row, mirroring
            // the check in createView1.
            view = _inflater.inflate(R.layout.mhl_list_item_all_songs, null);

            /* コンテンツビューのタグ設定 -----------------------------*/
            view.setTag(TAG_CONTENT_TYPE, CONTENT_TYPE_HEADER);

            //項目レイアウト
            LinearLayout itemLayout = (LinearLayout) view.findViewById(R.id.mhl_all_songs_item);
            // New AbsListView params give the header the full width and a fixed height equal to
            // the scaled artwork height.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, PX_ARTWORK_HEIGHT);
            itemLayout.setLayoutParams(layoutParams);

            // フォントサイズ設定
            TextView allSongsText = (TextView) view.findViewById(R.id.all_songs);
            allSongsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PX_ALBUM_FONT_SIZE);
        }

        // コンテンツビュー設定
        TextView allSongsText = (TextView) view.findViewById(R.id.all_songs);
        int color;
        // Color and listener are rebound on every call, as for album rows, so a reused header
        // follows the current running state.
        if (isRunning()) {
            color = R.color.mhl_tone_down_color;
        } else {
            color = R.color.mhl_list_item_main_font_color;
        }
        allSongsText.setTextColor(ContextCompat.getColor(_context, color));

        /* 項目クリックリスナ登録 */
        if (isRunning()) {
            // 走行中はリスナを外す
            view.setOnClickListener(null);
        } else {
            // This listener is null for the plain album kind, but only createView2 and createView3
            // call this method, so that kind never shows a header.
            view.setOnClickListener(_onHeaderClickListener);
        }
        return view;
    }
}
