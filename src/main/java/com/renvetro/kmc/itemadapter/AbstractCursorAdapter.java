/*
 * Base for the item adapters: it inflates every row from the one layout id given at construction
 * and offers helpers that read a column by name from the current cursor row. Subclasses supply
 * only bindView, which CursorAdapter calls after moving the cursor to the row being shown.
 */
package com.renvetro.kmc.itemadapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

public abstract class AbstractCursorAdapter extends CursorAdapter {
    private int _layoutId = -1;

    /**
     * The true argument is CursorAdapter's auto-requery flag.
     */
    public AbstractCursorAdapter(Context context, Cursor cursor, int layoutId) {
        super(context, cursor, true);
        
        _layoutId = layoutId;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = null;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(_layoutId, parent, false);

        return view;
    }
    
    
    /**
     * The column is looked up by name on every call, so the name must be in the cursor's
     * projection.
     */
    protected String getString(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndex(name));
    }
    
    protected long getLong(Cursor cursor, String name) {
        return cursor.getLong(cursor.getColumnIndex(name));
    }
    
    protected int getInt(Cursor cursor, String name) {
        return cursor.getInt(cursor.getColumnIndex(name));
    }
}
