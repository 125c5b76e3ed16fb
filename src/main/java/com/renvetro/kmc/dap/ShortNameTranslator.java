/*
 * Converts a long file path under a storage mount into short-name folder and file strings, encoded
 * one byte per character in code page 437. When the native "shortname" library loads and a mount
 * test shows that short paths resolve, each path component is converted by the native
 * getShortName. Otherwise the converter falls back to ShortnameParser, which is only used when a
 * kenwood.dap/kmchelp.xml helper file exists on that drive. The static initialize(Context) should
 * run before any instance is created, because it decides which path is taken and stores a
 * successful test in preferences, keyed to the build fingerprint.
 */
package com.renvetro.kmc.dap;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.dap.shortname.ShortnameParser;
import com.renvetro.kmc.extpath.SDMountChecker;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.Cp437;
import com.renvetro.kmc.tools.ListBuilder;
import com.renvetro.kmc.tools.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class ShortNameTranslator {
	private static final String TAG = ShortNameTranslator.class.getSimpleName();
	private static final String KMC_HELP_FILE_PATH = "kenwood.dap/kmchelp.xml";
	private byte[] _folderName = null;
	private byte[] _fileName = null;
	/**
	 * Set to false by the static block when the native library fails to load; after that the
	 * native path is never used.
	 */
	private static boolean _isLibraryAvailable = true;
	/**
	 * Starts as true, so until initialize(Context) runs the native path is assumed to work.
	 */
	private static boolean _isVerifyAvailable = true;
	private static boolean _existHelperDatabase = false;

	/**
	 * This value also stands for "not checked yet" and for a stored result whose fingerprint no
	 * longer matches.
	 */
	private static final int STATUS_INVALID = 0;

	private static final int STATUS_AVAILABLE = 1;

	private static final int STATUS_UNAVAILABLE = 2;
	static {
		try {
			System.loadLibrary("shortname");
		} catch (UnsatisfiedLinkError linkerror) {
			AppLog.e(TAG, "<<<<<<<<<< loadLibrary failed >>>>>>>>>>\n" + linkerror);
			_isLibraryAvailable = false;
		}
	}

	/** テストファイルを作成し、ショートネームのパスでアクセスできるか確認する */
	private static int verifyMountOption() {
		// Returns AVAILABLE only when the short-name path built for a fresh test file actually
		// reaches that file; INVALID means the test could not run, for example because the file
		// already existed or an IO error occurred.
		int result = STATUS_INVALID;
		File testFile = null;
		try {
			String sdcardTestFilePath = Environment.getExternalStorageDirectory().toString() + "/kenwood.dap";
			checkAndCreateDirectory(sdcardTestFilePath);
			sdcardTestFilePath += File.separator + "1234567890.txt";
			testFile = new File(sdcardTestFilePath);
			if (testFile.createNewFile()) {
				ShortNameTranslator checker = new ShortNameTranslator(sdcardTestFilePath, Environment.getExternalStorageDirectory().getPath(), true);
				String tempShortFolderName = checker.getFolderName();
				String tempShortFileName = checker.getFileName();
				if (!tempShortFolderName.equals("") && !tempShortFileName.equals("")) {
					String fullFilePathWithShortName = Environment.getExternalStorageDirectory().toString();
					// The short folder name begins and ends with '/', so plain concatenation gives
					// a path of the form root + /FOLDER/ + FILE.
					fullFilePathWithShortName += tempShortFolderName;
					fullFilePathWithShortName += tempShortFileName;
					File verifyFile = new File(fullFilePathWithShortName);
					if (verifyFile.exists()) {
						result = STATUS_AVAILABLE;
					} else {
						result = STATUS_UNAVAILABLE;
					}
				} else {
					result = STATUS_UNAVAILABLE;
				}
			}
		} catch (UnsupportedEncodingException e) {
			result = STATUS_INVALID;
		} catch (IOException e) {
			result = STATUS_INVALID;
		} finally {
			if (testFile != null) {
				if (testFile.exists()) {
					testFile.delete();
				}
			}
		}
		return result;
	}

	private static void checkAndCreateDirectory(String path) throws IOException {
		// Each non-empty segment is appended to an absolute path and created in turn; for example,
		// "/" splits into no segments at all and throws an IOException, as does any segment whose
		// mkdir fails.
		String[] folders = path.split("/");
		String currentPath = "";
		if (folders.length > 0) {
			for (int i = 0; i < folders.length; ++i) {
				String folder = folders[i];
				if (!folder.equals("")) {
					currentPath += "/" + folder;
					File currentFolder = new File(currentPath);
					if (!currentFolder.exists()) {
						if (!currentFolder.mkdir()) {
							throw new IOException();
						}
					}
				}
			}
		} else {
			throw new IOException();
		}
	}

	public static void initialize(Context context) {
		// A stored result is trusted only when its fingerprint matches the current build. Only
		// AVAILABLE is ever persisted, so a failed test is repeated on every later call, and in
		// that case the helper-file search also runs.
		int status = getStatusVerification(context);
		if (status == STATUS_AVAILABLE) {
			_isVerifyAvailable = true;
		} else {
			if (verifyMountOption() == STATUS_AVAILABLE) {
				_isVerifyAvailable = true;
				setStatusVerification(context, STATUS_AVAILABLE);
			} else {
				_isVerifyAvailable = false;
				checkHelperDatabaseExistence(context);
			}
		}
	}

	private static int getStatusVerification(Context context) {
		int result = STATUS_INVALID;
		String fingerPrint = PreferenceUtilities.getOsFingerPrint(context);
		if (fingerPrint != null && !fingerPrint.equals("")) {
			// A changed build fingerprint discards the stored flag and forces the file test to run
			// again.
			if (Build.FINGERPRINT.equals(fingerPrint)) {
				result = PreferenceUtilities.getShortNameSupportedFlag(context);
			} else {
				result = STATUS_INVALID;
			}
		} else {
			result = STATUS_INVALID;
		}
		return result;
	}

	private static void setStatusVerification(Context context, int status) {
		// The flag is written only when the fingerprint was saved, so the two values cannot fall
		// out of step.
		boolean result = PreferenceUtilities.setOsFingerPrint(context, Build.FINGERPRINT);
		if (result) {
			PreferenceUtilities.setShortNameSupportedFlag(context, status);
		}
	}

	private static void checkHelperDatabaseExistence(Context context) {
		String[] kmcPaths = SDMountChecker.getAllStoragePaths(context, null);
		if (kmcPaths == null) {
			_existHelperDatabase = false;
		} else {
			// The search stops at the first storage path that holds the helper file; null entries
			// are skipped.
			for (String kmcPath : kmcPaths) {
				if (kmcPath != null) {
					File file = new File(kmcPath + File.separator + KMC_HELP_FILE_PATH);
					if (file.exists()) {
						_existHelperDatabase = true;
						return;
					}
				}
			}
			_existHelperDatabase = false;
		}
	}

	public static boolean isAvailable(Context context) {
		// When the native path is off, every call rescans all storage paths for the helper file.
		boolean result = _isVerifyAvailable && _isLibraryAvailable;
		if (!result) {
			checkHelperDatabaseExistence(context);
			result = _existHelperDatabase;
		}
		return result;
	}

	public static boolean isAvailableDrive(String mountPath) {
		if (mountPath != null) {
			// This is the per-drive form of the check: only this mount's helper file counts.
			boolean result = _isVerifyAvailable && _isLibraryAvailable;
			if (!result) {
				File file = new File(mountPath + File.separator + KMC_HELP_FILE_PATH);
				return file.exists();
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	public ShortNameTranslator(String longName, String mountPath) throws InterruptedException {
		// If neither path applies, or the parser returns null, both names stay null and the
		// getters return "".
		if (isAvailablePlatform()) {
			initialize(longName, mountPath);
		} else if (isAvailableDrive(mountPath)) {
			File longNameFile = new File(longName);
			ShortnameParser.Shortname shortname = ShortnameParser.getShortname(mountPath, longNameFile.getParent(), longNameFile.getName());
			if (shortname != null) {
				_folderName = shortname.Folder;
				_fileName = shortname.File;
			}
		}
	}

	/**
	 * Used only by verifyMountOption, which is deciding _isVerifyAvailable at that point, so only
	 * the library state is checked; the boolean parameter just gives this constructor a distinct
	 * signature.
	 */
	private ShortNameTranslator(String longName, String mountPath, boolean getShortNameSupportStatus) {
		if (_isLibraryAvailable) {
			initialize(longName, mountPath);
		}
	}

	public static boolean isAvailablePlatform() {
		return (_isVerifyAvailable && _isLibraryAvailable);
	}

	private void initialize(String longName, String mountPath) {
		String[] longNameBuffer = longName.split("\\/");
		String[] buffer = mountPath.split("\\/");
		String pathTargetDir = "";

		if (longNameBuffer.length == 0 || buffer.length == 0) {
			return;
		}

		// Leading components shared with mountPath are skipped. For example,
		// "/storage/sd/Music/a.mp3" against "/storage/sd" matches "storage" and "sd", so i ends at
		// 3 with pathTargetDir "/storage/sd".
		int i = 1;
		for (; i < buffer.length; i++) {
			if (!longNameBuffer[i].equals(buffer[i])) {
				break;
			}
			pathTargetDir += "/" + longNameBuffer[i];
		}

		List<byte[]> shortNameToken = ListBuilder.createList();
		byte[] tempShortName = null;
		byte[] temp = null;
		try {
			for (; i < longNameBuffer.length; i++) {

				// Each component is converted relative to the directory built so far, so "Music"
				// is looked up in /storage/sd and "a.mp3" in /storage/sd/Music.
				tempShortName = getShortName(pathTargetDir, longNameBuffer[i]);
				// The native bytes are read as UTF-8 and re-encoded as UTF-16BE, so that each
				// character becomes a two-byte pair that uni2cp437 maps to a single CP437 byte.
				byte[] tempUTF8 = new String(tempShortName, "UTF8").getBytes("UTF-16BE");
				temp = uni2cp437(tempUTF8);
				shortNameToken.add(temp);
				pathTargetDir += "/" + longNameBuffer[i];
			}
		} catch (UnsupportedEncodingException e) {
			AppLog.d(TAG, e.toString());
			// On an encoding or native IO failure, both names stay null.
			return;
		} catch (IOException e) {
			AppLog.d(TAG, e.toString());
			return;
		}

		if (shortNameToken.size() == 0) {
			return;
		}

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] spliter = null;
		try {
			spliter = new byte[] { 0x2F };
			// Every token except the last is a folder, written as "/A/B/" with a leading and a
			// trailing slash; the last token is the file name. Both are upper-cased.
			for (i = 0; i < shortNameToken.size() - 1; i++) {
				output.write(spliter);
				output.write(shortNameToken.get(i));
			}
			output.write(spliter);
			_folderName = StringUtils.upperAlphabets(output.toByteArray());
			_fileName = StringUtils.upperAlphabets(shortNameToken.get(shortNameToken.size() - 1));
		} catch (IOException e) {
		}

	}

	private byte[] uni2cp437(byte[] uniStr) {
		// Input is read in two-byte pairs, which even-length UTF-16BE input always provides; each
		// pair gives one output byte.
		byte[] returnVal = new byte[uniStr.length / 2];
		int j = 0;
		for (int i = 0; i < uniStr.length; i += 2, j++) {
			returnVal[j] = Cp437.lookup(uniStr[i], uniStr[i + 1]);
		}
		return returnVal;
	}

	public String getFolderName() {
		if (_folderName == null) {
			return "";
		} else {
			String result = "";
			try {
				// ISO8859-1 maps each byte to the character with the same value from 0 to 255, so
				// the CP437 bytes carry over one-to-one.
				result = new String(_folderName, "ISO8859-1");
			} catch (UnsupportedEncodingException e) {
			}
			return result;
		}
	}

	public String getFileName() {
		if (_fileName == null) {
			return "";
		} else {
			String result = "";
			try {
				result = new String(_fileName, "ISO8859-1");
			} catch (UnsupportedEncodingException e) {
			}
			return result;
		}
	}

	/**
	 * Provided by the "shortname" library loaded in the static block; its IOException is caught in
	 * initialize.
	 */
	private native byte[] getShortName(String pathTargetDir, String longName) throws IOException;
}
