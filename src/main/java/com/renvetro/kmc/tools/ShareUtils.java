/*
 * Builds share text for a song or a video and hands it to a text/plain send intent. The public
 * entry points drop a null context, the -1 song id or an empty path, then start an AsyncTask. Its
 * doInBackground reads title and artist, plus a mood for songs, through QueryUtils and formats the
 * text. onPostExecute then passes that text to shareInformation on the main thread.
 * shareInformation also copies the text to the clipboard and returns without doing anything for
 * null or empty text, which is how every failed lookup ends silently.
 */
package com.renvetro.kmc.tools;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.renvetro.kmc.R;
import com.renvetro.kmc.provider.MoodsColumns;

/**
 * 共有機能のユーティリティクラス
 */
public class ShareUtils {

	/**
	 * 曲の共有機能
	 * 
	 * 共有用の文字に変換し、共有選択ダイアログを表示する。
	 * 
	 * @param context
	 * @param songId
	 */
	public static void shareSong(Context context, long songId) {
		if (context == null || songId == -1L) {
			return;
		}

		// This overload runs no follow-up action after sharing.
		AsyncShareTask shareTask = new AsyncShareTask(context, songId, null);
		shareTask.execute();
	}

	/**
	 * 曲の共有機能
	 * 
	 * 共有用の文字に変換し、共有選択ダイアログを表示する。
	 * 
	 * @param context
	 * @param songId
	 * @param post
	 */
	public static void shareSong(Context context, long songId, Runnable post) {
		if (context == null || songId == -1L) {
			return;
		}

		// post runs after the share step even when the lookup fails or shareInformation throws;
		// see onPostExecute.
		AsyncShareTask shareTask = new AsyncShareTask(context, songId, post);
		shareTask.execute();
	}

	public static void shareVideo(Context context, String path) {
		if (context == null || TextUtils.isEmpty(path)) {
			return;
		}

		AsyncVideoShareTask shareTask = new AsyncVideoShareTask(context, path);
		shareTask.execute();
	}

	/**
	 * 情報の共有機能
	 * 
	 * 共有用の文字をクリップボードに設定し、共有選択ダイアログを表示する。
	 * 
	 * @param context
	 * @param shareString
	 */
	public static void shareInformation(Context context, String shareString) {
		if (context == null || TextUtils.isEmpty(shareString)) {
			return;
		}

		ClipboardManagerCompat.setMessage(context, shareString);

		// The subject comes from a string resource, and the same text goes both into EXTRA_TEXT
		// and onto the clipboard.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_subject));
		intent.putExtra(Intent.EXTRA_TEXT, shareString);

		// ServiceからstartActivityする場合はFLAG_ACTIVITY_NEW_TASKを指定しないと例外が発生
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * 曲の共有タスク
	 * 
	 * 共有用の文字に変換し、共有選択ダイアログを表示する。
	 */
	private static class AsyncShareTask extends AsyncTask<Void, Void, String> {

		/**
		 * Column order doesn't matter here, because values are read by column name through
		 * CursorHelper.
		 */
		private static final String[] PROJECTION_MEDIA = new String[] { MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST };
		private static final String[] PROJECTION_MOOD = new String[] { "DETAIL_MOOD_ID" };

		private final Context _context;
		private final long _songId;
		private final Runnable _post;

		/**
		 * Rejects the same inputs the public shareSong methods already filter out, so those
		 * callers never trigger this exception.
		 */
		public AsyncShareTask(Context context, long songId, Runnable post) {
			if (context == null || songId == -1L) {
				throw new IllegalArgumentException();
			}
			_context = context;
			_songId = songId;
			_post = post;
		}

		@Override
		protected String doInBackground(Void... params) {
			if (_context == null || _songId == -1L) {
				return null;
			}

			ContentResolver resolver = _context.getContentResolver();
			if (resolver == null) {
				return null;
			}

			// The mood is optional: a missing mood only drops the mood part, while missing title
			// and artist ends in null and nothing is shared.
			String titleAndArtist = getTitleAndArtist(_context, resolver, _songId);
			String moodInfo = getMoodInfo(_context, resolver, _songId);

			if (TextUtils.isEmpty(titleAndArtist)) {
				return null;
			}
			StringBuilder sb = new StringBuilder();

			// The listening template takes the "title / artist" string; the mood template is
			// appended after it, then a newline, the store link and a hashtag line.
			String templatedTitle = String.format(_context.getString(R.string.share_text_listening), titleAndArtist);
			sb.append(templatedTitle);

			if (!TextUtils.isEmpty(moodInfo)) {
				String templatedMood = String.format(_context.getString(R.string.share_text_mood), moodInfo);
				sb.append(templatedMood);
			}
			sb.append("\n");
			sb.append("http://play.google.com/store/apps/details?id=com.renvetro.kmc\n");
			sb.append("#kmc_now");

			return sb.toString();
		}

		private String getTitleAndArtist(Context context, ContentResolver resolver, long song_id) {
			if (context == null || resolver == null || song_id == -1L) {
				return null;
			}

			Cursor cursor = null;
			try {
				cursor = QueryUtils.queryWithId(resolver, QueryUtils.MediaUriComposer, _songId, PROJECTION_MEDIA, null, null, null);

				// カーソルが開けない
				if (cursor == null) {
					return null;
				}

				// カーソル移動できない
				if (!cursor.moveToFirst()) {
					return null;
				}

				// データが1件でない場合はエラー
				if (cursor.getCount() != 1) {
					return null;
				}

				String title = CursorHelper.getString(cursor, MediaStore.Audio.AudioColumns.TITLE);
				String artist = MetaUtils.getDisplayArtist(_context, CursorHelper.getString(cursor, MediaStore.Audio.AudioColumns.ARTIST));

				if (TextUtils.isEmpty(title) && TextUtils.isEmpty(artist)) {
					return null;
				}

				return title + " / " + artist;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		/**
		 * Matches mood rows by song id, bound as its decimal string.
		 */
		private static final String SELECTION_MOOD = "SONG_ID=?";

		private String getMoodInfo(Context context, ContentResolver resolver, long song_id) {
			if (context == null || resolver == null || song_id == -1L) {
				return null;
			}

			Cursor cursor = null;
			try {
				cursor = QueryUtils.queryWithoutId(resolver, MoodsColumns.CONTENT_URI, PROJECTION_MOOD, SELECTION_MOOD, new String[] { String.valueOf(song_id) }, null);

				// カーソルが開けない
				if (cursor == null) {
					return null;
				}

				// カーソル移動できない
				if (!cursor.moveToFirst()) {
					return null;
				}

				// カラム数が1でない場合はエラー
				if (cursor.getColumnCount() != 1) {
					return null;
				}

				// MoodsUtils maps the numeric mood id to a display name.
				int moodNo = CursorHelper.getInt(cursor, "DETAIL_MOOD_ID");
				return MoodsUtils.getMoodName(context, moodNo);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		@Override
		protected void onPostExecute(String shareString) {
			// The try/finally makes the callback run even if starting the share activity throws.
			try {
				shareInformation(_context, shareString);
			} finally {
				if (_post != null) {
					_post.run();
				}
			}
		}
	}

	/**
	 * 動画の共有タスク
	 * 
	 * 共有用の文字に変換し、共有選択ダイアログを表示する。
	 */
	private static class AsyncVideoShareTask extends AsyncTask<Void, Void, String> {

		private static final String[] PROJECTION_VIDEO = new String[] { MediaStore.Video.Media.TITLE, MediaStore.Video.Media.ARTIST };
		/**
		 * Looks the video up by exact file path in the DATA column, so a path that differs in any
		 * character finds no row.
		 */
		private static final String SELECTION_VIDEO = MediaStore.Video.Media.DATA + "=?";

		private final Context _context;
		private final String _path;

		public AsyncVideoShareTask(Context context, String path) {
			if (context == null || TextUtils.isEmpty(path)) {
				throw new IllegalArgumentException();
			}
			_context = context;
			_path = path;
		}

		@Override
		protected String doInBackground(Void... params) {
			ContentResolver resolver = _context.getContentResolver();
			if (resolver == null) {
				return null;
			}

			String titleAndArtist = getTitleAndArtist(_context, resolver, _path);
			if (TextUtils.isEmpty(titleAndArtist)) {
				return null;
			}

			String shareString = String.format(_context.getString(R.string.share_text_listening), titleAndArtist);
			// Adds the same trailer as the song text, with no mood part.
			shareString += "\nhttp://play.google.com/store/apps/details?id=com.renvetro.kmc\n#kmc_now";
			return shareString;
			
		}

		private String getTitleAndArtist(Context context, ContentResolver resolver, String videoPath) {
			Cursor cursor = null;
			try {
				cursor = QueryUtils.queryWithoutId(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION_VIDEO, SELECTION_VIDEO, new String[] { videoPath }, null);

				// カーソルが開けない
				if (cursor == null) {
					return null;
				}

				// カーソル移動できない
				if (!cursor.moveToFirst()) {
					return null;
				}

				// データが1件でない場合はエラー
				if (cursor.getCount() != 1) {
					return null;
				}

				String title = CursorHelper.getString(cursor, MediaStore.Video.Media.TITLE);
				// Uses the cast variant of the artist display helper for video rows.
				String artist = MetaUtils.getDisplayArtistCast(_context, CursorHelper.getString(cursor, MediaStore.Video.Media.ARTIST));

				if (TextUtils.isEmpty(title) && TextUtils.isEmpty(artist)) {
					return null;
				}

				return title + " / " + artist;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		@Override
		protected void onPostExecute(String shareString) {
			shareInformation(_context, shareString);
		}
	}

}
