/*
 * Keeps a connection to the app's ISongPlayer service for the movie list fragments built on it.
 * Each onResume binds with BIND_AUTO_CREATE through an intent whose action is the ISongPlayer
 * class name, limited to this app's package, and onPause unbinds. The interface arrives later, in
 * onServiceConnected, so getPlayer returns null until then and after a disconnect, and subclasses
 * must check for null.
 */
package com.renvetro.kmc.video.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.renvetro.kmc.player.ISongPlayer;

public abstract class AbstractMoviesListFragment extends VideoListFragment {
    private ISongPlayer _serviceIF = null;
    private PlayerServiceConnector _serviceConnector = null;

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first so that a player from an earlier bind is not used before the new
        // connection reports in.
        _serviceIF = null;
        Context context = getActivity();
        if (context != null) {
            Intent intent = new Intent(ISongPlayer.class.getName()).setPackage(context.getPackageName());
            _serviceConnector = new PlayerServiceConnector();
            context.bindService(intent, _serviceConnector, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Context context = getActivity();
        if (context != null && _serviceConnector != null) {
            context.unbindService(_serviceConnector);
            _serviceConnector = null;
        }
    }

    protected ISongPlayer getPlayer() {
        return _serviceIF;
    }
    
    private class PlayerServiceConnector implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name,
                IBinder service) {
            _serviceIF = ISongPlayer.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _serviceIF = null;
        }

    }
}
