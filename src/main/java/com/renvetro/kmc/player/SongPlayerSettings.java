/*
 * Stores the player's repeat mode, shuffle mode, shuffle time and highlight mode in the default
 * shared preferences, and tells observers when one changes. getInstance creates one shared
 * instance on its first call and keeps that first context for later key lookups. The getters read
 * straight from the preferences with fixed defaults. The setters commit synchronously, and all
 * except setShuffleTime notify observers with the REPEAT, SHUFFLE or SABI key, but only when the
 * commit succeeded.
 */
package com.renvetro.kmc.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renvetro.kmc.R;

import java.util.Observable;

public class SongPlayerSettings extends Observable {
	public static final int REPEAT_NONE = 0;
	public static final int REPEAT_ONE_TRACK = 1;
	public static final int REPEAT_TRACK_LIST = 2;
	
	/**
	 * Passed to notifyObservers so that observers can tell which setting changed.
	 */
	public static final String REPEAT = "REPEAT";
	public static final String SHUFFLE = "SHUFFLE";
	public static final String SABI = "SABI";

	private static SongPlayerSettings _instance = null;
	private final Context _context;
	private SharedPreferences _prefs = null;

	/**
	 * Later calls ignore their context and return the first instance.
	 */
	public static SongPlayerSettings getInstance( final Context context ){
		if( _instance == null )
		{
			_instance = new SongPlayerSettings( context ); 
		}
		return _instance;
	}
	
	private SongPlayerSettings( final Context context ){
		_context = context;
		_prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	
	public int getRepeatMode(){
		// Repeat defaults to the whole list when unset. Shuffle and highlight mode default to off,
		// and the shuffle time defaults to 0.
		return _prefs.getInt(_context.getString(R.string.prefs_player_repeat_key), REPEAT_TRACK_LIST);
	}
	public boolean getShuffleMode(){
		return _prefs.getBoolean(_context.getString(R.string.prefs_player_shuffle_key), false);
	}
	public long getShuffleTime(){
		return _prefs.getLong(_context.getString(R.string.prefs_player_shuffle_time_key), 0);
	}
	public boolean getSabiMode(){
		return _prefs.getBoolean(_context.getString(R.string.prefs_player_sabi_key), false);
	}
	public void setRepeatMode(int repeatMode){
		//プレファレンス更新
		SharedPreferences.Editor prefedit = _prefs.edit();
		prefedit.putInt(_context.getString(R.string.prefs_player_repeat_key), repeatMode);
		// commit() writes synchronously and returns false on failure, so observers hear of the
		// change only on success. setChanged must come first, or notifyObservers does nothing.
		boolean isSucceeded = prefedit.commit();
		if( isSucceeded ){
			this.setChanged();
			this.notifyObservers(REPEAT);
		}
	}
	public void setShuffleMode( boolean shuffleMode ){
		//プレファレンス更新
		SharedPreferences.Editor prefedit = _prefs.edit();
		prefedit.putBoolean(_context.getString(R.string.prefs_player_shuffle_key), shuffleMode);
		boolean isSucceeded = prefedit.commit();
		if( isSucceeded ){
			this.setChanged();
			this.notifyObservers(SHUFFLE);
		}		
	}
	public void setShuffleTime( long shuffleTime ){
		// 再生順は設定と通知の対象ではない
		SharedPreferences.Editor prefedit = _prefs.edit();
		prefedit.putLong(_context.getString(R.string.prefs_player_shuffle_time_key), shuffleTime);
		// The commit result is ignored, and no observer is notified.
		prefedit.commit();
	}
	public void setSabiMode(boolean sabiMode){
		//プレファレンス更新
		SharedPreferences.Editor prefedit = _prefs.edit();
		prefedit.putBoolean(_context.getString(R.string.prefs_player_sabi_key), sabiMode);
		boolean isSucceeded = prefedit.commit();
		if( isSucceeded ){
			this.setChanged();
			this.notifyObservers(SABI);
		}
	}
}
