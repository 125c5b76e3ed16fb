/*
 * Turns media-store metadata into display text. The getDisplay methods swap the literal
 * "<unknown>" placeholder for a localized default name, and two lookups fetch an artist or album
 * name by its ID through the audio content provider, closing the cursor on every path.
 */
package com.renvetro.kmc.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Artists;

import com.renvetro.kmc.R;

public class MetaUtils {
	private static final String[] PROJECTION_ARTIST_NAME = new String[] {
		Artists.ARTIST // 0
	};
	
	private static final String[] PROJECTION_ALBUM_NAME = new String[] {
		Albums.ALBUM // 0
	};

	private static final String SELECTION_ARTIST_NAME = Artists._ID + "=?";
	private static final String SELECTION_ALBUM_NAME = Albums._ID + "=?";

	/**
	 * A null value is returned as null, and any value other than "<unknown>" is returned
	 * unchanged. The other getDisplay methods follow the same rule with their own resource string.
	 */
	public static String getDisplayArtist(Context context, String value) {
		if (null != value) {
			if ("<unknown>".equals(value)) {
				value = context.getString(R.string.default_artist_name);
			}
		}
		return value;
	}

	public static String getDisplayAlbum(Context context, String value) {
		if (null != value) {
			if ("<unknown>".equals(value)) {
				value = context.getString(R.string.default_album_name);
			}
		}
		return value;
	}

	public static String getDisplayGenre(Context context, String value) {
		if (null != value) {
			if ("<unknown>".equals(value)) {
				value = context.getString(R.string.default_genre_name);
			}
		}
		return value;
	}

	public static String getDisplayCategory(Context context, String value) {
		if (null != value) {
			if ("<unknown>".equals(value)) {
				value = context.getString(R.string.default_dap_category_name);
			}
		}
		return value;
	}

	public static String getDisplayArtistCast(Context context, String value) {
		if (null != value) {
			if ("<unknown>".equals(value)) {
				value = context
					.getString(R.string.default_dap_artist_or_cast_name);
			}
		}
		return value;
	}

	public static String getDisplayAlbumSeries(Context context, String value) {
		if (null != value) {
			if ("<unknown>".equals(value)) {
				value = context
					.getString(R.string.default_dap_album_or_series_name);
			}
		}
		return value;
	}

	/**
	 * Queries the external artists table with "_id=?" bound to the ID, e.g. 42 becomes "42".
	 * Returns null when there is no resolver, no cursor, or a result that does not hold exactly
	 * one row.
	 */
	public static String getArtistName(Context context, long artistId) {
		ContentResolver resolver = context.getContentResolver();
		if (null == resolver) {
			return null;
		}

		String result = null;
		Cursor cursor = null;
		try {
			cursor = QueryUtils.queryWithoutId(resolver,
				Artists.EXTERNAL_CONTENT_URI,
				PROJECTION_ARTIST_NAME,
				SELECTION_ARTIST_NAME,
				new String[] {
					String.valueOf(artistId)
				},
				null);
			if (null != cursor) {
				if (cursor.getCount() != 1 || !cursor.moveToFirst()) {
					return null;
				}
				result = cursor.getString(cursor
					.getColumnIndex(Artists.ARTIST));
			}

		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return result;
	}

	public static String getAlbumName(Context context, long albumId) {
		ContentResolver resolver = context.getContentResolver();
		if (null == resolver) {
			return null;
		}

		String result = null;
		Cursor cursor = null;
		try {
			cursor = QueryUtils.queryWithoutId(resolver,
				Albums.EXTERNAL_CONTENT_URI,
				PROJECTION_ALBUM_NAME,
				SELECTION_ALBUM_NAME,
				new String[] {
					String.valueOf(albumId)
				},
				null);
			if (null != cursor) {
				// Unlike the artist lookup, the row count is not checked: the first row is used
				// when there is any, and null is returned when there is none.
				if (cursor.moveToFirst()) {
					result = cursor
						.getString(cursor.getColumnIndex(Albums.ALBUM));
				}
			}

		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return result;
	}
}
