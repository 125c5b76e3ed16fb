/*
 * Adds an analyze-song entry to a context menu when the song analyzer can be offered, and starts
 * the SongAnalyzer service for that song when the entry is tapped.
 */
package com.renvetro.kmc.tools;

import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.analyzer.SongAnalyzer;

/**
 * 楽曲分析ユーティリティ
 */
public class SongAnalyzerUtils {

	/**
	 * SongAnalyzerContextMenuの生成
	 * 
	 * @param context
	 * @param menu
	 * @param songId
	 * @param menuIndex
	 * @return
	 */
	public static int makeContextMenu(final Context context, ContextMenu menu, final long songId, int menuIndex) {
		// Returns the next free menu id so callers can chain further items: menuIndex+1 when the
		// item was added with id menuIndex, otherwise menuIndex unchanged. For example, 5 in gives
		// 6 out when the entry is enabled.
		if(isValidateSongAnalyzerContextMenu(context)) {
			menu.add(Menu.NONE, menuIndex, Menu.NONE, context.getString(R.string.context_menu_analyze_song)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(context, SongAnalyzer.class);
					// The service reads the option and the song id from these extras to analyze
					// this one song.
					intent.putExtra("ANALYZE_OPTION", SongAnalyzer.START_OPT_ANALYZE_ONE);
					intent.putExtra("ANALYZE_SONGID_PARAM", songId);
					context.startService(intent);
					return true;
				}
			});
			menuIndex++;
		}
		return menuIndex;
	}

	/**
	 * SongAnalyzerContextMenuが有効か否かを判定する
	 */
 	public static boolean isValidateSongAnalyzerContextMenu(Context context) {
		// The entry is enabled only when the analyzer reports it is available and the
		// background-analyzing preference is off.
		boolean available = SongAnalyzer.isAvailable();
		if(available) {
			boolean flag = PreferenceUtilities.getBackgroundAnalyzing(context);
			if(!flag) {
				return true;
			}
		}
		
 		return false;
	}

}
