/*
 * Checks where a tap on the 4x1 widget's title leads: the widget starts PendingActivity, which
 * finishes at once and starts the player or the intro depending on the playback service and on the
 * app's task. Each test clears the static service reference in AudioPlayHandler and places a fresh
 * widget, so a service bound in one test never carries into the next. sentCommands filters
 * broadcast intents by the service command action and collects their command names, which lets
 * tests count widget refresh requests.
 */
package kr.valnofen.tomplayerfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import kr.valnofen.tomplayerfull.appwidget.MediaAppWidgetProvider;
import kr.valnofen.tomplayerfull.player.AudioPlayHandler;
import kr.valnofen.tomplayerfull.player.AudioPlayerActivity;
import kr.valnofen.tomplayerfull.player.MediaPlaybackService;
import kr.valnofen.tomplayerfull.player.PlaybackServiceHost;
import kr.valnofen.tomplayerfull.stubs.DeviceHost;

@RunWith(RobolectricTestRunner.class)
public class PendingActivityTest {
	/**
	 * Tests mask the started intent's flags with FLAGS, so both must be set and any other flags
	 * are ignored.
	 */
	private static final int FLAGS = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
	private Application m_oApp;
	private View m_oWidget;

	@Before
	public void placeWidget() {
		DeviceHost.install();
		// A static field outlives each test, so it is cleared here before anything reads it.
		AudioPlayHandler.m_oService = null;
		m_oApp = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(m_oApp));
		m_oWidget = widgets.getViewFor(widgets.createWidget(MediaAppWidgetProvider.class, R.layout.appwidget4x1));
	}

	/** Taps the widget's title and runs the PendingActivity it starts; returns what that starts. */
	private Intent tapWidget() {
		m_oWidget.findViewById(R.id.title).performClick();
		Intent pending = shadowOf(m_oApp).getNextStartedActivity();
		assertEquals(PendingActivity.class.getName(), pending.getComponent().getClassName());
		// The widget's own intent launches PendingActivity, so the screen sees the same extras and
		// flags.
		PendingActivity a = Robolectric.buildActivity(PendingActivity.class, pending).setup().get();
		assertTrue(a.isFinishing());
		// Null when PendingActivity started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	private List<String> sentCommands() {
		List<String> out = new ArrayList<String>();
		for (Intent i : shadowOf(m_oApp).getBroadcastIntents()) {
			if (MediaPlaybackService.SERVICECMD.equals(i.getAction())) {
				// Only the command name is kept, in send order.
				out.add(i.getStringExtra(MediaPlaybackService.CMDNAME));
			}
		}
		return out;
	}

	private MediaPlaybackService bindService() {
		MediaPlaybackService service = PlaybackServiceHost.install();
		// The looper is idled so the connection callback runs before the test uses the handler.
		AudioPlayHandler.getInstance().bindToService(m_oApp, null);
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/** A playing or loaded track opens the player, and the widgets are asked to refresh. */
	@Test
	public void widgetTapOpensPlayer() {
		DeviceHost.addAudio("Music/a.mp3", "Song A", "Artist A", "Album", 30000);
		MediaPlaybackService service = bindService();
		// Loads a one-item queue at index 0 so a track is loaded.
		service.open(new long[] { 1 }, 0);
		Intent player = tapWidget();
		assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(FLAGS, player.getFlags() & FLAGS);
		// containsAll rather than equality, since other commands may also have been broadcast.
		assertTrue(sentCommands().containsAll(java.util.Arrays.asList("appwidgetupdate", "appwidgetupdate2")));

		// Paused but still loaded, the player opens again.
		service.pause();
		assertEquals(AudioPlayerActivity.class.getName(), tapWidget().getComponent().getClassName());
	}

	/** Without the service the intro opens, and the refresh is asked again 500 ms later. */
	@Test
	public void noServiceOpensIntro() {
		int before = sentCommands().size();
		Intent intro = tapWidget();
		assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
		assertEquals(FLAGS, intro.getFlags() & FLAGS);
		// Two refresh commands go out at once and two more after 500 ms of looper time, taking the
		// count from before+2 to before+4.
		assertEquals(before + 2, sentCommands().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(before + 4, sentCommands().size());
	}

	/** No track: the intro only when the app's task holds nothing but this screen. */
	@Test
	public void noTrackOpensIntroOnlyFromAnEmptyTask() {
		bindService();
		// A bound service with no track and no task info starts nothing.
		assertNull(tapWidget());

		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(m_oApp, PendingActivity.class);
		task.numActivities = 1;
		// A task whose only activity is PendingActivity counts as empty, so the intro opens.
		shadowOf((ActivityManager) m_oApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		Intent intro = tapWidget();
		assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
		// This intro is started without the single-top and clear-top flags.
		assertEquals(0, intro.getFlags() & FLAGS);
	}
}
