/*
 * Turns environment variables into candidate external storage directories. expand splits each
 * variable's value on the path separator into key/value pairs, and pathFilter takes that result
 * and keeps values whose key contains EXTERNAL or STORAGE, that differ from the primary external
 * storage path, and that name an existing directory the app can both read and write.
 */
package com.renvetro.kmc.extpath;

import android.os.Environment;
import android.text.TextUtils;

import com.renvetro.kmc.tools.ListBuilder;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

/**
 * 環境変数取得クラス
 */
public class EnvValueUtils {
	private static final String EXTERNAL_PATH = Environment.getExternalStorageDirectory().toString();
	private static final String[] FILTER_STRINGS = { "EXTERNAL", "STORAGE" };
	
	/**
	 * 環境変数
	 */
	public static class KeyValue {
		public String Key;
		public String Value;

		public KeyValue(String key, String value) {
			this.Key = key;
			this.Value = value;
		}
	}
	
	/**
	 * 環境変数の値をパス区切りで分割して展開する
	 */
	public static KeyValue[] expand(Map<String, String> env) {
		if (env != null && env.size() > 0) {
			List<KeyValue> outsList = ListBuilder.createList();

			for (String key : env.keySet()) {
				String val = env.get(key);
				// With ':' as separator, a key SECONDARY_STORAGE holding "/mnt/a:/mnt/b" yields
				// two pairs with the same key, one per path.
				Scanner sc = new Scanner(val);
				sc.useDelimiter(File.pathSeparator);
				while (sc.hasNext()) {
					outsList.add(new KeyValue(key, sc.next()));
				}

				sc.close();
			}

			return outsList.toArray(new KeyValue[0]);
		} else {
			// A null or empty map gives null rather than an empty array, and pathFilter also
			// returns null for null or empty input.
			return null;
		}
	}

	public static List<String> pathFilter(KeyValue[] envs) {
		List<String> ret = null;

		if (envs != null && envs.length > 0) {
			ret = ListBuilder.createList();

			for (KeyValue keyvalue : envs) {
				String key = keyvalue.Key;
				String value = keyvalue.Value;

				if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
					// Upper-casing makes the filter match keys regardless of their case.
					key = key.toUpperCase(Locale.getDefault());
					for (String filterString : FILTER_STRINGS) {
						if (key.contains(filterString)) {
							// 標準の外部ストレージのパスは除外する
							if (!EXTERNAL_PATH.equals(value)) {
								if (checkAvailability(value)) {
									ret.add(keyvalue.Value);
								}
							}
							// Stopping after the first matching filter string keeps a key that
							// contains both strings from adding its value twice.
							break;
						}
					}
				}
			}
		}

		return ret;
	}

	private static boolean checkAvailability(String path) {
		boolean ret = false;
		File fd = new File(path);

		// 存在確認
		if (fd.exists()) {
			// 読み書きが可能なディレクトリかチェック
			if (fd.isDirectory() && fd.canRead() && fd.canWrite()) {
				ret = true;
			}
		}

		return ret;
	}

}
