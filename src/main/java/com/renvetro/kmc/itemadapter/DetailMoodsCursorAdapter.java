/*
 * Lists detail moods beneath a fixed header row at position 0 that uses the all-songs layout; mood
 * row p binds cursor row p - 1, so getCount is the cursor count plus one. Each row's name and icon
 * come from MoodsUtils, keyed by the DETAIL_MOOD_ID column, and its song count is requested
 * through ChildItemCntUtils. It extends BaseAdapter directly and keeps its own cursor and
 * inflater, with a content-type tag on every view marking which of the two layouts it holds.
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
import com.renvetro.kmc.itemcount.ChildItemCntUtils;
import com.renvetro.kmc.tools.MoodsUtils;

public class DetailMoodsCursorAdapter extends BaseAdapter {

    public static final int CONTENT_TYPE_HEADER = 0;
    public static final int CONTENT_TYPE_CONTENT = 1;
    public static final int TAG_CONTENT_TYPE = R.string.tag_key_content_type;
    public static final int TAG_DETAIL_MOOD_ID = R.id.tag_key_detail_mood_id;

    private View.OnClickListener _onContentClickListener = null;
    private View.OnClickListener _onHeaderClickListener = null;
    private Cursor _cursor = null;
    private LayoutInflater _inflater = null;
    private Context _context = null;

    /**
     * Nothing here observes the cursor, so the row count changes only when notifyDataSetChanged is
     * called on this adapter.
     */
    public DetailMoodsCursorAdapter(Context context, Cursor cursor, View.OnClickListener onContentClickListener, View.OnClickListener onHeaderClickListener) {
        _onContentClickListener = onContentClickListener;
        _onHeaderClickListener = onHeaderClickListener;
        _cursor = cursor;
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _context = context;
    }

    @Override
    public int getCount() {
        if ((_cursor == null) || _cursor.isClosed()) {
            return 0;
        }

        return _cursor.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (position == 0) {
            view = getHeaderView(view);
        } else {
            // A recycled view is reused only if it is tagged as a mood row; otherwise the mood
            // layout is inflated without a parent and tagged as content.
            if ((view == null) || (((int) view.getTag(TAG_CONTENT_TYPE)) == CONTENT_TYPE_HEADER)) {
                view = _inflater.inflate(R.layout.list_item_detail_mood, null);
                view.setTag(TAG_CONTENT_TYPE, CONTENT_TYPE_CONTENT);
            }

            if ((_cursor == null) || _cursor.isClosed()) {
                return view;
            }

            // Position 1 reads cursor row 0; if the row cannot be reached, the view is returned
            // showing whatever it held before.
            int checkCount = position - 1;
            if ((checkCount >= 0) && _cursor.moveToPosition(checkCount)) {
                // Once the cursor is on the row, the DETAIL_MOOD_ID value drives the name, icon,
                // tag and song count alike; the count request uses -1L as the parent id and passes
                // the mood id both as the id and as its one string argument.
                if (null != _onContentClickListener) {
                    view.setOnClickListener(_onContentClickListener);
                }

                //Text Left Area
                TextView tv = (TextView) view.findViewById(R.id.moods_title);
                //Right Area
                TextView tvNumTracks = (TextView) view.findViewById(R.id.moods_num_tracks);
                //Icon Area
                ImageView ivIcon = (ImageView) view.findViewById(R.id.moods_icon);
                
                //ID
                int detailMoodId = _cursor.getInt(_cursor.getColumnIndex("DETAIL_MOOD_ID"));
                
                //text
                tv.setText(MoodsUtils.getMoodName(_context, detailMoodId));
                
                //icon
                ivIcon.setImageResource(MoodsUtils.getMoodsIcon(detailMoodId));

                /////// Tag /////////////////////////////////////////
                view.setTag(TAG_DETAIL_MOOD_ID, detailMoodId);
                ////////////////////////////////////////////// Tag ///
                
                //right area
                ChildItemCntUtils.setChildItemCntAsync(ChildItemCntUtils.CHILDITEMKIND_MoodSongs, -1L, _context, tvNumTracks, detailMoodId, new String[] {String.valueOf(detailMoodId)});
            }
        }

        return view;
    }

    /**
     * Get header view.
     * 
     * @param view
     *            : View for the list item
     * 
     * @return the header view.
     */
    private View getHeaderView(View view) {
        // Works as the reverse of the check in getView: an absent view or a mood-row view is
        // replaced by a freshly inflated header tagged CONTENT_TYPE_HEADER.
        if (view == null || ((int) view.getTag(TAG_CONTENT_TYPE)) == CONTENT_TYPE_CONTENT) {
            view = _inflater.inflate(R.layout.list_item_all_songs, null);
            view.setTag(TAG_CONTENT_TYPE, CONTENT_TYPE_HEADER);
        }

        // Assigned on every call, so a reused header picks up the current listener even if it is
        // null.
        view.setOnClickListener(_onHeaderClickListener);

        return view;
    }
}
