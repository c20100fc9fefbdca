/*
 * Tests the tone and volume screen's two dials, which turn a touch's angle about their centre into
 * a value. The volume dial sets the music stream volume through AudioManager, and the bass dial
 * sets a BassBoost strength of up to 1000. A second test builds both dial classes directly on a
 * 20..200 degree arc to check position-to-angle and that touches off the arc report nothing. The
 * last test cycles the lifecycle to check that the screen keeps one BassBoost and leaves no
 * service bound after destroy.
 */
package kr.valnofen.tomplayerfull.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.custom.CustomVolume;
import kr.valnofen.tomplayerfull.custom.CustomVolume2;
import kr.valnofen.tomplayerfull.stubs.DeviceHost;

/** The tone and volume screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayerToneAndVolumeActivityTest {
	private ActivityController<PlayerToneAndVolumeActivity> m_oController;

	@Before
	public void setUp() {
		DeviceHost.install();
		PlaybackServiceHost.install();
		m_oController = Robolectric.buildActivity(PlayerToneAndVolumeActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Press and release at the same point and time, which the dials take as a tap at that angle.
	 */
	private static void touch(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * The BassBoost sits in a private field and is read by reflection to see the strength the dial
	 * applied.
	 */
	private BassBoost bassBoost() {
		return ReflectionHelpers.getField(m_oController.get(), "m_oBassBoost");
	}

	@Test
	public void j38_volumeAndBassDials() {
		PlayerToneAndVolumeActivity a = m_oController.get();
		AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The dials turn about their centre from 240 (silent) through 0 to 120 degrees (loudest).
		touch(a.findViewById(R.id.btn_music_tone_volume), 60, 25);
		// The touch lands 120 of the 240 degrees past silent, so the volume is max * 120 / 240
		// with integer division, which is half scale rounded down.
		assertEquals(max * 120 / 240, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		touch(a.findViewById(R.id.btn_music_tone_bass), 89, 60);
		// This touch lies 210 of 240 degrees past silent, so the strength is 1000 * 210 / 240 =
		// 875.
		assertEquals(1000 * 210 / 240, bassBoost().getRoundedStrength());
	}

	/** Both dials on an arc that does not wrap (20..200 degrees): position to angle, a touch below
	 *  the arc, a lift without a listener. */
	@Test
	public void dialsOnAnArcThatDoesNotWrap() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.volume_min, "20")
				.addAttribute(R.attr.volume_max, "200").addAttribute(R.attr.volume_background, "@drawable/tone_volume_dial").build();
		CustomVolume dial = new CustomVolume(m_oController.get(), attrs);
		CustomVolume2 dial2 = new CustomVolume2(m_oController.get(), attrs);
		final List<Integer> heard = new ArrayList<Integer>();
		for (View v : new View[] { dial, dial2 }) {
			// Measuring with zero specs and laying out at the measured size gives each dial a real
			// size, so touch coordinates can map to angles.
			v.measure(0, 0);
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		}
		dial.setMax(100);
		dial2.setMax(100);
		// On a 20..200 arc with max 100, position 50 is halfway: 20 + 180 * 50 / 100 = 110
		// degrees.
		assertEquals(110, dial.setVolumePosition(50));
		assertEquals(110, dial2.setVolumePosition(50));

		int w = dial.getWidth(), h = dial.getHeight();
		// This touch comes before any listener is set, so the lift has to pass without a listener
		// to call.
		touch(dial, w * 3 / 4 - 5, h / 2);		// 90 degrees, lifted with no listener
		dial.setOnCustomProgressChangeListener(new CustomVolume.CustomVolumePositionListener() {
			public void onStartTrackingTouch() {}
			public void onStopTrackingTouch(int position) {}
			public void onProgressChanged(int position) { heard.add(position); }
		});
		// About 10 degrees is before the arc's 20-degree start, so no progress change may be
		// reported.
		touch(dial, w / 2 + 5, h / 2 - 30);	// about 10 degrees, below the arc
		dial2.setOnCustomProgressChangeListener(new CustomVolume2.CustomVolumePositionListener() {
			public void onStartTrackingTouch() {}
			public void onStopTrackingTouch(int position) {}
			public void onProgressChanged(int position) { heard.add(position); }
			public void onCancel() {}
		});
		// A touch just right of centre near the bottom edge, which the test expects dial2 to
		// ignore as well.
		touch(dial2, dial2.getWidth() / 2 + 5, dial2.getHeight() - 30);
		// The list stays empty: the first touch had no listener, and the other two fell outside
		// the arc.
		assertEquals(new ArrayList<Integer>(), heard);
	}

	@Test
	public void resumeKeepsOneBassBoostAndOneBinding() {
		BassBoost first = bassBoost();
		// Two pause and resume rounds must reuse the BassBoost made at setup, not build a new one.
		m_oController.pause().resume().pause().resume();
		assertSame(first, bassBoost());
		m_oController.pause().stop().destroy();
		// After destroy the application holds no bound service connection, so the resumes left no
		// extra binding behind.
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}
}
