/*
 * Runs a list of registered blocks over every element of an iterator, checking for cancellation
 * between elements. loop() first calls initialize on all blocks. For each element it then checks
 * CancelableThread.canceled() and passes the element and its zero-based index to every block in
 * registration order. Finally it calls finish on all blocks.
 */
package com.renvetro.kmc.tools;

import java.util.Iterator;
import java.util.List;

/**
 *	データ集合リストからループで処理するクラス
 *
 *  利用法：
 *
 *  ThreadCancelableLooper<データの型名前>  loop = new ThreadCancelableLooper<データの型名前>();
 *  loop.setIterator( データリストのイテレータ） );  //	処理とアクセスするデータを持つ
 *  loop.setBlock( 処理クラス );   //	処理を結びつける
 */
public class ThreadCancelableLooper<T> {

	//	処理するオブジェクト
	private Iterator<T> _iterator = null;
	
	//	実行処理（複数可能）
	private List<Block<T>> _blockList = null;

	/**
	 *  	コンストラクタ
	 */
	public ThreadCancelableLooper(){
		_blockList =  ListBuilder.createList();
	}
	
	/**
	 *  	コンストラクタ
	 */
	public ThreadCancelableLooper(Iterator<T> iterator ){
		_iterator = iterator;
		_blockList =  ListBuilder.createList();
	}
	
	/**
	 * イテレータセット
	 * @param iterator
	 */
	public ThreadCancelableLooper<T> setIterator( Iterator<T> iterator ) {
		_iterator = iterator;
		return this;
	}

	/**
	 * 実行処理セット
	 */
	public ThreadCancelableLooper<T> setBlock( Block<T> block ){
		// Blocks run in the order they were added, and adding the same block twice makes it run
		// twice per element.
		_blockList.add( block );
		return this;
	}

	public void loop() throws InterruptedException {

		//	初期化
		for( Block<T> b: _blockList ){
			b.initialize();
		}

		//	ループ処理
		int itemIdx = 0;	//	ITERATORインデックス
		// The iterator must be set, through the constructor or setIterator, before loop runs.
		while ( _iterator.hasNext() ) {
			// The check runs before each element, so cancellation stops the loop between elements,
			// and finish is then skipped for every block.
			if (CancelableThread.canceled()) {
				throw new InterruptedException();
			}

			T t = _iterator.next();

			//	Block実行
			for( Block<T> b: _blockList ){
				b.process( t, itemIdx );
			}
			itemIdx++;
		}

		//	後処理
		for( Block<T> b: _blockList ){
			b.finish();
		}
	}

	public interface Block<T>{
		//	初期化(オブジェクト、ユーティリティ処理)
		public void initialize();
		//	オブジェクト処理
		public void process( T t, int idx );
		//	後処理
		public void finish();
	}
}
