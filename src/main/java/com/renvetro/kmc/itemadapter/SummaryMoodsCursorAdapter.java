/*
 * Binds each row of a summary-mood cursor to a list row with a title and an icon chosen by that
 * row's SUMMARY_MOOD_ID. getView inflates a row only when no recycled view is given, moves the
 * cursor to the requested position, and then fills the row. The one click listener passed in is
 * set on every filled row, and the mood id is stored under TAG_SUMMARY_MOOD_ID so the listener can
 * read it back. A null or closed cursor yields an empty list.
 */
package com.renvetro.kmc.itemadapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.tools.MoodsUtils;

/**
 * Category Moods Item adapater
 */
public class SummaryMoodsCursorAdapter extends BaseAdapter {
    
    /**
     * View Tag.<br>
     * View.getTag()時にテキスト等を取得する場合、本タグからIDを取得。<br>
     * SUMMARY MOODS．
     */
    public final static int TAG_SUMMARY_MOOD_ID = R.id.tag_key_summary_mood_id;

    private View.OnClickListener _onClickListener = null;
    /**
     * Read by position in getView; this class never closes or requeries it.
     */
    private Cursor _cursor = null;
    private LayoutInflater _inflater = null;
    private Context _context = null;
    
    /**
     * コンストラクタ
     * 
     * @param context {@link Context}
     * @param cursor CatgoryMoods(obj)を取得するCursor
     * @param onClickListener リスナ
     */
    public SummaryMoodsCursorAdapter(Context context, Cursor cursor, View.OnClickListener onClickListener) {
        _onClickListener = onClickListener;
        _cursor = cursor;
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _context = context;
    }

    @Override
    public int getCount() {
        // A closed cursor counts as empty, so the list never asks getView to read from it; an open
        // cursor with 5 rows gives 5 rows.
        return (_cursor != null && !_cursor.isClosed()) ? _cursor.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed; callers read row data from the view tags instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable across a cursor change.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // The view is inflated only when none is recycled, so an existing row is refilled in
            // place.
            view = _inflater.inflate(R.layout.list_item_summary_mood, null);
        }

        // When the cursor is unusable or the position is out of range, the view comes back without
        // new text, icon or tag.
        if (_cursor == null || _cursor.isClosed()
                || !_cursor.moveToPosition(position)) {
            return view;
        }

        // The listener is set only when one was given, and it is never cleared.
        if (_onClickListener != null) {
            view.setOnClickListener(_onClickListener);
        }

        TextView titleView = (TextView) view.findViewById(R.id.moods_title);
        ImageView imageView = (ImageView) view.findViewById(R.id.moods_icon);

        // The cursor must contain a SUMMARY_MOOD_ID column.
        int summaryMoodId = _cursor.getInt(_cursor.getColumnIndex("SUMMARY_MOOD_ID"));
        // 100 は個別のムード名(-1)で表示する
        if (summaryMoodId == MoodsUtils.SUMMARY_ID_UNKNOWN) {
            titleView.setText(MoodsUtils.getMoodName(_context, MoodsUtils.DETAIL_ID_UNCLASSIFIED));
        } else {
            titleView.setText(MoodsUtils.getSummaryMoodName(_context, summaryMoodId));
        }
        // The icon is looked up by summary id in both branches, including the unknown id.
        imageView.setImageResource(MoodsUtils.getCategoryMoodsIcon(summaryMoodId));

        // タグつけしとく
        view.setTag(TAG_SUMMARY_MOOD_ID, summaryMoodId);

        return view;
    }
}
