/*
 * Shows a ListView of index buttons, five per row, labelled with the sections of another list's
 * SectionIndexer, and keeps that other list in step with it. setListView must be called after the
 * client list has its adapter, since IndexButtonAdapter and ScrollDetecter both unwrap that
 * adapter and require a SectionIndexer. Tapping a button scrolls the client list to that section
 * and runs the finish handler. Dragging this table scrolls the client list to the section of the
 * first visible row, and setSelection does the same for a row chosen in code. The row-to-section
 * mapping is written out in setSelection, getView and onScroll, and all three must stay identical.
 */
package com.renvetro.kmc.views;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.tools.DisplayUtils;

public class MhlIndexTable extends ListView {
    /**
     * Buttons per row. It is also the index of the one short row: rows up to this index start at
     * row * 5.
     */
    private final int NUM_COLUMS = 5;
    
    /**
     * Row 5 holds only 2 buttons, so the 3 slots it leaves empty are subtracted from the start
     * section of every later row. With 30 sections, row 6 starts at 6 * 5 - 3 = 27.
     */
    private final int NUM_LAST_ALPHABETS = 2;
    private final int NUM_LAST_REST_ALPHABETS = 3;

    /**
     * Display size read once in the constructors; the adapter scales its button dimensions with
     * it.
     */
    private int _displayWidth = 0;
    private int _displayHeight = 0;
    
    /**
     * Client list being indexed, kept from the last non-null setListView call.
     */
    private ListView _clientList = null;
	private Runnable _onFinishAzSearch = null;
    private Runnable _onScrollDetected = null;
    
    /**
     * Row last passed to setSelection: 0 before any call, and -1 after resetCurrentPosition.
     */
    private int _currentPosition = 0;
    
    public MhlIndexTable(Context context) {
		super(context);

		setupInfoForMhl(context);
    }
    
    public MhlIndexTable(Context context, 
            AttributeSet attrs) {
        super(context, attrs);
        
        setupInfoForMhl(context);
    }
    
    /**
     * 【概要】A～Zの表示対象となるリストビューを設定します。<br/>
     * @param list 表示対象なるリストビュー
     */
    public void setListView(ListView list) {
        // Null detaches this table's adapter and scroll listener; _clientList is left as it was.
        if (list == null) {
            setAdapter(null);
            setOnScrollListener(null);
        }
        else {
            _clientList = list;
            
            // Throws IllegalStateException if the list's unwrapped adapter is missing or is not a
            // SectionIndexer, so the list's adapter must be set first.
            ListAdapter adapter = new IndexButtonAdapter(getContext(), list);
            setAdapter(adapter);
            
            // The listener watches this table's own scrolling and moves the client list.
            setOnScrollListener(new ScrollDetecter(list));
        }
    }
    
    /**
     * A～Z押下による検索が完了した後に呼び出されるハンドラを
     * 設定します。<br/>
     * @param onFinish 実行されるハンドラ
     */
    public void setOnFinishAzSearch(Runnable onFinish) {
        _onFinishAzSearch = onFinish;
    }
    
    /**
     * スクロールが発生したことを検出した後に呼び出されるハンドラを
     * 設定します。<br/>
     * @param onDetected 実行されるハンドラ
     */
    public void setOnScrollDetected(Runnable onDetected) {
        _onScrollDetected = onDetected;
    }
    
    /**
     * 概要】現在どのページを表示しているか取得します。<br/>
     * @return 現在のポジション
     */
    public int getCurrentPosition() {
        return _currentPosition;
    }
    
    /**
     * 概要】カレントポジションをリセットします。<br/>
     */
    public void resetCurrentPosition() {
        _currentPosition = -1;
    }
    
    /**
     * 選択位置を設定し、対象リストを該当するセクションへ移動します。<br/>
     * @param position リストアイテムを受け取るポジション
     */
    @Override
    public void setSelection(final int position) {
        super.setSelection(position);
        
        // 現在のポジションを記録する
        _currentPosition = position;
        
        // The row is recorded before these checks, so it is stored even when there is no client
        // list or no indexer.
        if (_clientList == null) {
            return;
        }
        
        ListAdapter adapter = getListAdapter(_clientList);
        if (adapter == null || !(adapter instanceof SectionIndexer)) {
            return;
        }
        
        // Same row-to-section mapping as getView: row 2 gives section 10, row 5 gives 25, row 6
        // gives 27.
        int section = 0;
        
        if(position <= NUM_COLUMS) {
            section = position * NUM_COLUMS;                            
        }
        else {
            section = (position * NUM_COLUMS) - NUM_LAST_REST_ALPHABETS;
        }
    
        // The indexer turns the section into an item position in the client list, which is then
        // scrolled there.
        final int listPosition = ((SectionIndexer)adapter).getPositionForSection(section);
        _clientList.setSelection(listPosition);
	}
	
	@Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Refreshing the rows makes getView reapply the normal or toned-down colour and add or
        // remove click listeners. The cast requires the adapter to be the IndexButtonAdapter set
        // by setListView.
        IndexButtonAdapter adapter = (IndexButtonAdapter)getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * MHL向けの表示サイズ変数をセットアップします。<br/>
     */
    private void setupInfoForMhl(Context context) {
        // Must run before any IndexButtonAdapter is built, since its constructor reads these
        // sizes; both constructors call it.
        Pair<Integer, Integer> size =
                DisplayUtils.getDisplaySize(context);
        
        _displayWidth = size.first;
        _displayHeight = size.second;
    }
    
    /**
     * リストビューが保持するDataAdapterを取得します。
     * @param list AZインデックス操作対象となるListView
     */
    private ListAdapter getListAdapter(ListView list) {
        ListAdapter adapter = null;
        if (list == null) {
            return adapter;
        }
        
        adapter = list.getAdapter();
        if (adapter == null) {
            return null;
        }
        
        // A ListView with header or footer views wraps its adapter in HeaderViewListAdapter, so
        // the inner adapter is returned for the SectionIndexer checks.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
        }
        
        return adapter;
    }
    
	/**
	 * While disabled, every touch is reported as handled and never passed on, so rows neither
	 * scroll nor receive clicks.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		/* イベントを消費する（下にイベントを伝えない） */
		return !isEnabled() ? true : super.dispatchTouchEvent(ev);
	}
    
	/**
	 * AZ検索ボタンを表示するアダプタクラスです。
	 * 
	 */
    class IndexButtonAdapter extends BaseAdapter {
		/**
		 * The client list's unwrapped adapter, captured once at construction and used for labels
		 * and click targets.
		 */
		private final SectionIndexer _indexer;
		private final ListView _list;
		private final LayoutInflater _inflater;
		private final Context _context;
		
		/* AZインデクサビューのサイズ -- */
	    private final int PX_INDEX_WIDTH;
        private final int PX_INDEX_HEIGHT;
        private final int PX_INDEX_FONT_SIZE;
	    private final int PX_INDEX_HORIZONTAL_MARGIN;
	    private final int PX_INDEX_VERTICAL_MARGIN;
	    /* -- AZインデクサビューのサイズ */
		
		/**
		 * AZ検索ボタンを表示するアダプタコンストラクタです。
		 * 
		 * @param context アクティビティのコンテキスト
		 * @param list AZインデックス操作対象となるListView
		 */
		public IndexButtonAdapter(Context context, ListView list) {
			if(context == null 
			        || list == null) {
                throw new IllegalArgumentException();
			}
            
			/* アダプタの取得に失敗してれば例外 */
			ListAdapter adapter = getListAdapter(list);
			if (adapter == null
			        || !(adapter instanceof SectionIndexer)) {
	            throw new IllegalStateException();
			}
			
			_indexer = (SectionIndexer)adapter;
			_list = list;
			
            _inflater = (LayoutInflater)
                context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

            _context = context;
			
			/* AZインデクサビューのサイズ -- */
			Resources res = context.getResources();
			// Widths and the horizontal margin are passed to DisplayUtils with the display width.
			// Heights, font size and top padding are passed with the display height.
			PX_INDEX_WIDTH = DisplayUtils.getMeasuredHorizontalSize(
					res.getDimensionPixelSize(R.dimen.mhl_az_button_size),
					_displayWidth);
			PX_INDEX_HEIGHT = DisplayUtils.getMeasuredVerticalSize(
					res.getDimensionPixelSize(R.dimen.mhl_az_button_size),
					_displayHeight);
            PX_INDEX_FONT_SIZE = DisplayUtils.getMeasuredVerticalSize(
                    res.getDimensionPixelSize(R.dimen.mhl_az_button_text_font_size),
                    _displayHeight);
			PX_INDEX_HORIZONTAL_MARGIN = DisplayUtils.getMeasuredHorizontalSize(
					res.getDimensionPixelSize(R.dimen.mhl_az_button_left_margin),
					_displayWidth);
			PX_INDEX_VERTICAL_MARGIN = DisplayUtils.getMeasuredVerticalSize(
					res.getDimensionPixelSize(R.dimen.mhl_az_button_vertical_margin_size),
					_displayHeight);
            /* -- AZインデクサビューのサイズ */
		}
		
		/**
		 * ボタンの数を取得します。
		 */
		@Override
		public int getCount() {
		    Object[] indice = _indexer.getSections();
		    
			if (indice == null) {
				return 0;
			}
			
			// Adds the 3 slots missing from row 5 and rounds up. 30 sections give 33 / 5 = 6 rows,
			// plus 1 for the remainder 3, so 7 rows; 27 sections give exactly 6.
			int buttonCount = (indice.length + NUM_LAST_REST_ALPHABETS) / NUM_COLUMS;
			if ((indice.length + NUM_LAST_REST_ALPHABETS) % NUM_COLUMS != 0) {
			    buttonCount++;
			}
			
			return buttonCount;
		}

		/**
		 * Itemオブジェクトを取得します。
		 * @param position ポジション
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		/**
		 * Item　Idを取得します。
		 * @param position ポジション
		 */
		@Override
		public long getItemId(int position) {
		    return position;
		}

		/**
		 * ボタンと表記されるビューを取得します。
		 * @param position ポジション
		 * @param convertView 再利用するビュー
		 * @param parent ビューの親
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
		    // IDs of the five buttons inside each row layout, indexed by slot.
		    int index_buttons[] = {
		            R.id.mhl_indice_1, R.id.mhl_indice_2, R.id.mhl_indice_3, R.id.mhl_indice_4, R.id.mhl_indice_5};
		    
			View view = convertView;
			if (view == null) {
				// Sizes, margins and padding are applied only to newly inflated rows; recycled
				// rows keep them.
				view = _inflater.inflate( R.layout.mhl_list_item_az_search, null );
				
				for (int i = 0;i < index_buttons.length; i++) {
				    TextView index = (TextView)view.findViewById(index_buttons[i]);
				    index.setTextSize(TypedValue.COMPLEX_UNIT_PX, PX_INDEX_FONT_SIZE);
				    LinearLayout.LayoutParams lp =
				            (LinearLayout.LayoutParams)index.getLayoutParams();
				    lp.width = PX_INDEX_WIDTH;
				    lp.height = PX_INDEX_HEIGHT;
			        // The last of the five buttons gets no left margin here and keeps whatever the
			        // layout gives it.
			        if(i < (index_buttons.length-1))
			        {
			            lp.leftMargin = PX_INDEX_HORIZONTAL_MARGIN;
			        }
				    index.setLayoutParams(lp);
				}
				
				view.setPadding(0, PX_INDEX_VERTICAL_MARGIN, 0, 0);
			}
			
			if(position < getCount()) {
                // The cast requires getSections to return an actual String[]; any other array type
                // throws ClassCastException.
                String[] sections = (String[])_indexer.getSections();
				if(sections != null) {
                    int count;
                    int indexPos;
                    
                    // Rows 0–4 are full and row 5 holds NUM_LAST_ALPHABETS. From row 6 on, only
                    // the last row may be partial and holds (sections + 3) % 5 buttons when that is
                    // non-zero, which is 3 for 30 sections. No row reads past the section array.
                    if (position <= NUM_COLUMS) {
                        count = index_buttons.length;
                        
                        if (position == NUM_COLUMS)
                        {
                            count = NUM_LAST_ALPHABETS;
                        }
                    }
                    else {
                        count = index_buttons.length;
                        
                        if (position >= (getCount()-1)
                                && (sections.length + NUM_LAST_REST_ALPHABETS) % NUM_COLUMS != 0) {
                            count = (sections.length + NUM_LAST_REST_ALPHABETS) % NUM_COLUMS;
                        }
                    }
                    
                    // Start section of this row: row 4 starts at 20, and row 7 at 7 * 5 - 3 = 32.
                    indexPos = position * NUM_COLUMS;
                    if (position > NUM_COLUMS) {
                        indexPos -= NUM_LAST_REST_ALPHABETS;
                    }
                    // Clamps the count so reads stop at the last section. A row starting at or
                    // past the end gets 0, and all its buttons are blanked below.
                    count = Math.min(count, sections.length - indexPos);
                    
                    final int color;
                    // The colour is chosen once per row from the table's enabled state, so
                    // setEnabled must refresh the rows for it to change.
                    if (MhlIndexTable.this.isEnabled()) {
                        color = R.color.mhl_list_item_main_font_color;
                    } else {
                        color = R.color.mhl_tone_down_color;
                    }
                    
                    int i = 0;
					for (i=0;i < count; i++,indexPos++) {
						// Copied to a final local so each listener keeps its own section index.
						final int positionIndex = indexPos;
						final String index = sections[positionIndex];
						TextView indexBtn = (TextView)view.findViewById(index_buttons[i]);
						
						indexBtn.setText(index);
						
						if (MhlIndexTable.this.isEnabled()) {
	                        indexBtn.setOnClickListener(new OnClickListener() {
	                            @Override
	                            public void onClick(View v) {
	                                // A click scrolls the client list but leaves _currentPosition
	                                // unchanged.
	                                int pos = _indexer.getPositionForSection(positionIndex);
	                                _list.setSelection(pos);
	                                
	                                if (_onFinishAzSearch != null) {
	                                    _onFinishAzSearch.run();
	                                }
	                            }
	                        });
						}
						else {
						    // A recycled row may still hold a listener from when the table was
						    // enabled, so it is cleared explicitly.
						    indexBtn.setOnClickListener(null);
						}
						
						indexBtn.setTextColor(ContextCompat.getColor(_context, color));
                    }
                    
                    // Blanks the slots after count, which a recycled row may still fill with
                    // earlier labels and listeners.
                    for (;i < NUM_COLUMS; i++) {
                        TextView indexBtn = (TextView)view.findViewById(index_buttons[i]);
                        
                        indexBtn.setText("");
		                indexBtn.setOnClickListener(null);
                        indexBtn.setTextColor(ContextCompat.getColor(_context, color));
                    }
				}
			}
			
			return view;
		}
	}
    
    /**
     * なぞり操作イベントハンドラクラスです。
     * 
     */
    class ScrollDetecter implements OnScrollListener {
        private final SectionIndexer _indexer;
        private final ListView _list;
        /**
         * First visible row last synced; -1 forces the next onScroll to sync.
         */
        private int _previousPosition = -1;
        /**
         * Last state from onScrollStateChanged; onScroll does nothing while this is idle.
         */
        private int _scrollState = OnScrollListener.SCROLL_STATE_IDLE;
        
        /**
         * なぞり操作イベントハンドラコンストラクタです。
         * 
         * @param list AZインデックス操作対象となるListView
         */
        public ScrollDetecter(ListView list) {
            if (list == null) {
                throw new IllegalArgumentException();
            }
            
            /* アダプタの取得に失敗してれば例外 */
            ListAdapter adapter = getListAdapter(list);
            if (adapter == null
                    || !(adapter instanceof SectionIndexer)) {
                throw new IllegalStateException();
            }
            
            _indexer = (SectionIndexer)adapter;
            _list = list;
        }
        
        /**
         * リストのスクロール状態が変化したことを検出します。
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            _scrollState = scrollState;
            
            // Starting a drag forgets the last synced row, so the first move scrolls the client
            // list even if the top row has not changed.
            if (_scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                _previousPosition = -1;
                
                if (_onScrollDetected != null) {
                    _onScrollDetected.run();
                }
            }
        }

        /**
         * リストのスクロール状態を検出します。
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // Callbacks that arrive while idle are ignored, so only drags and the flings after
            // them move the client list.
            if (_scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                return;
            }
            
            /* 以前のポジションとすり替わってるか判定 */
            if (_previousPosition != firstVisibleItem) {
                _previousPosition = firstVisibleItem;
                
                int section = 0;
                
                // Same mapping as setSelection and getView, with the top visible row standing in
                // for the chosen row.
                if(firstVisibleItem <= NUM_COLUMS) {
                    section = firstVisibleItem * NUM_COLUMS;                            
                }
                else {
                    section = (firstVisibleItem * NUM_COLUMS) - NUM_LAST_REST_ALPHABETS;
                }
                
                int position = _indexer.getPositionForSection(section);
                
                /* リストの選択項目を変更 */
                _list.setSelection(position);
            }
        }
    }
}
