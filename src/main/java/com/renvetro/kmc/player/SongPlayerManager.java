package com.renvetro.kmc.player;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.provider.MediaStore;

import com.renvetro.kmc.tools.ListBuilder;
import com.renvetro.kmc.tools.QueryUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A class to manage Android MediaPlayer.
 */
public class SongPlayerManager {
	/**
	 * Only PAUSE and PLAY come from getCurrentStatus. STOP is also read by the notification and
	 * remote control mapping.
	 */
	public static final int STATUS_PAUSE = 0;
	public static final int STATUS_PLAY = 1;
	public static final int STATUS_STOP = 2;
	
	SongPlayerSettings _settings = null; // Settings

	private ContentResolver _resolver = null;
	
	// Using Android MediaPlayer
	private MediaPlayer _player = null;
	/**
	 * This is true whenever the player was reset and no source is prepared. Position, duration and
	 * volume calls skip the player while it is set.
	 */
	private boolean _needRestart = true;
	
	private List<Long> _songIds = null; // Song list
	private long _prevPlaylistId = -1; // Judge if playlist and songIndex are used the same time
	private int _currentIndex = -1; // Current song index
	private long _currentSongId = -1; // Current song id
	
	private int _repeatMode = SongPlayerSettings.REPEAT_NONE; // Cycle mode
	private boolean _isShuffling = false; // Shuffle mode
	private List<Long> _shuffleSongIds = null; // Shuffled song list
	
	/**
	 * Set when the last song load failed. It blocks pause, seek and stop until a load succeeds.
	 */
	private boolean _isTroubling = false;

	public SongPlayerManager( Context context,
							MediaPlayer.OnCompletionListener listener1,
							MediaPlayer.OnSeekCompleteListener listener2 ) {
		
		_resolver = context.getContentResolver();
		
		//　Create MediaPlayer, set listener, and set it play in the status of lock screen
		_player = new MediaPlayer();
		_player.setOnCompletionListener(listener1);
		_player.setOnSeekCompleteListener(listener2);
		// The partial wake lock keeps the CPU running with the screen off. It requires the
		// WAKE_LOCK permission.
		_player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
		_needRestart = true;
	}

	/** 曲IDリストを設定する
	 * 
	 * @param idList
	 */
	public void setSongIdList(List<Long> idList, long selectId, long shuffleTime) {
		// The caller's list is stored, not copied. The shuffle order is rebuilt from shuffleTime
		// as the seed.
		_songIds = idList;
		if( _isShuffling ) {
			shuffleSongIds(selectId, shuffleTime);
		}
	}
	
	public long getSongIdFromIndex( int currentIndex ){
		long result = -1;
		
		// The range is checked against _songIds, but the id is read from the list in current
		// order, shuffled or not.
		if( currentIndex < 0
			|| currentIndex >= _songIds.size() ){
			return result;
		}
		
		List<Long> songIds = getSongIdList();
		
		if( songIds != null ){
			result = songIds.get(currentIndex);
		}
		
		return result;
	}
	
	/**
	 * SongIndex は シャッフルとノーマルの二つの状態では違う値になる
	 */
	private List<Long> getSongIdList(){
		List<Long> songIds = null;
		if( _isShuffling ){
			songIds = _shuffleSongIds;
		}
		else{
			songIds = _songIds;
		}
		return songIds;
	}

	/**
	 * 入力曲のデータの取り出しが再開なのかを判定
	 * @param songIndex
	 * @param songId
	 * @param playlistId
	 * @return true…再開 false…再開でない
	 */
	public boolean isResume(int songIndex, long songId, long playlistId) {
		// With a playlist, the playlist, id and index must all match. Without one (-1), a matching
		// id alone counts as resume.
		if( playlistId == _prevPlaylistId
				&& playlistId != -1
				&& _prevPlaylistId != -1 ){
			if( songId == _currentSongId
				&& songIndex == _currentIndex ) {
				return true;
			}
		}
		else if( playlistId == -1
				&& songId == _currentSongId ){
			return true;
		}
		
		return false;
	}

	/**
	 * 再生時間が終了した時に次があるかどうかを確認
	 */
	public boolean isNextValid( boolean needCheck ){
		// リピートなしの時、終了確認要の条件において
		// 現在曲が最後かを確認した結果はtrueなら次がない
		if( _repeatMode == SongPlayerSettings.REPEAT_NONE &&
			needCheck &&
			_currentIndex + 1 >= _songIds.size() ){
			return false;
		}
		return true;
	}
	
	/**
	 * 次の曲のIndexを取得する
	 * @param isSongFinished 
	 * @return 次の曲のIndex
	 */
	public int getNextSongIndex( boolean isSongFinished ){
		int nextSongIndex = 0;
		
		// REPEAT_ONE_TRACK repeats only on natural completion; an explicit skip still advances.
		// The modulo wraps the last index to 0, e.g. 4 of 5 gives 0. The list must be non-empty.
		if( _repeatMode == SongPlayerSettings.REPEAT_ONE_TRACK 
				&& isSongFinished )
		{
			nextSongIndex = _currentIndex;
		}
		else{
			nextSongIndex = (_currentIndex + 1) % _songIds.size();
		}
		
		return nextSongIndex;
	}

	/**
	 * 前の曲のデータの取り出しが可能かを判定する
	 * 現状では常にtrueを返す
	 * @return true 可能  false 不可能
	 */
	public boolean isPreviousValid(){
		return true;
	}
	
	/**
	 * 前の曲のIndexを取得
	 * @return 前の曲のIndex
	 */
	public int getPreviousSongIndex(){
		// The previous index wraps too: 0 of 5 gives 4, 3 gives 2, and -1 gives 4.
		int previousSongIndex = (_currentIndex > 0 ? _currentIndex : _songIds.size()) 
				- 1;
		previousSongIndex %= _songIds.size();
		
		return previousSongIndex;
	}

	/**
	 * 曲番号を設定する
	 * @param songIndex
	 * @param songId
	 * @param playlistId
	 * @param forceChangeSong trueなら同じ曲でも読み込み直す
	 * @return 結果
	 */
	public boolean setSongIndex(int songIndex, long songId, long playlistId, boolean forceChangeSong) {
		
		boolean result = true;
		
		// Judge whether data should be fetched from scratch (restart) or resume
		if( isResume(songIndex, songId, playlistId)  && !forceChangeSong && !_needRestart) {
			// On resume the prepared player is left untouched, so playback continues from its
			// current position.
			_currentIndex = songIndex;
			_currentSongId = songId;
			_prevPlaylistId = playlistId;
		} 
		else {
			// Clear the data
			stopInternal();
			
			// Only music rows are queried, and exactly one row is needed to load.
			Cursor cursor = QueryUtils.queryWithId(_resolver , QueryUtils.MediaUriComposer, songId, new String[] { MediaStore.Audio.Media.DATA }, MediaStore.Audio.Media.IS_MUSIC +"!=0", null, null);

			if( cursor == null){
				result = false;
				_isTroubling = true;
			}
			else if(cursor.getCount() != 1 || !cursor.moveToFirst()){
				_isTroubling = true;
				result = false;
				cursor.close();
			}
			else{
				int fieldIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
				final String path = cursor.getString(fieldIndex);
				cursor.close();
				try {
					// The indices are updated before loading, so they name the requested song even
					// if loading fails.
					_currentIndex = songIndex;
					_currentSongId = songId;
					_prevPlaylistId = playlistId;
					_player.setDataSource(path);
					// prepare is synchronous and blocks until the source is ready.
					_player.prepare();
					_needRestart = false;
				} catch (IllegalArgumentException e) {
					_isTroubling = true;
					result = false;
				} catch (IllegalStateException e) {
					_isTroubling = true;
					result = false;
				} catch (IOException e) {
					_isTroubling = true;
					result = false;
				}
				if(result){
					_isTroubling = false;
				}
			}
		}
		return result;
	}

	/**
	 * 再生
	 * @param songIndex
	 * @param songId
	 * @param playlistId
	 */
	public boolean play(int songIndex, long songId, long playlistId) {
		boolean result = false;
		boolean pathSelect = setSongIndex(songIndex, songId, playlistId, false);
		if(pathSelect){
			_player.start();
			result = true;
		}
		return result;
	}
	/**
	 * 再生
	 * @param songIndex
	 * @param songId
	 * @param playlistId
	 */
	public boolean playAllowRestartSameSong(int songIndex, long songId, long playlistId) {
		boolean result = true;
		// Forcing a reload always starts the song from the beginning.
		boolean pathSelect = setSongIndex(songIndex, songId, playlistId, true);
		if(!pathSelect){
			result = false;
		}
		else{
			_player.start();
		}
		return result;
	}
	
	/**
	 * 再生一時停止
	 */
	public boolean pause(){
		boolean result = false;
		if( !_needRestart && !_isTroubling ){
			if(_player.isPlaying() ) {
				_player.pause();
			}
			result = true;
		}
		return result;
	}
	
	/**
	 * シーク命令
	 * @param mSecond 位置
	 */
	public boolean seek(long mSecond){
		boolean result = false;
		if( !_needRestart && !_isTroubling ){
			_player.seekTo((int)mSecond);
			result = true;
		}
		return result;
	}
	/**
	 * 再生停止
	 * @return true:成功か 
 	 *	     false:前回の動作が失敗しているなどで失敗か
	 */
	public boolean stop(){
		boolean result;
		// A failed load already reset the player, so stop only reports the failure.
		if(_isTroubling)
		{
			result = false;
		}
		else
		{
			stopInternal();
			result = true;
		}
		return result;
	}
	
	/**
	 * 内部再生停止
	 */
	private void stopInternal()
	{
		// MediaPlayerのメソッドStopに関して：
		// After calling this method, you will have to call prepare() again in order to use the player object.
		//
		// よって、準備完了のフラグをfalseにする
		this._player.reset();
		// After reset the flag makes position and duration report 0.
		_needRestart = true;
	}
	
	/**
	 * Player 終了
	 */
	public boolean exit(){
		boolean result = true;
		this._player.reset();
		// The player cannot be used after release.
		this._player.release();
		return result;
	}
	
	/**
	 * @return　Get song Id
	 */
	public long getCurrentSongId(){
		return getSongIdFromIndex(_currentIndex);
	}

	/**
	 * @return 再生中なら1、再生していないなら0
	 */
	public int getCurrentStatus(){
		int status;
		if(!_needRestart && _player.isPlaying()) {
			status = STATUS_PLAY;
		}else {
			status = STATUS_PAUSE;
		}
		return status;
	}

	/**
	 * @return 現在位置(ミリ秒)
	 */
	public long getCurrentTimeCode(){
		long currentTc = 0;
		if(_needRestart ){
			// StopやResetされた後は準備が終わっていないので0固定
			currentTc = 0;
		}
		else{
			currentTc = _player.getCurrentPosition();
		}
		return currentTc;
	}

	/**
	 * @return 総時間
	 */
	public long getDuration(){
		long duration = 0;
		if(_needRestart ){
			// StopやResetされた後は準備が終わっていないので0固定
			duration = 0;
		}
		else{
			duration = _player.getDuration();
		}
		return duration;
	}	
	/**
	 * パラメータを設定
	 */
	public void setVolume(float vol) {
		if( !_needRestart ) {
			_player.setVolume(vol, vol);
		}
	}

	/**
	 * 現在のリスト出の位置を取得。0～
	 * @return　Get song index
	 */
	public int getCurrentSongIndex(){
		return _currentIndex;
	}	
	/**
	 * @param repeatMode リピートモードを設定する
	 */
	public void setRepeatMode(int repeatMode) {
		_repeatMode = repeatMode;
	}

	/**
	 * @return 現在のリピートモード
	 */
	public int getRepeatMode() {
		return _repeatMode;
	}

	/**
	 * @param isShuffle シャッフルモードを設定する
	 */
	public void setShuffleMode(boolean isShuffle, long seed) {
		if( isShuffle ){
			shuffleSongIds(_currentSongId, seed);
		}
		else{
			_shuffleSongIds = null;
		}
		_isShuffling = isShuffle;
		List<Long> songIds = this.getSongIds();
		if( songIds != null ){
			//currentSongIdが-1の場合にも検索失敗時は-1を返すので、ある値-1が返ったとしても、失敗時の戻り値と区別がつかないものにしてある
			this._currentIndex = songIds.indexOf(this._currentSongId);
		}
	}

	public void shuffleSongIds( long currentSongId, long seed ){
		_shuffleSongIds = getShuffledList(_songIds, seed);
	}

	/**
	 * The same seed and input always give the same order, so a stored shuffle time reproduces the
	 * sequence.
	 */
	public static List<Long> getShuffledList( List<Long> origin, long seed  ){
		List<Long> songIds = ListBuilder.createList(origin);
		Collections.shuffle(songIds, new Random(seed));
		return songIds;
	}
	
	/**
	 * @return 現在のシャッフルモード
	 */
	public boolean getShuffleMode(){
		return _isShuffling;
	}

	/**
	 * 現在のIDList
	 */
	public List<Long> getSongIds() {
		List<Long> songIds;
		if( _isShuffling ) {
			songIds = _shuffleSongIds;
			
		}
		else{
			songIds = _songIds;
		}
		return songIds;
	}

	/**
	 * @return Queryするデータが存在しないデータか
	 */
	public boolean isTroubling() {
		return _isTroubling;
	}

	/**
	 * IDからIndexを取得
	 * @param id 
	 * @return IDがリストの中にない場合は-1
	 */
	public int getSongIndex(long id) {
		List<Long> songIds = this.getSongIds();
		if( songIds == null ){
			return -1;
		}
		else{
			// The id is boxed so indexOf can match the Long elements through equals.
			return songIds.indexOf(Long.valueOf(id));
		}
	}

}
