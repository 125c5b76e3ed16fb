/*
 * Gives preference screens the same storage-unmount watch as CommonActivity. onCommonResume
 * creates a CommonActivityDispatcher when needed and returns its onResume result, and
 * onCommonPause unregisters and discards it, so each resume starts with a new dispatcher.
 */
package com.renvetro.kmc.activities.tools;

import android.app.Activity;
import android.preference.PreferenceActivity;

/**
 * 共通処理を行う場所.
 */
public abstract class CommonPreferenceActivity extends PreferenceActivity {
    private CommonActivityDispatcher _dispatcher = null;
    
    /** 
     * アンマウント発生時に画面遷移を当アクティビティに依頼する。
     */
    protected abstract void moveToUnmountScreen();
    
    /**
     * lifecycleに則るが、onResume()はCommonActivity独自に管理する.
     * @return true:ストレージ使用可/false:ストレージ使用不可
     */
    protected boolean onCommonResume() {
        // Runs PreferenceActivity.onResume() here, so an onResume() override calls this instead of
        // super.onResume() to meet the lifecycle's super-call rule.
        super.onResume();
        if (_dispatcher == null) {
            _dispatcher = new CommonActivityDispatcher(new CommonActivityDispatcher.IPesudoActivity() {
                @Override
                public void moveToUnmountScreen() {
                    CommonPreferenceActivity.this.moveToUnmountScreen();
                }
                @Override
                public Activity getActivity() {
                    return CommonPreferenceActivity.this;
                }
            });
        }
        return _dispatcher.onResume();
    }
    
    /**
     * lifecycleに則るが、onPause()はCommonActivity独自に呼ぶ.
     */
    protected void onCommonPause() {
        super.onPause();
        if (_dispatcher != null) {
            _dispatcher.onPause();
            _dispatcher = null;
        }
    }
}
