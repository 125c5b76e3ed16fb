/*
 * Marks itself changed before each notify, so every notifyObservers(data) call reaches the
 * observers.
 */
package com.renvetro.kmc.tools;

import java.util.Observable;

public class ObservableWrapper extends Observable {
    @Override
    public void notifyObservers(Object data) {
        setChanged();
        super.notifyObservers(data);
    }
}
