/*
 * Gives activities a storage-unmount watch tied to resume and pause. onCommonResume builds a
 * CommonActivityDispatcher and returns whether storage is usable, onCommonPause tears it down, and
 * an unmount is reported through moveToUnmountScreen.
 */
package com.renvetro.kmc.activities.tools;

import android.app.Activity;

public abstract class CommonActivity extends Activity {
    private CommonActivityDispatcher _dispatcher = null;
    
    /**
     * Calls super.onResume() itself, so an onResume() override can call this in its place.
     */
    protected boolean onCommonResume() {
        super.onResume();
        if (_dispatcher == null) {
            _dispatcher = new CommonActivityDispatcher(new CommonActivityDispatcher.IPesudoActivity() {
                @Override
                public void moveToUnmountScreen() {
                    CommonActivity.this.moveToUnmountScreen();
                }
                @Override
                public Activity getActivity() {
                    return CommonActivity.this;
                }
            });
        }
        return _dispatcher.onResume();
    }
    
    protected void onCommonPause() {
        super.onPause();
        if (_dispatcher != null) {
            _dispatcher.onPause();
            _dispatcher = null;
        }
    }
    
    protected abstract void moveToUnmountScreen();
}
