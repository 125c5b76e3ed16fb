/*
 * Static factories that each return a new, mutable ArrayList: empty, copied from a given list or
 * collection, or an empty list of lists.
 */
package com.renvetro.kmc.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListBuilder<T> {
	public static <T> List<T> createList() {
		return new ArrayList<T>();
	}

	public static <T> List<T> createList(List<T> values) {
		return new ArrayList<T>(values);
	}

	public static <T> List<List<T>> createMultiList() {
		return new ArrayList<List<T>>();
	}

	public static <T> List<T> createList(Collection<T> values) {
		return new ArrayList<T>(values);
	}
}
