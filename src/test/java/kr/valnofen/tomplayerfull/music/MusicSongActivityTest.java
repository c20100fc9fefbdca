/*
 * Tests the all-songs screen on three titles that sort in different ways: lowercase "beta",
 * "Alpha" and a Hangul title. setUp builds the screen, waits for three rows and records the bottom
 * of the play-all button in m_nTop. touch() adds m_nTop to every y, so gestures land on the list,
 * not the header. touchSideIndexAt first drags to reveal the side index, then touches a fraction
 * of its height. The tests cover sorting and letter headers, the context menu, side index jumps,
 * no card or no songs, closing before the list is read, and swipe navigation.
 */
package kr.valnofen.tomplayerfull.music;

import static kr.valnofen.tomplayerfull.LibraryKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import kr.valnofen.tomplayerfull.AsyncQueryShadow;
import kr.valnofen.tomplayerfull.MainActivity;
import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.player.AudioPlayHandler;
import kr.valnofen.tomplayerfull.player.AudioPlayerActivity;
import kr.valnofen.tomplayerfull.player.PlaybackServiceHost;
import kr.valnofen.tomplayerfull.stubs.DeviceHost;

@RunWith(RobolectricTestRunner.class)
public class MusicSongActivityTest {
	private File m_oBeta, m_oAlpha, m_oHan;
	private MusicSongActivity m_oA;
	private ListView m_oList;
	/**
	 * Screen y of the play-all button's bottom edge; touch() measures every y from here.
	 */
	private int m_nTop;

	@Before
	public void setUp() {
		DeviceHost.install();
		PlaybackServiceHost.install();
		m_oBeta = DeviceHost.addAudio("Music/b.mp3", "beta", "Bob", "Two", 20000);
		// Added after "beta" so the list has to sort; "Alpha" before "beta" shows letter case does
		// not decide the order.
		m_oAlpha = DeviceHost.addAudio("Music/a.mp3", "Alpha", "Ann", "One", 10000);
		m_oHan = DeviceHost.addAudio("Music/h.mp3", "한강", "Kim", "Three", 30000);
		m_oA = Robolectric.buildActivity(MusicSongActivity.class).setup().get();
		m_oList = list(m_oA, R.id.music_song_listview, 3);
		Rect r = new Rect();
		m_oA.findViewById(R.id.btn_music_song_playallsong).getGlobalVisibleRect(r);
		m_nTop = r.bottom;
	}

	// Sorted titles with letter headers (Hangul by initial); a tap plays from that song.
	@Test
	public void songsAreSortedAndTapPlaysFromTheTappedSong() {
		String[] titles = { "Alpha", "beta", "한강" }, letters = { "A", "B", "ㅎ" };
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], text(row(m_oList, i), R.id.item_list_song_text_1));
			// The Hangul title's header is its initial consonant, not the whole syllable.
			assertEquals(letters[i], text(row(m_oList, i), R.id.item_list_song_indexing_layout_text_1));
		}
		row(m_oList, 1).performClick();
		assertEquals(AudioPlayerActivity.class.getName(), next(m_oA).getComponent().getClassName());
		AudioPlayHandler h = AudioPlayHandler.getInstance();
		// The queue is the whole sorted list, not just the songs from the tapped one on.
		assertEquals(Arrays.toString(new long[] { audioId(m_oAlpha), audioId(m_oBeta), audioId(m_oHan) }),
				Arrays.toString(h.getQueue()));
		// The tapped song is the current one within that queue.
		assertEquals(audioId(m_oBeta), h.getAudioId());
		m_oA.findViewById(R.id.btn_music_song_playallsong).performClick();
		assertEquals(audioId(m_oAlpha), h.getAudioId());
	}

	// From the song list: add to a new playlist, delete (file and row gone).
	@Test
	public void contextMenuAddsToNewPlaylistAndDeletes() {
		// Item 5 on the Hangul row asks for a new playlist.
		pick(m_oA, longPress(m_oList, 2).findItem(5));
		Intent create = next(m_oA);
		Activity c = Robolectric.buildActivity(CreatePlaylistActivity.class, create).setup().get();
		c.findViewById(R.id.create).performClick();
		Intent result = shadowOf(c).getResultIntent();
		// The song joins the new playlist only once the create screen's result is handed back
		// here.
		shadowOf(m_oA).receiveResult(create, Activity.RESULT_OK, result);
		assertEquals(Arrays.asList(audioId(m_oHan)), members(Long.parseLong(result.getData().getLastPathSegment())));

		// Item 2 on row 0 deletes Alpha, after the dialog is confirmed.
		pick(m_oA, longPress(m_oList, 0).findItem(2));
		confirm();
		assertFalse(m_oAlpha.exists());
		assertEquals(2, m_oList.getCount());
	}

	// The side index: one label per first letter; a touch on a label jumps to its first song.
	@Test
	public void sideIndexTouchJumpsToTheLetter() {
		LinearLayout strip = (LinearLayout) m_oA.findViewById(R.id.music_song_sideIndex);
		// Three labels, one for each distinct first letter: A, B and the Hangul initial.
		waitFor(() -> strip.getChildCount() == 3);
		assertEquals("ㅎ", ((TextView) strip.getChildAt(2)).getText().toString());
		// With three equal labels the third covers heights from 2/3 to 1, and 5/6 falls inside it.
		touchSideIndexAt(5, 6);
		assertEquals("ㅎ", ((TextView) m_oA.findViewById(R.id.music_song_current_index_text)).getText().toString());
		// Position 2 is the Hangul song, the first under that label.
		assertEquals(2, m_oList.getSelectedItemPosition());
	}

	// Without an SD card a touch below the header reaches no index; with no songs a touch on the
	// side index shows no letter.
	@Test
	public void touchesWithoutSdCardOrSongs() {
		// Unmounted before both screens are built; each then gets a tap below its header, and the
		// test only needs no exception.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		long t = SystemClock.uptimeMillis();
		for (Activity a : new Activity[] { Robolectric.buildActivity(MusicSongActivity.class).setup().get(),
				Robolectric.buildActivity(MusicArtistsActivity.class).setup().get() }) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 700, 0));
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 700, 0));
		}

		// A fresh install leaves no songs, as the zero-row list below shows.
		DeviceHost.install();
		m_oA = Robolectric.buildActivity(MusicSongActivity.class).setup().get();
		list(m_oA, R.id.music_song_listview, 0);
		// 1/2 is the middle of the strip, where a label would be if there were one.
		touchSideIndexAt(1, 2);
		assertEquals(View.GONE, m_oA.findViewById(R.id.music_song_current_index).getVisibility());
	}

	// Songs closed before its list is read: the reading thread ends without an uncaught error.
	@Test
	@Config(shadows = AsyncQueryShadow.class)
	public void closedBeforeTheListIsRead() throws InterruptedException {
		List<Throwable> thrown = new ArrayList<>();
		// The threads alive now, so that only threads started by the screen are joined below.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// An error on another thread does not fail a JUnit test on its own, so errors are
		// collected here and checked at the end.
		Thread.setDefaultUncaughtExceptionHandler((th, e) -> thrown.add(e));
		try {
			// Created and destroyed without being started, so the list read begun at creation
			// finishes against a closed screen.
			Robolectric.buildActivity(MusicSongActivity.class).create().destroy();
			shadowOf(Looper.getMainLooper()).idle();
			for (Thread th : Thread.getAllStackTraces().keySet()) {
				// Each new thread gets up to two seconds to end, so its error is caught before the
				// check.
				if (!before.contains(th)) th.join(2000);
			}
		} finally {
			// Restored in finally, so the handler cannot outlive this test.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		// "[]" is the empty list: no thread ended with an uncaught error.
		assertEquals("[]", thrown.toString());
	}

	// A fast right-to-left swipe opens Artists and closes Songs, and its tap plays nothing;
	// a screen's home button goes back to the main screen.
	@Test
	public void swipeMovesOnAndHomeGoesBack() {
		long t = SystemClock.uptimeMillis();
		// A leftward swipe of 240 px in 30 ms: 280, 200, 120, 40.
		touch(MotionEvent.ACTION_DOWN, 280, 40, t);
		touch(MotionEvent.ACTION_MOVE, 200, 40, t + 10);
		touch(MotionEvent.ACTION_MOVE, 120, 40, t + 20);
		touch(MotionEvent.ACTION_UP, 40, 40, t + 30);
		assertEquals(MusicArtistsActivity.class.getName(), next(m_oA).getComponent().getClassName());
		assertTrue(m_oA.isFinishing());
		row(m_oList, 0).performClick();
		// The row tap after the swipe starts no screen.
		assertNull(next(m_oA));

		MusicArtistsActivity ar = Robolectric.buildActivity(MusicArtistsActivity.class).setup().get();
		ar.findViewById(R.id.btn_music_artists_home).performClick();
		Intent home = next(ar);
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// CLEAR_TOP brings back the existing main screen rather than stacking a new one.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(ar.isFinishing());
	}

	/** A drag on the list shows the side index; then a touch on it at num/den of its height. */
	private void touchSideIndexAt(int num, int den) {
		LinearLayout strip = (LinearLayout) m_oA.findViewById(R.id.music_song_sideIndex);
		long t = SystemClock.uptimeMillis();
		// A 100 px downward drag on the list makes the side index visible.
		touch(MotionEvent.ACTION_DOWN, 50, 20, t);
		touch(MotionEvent.ACTION_MOVE, 50, 120, t + 50);
		touch(MotionEvent.ACTION_UP, 50, 120, t + 100);
		waitFor(() -> strip.getVisibility() == View.VISIBLE);
		Rect s = new Rect();
		strip.getGlobalVisibleRect(s);
		// Integer maths: the height times num, divided by den, rounding down; touch() then adds
		// m_nTop.
		touch(MotionEvent.ACTION_DOWN, s.centerX(), s.height() * num / den, SystemClock.uptimeMillis());
	}

	/** A touch at y below the play-all button. */
	private void touch(int action, float x, float y, long t) {
		// Each event gets t both as its down time and its event time, with no meta state.
		m_oA.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, m_nTop + y, 0));
	}
}
