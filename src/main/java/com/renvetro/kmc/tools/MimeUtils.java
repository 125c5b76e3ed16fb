/*
 * Looks up a MIME type from the text after the last dot of a path, using Android's MimeTypeMap.
 */
package com.renvetro.kmc.tools;

import android.webkit.MimeTypeMap;

/**
 * 拡張子からMIMEを取得します。
 */
public class MimeUtils {

	/**
	 * 対象のファイル名(フルパス)を設定し、MIMEを取得します。
	 * @param filePath 対象のファイル名
	 * @return 取得されたMIME
	 */
	public static String getMimeType(final String filePath) {
		String extension = getExtension(filePath);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	/**
	 * With no dot, the whole path is passed on as the extension; a null path stays null.
	 */
	private static String getExtension(final String filePath) {
		String extension = null;
		if (null != filePath) {
			extension = filePath;
			int point = filePath.lastIndexOf(".");
			if (-1 != point) {
				extension = filePath.substring(point + 1);
			}
		}
		return extension;
	}
}
