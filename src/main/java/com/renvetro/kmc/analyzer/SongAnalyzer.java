/*
 * Runs song analysis as an Android service. A start intent picks analyze-all, analyze-one or
 * vacuum, and the service then starts either a producer thread and a consumer thread that share
 * one EventFlags object, or a single vacuum thread. Worker callbacks arrive off the main thread,
 * so they post their state changes to the main-thread handler, where a one-second timer task reads
 * the consumer's progress and refreshes a foreground notification. Bound clients use the
 * ISongAnalyzer stub to query progress and to pause or resume, with the paused mode kept in a
 * field so resume can restart the same kind of run. Low battery, shared storage, low memory, and
 * unbinding with no live thread all end the run or the service.
 */
package com.renvetro.kmc.analyzer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.music.activities.AnalyzingActivity;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.CancelableThread;
import com.renvetro.kmc.tools.EventFlags;

import java.util.Timer;
import java.util.TimerTask;

public class SongAnalyzer extends Service {
	private final static String TAG = SongAnalyzer.class.getSimpleName();

	/**
	 * Indexes into _threads and _runnables. The producer slot also holds the vacuum thread, which
	 * never gets a runnable entry.
	 */
	private static final int THREAD_PRODUCER  = 0;
	private static final int THREAD_CONSUMER  = 1;

	/**
	 * Values of the "ANALYZE_OPTION" start extra. A missing extra yields
	 * START_OPT_ANALYZE_INVALID, which onStartCommand only logs.
	 */
	public static final int START_OPT_ANALYZE_INVALID = -1;
	public static final int START_OPT_ANALYZE_ALL   = 0;
	public static final int START_OPT_ANALYZE_ONE   = 1;
	public static final int START_OPT_VACUUM        = 2;

	/**
	 * Records what pause() canceled: ALL or PINPOINT tells resume() which start method to call
	 * again, and IDLE means nothing is waiting for resume. While the mode is not IDLE, the
	 * consumer's finish callback still broadcasts and shows a notification but does not stop the
	 * service.
	 */
	private static final int CANCELED_ANALYZING_MODE_ALL       = 0;
	private static final int CANCELED_ANALYZING_MODE_PINPOINT  = 1;
	private static final int CANCELED_ANALYZING_MODE_IDLE      = 2;

	/**
	 * Ids come from resource ids, so the two differ. The progress id is the foreground
	 * notification and is replaced on each update, while the finish id is a separate notification.
	 */
	private static final int NOTIFICATION_ID_PROGRESS = R.string.notification_analyzing_progress_id;
	private static final int NOTIFICATION_ID_FINISH = R.string.notification_analyzing_finish_id;

	private NotificationManager _notificationManager = null;

	/**
	 * Created with the service on the main thread, so runnables posted by worker callbacks and the
	 * polling task run there.
	 */
	private Handler _handler = new Handler();
	private PollingTask _pollingTask = null;

	private CancelableThread _threads[] = new CancelableThread[2];
	private Runnable _runnables[] = new Runnable[2];

	/**
	 * State of the file being analyzed, written by posted callback runnables and read by the
	 * polling task; _analyzingSongId is also the id resume() restarts a pinpoint run with.
	 */
	private int _analyzeTrackNum = 0;
	private String _analyzingTitle = null;
	private int _analyzingIndex = 0;
	private long _analyzingSongId = 0;

	private Timer _pollingProgressTimer = null;

	private PowerManager.WakeLock _wakeLock = null;
	private boolean _isStopSelf = true;

	/**
	 * Set only in onDestroy, so a consumer finish that follows still broadcasts and shows the
	 * canceled notification but skips stopSelf.
	 */
	private boolean _fromOnDestroy = false;
	private int _canceledAnalyzingMode = CANCELED_ANALYZING_MODE_IDLE;

	/**
	 * Notification timestamp, fixed at each start so every progress refresh keeps the same "when"
	 * value.
	 */
	private long _progressStartTime = 0;
	/**
	 * False until updateNotification calls startForeground; later updates just notify, and
	 * moveBackground resets it.
	 */
	private boolean _isForeground = false;

	@Override
	public void onCreate() {
		super.onCreate();

		AppLog.d(TAG, ">>>>>>>>>> SoundAnalyzer.onCreate() <<<<<<<<<<");

		_notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		_pollingProgressTimer = null;
		_pollingTask = null;

		// Power control
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		// Held for the service's whole life and released in onDestroy, so the CPU keeps running
		// for the worker threads while the screen is off.
		_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		_wakeLock.acquire();

		// Low battery detection
		IntentFilter batteryLowFilter = new IntentFilter();
		batteryLowFilter.addAction(Intent.ACTION_BATTERY_LOW);
		registerReceiver(_powerReceiver, batteryLowFilter);

		// Storage shared detection
		IntentFilter mediaSharedFilter = new IntentFilter();
		mediaSharedFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		// ACTION_MEDIA_SHARED carries a file: data URI, so the filter needs this scheme to match.
		mediaSharedFilter.addDataScheme("file");
		registerReceiver(_unmountReceiver, mediaSharedFilter);

		_fromOnDestroy = false;
		_canceledAnalyzingMode = CANCELED_ANALYZING_MODE_IDLE;
		_progressStartTime = 0;
		_isForeground = false;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		AppLog.d(TAG, ">>>>>>>>>> SoundAnalyzer.onLowMemory() <<<<<<<<<<");

		// Cancels with false and then stops the service directly; onDestroy runs afterwards.
		cancelThread(false);
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		AppLog.d(TAG, ">>>>>>>>>> SoundAnalyzer.onDestroy() <<<<<<<<<<");

		// Must be set before the cancel, because the finish callback that the cancel leads to
		// reads it.
		_fromOnDestroy = true;

		cancelThread(false);

		// Cancels the Timer itself, ending its thread, whereas cancelPollingTimer only drops the
		// current task.
		stopPollingTimer();

		_notificationManager.cancel(NOTIFICATION_ID_PROGRESS);
		moveBackground();

		if (_wakeLock!=null) {
			_wakeLock.release();
			_wakeLock = null;
		}

		unregisterReceiver(_powerReceiver);
		unregisterReceiver(_unmountReceiver);
	}

	/**
	 * An id of -1 means analyze all. Any other id, including the 0 that a start intent without the
	 * song id extra yields, makes a pinpoint run. Both runnables get the same EventFlags instance.
	 */
	private void startThread(long aSongId) {
		cancelThread(false);

		boolean isPinpoint = false;
		if (aSongId != -1) {
			isPinpoint = true;
		}
		
		EventFlags flgs = new EventFlags(-1);
		_runnables[THREAD_PRODUCER] = new SongProducer(this, flgs, aSongId, _producerCallback);
		_runnables[THREAD_CONSUMER] = new SongConsumer(this, flgs, isPinpoint, _consumerCallback);

		// Threads
		for (int i=0; i < _runnables.length; i++) {
			_threads[i] = new CancelableThread(_runnables[i]);
			_threads[i].start();
		}
	}

	private void cancelThread(boolean anIsServiceStop) {
		// Later finish callbacks read this flag to decide whether a canceled run also stops the
		// service. The low-battery path and a failed producer pass true; a new start command passes
		// false so the service stays for the replacement run.
		_isStopSelf = anIsServiceStop;

		// Cancel and null assign threads. 
		for (CancelableThread thr : _threads) {
			if (thr != null) {
				thr.cancel();
			}
		}
		 // Slots are cleared at once rather than when the threads exit, so getConsumer returns
		 // null and isActive reports false even while the old threads wind down.
		 _threads[THREAD_PRODUCER] = null;
		 _threads[THREAD_CONSUMER] = null;
		 _runnables[THREAD_CONSUMER] = null;
		 _runnables[THREAD_PRODUCER] = null;

		// A canceled run loses its ongoing notification and foreground state here, before any
		// finish callback runs.
		_notificationManager.cancel(NOTIFICATION_ID_PROGRESS);

		moveBackground();
	}

	@Override
	public int onStartCommand(Intent anIntent, int aFlags, int aStartId) {
		// A null intent is only logged and starts nothing.
		if (anIntent == null) {
			AppLog.d(TAG, ">>>>>>>>>> SoundAnalyzer.onStartCommand() <<<<<<<<<<");

		} else {
			// Determine start option.
			int option = anIntent.getIntExtra("ANALYZE_OPTION", START_OPT_ANALYZE_INVALID);
			AppLog.d(TAG, ">>>>>>>>>> SoundAnalyzer.onStartCommand(" + option + ") <<<<<<<<<<");

			switch (option) {
			case START_OPT_ANALYZE_ALL:
				onStartAnalyzeAll();
				break;
			case START_OPT_ANALYZE_ONE:
				// A missing extra gives 0, which startThread treats as a pinpoint id because only
				// -1 means all.
				long songId = anIntent.getLongExtra("ANALYZE_SONGID_PARAM", 0);
				onStartAnalyzeOne(songId);
				break;
			case START_OPT_VACUUM:
				onStartVacuum();
				break;
			default:
				AppLog.e(TAG, "Unknown start option: " + option);
			}
		}

		// If the process is killed, the system restarts the service and redelivers the last start
		// intent, so the requested run starts again.
		return START_REDELIVER_INTENT;
	}

	private void onStartAnalyzeAll() {
		cancelThread(false);
		_progressStartTime = System.currentTimeMillis();
		// Max 0 leaves the text and info blank, and the bar is indeterminate until the producer
		// reports a count. This first update also puts the service in the foreground.
		updateNotification(getString(R.string.notification_analyze_start), 0, 0, 0, true);

		startThread(-1);
	}

	/**
	 * The Timer is created lazily and kept across runs, and each start replaces its task. The task
	 * is non-daemon and first fires after 1000 ms, then every 1000 ms.
	 */
	private void startPollingTimer() {
		if (_pollingProgressTimer == null) {
			_pollingProgressTimer = new Timer(TAG, false);
		}

		// A canceled TimerTask cannot be scheduled again, so a new PollingTask is built every
		// time.
		cancelPollingTimer();

		_pollingTask = new PollingTask(this);
		_pollingProgressTimer.schedule(_pollingTask, 1000, 1000);
	}

	private void cancelPollingTimer() {
		if (_pollingProgressTimer != null && _pollingTask != null) {
			_pollingTask.cancel();
			// Removes the canceled task from the timer queue.
			_pollingProgressTimer.purge();

			_pollingTask = null;
		}
	}

	private void stopPollingTimer() {
		if (_pollingProgressTimer != null) {
			_pollingProgressTimer.cancel();
			_pollingProgressTimer = null;
		}

	}

	private void onStartAnalyzeOne(long aSongId) {
		cancelThread(false);

		// Stored before the threads start, so the polling task and resume() have the requested id
		// before onStartFile reports one.
		_analyzingSongId = aSongId;
		_progressStartTime = System.currentTimeMillis();
		updateNotification(getString(R.string.notification_analyze_start), 0, 0, 0, true);

		startThread(aSongId);
	}
	
	private void onStartVacuum() {
		cancelThread(false);

		// A vacuum uses only the producer thread slot and leaves the runnables null, so pause()
		// and the stub queries see no run, while isThreadsAlive still sees the thread.
		_threads[THREAD_PRODUCER] = new CancelableThread(new MoodVacuumer(this, _moodVacuumCallback));
		_threads[THREAD_PRODUCER].start();

	}

	/**
	 * Example: progress 42, index 2, max 10 gives text "42%" and info "3 / 10", because index is
	 * zero-based; max 0 blanks both. The older-platform branch uses a RemoteViews layout and
	 * always draws a determinate bar.
	 */
	private void updateNotification(String message, int progress, int index, int max, boolean isIntermidiate) {
		// Clears a finish notification left from an earlier run.
		_notificationManager.cancel(NOTIFICATION_ID_FINISH);	// Close finish notification
		
		Intent intent = new Intent(this, AnalyzingActivity.class);
		
		Notification notification;

		String title = progress + "%";
		String info = (index+1) + " / " + max;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setWhen(_progressStartTime);
			builder.setContentTitle(message);
			builder.setSmallIcon(R.drawable.icon_notify_analyze);
			builder.setTicker(message);
			builder.setPriority(Notification.PRIORITY_HIGH);
			builder.setOngoing(true);
			builder.setContentText(max != 0 ? title : "");
			builder.setContentInfo(max != 0 ? info : "");
			builder.setProgress(100, progress, isIntermidiate);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
			notification = builder.build();
		} else {
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_analyzing);
			contentView.setProgressBar(R.id.notification_analyze_progress_bar, 100, progress, false);
			contentView.setTextViewText(R.id.notification_analyze_title_song, message);

			if (max != 0) {
				contentView.setTextViewText(R.id.notification_analyze_progress_on_file, progress + "%");
				contentView.setTextViewText(R.id.notification_analyze_progress_on_all_files, (index + 1) + " / " + max);
			} else {
				contentView.setTextViewText(R.id.notification_analyze_progress_on_file, "");
				contentView.setTextViewText(R.id.notification_analyze_progress_on_all_files, "");
			}

			notification = new NotificationCompat.Builder(this)
			.setContent(contentView)
			.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
			.setSmallIcon(R.drawable.icon_notify_analyze)
			.setWhen(_progressStartTime)
			.setOngoing(true)
			.build();
		}

		if (_isForeground) {
			_notificationManager.notify(NOTIFICATION_ID_PROGRESS, notification);
		} else {
			startForeground(NOTIFICATION_ID_PROGRESS, notification);
			_isForeground = true;
		}
	}

	/**
	 * Posted under its own id and not ongoing, so it survives moveBackground and can be dismissed.
	 */
	private void finishNotification(String message) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(message);
		builder.setSmallIcon(R.drawable.icon_notify_analyze);
		builder.setTicker(message);
		builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0));
		
		Notification notification = builder.build();
		_notificationManager.notify(NOTIFICATION_ID_FINISH, notification);
	}
	

	/**
	 * run() executes on the Timer thread and posts to _handler, so fields are read and the
	 * notification is updated on the main thread. Nothing is shown when the consumer slot is empty
	 * or the consumer is invalid.
	 */
	class PollingTask extends TimerTask {
		private final String _msgPrefix;

		public PollingTask(Context aContext) {
			_msgPrefix = aContext.getString(R.string.notification_analyzing_prefix);
		}

		@Override
		public void run() {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					SongConsumer n = (SongConsumer)_runnables[THREAD_CONSUMER];
					if (n != null && n.isValid()) {

						String message = _msgPrefix;
						if (_analyzingTitle != null) {
							message += " \"" + _analyzingTitle + "\"";
						}

						// The bar shows progress within the current song, while the info shows its
						// position in the run.
						updateNotification(message, n.getProgress(_analyzingSongId), _analyzingIndex, _analyzeTrackNum, false);
					}
				}
			});
		}
	}

	private final SongProducer.Callback _producerCallback = new SongProducer.Callback() {
		@Override
		public void onStart(final int aNum) {
			Intent intent = new Intent("com.renvetro.kmc.ANALYZE_START_MSG");
			intent.putExtra("ANALYZE_FILE_NUM_PARAM", aNum);
			sendBroadcast(intent);

			_handler.post(new Runnable() {
				@Override
				public void run() {
					_analyzeTrackNum = aNum;
					startPollingTimer();
				}
			});
		}

		@Override
		public void onFinish(final RESULT aResult) {
			// Only a failure is handled here. Canceling with true means that a cancel-result
			// finish from the consumer stops the service.
			if (aResult == RESULT.RESULT_NG) {
				_handler.post(new Runnable() {
					@Override
					public void run() {
						cancelThread(true);
					}});
			}
			// OK or cancel (through consumer)
		}
	};

	private final SongConsumer.Callback _consumerCallback = new SongConsumer.Callback() {
		@Override
		public void onStartFile(final long aSongId, final int aIndex, final String aTitle) {
			Intent intent = new Intent("com.renvetro.kmc.ANALYZE_START_FILE_MSG");
			intent.putExtra("ANALYZE_SONGID_PARAM", aSongId);
			sendBroadcast(intent);

			_handler.post(new Runnable() {
				@Override
				public void run() {
					_analyzingSongId = aSongId;
					_analyzingIndex = aIndex;
					_analyzingTitle = aTitle;
				}
			});
		}

		@Override
		public void onFinishFile(long aSongId) {
			Intent intent = new Intent("com.renvetro.kmc.ANALYZE_FINISH_FILE_MSG");
			intent.putExtra("ANALYZE_SONGID_PARAM", aSongId);
			sendBroadcast(intent);
		}

		@Override
		public void onFinish(final RESULT aResult, final int numAnalyzed) {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					cancelPollingTimer();

					_notificationManager.cancel(NOTIFICATION_ID_PROGRESS);

					moveBackground();

					// A cancel that comes from neither pause() nor onDestroy, such as one from a
					// new start command, low battery or a failed producer, returns silently. It
					// stops the service only when the cancel passed true, so a replacement run
					// keeps the service.
					if ((aResult == RESULT.RESULT_CANCEL) && !_fromOnDestroy) {
						if (_canceledAnalyzingMode == CANCELED_ANALYZING_MODE_IDLE) {
							if (_isStopSelf) {
								stopSelf();
							}
							return;
						}
					}

					// cancel or OK ... 
					Intent intent = new Intent("com.renvetro.kmc.ANALYZE_FINISH_MSG");
					// True for every result except OK, failures included.
					intent.putExtra("ANALYZE_CANCEL_PARAM", aResult == RESULT.RESULT_OK ? false : true);
					sendBroadcast(intent);

					// Example: a completed run that analyzed 0 files gets no notification, while a
					// paused or destroyed run always gets the canceled one.
					if (numAnalyzed > 0 ||
							(_fromOnDestroy == true || _canceledAnalyzingMode != CANCELED_ANALYZING_MODE_IDLE)) {
						String title;
						if (aResult != RESULT.RESULT_OK) {
							title = getString(R.string.notification_analyze_canceled);
						} else {
							title = getString(R.string.notification_analyze_finished);
						}
						finishNotification(title);
					}

					// A paused run keeps the service alive for resume(), and onDestroy is already
					// stopping it.
					if (_fromOnDestroy == false && _canceledAnalyzingMode == CANCELED_ANALYZING_MODE_IDLE) {
						stopSelf();
					}
				}
			});
		}
	};

	private final MoodVacuumer.Callback _moodVacuumCallback = new MoodVacuumer.Callback() {

		@Override
		public void onFinish(final RESULT aResult) {
			if (aResult == RESULT.RESULT_OK) {
				Intent intent = new Intent("com.renvetro.kmc.ANALYZE_FINISH_FILE_MSG");
				intent.putExtra("ANALYZE_SONGID_PARAM", -1L); // all updated
				sendBroadcast(intent);
			}

			_handler.post(new Runnable() {
				@Override
				public void run() {
					// A vacuum canceled by a new start command, which passes false, leaves the
					// service running for the new job. Any other end stops it.
					if (_isStopSelf) {
						stopSelf();
					} else {
						if (aResult != RESULT.RESULT_CANCEL) {
							stopSelf();
						}
					}
				}});
		}
	};
	
	private final BroadcastReceiver _powerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.d(TAG, "_powerReceiver#onReceive");
			if (context == null || intent == null) {
				AppLog.d(TAG, "The parameters are not available.");
				return;
			}

			final String action = intent.getAction();

			// Pause analyzing on low battery
			if (Intent.ACTION_BATTERY_LOW.equals(action)) {
				// Posted so the cancel runs on the main thread.
				_handler.post(_batteryLowLevelHandler);
			} else {
				AppLog.d(TAG, "Unknown event received: " + action);
			}
		}
	};

	private final Runnable _batteryLowLevelHandler = new Runnable() {
		@Override
		public void run() {
			// Passing true lets the resulting cancel finish stop the service; the preference
			// records that the pause came from low battery.
			cancelThread(true);
			PreferenceUtilities.setLowBatteryPauseFlag(SongAnalyzer.this, true);
		}
	};

	private final BroadcastReceiver _unmountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(Intent.ACTION_MEDIA_SHARED)) {
				AppLog.d(TAG, ">>>>>>>>>> SoundAnalyzer receive ACTION_MEDIA_SHARED <<<<<<<<<<");
				// Stopping leads to onDestroy, which cancels the threads and notifications.
				_handler.post(new Runnable() {
					@Override
					public void run() {
						stopSelf();
					}});
			}
		}
	};

	/**
	 * Binder calls read _runnables directly. With no valid consumer, the queries return 0, -1 and
	 * false.
	 */
	private final ISongAnalyzer.Stub _songAnalyzerIf = new ISongAnalyzer.Stub() {

		@Override
		public int getProgress(long aSongId) throws RemoteException {
			SongConsumer n = getConsumer();
			if (n == null) {
				return 0;
			}

			return n.getProgress(aSongId);
		}

		@Override
		public long getCurrentSongId() throws RemoteException {
			SongConsumer n = getConsumer();
			if (n == null) {
				return -1;
			}

			return n.getCurrentSongId();
		}

		@Override
		public boolean isActive() throws RemoteException {
			SongConsumer n = getConsumer();
			if (n == null) {
				return false;
			}

			return n.isValid();
		}

		// An invalid consumer counts as absent, so all three queries fall back to their defaults.
		private SongConsumer getConsumer() {
			SongConsumer n = (SongConsumer)_runnables[THREAD_CONSUMER];
			if (n != null && n.isValid() == false) {
				n = null;
			}
			return n;
		}

		private SongProducer getProducer() {
			return (SongProducer)_runnables[THREAD_PRODUCER];
		}

		@Override
		public void pause() throws RemoteException {
			SongProducer n = getProducer();
			if (n != null) {
				// Reads pinpoint or all from the producer before cancelThread clears the slots.
				// With no producer, as when idle or vacuuming, pause does nothing.
				_canceledAnalyzingMode = n.isPinpoint() ? CANCELED_ANALYZING_MODE_PINPOINT : CANCELED_ANALYZING_MODE_ALL;
				cancelThread(false);
			}
		}

		@Override
		public void resume() throws RemoteException {
			// Restarts only when no valid consumer is running. With mode IDLE the switch does
			// nothing, and the mode is reset to IDLE after any restart.
			SongConsumer n = getConsumer();
			if (n == null) {
				switch (_canceledAnalyzingMode) {
				case CANCELED_ANALYZING_MODE_ALL:
					onStartAnalyzeAll();
					break;
				case CANCELED_ANALYZING_MODE_PINPOINT:
					onStartAnalyzeOne(_analyzingSongId);
					break;
				}

				_canceledAnalyzingMode = CANCELED_ANALYZING_MODE_IDLE;
			}
		}
	};

	@Override
	public IBinder onBind(Intent anIntent) {
		AppLog.d(TAG, ">>>>>>>>>> SongAnalyzer.onBind() <<<<<<<<<<");

		String action = anIntent.getAction();
		// The stub is returned only when the action equals the interface's fully qualified name;
		// other binds get null.
		return (!ISongAnalyzer.class.getName().equals(action)) ? null : _songAnalyzerIf;
	}

	@Override
	public void onRebind(Intent anIntent) {
		AppLog.d(TAG, ">>>>>>>>>> SoundAnalyzer.onRebind() <<<<<<<<<<");
	}

	@Override
	public boolean onUnbind(Intent anIntent) {
		AppLog.d(TAG, ">>>>>>>>>> SoundAnalyzer.onUnbind() <<<<<<<<<<");

		// Unbinding ends the service only when no thread is alive, so closing a client does not
		// stop running work. Returning true asks for onRebind on a later bind.
		if (isThreadsAlive() == false) {
			stopSelf();
		}
		return true;
	}

	private boolean isThreadsAlive() {
		for (CancelableThread thr : _threads) {
			if (thr != null && thr.isAlive()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isAvailable() {
		// Delegates to SoundAnalyzer.isAvailable.
		return SoundAnalyzer.isAvailable();
	}

	private void moveBackground() {
		_isForeground = false;
		// Passing true also removes the foreground notification.
		stopForeground(true);
	}
}
