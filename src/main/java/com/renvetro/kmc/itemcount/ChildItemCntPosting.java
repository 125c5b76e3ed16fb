/*
 * Tracks which child-count fetches are running and which TextViews are waiting for each one. A row
 * that appears while its count is loading joins the running fetch instead of starting another. A
 * fetch is identified by item ID plus query arguments, compared element by element. Each waiting
 * view is kept as a request together with the tag value it was bound to. startChildItemCnt records
 * a request and marks the fetch as running; postRequest only records a request; setChildItemCnt
 * writes the result into matching views, then drops their requests and the running mark.
 */
package com.renvetro.kmc.itemcount;

import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.ListBuilder;

import java.util.List;

// 同じ項目のChildItemCnt取得処理が重複して実行されないよう、要求と処理中の項目を管理する
public class ChildItemCntPosting {
	private static final String TAG = ChildItemCntPosting.class.getSimpleName();
	static class ChildItemCntProcessing {
		// 当該アイテムのID
		long itemId;
		// queryText
		String[] query;
	}
	static class ChildItemCntRequest {
		// 当該アイテムのID
		long itemId;
		String[] query;
		// ChildItemCnt付加対象のView
		TextView view;
		// 現在のviewに対応したアイテムのID
		long tag;
	}

	// 登録リスト
	private static List<ChildItemCntRequest> _postingList = ListBuilder.createList();
	// 処理中のアイテム
	private static List<ChildItemCntProcessing> _processingItems = ListBuilder.createList();

	public static void clear(){
		_postingList.clear();
		_processingItems.clear();
	}

	// 処理中
	public static boolean isProcessing(long itemId, String[] query) {
		boolean ret = false;
		// Linear scan; a fetch counts as running when both the item ID and every query argument
		// match.
		for (ChildItemCntProcessing pros : _processingItems) {
			if (pros.itemId == itemId && isEqual(pros.query, query)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * はChildItemCnt要求を追加します。（戻り値なし）
	 * @param itemId リストのアイテムID
	 * @param tag はtarget Viewのtagに設定するアイテムIDです。
	 * @param view はChildItemCnt付加対象のViewです。
	 */
	public static void postRequest(long itemId, long tag, String[] query, TextView view) {
		ChildItemCntRequest itm = new ChildItemCntRequest();
		itm.itemId = itemId;
		itm.tag = tag;
		itm.query = query;
		itm.view = view;
		_postingList.add(itm);
	}
	/**
	 * はChildItemCnt取得処理を開始します。（戻り値なし）
	 * @param itemId リストのアイテムID
	 * @param tag はtarget Viewのtagに設定するアイテムIDです。
	 */
	public static void startChildItemCnt(long itemId, long tag, String[] query, TextView view) {
		// The request is added before the running check, so this view is updated by whichever
		// fetch finishes. The early return below only avoids adding a second running mark.
		postRequest(itemId, tag, query, view);
		if (isProcessing(itemId, query)) {
			// 同じ項目の取得処理が実行中。
			AppLog.d(TAG, String.format("This item id (%d) already registered!", itemId));
			return;
		} else {
			// 登録
			ChildItemCntProcessing processing = new ChildItemCntProcessing();
			processing.itemId = itemId;
			processing.query = query;
			_processingItems.add(processing);
		}
	}

	/**
	 * はChildItemCntを設定します。（戻り値なし）
	 * @param itemId リストのアイテムID
	 * @param numChildren ChildItemCnt
	 */
	public static void setChildItemCnt(long itemId, String[] query, long numChildren) {
		List<ChildItemCntRequest> deletes = ListBuilder.createList();
		for (ChildItemCntRequest itm : _postingList) {
			if (itm.itemId == itemId && isEqual(itm.query, query)) {
				// target Viewを更新する
				TextView targetView = itm.view;
				//アイテムIDが一致する場合のみ
				if (itm.tag == (Long)(targetView.getTag(R.string.tag_key_childitemcnt_id))) {
					targetView.setText(String.valueOf(numChildren));
				}
				// Matching requests are dropped even when the view was rebound, so each request is
				// served at most once.
				deletes.add(itm);
			}
		}
		_postingList.removeAll(deletes);
		// Clears the running mark so the next lookup for this item and query can start a new
		// fetch.
		removeProcessing(itemId, query);
	}

	/**
	 * Null-safe element-wise comparison. Two null arrays are equal, and a null array never equals
	 * a non-null one. A null element matches only null. Example: {"a", null} vs {"a", null} gives
	 * true, and {"a"} vs {"a", "b"} gives false on length.
	 */
	private static boolean isEqual(String[] array1, String[] array2) {
		boolean ret = true;
		if (array1 == null && array2 == null) {
			// ok;
		} else if (array1 == null || array2 == null) {
			ret = false;
		} else if (array1.length != array2.length) {
			ret = false;
		} else {
			int len = array1.length;
			for (int i = 0; i < len; i++) {
				String item1;
				item1 = array1[i];
				String item2;
				item2 = array2[i];
				if (item1 == null && item2 == null) {
					// ok;
				} else if (item1 == null || item2 == null) {
					ret = false;
					break;
				} else if (!item1.equals(item2)) {
					ret = false;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Removes every matching mark, so duplicate entries for the same item and query all go at
	 * once.
	 */
	private static void removeProcessing(long itemId, String[] query) {
		List<ChildItemCntProcessing> deletes = ListBuilder.createList();
		for (ChildItemCntProcessing itm : _processingItems) {
			if (itm.itemId == itemId && isEqual(itm.query, query)) {
				deletes.add(itm);
			}
		}
		_processingItems.removeAll(deletes);
	}
}
