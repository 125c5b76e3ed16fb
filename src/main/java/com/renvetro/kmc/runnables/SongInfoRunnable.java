/*
 * Gathers display data for one song on whichever thread runs it. Title, artist, album, album id
 * and duration come from the media store, and the sabi start and length come from the moods
 * provider. The album art gets a reflection effect. The results are packed into an immutable
 * SongMetaInfo and handed to Callback.finish. Each early failure (no resolver, a null cursor, or
 * not exactly one media row) also calls finish, with null info, and every finish call here passes
 * false for processCanceled.
 */
package com.renvetro.kmc.runnables;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore.Audio.Media;

import com.renvetro.kmc.R;
import com.renvetro.kmc.artwork.AlbumArtUtils;
import com.renvetro.kmc.provider.MoodsColumns;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.DisplayUtils;
import com.renvetro.kmc.tools.ImageUtils;
import com.renvetro.kmc.tools.QueryUtils;

public class SongInfoRunnable implements Runnable {
	
	private static final String TAG = SongInfoRunnable.class.getSimpleName();

	private long _songId = -1;
	private final Callback _callback;
	private final Context _context;
	private final ContentResolver _resolver;
	private final boolean _isMhlMode;
	/**
	 * Pixel gap and height handed to the reflection builder for the artwork.
	 */
	private final int REFLECTION_GAP_PX;
	private final int REFLECTION_HEIGHT;
	
	public SongInfoRunnable(Context context,long songId,int reflectionGap,int reflectionHeight,Callback callback,boolean isMhlMode){
		_context = context;
		_resolver = context.getContentResolver();
		_songId = songId;
		_callback = callback;
		_isMhlMode = isMhlMode;
		REFLECTION_GAP_PX = reflectionGap;
		REFLECTION_HEIGHT = reflectionHeight;
	}
	
	@Override
	public void run() {
		
		if(_resolver == null){
			invokeFinish(null,false);
			return;
		}
		
		// The selection keeps only rows flagged as music, so a non-music item yields zero rows and
		// the null-info path below.
		final Cursor mediaCursor = 
				QueryUtils.queryWithId(_resolver, QueryUtils.MediaUriComposer, _songId, 
					new String[] {Media.TITLE, Media.ARTIST, Media.ALBUM, Media.ALBUM_ID, Media.DURATION}
					, Media.IS_MUSIC + "!=0", null, null);

		if(mediaCursor == null){
			invokeFinish(null,false);
			return;
		}
		
		final String title;
		final String artistName;
		final String albumName;
		final long albumId;
		final long duration;
		// Exactly one row is required; zero or several rows count as failure, and the cursor is
		// closed before returning.
		if((mediaCursor.getCount() != 1)
			|| (mediaCursor.moveToFirst() == false)){
			
			mediaCursor.close();
			invokeFinish(null, false);
			return;
		}else{
			
			final int titleColumn = mediaCursor.getColumnIndex(Media.TITLE);
			final int artistColumn = mediaCursor.getColumnIndex(Media.ARTIST);
			final int albumColumn = mediaCursor.getColumnIndex(Media.ALBUM);
			final int albumIdColumn = mediaCursor.getColumnIndex(Media.ALBUM_ID);
			final int durationColumn = mediaCursor.getColumnIndex(Media.DURATION);

			title = mediaCursor.getString(titleColumn);
			artistName = mediaCursor.getString(artistColumn);
			albumName =  mediaCursor.getString(albumColumn);
			albumId = mediaCursor.getLong(albumIdColumn);
			duration = mediaCursor.getLong(durationColumn);
		}
		mediaCursor.close();
		 
		final Cursor sabiCursor=
				QueryUtils.queryWithoutId(_resolver, MoodsColumns.CONTENT_URI,
							new String[] {"SABI_START", "SABI_DURATION"}
							, "SONG_ID=?", new String[] {String.valueOf(_songId)}, null);
		
		if(sabiCursor == null){
			invokeFinish(null, false);
			return;
		}
		
		// Defaults used when the moods provider has no single row for the song: start at 0 and a
		// 30000 ms segment.
		long sabiStart = 0, sabiDuration = 30 * 1000;
		
		if ((sabiCursor.getCount() == 1)
				&& (sabiCursor.moveToFirst())) {
			sabiStart = sabiCursor.getLong(sabiCursor.getColumnIndex("SABI_START"));
			sabiDuration = sabiCursor.getLong(sabiCursor.getColumnIndex("SABI_DURATION"));
			
			// Stored values of start -1 or a zero duration also fall back to the defaults.
			if (sabiStart == -1
					|| sabiDuration == 0) {
				sabiStart = 0;
				sabiDuration = 30 * 1000;
			}
		}
		sabiCursor.close();
	
		// Shortens the segment so it ends at the song's end: a 20000 ms song with start 5000 and
		// duration 30000 gets duration 15000.
		if(duration < sabiStart + sabiDuration){
			sabiDuration = duration - sabiStart;
		}
		
		// Artwork is null here if decoding the placeholder ran out of memory; the info is still
		// delivered.
		final Bitmap artwork = buildEffectedArtwork(_context, albumId);
		final SongMetaInfo metaInfo = new SongMetaInfo(_songId, title, artistName, albumName, artwork, duration, sabiStart, sabiDuration);
		invokeFinish(metaInfo, false);
	}
	
	private Bitmap buildEffectedArtwork(Context context,long albumId){
		Bitmap rawArtwork = AlbumArtUtils.getAlbumArt(context, albumId, _isMhlMode);
		// With no album art found, a placeholder drawable is decoded, and in MHL mode it is also
		// scaled. Running out of memory while decoding abandons artwork and returns null.
		if(rawArtwork == null){
			
			final Resources resource = _context.getResources();
			try{
				if (_isMhlMode == false) {
					
					rawArtwork = BitmapFactory.decodeResource(resource, R.drawable.sym_albumart_noimage);
				} else {
					
					rawArtwork = BitmapFactory.decodeResource(resource, R.drawable.mhl_sym_albumart_noimage);
					rawArtwork = DisplayUtils.getScaledBitmapForMhl(context, rawArtwork);
				}
			}catch(OutOfMemoryError e){
				AppLog.e(TAG, e.toString());
				return null;
			}
		}

		// The reflection is applied to real art and placeholder alike, using the gap and height
		// given to the constructor.
		return ImageUtils.getReflectionImage(rawArtwork, REFLECTION_GAP_PX, REFLECTION_HEIGHT);
	}
	
	private void invokeFinish(SongMetaInfo metaInfo,boolean processCanceled){
		if(_callback != null) _callback.finish(metaInfo, processCanceled);
	}
	
	public interface Callback{
		void finish(SongMetaInfo metaInfo,boolean processCanceled);
	}
	
	/**
	 * Immutable results of one run; duration and the sabi values are in milliseconds.
	 */
	public class SongMetaInfo{
		
		private final long _songId;
		private final String _title;
		private final String _artist;
		private final String _album;
		private final Bitmap _artwork;
		private final long _duration;
		private final long _sabiStart;
		private final long _sabiDuration;

		public SongMetaInfo(long songId,String title, String artist, String album,Bitmap artwork,long duration,long sabiStart,long sabiDuration) {
			_songId = songId;
			_title = title;
			_artist = artist;
			_album = album;
			_artwork = artwork;
			_duration = duration;
			_sabiStart = sabiStart;
			_sabiDuration = sabiDuration;
		}
		
		public long getSongId(){
			return _songId;
		}
		
		public String getTitle() {
			return _title;
		}

		public String getArtist() {
			return _artist;
		}

		public String getAlbum() {
			return _album;
		}
		
		public Bitmap getArtwork() {
			return _artwork;
		}
		
		public long getDuration(){
			return _duration;
		}
		
		public long getSabiStart(){
			return _sabiStart;
		}
		
		public long getSabiDuration(){
			return _sabiDuration;
		}
	}
}
