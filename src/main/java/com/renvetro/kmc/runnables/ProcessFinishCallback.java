/*
 * Receives a finished ItemList together with whether the process was canceled.
 */
package com.renvetro.kmc.runnables;

public interface ProcessFinishCallback {
	void finish(ItemList itemlist, boolean processCanceled);
}
