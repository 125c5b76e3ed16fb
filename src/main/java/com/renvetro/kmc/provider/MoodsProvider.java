/*
 * Declares the analysis-results table "moods" for TableProvider, which creates moods.db with an
 * _ID key plus these columns and serves them at MoodsColumns.CONTENT_URI and CONTENT_URI/#.
 */
package com.renvetro.kmc.provider;

/**
 * Provider of the analysis results, table "moods" at MoodsColumns.CONTENT_URI.
 */
public class MoodsProvider extends TableProvider {

	public MoodsProvider() {
		// Editing this list does not change an existing moods.db: onCreate runs only when the file
		// is first created, and DATABASE_VERSION stays 1.
		super("moods", MoodsColumns.CONTENT_URI,
				MoodsColumns.SONG_ID + " INTEGER,"
				+ MoodsColumns.PATH + " TEXT,"
				+ MoodsColumns.TITLE + " TEXT,"
				+ MoodsColumns.ARTIST + " TEXT,"
				+ MoodsColumns.ALBUM + " TEXT,"
				+ MoodsColumns.DURATION + " INTEGER,"
				+ MoodsColumns.FILE_SIZE + " INTEGER,"
				+ MoodsColumns.DATE_UPDATED + " INTEGER,"
				+ MoodsColumns.TRACK + " INTEGER,"
				+ MoodsColumns.ALBUM_ID + " INTEGER,"
				+ MoodsColumns.SABI_START + " INTEGER,"
				+ MoodsColumns.SABI_DURATION + " INTEGER,"
				+ MoodsColumns.SUMMARY_MOOD_ID + " INTEGER,"
				+ MoodsColumns.DETAIL_MOOD_ID + " INTEGER",
				MoodsColumns.CONTENT_TYPE, MoodsColumns.CONTENT_ITEM_TYPE);
	}
}
