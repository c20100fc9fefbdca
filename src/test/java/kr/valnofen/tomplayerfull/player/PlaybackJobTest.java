/*
 * Drives the home screen's mini player under Robolectric. setUp registers two songs and a playback
 * service, and the test then starts one song through the shared AudioPlayHandler. It checks that
 * the mini player appears with that song's title, artist and length, that its button toggles the
 * service between paused and playing, and that tapping the panel opens the full player. The main
 * looper is idled by hand because the screen shows changes only after the main looper has run.
 */
package kr.valnofen.tomplayerfull.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.valnofen.tomplayerfull.MainActivity;
import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.stubs.DeviceHost;

/** The mini player and playing songs, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobTest {
	private final AudioPlayHandler m_oHandler = AudioPlayHandler.getInstance();
	private MediaPlaybackService m_oService;

	@Before
	public void setUp() {
		DeviceHost.install();
		DeviceHost.addAudio("Music/a.mp3", "Alpha", "Ann", "One", 10000);
		DeviceHost.addAudio("Music/b.mp3", "Beta", "Bob", "One", 20000);
		// This service instance is the one whose isPlaying the pause test reads, so the mini
		// player's button has to reach it.
		m_oService = PlaybackServiceHost.install();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Looks up the MediaStore row id of the song with the given title. It assumes one match
	 * exists; with none, moveToFirst leaves the cursor off any row and getLong fails.
	 */
	private long idOf(String title) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID },
				MediaStore.Audio.Media.TITLE + "=?", new String[] { title }, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	@Test
	public void j9MiniPlayerShowsTheTrackAndPausesAndResumes() {
		Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// Before any song has played, the mini player's layout stays hidden.
		assertEquals(View.GONE, home.findViewById(R.id.main_remote_layout).getVisibility());

		// a song started elsewhere: the service says metachanged
		m_oHandler.playAll(home, new long[] { idOf("Beta") }, 0);
		// 1200 ms of simulated time lets the delayed tasks posted after the song starts run before
		// the panel is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		assertEquals(View.VISIBLE, home.findViewById(R.id.main_remote_layout).getVisibility());
		assertEquals("Beta", ((TextView) home.findViewById(R.id.txt_main_songtilte)).getText().toString());
		assertEquals("Bob", ((TextView) home.findViewById(R.id.txt_main_artist)).getText().toString());
		// Only the duration half is fixed: Beta's 20000 ms shows as 00:20, while the elapsed half
		// depends on how far playback has run.
		assertTrue(((TextView) home.findViewById(R.id.txt_main_remote_time)).getText().toString().endsWith(" / 00:20"));

		// The same button is clicked twice: the first click pauses and the second resumes, so it
		// acts on the service's current state.
		home.findViewById(R.id.btn_main_play_pause).performClick();
		assertFalse(m_oService.isPlaying());
		home.findViewById(R.id.btn_main_play_pause).performClick();
		assertTrue(m_oService.isPlaying());

		home.findViewById(R.id.main_remote_layout).performClick();
		// Tapping the panel starts an activity, so the next started intent must name the full
		// player.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(AudioPlayerActivity.class.getName(), next.getComponent().getClassName());
	}
}
