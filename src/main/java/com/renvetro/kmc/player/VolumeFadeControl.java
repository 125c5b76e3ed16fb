/*
 * Steps a linear volume fade in fixed increments. start() sets the number of steps from the fade
 * time divided by the playback period. Each getVolume() call returns the next ratio and advances
 * the counter. When the counter reaches the step count, the fade returns to idle and 1.0 is
 * returned. getVolume(int) computes the ratio at any step without changing state.
 */
package com.renvetro.kmc.player;

public class VolumeFadeControl {
	/*************************************************************************
	*	定数
	**************************************************************************/
	public static final int FADE_IN				= 0;		// フェードイン
	public static final int FADE_OUT			= 1;		// フェードアウト
	public static final int FADE_IDLE			= -1;		// フェード処理を行っていない

	/*************************************************************************
	*	変数
	**************************************************************************/
	private int _fadeCounter;								// フェードのための内部カウンタ
	/**
	 * Example: start(FADE_IN, 3000, 100) gives 30, so successive getVolume() calls return 0/30,
	 * 1/30 up to 29/30. The 31st call goes idle and returns 1.0.
	 */
	private int _fadeCountMax;								// フェードカウンタMax値
	private int _fadeType;									// フェードタイプ(FADE_IN or FADE_OUT or FADE_IDLE)

	/*************************************************************************
	*	コンストラクタ
	**************************************************************************/
	public VolumeFadeControl(){
		_fadeCounter = 0;
		_fadeCountMax = 0;
		_fadeType = FADE_IDLE;
	}
	// フェード開始
	//		type...FADE_IN , FADE_OUT
	//		fadeTime...フェード処理時間
	//		playTime...フェード処理周期
	public void start(int type, long fadeTime, long playTime ){
		// A zero period is ignored, which avoids dividing by zero; any fade already running
		// continues unchanged.
		if( playTime != 0 ){
			// Integer division truncates: 250/100 gives 2 steps. A fade shorter than one period
			// gives 0 steps, so the first getVolume() call goes idle at once and returns 1.0.
			_fadeCountMax = (int)( fadeTime / playTime );
			_fadeCounter = 0;
			_fadeType = type;
		}
	}

	// フェード中?
	public boolean isFading(){
		boolean bFading;
		if(_fadeType != FADE_IDLE){
			bFading = true;
		}else{
			bFading = false;
		}
		return bFading;
	}

	// フェード中の音量取得
	// 再生処理で再生タイミングに呼び出される
	public float getVolume(){

		float fVol = 1.0f;		// 返却值

		// FADE_OUT with 4 steps returns 4/4, 3/4, 2/4, 1/4. The fifth call goes idle and returns
		// 1.0 like an idle control.
		if(isFading()){
			// フェード中
			if(_fadeCounter >= _fadeCountMax){
				// カウンタ上限超え時はフェード無し
				_fadeType = FADE_IDLE;
			}else{
				// フェード中の音量を返却
				switch (_fadeType) {
					case FADE_IN:
						// FADE_INのときはカウンタの比率
						fVol = (float)_fadeCounter / (float)_fadeCountMax ;
						break;
					case FADE_OUT:
						// FADE_OUTのときは1からカウンタの比率を引く
						fVol = ((float)_fadeCountMax - (float)_fadeCounter) / (float)_fadeCountMax;
						break;
					// start() accepts any int as the type, so an unknown type counts as fading and
					// yields 1.0 until the counter runs out.
					default:
						// 未定義の値の場合は1.0f
						fVol = 1.0f;
						break;
				}
				// カウンタインクリメント
				_fadeCounter++;
			}
		}

		return fVol;
	}

	// フェード中の音量取得(引数指定)
	// 現在のフェードの時間的な状態を返す
	// getFadeType()で FADE_INかFADE_OUTが返却された場合のみ使用すること。
	public float getVolume( int _fadeCounterTmp ){

		float fVol = 1.0f;		// 返却值

		if(isFading()){
			// フェード中
			// フェード中の音量を返却
			switch (_fadeType) {
				case FADE_IN:
					// FADE_INのときはカウンタの比率
					fVol = (float)_fadeCounterTmp / (float)_fadeCountMax ;
					break;
				case FADE_OUT:
					// FADE_OUTのときは1からカウンタの比率を引く
					fVol = ((float)_fadeCountMax - (float)_fadeCounterTmp) / (float)_fadeCountMax;
					break;
				default:
					// 未定義の値の場合は1.0f
					fVol = 1.0f;
					break;
			}
		}

		return fVol;
	}

	// フェードタイプの取得
	public int getFadeType(){
		return _fadeType;
	}
}
