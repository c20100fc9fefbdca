/*
 * Shared base for plain activities. On creation it refreshes screen scaling, initializes the
 * system config and registers itself with the task manager twice, once by class name and once by
 * instance, and it undoes both on destroy. While resumed it listens for the update broadcast and
 * shows a dialog that can open the store listing. Touches feed a gesture detector only after a
 * subclass sets a current class name and while no spinner is visible; a fast horizontal fling then
 * opens a neighbouring music screen and finishes this one. The menu key opens the music options
 * popup, and the nextPage overloads forward to the shared navigation manager.
 */
package kr.valnofen.tomplayerfull.framework;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.SystemConfig;
import kr.valnofen.tomplayerfull.music.MusicAlbumsActivity;
import kr.valnofen.tomplayerfull.music.MusicArtistsActivity;
import kr.valnofen.tomplayerfull.music.MusicFoldersBaseActivity;
import kr.valnofen.tomplayerfull.music.MusicPlaylistsActivity;
import kr.valnofen.tomplayerfull.music.MusicSongActivity;
import kr.valnofen.tomplayerfull.popup.OptionMenuMusic;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.UtilIntentHandler;

/**
 * Base class that follows basic structures.
 */
public class BaseActivity extends Activity {

	/**
	 * Dialog id of the progress dialog
	 */
	private static final int PROGRESS_DIALOG = 1000;

	/**
	 * Built by onCreateDialog the first time showDialog runs with PROGRESS_DIALOG and null until
	 * then, which is why stopProgressDialog and dispatchTouchEvent check it for null.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Shared singleton that holds every activity built on this base between its onCreate and
	 * onDestroy.
	 */
	protected TaskActivityManager oTaskManager = TaskActivityManager.getInstance();

	protected NavigationManager oNavigationManager = NavigationManager.getInstance();

	/**
	 * Null by default, which keeps swipe handling off; a subclass turns it on by setting one of
	 * the screen names compared in GestureListener.onFling.
	 */
	private String currentClassName = null;

	private GestureDetector mGestureDetector;

	private OptionMenuMusic m_oOptionMusic;

	/**
	 * Reset to false at the start of each fling and set to true only when the fling passes the
	 * velocity test; read through getOnFling.
	 */
	private Boolean m_blOnFling = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Runs before super.onCreate, and again in onRestart, so the scale metrics are refreshed
		// each time the screen becomes active.
		Util.AutoScale_UpdateMetrics(this);

		super.onCreate(savedInstanceState);
		SystemConfig.init(this);
		// The two registrations are keyed differently, and onDestroy pops both the same way, so
		// the calls must stay paired.
		oTaskManager.putTask(getClass().getName(), this);
		oTaskManager.putTask(this);

		mGestureDetector = new GestureDetector(this, new GestureListener());
		m_oOptionMusic = new OptionMenuMusic(this);
		// Gestures stay off until the subclass names its screen after calling super.onCreate.
		currentClassName = null;
	}

	@Override
	protected void onDestroy() {
		oTaskManager.popTask(getClass().getName());
		oTaskManager.popTask(this);
		// Dismisses a visible spinner before the window goes away, then drops the reference.
		stopProgressDialog();
		progressDialog = null;
		super.onDestroy();
	}

	/**
	 * Override method of {@link Activity#onPause} It is to unregister
	 * application updating.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Unregister receiver for check update app
		unregisterReceiver(m_oUpdateListener);
	}

	/**
	 * Override method of {@link Activity#onResume} It is to listen for
	 * "app updated" event.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Register receiver for check update app
		IntentFilter f = new IntentFilter();
		f.addAction(CONSTANTS_BRODCAST_NEED_UPDATE);
		// Registered on every resume and unregistered on every pause, so the receiver works only
		// while the activity is in the foreground. Keep the two calls balanced, because Android
		// throws IllegalArgumentException when unregistering a receiver that is not registered.
		registerReceiver(m_oUpdateListener, new IntentFilter(f));
	}

	/**
	 * Override method of {@link Activity#onRestart} It is to validate the size
	 * and the content of screen when the screen is active again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		Util.AutoScale_UpdateMetrics(this);
	}

	public void startProgressDialog() {
		// showDialog keeps the dialog it got from onCreateDialog for this id, so the spinner is
		// configured once per activity.
		showDialog(PROGRESS_DIALOG);
	}

	public void stopProgressDialog() {

		// Does nothing when the dialog was never created or is already hidden.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {

		Dialog rs = null;

		// Only PROGRESS_DIALOG builds a dialog; any other id returns null.
		switch (id) {
			case PROGRESS_DIALOG:
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage("Загрузка...");
				rs = progressDialog;
				break;

			default:
				break;
		}

		return rs;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// The event always reaches super, so views still get the touch even when a swipe is
		// detected.
		if (getCurrentClassName() != null) {
			if (progressDialog == null || !progressDialog.isShowing()) {
				mGestureDetector.onTouchEvent(ev);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:

				Util.dLog(
						"BaseActivity",
						">>> [onKeyDown] KeyEvent.KEYCODE_MENU <<<");

				// The popup opens only if it is not already on screen, and the key still goes on
				// to super.
				if (m_oOptionMusic != null && !m_oOptionMusic.isShowing()) {
					m_oOptionMusic.show();
				}
				break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The shorter overloads below pass an empty string for param and -1 for extraParam.
	 */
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

	public void nextPage(Context context, String strClassName, String Type,
			Intent intent) {
		oNavigationManager.nextPage(context, strClassName, Type, intent, "", -1);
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
		/**
		 * Fling speed in pixels per second. A swipe needs horizontal speed above this and vertical
		 * speed below it: velocityX -2500 with velocityY 300 passes, while velocityX 2500 with
		 * velocityY 2100 is ignored.
		 */
		private static final int SWIPE_THRESHOLD_VELOCITY = 2000;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Initial flag
			BaseActivity.this.m_blOnFling = false;

			// swipe.
			if ((int) Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
					&& (int) Math.abs(velocityY) < SWIPE_THRESHOLD_VELOCITY) {

				BaseActivity.this.m_blOnFling = true;

				Class<?> prevCls = null;
				Class<?> nextCls = null;
				// Each known screen name chooses a previous and a next activity; setResult is true
				// only for the albums and artists screens.
				Boolean setResult = false;
				if (currentClassName.equals("MusicSongActivity")) {
					prevCls = MusicAlbumsActivity.class;
					nextCls = MusicArtistsActivity.class;
				} else if (currentClassName.equals("MusicAlbumsActivity")) {
					prevCls = MusicPlaylistsActivity.class;
					nextCls = MusicSongActivity.class;
					setResult = true;
				} else if (currentClassName.equals("MusicArtistsActivity")) {
					prevCls = MusicSongActivity.class;
					nextCls = MusicFoldersBaseActivity.class;
					setResult = true;
				} else if (currentClassName.equals("MusicPlaylistsBaseActivity")) {
					prevCls = MusicFoldersBaseActivity.class;
					nextCls = MusicAlbumsActivity.class;
				}

				// Negative X velocity means the finger moved right to left, so the next screen
				// slides in from the right.
				if (velocityX < 0) {
					// Right to left
					UtilIntentHandler.nextFlingActivity(BaseActivity.this,
							nextCls, null, setResult);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);

				} else if (velocityX > 0) {
					// Left to Right
					UtilIntentHandler.nextFlingActivity(BaseActivity.this,
							prevCls, null, setResult);
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_right);
				}
				// Because velocityX is non-zero once the threshold is passed, one branch above
				// always starts a screen before this finishes.
				BaseActivity.this.finish();
			}

			// Returns the default result, so the fling is not reported as consumed.
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

	/**
	 * Constant string to control the program update
	 */
	public static final String CONSTANTS_BRODCAST_NEED_UPDATE = "kr.valnofen.tomplayerfull.updatetomplayer";

	/**
	 * Used to process the updating app.
	 */
	private BroadcastReceiver m_oUpdateListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DialogInterface.OnClickListener poUpdateListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String url = "market://details?id=kr.valnofen.tomplayerfull";
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
				}
			};
			Util.showAlertMsg(
					BaseActivity.this,
					"An Update is Available",
					"This update will add new features and improve the existing functionalities. Would you like to update?",
					"Cancel", "OK", null, poUpdateListener);
		}
	};
}
