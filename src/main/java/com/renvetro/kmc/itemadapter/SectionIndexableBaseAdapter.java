package com.renvetro.kmc.itemadapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.renvetro.kmc.R;

/**
 * A SectionIndexer for a BaseAdapter whose rows follow a cursor, optionally with one extra row at
 * position 0.
 */
public abstract class SectionIndexableBaseAdapter extends BaseAdapter implements SectionIndexer {
	
	/** アルファベットインデクサのベースとなるアルファベット文字列 */
	private final String _sections;
    /** アルファベットインデックス */
	private final CustomAlphabetIndexer _indexer;
	/** "すべての楽曲"項目を追加するか否か */
	private final boolean _hasAllSongs;
	
	  /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param c カーソル
     * @param hasAllSongs "すべての楽曲"項目を先頭に追加するか否か
     * @param indexCol インデクス用列名
     */
	public SectionIndexableBaseAdapter(Context context, Cursor c, boolean hasAllSongs, String indexCol) {
		// The context supplies the alphabet string, and indexCol must name a column.
		if  ((context == null) || TextUtils.isEmpty(indexCol)) {
			throw new IllegalArgumentException();
		}
		_hasAllSongs = hasAllSongs;
        
		_sections = context.getString(R.string.search_alphabet_indice);
		// With a null or closed cursor there is no indexer, so positions map to 0 and getSections
		// returns null.
		if ( (c == null) || c.isClosed() ) {
			_indexer = null;
			
		} else {
			_indexer = new CustomAlphabetIndexer(c, c.getColumnIndex(indexCol), _sections); 
	        
		}
	}

	@Override
	public int getPositionForSection(int section) {
		int ret = 0;
		
		if (_indexer != null) {
			// For example, a section starting at cursor row 5 maps to list row 6 when the extra
			// row exists.
			ret = _indexer.getPositionForSection(section) 
					+  (_hasAllSongs ? 1 : 0);// all songs 0入替対応のためインデックスを1ずらす
		}
		return ret;
	}

	@Override
	public int getSectionForPosition(int position) {
		int ret = 0;
		
		if (_indexer == null) {
			return ret;
		}
		
		// The extra row at position 0 always maps to section 0.
		if( !_hasAllSongs || position > 0 ) {
			ret =  _indexer.getSectionForPosition(position - (_hasAllSongs ? 1 : 0)) ;
		}
		return ret;
	}

	@Override
	public Object[] getSections() {
		return (_indexer == null) ? null : _indexer.getSections();
	}

}
