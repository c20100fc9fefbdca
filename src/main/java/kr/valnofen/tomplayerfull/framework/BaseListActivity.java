/*
 * Base for list screens, with the same creation steps as the other bases: a scaling refresh,
 * paired task-manager registration, and a LoadingPopup behind the progress calls. It adds the
 * music options popup on the menu key and has no gesture handling. The nextPage overloads forward
 * to the shared navigation manager, filling in an empty string and -1 when arguments are left out.
 */
package kr.valnofen.tomplayerfull.framework;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import kr.valnofen.tomplayerfull.popup.OptionMenuMusic;
import kr.valnofen.tomplayerfull.util.Util;

/**
 * Base class that follows basic structures.
 */
public class BaseListActivity extends ListActivity {

	protected TaskActivityManager oTaskManager = TaskActivityManager.getInstance();

	protected NavigationManager oNavigationManager = NavigationManager.getInstance();

	/**
	 * Exists only between onCreate and onDestroy, so the progress methods must be called in that
	 * window.
	 */
	protected LoadingPopup oLoadingAnimation = null;

	private OptionMenuMusic m_oOptionMusic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Runs before super.onCreate and again on restart, so the scale metrics follow the current
		// screen.
		Util.AutoScale_UpdateMetrics(this);

		super.onCreate(savedInstanceState);
		// Both keys must be popped again in onDestroy.
		oTaskManager.putTask(getClass().getName(), this);
		oTaskManager.putTask(this);
		oLoadingAnimation = new LoadingPopup(this);
		m_oOptionMusic = new OptionMenuMusic(this);
	}

	@Override
	protected void onDestroy() {
		oTaskManager.popTask(getClass().getName());
		oTaskManager.popTask(this);
		super.onDestroy();
		// Cleared after super.onDestroy, which leaves the popup usable until then.
		oLoadingAnimation = null;
	}

	/**
	 * Override method of {@link android.app.Activity#onRestart} It is to validate the size
	 * and the content of screen when the screen is active again.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();
		Util.AutoScale_UpdateMetrics(this);
	}

	public void startProgressDialog() {
		oLoadingAnimation.start();
	}

	public void stopProgressDialog() {
		oLoadingAnimation.stop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:

			Util.dLog("BaseActivity", ">>> [onKeyDown] KeyEvent.KEYCODE_MENU <<<");

			// The popup opens only if it is not already showing, and the key still goes on to
			// super.
			if (m_oOptionMusic != null && !m_oOptionMusic.isShowing()) {
				m_oOptionMusic.show();
			}
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void nextPage(Context context, String strClassName, String Type, Intent intent,
			Object param, int extraParam) {
		oNavigationManager.nextPage(context, strClassName, Type, intent, param, extraParam);
	}

	public void nextPage(Context context, String strClassName, String Type, Intent intent,
			Object param) {
		oNavigationManager.nextPage(context, strClassName, Type, intent, param, -1);
	}

	public void nextPage(Context context, String strClassName, String Type, Intent intent) {
		oNavigationManager.nextPage(context, strClassName, Type, intent, "", -1);
	}
}
