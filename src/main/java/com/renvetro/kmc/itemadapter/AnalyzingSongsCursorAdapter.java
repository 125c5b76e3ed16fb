/*
 * Binds rows of the analyzing-songs list: title, a 1-based running number and a formatted
 * duration, all from the current cursor row.
 */
package com.renvetro.kmc.itemadapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.tools.StringUtils;

/**
 * Cursor Adapter class related to Analyzing songs screen.
 */
public class AnalyzingSongsCursorAdapter extends AbstractCursorAdapter {

    public AnalyzingSongsCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, R.layout.list_item_analyzing_song);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if ((cursor == null) || cursor.isClosed()) {
            return;
        }

        TextView songName;
        TextView songNumber;
        TextView songDuration;

        //Left Area
        songName = (TextView) view.findViewById(R.id.analyzings_title);
        songName.setText(getString(cursor, "TITLE"));

        //Middle Area
        songNumber = (TextView) view.findViewById(R.id.analyzing_number);
        // The number comes from the cursor position, not from a column, so it follows the cursor's
        // order: row 0 shows "1", row 9 shows "10".
        songNumber.setText(String.valueOf(cursor.getPosition() + 1));

        //Right Area
        songDuration = (TextView) view.findViewById(R.id.analyzings_duration);
        // DURATION is read as a long and handed to formatTimeCode unchanged.
        songDuration.setText(StringUtils.formatTimeCode(getLong(cursor, "DURATION")));

    }
}
