/*
 * Declares the analysis-queue table for TableProvider by passing its name, URI, column list and
 * MIME types. TableProvider then creates "analyzingsongs.db" with an _ID key and handles every
 * query, insert, update and delete.
 */
package com.renvetro.kmc.provider;

/**
 * Provider of the songs queued for analysis, table "analyzingsongs" at
 * AnalyzingSongsColumns.CONTENT_URI.
 */
public class AnalyzingSongsProvider extends TableProvider {

	public AnalyzingSongsProvider() {
		// The column string is placed after the _ID column inside CREATE TABLE, so it must have no
		// leading or trailing comma.
		super("analyzingsongs", AnalyzingSongsColumns.CONTENT_URI,
				AnalyzingSongsColumns.SONG_ID + " INTEGER,"
				+ AnalyzingSongsColumns.PATH + " TEXT,"
				+ AnalyzingSongsColumns.TITLE + " TEXT,"
				+ AnalyzingSongsColumns.ARTIST + " TEXT,"
				+ AnalyzingSongsColumns.ALBUM + " TEXT,"
				+ AnalyzingSongsColumns.GENRE + " TEXT,"
				+ AnalyzingSongsColumns.DURATION + " INTEGER,"
				+ AnalyzingSongsColumns.TRACK + " INTEGER,"
				+ AnalyzingSongsColumns.ALBUM_ID + " INTEGER,"
				+ AnalyzingSongsColumns.STATUS + " INTEGER",
				AnalyzingSongsColumns.CONTENT_TYPE, AnalyzingSongsColumns.CONTENT_ITEM_TYPE);
	}
}
