/*
 * Keeps the ongoing playback notification for the player service. The two update overloads store
 * the current track details and play state in fields, then call the inherited update().
 * buildNotification, the base class hook, fills one Notification created in the constructor with a
 * ticker, a tap intent that opens the playback activity with the song id list, and RemoteViews for
 * the normal layout and, on API 16 and later, the expanded one. buildRemoteViews fills both
 * layouts from the same fields, and each of its buttons sends a pending intent with one action to
 * SongPlayerService.
 */
package com.renvetro.kmc.player;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.renvetro.kmc.R;
import com.renvetro.kmc.music.activities.MusicPlaybackActivityFromNotification;
import com.renvetro.kmc.tools.AbstractNotifier;

public class PlaybackNotification extends AbstractNotifier {
	private static final String TAG = PlaybackNotification.class.getSimpleName();
	private Context service = null;
	private Notification notification;
	private String title = null;
	private String artist = null;
	private String album = null;
	private long timeCode = 0;
	private long duration = 0;
	/**
	 * The update overloads set only one of artworkUri and artwork at a time, and buildRemoteViews
	 * prefers the bitmap.
	 */
	private String artworkUri = null;
	private Bitmap artwork = null;
	private long[] songIds = null;
	
	/**
	 * Holds a SongPlayerManager status. Any value other than STATUS_PLAY, including this initial
	 * -1, shows the play button.
	 */
	private int playState = -1; // -1:undefined

	public PlaybackNotification(Service service, int id) {
		super(id, service);
		this.service = service;
		// Built once with the small icon, timestamp and ongoing flag. buildNotification mutates
		// this same object instead of making a new one, so these settings persist across every
		// rebuild.
		notification = new NotificationCompat.Builder(service)
			.setSmallIcon(R.drawable.icon_notify_play)
			.setWhen(System.currentTimeMillis())
			.setOngoing(true)
			.build();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Notification buildNotification() {
		notification.tickerText = title;

		// Launch intent when the entry is tapped.
		Intent intent = new Intent(this.service, MusicPlaybackActivityFromNotification.class);
		intent.putExtra("PLAYER_PARAM_SONG_ID_LIST", this.songIds);
		// Extras are not part of PendingIntent matching, so with request code 0 and
		// FLAG_UPDATE_CURRENT each rebuild replaces the extras of the existing pending intent with
		// the latest song id list.
		PendingIntent pd = PendingIntent.getActivity(this.service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = pd;
		// bigContentView exists only from API 16, so older devices get only the normal layout.
		if( Build.VERSION.SDK_INT >= 16 )
		{
			notification.bigContentView = buildRemoteViews( R.layout.notification_playing_big_v16 );
		}
		notification.contentView = buildRemoteViews( R.layout.notification_playing_normal_v16 );

		return notification;
	}

	/**
	 * Builds a fresh RemoteViews for the given layout on each call. The album line is set only
	 * when id is the big layout.
	 */
	private RemoteViews buildRemoteViews(int id) {
		RemoteViews views = new RemoteViews(this.service.getPackageName(), id);

		// artwork
		if( this.artwork != null ) {
			// Artwork source order: the in-memory bitmap first, then a non-empty URI string, and
			// otherwise the placeholder drawable.
			views.setBitmap(R.id.notification_playing_artwork, "setImageBitmap", this.artwork);
		}
		else if ( ! TextUtils.isEmpty(this.artworkUri) ) {
			views.setUri(R.id.notification_playing_artwork, "setImageURI", Uri.parse(this.artworkUri));
		}
		else{
			views.setInt(R.id.notification_playing_artwork, "setImageResource", R.drawable.sym_albumart_noimage);
		}

		// text
		views.setTextViewText(R.id.notification_playing_title, this.title);
		views.setTextViewText(R.id.notification_playing_artist_name, this.artist);
		if( id == R.layout.notification_playing_big_v16 )
		{
			views.setTextViewText(R.id.notification_playing_album_name, this.album);
		}

		// Play / Pause
		String argAction = null;
		int playPauseIcon;

		// While playing, the button shows pause and sends ACTION_PAUSE. For pause, stop or the
		// undefined -1, it shows play and sends ACTION_PLAY.
		if (this.playState == SongPlayerManager.STATUS_PLAY) {
			argAction = SongPlayerService.ACTION_PAUSE;
			playPauseIcon = R.drawable.status_button_pause;
		} else {
			argAction = SongPlayerService.ACTION_PLAY;
			playPauseIcon = R.drawable.status_button_play;
		}
		views.setInt(R.id.notification_playing_play_pause_button, "setImageResource", playPauseIcon);
		PendingIntent pi = getServicePendingIntent(argAction);
		views.setOnClickPendingIntent(R.id.notification_playing_play_pause_button, pi);

		// Track up
		pi = getServicePendingIntent(SongPlayerService.ACTION_TRACKUP);
		views.setOnClickPendingIntent(R.id.notification_playing_track_up_button, pi);

		// Track down
		pi = getServicePendingIntent(SongPlayerService.ACTION_TRACKDOWN);
		views.setOnClickPendingIntent(R.id.notification_playing_track_down_button, pi);

		// Stop
		pi = getServicePendingIntent(SongPlayerService.ACTION_STOP);
		views.setOnClickPendingIntent(R.id.notification_playing_stop_button, pi);

		return views;
	}

	/* Service に Intentを送信したい場合 */
	private PendingIntent getServicePendingIntent(String action) {
		// Intents with different actions do not match each other, so the shared request code 0
		// still yields one distinct pending intent per action, and FLAG_UPDATE_CURRENT refreshes
		// its extras.
		Intent intent = new Intent(this.service, SongPlayerService.class);
		intent.setAction(action);
		// Only the pause action carries PARAM_KEEP_ALIVE set to true. The other actions send no
		// extra.
		if ( SongPlayerService.ACTION_PAUSE.equals(action) ) {
			intent.putExtra(SongPlayerService.PARAM_KEEP_ALIVE, true);
		}
		return PendingIntent.getService(this.service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * URI variant. It clears any stored bitmap so that the URI is shown, or the placeholder when
	 * the URI is empty.
	 */
	public void update(int statusPlay, String title, String artist,
			String album, long timecode, long duration, String artworkUri, long[] songIds ) {
		this.playState = statusPlay;
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.timeCode = timecode;
		this.duration = duration;
		this.artworkUri = artworkUri;
		this.artwork = null;
		this.songIds = songIds;
		this.update();
	}

	/**
	 * Bitmap variant. It clears the URI, so a null bitmap falls straight through to the
	 * placeholder.
	 */
	public void update(int statusPlay, String title, String artist,
			String album, long timecode, long duration, Bitmap artwork, long[] songIds ) {
		this.playState = statusPlay;
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.timeCode = timecode;
		this.duration = duration;
		this.artworkUri = null;
		this.artwork = artwork;
		this.songIds = songIds;
		this.update();
	}
}
