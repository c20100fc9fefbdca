/*
 * Exercises the equalizer screen on bands of -1500..1500 mB, where a bar's progress runs 0..3000
 * and 0 maps to -1500. setUp binds the handler, starts a song and sets the handler's on flag and
 * preset before building the screen, so every test starts with the equalizer off on preset 0. The
 * tests read the screen's private Equalizer by reflection and check band levels after presets,
 * drags, reset and done. They then check what the preferences, and a handler cleared as in a new
 * process, bring back.
 */
package kr.valnofen.tomplayerfull.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.custom.VerticalSeekBar;
import kr.valnofen.tomplayerfull.custom.slideButton;
import kr.valnofen.tomplayerfull.stubs.DeviceHost;

/** The equalizer screen on a device whose bands run from -1500 to 1500 mB. */
@RunWith(RobolectricTestRunner.class)
public class PlayerEqualizerActivityTest {
	private final AudioPlayHandler m_oHandler = AudioPlayHandler.getInstance();
	private ActivityController<PlayerEqualizerActivity> m_oController;
	private PlayerEqualizerActivity m_oActivity;

	@Before
	public void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		DeviceHost.install();
		DeviceHost.addAudio("Music/a.mp3", "Alpha", "Ann", "One", 10000);
		PlaybackServiceHost.install();
		// Binding and idling first lets the service connection complete, so playAll has a service
		// to hand the cursor to.
		m_oHandler.bindToService(app, null);
		shadowOf(Looper.getMainLooper()).idle();
		Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		m_oHandler.playAll(app, c, 0);
		c.close();
		// Forcing off and preset 0 fixes the starting state that the first assertions of each test
		// rely on.
		m_oHandler.setEqualizerOn(false);
		m_oHandler.setEqualizerPreset(0);
		m_oController = Robolectric.buildActivity(PlayerEqualizerActivity.class).setup();
		m_oActivity = m_oController.get();
	}

	/**
	 * The screen keeps its Equalizer in a private field. Reading it by reflection shows the band
	 * levels actually applied, not just what the bars display.
	 */
	private Equalizer equalizer() {
		return ReflectionHelpers.getField(m_oActivity, "mEqualizer");
	}

	/**
	 * Checks bands 0 through 4 in order. The caller must pass five levels, lowest band first.
	 */
	private void assertBands(int... levels) {
		for(short b = 0; b < 5; b++) {
			assertEquals(levels[b], equalizer().getBandLevel(b));
		}
	}

	private void click(int id) {
		m_oActivity.findViewById(id).performClick();
	}

	/**
	 * Only the first bar, which drives band 0, is dragged in these tests.
	 */
	private VerticalSeekBar bar() {
		return (VerticalSeekBar) m_oActivity.findViewById(R.id.equalizer_seekbar_60);
	}

	/**
	 * A press and a release at the same y and at x 20. The bar treats this as a jump to that
	 * height, and at the bar's full height it gives progress 0.
	 */
	private void drag(VerticalSeekBar bar, float y) {
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 20, y, 0));
	}

	@Test
	public void j37_onOffPresetsResetAndSave() {
		assertEquals("Alpha", ((android.widget.TextView) m_oActivity.findViewById(R.id.music_equalizer_songtilte)).getText().toString());
		// Off at start: overlays shown, bars dead to touch.
		assertFalse(((slideButton) m_oActivity.findViewById(R.id.music_equalizer_slideButton)).isChecked());
		assertEquals(View.VISIBLE, m_oActivity.findViewById(R.id.music_equalizer_seekbar_layout_off).getVisibility());
		assertFalse(equalizer().getEnabled());
		// With the equalizer off the touch is ignored, so the bar keeps the value the preset gave
		// it instead of following the finger.
		drag(bar(), 5);
		assertEquals(2100, bar().getProgress());

		click(R.id.music_equalizer_slideButton);
		assertTrue(m_oHandler.getEqualizerOn());
		assertTrue(equalizer().getEnabled());
		assertEquals(View.GONE, m_oActivity.findViewById(R.id.music_equalizer_btn_layout_off).getVisibility());

		click(R.id.music_equalizer_preset_classic);
		// Classic's five levels in mB, lowest band first, as applied to the Equalizer.
		assertBands(1000, 600, -400, 800, 800);
		// Metal asks for the top of the 910 Hz band.
		click(R.id.music_equalizer_preset_metal);
		assertBands(800, 200, 1500, 600, 0);
		// The handler records the choice as a preset index: 5 for Metal here, and 11 after a hand
		// drag.
		assertEquals(5, m_oHandler.getEqualizerPreset());

		// A hand-dragged bar lights Custom and sets its band.
		drag(bar(), bar().getHeight());
		// The bottom of the bar is progress 0, and 0 - 1500 gives -1500 mB on band 0.
		assertEquals(0, bar().getProgress());
		assertEquals(-1500, equalizer().getBandLevel((short) 0));
		assertEquals(11, m_oHandler.getEqualizerPreset());

		// Reset applies 300, 0, 0, 0, 300 rather than flat. Rock, chosen after it, is what gets
		// saved.
		click(R.id.music_equalizer_btn_reset);
		assertBands(300, 0, 0, 0, 300);
		click(R.id.music_equalizer_preset_rock);
		click(R.id.music_equalizer_btn_done);
		assertTrue(m_oActivity.isFinishing());
		// The preferences are read only after pause, which covers a save made either on done or on
		// pause.
		m_oController.pause();
		SharedPreferences p = m_oActivity.getSharedPreferences("SystemConfig", Context.MODE_PRIVATE);
		assertTrue(p.getBoolean("equalizer_on", false));
		assertEquals("9", p.getString("equalizer_type", null));
		// The bands are stored as one ^-joined string in mB, lowest band first. The on flag and
		// the preset index are stored as separate keys.
		assertEquals("1000^600^-200^600^1000", p.getString("equalizer_progress", null));
	}

	@Test
	public void j37_savedEqualizerBackOnReopenAndRestart() {
		click(R.id.music_equalizer_slideButton);
		click(R.id.music_equalizer_preset_rock);
		drag(bar(), bar().getHeight());
		click(R.id.music_equalizer_btn_done);
		// After full teardown a new screen shows the saved custom bands: band 0 from the drag,
		// bands 1 to 4 still Rock's 600, -200, 600, 1000.
		m_oController.pause().stop().destroy();
		m_oActivity = Robolectric.buildActivity(PlayerEqualizerActivity.class).setup().get();
		assertBands(-1500, 600, -200, 600, 1000);
		// The Custom button lies within the screen's width.
		View custom = m_oActivity.findViewById(R.id.music_equalizer_preset_custom);
		assertTrue(custom.getRight() <= m_oActivity.getResources().getDisplayMetrics().widthPixels);

		// A new process: the handler at its defaults, a new service with the same preferences.
		m_oActivity.finish();
		// The handler's equalizer, on flag and preset are cleared so that whatever comes back must
		// come from the preferences through the new service's binding.
		m_oHandler.setEqualizer(null);
		m_oHandler.setEqualizerOn(false);
		m_oHandler.setEqualizerPreset(0);
		PlaybackServiceHost.install();
		m_oHandler.bindToService(RuntimeEnvironment.getApplication(), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(m_oHandler.getEqualizerOn());
		// Preset 11 comes back because the last change before done was a hand drag.
		assertEquals(11, m_oHandler.getEqualizerPreset());
		m_oActivity = Robolectric.buildActivity(PlayerEqualizerActivity.class).setup().get();
		assertTrue(((slideButton) m_oActivity.findViewById(R.id.music_equalizer_slideButton)).isChecked());
		assertTrue(equalizer().getEnabled());
		assertBands(-1500, 600, -200, 600, 1000);
	}

	@Test
	public void verticalSeekBarClampsAndReportsChangesOnly() {
		final int[] changes = {0};
		VerticalSeekBar bar = bar();
		bar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
				changes[0]++;
			}
			public void onStartTrackingTouch(VerticalSeekBar seekBar) {}
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {}
		});
		// Values above max clamp to 3000 and values below zero clamp to 0. Setting 3000 again
		// fires no callback, so only two changes are counted.
		bar.setProgress(99999);
		assertEquals(3000, bar.getProgress());
		bar.setProgress(3000);
		bar.setProgress(-5);
		assertEquals(0, bar.getProgress());
		assertEquals(2, changes[0]);
		bar.setProgress(2000);
		// Lowering max below the current progress of 2000 pulls progress down to the new max of
		// 1000.
		bar.setMax(1000);
		assertEquals(1000, bar.getProgress());
	}
}
