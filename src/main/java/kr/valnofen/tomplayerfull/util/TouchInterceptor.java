/*
 * Adds drag reordering to a list. While a DropListener is set, a press on a row's move icon is
 * intercepted and starts a drag, which draws a bitmap copy of the row on the list's overlay. Move
 * events reposition the copy and scroll near the edges. On release, the finger's y is mapped to an
 * adapter position and reported as a move, or as a removal when released past the right edge.
 * m_oTiDragImage doubles as the drag flag: it is non-null from tiStartDrag until tiStopDrag, and
 * only then does onTouchEvent handle the drag.
 */
package kr.valnofen.tomplayerfull.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import kr.valnofen.tomplayerfull.R;

/**
 * ListView whose rows can be dragged by their move icon (item_list_playlist_move_icon) while a
 * DropListener is set. A copy of the row follows the finger; on release drop(from, to) gets the
 * adapter positions, and a release past the right edge calls remove(from) instead.
 */
public class TouchInterceptor extends ListView {
	private static final String CLASS_TAG = "TouchInterceptor";

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener m_oTiDropListener = null;
	private RemoveListener m_oTiRemoveListener = null;
	// Copy of the dragged row, drawn on the list's overlay.
	private BitmapDrawable m_oTiDragImage = null;
	private int m_nTiDragSrcPos = -1;
	// Distance from the row's top to the finger, so the copy keeps its grip point.
	private int m_nTiDragGrabY = 0;

	public TouchInterceptor(Context context) {
		super(context);
	}

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		m_oTiDropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		m_oTiRemoveListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (m_oTiDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION) {
				// pointToPosition returns an adapter position, but getChildAt counts only visible
				// children, hence the subtraction.
				View row = getChildAt(pos - getFirstVisiblePosition());
				View icon = row.findViewById(R.id.item_list_playlist_move_icon);
				if (icon != null && icon.getVisibility() == View.VISIBLE) {
					Rect r = new Rect();
					// The hit rect is in the icon's parent's coordinates; the next line converts
					// it to the list's, so it can be compared with the event's x and y.
					icon.getHitRect(r);
					offsetDescendantRectToMyCoords((View) icon.getParent(), r);
					if (r.contains(x, y)) {
						tiStartDrag(row, pos, y);
						// Returning true takes the gesture from the children, so the following
						// move and up events reach onTouchEvent.
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (m_oTiDragImage == null)
			return super.onTouchEvent(ev);
		int y = (int) ev.getY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				tiMoveDrag(y);
				// Scroll when the finger nears the top or bottom edge.
				int edge = getHeight() / 6;
				if (y < edge)
					scrollListBy(-m_oTiDragImage.getBounds().height() / 4);
				else if (y > getHeight() - edge)
					scrollListBy(m_oTiDragImage.getBounds().height() / 4);
				break;
			case MotionEvent.ACTION_UP:
				// Both positions are read before tiStopDrag clears the drag image.
				int from = m_nTiDragSrcPos;
				int to = tiPositionAt(y);
				// The list keeps getting the gesture's events after the finger leaves it, so x can
				// exceed the width.
				boolean blRemove = ev.getX() > getWidth();
				tiStopDrag();
				Util.dLog(CLASS_TAG, ">>> [drop] " + from + " -> " + to);
				if (blRemove) {
					if (m_oTiRemoveListener != null)
						m_oTiRemoveListener.remove(from);
				} else if (to != from) {
					m_oTiDropListener.drop(from, to);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				tiStopDrag();
				break;
		}
		return true;
	}

	private void tiStartDrag(View row, int pos, int y) {
		// Sizes are kept at 1 or more because Bitmap.createBitmap refuses a zero width or height,
		// as on a row not yet laid out.
		Bitmap bm = Bitmap.createBitmap(Math.max(row.getWidth(), 1), Math.max(row.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		// The background colour is painted first, so a transparent row still gives an opaque copy.
		c.drawColor(getResources().getColor(R.color.dragndrop_background));
		row.draw(c);
		m_oTiDragImage = new BitmapDrawable(getResources(), bm);
		m_nTiDragSrcPos = pos;
		m_nTiDragGrabY = y - row.getTop();
		// Positions the copy before it is added, so it appears at the finger, offset by the grab
		// point.
		tiMoveDrag(y);
		getOverlay().add(m_oTiDragImage);
	}

	private void tiMoveDrag(int y) {
		Bitmap bm = m_oTiDragImage.getBitmap();
		int top = y - m_nTiDragGrabY;
		m_oTiDragImage.setBounds(0, top, bm.getWidth(), top + bm.getHeight());
		invalidate();
	}

	private void tiStopDrag() {
		getOverlay().remove(m_oTiDragImage);
		m_oTiDragImage = null;
	}

	/** Adapter position of the row under y; above the rows gives the first, below them the last. */
	private int tiPositionAt(int y) {
		int last = getCount() - 1;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The first visible row whose bottom lies below y wins, so a y above all rows gives
			// the first visible row; the result is clamped to the adapter's range.
			if (y < child.getBottom())
				return Math.min(Math.max(getFirstVisiblePosition() + i, 0), last);
		}
		return last;
	}
}
