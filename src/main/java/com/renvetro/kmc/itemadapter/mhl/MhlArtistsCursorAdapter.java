/*
 * Builds the rows of an artist list from a cursor, optionally with an extra "all songs" header row
 * at position 0. getView sends each position either to createView1, which maps it straight to a
 * cursor row, or to createView2, which puts the header at position 0 and shifts every later
 * position down by one cursor row. A recycled row is reused only when its content-type tag matches
 * the kind of row needed; otherwise a new layout is inflated and sized with the pixel values that
 * initDimensions computes in the constructor. Each artist row shows the artist name, an icon, and
 * an album count that ChildItemCntUtils fills in asynchronously. While the base class reports
 * isRunning(), rows get toned-down colors and icons and lose their click listener.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.itemcount.ChildItemCntUtils;
import com.renvetro.kmc.tools.CursorHelper;
import com.renvetro.kmc.tools.MetaUtils;
import com.renvetro.kmc.tools.StringUtils;

/**
 * MhlArtistsCursorAdapter Mhl音楽DB ArtistサマリCursor用Adapterクラス.
 * 	項目構成
 * 		Artist名
 * 		アルバム数
 * 		ArtistID
 *
 */
public class MhlArtistsCursorAdapter extends AbstractMhlBaseAdapter {

	/**
	 * Column names read from the cursor. Constructor 1 uses the Artists columns. Constructor 2
	 * uses the genre-member columns when a genre id is given, and otherwise the Artists name
	 * column with the Media ARTIST_ID column.
	 */
	private final String ARTIST_URI;
	private final String ID_URI;
    /**
     * True only in constructor 2; it makes position 0 the "all songs" header.
     */
    private final boolean _hasAllSongs;
    private final Context _context;
    private final LayoutInflater _inflater;
    private final Cursor _cursor;
    /**
     * -1 means no genre. It decides which album-count kind the rows request.
     */
    private final long _genreId;


	/**
	 * Tag key that holds CONTENT_TYPE_HEADER or CONTENT_TYPE_CONTENT, so a recycled view can be
	 * checked before it is reused for a header or an artist row.
	 */
	public static final int TAG_CONTENT_TYPE = R.string.tag_key_content_type;
	public static final int TAG_ARTIST_ID = R.id.tag_key_artist_id;
	public static final int TAG_ARTIST_NAME = R.id.tag_key_artist_name;
    private final OnClickListener _onContentClickListener;
    private final OnClickListener _onHeaderClickListener;

	public static final int CONTENT_TYPE_HEADER = 0;
	public static final int CONTENT_TYPE_CONTENT = 1;

	/**
	 * Pixel sizes are not final because they are assigned in initDimensions rather than directly
	 * in the constructors; both constructors call it last.
	 */
	private int PX_LIST_ITEM_PADDING;
	private int PX_ARTIST_FONT_SIZE;
	private int PX_ICON_LEFT_MARGIN;
	private int PX_ICON_WIDTH;
	private int PX_ICON_HEIGHT;
	private int PX_NUM_ALBUMS_FONT_SIZE;
	private int PX_NUM_ALBUMS_WIDTH;
	private int PX_NUM_ALBUMS_RIGHT_MARGIN;




	/**
	 * コンストラクタ1.
	 * @param context
	 * @param c
	 * @param onClickListener
	 */

	public MhlArtistsCursorAdapter(Context context, Cursor c,OnClickListener onClickListener) {
		// The false flag passed to super matches _hasAllSongs = false, so this list has no header
		// row.
		super(context, c, R.layout.mhl_list_item_artists, false,MediaStore.Audio.Artists.ARTIST);
		_context = context;
		_cursor = c;
		_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_hasAllSongs = false;
		_genreId = -1L;
		_onContentClickListener = onClickListener;
		_onHeaderClickListener = null;
		ARTIST_URI = MediaStore.Audio.Artists.ARTIST;
		ID_URI = MediaStore.Audio.Artists._ID;
        initDimensions(context.getResources());
	}

	/**
	 * コンストラクタ2.
	 * @param context
	 * @param c
	 * @param onClickListener
	 */

	public MhlArtistsCursorAdapter(Context context, Cursor c,OnClickListener onClickListener,OnClickListener onHeaderClickListener,long genreId) {
		super(context, c, R.layout.mhl_list_item_artists, true,MediaStore.Audio.Artists.ARTIST);
		_context = context;
		_cursor = c;
		_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_hasAllSongs = true;
		_genreId = genreId;
		_onContentClickListener = onClickListener;
		_onHeaderClickListener = onHeaderClickListener;
		// For example, genreId 5 reads Genres.Members.ARTIST and ARTIST_ID, while -1 reads
		// Artists.ARTIST and Media.ARTIST_ID.
		if(genreId != -1L){
			ARTIST_URI = MediaStore.Audio.Genres.Members.ARTIST;
			ID_URI = MediaStore.Audio.Genres.Members.ARTIST_ID;
		}
		else{
			ARTIST_URI = MediaStore.Audio.Artists.ARTIST;
			ID_URI = MediaStore.Audio.Media.ARTIST_ID;
		}
        initDimensions(context.getResources());
	}


	/**
	 * Runs each dimension resource through the base class's vertical or horizontal scaling. Icon
	 * width and height come from the same dimen but are scaled on different axes, so the icon may
	 * not stay square.
	 */
	private void initDimensions(Resources res){
		PX_LIST_ITEM_PADDING = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_vertical_padding));
		PX_ARTIST_FONT_SIZE = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_large_font_size));
		PX_ICON_LEFT_MARGIN = getMeasuredHorizontalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_artist_list_icon_left_margin));
		PX_ICON_WIDTH = getMeasuredHorizontalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_icon_size));
		PX_ICON_HEIGHT = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_icon_size));
		PX_NUM_ALBUMS_FONT_SIZE = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_small_font_size));
		PX_NUM_ALBUMS_WIDTH = getMeasuredHorizontalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_artist_list_num_albums_width));
		PX_NUM_ALBUMS_RIGHT_MARGIN = getMeasuredHorizontalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_right_margin));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// A negative position or a closed cursor returns convertView untouched, which may be null.
		if(position >= 0 && !_cursor.isClosed()){
				if(!_hasAllSongs){
					view = createView1( position, view, parent);
				}
				else{
					view = createView2( position, view, parent);

			}
		}
		return view;
	}

	private View createView1(int position, View view, ViewGroup parent){
		// Inflates a new view when there is nothing to recycle or the recycled view is a header.
		// Every view this adapter creates has its content-type tag set, so the Integer cast finds
		// a value.
		if(view == null || ((Integer)view.getTag(R.string.tag_key_content_type)).equals(CONTENT_TYPE_HEADER)){
			view = _inflater.inflate(R.layout.mhl_list_item_artists, null);
			view.setTag(TAG_CONTENT_TYPE,CONTENT_TYPE_CONTENT);
			LinearLayout contentsLayout = (LinearLayout)view.findViewById(R.id.mhl_artist_item);
			contentsLayout.setPadding(0,PX_LIST_ITEM_PADDING,0,PX_LIST_ITEM_PADDING);

			TextView displayArtist = (TextView)view.findViewById(R.id.mhl_albums_artist);
			displayArtist.setTextSize(TypedValue.COMPLEX_UNIT_PX, PX_ARTIST_FONT_SIZE);

			//ArtistIconの調整
			//サイズ（幅、高さ左マージン）
			ImageView artistIcon = (ImageView)view.findViewById(R.id.mhl_artist_album_icon);
			LinearLayout.LayoutParams artistIconLayoutParams = (LinearLayout.LayoutParams)artistIcon.getLayoutParams();
			artistIconLayoutParams.width = PX_ICON_WIDTH;
			artistIconLayoutParams.height = PX_ICON_HEIGHT;
			artistIconLayoutParams.leftMargin = PX_ICON_LEFT_MARGIN;
			artistIcon.setLayoutParams(artistIconLayoutParams);
			//NumAlbumsText調整
			//幅（右マージン）
			TextView numAlbumsText = (TextView)view.findViewById(R.id.mhl_num_albums);
			numAlbumsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PX_NUM_ALBUMS_FONT_SIZE);
			LinearLayout.LayoutParams numAlbumsLayoutParams = (LinearLayout.LayoutParams)numAlbumsText.getLayoutParams();
			numAlbumsLayoutParams.width = PX_NUM_ALBUMS_WIDTH;
			numAlbumsLayoutParams.rightMargin = PX_NUM_ALBUMS_RIGHT_MARGIN;
			numAlbumsText.setLayoutParams(numAlbumsLayoutParams);
		}

		// If the cursor cannot move to the row, the view is returned without being bound: it is
		// either blank from a fresh inflate or still shows the earlier row's data.
		if(_cursor.moveToPosition(position)){
			//アーティスト名
			TextView displayArtist = (TextView)view.findViewById(R.id.mhl_albums_artist);
			String artistName = CursorHelper.getString(_cursor, ARTIST_URI);
			// The raw name is first turned into a display artist via MetaUtils, then passed
			// through translateTextWhenRunning before it is shown.
			String display = StringUtils.translateTextWhenRunning(MetaUtils.getDisplayArtist(_context, artistName));
			// Artist名を書き込み
			displayArtist.setText(display);
			int color;
			if(isRunning()) {
				color = R.color.mhl_tone_down_color;
			} else {
				color = R.color.mhl_list_item_main_font_color;
			}
			displayArtist.setTextColor(ContextCompat.getColor(_context, color));

			//icon調整
			ImageView artistIcon = (ImageView)view.findViewById(R.id.mhl_artist_album_icon);
			if (isRunning()) {
				artistIcon.setImageResource(R.drawable.mhl_icon_onlist_album_d);
			} else {
				artistIcon.setImageResource(R.drawable.mhl_icon_onlist_album);
			}

			// アルバム数を書き込み
			TextView numAlbums = (TextView) view.findViewById(R.id.mhl_num_albums);
			TextView numAlbumsTextView = (TextView) view
					.findViewById(R.id.mhl_num_albums);
			if (isRunning()) {
				color = R.color.mhl_tone_down_color;
			} else {
				color = R.color.mhl_list_item_sub2_font_color;
			}
			numAlbumsTextView.setTextColor(ContextCompat.getColor(_context, color));

			long artistId = CursorHelper.getLong(_cursor,ID_URI);

			// Without a header, the count is keyed by artist id. With a header and a genre, it is
			// keyed by the genre id, with the artist name as the search key. With a header and no
			// genre, it uses the unknown-genre kind keyed by artist id. In every case, artistId is
			// also the identifier argument.
			if(!_hasAllSongs){
				ChildItemCntUtils.setChildItemCntAsync(
						ChildItemCntUtils.CHILDITEMKIND_ArtistAlbums,
						artistId,
						_context,
						numAlbums,				//TextView
						artistId,       				//TagKeyIdentifier
						null);		//検索キー,
			}else{
				if(_genreId != -1L){
				ChildItemCntUtils.setChildItemCntAsync(
						ChildItemCntUtils.CHILDITEMKIND_GenreArtistAlbums,
						_genreId,
						_context,
						numAlbums,				//TextView
						artistId,       				//TagKeyIdentifier
						new String[] {artistName});		//検索キー,
				}

				else{
					ChildItemCntUtils.setChildItemCntAsync(
							ChildItemCntUtils.CHILDITEMKIND_UnknownGenreArtistAlbums,	//アーティストIDからアルバム数の取得
							artistId,			//artistID
							_context,
							numAlbums,				//TextView
							artistId,       				//TagKeyIdentifier
							new String[] {artistName});		//検索キー,
				}
			}
			// Stores the id and name on the row, so code that handles the click can read them from
			// the View it receives.
			view.setTag(TAG_ARTIST_ID, artistId);
			view.setTag(TAG_ARTIST_NAME, artistName);

			// Rows cannot be clicked while isRunning() is true; the listener is cleared instead of
			// being left over from an earlier bind.
			if (!isRunning()) {
				view.setOnClickListener(_onContentClickListener);
			} else {
				view.setOnClickListener(null);
			}
		}

		return view;
	}

	/**
	 * Position 0 is the header; the others map to position-1. For example, list position 3 binds
	 * cursor row 2.
	 */
	private View createView2(int position, View view, ViewGroup parent){

		if(position == 0){
			view = getHeaderView(view);
		}
		else{
			view = createView1( position-1, view, parent);
		}
		return view;
	}


	/**
	 * Reuses only views tagged as a header; an artist row or null leads to inflating the all-songs
	 * layout. The header text uses the artist font size.
	 */
	private View getHeaderView(View view){

		if (view == null || ((Integer)view.getTag(R.string.tag_key_content_type)).equals(CONTENT_TYPE_CONTENT)) {
			view = _inflater.inflate(R.layout.mhl_list_item_all_songs, null);
			view.setTag(TAG_CONTENT_TYPE,CONTENT_TYPE_HEADER);
			LinearLayout contentsLayout = (LinearLayout)view.findViewById(R.id.mhl_all_songs_item);
			contentsLayout.setPadding(0,PX_LIST_ITEM_PADDING,0,PX_LIST_ITEM_PADDING);
			TextView displayArtist = (TextView)view.findViewById(R.id.all_songs);
			displayArtist.setTextSize(TypedValue.COMPLEX_UNIT_PX, PX_ARTIST_FONT_SIZE);
		}

		TextView allSongs = (TextView)view.findViewById(R.id.all_songs);
		int color;
		if(isRunning()) {
			color = R.color.mhl_tone_down_color;
		} else {
			color = R.color.mhl_list_item_main_font_color;
		}
		allSongs.setTextColor(ContextCompat.getColor(_context, color));
		// As with artist rows, the header listener is removed while isRunning() is true.
		if (!isRunning()) {
			view.setOnClickListener(_onHeaderClickListener);
		} else {
			view.setOnClickListener(null);
		}
		return view;
	}





}
