/*
 * A playback screen opened from the notification that, on each resume, checks whether the event
 * server service is running. If it is, the screen binds it once to ask whether it is connected,
 * and on a yes hands off to the dispatch activity and finishes. The binding is released right
 * after that first callback, and again on pause if it is still held. It gives the superclass
 * listeners that switch to the music or video list and record that choice as the last list mode.
 */
package com.renvetro.kmc.music.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.ListAdapter;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.activities.PreferencesActivity;
import com.renvetro.kmc.mhl.IEventService;
import com.renvetro.kmc.mhl.MHLEventServerService;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.ServiceUtils;
import com.renvetro.kmc.video.activities.VideoListPagerActivity;

public class MusicPlaybackActivityFromNotification extends PlayingSongActivity {

	private static final String TAG = PreferencesActivity.class.getSimpleName();
	
	private IEventService _serviceIf = null;
	
	private final View.OnClickListener _onMusicListClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Activity activity = MusicPlaybackActivityFromNotification.this;
			final Intent intent = new Intent(MusicPlaybackActivityFromNotification.this, MusicTabListActivity.class);
			activity.startActivity(intent);
			activity.finish();
			// finish() only schedules the close, so this preference write still runs.
			PreferenceUtilities.setLastListMode(activity, PreferenceUtilities.LIST_MODE_MUSIC);
		}
	};
	private final View.OnClickListener _onVideoListClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Activity activity = MusicPlaybackActivityFromNotification.this;
			final Intent intent = new Intent(MusicPlaybackActivityFromNotification.this, VideoListPagerActivity.class);
			activity.startActivity(intent);
			activity.finish();
			PreferenceUtilities.setLastListMode(activity, PreferenceUtilities.LIST_MODE_VIDEO);
		}
	};
	private ServiceConnection _binder = null;

	private class MHLServiceBinder implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				if (isFinishing()) {
					return;
				}
				
				// Obtain service interface
				_serviceIf = IEventService.Stub.asInterface(service);
		
				if (null != _serviceIf) {
					try {
						boolean isConnected = _serviceIf.isConnected();
						if (isConnected) {
							Context context = MusicPlaybackActivityFromNotification.this;
							Intent intent = new Intent(context, MHLDispatchActivity.class);
							intent.putExtra(MHLDispatchActivity.LAUNCH_MODE, false);
							
							// NEW_TASK together with CLEAR_TOP launches the dispatch screen from
							// this context and removes anything above an existing instance of it.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							
							MusicPlaybackActivityFromNotification.this.startActivity(intent);
							MusicPlaybackActivityFromNotification.this.finish();
						}
					} catch (RemoteException e) {
						AppLog.e(TAG, e.getMessage());
					}
				} else {
					// A null interface throws here, but the finally block still unbinds first.
					throw new IllegalStateException();
				}
			}finally {
				// The binding is one-shot: it is dropped after the single query whatever the
				// outcome. unbindHMLService also clears _binder, so onPause will not unbind a
				// second time.
				unbindHMLService();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) { }		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		_binder = null;
		_serviceIf = null;
		
		super.onCreate(savedInstanceState);
		
	}

	@Override
	protected void onResume() {
		// The bind is attempted only when the service is already started, and this happens before
		// super.onResume runs.
		final boolean isExist = ServiceUtils.isStartedService(this, MHLEventServerService.class);
		if (isExist) {
			_binder = new MHLServiceBinder();
			Intent intent = new Intent(IEventService.class.getName()).setPackage(getPackageName());
			bindService(intent, _binder, Context.BIND_AUTO_CREATE);
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		unbindHMLService();
		super.onPause();
	}

	@Override
	protected ListAdapter getPlaylistAdapter() {
		return null;
	}

	@Override
	protected View.OnClickListener getMusicListChangeListener() {
		return _onMusicListClickListener;
	}

	@Override
	protected View.OnClickListener getVideoListChangeListener() {
		return _onVideoListClickListener;
	}

	private void unbindHMLService() {
		// unbindService throws IllegalArgumentException for a connection that is not bound. The
		// null check plus clearing the field makes repeat calls from the callback and onPause
		// harmless.
		if (null != _binder) {
			unbindService(_binder);
			_binder = null;
		}
	}
	
}
