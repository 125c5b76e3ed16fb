/*
 * Starts playback of a song chosen from a list of song IDs. The overloads fill in defaults
 * (playlist ID -1, PlayingSongActivity, no clear-top, normal start) and all end in the
 * eight-argument play. That method either hands the list to SongPlayerService and opens a player
 * activity, or, when the user's player preference selects another app and clear-top is off, opens
 * the single file in an external viewer. The playMhl variants target MHLPlayControlActivity with
 * clear-top on, so they always use the embedded path.
 */
package com.renvetro.kmc.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;

import com.renvetro.kmc.Parameters;
import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.music.activities.MHLPlayControlActivity;
import com.renvetro.kmc.music.activities.PlayingSongActivity;
import com.renvetro.kmc.player.SongPlayerService;
import com.renvetro.kmc.player.SongPlayerSettings;

import java.io.File;
import java.util.List;

public class PlayerUtils {

	/**
	 * 指定の楽曲を再生する。
	 *
	 * @param context アプリケーションコンテキスト
	 * @param songId 指定の楽曲
	 * @param filePath 指定の楽曲のファイルパス
	 * @param songIds 全ての選択状態にある楽曲のID一覧
	 */
	public static void play(Context context, long songId, String filePath, List<Long> songIds) {
		play(context, songId, filePath, songIds, -1L);
	}

	/**
	 * 指定の楽曲を再生する。
	 *
	 * @param context アプリケーションコンテキスト
	 * @param songId 指定の楽曲
	 * @param filePath 指定の楽曲のファイルパス
	 * @param songIds 全ての選択状態にある楽曲のID一覧
	 * @param isForcePlay 強制再生する場合はtrue
	 */
	public static void play(Context context, long songId, String filePath, List<Long> songIds, boolean isForcePlay) {
		play(context, songId, filePath, songIds, -1L, isForcePlay);
	}

	/**
	 * 指定の楽曲を再生する。
	 *
	 * 再生時に使用するユーザーの設定にかかわらず、MUSICアプリ内で再生される。
	 *
	 * @param context アプリケーションコンテキスト
	 * @param songId 指定の楽曲
	 * @param filePath 指定の楽曲のファイルパス
	 * @param songIds 全ての選択状態にある楽曲のID一覧
	 */
	public static void playMhl(Context context, long songId, String filePath, List<Long> songIds) {
		playMhl(context, songId, filePath, songIds, -1L);
	}

	/**
	 * 指定の楽曲を再生する。
	 *
	 * 再生時に使用するユーザーの設定にかかわらず、MUSICアプリ内で再生される。
	 *
	 * @param context アプリケーションコンテキスト
	 * @param songId 指定の楽曲
	 * @param filePath 指定の楽曲のファイルパス
	 * @param songIds 全ての選択状態にある楽曲のID一覧
	 * @param isForcePlay 強制再生する場合はtrue
	 */
	public static void playMhl(Context context, long songId, String filePath, List<Long> songIds, boolean isForcePlay) {
		playMhl(context, songId, filePath, songIds, -1L, isForcePlay);
	}

	/**
	 * @param playlistId プレイリストのID
	 */
	public static void play(Context context, long songId, String filePath, List<Long> songIds, long playlistId) {
		play(context, songId, filePath, songIds, playlistId, PlayingSongActivity.class, false, false);
	}

	/**
	 * @param playlistId プレイリストのID
	 * @param isForcePlay 強制再生する場合はtrue
	 */
	public static void play(Context context, long songId, String filePath, List<Long> songIds, long playlistId, boolean isForcePlay) {
		play(context, songId, filePath, songIds, playlistId, PlayingSongActivity.class, false, isForcePlay);
	}

	/**
	 * @param playlistId プレイリストのID
	 */
	public static void playMhl(Context context, long songId, String filePath, List<Long> songIds, long playlistId) {
		play(context, songId, filePath, songIds, playlistId, MHLPlayControlActivity.class, true);
	}

	/**
	 * @param playlistId プレイリストのID
	 * @param isForcePlay 強制再生する場合はtrue
	 */
	public static void playMhl(Context context, long songId, String filePath, List<Long> songIds, long playlistId, boolean isForcePlay) {
		play(context, songId, filePath, songIds, playlistId, MHLPlayControlActivity.class, true, isForcePlay);
	}

	/**
	 * @param clazz 再生後に表示するActivity
	 * @param isClearTop トップ以外をすべて消し、指定のActivityをトップとする
	 */
	public static void play(Context context, long songId, String filePath, List<Long> songIds, long playlistId, Class<? extends Activity> clazz, boolean isClearTop) {
		play(context, songId, filePath, songIds, playlistId, clazz, isClearTop, false);
	}

	/**
	 * @param clazz 再生後に表示するActivity
	 * @param isClearTop トップ以外をすべて消し、指定のActivityをトップとする
	 * @param isForcePlay 強制再生する場合はtrue
	 */
	public static void play(Context context, long songId, String filePath, List<Long> songIds, long playlistId, Class<? extends Activity> clazz, boolean isClearTop, boolean isForcePlay) {
		// A null or empty ID list returns at once, with nothing started.
		if (null == songIds) return;
		if (0 == songIds.size()) return;
        
        // When songId is not in the list, playback starts at the first entry instead: for list [7,
        // 9] and songId 5, index 0 and song 7 are used.
        int selectedIndex = songIds.indexOf(songId);
        if (-1 == selectedIndex) {
            selectedIndex = 0;
            songId = songIds.get(selectedIndex);
        }

        // Setting value 1 means playing with another application.
        boolean usingEmbedMusicApp = PreferenceUtilities.getMusicPlayer(context) != PreferenceUtilities.PLAYER_SELECT_OTHER;
        // Clear-top requests skip the preference check, so filePath is used only on the
        // external-app branch.
        if (true == isClearTop || true == usingEmbedMusicApp) {
        	Pair<Integer, List<Long>> param = new Pair<Integer, List<Long>>(Integer.valueOf(selectedIndex), songIds);
        	playWithEmbeddedApp(context, param, playlistId, songId, clazz, isClearTop, isForcePlay);
        } else {
        	playWithOtherApp(context, filePath);
        }
	}

	public static void playWithOtherApp(Context context, String filePath) {
    	// The file is opened through a file Uri, with a MIME type guessed from its extension by
    	// MimeUtils.
    	Uri dataUri = Uri.fromFile(new File(filePath));
    	String mimeType = MimeUtils.getMimeType(filePath);

    	Intent i = new Intent();
        i.setAction(android.content.Intent.ACTION_VIEW);
        i.setDataAndType(dataUri, mimeType);

        try {
        	context.startActivity(i);
        } catch (ActivityNotFoundException ex) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    		builder.setCancelable(false)
    				.setMessage(R.string.confirm_application_not_found)
    				.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {

    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						dialog.cancel();
    					}
    				}).show();
        }
	}

	/**
	 * param pairs the start index with the full ID list, both built by the eight-argument play.
	 */
	private static void playWithEmbeddedApp(Context context, Pair<Integer, List<Long>> param, long playlistId, long songId, Class<? extends Activity> clazz, boolean isClearTop, boolean isForcePlay) {
		// The current sabi mode and shuffle time are read from the settings at call time and
		// passed to the service with the start request.
		boolean isSabiEnabled = SongPlayerSettings.getInstance(context).getSabiMode();
		long shuffleTime = SongPlayerSettings.getInstance(context).getShuffleTime();

		Intent playerServiceIntent = new Intent(context, SongPlayerService.class);
		// isForcePlay chooses between PLAYER_OPTION_FORCE_START and PLAYER_OPTION_NORMAL; the
		// selected index travels as param.first.
		playerServiceIntent.putExtra("PLAYER_OPTION", isForcePlay ? Parameters.PLAYER_OPTION_FORCE_START : Parameters.PLAYER_OPTION_NORMAL);
		playerServiceIntent.putExtra("PLAYER_PARAM_SELECTED_INDEX", param.first);
		playerServiceIntent.putExtra("PLAYER_PARAM_PLAYLIST_ID", playlistId);
		playerServiceIntent.putExtra("PLAYER_PARAM_SABI_MODE", isSabiEnabled);
		playerServiceIntent.putExtra("PLAYER_PARAM_SHUFFLE_TIME", shuffleTime);

		// The boxed IDs are copied into a long[] so the same array can be put into both the
		// service intent and the activity intent.
		long[] parameter = new long[param.second.size()];
		for (int i = 0; i < parameter.length; i++) {
			parameter[i] = param.second.get(i);
		}
		playerServiceIntent.putExtra("PLAYER_PARAM_SONG_ID_LIST", parameter);
		// The service is started before the activity, and it is started even when the activity
		// branch below starts nothing.
		context.startService(playerServiceIntent);

		Intent activityIntent = new Intent(context, clazz);
		activityIntent.putExtra("PLAYER_PARAM_SONG_ID_LIST", parameter);
		activityIntent.putExtra("PLAYER_PARAM_PLAYLIST_ID", playlistId);
		activityIntent.putExtra("PLAYER_PARAM_SONG_ID", songId);

		// With clear-top off, the activity is opened only when the context is a FragmentActivity,
		// started for a result with request code 3695; any other context gets no activity.
		if (true == isClearTop) {
			// setFlags replaces any flags already on the intent with CLEAR_TOP alone.
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(activityIntent);
		} else if (context instanceof FragmentActivity) {
			((FragmentActivity)context).startActivityForResult(activityIntent, 3695);
		}
	}
}
