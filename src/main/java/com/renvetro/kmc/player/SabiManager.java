/*
 * Tracks one highlight section of a song and works out fade volumes around it. setSabiInfo clips
 * the section to the song length and sets a judge start 500 ms earlier, and isSabiArea and
 * getSabiFadeType test a playback position against that window. The caller picks a fade type with
 * getSabiFadeType, starts it with start, then calls getVolume with the current position; getVolume
 * offsets that position from the fade's anchor and asks the VolumeFadeControl for the level. Until
 * setSabiInfo accepts a section, all three report no area, no fade and full volume.
 */
package com.renvetro.kmc.player;

public class SabiManager {
	/**
	 * Lead-in before the section start from which a position already counts as inside. It is also
	 * the margin after the start during which fade-in is still chosen.
	 */
	private final static long THREASHOLD_MS = 500;
	private boolean _isSabi = true;
	private long _sabiStart = 0;
	/**
	 * Returned only by getSabiDuration before any section is set. The other methods are gated by
	 * _isAvailable.
	 */
	private long _sabiDuration = 30000;
	private VolumeFadeControl _sabiFader = new VolumeFadeControl();
	/**
	 * Set once a valid section is given and never cleared afterwards.
	 */
	private boolean _isAvailable = false;
	private long _judgeStart = 0;

	/**
	 * コンストラクタ
	 * @param isSabiMode サビモードが有効か無効か
	 */
	public SabiManager(boolean isSabiMode) {
		this.setSabiMode(isSabiMode);
	}
	
	/**
	 * サビモードの有効化フラグを設定
	 */
	public void setSabiMode(boolean isSabiMode) {
		_isSabi = isSabiMode;
	}

	/**
	 * サビモードが有効か無効かを取得
	 */
	public boolean getSabiMode() {
		return _isSabi;
	}

	/**
	 * サビ区間を設定 もし曲音源時間を超えるようであれば強制的に縮める
	 */
	public void setSabiInfo(long start, long duration, long musicDuration) {
		// A start at or past musicDuration is ignored, which leaves any earlier section in place.
		// Example: start 60000, duration 30000 and song 80000 give duration 20000 and judge start
		// 59500; a start of 200 gives a judge start clamped to 0.
		if( start < musicDuration ) {
			if( start + duration > musicDuration ) {
				duration = musicDuration - start;
			}
			_isAvailable = true;
			_sabiStart = start;
			_sabiDuration = duration;
			_judgeStart = start - THREASHOLD_MS;
			if( _judgeStart < 0 ) {
				_judgeStart = 0;
			}
		}
	}

	/**
	 * 再生位置がサビ区間内かを判定する
	 */
	public boolean isSabiArea(long timeCode) {
		// Inclusive window from the judge start to the section end. With the example above, that
		// is 59500 through 80000.
		if( _isAvailable ) {
			if( (timeCode >= _judgeStart)
					&& (timeCode <= (_sabiStart + _sabiDuration)) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * フェードタイプを取得
	 * @return 0:フェードイン 1:フェードアウト -1:なし
	 */
	public int getSabiFadeType( final long timeCode )
	{
		int result = VolumeFadeControl.FADE_IDLE;
		if (!_isAvailable)
		{
			result = VolumeFadeControl.FADE_IDLE;
		}
		else
		{
			//section where the song should be fade out (last 3000 ms of the sabi)
			boolean isFadeOutPlayed = (timeCode >= _sabiStart + _sabiDuration - 3000 && timeCode <= _sabiStart + _sabiDuration);
			if (isFadeOutPlayed )
			{
				result = VolumeFadeControl.FADE_OUT; // fade out
			}
			//others
			else
			{
				boolean isLaterThanJudgeStart = (timeCode >= _judgeStart) ? true : false;
				boolean isBeforeSabiStartThreashold = (timeCode <= _sabiStart + THREASHOLD_MS) ? true : false;
				// The fade-in window is the section start plus or minus 500 ms, for example 59500
				// through 60500.
				boolean canFadeInForNow = isLaterThanJudgeStart & isBeforeSabiStartThreashold;
				if ( canFadeInForNow )
				{
					result = VolumeFadeControl.FADE_IN; // fade in
				}
				else
				{
					result = VolumeFadeControl.FADE_IDLE;
				}
			}
		}
		return result;
	}

	/**
	 * フェード処理を開始
	 * @param fadeType フェードタイプ
	 */
	public void start(int fadeType) {
		long duration = 0;
		// Fade-in runs 500 ms and fade-out 3000 ms, matching the windows in getSabiFadeType. Idle
		// or unknown types return without touching the fader.
		switch( fadeType ){
		case VolumeFadeControl.FADE_IN: // fade in
			duration = 500;
			break;
		case VolumeFadeControl.FADE_OUT: // fade out
			duration = 3000;
			break;
		default:
			return;
		}
		_sabiFader.start(fadeType, duration, 100);
	}

	/**
	 * フェード用ボリュームを計算
	 */
	public float getVolume(long timeCode) {
		float result = 1.0f; 
		if( _isAvailable ) {
			switch( _sabiFader.getFadeType() ) {
			case VolumeFadeControl.FADE_IN: // fade in
				if( timeCode >= _sabiStart ){
					timeCode -= _sabiStart;
					// The offset becomes 100 ms steps by integer division, so 250 ms past the
					// start gives step 2. Before the start, the volume is held at 0.
					result = _sabiFader.getVolume((int)(timeCode/100));
				}
				else{
					result = 0.0f;
				}
				break;
			case VolumeFadeControl.FADE_OUT: // fade out
				// Before the last 3000 ms, the volume stays 1.0. At 78500, with a section ending
				// at 80000, the step is 15.
				if (timeCode >= _sabiStart + _sabiDuration - 3000 ) 
				{
					timeCode -= _sabiStart + _sabiDuration - 3000;
					result = _sabiFader.getVolume((int)(timeCode/100));
				}
				break;	
			default:
				break;
			}
		}
		return result;
	}
	
	public long getSabiStart() {
		return _sabiStart;
	}

	public long getSabiDuration() {
		return _sabiDuration;
	}
}
