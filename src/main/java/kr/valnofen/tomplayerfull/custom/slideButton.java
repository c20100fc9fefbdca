/*
 * Holds a checked flag and has no drawing or click handling of its own. The start value is read
 * from the layout attributes; later changes arrive only through setChecked, which passes the new
 * value to the single listener.
 */
package kr.valnofen.tomplayerfull.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off toggle. The owner flips it on click and draws the state through the background; every
 * setChecked, also an unchanged one, is told to the listener.
 */
public class slideButton extends View {
	public interface OnCheckChangedListner {
		void onCheckChanged(View v, boolean isChecked);
	}

	private boolean m_blChecked = false;
	private OnCheckChangedListner m_oListener = null;

	public slideButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The start state comes from the layout (android:checked).
		m_blChecked = attrs != null
				&& attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "checked", false);
	}

	public boolean isChecked() {
		return m_blChecked;
	}

	public void setChecked(boolean checked) {
		m_blChecked = checked;
		// The old value is not compared, so an unchanged value still reaches the listener.
		if(m_oListener != null) {
			m_oListener.onCheckChanged(this, checked);
		}
	}

	public void setOnCheckChangedListner(OnCheckChangedListner listener) {
		m_oListener = listener;
	}
}
