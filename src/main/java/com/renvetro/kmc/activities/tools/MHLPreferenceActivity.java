/*
 * Gives preference screens the MHL-mode behavior of MHLActivity. onCreate builds a
 * MHLCommonActivity with this screen as host and listener, resume and pause are forwarded to it,
 * and the service interface and view update check pass through; the layout-size helpers are not
 * offered here.
 */
package com.renvetro.kmc.activities.tools;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.renvetro.kmc.mhl.IEventService;

/**
 * 共通処理を行う場所.
 * @see MHLActivity
 */
public abstract class MHLPreferenceActivity extends PreferenceActivity implements IRunningStateDetectable {

    private MHLCommonActivity _dispatcher = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _dispatcher = new MHLCommonActivity(this, this);
        _dispatcher.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        _dispatcher.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        _dispatcher.onPause();
    }

    /**
     * Null until the service connection completes.
     */
    protected IEventService getServiceIf() {
        return _dispatcher.getServiceIf();
    }
    

    /** 
     * UIに変更点があるかチェックするためのメソッド.
     */
    protected void updateView() {
        _dispatcher.updateView();
    }
}
