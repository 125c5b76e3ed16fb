package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Pair;
import android.widget.RemoteViews;
import android.widget.TabHost;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the host's part that Robolectric leaves to its caller (Android's activity and
 * service managers, alarm delivery, permission grants, storage mount, the media decoder, the home
 * screen's widget host), with its TabHost, AppWidgetManager and VideoView shadows registered for
 * all tests in robolectric.properties. A test calls boot() once the media store is installed,
 * starts a component as Android would and lets time pass with run(ms). Started services get
 * onCreate and onStartCommand, bindService gets the real service's binder (onBind once, onUnbind
 * when the last connection goes, onRebind if it asked), a service stopped and unbound is
 * destroyed; started activities are shown over the previous one, finished ones destroyed with
 * their result delivered; due alarms fire.
 */
@Implements(Instrumentation.class)
public class Host extends ShadowInstrumentation {
	private static final long STEP_MS = 50;

	private final Map<ComponentName, Service> _services = new HashMap<>();
	private final Set<ComponentName> _started = new HashSet<>();
	/** Each bound connection's service and the intent it bound with. */
	private final Map<ServiceConnection, Pair<ComponentName, Intent.FilterComparison>> _bound = new HashMap<>();
	/** Binders of the running services, one per service and intent as Android keeps them; those whose onUnbind asked for onRebind. */
	private final Map<Pair<ComponentName, Intent.FilterComparison>, IBinder> _binders = new HashMap<>();
	private final Set<Pair<ComponentName, Intent.FilterComparison>> _rebind = new HashSet<>();
	private final List<ActivityController<?>> _stack = new ArrayList<>();
	private final Set<ActivityController<?>> _stopped = new HashSet<>();
	/** Activity started for result: its caller and request intent. */
	private final Map<Activity, Pair<Activity, Intent>> _callers = new HashMap<>();
	private int _startId = 0;
	/** The mount table's line last written. */
	private static String _mounts;

	/** Mounts external storage (an SD card mounted vfat in the mount table), grants the manifest's permissions, gives MediaPlayer the media store's durations. */
	public static void boot() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mountTable();
		String[] permissions = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		if (permissions != null) {
			shadowOf(app).grantPermissions(permissions);
		}
		for (Uri uri : new Uri[] { MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI }) {
			try (Cursor c = app.getContentResolver().query(uri, new String[] { "_data", "duration" }, null, null, null)) {
				while (c != null && c.moveToNext()) {
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.getString(0)), new ShadowMediaPlayer.MediaInfo(c.getInt(1), 0));
				}
			}
		}
	}

	/** Lets ms of the device's time pass, serving what the app asks of the host on the way. */
	public static void run(long ms) throws InterruptedException {
		Host host = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		for (long t = 0; t < ms; t += STEP_MS) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			host.serve();
			Thread.sleep(10); // lets the app's worker threads go on
		}
	}

	/** The activity in front, or null. */
	public static Activity top() {
		Host host = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		return host._stack.isEmpty() ? null : host._stack.get(host._stack.size() - 1).get();
	}

	/** Lists the external storage, while mounted, as an SD card mounted vfat in the mount table that stubs/bin/mount prints first. */
	private static void mountTable() {
		String table = System.getenv("HOST_MOUNTS");
		String line = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? "/dev/block/vold/179:1 " + Environment.getExternalStorageDirectory() + " vfat rw,relatime 0 0\n" : "";
		if (table != null && !line.equals(_mounts)) {
			try {
				Files.write(Paths.get(table), line.getBytes());
				_mounts = line;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	private void serve() {
		mountTable();
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		for (Intent i; (i = shadowApp.getNextStoppedService()) != null; ) {
			ComponentName cn = resolve(i, true);
			_started.remove(cn);
			release(cn);
		}
		for (Map.Entry<ComponentName, Service> e : new ArrayList<>(_services.entrySet())) {
			if (shadowOf(e.getValue()).isStoppedBySelf() && _started.remove(e.getKey())) {
				release(e.getKey());
			}
		}
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) {
			boolean rtc = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
			if (a.triggerAtTime <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
				alarms.fireAlarm(a);
			}
		}
		for (Intent i; (i = shadowApp.getNextStartedActivity()) != null; ) {
			ShadowActivity.IntentForResult r = shadowApp.peekNextStartedActivityForResult();
			boolean forResult = r != null && r.intent.filterEquals(i);
			if (forResult) {
				shadowApp.getNextStartedActivityForResult();
			}
			launch(i, forResult ? top() : null);
		}
		for (ActivityController<?> c : new ArrayList<>(_stack)) {
			Activity a = c.get();
			if (a.isFinishing()) {
				if (!_stopped.remove(c)) {
					c.pause().stop();
				}
				c.destroy();
				_stack.remove(c);
				Pair<Activity, Intent> caller = _callers.remove(a);
				if (caller != null && !caller.first.isDestroyed()) {
					shadowOf(caller.first).receiveResult(caller.second, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				}
			}
		}
		if (!_stack.isEmpty() && _stopped.remove(_stack.get(_stack.size() - 1))) {
			_stack.get(_stack.size() - 1).restart().resume().windowFocusChanged(true);
		}
	}

	private void launch(Intent intent, Activity caller) {
		Class<? extends Activity> cls = load(resolve(intent, false), Activity.class);
		if (cls == null) {
			System.err.println("host: no activity for " + intent);
			return;
		}
		ActivityController<?> below = _stack.isEmpty() ? null : _stack.get(_stack.size() - 1);
		boolean cover = below != null && !_stopped.contains(below);
		if (cover) {
			below.pause();
		}
		ActivityController<?> c = Robolectric.buildActivity(cls, intent);
		_stack.add(c);
		if (caller != null) {
			_callers.put(c.get(), Pair.create(caller, intent));
		}
		c.setup().windowFocusChanged(true);
		if (cover) {
			below.windowFocusChanged(false).stop();
			_stopped.add(below);
		}
	}

	@Override
	protected ComponentName startService(Intent intent) {
		super.startService(intent);
		ComponentName cn = resolve(intent, true);
		if (cn != null) {
			new Handler(Looper.getMainLooper()).post(() -> {
				_started.add(cn);
				service(cn, intent).onStartCommand(intent, 0, ++_startId);
			});
		}
		return cn;
	}

	@Override
	protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
		ComponentName cn = resolve(intent, true);
		if (cn != null) {
			_bound.put(conn, Pair.create(cn, new Intent.FilterComparison(intent)));
		}
		return super.bindService(intent, conn, flags);
	}

	/** The service's binder for this intent: onBind the first time, onRebind after an onUnbind that asked for it. */
	@Override
	protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
		ComponentName cn = resolve(intent, true);
		if (cn == null) {
			return super.getServiceConnectionDataWrapper(intent);
		}
		Service s = service(cn, intent);
		Pair<ComponentName, Intent.FilterComparison> key = Pair.create(cn, new Intent.FilterComparison(intent));
		if (!_binders.containsKey(key)) {
			_binders.put(key, s.onBind(intent));
		} else if (_rebind.remove(key)) {
			s.onRebind(intent);
		}
		return new ServiceConnectionDataWrapper(cn, _binders.get(key));
	}

	/** onUnbind when the last connection bound with that intent goes. */
	@Override
	protected void unbindService(ServiceConnection conn) {
		super.unbindService(conn);
		Pair<ComponentName, Intent.FilterComparison> key = _bound.remove(conn);
		if (key != null) {
			Service s = _services.get(key.first);
			if (s != null && !_bound.containsValue(key) && s.onUnbind(key.second.getIntent())) {
				_rebind.add(key);
			}
			release(key.first);
		}
	}

	private Service service(ComponentName cn, Intent intent) {
		Service s = _services.get(cn);
		if (s == null) {
			s = Shadow.newInstanceOf(load(cn, Service.class));
			ServiceController.of(s, intent);
			_services.put(cn, s);
			publish();
			s.onCreate();
		}
		return s;
	}

	/** Destroys a service that is neither started nor bound. */
	private void release(ComponentName cn) {
		if (cn != null && !_started.contains(cn) && _bound.values().stream().noneMatch(b -> b.first.equals(cn))) {
			Service s = _services.remove(cn);
			if (s != null) {
				_binders.keySet().removeIf(b -> b.first.equals(cn));
				_rebind.removeIf(b -> b.first.equals(cn));
				publish();
				s.onDestroy();
			}
		}
	}

	/** The running services, as ActivityManager.getRunningServices reports them. */
	private void publish() {
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		for (ComponentName cn : _services.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = cn;
			running.add(info);
		}
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
	}

	/** The component an intent names, or the manifest's match for its action and package. */
	private static ComponentName resolve(Intent intent, boolean service) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
			ResolveInfo r = service ? pm.resolveService(intent, 0) : pm.resolveActivity(intent, 0);
			ComponentInfo info = r == null ? null : service ? r.serviceInfo : r.activityInfo;
			cn = info == null ? null : new ComponentName(info.packageName, info.name);
		}
		return load(cn, Object.class) == null ? null : cn;
	}

	private static <T> Class<? extends T> load(ComponentName cn, Class<T> type) {
		try {
			return cn == null ? null : Class.forName(cn.getClassName()).asSubclass(type);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** TabHost as on a device, showing its tab indicators, in place of Robolectric's ShadowTabHost. */
	@Implements(TabHost.class)
	public static class Tabs extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecs {
	}

	/** The home screen's part of AppWidgetManager that Robolectric's shadow leaves out: updates by provider name and partial updates. */
	@Implements(AppWidgetManager.class)
	public static class Widgets extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}

		@Implementation
		protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
			for (int id : appWidgetIds) {
				views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
			}
		}
	}

	/** A phone's video decoder behind VideoView: it knows the file's duration (from boot()) and reports the video prepared. */
	@Implements(VideoView.class)
	public static class Video extends ShadowVideoView {
		@Override
		@Implementation
		protected void setVideoPath(String path) {
			super.setVideoPath(path);
			ShadowMediaPlayer.MediaInfo info = ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(path));
			setDuration(info == null ? 0 : info.duration);
			new Handler(Looper.getMainLooper()).post(() -> {
				if (getOnPreparedListener() != null) {
					getOnPreparedListener().onPrepared(null);
				}
			});
		}
	}
}
