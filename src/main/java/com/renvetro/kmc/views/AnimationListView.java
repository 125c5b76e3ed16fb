/*
 * List view that slides its visible rows in from the right the first time it is laid out with
 * children, and tells observers when that entrance has ended. A status field moves from not
 * started to started to finished. onLayout starts the animations; the end of the last row's
 * animation, or any touch, finishes them; resetAnimation returns to not started so the next layout
 * plays again. Item clicks go through an internal listener that holds them back while an
 * MHLMusicTabListActivity host reports it is running.
 */
package com.renvetro.kmc.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.StaleDataException;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.music.activities.MHLMusicTabListActivity;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.ListBuilder;
import com.renvetro.kmc.tools.ObservableWrapper;

import java.util.List;
import java.util.Observer;

public class AnimationListView extends ListView {

    private static final String TAG = AnimationListView.class.getSimpleName();
    /**
     * Only these three states are used. _animationStatus leaves NOT_STARTED only through onLayout
     * and returns to it only through resetAnimation.
     */
    private static final int STATUS_ANIMATION_NOT_STARTED = 0;
    private static final int STATUS_ANIMATION_STARTED = 1;
    private static final int STATUS_ANIMATION_FINISHED = 2;

    private int _animationStatus = STATUS_ANIMATION_NOT_STARTED;
    /**
     * Animations of the current entrance, kept so a cancel can end them; cancelAllAnimations
     * empties the list.
     */
    private List<Animation> _animations = ListBuilder.createList();
	/**
	 * Changed by setEnabled; while false, onLayout never starts an entrance.
	 */
	private boolean isEnableAnimation = true;

    /**
     * Observers are told, with that status, when the state becomes FINISHED.
     */
    private ObservableWrapper _animationFinishedObservable = new ObservableWrapper();

    public AnimationListView(Context context) {
        super(context);
    }

    public AnimationListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // STATUS_ANIMATION_NOT_STARTEDの場合のみ。
        if (isEnableAnimation && _animationStatus == STATUS_ANIMATION_NOT_STARTED) {
	        // With no children yet, the status stays NOT_STARTED and the check repeats at the next
	        // layout.
	        if (getChildCount() > 0) {
                // Animation needs the visual effect setting on and the media scanner status off.
                // Otherwise the entrance is skipped but still reported as finished.
                if (PreferenceUtilities.getVisualEffect(getContext()) &&
                        !PreferenceUtilities.getMediaScannerStatus(getContext())) {
                    int h = 0;
                    int height = getHeight();
                    // アニメーションを設定
                    for (int i = 0; i < getChildCount(); i++) {
                        View view = getChildAt(i);
                        // Each row starts shifted right by its own width and slides into place
                        // over 1000 ms, starting 100 ms after the row above. With 200 px rows in a
                        // 500 px list, the running total goes 200, 400, 600 and the loop stops at
                        // the third row, so three rows animate and the last finishes 1200 ms after
                        // the start.
                        TranslateAnimation animation = new TranslateAnimation(
                                view.getWidth(), 0f, 0f, 0f);
                        animation.setStartOffset(i * 100);
                        animation.setDuration(1000);
                        animation.setInterpolator(new AccelerateDecelerateInterpolator());
                        _animations.add(animation);
                        view.setAnimation(animation);
                        h += view.getHeight();
                        // 子の高さの合計がリストの高さを超えたら打ち切る
                        if (h > height) {
                            break;
                        }
                    }
                    // アニメーションを開始
                    if (_animations.size() > 0) {
                        // Only the last animation, which starts latest and so ends last, reports
                        // the end. The status check stops an entrance already ended by a touch or
                        // a reset from being moved to FINISHED again.
                        _animations.get(_animations.size() - 1)
                                .setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        if (_animationStatus == STATUS_ANIMATION_STARTED) {
                                            setAnimationStatus(STATUS_ANIMATION_FINISHED);
                                        }
                                    }
                                });

                        for (Animation animation : _animations) {
                            animation.start();
                        }
                        // Set after starting, so isAnimation reports true for the whole entrance.
                        setAnimationStatus(STATUS_ANIMATION_STARTED);
                    }
                } else {
                    //エフェクトがない場合でも終了を通知する。
                    setAnimationStatus(STATUS_ANIMATION_FINISHED);
                }
	        }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // アニメーションを中断する制御
        if (_animationStatus == STATUS_ANIMATION_STARTED) {
            // A touch during the entrance ends it without hiding rows, and observers receive it as
            // a normal finish.
            cancelAllAnimations(false);
            setAnimationStatus(STATUS_ANIMATION_FINISHED);
        }

        // IllegalStateException発生時のバグ対応
        boolean handled = true;
        // An IllegalStateException from ListView is logged, and the event is reported as handled.
        try {
        	handled = super.onTouchEvent(ev);
        } catch (IllegalStateException e) {
            AppLog.d(TAG, e.toString());
        }

        return handled;
    }

    /**
     * Hides the current rows and rearms the entrance, so the next layout with children slides them
     * in again.
     */
    public void resetAnimation() {
        cancelAllAnimations(true);
        setAnimationStatus(STATUS_ANIMATION_NOT_STARTED);
    }

    /**
     * Clears the animation of every attached child, zeroes the duration of each stored animation,
     * and forgets them all. changeVisibility also makes the children invisible.
     */
    private void cancelAllAnimations(boolean changeVisibility) {
        // 全アニメーションをキャンセルする
        int num = getChildCount();
        for (int i = 0; i < num; i++) {
            View child = getChildAt(i);
            if (child != null) {
                child.clearAnimation();

                if (changeVisibility) {
                    child.setVisibility(View.INVISIBLE);
                }
            }
        }
        for (Animation animation : _animations) {
            animation.setDuration(0);
        }
        _animations.clear();
    }

    /**
     * A call with the current status does nothing, so observers get one notice per move into
     * FINISHED.
     */
    private void setAnimationStatus(int status) {
        if (_animationStatus != status) {
            _animationStatus = status;

            if (status == STATUS_ANIMATION_FINISHED) {
                _animationFinishedObservable.notifyObservers(status);
            }
        }
    }

    public boolean isAnimation() {
        return _animationStatus == STATUS_ANIMATION_STARTED;
    }

    public void addAnimationFinishedObserver(Observer observer) {
        _animationFinishedObservable.addObserver(observer);
    }

    public void deleteAnimationFinishedObserver(Observer observer) {
        _animationFinishedObservable.deleteObserver(observer);
    }

	@Override
	public void setEnabled(boolean enabled) {
		this.isEnableAnimation = enabled;
	}

	/**
	 * The caller's listener; ListView itself only ever holds _wrapperListener.
	 */
	private AdapterView.OnItemClickListener _clientListener = null;
    private final AdapterView.OnItemClickListener _wrapperListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A click passes unless the host is an MHLMusicTabListActivity whose isRunning
                    // returns true; a null context also drops the click.
                    boolean enable = true;

                    Context context = getContext();
                    if (context != null) {
                        if (context instanceof MHLMusicTabListActivity) {  // MHLの場合のみフラグチェックする
                            enable = !((MHLMusicTabListActivity)context).isRunning();
                        }
                    }
                    if (context != null && enable) {
                        invokeCallback(parent, view, position, id);
                    }
                }

                private void invokeCallback(AdapterView<?> parent, View view, int position, long id) {
                    if (_clientListener != null) {
                        _clientListener.onItemClick(parent, view, position, id);
                    }
                }
    };

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // A null listener still registers the wrapper, which then ignores clicks.
        _clientListener = listener;
        super.setOnItemClickListener(_wrapperListener);
    }

	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // StaleDataExceptionはログに出して無視する
        try {
            // A StaleDataException during a resize is logged and not rethrown.
            super.onSizeChanged(w, h, oldw, oldh);
        } catch (StaleDataException e) {
            AppLog.d(TAG, e.toString());
        }
	}

}
