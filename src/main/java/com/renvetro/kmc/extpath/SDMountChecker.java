/*
 * Tracks which storage roots exist and whether they are mounted. initialize runs only while the
 * stored reliability level is below MIDDLE: it reads the environment through EnvValueUtils, raises
 * the level, and saves each filtered path with its state from the mount command. The other methods
 * work from those saved infos, putting the primary external storage at index 0 ahead of the saved
 * paths, or picking the longest saved root that prefixes a file path.
 */
package com.renvetro.kmc.extpath;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.renvetro.kmc.PreferenceUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

/**
 * SDのマウント状態確認クラス
 */
public class SDMountChecker {
	private static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().toString();
	
	/**
	 * 初期化
	 * 信頼性レベルが1未満の場合のみ、環境変数から外部ストレージを探してmountの状態をpreferenceに保存する
	 * @param context コンテキスト
	 */
	public static void initialize(Context context) {
		int level = PreferenceUtilities.getRemovableMediaReliabilityLevel(context);
		if (level < PreferenceUtilities.SD_RELIABILITY_LEVEL_MIDDLE) {
			Map<String, String> env = System.getenv();
			EnvValueUtils.KeyValue[] keyvalues = EnvValueUtils.expand(env);

			// 環境変数が取得できた場合、信頼性レベルを1にする
			if (keyvalues != null && keyvalues.length > 0) {
				// The level is saved before filtering, so even when no path passes the filter,
				// later calls skip the scan.
				PreferenceUtilities.setRemovableMediaReliabilityLevel(context, PreferenceUtilities.SD_RELIABILITY_LEVEL_MIDDLE);

				List<String> paths = EnvValueUtils.pathFilter(keyvalues);
				if (paths != null && paths.size() > 0) {
					String[] info_paths = paths.toArray(new String[0]);
					boolean[] infos_states = new boolean[paths.size()];

					for (int ii = 0; ii < paths.size(); ++ii) {
						// Each path starts its own mount process.
						infos_states[ii] = isActuallyMounted(paths.get(ii));
					}

					PreferenceUtilities.setExtStorageInfos(
							context, 
							info_paths, 
							infos_states);
				}
			}
		}
	}
	
	/**
	 * 外部ストレージの状態取得
	 * @param context コンテキスト
	 * @param file_path ストレージパス
	 * @param infos 外部ストレージの状態
	 */
	public static boolean isExtStorageMounted(Context context, String file_path, PreferenceUtilities.ExtStorageInfo[] infos) {
		boolean result = false;
		// 引数が正常か確認し、異常な場合はfalseを返す。
		if (context != null && !TextUtils.isEmpty(file_path) && infos != null && infos.length > 0) {
			// 一番長い一致を検索する。
			int match_index = -1;
			int match_count = 0;
			for (int ii = 0; ii < infos.length; ++ii) {
				String path = infos[ii].getPath();
				if (!TextUtils.isEmpty(path)) {
					// Appending the separator means "/storage/sd" matches "/storage/sd/x" but not
					// "/storage/sdcard/x".
					if (file_path.matches(String.format("^%s.*", path + File.separator))) {
						// With roots "/storage" and "/storage/sd1" and file "/storage/sd1/a.mp3",
						// both match and length 12 beats 8, so the state of sd1 is used.
						if (match_count < path.length()) {
							match_count = path.length();
							match_index = ii;
						}
					}
				}
			}

			if (match_index != -1) {
				// The saved state is returned, not a fresh mount check; with no matching root the
				// result stays false.
				result = infos[match_index].getState();
			}
		}

		return result;
	}

	/**
	 * mountされているか判断
	 * @param path ストレージパス
	 */
	public static boolean isActuallyMounted(String path) {
		boolean result = false;

		if (path == null) {
			return result;
		}

		Process mount_process = null;
		BufferedReader reader = null;

		try {
			mount_process = Runtime.getRuntime().exec("mount");
			reader = new BufferedReader(new InputStreamReader(mount_process.getInputStream()));

			String line = null;
			while ((line = reader.readLine()) != null) {
				// pathを含む行があればmountされている
				if (line.contains(path)) {
					// Any line containing the path as a substring counts, so "/mnt/sd" is also
					// found on a line for "/mnt/sd2".
					result = true;
					break;
				}
			}
		} catch (IOException e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}

			if (mount_process != null) {
				try {
					// The process is waited on only after its output stream is closed; an
					// interrupt is ignored.
					mount_process.waitFor();
				} catch (InterruptedException e) {
				}
			}
		}

		return result;
	}

	/**
	 * 本体/SDに存在しているか?
	 * 
	 * @param file_path プレイリストパス
	 * @param drive_path ドライブパス
	 * @param drive_paths 内部/SDのパス
	 */
	public static boolean isExistUnderThePath(String file_path, String drive_path, String[] drive_paths) {
		boolean bresult = false;

		if (TextUtils.isEmpty(file_path) || TextUtils.isEmpty(drive_path) || drive_paths == null || drive_paths.length <= 0) {
			return bresult;
		}

		// file_path must lie under drive_path before any comparison with the other roots.
		if (file_path.matches(String.format("^%s.*", drive_path + File.separator))) {
			int of_path_index = -1;
			int drive_path_index = -1;

			int match_count = 0;
			for (int ii = 0; ii < drive_paths.length; ++ii) {
				if (!TextUtils.isEmpty(drive_paths[ii])) {
					// file_pathとdrive_pathの親パスの検索をする。
					if (drive_path_index == -1) {
						// Only the first entry equal to drive_path is taken as its index.
						if (drive_paths[ii].equals(drive_path)) {
							drive_path_index = ii;
						}
					}

					if (file_path.matches(String.format("^%s.*", drive_paths[ii] + File.separator))) {
						if (match_count < drive_paths[ii].length()) {
							match_count = drive_paths[ii].length();
							of_path_index = ii;
						}
					}
				}
			}

			// True only when drive_path is itself the longest root holding file_path: with roots
			// "/storage" and "/storage/sd", drive "/storage" and file "/storage/sd/x", the longest
			// match is index 1 against drive index 0, so false.
			if (of_path_index != -1 && drive_path_index != -1 && (drive_path_index == of_path_index)) {
				bresult = true;
			}
		}

		return bresult;
	}
	
	/**
	 * すべてのストレージ取得
	 * 
	 * @param context コンテキスト
	 * @param infos 外部ストレージの状態
	 */
	public static String[] getAllStoragePaths(Context context, PreferenceUtilities.ExtStorageInfo[] infos) {
		// A null context yields null instead of an array.
		String[] all_paths = null;
		if (context != null) {
			if (infos == null) {
				infos = PreferenceUtilities.getExtStorageInfos(context);
			}

			if (infos == null) {
				all_paths = new String[] { EXTERNAL_STORAGE_PATH };
			} else {
				// Saved paths start at index 1 because index 0 is always the primary storage.
				all_paths = new String[infos.length + 1];
				all_paths[0] = EXTERNAL_STORAGE_PATH;
				for(int ii = 0; ii < infos.length; ++ii) {
					all_paths[ii + 1] = infos[ii].getPath();
				}
			}
		}
		return all_paths;
	}
	
	/**
	 * マウントされているストレージを全て取得
	 * 
	 * @param context コンテキスト
	 * @param infos 外部ストレージの状態
	 */
	public static String[] getAllMountedStoragePaths(Context context, PreferenceUtilities.ExtStorageInfo[] infos) {
		String[] mounted_paths = null;

		if (infos == null) {
			infos = PreferenceUtilities.getExtStorageInfos(context);
		}

		String[] all_paths = null;
		if (infos == null) {
			all_paths = new String[] { EXTERNAL_STORAGE_PATH };
		} else {
			all_paths = new String[infos.length + 1];
			all_paths[0] = EXTERNAL_STORAGE_PATH;
			for(int ii = 0; ii < infos.length; ++ii) {
				all_paths[ii + 1] = infos[ii].getPath();
			}
		}

		// The count starts at every entry and drops once for each entry set to null below.
		int mounted_count = all_paths.length;
		String external_state = Environment.getExternalStorageState();
		// The primary entry is judged by the live storage state, not by a saved state.
		if (TextUtils.isEmpty(external_state) || !external_state.equals(Environment.MEDIA_MOUNTED)) {
			all_paths[0] = null;
			--mounted_count;
		}

		for (int ii = 1; ii < all_paths.length; ++ii) {
			// When infos is null the array has one entry, so this loop does not run and infos is
			// never read.
			boolean path_mounted = infos[ii - 1].getState();
			if (!path_mounted) {
				all_paths[ii] = null;
				--mounted_count;
			}
		}

		// When nothing is mounted the result is null, not an empty array.
		if (mounted_count > 0) {
			int set_in_index = 0;
			mounted_paths = new String[mounted_count];
			for (int ii = 0; ii < all_paths.length; ++ii) {
				// Stops once all mounted_count slots are filled.
				if (set_in_index >= mounted_count) {
					break;
				}
				if (all_paths[ii] != null) {
					mounted_paths[set_in_index] = all_paths[ii];
					++set_in_index;
				}
			}
		}

		return mounted_paths;
	}
}
