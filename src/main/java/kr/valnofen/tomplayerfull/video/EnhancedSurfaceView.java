/*
 * Turns taps on a video surface into callbacks: every touch event goes to a GestureDetector, whose
 * single-tap-up callback notifies each registered listener with the up event.
 */
package kr.valnofen.tomplayerfull.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.util.ArrayList;

/**
 * SurfaceView that reports a single tap to its tap listeners.
 */
public class EnhancedSurfaceView extends SurfaceView {
	public interface TapListener {
		void onTap(MotionEvent event);
	}

	private ArrayList<TapListener> m_oTapListeners = new ArrayList<TapListener>();
	private GestureDetector m_oGestureDetector;

	public EnhancedSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		m_oGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Keeps the gesture so the up event arrives.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Listeners run in the order they were added; there is no way to remove one.
				for (TapListener listener : m_oTapListeners) {
					listener.onTap(e);
				}
				return true;
			}
		});
	}

	public void addTapListener(TapListener listener) {
		m_oTapListeners.add(listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// SurfaceView's own touch handling is bypassed. Returning true on the down event keeps the
		// rest of the gesture coming here.
		return m_oGestureDetector.onTouchEvent(event);
	}
}
