/*
 * Builds a mood list from a cursor, always with an "all songs" header row at position 0 and one
 * mood row per cursor row after it. getView hands position 0 to getHeaderView. For every later
 * position it reuses or inflates a mood row, then binds cursor row position-1. The mood id read
 * from the DETAIL_MOOD_ID column drives the name and icon lookups in MoodsUtils, and an
 * asynchronous song count from ChildItemCntUtils. isRunning() from the base class switches colors
 * and icons to toned-down variants and removes click listeners.
 */
package com.renvetro.kmc.itemadapter.mhl;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.itemcount.ChildItemCntUtils;
import com.renvetro.kmc.tools.MoodsUtils;

/**
 * MhlDetailMoodsCursorAdapter MHLムードCursor用Adapterクラス.
 * 	項目構成
 * 		ムード名
 * 		楽曲数
 *
 */
public class MhlDetailMoodsCursorAdapter extends AbstractMhlBaseAdapter{

	private final Context _context;
    private final LayoutInflater _inflater;
    private final Cursor _cursor;



	/**
	 * Tag key that holds CONTENT_TYPE_HEADER or CONTENT_TYPE_CONTENT, so a recycled view is reused
	 * only for the same kind of row.
	 */
	public static final int TAG_CONTENT_TYPE = R.string.tag_key_content_type;
	public static final int TAG_DETAIL_MOOD_ID = R.id.tag_key_detail_mood_id;
    private final OnClickListener _onContentClickListener;
    private final OnClickListener _onHeaderClickListener;

	public static final int CONTENT_TYPE_HEADER = 0;
	public static final int CONTENT_TYPE_CONTENT = 1;


	//	 リスト系
	private final int PX_LIST_VERTICAL_PADDING;
	// ムード系
	private final int PX_MOOD_ICON_WIDTH;
	private final int PX_MOOD_ICON_HEIGHT;
	private final int PX_TITLE_LEFT_MARGIN;
	private final int PX_TITLE_FONT_SIZE;
	// ディテイリスト系
	private final int PX_NUM_SONGS_ICON_WIDTH;
	private final int PX_NUM_SONGS_ICON_HEIGHT;
	private final int PX_NUM_SONGS_ICON_LEFT_MARGIN;
	private final int PX_NUM_SONGS_FONT_SIZE;
	private final int PX_NUM_SONGS_WIDTH;
	private final int PX_NUM_SONGS_RIGHT_MARGIN;







	/**
	 * コンストラクタ1.
	 * @param context
	 * @param c
	 * @param onClickListener
	 */

	public MhlDetailMoodsCursorAdapter(Context context, Cursor c,OnClickListener onClickListener,OnClickListener onHeaderClickListener) {

		super(context, c, R.layout.mhl_list_item_detail_moods, true,"TITLE");

		_context = context;
		_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_cursor = c;
		_onContentClickListener = onClickListener;
		_onHeaderClickListener = onHeaderClickListener;

		Resources res = context.getResources();

		// All pixel sizes are computed once, here in the constructor. Each one goes through the
		// base class's vertical or horizontal scaling, according to the axis it is used on.
		PX_LIST_VERTICAL_PADDING = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_mood_list_vertical_padding));

		// mood系
		PX_MOOD_ICON_WIDTH = getMeasuredHorizontalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_mood_list_icon_size));
		PX_MOOD_ICON_HEIGHT = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_mood_list_icon_size));
		PX_TITLE_LEFT_MARGIN = getMeasuredHorizontalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_mood_list_title_left_margin));
		PX_TITLE_FONT_SIZE = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_large_font_size));

		// num_songs系
		PX_NUM_SONGS_ICON_WIDTH = getMeasuredHorizontalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_icon_size));
		PX_NUM_SONGS_ICON_HEIGHT = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_icon_size));
		PX_NUM_SONGS_ICON_LEFT_MARGIN = getMeasuredHorizontalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_mood_list_icon_left_margin));
		PX_NUM_SONGS_FONT_SIZE = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_small_font_size));
		PX_NUM_SONGS_WIDTH = getMeasuredHorizontalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_mood_list_num_songs_width));
		PX_NUM_SONGS_RIGHT_MARGIN = getMeasuredHorizontalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_right_margin));


	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// 先頭にAllSongsを入れる
		if (position == 0) {
			view = getHeaderView(view);
		}
		else {
		// Inflates a mood row when there is nothing to recycle or the recycled view is the header.
		// intValue() compares the same tag value that getHeaderView checks with equals.
		if(view == null || ((Integer)view.getTag(R.string.tag_key_content_type)).intValue() == CONTENT_TYPE_HEADER){
			view = _inflater.inflate(R.layout.mhl_list_item_detail_moods,null);
			view.setTag(TAG_CONTENT_TYPE,CONTENT_TYPE_CONTENT);
			LinearLayout contentsLayout = (LinearLayout)view.findViewById(R.id.mhl_mood_detail_item);
			contentsLayout.setPadding(0,PX_LIST_VERTICAL_PADDING,0,PX_LIST_VERTICAL_PADDING);
			// ムードアイコンの設定
			ImageView moodImg = (ImageView)view.findViewById(R.id.mhl_mood_detail_mood_icon);
			LinearLayout.LayoutParams moodImgLayoutParams = (LinearLayout.LayoutParams)moodImg.getLayoutParams();
			moodImgLayoutParams.width = PX_MOOD_ICON_WIDTH;
			moodImgLayoutParams.height = PX_MOOD_ICON_HEIGHT;
			moodImg.setLayoutParams(moodImgLayoutParams);
			// ムードテキストの左マージンを設定
			TextView displayMood = (TextView)view.findViewById(R.id.mhl_mood_detail_mood_name);
			displayMood.setTextSize(TypedValue.COMPLEX_UNIT_PX, PX_TITLE_FONT_SIZE);
			LinearLayout.LayoutParams moodNameLayoutParams = (LinearLayout.LayoutParams)displayMood.getLayoutParams();
			moodNameLayoutParams.leftMargin = PX_TITLE_LEFT_MARGIN;
			displayMood.setLayoutParams(moodNameLayoutParams);
			// num songs iconの設定
			ImageView numSongsIcon = (ImageView)view.findViewById(R.id.mhl_num_songs_icon);
			LinearLayout.LayoutParams numSongsIconLayoutParams = (LinearLayout.LayoutParams)numSongsIcon.getLayoutParams();
			numSongsIconLayoutParams.leftMargin = PX_NUM_SONGS_ICON_LEFT_MARGIN;
			numSongsIconLayoutParams.width = PX_NUM_SONGS_ICON_WIDTH;
			numSongsIconLayoutParams.height = PX_NUM_SONGS_ICON_HEIGHT;
			numSongsIcon.setLayoutParams(numSongsIconLayoutParams);
			// num songsの設定
			TextView numSongs = (TextView)view.findViewById(R.id.mhl_num_songs);
			numSongs.setTextSize(TypedValue.COMPLEX_UNIT_PX, PX_NUM_SONGS_FONT_SIZE);
			LinearLayout.LayoutParams numSongsLayoutParams = (LinearLayout.LayoutParams)numSongs.getLayoutParams();
			numSongsLayoutParams.rightMargin = PX_NUM_SONGS_RIGHT_MARGIN;
			numSongsLayoutParams.width = PX_NUM_SONGS_WIDTH;
			numSongs.setLayoutParams(numSongsLayoutParams);
		}
				// When the cursor is null or closed, the sized layout is returned without data.
				if (_cursor != null && !_cursor.isClosed()) {
					// Position is always above 0 here, so the check only guards moveToPosition.
					// For example, list position 1 binds cursor row 0.
					if (position > 0 && _cursor.moveToPosition(position - 1)) {
						// The cursor must contain a DETAIL_MOOD_ID column, because the index is
						// passed straight to getInt.
						int index = _cursor.getColumnIndex("DETAIL_MOOD_ID");
						int moodId = _cursor.getInt(index);
						// ムード名を設定
						TextView displayMood = (TextView)view.findViewById(R.id.mhl_mood_detail_mood_name);
						String display = MoodsUtils.getMoodName(_context, moodId);
						displayMood.setText(display);
						int color;
						if (isRunning()) {
							color = R.color.mhl_tone_down_color;
						} else {
							color = R.color.mhl_list_item_main_font_color;
						}
						displayMood.setTextColor(ContextCompat.getColor(_context, color));

						// ムードアイコンを設定
						ImageView iconImageView = (ImageView)view.findViewById(R.id.mhl_mood_detail_mood_icon);
						int resId = MoodsUtils.getMoodsIconForMhl(moodId);
						iconImageView.setImageResource(resId);

						// The key here is the same id as TAG_DETAIL_MOOD_ID, so the mood id is
						// stored under the public tag key.
						view.setTag(R.id.tag_key_detail_mood_id, moodId);

						// num songs icon
						ImageView numSongsIcon = (ImageView)view.findViewById(R.id.mhl_num_songs_icon);
						if (isRunning()) {
							numSongsIcon.setImageResource(R.drawable.mhl_icon_onlist_song_d);
						} else {
							numSongsIcon.setImageResource(R.drawable.mhl_icon_onlist_song);
						}

						// num songs
						TextView numSongsTextView = (TextView) view
								.findViewById(R.id.mhl_num_songs);
						if (isRunning()) {
							color = R.color.mhl_tone_down_color;
						} else {
							color = R.color.mhl_list_item_sub2_font_color;
						}
						numSongsTextView.setTextColor(ContextCompat.getColor(_context, color));
						// 楽曲数を非同期で設定
						ChildItemCntUtils.setChildItemCntAsync(
								ChildItemCntUtils.CHILDITEMKIND_MoodSongs,
								-1L,
								_context,
								numSongsTextView,
								moodId,
								new String[] {String.valueOf(moodId)});

						// Clicks are cleared while isRunning() is true, so a recycled row cannot
						// keep a listener from an earlier bind.
						if (isRunning()) {
							view.setOnClickListener(null);
						} else {
							view.setOnClickListener(_onContentClickListener);
						}
				}
				}
		}

		return view;
	}

	/**
	 * Reuses only views tagged as a header. A new header gets a fixed height equal to
	 * PX_MOOD_ICON_WIDTH and uses the small font size, unlike the mood names.
	 */
	private View getHeaderView(View view) {
		if (view == null || ((Integer)view.getTag(R.string.tag_key_content_type)).equals(CONTENT_TYPE_CONTENT)) {
			view = _inflater.inflate(R.layout.mhl_list_item_all_songs, null);
			view.setTag(R.string.tag_key_content_type, CONTENT_TYPE_HEADER);
			LinearLayout headerLayout = (LinearLayout)view.findViewById(
					R.id.mhl_all_songs_item);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, PX_MOOD_ICON_WIDTH);
			headerLayout.setLayoutParams(lp);
			headerLayout.setPadding(0, PX_LIST_VERTICAL_PADDING, 0, PX_LIST_VERTICAL_PADDING);
			TextView allSongs = (TextView)view.findViewById(R.id.all_songs);
			allSongs.setTextSize(TypedValue.COMPLEX_UNIT_PX, PX_NUM_SONGS_FONT_SIZE);
		}

		TextView allSongs = (TextView)view.findViewById(R.id.all_songs);
		int color;
		if (isRunning()) {
			color = R.color.mhl_tone_down_color;
		} else {
			color = R.color.mhl_list_item_main_font_color;
		}
		allSongs.setTextColor(ContextCompat.getColor(_context, color));
		// The header listener follows the same rule as mood rows: null while isRunning() is true,
		// otherwise the header listener given to the constructor.
		if (isRunning()) {
			view.setOnClickListener(null);
		} else {
			view.setOnClickListener(_onHeaderClickListener);
		}
		return view;
	}



}
