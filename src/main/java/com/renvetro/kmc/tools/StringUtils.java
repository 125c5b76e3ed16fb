/*
 * Collects small string helpers: time code formatting, locale-dependent upper-casing of byte
 * strings, null-to-empty conversion, an ASCII-letter test and truncation of text for display while
 * driving. upperAlphabets picks a table of lead-byte ranges from the default locale and passes it
 * to upperAlphabetPrimitive. That method copies each two-byte character unchanged and upper-cases
 * single bytes.
 */
package com.renvetro.kmc.tools;

import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 文字列処理用のユーティリティクラス
 */
public class StringUtils {

	/**
	 * A separator usable as a regular expression, e.g. in String.split, to cut paths into their
	 * components.
	 */
	public static final String FILE_SEPERATOR_FOR_REGS;

	static {
		// Windowsのみ特殊処理。File.separator は "\" になり正規表現で "\" は特殊文字(escape char)に
		// なるので正規表現ではdivideできない。
		if ('\\' == java.io.File.separatorChar) {
			// The literal holds two backslash characters, the regex form that matches a single
			// backslash.
			FILE_SEPERATOR_FOR_REGS = "\\\\";
		} else {
			FILE_SEPERATOR_FOR_REGS = File.separator;
		}
	}
	
	/**
	 * 時間文字列を生成、「現在の時間 / 最大の時間」の形式
	 * @param currentPosition 現在の時間
	 * @param duration 最大の時間
	 * @return
	 */
	public static String formatTimeCode(long currentPosition, long duration) {
		String current = formatTimeCode(currentPosition);
		String max = formatTimeCode(duration);
		return current + " / " + max;
	}


	/**
	 * 時間文字列を生成、ミリ秒を秒に変換してフォーマット
	 * @param milliSeconds ミリ秒単位の値
	 * @return フォーマット済み文字列
	 */
	public static String formatTimeCode(long milliSeconds) {
		String ret = null;
		// Any fraction of a second is dropped. For example, 3725000 ms gives 3725 s, 1 hour, rest
		// 3600, minutes 125/60 = 2 and seconds 3725-3720 = 5, so "1:02:05"; 65000 ms gives "1:05"
		// with no hour field.
		long seconds = milliSeconds / 1000;
		long rest = 0;
		long hours = seconds / (60*60);
		rest = hours * 60 * 60;
		long minutes = (seconds - rest) / 60;
		rest = rest + minutes * 60;
		seconds = seconds - rest;
		if (hours > 0) {
			ret = String.format("%d:%02d:%02d", hours, minutes, seconds);
		} else {
			ret = String.format("%d:%02d", minutes, seconds);
		}
		return ret;
	}

	/**
	 * アルファベットを大文字に変換する。
	 * 
	 * @param array
	 * @return
	 */
	public static byte[] upperAlphabets(byte[] array) {
		byte[] dest = null;
		
		// Only an exact locale match selects a table, e.g. ja_JP; a default of plain ja with no
		// country falls through to the default path.
		Locale locale = Locale.getDefault();
		// 日本語のアルゴリズムを適用
		if(Locale.JAPAN.equals(locale)) {
			dest = upperAlphabetsJapan(array);
		}
		// 韓国語のアルゴリズムを適用
		else if(Locale.KOREA.equals(locale)) {
			dest = upperAlphabetsKorea(array);
		}
		// 中国のアルゴリズムを適用
		else if(Locale.SIMPLIFIED_CHINESE.equals(locale) 
				|| Locale.TRADITIONAL_CHINESE.equals(locale)) {
			dest = upperAlphabetsChina(array, locale);
		} else {
			// その他のアルゴリズムを適用
			dest = upperAlphabetsOther(array);
		}
		
		return dest;
	}

	/**
	 * 日本語に合わせて大文字アルファベット変換
	 * 
	 * @param array
	 * @return
	 */
	private static byte[] upperAlphabetsJapan(byte[] array) {
		// 2バイト文字の1バイト目の範囲を指定する
		List<Pair<Byte, Byte>> rangeMulti = new ArrayList<Pair<Byte, Byte>>();
        rangeMulti.add(new Pair<Byte, Byte>((byte) 0x81, (byte) 0x84));
        rangeMulti.add(new Pair<Byte, Byte>((byte) 0x87, (byte) 0x9F));
        rangeMulti.add(new Pair<Byte, Byte>((byte) 0xE0, (byte) 0xEA));
        rangeMulti.add(new Pair<Byte, Byte>((byte) 0xED, (byte) 0xEE));
        rangeMulti.add(new Pair<Byte, Byte>((byte) 0xFA, (byte) 0xFC));
		
		return upperAlphabetPrimitive(array, rangeMulti);
	}

	/**
	 * 大文字アルファベット変換の実装
	 * 
	 * @param array 文字列
	 * @param rangeMulti 複数の対応範囲(始終点)
	 * @return 新しい文字配列
	 */
	private static byte[] upperAlphabetPrimitive(byte[] array, List<Pair<Byte, Byte>> rangeMulti) {
		// The output has the same length as the input, and array must be non-null.
		byte[] dest = new byte[array.length];
		
		for(int i = 0; i < dest.length; i++) {
			byte tmp = array[i];
			boolean isTarget = false;
			
			if(null != rangeMulti) {
				for(Pair<Byte, Byte> pair : rangeMulti) {
					// Byte comparisons are signed, so every range here lies at 0x80 or above with
					// both ends negative; since each start is below its end, the order still
					// holds.
					if(pair.first <= tmp && tmp <= pair.second) {
						isTarget = true;
						break;
					}
				}
			}
			
			// A byte inside a range is a lead byte, so it and the byte after it are copied
			// unchanged and the loop skips past both. This keeps a trailing byte from being
			// upper-cased, and a lead byte at the very end is copied alone.
			if(isTarget) {
				dest[i] = array[i];
				i++;
				if(i >= dest.length) {
					break;
				}
				dest[i] = array[i];
			} else {
				// Bytes outside every range, and every byte when rangeMulti is null, go through
				// single-byte upper-casing.
				dest[i] = uppperAlphabet(array[i]);
			}
		}
		
		return dest;
	}

	/**
	 * 大文字アルファベット変換
	 * 
	 * @param tmp
	 * @return
	 */
	private static byte uppperAlphabet(byte tmp) {
		byte ret = tmp;
		
		// The byte widens to a signed int, so values 0x80 and above are negative and stay
		// unchanged; e.g. 'a' 0x61 becomes 'A' 0x41.
		if(Character.isLetter(tmp)) {
			if(Character.isLowerCase(tmp)) {
				ret = (byte) Character.toUpperCase(tmp);
			}
		}
		
		return ret;
	}

	/**
	 * 韓国語に合わせて大文字アルファベット変換
	 * 
	 * @param array
	 * @return
	 */
	private static byte[] upperAlphabetsKorea(byte[] array) {
		List<Pair<Byte, Byte>> rangeMulti = new ArrayList<Pair<Byte, Byte>>();
        rangeMulti.add(new Pair<Byte, Byte>((byte) 0x81, (byte) 0xC8));
        rangeMulti.add(new Pair<Byte, Byte>((byte) 0xCA, (byte) 0xFD));
		
		return upperAlphabetPrimitive(array, rangeMulti);
	}

	/**
	 * 中国語に合わせて大文字アルファベット変換
	 * 
	 * @param array
	 * @return
	 */
	private static byte[] upperAlphabetsChina(byte[] array, Locale locale) {
		List<Pair<Byte, Byte>> rangeMulti = new ArrayList<Pair<Byte, Byte>>();
		
		if(Locale.SIMPLIFIED_CHINESE.equals(locale)) {
			// 中国語
			rangeMulti.add(new Pair<Byte, Byte>((byte) 0x81, (byte) 0xFE));
		} else if(Locale.TRADITIONAL_CHINESE.equals(locale)) {
			// 中国語（繁体字）
			rangeMulti.add(new Pair<Byte, Byte>((byte) 0xA1, (byte) 0xC6));
			rangeMulti.add(new Pair<Byte, Byte>((byte) 0xC9, (byte) 0xF9));
		}
		
		return upperAlphabetPrimitive(array, rangeMulti);
	}
	
	/**
	 * デフォルトの方法で大文字アルファベット変換
	 * 
	 * @param array
	 * @return
	 */
	private static byte[] upperAlphabetsOther(byte[] array) {
		// With a null table, each byte is upper-cased on its own.
		return upperAlphabetPrimitive(array, null);
	}
	
	/**
	 * String型のゼロ値はnull, それに対して空文字をゼロ値とする変換
	 * 
	 * @param src
	 * @return
	 */
	public static String translateNotNull(String src) {
		return (src == null ? "" : src);
	}

	/**
	 * 判定文字列がアルファベットかを判定する
	 * 
	 * @param title
	 * @return
	 */
	public static boolean isAlphabet(String title) {
		if(TextUtils.isEmpty(title)) {
			return false;
		}
		
		// The whole string must be ASCII letters, e.g. "Abc" is true, while "Ab1" or a string with
		// accented letters is false.
		return title.matches("[A-Za-z]+");
	}

	/**
	 * 走行中の表示可能な文字列へ変換
	 * 
	 * @param text
	 * @return
	 */
	public static String translateTextWhenRunning(String text) {
		if (!TextUtils.isEmpty(text)) {
			int length = text.length();
			// Keeps only the first 31 characters, e.g. a 40-character title becomes its first 31;
			// null, empty or shorter text is returned as is.
			if(length > MHL_MAX_TEXT_LENGTH_WHEN_RUNNING) {
				StringBuilder builder = new StringBuilder();
				for(int i = 0; i < MHL_MAX_TEXT_LENGTH_WHEN_RUNNING; i++) {
					char currentChar = text.charAt(i);
					builder.append(currentChar);
				}
				text = builder.toString();
			}
		}
		return text;
	}

	/**
	 * MHLへの表示可能な文字数
	 * （走行中にMHLへテキストを送信する場合に必要）
	 */
	private final static int MHL_MAX_TEXT_LENGTH_WHEN_RUNNING = 31;

	
}
