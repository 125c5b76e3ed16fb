/*
 * Gives cursor adapters with section indexing the same running-state handling and screen-relative
 * sizing as AbstractMhlBaseAdapter. The constructor captures the display size once and seeds the
 * running flag from an MHLActivity host. setRunningState redraws rows only on a real change. Row
 * counting and the layout id are handled by SectionIndexableCursorAdapter.
 */
package com.renvetro.kmc.itemadapter.mhl;

import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import com.renvetro.kmc.activities.tools.MHLActivity;
import com.renvetro.kmc.itemadapter.SectionIndexableCursorAdapter;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.DisplayUtils;

public abstract class AbstractMhlCursorAdapter extends SectionIndexableCursorAdapter implements
        IRunningStateSettable {

    private static final String TAG = AbstractMhlCursorAdapter.class.getSimpleName();
    
    /**
     * False unless the host is an MHLActivity that reports running, or setRunningState sets it
     * later.
     */
    private boolean _isRunning = false;
    private final int _displayWidth;
    private final int _displayHeight;
    
    public AbstractMhlCursorAdapter(Context context, Cursor cursor, int layoutId, boolean hasAllSongs, String columnName) {
        super(context, cursor, layoutId, hasAllSongs, columnName);
        Pair<Integer, Integer> displaySize = DisplayUtils.getDisplaySize(context);
        _displayWidth = displaySize.first.intValue();
        _displayHeight = displaySize.second.intValue();
        // Any other host context keeps the default false and is only logged.
        if (context instanceof MHLActivity) {
            MHLActivity mhlActivity = (MHLActivity)context;
            _isRunning = mhlActivity.isRunning();
        } else {
            AppLog.d(TAG, "Unknown host context for the adapter!");
        }
    }

    @Override
    public void setRunningState(boolean isRunning) {
        // Equal values are ignored, so there is no redundant redraw.
        if (_isRunning != isRunning) {
            _isRunning = isRunning;
            notifyDataSetChanged();
        }
    }
    
    public boolean isRunning() {
        return _isRunning;
    }

    /**
     * Both helpers use the size captured at construction, not the current display size.
     */
    protected int getMeasuredHorizontalSize(int originalSize) {
        return DisplayUtils.getMeasuredHorizontalSize(originalSize, _displayWidth);
    }
    
    protected int getMeasuredVerticalSize(int originalSize) {
        return DisplayUtils.getMeasuredVerticalSize(originalSize, _displayHeight);
    }
}
