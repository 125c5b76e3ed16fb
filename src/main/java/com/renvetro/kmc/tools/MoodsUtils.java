/*
 * Maps numeric mood IDs to string and drawable resources and groups detailed moods into four
 * summary categories. Detailed-mood tables are indexed by ID plus one, so ID -1 sits at slot 0,
 * while summary tables are indexed by the ID itself. Each lookup returns an unknown or
 * unidentified resource when the index is past the table's end, and separate icon tables serve the
 * ForMhl methods.
 */
package com.renvetro.kmc.tools;

import android.content.Context;

import com.renvetro.kmc.R;

public class MoodsUtils {

	/**
	 * Fifteen entries for IDs -1 to 13, read at index moodId + 1.
	 */
	private static final int[] _detailMoodsNameTable = {
		R.string.mood_unclassifiable, // -1
		R.string.mood_not_processed, // 0
		R.string.mood_detailed, // 1
		R.string.mood_simple,
		R.string.mood_smooth,
		R.string.mood_easy,
		R.string.mood_dynamic,
		R.string.mood_rockin,
		R.string.mood_vivid,
		R.string.mood_cool,
		R.string.mood_urban,
		R.string.mood_trance,
		R.string.mood_active,
		R.string.mood_powerful,
		R.string.mood_core // 13
	};

	private static final int[] _summaryMoodsNameTable = {
		R.string.mood_acoustic, // 0
		R.string.mood_standard,
		R.string.mood_stylistic,
		R.string.mood_high_energy // 3
	};

	/**
	 * Covers the same fifteen IDs as the name table; IDs -1 and 0 share one icon.
	 */
	private static final int[] _detailMoodIcons = {
		R.drawable.icon_mood_unidentified, // -1
		R.drawable.icon_mood_unidentified, // 0
		R.drawable.icon_mood_silent, // 1
		R.drawable.icon_mood_simple, // 2
		R.drawable.icon_mood_gentle, // 3
		R.drawable.icon_mood_relax, // 4
		R.drawable.icon_mood_dynamic, // 5
		R.drawable.icon_mood_orthodox, // 6
		R.drawable.icon_mood_vivid, // 7
		R.drawable.icon_mood_cool, // 8
		R.drawable.icon_mood_urban, // 9
		R.drawable.icon_mood_sync, // 10
		R.drawable.icon_mood_active, // 11
		R.drawable.icon_mood_powerful, // 12
		R.drawable.icon_mood_crazy // 13
	};
	
	private static final int[] _categoryIcons = {
		R.drawable.icon_mood_soft, // 0
		R.drawable.icon_mood_standard, // 1
		R.drawable.icon_mood_stylish, // 2
		R.drawable.icon_mood_aggressive, // 3
	};

	/**
	 * Same four-slot layout as _categoryIcons, read by getCategoryMoodsIconForMhl.
	 */
	private static final int[] CATEGORY_ICON_FOR_MHL = {
		R.drawable.mhl_icon_mood_soft, // 0
		R.drawable.mhl_icon_mood_std, // 1
		R.drawable.mhl_icon_mood_stylish, // 2
		R.drawable.mhl_icon_mood_agr, // 3
	};

	/**
	 * Same layout as _detailMoodIcons, read by getMoodsIconForMhl at detailId + 1.
	 */
	private static final int[] DETAIL_ICON_FOR_MHL = {
		R.drawable.mhl_icon_mood_unidentfied, // -1
		R.drawable.mhl_icon_mood_unidentfied, // 0
		R.drawable.mhl_icon_mood_silent, // 1
		R.drawable.mhl_icon_mood_smp, // 2
		R.drawable.mhl_icon_mood_gtl, // 3
		R.drawable.mhl_icon_mood_relax, // 4
		R.drawable.mhl_icon_mood_dynm, // 5
		R.drawable.mhl_icon_mood_orth, // 6
		R.drawable.mhl_icon_mood_vvd, // 7
		R.drawable.mhl_icon_mood_cool, // 8
		R.drawable.mhl_icon_mood_urban, // 9
		R.drawable.mhl_icon_mood_sync, // 10
		R.drawable.mhl_icon_mood_act, // 11
		R.drawable.mhl_icon_mood_pwf, // 12
		R.drawable.mhl_icon_mood_crz // 13
	};

	public static final int DETAIL_ID_UNCLASSIFIED = -1;
	/**
	 * At 100 this ID lies past every detail table, so the lookups return their unknown or
	 * unidentified resource and getSummaryMoodId returns SUMMARY_ID_UNKNOWN.
	 */
	public static final int DETAIL_ID_NOT_ANALYZED = 100;
	public static final int DETAIL_ID_DETAILED = 1;
	public static final int DETAIL_ID_SIMPLE = 2;
	public static final int DETAIL_ID_SMOOTH = 3;
	public static final int DETAIL_ID_EASY = 4;
	public static final int DETAIL_ID_DYNAMIC = 5;
	public static final int DETAIL_ID_ROCKIN = 6;
	public static final int DETAIL_ID_VIVID = 7;
	public static final int DETAIL_ID_COOL = 8;
	public static final int DETAIL_ID_URBAN = 9;
	public static final int DETAIL_ID_TRANCE = 10;
	public static final int DETAIL_ID_ACTIVE = 11;
	public static final int DETAIL_ID_POWERFUL = 12;
	public static final int DETAIL_ID_CORE = 13;
	/**
	 * 0 maps to table slot 1, which holds mood_not_processed in the name table.
	 */
	public static final int DETAIL_ID_UNKNWON = 0;

	public static final int SUMMARY_ID_ACOUSTIC = 0;
	public static final int SUMMARY_ID_STANDARD = 1;
	public static final int SUMMARY_ID_STYLISTIC = 2;
	public static final int SUMMARY_ID_HIGH_ENERGY = 3;
	/**
	 * Lies past the end of the four-entry summary tables, so their lookups return the unknown
	 * resource for it.
	 */
	public static final int SUMMARY_ID_UNKNOWN = 100;

	/**
	 * ムードのIDから、ムードの名前を取得する。
	 *
	 * @param moodId ムードのID。DETAIL_ID_で始まるものを指定する
	 * @return ムードの名前。IDがサポートされていない場合は、「不明」を示す文字列。
	 */
	public static String getMoodName(Context context, int moodId) {
		// The +1 shift lets -1 use slot 0. For example, DETAIL_ID_COOL 8 reads slot 9, mood_cool,
		// while 100 gives 101, which is at least 15, so mood_unknown is returned.
		if (moodId + 1 >= _detailMoodsNameTable.length) {
			return context.getString(R.string.mood_unknown);
		} else {
			return context.getString(_detailMoodsNameTable[moodId + 1]);
		}
	}

	public static String getSummaryMoodName(Context context, int categoryId) {
		// Indexed directly: SUMMARY_ID_STYLISTIC 2 reads mood_stylistic, while 100 falls back to
		// mood_unknown.
		if (categoryId >= _summaryMoodsNameTable.length) {
			return context.getString(R.string.mood_unknown);
		} else {
			return context.getString(_summaryMoodsNameTable[categoryId]);
		}
	}

	/**
	 * ムードのIDから、ムードのアイコンを取得する。
	 *
	 * @param moodId ムードのID。DETAIL_ID_で始まるものを指定する
	 * @return ムードのアイコン。IDがサポートされていない場合は、「不明」を示すアイコン。
	 */
	public static int getMoodsIcon(int moodId) {
		// Out-of-range IDs, including DETAIL_ID_NOT_ANALYZED, get the unidentified icon, the same
		// one stored for -1 and 0.
		if (moodId + 1 >= _detailMoodIcons.length) {
			return R.drawable.icon_mood_unidentified;
		} else {
			return _detailMoodIcons[moodId + 1];
		}
	}

	/**
	 * カテゴリのIDから、カテゴリのアイコンを取得する。
	 *
	 * @param categoryId カテゴリのID。SUMMARY_ID_で始まるものを指定する
	 * @return カテゴリのアイコン。IDがサポートされていない場合は、「不明」を示すアイコン。
	 */
	public static int getCategoryMoodsIcon(int categoryId) {
		if (categoryId >= _categoryIcons.length) {
			return R.drawable.icon_mood_unidentified;
		} else {
			return _categoryIcons[categoryId];
		}
	}

	/**
	 * Detail IDs 1-4 map to acoustic, 5-7 to standard, 8-10 to stylistic and 11-13 to high energy;
	 * -1, 0, 100 and any other value keep SUMMARY_ID_UNKNOWN.
	 */
	public static int getSummaryMoodId(final int detailMoodsId) {
		int summaryId = SUMMARY_ID_UNKNOWN;
		switch (detailMoodsId) {
			case DETAIL_ID_DETAILED:
			case DETAIL_ID_SIMPLE:
			case DETAIL_ID_SMOOTH:
			case DETAIL_ID_EASY:
				summaryId = SUMMARY_ID_ACOUSTIC;
				break;

			case DETAIL_ID_DYNAMIC:
			case DETAIL_ID_ROCKIN:
			case DETAIL_ID_VIVID:
				summaryId = SUMMARY_ID_STANDARD;
				break;

			case DETAIL_ID_COOL:
			case DETAIL_ID_URBAN:
			case DETAIL_ID_TRANCE:
				summaryId = SUMMARY_ID_STYLISTIC;
				break;

			case DETAIL_ID_ACTIVE:
			case DETAIL_ID_POWERFUL:
			case DETAIL_ID_CORE:
				summaryId = SUMMARY_ID_HIGH_ENERGY;
				break;
		}
		return summaryId;
	}

	public static int getCategoryMoodsIconForMhl(int categoryId) {
		if (categoryId >= CATEGORY_ICON_FOR_MHL.length) {
			return R.drawable.mhl_icon_mood_unidentfied;
		} else {
			return CATEGORY_ICON_FOR_MHL[categoryId];
		}
	}

	public static int getMoodsIconForMhl(int detailId) {
		// Uses the same +1 shift as getMoodsIcon, e.g. 5 reads slot 6, mhl_icon_mood_dynm.
		if (detailId + 1 >= DETAIL_ICON_FOR_MHL.length) {
			return R.drawable.mhl_icon_mood_unidentfied;
		} else {
			return DETAIL_ICON_FOR_MHL[detailId + 1];
		}
	}
}
