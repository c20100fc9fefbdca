/*
 * Draws a vertical track, a filled part from the thumb down to the bottom, and the thumb. A touch
 * is turned into a progress value by trackTouch and setProgress with fromUser true, while the
 * public setProgress and setMax pass false. The listener gets onStartTrackingTouch and
 * onStopTrackingTouch around each gesture.
 */
package kr.valnofen.tomplayerfull.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar standing upright: 0 at the bottom, max at the top. Progress stays within 0..max, and
 * onProgressChanged fires only when the value really changes. A disabled bar ignores touch.
 */
public class VerticalSeekBar extends View {
	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);
		void onStartTrackingTouch(VerticalSeekBar seekBar);
		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	/**
	 * In pixels; half of it stays clear at each end of the travel so the thumb is never cut off.
	 */
	private static final int THUMB_HEIGHT = 16;

	private int m_nMax = 100;
	private int m_nProgress = 0;
	private OnSeekBarChangeListener m_oListener = null;
	private final Paint m_oPaint = new Paint();

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getProgress() {
		return m_nProgress;
	}

	public void setProgress(int progress) {
		setProgress(progress, false);
	}

	public void setMax(int max) {
		// A negative max becomes 0; progress is then clamped again, which can fire
		// onProgressChanged with fromUser false when the range shrinks.
		m_nMax = Math.max(0, max);
		setProgress(m_nProgress, false);
		invalidate();
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		m_oListener = listener;
	}

	private void setProgress(int progress, boolean fromUser) {
		// Example with max 100: -5 becomes 0 and 130 becomes 100; if the clamped value equals the
		// current one, nothing is redrawn or reported.
		progress = Math.max(0, Math.min(m_nMax, progress));
		if(progress == m_nProgress) {
			return;
		}
		m_nProgress = progress;
		invalidate();
		if(m_oListener != null) {
			m_oListener.onProgressChanged(this, progress, fromUser);
		}
	}

	// Bottom edge of the thumb's travel and the height it travels over.
	private int getTrackBottom() {
		// Example with a height of 200 and no padding: the bottom is 192 and getTrackHeight gives
		// 184.
		return getHeight() - getPaddingBottom() - THUMB_HEIGHT / 2;
	}

	private int getTrackHeight() {
		// Kept at least 1 so that trackTouch never divides by zero on a very small view.
		return Math.max(1, getTrackBottom() - getPaddingTop() - THUMB_HEIGHT / 2);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!isEnabled()) {
			return false;
		}
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Keeps a scrolling parent from taking over the drag once it has started here.
			getParent().requestDisallowInterceptTouchEvent(true);
			if(m_oListener != null) {
				m_oListener.onStartTrackingTouch(this);
			}
			trackTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The release point is applied before onStopTrackingTouch, so the listener sees the
			// final value first.
			trackTouch(event);
			if(m_oListener != null) {
				m_oListener.onStopTrackingTouch(this);
			}
			break;
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	private void trackTouch(MotionEvent event) {
		// Example: bottom 192, height 184, touch at y 100 gives (192 - 100) / 184 = 0.5, so
		// progress 50 with max 100. Touches past either end give a fraction below 0 or above 1,
		// which setProgress clamps.
		float fraction = (getTrackBottom() - event.getY()) / getTrackHeight();
		setProgress(Math.round(fraction * m_nMax), true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int centreX = getWidth() / 2;
		int bottom = getTrackBottom();
		// With max 0 the thumb sits at the bottom; integer division rounds its offset down.
		int thumbY = bottom - (m_nMax == 0 ? 0 : m_nProgress * getTrackHeight() / m_nMax);

		m_oPaint.setColor(isEnabled() ? 0xFF546E7A : 0xFF37474F);
		// The full track from top padding to bottom padding, 6 pixels wide.
		canvas.drawRect(centreX - 3, getPaddingTop(), centreX + 3, getHeight() - getPaddingBottom(), m_oPaint);
		m_oPaint.setColor(isEnabled() ? 0xFF29B6F6 : 0xFF607D8B);
		// The filled part runs from the thumb down to the bottom.
		canvas.drawRect(centreX - 3, thumbY, centreX + 3, getHeight() - getPaddingBottom(), m_oPaint);
		m_oPaint.setColor(isEnabled() ? 0xFFFFFFFF : 0xFF90A4AE);
		// The thumb is 28 pixels wide and THUMB_HEIGHT tall, centred on thumbY.
		canvas.drawRect(centreX - 14, thumbY - THUMB_HEIGHT / 2, centreX + 14, thumbY + THUMB_HEIGHT / 2, m_oPaint);
	}
}
