package com.renvetro.kmc.activities.tools;

/**
 * MHL再生状態の変更を検知したときの通知対象.
 */
public interface IRunningStateDetectable {

    /**
     * MHLの再生状態変化時の通知.<br>
     * @param running true:再生中/false:停止中
     */
    public void onRunningStateChanged(boolean running);

}
