/*
 * Requests audio focus for the music stream and then, whatever the result, broadcasts which player
 * asked.
 */
package com.renvetro.kmc.player;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;

import com.renvetro.kmc.Parameters;

/**
 * 音楽と動画の間でオーディオフォーカスを受け渡す
 */
public class AudioFocusManager {
	/**
	 * requesterは要求元(1:音楽, 2:動画)。受信側は自分以外の値で再生を止める
	 */
	public static boolean requestAudioFocus(Context context, int requester, OnAudioFocusChangeListener listener)
	{
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Only AUDIOFOCUS_REQUEST_GRANTED counts as success; any other result gives false.
		boolean result = am.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		Intent intent = new Intent(Parameters.AUDIOFOCUS_REQUEST_MSG);
		intent.putExtra(Parameters.AUDIOFOCUS_PARAM, requester);
		// The broadcast is sent even when focus was refused, so receivers react to every request.
		context.sendBroadcast(intent);
		return result;
	}
}
