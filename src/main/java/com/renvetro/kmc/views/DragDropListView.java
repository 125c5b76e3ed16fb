/*
 * A ListView that, when sortable mode is on, lets a touch that lands inside a set horizontal band
 * pick up a row and drag a bitmap copy of it over the screen. onTouchEvent sends DOWN through
 * judgeStartDrag and startDrag, MOVE to duringDrag, UP to stopDrag(true), and CANCEL or OUTSIDE to
 * stopDrag(false). Before each call, storeMotionEvent copies the event's coordinates and times
 * into fields, and those methods read the fields rather than the event. The floating image is an
 * ImageView added to the WindowManager, moved only vertically while dragging and removed when the
 * drag stops. An OnDragListener is told of the start, each move, and the drop or cancel, and the
 * value its onDuringDrag returns replaces the stored origin row.
 */
package com.renvetro.kmc.views;

import android.content.Context;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.renvetro.kmc.tools.AppLog;

/**
 * ドラッグ・ドロップ機能を持つListView
 * 
 * @type 汎用
 *
 */
public class DragDropListView extends ListView {

	/**
	 * Drag callbacks. The view uses only the result of onDuringDrag, which becomes the origin row
	 * for later moves and for the drop.
	 */
	public interface OnDragListener {
		int onStartDrag(int positionFrom);
		int onDuringDrag(int positionFrom, int positionTo);
		boolean onDragDrop(int positionFrom, int positionTo);
		boolean onStopDrag();
	}
	
	/**
	 * Default listener that keeps the origin row unchanged on every move.
	 */
	public static class SimpleDragListener implements OnDragListener {
		@Override
		public int onStartDrag(int positionFrom) {
			return positionFrom;
		}
		@Override
		public int onDuringDrag(int positionFrom, int positionTo) {
			return positionFrom;
		}
		@Override
		public boolean onDragDrop(int positionFrom, int positionTo) {
			// True when the target is a real row, or when the origin is a real row that differs
			// from the target; for example (3, -1) gives true and (-1, -1) gives false.
			return (positionFrom != positionTo && positionFrom >= 0) || positionTo >= 0;
		}
		@Override
		public boolean onStopDrag() {
			return true;
		}
	}
	
	private static final String TAG = DragDropListView.class.getSimpleName();
	
	/**
	 * Pixels the list is shifted on each MOVE while the finger is in the fast or slow edge zone.
	 */
	private static final int SCROLL_SPEED_FAST = 25;
	private static final int SCROLL_SPEED_SLOW = 8;
	
	private static final Bitmap.Config DRAG_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
	
	public DragDropListView(Context context) {
		super(context);
	}
	public DragDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public DragDropListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	// ==========================
	// Field
	private OnDragListener _dragListener = new SimpleDragListener();
	private boolean _sortableMode = false;
	
	/**
	 * Last stored event values, read by startDrag, duringDrag and stopDrag; -1 until the first
	 * event is stored.
	 */
	private int _previousX = -1;
	private int _previousY = -1;
	private long _previousEventTime = -1;
	private long _previousDownTime = -1;
	/**
	 * Inclusive x range in pixels where a DOWN starts a drag; the default is 0 to 50.
	 */
	private int _startXForStartDragging = 0;
	private int _endXForStartDragging = 50;
	
	// ドラッグ開始時の位置を保持する
	private int _positionFrom = -1;

	// ドラッグ制御
	private boolean _isDragging = false;
	private Bitmap _dragBitmap = null;
	/**
	 * Alpha 128, so the drag image's default backing is half-transparent white.
	 */
	private int _bitmapBackgroundColor = Color.argb(128, 255, 255, 255);
	private ImageView _dragImageView;
	private WindowManager.LayoutParams _layoutParams;
	
	// ==========================
	// Listener
	public void setOnDragListener(OnDragListener listener){
		_dragListener = listener;
	}
	
	public void setSortable(boolean sortable){
		_sortableMode = sortable;
	}

	/**
	 * Does not call super, so the list's own background is left unchanged; the color is only used
	 * behind the drag image.
	 */
	@Override
	public void setBackgroundColor(int color){
		_bitmapBackgroundColor = color;
	}

	/**
	 * For example, start 20 and width 40 accept x from 20 to 60 inclusive.
	 */
	public void setRangeForStartDragging(int start, int width){
		_startXForStartDragging = start;
		_endXForStartDragging = start + width;
	}
	
	/**
	 * ドラッグ開始判断機能をもったタッチイベントの取得
	 * ソーターボックスの任意のX座標範囲内にあるとき
	 * ドラッグが開始でき、そうでないときは基本イベントとして処理される
     */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning true consumes the event, so the ListView's own handling never sees it.
		boolean retVal = true;
		
		if(!_sortableMode){
			// ソート機能がオフなのでスキップ
			retVal = super.onTouchEvent(event);
			return retVal;
		}
		
	    switch(event.getAction())
	    {
	    case MotionEvent.ACTION_DOWN:
	
	    	// Even when a drag starts, the DOWN still falls through to super.onTouchEvent below.
	    	boolean isStartDrag = judgeStartDrag((int)event.getX(), (int)event.getY());
	    	if( isStartDrag ){
	    		// ドラッグ開始
	    		storeMotionEvent(event);
	    		startDrag();
	    	}
	    	break;
	    case MotionEvent.ACTION_UP:
	
	    	// A drop consumes the UP only when a drag image existed; otherwise the list handles
	    	// the UP normally, such as for a click.
	    	storeMotionEvent(event);
	    	boolean isStopDrag_Drop = stopDrag(true);
	    	if( isStopDrag_Drop ){
	    		return retVal;
	    	}
	    	break;
	    case MotionEvent.ACTION_MOVE:

	    	storeMotionEvent(event);
	    	// While dragging, MOVE is consumed so the list does not also scroll under the finger.
	    	boolean isMove = duringDrag();
	    	if( isMove ){
	    		return retVal;
	    	}
	    	break;
	    // Both actions end the drag as a cancel rather than a drop.
	    case MotionEvent.ACTION_OUTSIDE:
	    case MotionEvent.ACTION_CANCEL:

	    	storeMotionEvent(event);
	    	boolean isStopDrag_Cancel = stopDrag(false);
	    	if( isStopDrag_Cancel ){
	    		return retVal;
	    	}
	    	break;
	    default:
	      break;
	    }
	    
	    retVal = super.onTouchEvent(event);
	    return retVal;
	}

	/**
	 * タッチの位置によりドラッグ状態へと遷移するか判断する
	 * @param x
	 * @param y
	 * @return
	 */
	private boolean judgeStartDrag(int x, int y){
		// Only x is checked, and both ends are inclusive.
		if( x >= _startXForStartDragging && x <= _endXForStartDragging ){
			return true;
		}
		
		return false;
	}
	
	/**
	 * タッチイベントを保持(座標とイベント時刻・ダウン時刻)
	 * @param event
	 */
	private void storeMotionEvent(MotionEvent event){
		_previousX = (int) event.getX();
		_previousY = (int) event.getY();
		_previousEventTime = event.getEventTime();
		_previousDownTime = event.getDownTime();
	}

	/**
	 * ドラッグ開始
	 * @return ドラッグ開始ならtrue  そうでなければfalse (メモリ不足などの理由で)
	 */
	public boolean startDrag(){
		boolean isStarted = false;
		
		// pointToPosition gives INVALID_POSITION (-1) when the point is not on a row, in which
		// case no drag starts.
		_positionFrom = pointToPosition(_previousX , _previousY);
		
		if (_positionFrom >= 0) {
			_isDragging = true;
			View dragView = getChildByIndex(_positionFrom);
			Canvas canvas    = new Canvas();
			WindowManager wm = getWindowManager();
			
			// The bitmap matches the row's size. If memory runs out, the drag flag is reset and no
			// image is shown.
			try{
				_dragBitmap = Bitmap.createBitmap(
					dragView.getWidth(),
					dragView.getHeight(),
					DRAG_BITMAP_CONFIG
				);
			}catch(OutOfMemoryError e){
				AppLog.d(TAG,e.toString());
				// Bitmapを作成できなかった場合はfalseを返すのみとする
				_isDragging = false;
				return isStarted; // false
			}
			
			canvas.setBitmap(_dragBitmap);

			dragView.draw(canvas);

			// Removes an image left over from an earlier drag before a new one is added.
			if (_dragImageView != null) {
				wm.removeView(_dragImageView);
			}

			// The layout params are created once and then reused for every later drag.
			if (_layoutParams == null) {
				// WindowManagerの設定を行う。
				initLayoutParams();
			}
			
			_dragImageView = new ImageView(getContext());
			_dragImageView.setBackgroundColor(_bitmapBackgroundColor);
			_dragImageView.setImageBitmap(_dragBitmap);

			wm.addView(_dragImageView, _layoutParams);

	        if (_dragListener != null) {
	            _dragListener.onStartDrag(_positionFrom);
	        }
			
	        // Places the image under the finger at once; its true result becomes startDrag's
	        // return value.
	        isStarted = duringDrag();
		}
		
		return isStarted;
	}

	/**
	 * ドラッグ中
	 * @return
	 */
    private boolean duringDrag() {
        boolean isDuringDrag = false;

        if (_isDragging && _dragImageView != null) {
            final int x = _previousX;
            final int y = _previousY;
            // Edge zones: for a height of 900, fast above 100 and below 800, slow above 225 and
            // below 675, with no scrolling between.
            final int height = getHeight();
            final int whalfHeight = height / 2;
            final int wfastScrollTop = height / 9;
            final int wfastScrollBottom = height - wfastScrollTop;
            final int wslowScrollTop = height / 4;
            final int wslowScrollBottom = height - wslowScrollTop;
            
            // 位置判定
            int scrollSpeed = 0;

            // No auto-scroll during the first 500 ms after the DOWN, measured as event time minus
            // down time.
            if( (_previousEventTime - _previousDownTime) < 500 ){
                scrollSpeed = 0;
            }else if (y < wslowScrollTop) {
                if (y < wfastScrollTop) {
                    scrollSpeed = -SCROLL_SPEED_FAST;
                } else {
                    scrollSpeed = -SCROLL_SPEED_SLOW;
                }
            } else if (y > wslowScrollBottom){
                if (y > wfastScrollBottom) {
                    scrollSpeed = SCROLL_SPEED_FAST;
                } else {
                    scrollSpeed = SCROLL_SPEED_SLOW;
                }
            }

            if (scrollSpeed != 0) {
                // Anchors on the row at the list's vertical middle, and falls back to y = divider
                // height + 64 when the middle falls in a gap.
                int position = pointToPosition(0, whalfHeight);
                
                if (position == INVALID_POSITION) {
                    position = pointToPosition(0, getDividerHeight() + 64);
                }

                View vchild = getChildByIndex(position);

                if (vchild != null) {
                	/* リストの移動処理　　ドラッグスピードに合わせて、ドロップ先の位置も変化させる */
                    int movement = vchild.getTop() - scrollSpeed;
                    
                    setSelectionFromTop(position, movement);
                }
            }

            // 高さが負の場合はアイコンを非表示とする
            if(_dragImageView.getHeight() < 0){
            	_dragImageView.setVisibility(View.INVISIBLE);
            }else{
            	_dragImageView.setVisibility(View.VISIBLE);
            }

            // Only y changes here; x keeps the value set in initLayoutParams.
            updateLayoutParam(x, y);
            getWindowManager().updateViewLayout(_dragImageView, _layoutParams);

            if (_dragListener != null) {
            	// The target is -1 when the finger is not over a row. The listener's return value
            	// becomes the origin that later moves and the drop report.
            	int positionTo = pointToPosition(x, y);
                _positionFrom = _dragListener.onDuringDrag(_positionFrom, positionTo);
            }

            isDuringDrag = true;
        }
        return isDuringDrag;
    }

	/**
	 * ドラッグ完了処理
	 * @param isDrop trueのときドロップ完了を通知    falseのときキャンセルを通知
	 * @return ドロップ完了処理を終えた事を返すならtrue
	 */
	private boolean stopDrag(boolean isDrop){
		boolean isStopedDrag = false;
		
		// Does nothing unless a drag is active. The listener is notified before cleanup, and the
		// drop target comes from the last stored coordinates, which are the UP's.
		if (_isDragging) {
			if (_dragListener != null) {
				if( isDrop ){
					_dragListener.onDragDrop(_positionFrom, pointToPosition(_previousX, _previousY));
				}else{
					_dragListener.onStopDrag();
				}
			}

			_isDragging = false;

			// Returns true only when an image was shown. That result lets onTouchEvent consume the
			// UP or CANCEL.
			if ( _dragImageView != null) {
				getWindowManager().removeView( _dragImageView);
				_dragImageView.setImageBitmap(null);
				_dragImageView = null;
				// recycle frees the pixel memory, so the bitmap must not be drawn again.
				_dragBitmap.recycle();
				_dragBitmap = null;
				isStopedDrag = true;
			}
			
		}
		
		return isStopedDrag;
	}

	 /**
	 * このListViewが所属しているWindowManagerの取得
	 * @return
	 */
	private WindowManager getWindowManager(){
		return (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * 指定したリストインデックスの表示上のビューを取得
	 * @param index リストインデックス
	 * @return リストのインデックスに対応した表示上ビュー
	 */
	private View getChildByIndex(int index){
		// Converts an adapter position to a child index; for example, position 12 with first
		// visible 10 gives child 2. getChildAt returns null for rows that are off screen.
		return getChildAt(index - getFirstVisiblePosition());
	}

	/**
	 * WindowLayoutParamsの初期化
	 */
	private void initLayoutParams(){
		_layoutParams            = new WindowManager.LayoutParams();
		_layoutParams.gravity	= Gravity.TOP | Gravity.LEFT;	// 配置
		_layoutParams.width		= WindowManager.LayoutParams.WRAP_CONTENT;
		_layoutParams.height    = WindowManager.LayoutParams.WRAP_CONTENT;
		// The image neither takes focus nor receives touches, so events still reach the list; the
		// flags also keep the screen on and let the window extend past the screen edges.
		_layoutParams.flags		= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		_layoutParams.format    = PixelFormat.TRANSLUCENT;
		_layoutParams.windowAnimations = 0;

		// getLeft and getTop are relative to this view's parent, not to the screen.
		_layoutParams.x         = getLeft();
		_layoutParams.y         = getTop();
	}

	/**
	 * WindowLayoutParamsの更新
	 * 動的に変化させたい値を変え、ViewからView表示をさせている端末上ウィンドウマネージャの領域に更新をかける
	 */
	private void updateLayoutParam(int x, int y){
		// Places the image 32 px above the finger's y; for example, a top of 100 and y 300 give
		// 368.
		_layoutParams.y = getTop() + y - 32;
	}

	// ================================
	// ListView
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A StaleDataException from the superclass is logged and swallowed so the size change does
		// not throw.
		try{
			super.onSizeChanged(w, h, oldw, oldh);
		}catch(StaleDataException e){
			// データが無効になっていた場合はログのみ出力する
			AppLog.d(TAG,e.toString());
		};
	}
}
