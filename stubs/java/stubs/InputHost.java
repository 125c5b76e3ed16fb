package stubs;

import android.app.Activity;
import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.MotionEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;

/**
 * Stands in for the host's input injection (InputManagerGlobal.injectInputEvent, which
 * Instrumentation.sendPointerSync uses): the event goes, on the main looper, to the window of
 * the activity in front.
 */
@Implements(InputManagerGlobal.class)
public class InputHost extends ShadowInputManagerGlobal {
	@Implementation
	protected boolean injectInputEvent(InputEvent event, int mode, int targetUid) {
		new Handler(Looper.getMainLooper()).post(() -> {
			Activity top = Host.top();
			if (top != null && event instanceof MotionEvent) {
				top.dispatchTouchEvent((MotionEvent) event);
			}
		});
		return true;
	}
}
