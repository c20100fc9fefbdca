/*
 * Checks the settings screen: the sleep timer header, its pick list, the countdown shown in the
 * header and in notification 2, and the stop button; then that option check boxes persist into a
 * new screen and that scrolling flips none of them. The timer is a singleton read on the real
 * clock, so the test sleeps a real 1.5 s and then idles the looper. endTimer stops any running
 * timer after each test so none leaks into the next.
 */
package kr.valnofen.tomplayerfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import kr.valnofen.tomplayerfull.timer.StopTimer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@After
	public void endTimer() {
		// getInstance can return null when no timer was ever created.
		if (StopTimer.getInstance() != null) {
			StopTimer.getInstance().timerEnd();
		}
	}

	private static ListView list(SettingActivity a) {
		// The settings list is the first child of the content frame.
		return (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static CheckBox check(SettingActivity a, int row) {
		// child 0 is the timer header
		return (CheckBox) list(a).getChildAt(row + 1).findViewById(R.id.item_list_set_check);
	}

	private static void waitAndIdle(long ms) throws InterruptedException {
		// Sleeps on the real clock and then runs what was posted, so updates driven by elapsed
		// time reach the views.
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pick a time, the header and the notification count down, Stop ends it. */
	@Test
	public void sleepTimerCountsDownAndStops() throws Exception {
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		TextView title = (TextView) a.findViewById(R.id.item_list_set_title);
		View stop = a.findViewById(R.id.item_list_set_btn);
		assertEquals("Таймер сна", title.getText().toString());

		((View) stop.getParent()).performClick();
		// Tapping the header row, the stop button's parent, opens the time list.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(TimerListActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<TimerListActivity> tc = Robolectric.buildActivity(TimerListActivity.class, next).setup();
		ListView times = (ListView) tc.get().findViewById(R.id.timer_list_root_view);
		assertEquals("10 минут", ((TextView) times.getChildAt(0)).getText().toString());
		// Picking the first entry starts the timer and closes the list.
		times.performItemClick(times.getChildAt(0), 0, 0);
		assertTrue(tc.get().isFinishing());
		assertTrue(StopTimer.getInstance().isSettingTimer());

		waitAndIdle(1500);
		// The countdown starts near 00:10:00, so about 1.5 s later the header reads 00:09:5
		// followed by any digit, which absorbs timing jitter.
		assertTrue(title.getText().toString().matches("Осталось: 00:09:5\\d"));

		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// The countdown notification is posted with id 2.
		Notification n = shadowOf(nm).getNotification(2);
		assertTrue(shadowOf(n).getContentText().toString().matches("Time Remaining 00:09:5\\d"));
		// Tapping the notification reopens the settings screen.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SettingActivity.class.getName(), open.getComponent().getClassName());

		// Stop clears the timer, restores the header title, hides the button and cancels
		// notification 2.
		stop.performClick();
		assertFalse(StopTimer.getInstance().isSettingTimer());
		assertEquals("Таймер сна", title.getText().toString());
		assertEquals(View.INVISIBLE, stop.getVisibility());
		assertNull(shadowOf(nm).getNotification(2));
	}

	/** The options keep their state when the settings are opened again. */
	@Test
	public void optionsPersist() {
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity a = c.get();
		// Defaults: row 0 checked, row 2 unchecked.
		assertTrue(check(a, 0).isChecked());
		assertFalse(check(a, 2).isChecked());
		check(a, 0).performClick();
		check(a, 2).performClick();
		check(a, 3).performClick();
		// Full teardown, so the next screen reads saved values rather than this screen's state.
		c.pause().stop().destroy();

		SettingActivity b = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertFalse(check(b, 0).isChecked());
		assertTrue(check(b, 1).isChecked());
		assertTrue(check(b, 2).isChecked());
		assertTrue(check(b, 3).isChecked());
		// The saved choices also show through SystemConfig's getters.
		assertFalse(SystemConfig.getInstance().IsRemoteControl());
		assertTrue(SystemConfig.getInstance().IsScreenLock());
	}

	/** Scrolling recycles rows; that must not change any option. */
	@Test
	@Config(qualifiers = "w320dp-h160dp")
	public void scrollingKeepsOptions() {
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ListView lv = list(a);
		for (int i = 0; i < 8; i++) {
			// On a 160dp-high screen, eight 60-pixel scrolls bring row 3 to the top, so rows are
			// recycled along the way.
			lv.scrollListBy(60);
		}
		assertEquals(3, lv.getFirstVisiblePosition());
		// Every option still holds its default after recycling.
		assertTrue(SystemConfig.getInstance().IsRemoteControl());
		assertTrue(SystemConfig.getInstance().IsEjectControl());
		assertFalse(SystemConfig.getInstance().IsInjectControl());
		assertFalse(SystemConfig.getInstance().IsScreenLock());
	}
}
