/*
 * Keeps the MHL service's status-bar notification for AbstractNotifier. update stores the icon,
 * text, connected flag and a fresh timestamp, then calls the base update. buildNotification reads
 * those fields; tapping the notification opens MHLDispatchActivity while connected, otherwise the
 * music or video list, chosen by the last list mode.
 */
package com.renvetro.kmc.mhl;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.music.activities.MHLDispatchActivity;
import com.renvetro.kmc.music.activities.MusicTabListActivity;
import com.renvetro.kmc.tools.AbstractNotifier;
import com.renvetro.kmc.video.activities.VideoListPagerActivity;

public class StatusNotifier extends AbstractNotifier {
	private final Context		_context;
	private long            	_when = 0;
	private int             	_iconId         = R.drawable.icon_launcher_kmc;
	private String          	_message        = "";
	private boolean				_isConnected	= false;

	public StatusNotifier(Service service, int idResId, int iconId,
			int messageResId) {
		super(idResId, service);
		_context = service;
		// Timestamp shown on the notification; update resets it so the time marks the last state
		// change.
		_when = System.currentTimeMillis();
		_iconId = iconId;
		_message = service.getString(messageResId);
		_isConnected = false;
	}

	@Override
	protected Notification buildNotification() {
		Class<? extends Activity> clazz;

		Intent intent;
		if ( _isConnected ) {
			intent = new Intent(_context, MHLDispatchActivity.class);
		}
		else {
			// Any mode other than LIST_MODE_MUSIC opens the video list.
			int mode = PreferenceUtilities.getLastListMode( _context );
			if (mode == PreferenceUtilities.LIST_MODE_MUSIC) {
				clazz = MusicTabListActivity.class;
			} else {
				clazz = VideoListPagerActivity.class;
			}
			intent = new Intent(_context,clazz);
		}

		// Request code 0 with no flags; the target activity class is the only thing that tells
		// these pending intents apart.
		final PendingIntent pending = PendingIntent.getActivity(_context, 0,
				intent, 0);

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(
				_context);
		builder.setWhen(_when);
		builder.setContentTitle(_message);
		builder.setSmallIcon(_iconId);
		builder.setTicker(_message);
		builder.setContentIntent(pending);
		return builder.build();
	}

	public void update(int iconId, String message, boolean isConnected) {
		_iconId = iconId;
		_message = message;
		_when = System.currentTimeMillis();
		_isConnected	= isConnected;
		super.update();
	}
}
