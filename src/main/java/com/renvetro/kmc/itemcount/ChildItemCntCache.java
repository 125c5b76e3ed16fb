/*
 * Keeps a process-wide map from the item ID stored in a view's tag to that item's child count. A
 * null count can be stored, but getChildItemCnt returns null both for that and for a missing key.
 * Every method locks on the class.
 */
package com.renvetro.kmc.itemcount;

import java.util.HashMap;

public class ChildItemCntCache {

	// Keyはtarget Viewのtagに設定したアイテムID, valueはnullも入れられるようLongにしている
	private static HashMap<Long, Long> _cache = new HashMap<Long, Long>();
	public static synchronized Long getChildItemCnt(long key) {
		Long ret = null;
		// Both an absent key and a stored null give null here, so callers treat both as "not known
		// yet".
		if (!_cache.containsKey(key)) {
			// do nothing
		} else {
			ret = _cache.get(key);
		}
		return ret;
	}
	// valueはnullのこともある
	public static synchronized void setChildItemCnt(long key, Long value) {
		_cache.put(key, value);
	}
	public static synchronized void clear() {
		_cache.clear();
	}
	
}
