/*
 * Checks the sleep timer, which counts down in the static REMAIN_HOUR, REMAIN_MINUTE and
 * REMAIN_SECOND fields. At zero it stops itself, removes its notification and lets the settings
 * screen reset its header. The tests wait with Thread.sleep because the countdown moves with real
 * time, not with the idled looper. endTimer stops the shared instance after each test so that no
 * countdown carries into the next.
 */
package kr.valnofen.tomplayerfull.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.SettingActivity;

@RunWith(RobolectricTestRunner.class)
public class StopTimerTest {

	@After
	public void endTimer() {
		StopTimer.getInstance().timerEnd();
	}

	/** The first tick comes at once and borrows through the fields: 1:00:00 gives 0:59:59. */
	@Test
	public void firstTickBorrows() throws Exception {
		new StopTimer(RuntimeEnvironment.getApplication()).timerStart(1, 0, 0);
		// Polls up to 100 times every 20 ms, about two seconds, until the hour field leaves 1.
		for (int i = 0; i < 100 && StopTimer.REMAIN_HOUR == 1; i++) {
			Thread.sleep(20);
		}
		assertEquals(0, StopTimer.REMAIN_HOUR);
		assertEquals(59, StopTimer.REMAIN_MINUTE);
		assertEquals(59, StopTimer.REMAIN_SECOND);
	}

	/** At the end the timer stops itself, drops the notification and the settings header resets. */
	@Test
	public void endResetsHeader() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
		new StopTimer(app).timerStart(0, 0, 2);
		// Pausing and resuming makes the settings screen pick up the timer just started, which
		// shows the stop button.
		SettingActivity a = c.pause().resume().get();
		View stop = a.findViewById(R.id.item_list_set_btn);
		assertEquals(View.VISIBLE, stop.getVisibility());

		// 3.5 seconds outlasts the 2-second timer, and idling afterwards runs the header update
		// posted to the main looper.
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(StopTimer.getInstance().isSettingTimer());
		assertEquals("Таймер сна", ((TextView) a.findViewById(R.id.item_list_set_title)).getText().toString());
		assertEquals(View.INVISIBLE, stop.getVisibility());
		// Notification id 2 is the one the timer posts while it runs.
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));
	}
}
