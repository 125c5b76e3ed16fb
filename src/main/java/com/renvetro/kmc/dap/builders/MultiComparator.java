package com.renvetro.kmc.dap.builders;

import java.util.Comparator;
import java.util.List;

/**
 * Chains comparators in priority order, so later ones only break ties left by earlier ones.
 */
public class MultiComparator<T> implements Comparator<T> {

	/*** 優先順に並べたComparatorのリスト。 */
	private List<Comparator<T>> _comparators = null;

	/***
	 * 複数のComparatorを順に適用する本クラスのインスタンスを生成する。
	 * @param comparators 優先順に並べたComparatorのリスト。
	 */
	public MultiComparator(List<Comparator<T>> comparators) {
		// The list is kept by reference. Changing it later changes the ordering, and a null list
		// fails on the first compare.
		_comparators = comparators;
	}

	/**
	 * 管理下のComparatorをリストの順に適用して比較する。
	 * 2つ目以降のComparatorは前の評価が一致した場合に限り実行される。
	 * @param o1　比較対象のデータ
	 * @param o2　比較対象のデータ
	 * @return　最初に0以外を返したComparatorの結果。全て0の場合は0。
	 */
	@Override
	public int compare(T o1, T o2) {
		// With an empty list, every pair compares as equal.
		for (Comparator<T> comparetor : _comparators) {
			int result = comparetor.compare(o1, o2);
			if (0 != result) {
				return result;
			}
		}
		return 0;
	}
}
