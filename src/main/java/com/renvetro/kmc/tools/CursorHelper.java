package com.renvetro.kmc.tools;

import android.database.Cursor;

/**
 * Reads the current row of a cursor by column name.
 * A missing column or SQL NULL gives null (String) or -1 (numbers).
 */
public class CursorHelper {

	public static String getString(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return (index < 0) ? null : cursor.getString(index);
	}

	public static long getLong(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return (index < 0 || cursor.isNull(index)) ? -1 : cursor.getLong(index);
	}

	public static int getInt(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return (index < 0 || cursor.isNull(index)) ? -1 : cursor.getInt(index);
	}
}
