/*
 * Base for section-indexed list adapters over a cursor, optionally with an all-songs row placed
 * before the cursor rows. The screen size is read once in the constructor, and subclasses scale
 * sizes against it through the measured-size helpers. A running flag is seeded from the host
 * activity when it is an MHLActivity. setRunningState redraws every row only when that flag
 * actually changes, so subclasses can render according to isRunning.
 */
package com.renvetro.kmc.itemadapter.mhl;

import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import com.renvetro.kmc.activities.tools.MHLActivity;
import com.renvetro.kmc.itemadapter.SectionIndexableBaseAdapter;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.DisplayUtils;

public abstract class AbstractMhlBaseAdapter extends SectionIndexableBaseAdapter implements
        IRunningStateSettable {

    private static final String TAG = AbstractMhlBaseAdapter.class.getSimpleName();
    
    private final Cursor _cursor;
    private final boolean _hasAllSongs;
    private final int _displayWidth;
    private final int _displayHeight;
    /**
     * Stays false when the host is not an MHLActivity, until setRunningState changes it.
     */
    private boolean _isRunning = false;
    
    public AbstractMhlBaseAdapter(Context context, Cursor cursor, int layoutId, boolean hasAllSongs, String columnName) {
        super(context, cursor, hasAllSongs, columnName);
        _cursor = cursor;
        _hasAllSongs = hasAllSongs;
        // Width and height are read once here; later size changes are not picked up by this
        // adapter.
        Pair<Integer, Integer> displaySize = DisplayUtils.getDisplaySize(context);
        _displayWidth = displaySize.first.intValue();
        _displayHeight = displaySize.second.intValue();
        // Only an MHLActivity host supplies the initial running state; any other context is just
        // logged.
        if (context instanceof MHLActivity) {
            MHLActivity mhlActivity = (MHLActivity)context;
            _isRunning = mhlActivity.isRunning();
        } else {
            AppLog.d(TAG, "Unknown host context for the adapter!");
        }
    }

    @Override
    public void setRunningState(boolean isRunning) {
        // A repeated value makes no redraw, so callers may push the same state freely.
        if (_isRunning != isRunning) {
            _isRunning = isRunning;
            notifyDataSetChanged();
        }
    }
    
    public boolean isRunning() {
        return _isRunning;
    }

    @Override
    public int getCount() {
        // The all-songs row adds one only when hasAllSongs is set: 5 cursor rows give 6 or 5 rows.
        // A closed cursor gives 0 either way.
        return (_cursor != null && !_cursor.isClosed()) ? (_cursor.getCount() + (_hasAllSongs ? 1 : 0)) : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Scales a size against the width captured at construction.
     */
    protected int getMeasuredHorizontalSize(int originalSize) {
        return DisplayUtils.getMeasuredHorizontalSize(originalSize, _displayWidth);
    }
    
    /**
     * Scales a size against the height captured at construction.
     */
    protected int getMeasuredVerticalSize(int originalSize) {
        return DisplayUtils.getMeasuredVerticalSize(originalSize, _displayHeight);
    }
}
