/*
 * Parses the installed package's version name into a shared four-slot integer array and formats it
 * as dotted strings, in full or cut to the first three parts for display; init must run first, and
 * until then every slot stays zero.
 */
package com.renvetro.kmc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersion {

	private final static int[] _appVersion = { 0, 0, 0, 0 };
	private final static int DISPLAY_VERSION_NUM = 3;

	public static void init(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo( context.getPackageName(), 0);
			String[] version = info.versionName.split("\\.");
			
			for (int i = 0; i < version.length; i++) {
				try {
					// A part that is not a number leaves its slot unchanged, so "1.3.beta" yields
					// 1.3.0.0.
					int ver = Integer.valueOf(version[i]);
					_appVersion[i] = ver;
				} catch (NumberFormatException e) {
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	public static int[] getVersion() {

		return _appVersion;
	}
	
	public static String getVersionString() {
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < _appVersion.length; i++) {
			sb.append(String.valueOf(_appVersion[i]));
			if (i < (_appVersion.length - 1)) {
				sb.append(".");
			}
		}
		
		return sb.toString();
	}
	
	public static String getDispVersionString() {
		
		String dispStr = "";
		// The array always has four slots, so this takes the else branch: {1,3,94,0} gives
		// "1.3.94".
		if (_appVersion.length <= DISPLAY_VERSION_NUM) {
			dispStr = getVersionString();
		} else {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < DISPLAY_VERSION_NUM; i++) {
				sb.append(String.valueOf(_appVersion[i]));
				if (i < (DISPLAY_VERSION_NUM - 1)) {
					sb.append(".");
				}
			}
			dispStr = sb.toString();
		}
		
		return dispStr;
	}
}
