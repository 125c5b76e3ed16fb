/*
 * A grid of index buttons bound to a ListView whose adapter is a SectionIndexer; tapping a button,
 * or scrolling the grid, moves the list to the matching section. The grid adds three extra cells,
 * shows 27 to 29 as blank, and shifts sections from 27 onward by three. Message 0 on _handler
 * drives the fade-out. A finger lift schedules it 3 s later, a button tap 0.5 s later, and showing
 * the grid in auto mode 3 s later, while a touch down cancels it. On handling, the grid fades out
 * over 500 ms and then becomes GONE.
 */
package com.renvetro.kmc.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.renvetro.kmc.R;

public class IndexTable extends GridView {
	
	/** インデックスボタンスキップ位置 開始インデックス */
	private static final int SKIP_INDEX_START = 27;
	/** インデックスボタンスキップ位置 終了インデックス */
	private static final int SKIP_INDEX_END = 29;
	
	public IndexTable(Context context) {
		super(context);
	}
	
	public IndexTable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * A non-null list must already have an adapter that implements SectionIndexer, or the helper
	 * constructors throw IllegalStateException.
	 */
	public void setListView(ListView list)
	{
		if(list == null){
			setAdapter(null);
			setOnScrollListener(null);
		}else{
			final ListAdapter adapter = new IndexButtonAdapter(getContext(), list);
			setAdapter(adapter);
			setOnScrollListener(new ScrollDetecter(list));
		}
	}
	
    private boolean _isAutoFadeout = true;
    public void setAutoFadeoutMode(boolean isFadeout){
    	_isAutoFadeout = isFadeout;
    }
	
	@Override
	public void setVisibility(int visibility)
	{
        if (visibility == View.VISIBLE) {
        	if( _isAutoFadeout ){
                startFadeIn();
        	}else{
        		super.setVisibility(View.VISIBLE);
        	}
        } else {
        	super.setVisibility(visibility);
        }

        // Any pending fade-out is cancelled on every call and rescheduled only for VISIBLE in auto
        // mode.
        _handler.removeMessages(0);
        if (visibility == View.VISIBLE) {
        	if( _isAutoFadeout ){
	            long fadeOutMillSeconds = SystemClock.uptimeMillis() + 3000;
	            _handler.sendEmptyMessageAtTime(0, fadeOutMillSeconds);
        	}
        }
	}
	
    private void startFadeIn() {
        AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
        fadeIn.setDuration(500);
        startAnimation(fadeIn);
        // Calls super to skip this class's override, which would otherwise reschedule the
        // fade-out.
        super.setVisibility(View.VISIBLE);
    }
    
    private void startFadeout() {
        AlphaAnimation fadeout = new AlphaAnimation(1f, 0f);
        fadeout.setDuration(500);
        fadeout.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
	            // IndexTable.super reaches GridView's setVisibility, so hiding does not pass
	            // through the override.
	            IndexTable.super.setVisibility(View.GONE);
			}
        });
        startAnimation(fadeout);
    }
    
    private void cancelAnimation() {
        clearAnimation();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // A touch down stops the pending fade-out and any running animation, and lifting the
            // finger restarts the 3 s timer whatever the auto mode.
            case MotionEvent.ACTION_DOWN:
                _handler.removeMessages(0);
                cancelAnimation();
                break;
            case MotionEvent.ACTION_UP:
                _handler.removeMessages(0);
                long fadeOutMillSeconds = SystemClock.uptimeMillis() + 3000;
                _handler.sendEmptyMessageAtTime(0, fadeOutMillSeconds);
                break;
        }
        return super.onTouchEvent(ev);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _handler.removeMessages(0);
                intercept = super.onInterceptTouchEvent(ev);
                break;
            default:
                intercept = super.onInterceptTouchEvent(ev);
                break;
        }
        return intercept;
    }
    
    /**
     * Every message starts the fade-out; only what = 0 is ever sent or removed.
     */
    private final Handler _handler  = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            startFadeout();
        }
    };
	
	/**
	 * While the user scrolls the grid, moves the list to the section of the grid's first visible
	 * cell.
	 */
	class ScrollDetecter implements AbsListView.OnScrollListener {
		
		private final SectionIndexer _indexer;
		private final ListView _list;
		private int _previousPosition = -1;
		private int _scrollState = OnScrollListener.SCROLL_STATE_IDLE;
		
		public ScrollDetecter(ListView list){
			if(list == null){
				throw new IllegalArgumentException();
			}
			final ListAdapter adapter = list.getAdapter();
			if(adapter == null || !(adapter instanceof SectionIndexer)){
				throw new IllegalStateException();
			}
			_indexer = (SectionIndexer)adapter;
			_list = list;
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			_scrollState = scrollState;
			// A new touch scroll clears the remembered cell so that the first onScroll always
			// moves the list.
			if(_scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
				_previousPosition = -1;
			}
		}
		
		@Override
		public void onScroll(
				AbsListView view,
				int firstVisibleItem,
				int visibleItemCount,
				int totalItemCount)
		{
			// Ignores onScroll calls made while idle, such as those during layout.
			if(_scrollState == OnScrollListener.SCROLL_STATE_IDLE){
				return;
			}
			
			// For example, first visible cell 30 maps to section 27, and cells 27 to 29 map to 24
			// to 26.
			if(firstVisibleItem >= SKIP_INDEX_START){
				firstVisibleItem -= 3;
			}
			
			// Skips setSelection when the section has not changed.
			if(_previousPosition == firstVisibleItem){
				return;
			}
			
			_previousPosition = firstVisibleItem;
			int position = _indexer.getPositionForSection(firstVisibleItem);
			_list.setSelection(position);
		}
	}

	class IndexButtonAdapter extends BaseAdapter {
		
		private final SectionIndexer _indexer;
		private final ListView _list;
		private final LayoutInflater _inflater;
		
		public IndexButtonAdapter(Context context, ListView list){
			if(context == null || list == null){
				throw new IllegalArgumentException();
			}
			final ListAdapter adapter = list.getAdapter();
			if(adapter == null || !(adapter instanceof SectionIndexer)){
				throw new IllegalStateException();
			}
			_indexer = (SectionIndexer)adapter;
			_list = list;
			_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount()
		{
			Object[] indice = _indexer.getSections();
			// For example, 26 sections give 29 cells; null sections give 0.
			return (indice == null? 0 : indice.length + 3);
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			
			if(view == null){
				view = _inflater.inflate(R.layout.table_item_index, null);
			}
			
			// The cast requires getSections to return a String array.
			final String[] sections = (String[])_indexer.getSections();
			// Cells past the last one are returned as is, so a recycled view keeps its old label
			// and listener.
			if(sections == null || sections.length + 3 <= position){
				return view;
			}
			
			TextView label = (TextView)view.findViewById(R.id.index_label);
			if(label != null){
				// A cell is blank when it is one of 27 to 29, or when there are fewer than 27
				// sections and the cell lies past them; for example, 10 sections give 13 cells
				// with cells 10 to 12 blank.
				if((SKIP_INDEX_START <= position && position <= SKIP_INDEX_END)
						|| (sections.length < SKIP_INDEX_START && sections.length <= position)){
					label.setText(" ");
					
					OnClickListener l = new View.OnClickListener(){
						@Override
						public void onClick(View view)
						{
							_handler.removeMessages(0);
							_handler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + 500);
						}
					};
					view.setOnClickListener(l);
				}else{
					// For example, cell 30 maps to section 27 and cell 5 to section 5.
					int positionIndex = (position <= SKIP_INDEX_END?
							position :
							position - (SKIP_INDEX_END - SKIP_INDEX_START + 1)
					);
					label.setText(sections[positionIndex]);
					
					OnClickListener l = new View.OnClickListener(){
						@Override
						public void onClick(View view)
						{
							// Moves the list to the first item of the tapped section and brings
							// the fade-out forward to 500 ms.
							int pos = _indexer.getPositionForSection(positionIndex);
							_list.setSelection(pos);
							_handler.removeMessages(0);
							_handler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + 500);
						}
					};
					view.setOnClickListener(l);
				}
			}
			return view;
		}
	}
}
