/*
 * start adds one lazily built overlay to the activity's android.R.id.content, and stop removes it
 * from whatever parent holds it. The same overlay is reused across cycles, and its parent is
 * checked so that repeated start or stop calls do nothing extra.
 */
package kr.valnofen.tomplayerfull.framework;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Loading overlay without a dialog: a dimmed layer with a spinner laid over the activity's
 * content. It swallows touches while shown. stop() without start() does nothing.
 */
public class LoadingPopup {
	private Activity m_oActivity = null;
	private FrameLayout m_oOverlay = null;

	public LoadingPopup(Activity activity) {
		m_oActivity = activity;
	}

	public void start() {
		if (m_oOverlay == null) {
			// Built on first use: the activity has no content view yet when this is constructed.
			m_oOverlay = new FrameLayout(m_oActivity);
			m_oOverlay.setBackgroundColor(0x80000000);
			// Clickable, so taps land on the overlay instead of the views beneath it.
			m_oOverlay.setClickable(true);
			m_oOverlay.addView(new ProgressBar(m_oActivity), new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		// A view that already has a parent cannot be added again, so a second start while shown
		// does nothing.
		if (m_oOverlay.getParent() == null) {
			ViewGroup oContent = (ViewGroup) m_oActivity.findViewById(android.R.id.content);
			oContent.addView(m_oOverlay, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public void stop() {
		if (m_oOverlay != null && m_oOverlay.getParent() != null) {
			((ViewGroup) m_oOverlay.getParent()).removeView(m_oOverlay);
		}
	}
}
