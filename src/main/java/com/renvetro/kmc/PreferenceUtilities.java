/*
 * Stores and reads the app's persistent settings and state flags in the default SharedPreferences,
 * with every key taken from a string resource. Public getters and setters wrap typed private
 * helpers. These helpers turn a resource id into its key text, then either read with a default or
 * write through an editor and commit. initialize compares the stored version with
 * AppVersion.getVersionString() and resets a group of flags when the two differ. External storage
 * entries form an indexed list: a count key, plus per-index path and state keys built by appending
 * the index to a base key.
 */
package com.renvetro.kmc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class PreferenceUtilities
{
	/**
	 * Lock taken only by the MHL device address getter and setter, so those two never interleave;
	 * no other accessor here uses it.
	 */
	private static final Object _syncObect = new Object();

	/**
	 * Immutable pair holding one stored external storage path and the mounted flag saved beside
	 * it, as rebuilt by getExtStorageInfos.
	 */
	public static class ExtStorageInfo
	{
		private final String _path;
		private final boolean _isMounted;

		public ExtStorageInfo(String path, boolean isMounted)
		{
			_path = path;
			_isMounted = isMounted;
		}

		public String getPath()
		{
			return _path;
		}

		/**
		 * A false result may also mean that no state key was stored for the entry, because the
		 * read behind it defaults to false.
		 */
		public boolean getState()
		{
			return _isMounted;
		}
	}

	/**
	 * The reset block runs when no version has been stored yet, which reads as null, or when the
	 * stored text differs from the current version string. Example: stored "1.0" and current "1.1"
	 * runs all six writes; stored "1.1" runs none. The new version is written before the other
	 * resets.
	 */
	public static void initialize(Context context)
	{
		String version = getAppVersion(context);
		String current = AppVersion.getVersionString();
		if (version == null || !version.equals(current))
		{
			// Set current app version to preference
			setAppVersion(context, current);

			// Force to update genre list when application is updated or first
			// start.
			setGenreListUpdate(context, true);

			// Reset app first start flag
			setAppFirstStartFlag(context, false);

			// Reset "copied to clipboard" dialog check status
			setCheckedStatus(context, R.string.prefs_check_dialog_text_copied_to_clipboard, false);

			// Reset SD card reliability level
			setRemovableMediaReliabilityLevel(context, SD_RELIABILITY_LEVEL_LOW);

			// Reset external storage information
			setExtStorageInfoNum(context, 0);
		}
	}

	/**
	 * Returns null when no version has been saved, which is how initialize tells a first launch
	 * apart.
	 */
	private static String getAppVersion(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String version = prefs.getString(context.getString(R.string.prefs_app_version_key), null);
		return version;
	}

	/**
	 * Writes with commit(), which is synchronous and returns whether the value reached storage.
	 * Each write in this class goes through commit() in the same way.
	 */
	private static boolean setAppVersion(Context context, String version)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString(context.getString(R.string.prefs_app_version_key), version);
		boolean result = prefEditor.commit();
		return result;
	}

	/**
	 * Returns false unless the user or code has stored true.
	 */
	public static boolean getBackgroundAnalyzing(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isBackground = prefs.getBoolean(context.getString(R.string.prefs_background_analyzing_mode_key), false);
		return isBackground;
	}

	public static boolean getAutoDapFileOutput(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isAutoOutput = prefs.getBoolean(context.getString(R.string.prefs_dap_output_mode_key), false);
		return isAutoOutput;
	}

	/**
	 * Unlike the other display flags here, this one defaults to true when nothing is stored.
	 */
	public static boolean getVisualEffect(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean effect = prefs.getBoolean(context.getString(R.string.prefs_visual_effect_mode_key), true);
		return effect;
	}

	/**
	 * Results of getMusicPlayer. The preference itself stores resource strings, not these ints.
	 */
	public static final int PLAYER_SELECT_EMBEDDED = 0;
	public static final int PLAYER_SELECT_OTHER = 1;

	/**
	 * Returns PLAYER_SELECT_EMBEDDED only when the stored string exactly equals the inner-player
	 * resource value; any other stored string gives PLAYER_SELECT_OTHER. With nothing stored, the
	 * default is that same inner-player string, so the result is EMBEDDED.
	 */
	public static int getMusicPlayer(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String musicPlayer =
				prefs.getString(context.getString(R.string.prefs_player_select_key),
						context.getString(R.string.pref_player_select_value_inner_player));

		if (musicPlayer.equals(context.getString(R.string.pref_player_select_value_inner_player)))
		{
			return PLAYER_SELECT_EMBEDDED;
		}
		else
		{
			return PLAYER_SELECT_OTHER;
		}
	}

	/**
	 * Defaults to true, so an update is requested when no value exists; initialize also forces
	 * true on every version change.
	 */
	public static boolean getGenreListUpdate(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isGenreListUpdate = prefs.getBoolean(context.getString(R.string.prefs_genre_list_update_key), true);
		return isGenreListUpdate;
	}

	/**
	 * A caller would normally clear this after finishing the genre update, so the next read
	 * returns false.
	 */
	public static boolean setGenreListUpdate(Context context, boolean value)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putBoolean(context.getString(R.string.prefs_genre_list_update_key), value);
		boolean success = prefEditor.commit();
		return success;
	}

	/**
	 * Defaults to false when the flag was never written.
	 */
	public static boolean getLowBatteryPauseFlag(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isPaused = prefs.getBoolean(context.getString(R.string.prefs_low_battery_pause_flag_key), false);
		return isPaused;
	}

	public static boolean setLowBatteryPauseFlag(Context context, boolean isPaused)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putBoolean(context.getString(R.string.prefs_low_battery_pause_flag_key), isPaused);
		boolean result = prefEditor.commit();
		return result;
	}

	/**
	 * Returns tab index 0 when no tab has been saved.
	 */
	public static int getLastTabList(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int lastTabList = prefs.getInt(context.getString(R.string.prefs_lasttab_list_key), 0);
		return lastTabList;
	}

	public static boolean setLastTabList(Context context, int value)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putInt(context.getString(R.string.prefs_lasttab_list_key), value);
		boolean success = prefEditor.commit();
		return success;
	}

	/**
	 * Defaults to false. The stored value persists across process restarts, so a true left behind
	 * stays true until it is written again.
	 */
	public static boolean getMediaScannerStatus(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isRunning = prefs.getBoolean(context.getString(R.string.prefs_media_scanner_status_key), false);
		return isRunning;
	}

	public static boolean setMediaScannerStatus(Context context, boolean isRunning)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putBoolean(context.getString(R.string.prefs_media_scanner_status_key), isRunning);
		boolean success = prefEditor.commit();
		return success;
	}

	/**
	 * Levels stored by setRemovableMediaReliabilityLevel. initialize resets the level to LOW on a
	 * version change, and the getter also defaults to LOW.
	 */
	public static final int SD_RELIABILITY_LEVEL_LOW = 0;
	public static final int SD_RELIABILITY_LEVEL_MIDDLE = 1;
	public static final int SD_RELIABILITY_LEVEL_HIGH = 2;

	public static boolean setRemovableMediaReliabilityLevel(Context context, int level)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putInt(context.getString(R.string.prefs_removable_media_reliability_level_key), level);
		boolean result = prefEditor.commit();
		return result;
	}

	/**
	 * Returns the stored int without checking that it lies in 0..2.
	 */
	public static int getRemovableMediaReliabilityLevel(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int level =
				prefs.getInt(context.getString(R.string.prefs_removable_media_reliability_level_key), SD_RELIABILITY_LEVEL_LOW);
		return level;
	}

	/**
	 * The fingerprint is stored as given, including null.
	 */
	public static boolean setOsFingerPrint(Context context, String fingerPrint)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString(context.getString(R.string.prefs_os_finger_print_key), fingerPrint);
		boolean result = prefEditor.commit();
		return result;
	}

	/**
	 * Returns null when no fingerprint has been stored.
	 */
	public static String getOsFingerPrint(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String fingerPrint =
				prefs.getString(context.getString(R.string.prefs_os_finger_print_key), null);
		return fingerPrint;
	}

	/**
	 * Status values for the short-name flag. UNKNOWN is what the getter returns before anything is
	 * stored.
	 */
	public static final int SHORTNAME_SUPPORT_UNKNOWN = 0;
	public static final int SHORTNAME_SUPPORT_AVAIABLE = 1;
	public static final int SHORTNAME_SUPPORT_UNAVAILABLE = 2;

	public static boolean setShortNameSupportedFlag(Context context, int status)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putInt(context.getString(R.string.prefs_short_name_supported_flag_key), status);
		boolean result = prefEditor.commit();
		return result;
	}

	public static int getShortNameSupportedFlag(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int status =
				prefs.getInt(context.getString(R.string.prefs_short_name_supported_flag_key),
						SHORTNAME_SUPPORT_UNKNOWN);
		return status;
	}

	/**
	 * initialize writes false here on every version change.
	 */
	public static boolean setAppFirstStartFlag(Context context, boolean isFirstStart)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putBoolean(context.getString(R.string.prefs_app_first_start_key), isFirstStart);
		boolean result = prefEditor.commit();
		return result;
	}

	/**
	 * Defaults to false when the key is absent.
	 */
	public static boolean getAppFirstStartFlag(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean flag =
				prefs.getBoolean(context.getString(R.string.prefs_app_first_start_key), false);
		return flag;
	}

	public static boolean setUnknownQueryString(Context context, String queryText)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString(context.getString(R.string.prefs_unknown_query_key), queryText);
		boolean result = prefEditor.commit();
		return result;
	}

	/**
	 * Returns null when no query text has been stored.
	 */
	public static String getUnknownQueryString(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String query =
				prefs.getString(context.getString(R.string.prefs_unknown_query_key), null);
		return query;
	}

	public static boolean setNeedToUpdateDatabase(Context context, boolean needUpdate)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putBoolean(context.getString(R.string.prefs_need_db_update_flag_key), needUpdate);
		boolean result = prefEditor.commit();
		return result;
	}

	/**
	 * Defaults to false, so no update is requested unless the setter stored true.
	 */
	public static boolean getNeedToUpdateDatabase(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean flag =
				prefs.getBoolean(context.getString(R.string.prefs_need_db_update_flag_key), false);
		return flag;
	}

	/**
	 * checkId is a string resource id whose text is used as the key. Reads through
	 * getBoolean(Context, int), so an unset check returns false; initialize clears the
	 * clipboard-dialog check on a version change.
	 */
	public static boolean getCheckedStatus(Context context, int checkId)
	{
		return getBoolean(context, checkId);
	}

	public static boolean setCheckedStatus(Context context, int checkId, boolean checked)
	{
		return setBoolean(context, checkId, checked);
	}

	/**
	 * Values stored by setWidgetBackgroundType; the getter returns WIDGET_BACK_TYPE_70 when none
	 * is stored.
	 */
	public static final int WIDGET_BACK_TYPE_100 = 0;
	public static final int WIDGET_BACK_TYPE_70 = 1;
	public static final int WIDGET_BACK_TYPE_50 = 2;

	public static int getWidgetBackgroundType(Context context)
	{
		return getInt(context, R.string.prefs_widget_background_type, WIDGET_BACK_TYPE_70);
	}

	public static boolean setWidgetBackgroundType(Context context, int type)
	{
		return setInt(context, R.string.prefs_widget_background_type, type);
	}

	// Screens shown while connected via MHL
	public static final int MHL_SCREEN_PLAY_CONTROL = 0;
	/**
	 * Each screen constant is a distinct int saved by setMhlLastScreen.
	 */
	public static final int MHL_SCREEN_BROWSING = 1;
	public static final int MHL_SCREEN_PLAYING_LIST = 2;
	public static final int MHL_SCREEN_STORAGE_MOUNTED = 3;

	public static boolean setMhlConnection(Context context, boolean isOn)
	{
		return setBoolean(context, R.string.prefs_mhl_connection_key, isOn);
	}

	/**
	 * Defaults to false when no connection state was stored.
	 */
	public static boolean getMhlConnection(Context context)
	{
		return getBoolean(context, R.string.prefs_mhl_connection_key);
	}

	/**
	 * Returns MHL_SCREEN_PLAY_CONTROL when no screen has been saved.
	 */
	public static int getMhlLastScreen(Context context)
	{
		return getInt(context, R.string.prefs_mhl_last_screen_key, MHL_SCREEN_PLAY_CONTROL);
	}

	public static boolean setMhlLastScreen(Context context, int screen)
	{
		return setInt(context, R.string.prefs_mhl_last_screen_key, screen);
	}

	/**
	 * Appends entries after those already counted. Returns false and writes nothing when either
	 * array is null or empty, or when their lengths differ. On the first failed commit it returns
	 * false before the count is raised, so entries written earlier in that call are not counted
	 * and getExtStorageInfos will not read them.
	 */
	public static boolean setExtStorageInfos(Context context, String[] paths, boolean[] isMounted)
	{
		boolean success = false;

		// Check parameters
		if (paths != null && paths.length > 0 && isMounted != null && isMounted.length > 0
				&& paths.length == isMounted.length)
		{
			// Start index for the new entries. Example: with 2 stored and 3 paths, keys with
			// suffix 2, 3 and 4 are written and the count becomes 5.
			int pathIndex = getExtStorageInfoNum(context);
			// Each key is the base key text followed by the decimal index, so path index 3 uses
			// the base path key plus "3".
			for (int i = 0; i < paths.length; ++i)
			{
				String path = paths[i];
				boolean state = isMounted[i];

				// Save path
				boolean result =
						setString(context, context.getString(R.string.prefs_external_storage_path) + String.valueOf(pathIndex + i), path);
				// The state is written only after its path was saved, so a path can exist without
				// a state, but not the other way round.
				if (result)
				{
					// Save state
					result =
							setBoolean(context, context.getString(R.string.prefs_external_storage_state) + String.valueOf(pathIndex + i), state);
					if (!result)
					{
						// Could not save to pref
						return success;
					}
				}
				else
				{
					// Could not save to pref
					return success;
				}
			}

			// Update storage information number
			setExtStorageInfoNum(context, pathIndex + paths.length);

			// Success
			success = true;
		}
		else
		{
			// NOP: do nothing
		}
		return success;
	}

	/**
	 * Changes only the state of an entry that already exists, and only when path equals the path
	 * stored at that index. Returns false for a null context, a null or empty path, no stored
	 * entries, an index at or past the count, or a path mismatch. If the stored state already
	 * equals the new state, it returns true without writing.
	 */
	public static boolean setExtStorageState(Context context, int index, String path, boolean state)
	{
		boolean success = false;
		if (context != null && !TextUtils.isEmpty(path))
		{
			ExtStorageInfo[] infos = getExtStorageInfos(context);
			if (infos != null && index < infos.length)
			{
				ExtStorageInfo info = infos[index];
				// A stored null path never matches, because path has been checked to be non-empty.
				if (path.equals(info.getPath()))
				{
					success = true;
					if (state != info.getState())
					{
						// The state key uses the same base key plus index scheme as
						// setExtStorageInfos.
						success =
								setBoolean(context, context.getString(R.string.prefs_external_storage_state) + String.valueOf(index), state);
					}
				}
			}
		}
		return success;
	}

	/**
	 * Rebuilds the entries from index 0 up to the stored count. Returns null, not an empty array,
	 * when context is null or the count is 0. A missing path key gives a null path, and a missing
	 * state key gives false.
	 */
	public static ExtStorageInfo[] getExtStorageInfos(Context context)
	{
		ExtStorageInfo[] results = null;
		if (context != null)
		{
			int size = getExtStorageInfoNum(context);
			if (size > 0)
			{
				results = new ExtStorageInfo[size];
				for (int i = 0; i < size; ++i)
				{
					String path =
							getString(context, context.getString(R.string.prefs_external_storage_path) + String.valueOf(i), null);

					boolean state =
							getBoolean(context, context.getString(R.string.prefs_external_storage_state) + String.valueOf(i));

					results[i] = new ExtStorageInfo(path, state);
				}
			}
			else
			{
				// NOP: do nothing
			}
		}
		else
		{
			// NOP: do nothing
		}
		return results;
	}

	/**
	 * Returns 0 when no count is stored. initialize writes 0 on a version change, which hides the
	 * old entries; their keys remain until setExtStorageInfos overwrites them from index 0.
	 */
	public static int getExtStorageInfoNum(Context context)
	{
		return getInt(context, R.string.prefs_external_storage_num, 0);
	}

	public static boolean setExtStorageInfoNum(Context context, int number)
	{
		return setInt(context, R.string.prefs_external_storage_num, number);
	}

	/**
	 * Returns null when no address has been stored.
	 */
	public static String getMhlConnectedDeviceAddress(Context context)
	{
		synchronized (_syncObect)
		{
			return getString(context, R.string.prefs_mhl_connected_device_address, null);
		}
	}

	public static boolean setMhlConnectedDeviceAddress(Context context, String address)
	{
		synchronized (_syncObect)
		{
			return setString(context, R.string.prefs_mhl_connected_device_address, address);
		}
	}

	/**
	 * The last-played video fields below each default to null when nothing has been saved.
	 */
	public static String getLastPlayingVideoFilePath(Context context)
	{
		return getString(context, R.string.prefs_last_play_video_file_path, null);
	}

	public static boolean setLastPlayingVideoFilePath(Context context, String path)
	{
		return setString(context, R.string.prefs_last_play_video_file_path, path);
	}

	public static String getLastPlayingVideoCategoryName(Context context)
	{
		return getString(context, R.string.video_last_play_category_name, null);
	}

	public static boolean setLastPlayingVideoCategoryName(Context context, String name)
	{
		return setString(context, R.string.video_last_play_category_name, name);
	}

	public static String getLastPlayingVideoArtistName(Context context)
	{
		return getString(context, R.string.video_last_play_artist_name, null);
	}

	public static boolean setLastPlayingVideoArtistName(Context context, String name)
	{
		return setString(context, R.string.video_last_play_artist_name, name);
	}

	public static String getLastPlayingVideoAlbumName(Context context)
	{
		return getString(context, R.string.video_last_play_album_name, null);
	}

	public static boolean setLastPlayingVideoAlbumName(Context context, String name)
	{
		return setString(context, R.string.video_last_play_album_name, name);
	}

	public static String getLastPlayingVideoFilterText(Context context)
	{
		return getString(context, R.string.video_last_play_filter_text, null);
	}

	public static boolean setLastPlayingVideoFilterText(Context context, String text)
	{
		return setString(context, R.string.video_last_play_filter_text, text);
	}

	/**
	 * Returns -1 when no playlist id has been stored.
	 */
	public static long getLastPlayingVideoPlaylistId(Context context)
	{
		return getLong(context, R.string.video_last_play_playlist_id, -1);
	}

	public static boolean setLastPlayingVideoPlaylistId(Context context, long playlistId)
	{
		return setLong(context, R.string.video_last_play_playlist_id, playlistId);
	}

	/**
	 * Returns 0 when no position has been saved.
	 */
	public static long getLastPlayingVideoPlayPosition(Context context)
	{
		return getLong(context, R.string.video_last_play_position, 0);
	}

	public static boolean setLastPlayingVideoPlayPosition(Context context, long position)
	{
		return setLong(context, R.string.video_last_play_position, position);
	}

	/**
	 * Defaults to false.
	 */
	public static boolean getLastPlayingVideoIsAllMovies(Context context)
	{
		return getBoolean(context, R.string.video_last_play_is_all_movies);
	}

	public static boolean setLastPlayingVideoIsAllMovies(Context context, boolean isAllMovies)
	{
		return setBoolean(context, R.string.video_last_play_is_all_movies, isAllMovies);
	}

	/**
	 * Needs exactly three entries, each stored under its own key. A null array or any other length
	 * returns false and writes nothing. After the three writes it returns true whatever those
	 * commits returned.
	 */
	public static boolean setLastPlayingMovieMask(Context context, boolean[] movieMask)
	{
		boolean result = false;

		if (movieMask != null && movieMask.length == 3)
		{
			setBoolean(context, R.string.video_last_movie_mask_0, movieMask[0]);
			setBoolean(context, R.string.video_last_movie_mask_1, movieMask[1]);
			setBoolean(context, R.string.video_last_movie_mask_2, movieMask[2]);
			result = true;
		}
		else
		{
			// NOP: do nothing
		}

		return result;
	}

	/**
	 * Always returns a three-element array, and entries never written read as false.
	 */
	public static boolean[] getLasPlayingtMovieMask(Context context)
	{
		boolean[] result =
		{ getBoolean(context, R.string.video_last_movie_mask_0),
				getBoolean(context, R.string.video_last_movie_mask_1),
				getBoolean(context, R.string.video_last_movie_mask_2) };

		return result;
	}

	public static int getLastVideoTab(Context context)
	{
		return getInt(context, R.string.prefs_last_video_tab, 0);
	}

	public static boolean setLastVideoTab(Context context, int tab)
	{
		return setInt(context, R.string.prefs_last_video_tab, tab);
	}

	/**
	 * Values stored by setVideoRepeatMode; the getter returns VIDEO_REPEAT_MODE_ALL when none is
	 * stored.
	 */
	public static final int VIDEO_REPEAT_MODE_ONE = 0;
	public static final int VIDEO_REPEAT_MODE_ALL = 1;
	public static final int VIDEO_REPEAT_MODE_NON = 2;

	public static int getVideoRepeatMode(Context context)
	{
		return getInt(context, R.string.prefs_video_repeat_mode, VIDEO_REPEAT_MODE_ALL);
	}

	public static boolean setVideoRepeatMode(Context context, int mode)
	{
		return setInt(context, R.string.prefs_video_repeat_mode, mode);
	}

	/**
	 * getLastListMode returns LIST_MODE_MUSIC when no mode has been stored.
	 */
	public static final int LIST_MODE_MUSIC = 0;
	public static final int LIST_MODE_VIDEO = 1;

	public static int getLastListMode(Context context)
	{
		return getInt(context, R.string.pref_last_list_mode, LIST_MODE_MUSIC);
	}

	public static boolean setLastListMode(Context context, int mode)
	{
		return setInt(context, R.string.pref_last_list_mode, mode);
	}

	/**
	 * Checks context before context.getString is called, turns the resource id into key text, then
	 * delegates to the String overload.
	 */
	private static boolean getBoolean(Context context, int prefId)
	{
		if (context == null)
		{
			throw new IllegalArgumentException();
		}
		else
		{
			// NOP: do nothing
		}
		return getBoolean(context, context.getString(prefId));
	}

	/**
	 * Throws IllegalArgumentException for a null context or a null or empty key, and
	 * IllegalStateException if no preferences object is returned. An absent key reads as false.
	 */
	private static boolean getBoolean(Context context, String prefId)
	{
		boolean result = false;
		if (context == null || TextUtils.isEmpty(prefId))
		{
			throw new IllegalArgumentException();
		}
		else
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs != null)
			{
				result = prefs.getBoolean(prefId, false);
			}
			else
			{
				throw new IllegalStateException();
			}
		}

		return result;
	}

	/**
	 * Rejects a null context before the resource lookup, then delegates with the resolved key
	 * text.
	 */
	private static boolean setBoolean(Context context, int prefId, boolean value)
	{
		if (context == null)
		{
			throw new IllegalArgumentException();
		}
		else
		{
			// NOP: do nothing
		}
		return setBoolean(context, context.getString(prefId), value);
	}

	/**
	 * Throws IllegalArgumentException for a null context, and IllegalStateException if the
	 * preferences or the editor is null. Otherwise it returns the commit result, which is false
	 * when the write did not reach storage.
	 */
	private static boolean setBoolean(Context context, String prefId, boolean value)
	{
		boolean result = false;
		if (context == null)
		{
			throw new IllegalArgumentException();
		}
		else
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean(prefId, value);
					result = editor.commit();
				}
				else
				{
					throw new IllegalStateException();
				}
			}
			else
			{
				throw new IllegalStateException();
			}
		}

		return result;
	}

	/**
	 * Returns defValue when the key is absent, and throws for a null context or a null preferences
	 * object.
	 */
	private static int getInt(Context context, int prefId, int defValue)
	{
		if (context == null)
		{
			throw new IllegalArgumentException();
		}
		else
		{
			// NOP: do nothing
		}
		int result = defValue;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null)
		{
			result = prefs.getInt(context.getString(prefId), defValue);
		}
		else
		{
			throw new IllegalStateException();
		}

		return result;
	}

	/**
	 * Same checks as setBoolean. Returns the commit result of the single int write.
	 */
	private static boolean setInt(Context context, int prefId, int value)
	{
		if (context == null)
		{
			throw new IllegalArgumentException();
		}
		else
		{
			// NOP: do nothing
		}
		boolean result = false;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt(context.getString(prefId), value);
				result = editor.commit();
			}
			else
			{
				throw new IllegalStateException();
			}
		}
		else
		{
			throw new IllegalStateException();
		}

		return result;
	}

	/**
	 * Resolves the resource id after the null-context check, then delegates to the String-keyed
	 * read.
	 */
	private static String getString(Context context, int prefId, String defValue)
	{
		if (context == null)
		{
			throw new IllegalArgumentException();
		}
		else
		{
			// NOP: do nothing
		}

		return getString(context, context.getString(prefId), defValue);
	}

	/**
	 * Returns defValue when the key is absent; callers here pass null, so an unset string reads as
	 * null.
	 */
	private static String getString(Context context, String prefId, String defValue)
	{
		if (context == null)
		{
			throw new IllegalArgumentException();
		}
		else
		{
			// NOP: do nothing
		}
		String result = null;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null)
		{
			result = prefs.getString(prefId, defValue);
		}
		else
		{
			throw new IllegalStateException();
		}

		return result;
	}

	/**
	 * Resolves the resource id to key text, then delegates to the String-keyed write.
	 */
	private static boolean setString(Context context, int prefId, String value)
	{
		if (context == null)
		{
			throw new IllegalArgumentException();
		}
		else
		{
			// NOP: do nothing
		}

		return setString(context, context.getString(prefId), value);
	}

	/**
	 * Stores value as given through putString and returns the commit result. Throws for a null
	 * context, a null preferences object or a null editor.
	 */
	private static boolean setString(Context context, String prefId, String value)
	{
		if (context == null)
		{
			throw new IllegalArgumentException();
		}
		else
		{
			// NOP: do nothing
		}
		boolean result = false;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(prefId, value);
				result = editor.commit();
			}
			else
			{
				throw new IllegalStateException();
			}
		}
		else
		{
			throw new IllegalStateException();
		}

		return result;
	}

	/**
	 * Returns defaultValue when the key is absent.
	 */
	private static long getLong(Context context, int prefId, long defaultValue)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		return prefs.getLong(context.getString(prefId), defaultValue);
	}

	/**
	 * Unlike the other setters, returns false instead of throwing when the context, the
	 * preferences or the editor is null; otherwise it returns the commit result.
	 */
	private static boolean setLong(Context context, int prefId, long value)
	{
		boolean success = false;

		if (context != null)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putLong(context.getString(prefId), value);
					success = editor.commit();
				}
				else
				{
					success = false;
				}
			}
			else
			{
				success = false;
			}
		}
		else
		{
			success = false;
		}

		return success;
	}
}
