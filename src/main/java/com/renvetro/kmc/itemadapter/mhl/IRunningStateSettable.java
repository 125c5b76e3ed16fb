/*
 * Lets a host push its running state into an adapter.
 */
package com.renvetro.kmc.itemadapter.mhl;

public interface IRunningStateSettable {
    public void setRunningState(boolean isRunning);
}
