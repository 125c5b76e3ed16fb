/*
 * Shows the settings screen and wires each setting to the services it controls: the song analyzer,
 * DAP file output, the player and the MHL event server. On each successful resume it re-reads
 * availability, locale and Bluetooth state, then enables, disables, hides or attaches listeners to
 * the items. A receiver registered in onResume and unregistered in onPause watches for
 * "DAP_OUTPUT_FINISHED", and a DB-old result is posted through _handler to prompt a database
 * refresh. Dialogs go through showShortnameDbDialog, which tracks the one it shows in
 * _currentDialog so onPause can dismiss it. A Bluetooth enable request returns through
 * onActivityResult, which finishes switching MHL on.
 */
package com.renvetro.kmc.activities;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.activities.tools.CommonPreferenceActivity;
import com.renvetro.kmc.analyzer.SongAnalyzer;
import com.renvetro.kmc.dap.DapService;
import com.renvetro.kmc.dap.ShortNameTranslator;
import com.renvetro.kmc.dap.shortname.ShortnameUtils;
import com.renvetro.kmc.mhl.MHLEventServerService;
import com.renvetro.kmc.music.activities.ActivityUtils;
import com.renvetro.kmc.player.SongPlayerService;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.DialogUtils;
import com.renvetro.kmc.tools.ServiceUtils;
import com.renvetro.kmc.views.ConfirmPreference;

import java.util.Locale;

public class PreferencesActivity extends CommonPreferenceActivity {
	private static final String TAG = PreferencesActivity.class.getSimpleName();
	/**
	 * Request code passed to startActivityForResult by the MHL listener and matched again in
	 * onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BLUETOOTH = 0;

	/** ハンドラ */
	private Handler _handler = new Handler();

	/** 表示中のダイアログ */
	private AlertDialog _currentDialog = null;

	/** DAPファイル出力にてブロードキャストを受け取るためのレシーバー */
	private DapReceiver _dapOutputReceiver = null;

	/** DAPファイル出力終了時に機器認識用DBが古い場合のコールバック */
	private final Runnable _onDapFileFinishedButDbOld = new Runnable() {
		@Override
		public void run() {
			// If any dialog is already showing, it returns before clearing the update flag, so the
			// refresh prompt is not lost and onResume will show it on the next resume.
			if (_currentDialog != null && _currentDialog.isShowing()) {
				return;
			}
			// DB更新を促すダイアログを表示
			showShortnameDbDialog(
					PreferencesActivity.this,
					R.string.app_name,
					R.string.dialog_dap_message_db_refresh,
					null, false);
			// Clearing the flag keeps onResume from showing the same refresh prompt a second time.
			PreferenceUtilities.setNeedToUpdateDatabase(PreferencesActivity.this, false);
		}
	};

	/**
	 * バックグラウンド解析の有効無効切替
	 */

	private final OnPreferenceChangeListener _backgroundCheckBoxListener = new OnPreferenceChangeListener(){

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// For a checkbox the new value is a Boolean; checking starts analysis of everything,
			// unchecking stops the analyzer only if it is running.
			if(((Boolean) newValue)){
				// 解析を始める
				Intent intent = new Intent(PreferencesActivity.this, SongAnalyzer.class);
				intent.putExtra("ANALYZE_OPTION", SongAnalyzer.START_OPT_ANALYZE_ALL);
				startService(intent);
			}else{
				// 解析を中止する
				if(ServiceUtils.isStartedService(PreferencesActivity.this, SongAnalyzer.class))
					stopService(new Intent(PreferencesActivity.this, SongAnalyzer.class));
			}
			// Returning true lets the checkbox keep and store the new state.
			return true;
		}
	};

	/**
	 * DAPファイル自動出力のクリック通知
	 */
	private final Preference.OnPreferenceChangeListener _autoDapOutputCheckBoxListener =
			new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The manual-output item is disabled whenever automatic output is switched on and
			// re-enabled when it is switched off.
			ConfirmPreference manualOutput = (ConfirmPreference)findPreference(getText(R.string.prefs_dap_output_manually_key));
			Context context = PreferencesActivity.this;
			if ((Boolean)newValue) {
				// Three paths: with the translator available the service starts at once; in a
				// Japanese locale a confirmation dialog decides; otherwise an advice dialog is
				// shown but the change is still accepted by the return at the end.
				if (ShortNameTranslator.isAvailable(context)) {
					manualOutput.setEnabled(false);
					// DAPファイル出力サービスを開始
					Intent intent = new Intent(PreferencesActivity.this, DapService.class);
					startService(intent);
				} else {
					if (Locale.JAPAN.equals(Locale.getDefault())) {
						int message;
						if (ShortnameUtils.isPcAppOutput()) {
							message = R.string.dialog_dap_output_caution;
						}
						else
							message = R.string.dialog_dap_output_warning;
						OnClickListener listener = new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								manualOutput.setEnabled(false);	
								// DAPファイル出力サービスを開始
								Intent intent = new Intent(PreferencesActivity.this, DapService.class);
								startService(intent);
								((CheckBoxPreference) preference).setChecked(true);
							}
						};
						showShortnameDbDialog(
								context,
								R.string.prefs_dap_output_mode_title,
								message,
								listener, true);
						// Returning false leaves the box unchecked for now; only the dialog's
						// listener starts the service, disables manual output and checks the box.
						return false;
					} else {
						// PCアプリの実行誘導ダイアログを表示
						showShortnameDbDialog(
								context,
								R.string.app_name,
								R.string.dialog_dap_message_advice_executing_pc_app,
								null, false);
					}
				}
			} else {
				// Unchecking stops the DAP service only if it is actually running.
				manualOutput.setEnabled(true);
				// DAPファイル出力サービスを中止
				if (ServiceUtils.isStartedService(context, DapService.class)) {
					stopService(new Intent(PreferencesActivity.this, DapService.class));
				}
			}
			return true;
		}
	};

	/**
	 * DAPファイル自動出力不可設定のクリック通知
	 */
	private final Preference.OnPreferenceChangeListener _autoDapOutputCheckBoxButCantListener =
			new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			
			// Attached only when the translator is unavailable, the locale is not Japanese and PC
			// app output applies, so checking shows advice and disables manual output without
			// starting any service.
			ConfirmPreference manualOutput = (ConfirmPreference)findPreference(getText(R.string.prefs_dap_output_manually_key));
			if ((Boolean)newValue) {
				showShortnameDbDialog(
						PreferencesActivity.this,
						R.string.app_name,
						R.string.dialog_dap_message_advice_executing_pc_app,
						null, false);
				manualOutput.setEnabled(false);
			} else {
				manualOutput.setEnabled(true);
			}
			return true;
		}
	};

	/**
	 * DAPファイル手動出力のクリック通知
	 */
	private final ConfirmPreference.OnConfirmListener _outputDapManuallyListener =
			new ConfirmPreference.OnConfirmListener() {

				@Override
				public void onConfirm(boolean ok) {
					// A declined confirmation does nothing.
					if (ok) {
						final Context context = PreferencesActivity.this;
						if (ShortNameTranslator.isAvailable(context)) {
							context.startService(new Intent(PreferencesActivity.this, DapService.class));
						} else {
							if (Locale.JAPAN.equals(Locale.getDefault())) {
								int message;
								if (ShortnameUtils.isPcAppOutput())
									message = R.string.dialog_dap_output_caution;
								else
									message = R.string.dialog_dap_output_warning;
								OnClickListener listener = new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										context.startService(new Intent(context, DapService.class));
									}
								};
								showShortnameDbDialog(
										context,
										R.string.prefs_dap_output_manually_title,
										message,
										listener, true);
							} else {
								// PCアプリの実行誘導ダイアログを表示
								showShortnameDbDialog(
										context,
										R.string.app_name,
										R.string.dialog_dap_message_advice_executing_pc_app,
										null, false);
								
							}
						}
					}
					return;
				}
	};
	
	/**
	 * 再生アプリ選択時
	 */
	private final OnPreferenceChangeListener _playserSelectCheckBoxListener = new OnPreferenceChangeListener(){
		@Override
		public boolean onPreferenceChange(Preference pref, Object newValue) {
			final Context thiz = PreferencesActivity.this;
			// Only the external-player choice stops the built-in player service; every other value
			// is accepted without side effects, and the null check guards the cast.
			if (newValue != null && ((String) newValue).equals(thiz.getString(R.string.pref_player_select_value_outer_player))) {
				if (ServiceUtils.isStartedService(thiz, SongPlayerService.class)) {
					stopService(new Intent(PreferencesActivity.this, SongPlayerService.class));
				}
			}
			return true;
		}
	};
	
	/**
	 * ウィジェットの背景画像選択時
	 */
	private final OnPreferenceChangeListener _widgetBackgroundSelectCheckBoxListener = new OnPreferenceChangeListener(){
		@Override
		public boolean onPreferenceChange(Preference pref, Object newValue) {
			final Context thiz = PreferencesActivity.this;
			// Any background choice sends the widget-background action to the player service; the
			// chosen value is not put in the intent.
			final Intent update_wg = new Intent(PreferencesActivity.this, SongPlayerService.class);
			update_wg.setAction(SongPlayerService.ACTION_WIDGET_BACKGROUND_CHANGED);
			thiz.startService(update_wg);
			return true;
		}
	};
	
	
	/**
	 * MHL接続情報表示時
	 */
	private final OnPreferenceChangeListener _mhlConnectionCheckBoxListener = new OnPreferenceChangeListener(){
		@Override
		public boolean onPreferenceChange(Preference pref, Object value) {
			// With no adapter the change is rejected; with Bluetooth off, checking asks the system
			// to enable it and rejects the change, leaving onActivityResult to complete it.
			// Unchecking always falls through to the else branch.
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (null == btAdapter) {
				return false;
			}
			else if ( false == btAdapter.isEnabled() && (Boolean)value ) {
				Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH);
				return false;
			}
			else {
				// チェックボックスの状態と保存情報を設定
				final Context thiz = PreferencesActivity.this;
				// Stored through PreferenceUtilities in addition to the checkbox's own state.
				PreferenceUtilities.setMhlConnection(thiz, (Boolean)value);
			
				// サービスの開始または停止
				if ((Boolean)value == true) {
					MHLEventServerService.startService(thiz);

				} else {
					MHLEventServerService.stopService(thiz);
				}
				return true;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preference_list);
		addPreferencesFromResource(R.xml.prefs);
	}

	@Override
	protected void onResume() {
		// If the common resume check fails, no receiver is registered and no listeners are wired;
		// onPause stays valid because it null-checks the receiver.
		boolean ret = super.onCommonResume();
		if (ret) {
			// レシーバーの登録
			_dapOutputReceiver = new DapReceiver();
			// The same action string is checked again inside DapReceiver.
			IntentFilter filter = new IntentFilter("DAP_OUTPUT_FINISHED");
			this.registerReceiver(_dapOutputReceiver, filter);

			// 機器認識用DBの更新確認
			boolean needRefresh = PreferenceUtilities.getNeedToUpdateDatabase(this);
			if (needRefresh) {
				// DB更新を促すダイアログを表示
				showShortnameDbDialog(
						this,
						R.string.app_name,
						R.string.dialog_dap_message_db_refresh,
						null, false);
				PreferenceUtilities.setNeedToUpdateDatabase(this, false);
			}

			// 設定値の取得、表示
			initializeSettingItems();
		}
	}

	// 設定値の取得、表示
	private void initializeSettingItems() {
		CheckBoxPreference checkBox;
		// バックグランドでの解析
		checkBox = (CheckBoxPreference)findPreference(getText(R.string.prefs_background_analyzing_mode_key));
		checkBox.setOnPreferenceChangeListener(_backgroundCheckBoxListener);
		if(SongAnalyzer.isAvailable()) {
			checkBox.setEnabled(true);
		} else {
			checkBox.setEnabled(false);
		}

		Locale locale = Locale.getDefault();

		// DAPファイルの自動出力
		checkBox = (CheckBoxPreference)findPreference(getText(R.string.prefs_dap_output_mode_key));
		boolean canUseShortnameUtil = ShortNameTranslator.isAvailable(this);
		// Automatic output: full listener when the translator is available or the locale is
		// Japanese; otherwise the limited listener if PC app output applies, else the item is
		// disabled.
		if (canUseShortnameUtil || Locale.JAPAN.equals(locale)) {
			checkBox.setOnPreferenceChangeListener(_autoDapOutputCheckBoxListener);
		} else {
			if (ShortnameUtils.isPcAppOutput()) {
				checkBox.setOnPreferenceChangeListener(_autoDapOutputCheckBoxButCantListener);
			} else {
				checkBox.setEnabled(false);
			}
		}

		// DAPファイルの手動出力
		ConfirmPreference manualOutput = (ConfirmPreference)findPreference(getText(R.string.prefs_dap_output_manually_key));
		// Manual output follows the same three cases; a Japanese locale without the translator
		// also gets the navi-specific message.
		if (canUseShortnameUtil || Locale.JAPAN.equals(locale)) {
			if (!canUseShortnameUtil) {
				manualOutput.setMessage(R.string.prefs_dap_for_navi_output_manually_message);
			}
			manualOutput.setOnConfirmListener(_outputDapManuallyListener);
		} else {
			if (ShortnameUtils.isPcAppOutput()) {
				manualOutput.setMessage(R.string.dialog_dap_message_advice_executing_pc_app);
				// With a null listener, confirming this item only shows its message and starts
				// nothing.
				manualOutput.setOnConfirmListener(null);
			} else {
				manualOutput.setEnabled(false);
			}
		}
		// An enabled manual item is still disabled when automatic output is stored as on, matching
		// what the automatic-output listener does.
		if (manualOutput.isEnabled()) {
			final boolean isAutoDapFileOutput = PreferenceUtilities.getAutoDapFileOutput(this);
			if (isAutoDapFileOutput) {
				manualOutput.setEnabled(false);
			}
		}
		// 再生アプリ選択
		ListPreference listPref = (ListPreference)findPreference(getText(R.string.prefs_player_select_key));
		listPref.setOnPreferenceChangeListener(_playserSelectCheckBoxListener);
		
		ListPreference widgetBackgroundPref = (ListPreference)findPreference(getText(R.string.prefs_widget_select_background_key));
		widgetBackgroundPref.setOnPreferenceChangeListener(_widgetBackgroundSelectCheckBoxListener);

		//MHL
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// The MHL category is kept only for a Japanese locale with a Bluetooth adapter and is
		// removed otherwise; the box shows unchecked while Bluetooth is off, whatever value is
		// stored.
		if (Locale.JAPAN.equals(locale) && null != btAdapter) {
			CheckBoxPreference mhlCheckBox;
			mhlCheckBox = (CheckBoxPreference)findPreference(getText(R.string.prefs_mhl_connection_display_key));
			if (!btAdapter.isEnabled()) {
				mhlCheckBox.setChecked(false);
			}
			else {
				mhlCheckBox.setChecked(PreferenceUtilities.getMhlConnection(this));
			}
			mhlCheckBox.setOnPreferenceChangeListener(_mhlConnectionCheckBoxListener);
		} else {
			PreferenceScreen screen = getPreferenceScreen();
			PreferenceCategory mhlPreCat = (PreferenceCategory) findPreference(getText(R.string.prefs_mhl_settings_key));
			if( null != mhlPreCat ) {
				screen.removePreference(mhlPreCat);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onCommonPause();

		// レシーバーの登録解除
		if (_dapOutputReceiver != null) {
			this.unregisterReceiver(_dapOutputReceiver);
			_dapOutputReceiver = null;
		}

		// Drops a refresh prompt still waiting in the handler so it cannot open a dialog after the
		// activity has paused.
		_handler.removeCallbacks(_onDapFileFinishedButDbOld);

		// ダイアログを廃棄
		if (_currentDialog != null && _currentDialog.isShowing()) {
			// Dismiss failures are only logged, so pausing always continues.
			try {
				_currentDialog.dismiss();
			} catch(Exception e) {
				AppLog.e(TAG, e.toString());
			}
		}
		// Cleared even when the dialog was not showing, so the next showShortnameDbDialog starts
		// fresh.
		_currentDialog = null;

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
			case REQUEST_ENABLE_BLUETOOTH:
				// Only an accepted request stores, checks and starts MHL; a cancelled request
				// leaves the box unchecked as the listener left it.
				if ( RESULT_OK == resultCode ) {
					PreferenceUtilities.setMhlConnection(this, true);
					CheckBoxPreference checkBox;
					checkBox = (CheckBoxPreference)findPreference(getText(R.string.prefs_mhl_connection_display_key));
					checkBox.setChecked(true);
					MHLEventServerService.startService(this);
				}
				break;
		}
	}

	@Override
	protected void moveToUnmountScreen() {
		ActivityUtils.goToNoOperation(this, 5);
	}

	private void showShortnameDbDialog(Context context, int title, int message,
			DialogInterface.OnClickListener listener,
			boolean cancelable) {
		// A non-cancelable request gives way to a dialog that is already showing; a cancelable one
		// dismisses it and takes its place. For example, the refresh prompt (false) is skipped
		// while the output confirmation is up, while the confirmation (true) replaces a showing
		// refresh prompt.
		if (_currentDialog != null && _currentDialog.isShowing()) {
			if (!cancelable) {
				return;
			}

			try {
				_currentDialog.dismiss();
			} catch(Exception e) {
				AppLog.e(TAG, e.toString());
			}
		}
		_currentDialog = DialogUtils.createDapDialog(context, title, message, listener);
		_currentDialog.show();
		return;
	}

	/**
	 * DAPファイル出力終了ブロードキャスト受信レシーバー
	 */
	private class DapReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null &&
				action.equals("DAP_OUTPUT_FINISHED")) {

				// A missing extra yields -1 and falls to default; only the DB-old result acts, and
				// posting it runs the prompt later on the handler's thread.
				switch(intent.getIntExtra("DAP_PRM_FINISH_RESULT", -1)) {
				case DapService.RESULT_OK_BUT_DB_OLD:
					_handler.post(_onDapFileFinishedButDbOld);
					break;
				default:
					break;
				}
			}
		}
	}

}
