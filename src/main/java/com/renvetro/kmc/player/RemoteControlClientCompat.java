/*
 * Wraps RemoteControlClient so the player can publish transport state on any API level. The
 * constructor creates and registers the client only on API 14 and later, and only when an
 * AudioManager is returned; otherwise the client stays null and the other methods skip it.
 * setMetaData sends a metadata-changed broadcast on every call and, when the client exists,
 * replaces its metadata. setPlayState maps a SongPlayerManager status through
 * changePlayStateFormat before passing it on, and adds the position and speed from API 18.
 */
package com.renvetro.kmc.player;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;

import com.renvetro.kmc.tools.AppLog;

/**
 * Provides a compatibility layer for class RemoteControlClient.
 * 
 * Classes and methods were not available until API LEVEL 14, 18
 */
public class RemoteControlClientCompat {
	private final static String TAG = RemoteControlClientCompat.class.getSimpleName();
	/**
	 * Broadcast action sent on every setMetaData call, even when no client was created.
	 */
	private static final String AVRCP_META_CHANGED = "com.android.music.metachanged";

	private Context context = null;
	/**
	 * Null when the API level is below 14 or no AudioManager was returned. Every method checks for
	 * null before using it.
	 */
	private RemoteControlClient client = null;

    /**
     * Use this constructor instead of {@link android.media.RemoteControlClient#RemoteControlClient(PendingIntent)} for compatibility.
     *
     * @param context
     *            the target application context.
     * @param mediaReceiver
     *            the component that receives media button intents.
     */
    @SuppressLint("InlinedApi")
	public RemoteControlClientCompat(final Context context, final ComponentName mediaReceiver) {
        AppLog.d(TAG, "Constructor");
        this.context = context;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            AppLog.d(TAG, "RemoteControlClient is not available.");
        } else {
            final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) {
                AppLog.d(TAG, "Retrieving the AudioManager object has failed.");
            } else {
                // Media button presses arrive as ACTION_MEDIA_BUTTON broadcasts aimed explicitly
                // at mediaReceiver.
                final Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intent.setComponent(mediaReceiver);
                final PendingIntent mediaButtonIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

                client = new RemoteControlClient(mediaButtonIntent);
                am.registerRemoteControlClient(client);
                // Only these five keys are advertised: previous, play, pause, next and stop.
                client.setTransportControlFlags(
                		RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                		| RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                		| RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                		| RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                		| RemoteControlClient.FLAG_KEY_MEDIA_STOP);
            }
        }
    }

	@SuppressLint("InlinedApi")
	public void setMetaData(String genre, String artist, String album, String title, long duration, Bitmap artwork) {
		AppLog.d(TAG, "setMetaData genre: " + genre + ", artist: " + artist + ", album: " + album
				+ ", title: " + title + ", duration: " + duration);

		//引数からメタデータを設定する
		Intent i = new Intent(AVRCP_META_CHANGED);
		// The broadcast carries no genre or artwork. Only the client metadata gets them.
		i.putExtra("artist", artist);
		i.putExtra("album", album);
		i.putExtra("track", title);
		i.putExtra("duration", duration);
		context.sendBroadcast(i);

		if(this.client != null) {
			// editMetadata(true) starts from cleared metadata, so on apply any key not put below
			// is dropped, including earlier artwork.
			RemoteControlClient.MetadataEditor ed = client.editMetadata(true);
			ed.putString(MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
			ed.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
			//RC対応
			ed.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, artist);
			ed.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
			ed.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
			ed.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
			//RC対応
			ed.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artwork);
			ed.apply();
		}
	}

	public void setPlayState(int playbackState, long timeMilliSeconds) {
		if (this.client == null) {
			AppLog.d(TAG, "RemoteControlClient is not available.");
		} else {
			final int state = changePlayStateFormat(playbackState);
			// API 18 added the overload that takes the position in ms and a playback speed, where
			// 1.0f is normal speed. Earlier levels get the state alone.
			if (Build.VERSION.SDK_INT >= 18) {
				this.client.setPlaybackState(state, timeMilliSeconds, 1.0f);
			} else {
				this.client.setPlaybackState(state);
			}
		}
	}

	/**
	 * Covert playback state format between RemoteControlClient and SongPlayerService because they have different definitions.
	 *
	 * @param origin
	 *            a playback state
	 * @return a playback state that corresponds to RemoteControlClient.
	 */
	@SuppressLint("InlinedApi")
	private int changePlayStateFormat(final int origin) {
		// Defaults to STOPPED, so STATUS_STOP and any unknown value map there. STATUS_PAUSE (0)
		// gives PLAYSTATE_PAUSED and STATUS_PLAY (1) gives PLAYSTATE_PLAYING.
		int state = RemoteControlClient.PLAYSTATE_STOPPED;
		if (origin == SongPlayerManager.STATUS_PLAY) {
			state = RemoteControlClient.PLAYSTATE_PLAYING;
		} else if (origin == SongPlayerManager.STATUS_PAUSE) {
			state = RemoteControlClient.PLAYSTATE_PAUSED;
		}
		return state;
	}

}
