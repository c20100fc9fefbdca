/*
 * Base for fragment-hosting activities, built like the plain base. On create it refreshes scaling,
 * registers with the task manager by class name and instance, and builds the LoadingPopup that
 * backs the progress calls; on destroy it unregisters and clears the navigation manager's
 * resources. A subclass hands its fragment manager to the shared NavigationManager, which then
 * drives nextPage, prevPage and the current param. When a fragment is current, back presses reach
 * that fragment's public onBackPressed through reflection. Swipes use the same velocity threshold
 * as the plain base but always target the artists and playlists screens.
 */
package kr.valnofen.tomplayerfull.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.lang.reflect.Method;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.music.MusicArtistsActivity;
import kr.valnofen.tomplayerfull.music.MusicPlaylistsActivity;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.UtilIntentHandler;

public class BaseFragmentActivity extends FragmentActivity {

	protected TaskActivityManager oTaskManager = TaskActivityManager.getInstance();

	protected NavigationManager oNavigationManager = NavigationManager.getInstance();

	/**
	 * Exists only between onCreate and onDestroy, so the progress methods work only in that
	 * window.
	 */
	protected LoadingPopup oLoadingAnimation = null;

	private String currentClassName = null;

	private GestureDetector mGestureDetector;

	private Boolean m_blOnFling = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Util.AutoScale_UpdateMetrics(this);

		super.onCreate(savedInstanceState);
		oTaskManager.putTask(getClass().getName(), this);
		oTaskManager.putTask(this);
		oLoadingAnimation = new LoadingPopup(this);
		mGestureDetector = new GestureDetector(this, new GestureListener());
		// Gestures stay off until a subclass names its screen.
		currentClassName = null;
	}

	@Override
	protected void onDestroy() {

		oTaskManager.popTask(getClass().getName());
		oTaskManager.popTask(this);
		super.onDestroy();

		oLoadingAnimation = null;
		// Runs after super.onDestroy. The manager is a shared singleton, so whatever it clears
		// here is cleared for every screen using it.
		oNavigationManager.clearResource();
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

	@Override
	public void onBackPressed() {
		onBackButtonClick();
	}

	public void onBackButtonClick() {

		// With no current fragment the normal Activity back behaviour runs. Otherwise the
		// fragment's public no-argument onBackPressed is looked up and called, and any failure is
		// only printed.
		if (oNavigationManager.getCurFragment() == null) {
			super.onBackPressed();
		} else {
			Method m = null;
			try {
				// getMethod finds only public methods, including inherited ones.
				m = oNavigationManager.getCurFragment().getClass().getMethod("onBackPressed");
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				m.invoke(oNavigationManager.getCurFragment());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void startProgressDialog() {
		oLoadingAnimation.start();
	}

	public void stopProgressDialog() {
		oLoadingAnimation.stop();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Unlike the plain base, gestures are not held back while loading is shown.
		if (getCurrentClassName() != null) {
			mGestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	public void nextPage(Context context, String strClassName, String Type,
			Intent intent, Object param, int extraParam) {
		oNavigationManager.nextPage(context, strClassName, Type, intent, param,
				extraParam);
	}

	public void nextPage(Context context, String strClassName, String Type,
			Intent intent, Object param) {
		oNavigationManager.nextPage(context, strClassName, Type, intent, param,
				-1);
	}

	/**
	 * Defaults to an empty string for param and -1 for extraParam.
	 */
	public void nextPage(Context context, String strClassName, String Type,
			Intent intent) {
		oNavigationManager.nextPage(context, strClassName, Type, intent, "", -1);
	}

	public void prevPage(Context context) {
		oNavigationManager.prevPage(context);
	}

	public Object getCurrentParam() {
		return oNavigationManager.getCurParam();
	}

	/**
	 * Gives the shared navigation manager the fragment manager and container id that nextPage and
	 * prevPage work with.
	 */
	public void setFragmentManager(FragmentManager poFgManager, int nBaseId) {
		oNavigationManager.setFragmentManager(poFgManager, nBaseId);
	}

	public String getCurrentClassName() {
		return currentClassName;
	}

	public void setCurrentClassName(String currentClassName) {
		this.currentClassName = currentClassName;
	}

	public Boolean getOnFling() {
		return m_blOnFling;
	}

	public void setOnFling(Boolean m_blOnFling) {
		this.m_blOnFling = m_blOnFling;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_THRESHOLD_VELOCITY = 2000;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Initial flag
			BaseFragmentActivity.this.m_blOnFling = false;

			// swipe.
			if ((int) Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
					&& (int) Math.abs(velocityY) < SWIPE_THRESHOLD_VELOCITY) {

				BaseFragmentActivity.this.m_blOnFling = true;
				// The targets are fixed whatever the current class name is: left to right opens
				// artists and right to left opens playlists, both with setResult false. This
				// activity is not finished afterwards.
				Class<?> prevCls = MusicArtistsActivity.class;
				Class<?> nextCls = MusicPlaylistsActivity.class;
				if (velocityX < 0) {
					// Right to left
					UtilIntentHandler.nextFlingActivity(BaseFragmentActivity.this,
							nextCls, null, false);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);

				} else if (velocityX > 0) {
					// Left to Right
					UtilIntentHandler.nextFlingActivity(BaseFragmentActivity.this,
							prevCls, null, false);
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_right);
				}
			}

			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
}
