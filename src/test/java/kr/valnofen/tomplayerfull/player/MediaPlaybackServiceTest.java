/*
 * Robolectric tests of the playback service's queue rules and event handling, driven through the
 * AudioPlayHandler singleton bound to a hosted MediaPlaybackService. setUp builds three 10 s
 * tracks and records, in order, every service broadcast of interest. The tests play tracks out by
 * advancing the paused main looper. They check queue position, playing state, play counts and the
 * broadcasts, including how repeat, shuffle, queue edits and cursors of different shapes behave.
 * Headset, timer and media-button events are tested against the SystemConfig switches that gate
 * them.
 */
package kr.valnofen.tomplayerfull.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.valnofen.tomplayerfull.SystemConfig;
import kr.valnofen.tomplayerfull.provider.PlaylistHanlder;
import kr.valnofen.tomplayerfull.stubs.DeviceHost;
import kr.valnofen.tomplayerfull.timer.StopTimer;

/** The queue rules and the events the service acts on, driven through AudioPlayHandler. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {
	private final AudioPlayHandler m_oHandler = AudioPlayHandler.getInstance();
	/**
	 * Action names of the service broadcasts received, in arrival order. Helpers clear the list so
	 * a check sees only new events.
	 */
	private final List<String> m_oSent = new ArrayList<String>();
	private Application m_oApp;
	private MediaPlaybackService m_oService;
	/** Alpha, Beta, Gamma: 10 s each. */
	private long[] m_alIds = new long[3];

	@Before
	public void setUp() {
		m_oApp = RuntimeEnvironment.getApplication();
		DeviceHost.install();
		DeviceHost.addAudio("Music/a.mp3", "Alpha", "Ann", "One", 10000);
		DeviceHost.addAudio("Music/b.mp3", "Beta", "Bob", "One", 10000);
		DeviceHost.addAudio("Music/c.mp3", "Gamma", "Cid", "Two", 10000);
		// The ids are sorted by title, so index 0, 1 and 2 are Alpha, Beta and Gamma.
		Cursor c = m_oApp.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID }, null, null, MediaStore.Audio.Media.TITLE);
		for (int i = 0; c.moveToNext(); i++) {
			m_alIds[i] = c.getLong(0);
		}
		c.close();
		m_oService = PlaybackServiceHost.install();
		m_oHandler.bindToService(m_oApp, null);
		IntentFilter f = new IntentFilter();
		f.addAction(MediaPlaybackService.META_CHANGED);
		f.addAction(MediaPlaybackService.PLAYSTATE_CHANGED);
		f.addAction(MediaPlaybackService.PLAYBACK_COMPLETE);
		f.addAction(MediaPlaybackService.CURRENT_DELETED);
		m_oApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				m_oSent.add(intent.getAction());
			}
		}, f);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the current track play to its end. */
	private static void playOut() {
		// 10.5 s covers a 10 s track plus a margin, so completion and the move to the next track
		// have run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
	}

	private void assertPlaying(int pos) {
		assertEquals(pos, m_oHandler.getQueuePosition());
		assertEquals(m_alIds[pos], m_oHandler.getAudioId());
		assertTrue(m_oHandler.isPlaying());
	}

	private void assertQueueEnded(int pos) {
		idle();
		assertEquals(pos, m_oHandler.getQueuePosition());
		assertFalse(m_oHandler.isPlaying());
		// The queue must have announced completion. The list is then emptied for the next check.
		assertTrue(m_oSent.contains(MediaPlaybackService.PLAYBACK_COMPLETE));
		m_oSent.clear();
	}

	private int playCount(long id) {
		Cursor c = PlaylistHanlder.getInstance().searchCountList(m_oApp);
		int n = 0;
		while (c.moveToNext()) {
			// Rows are matched on column 0 as a string. An id with no row gives 0.
			if (c.getString(0).equals(String.valueOf(id))) {
				n = c.getInt(c.getColumnIndexOrThrow("MUSIC_COUNT"));
			}
		}
		c.close();
		return n;
	}

	@Test
	public void queuePlaysOnCountsPlaysAndEndsWithoutRepeat() {
		// Playback starts at position 1, Beta.
		m_oHandler.playAll(m_oApp, m_alIds, 1);
		idle();
		assertPlaying(1);
		assertEquals("Beta", m_oHandler.getTrackName());
		assertEquals("Bob", m_oHandler.getArtistName());
		assertEquals(10000, m_oHandler.getDuration());
		assertTrue(m_oSent.contains(MediaPlaybackService.META_CHANGED));
		playOut();
		assertPlaying(2);
		playOut();
		assertQueueEnded(2);
		// Alpha was never started and stays at 0. Beta was counted once.
		assertEquals(0, playCount(m_alIds[0]));
		assertEquals(1, playCount(m_alIds[1]));
		m_oHandler.setQueuePosition(1);
		// Restarting Beta through setQueuePosition alone takes it from 1 to 2, so a play counts
		// when a track starts, not when it ends.
		assertEquals(2, playCount(m_alIds[1]));
	}

	@Test
	public void nextAndPrevAtBothEndsForEachRepeatMode() {
		m_oHandler.playAll(m_oApp, m_alIds, 2);
		// Repeat 0: next at the last track ends the queue there, and prev at the first track plays
		// the first track again.
		m_oHandler.next();
		assertQueueEnded(2);
		m_oHandler.setQueuePosition(0);
		m_oHandler.prev();
		assertPlaying(0);

		m_oHandler.setRepeatMode(1);
		m_oHandler.setQueuePosition(2);
		// Repeat 1: a finished track plays again, but a manual next at the end still ends the
		// queue.
		playOut();
		assertPlaying(2);
		m_oHandler.next();
		assertQueueEnded(2);
		m_oHandler.setQueuePosition(0);
		m_oHandler.prev();
		assertPlaying(0);

		m_oHandler.setRepeatMode(2);
		// Repeat 2: prev wraps from the first track to the last, next wraps from the last to the
		// first, and so does a finished last track.
		m_oHandler.prev();
		assertPlaying(2);
		m_oHandler.next();
		assertPlaying(0);
		m_oHandler.setQueuePosition(2);
		playOut();
		assertPlaying(0);
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrent() {
		m_oHandler.setShuffleMode(1);
		m_oHandler.playAll(m_oApp, m_alIds, 1);
		HashSet<Long> played = new HashSet<Long>();
		played.add(m_oHandler.getAudioId());
		// Starting from the current track, next and then a natural finish reach the other two, so
		// all three ids are distinct.
		m_oHandler.next();
		long second = m_oHandler.getAudioId();
		played.add(second);
		playOut();
		played.add(m_oHandler.getAudioId());
		assertEquals(3, played.size());
		// Prev returns to the track played second, not to a fresh random one.
		m_oHandler.prev();
		assertEquals(second, m_oHandler.getAudioId());
		m_oHandler.next();
		// Two more nexts go past the last unplayed track and end the queue.
		m_oHandler.next();
		idle();
		assertFalse(m_oHandler.isPlaying());
		assertTrue(m_oSent.contains(MediaPlaybackService.PLAYBACK_COMPLETE));
	}

	@Test
	public void removeAndMoveKeepTheCurrentTrack() {
		long a = m_alIds[0], b = m_alIds[1], c = m_alIds[2];
		m_oHandler.playAll(m_oApp, new long[] { a, b, c, b }, 2);
		// Both copies of b go, so the count is 2. The current c moves from index 2 to 1 and keeps
		// playing.
		assertEquals(2, m_oHandler.removeTrack(b));
		assertArrayEquals(new long[] { a, c }, m_oHandler.getQueue());
		assertEquals(1, m_oHandler.getQueuePosition());
		assertEquals(c, m_oHandler.getAudioId());
		// Moving c to the front carries the position with it, from 1 to 0.
		m_oHandler.moveQueueItem(1, 0);
		assertArrayEquals(new long[] { c, a }, m_oHandler.getQueue());
		assertEquals(0, m_oHandler.getQueuePosition());
		assertEquals(c, m_oHandler.getAudioId());
		// the current track itself goes: the one after it plays
		assertEquals(1, m_oHandler.removeTracks(0, 0, false));
		assertArrayEquals(new long[] { a }, m_oHandler.getQueue());
		assertEquals(a, m_oHandler.getAudioId());
		assertTrue(m_oHandler.isPlaying());
		// A range wholly past the end of the one-item queue removes nothing and returns 0.
		assertEquals(0, m_oHandler.removeTracks(3, 4, false));
	}

	@Test
	public void queuePositionMinusOneReleasesTheTrack() throws Exception {
		m_oHandler.playAll(m_oApp, m_alIds, 0);
		idle();
		m_oSent.clear();
		// The service is called directly, not through the handler.
		AudioPlayHandler.m_oService.setQueuePosition(-1);
		idle();
		assertTrue(m_oSent.contains(MediaPlaybackService.CURRENT_DELETED));
		assertFalse(AudioPlayHandler.m_oService.isPlaying());
		// Position -1 drops the current track and announces CURRENT_DELETED, but keeps all three
		// queue entries.
		assertEquals(-1, AudioPlayHandler.m_oService.getAudioId());
		assertNull(m_oHandler.getPath());
		assertEquals(3, m_oHandler.getQueue().length);
		// play() with no current track resumes from position 0.
		m_oHandler.play();
		assertPlaying(0);
		assertEquals("/mnt/sdcard/Music/a.mp3", m_oHandler.getPath());
	}

	@Test
	public void playAllReadsIdsFromEachCursorShape() {
		MatrixCursor members = new MatrixCursor(new String[] { "_id", "audio_id", "title" });
		members.addRow(new Object[] { 7, m_alIds[2], "Gamma" });
		members.addRow(new Object[] { 8, m_alIds[0], "Alpha" });
		// When audio_id is present it supplies the ids, and the _id values 7 and 8 are ignored.
		// Position 1 selects Alpha.
		m_oHandler.playAll(m_oApp, members, 1);
		members.close();
		assertArrayEquals(new long[] { m_alIds[2], m_alIds[0] }, m_oHandler.getQueue());
		assertEquals(m_alIds[0], m_oHandler.getAudioId());

		MatrixCursor songs = new MatrixCursor(new String[] { "_id", "title" });
		songs.addRow(new Object[] { m_alIds[1], "Beta" });
		// A cursor without audio_id falls back to _id.
		m_oHandler.playAll(m_oApp, songs, 0);
		songs.close();
		assertArrayEquals(new long[] { m_alIds[1] }, m_oHandler.getQueue());

		MatrixCursor hot = new MatrixCursor(new String[] { "MUSIC_KEY", "title" });
		hot.addRow(new Object[] { String.valueOf(m_alIds[2]), "Gamma" });
		hot.addRow(new Object[] { String.valueOf(m_alIds[1]), "Beta" });
		// A MUSIC_KEY column holding ids as strings is parsed into the same long queue.
		m_oHandler.playAll(m_oApp, hot, 0);
		hot.close();
		assertArrayEquals(new long[] { m_alIds[2], m_alIds[1] }, m_oHandler.getQueue());
		assertEquals(m_alIds[2], m_oHandler.getAudioId());
	}

	@Test
	public void sleepTimerHeadsetAndMediaButtons() {
		SystemConfig config = SystemConfig.getInstance();
		// All three switches start off, so each event is first seen to be ignored, then obeyed
		// once its switch is on.
		config.setEjectControl(false);
		config.setInjectControl(false);
		config.setRemoteControl(false);
		m_oHandler.playAll(m_oApp, m_alIds, 0);
		m_oApp.sendBroadcast(new Intent(StopTimer.TIMER_ACTION_MUSICSTOP));
		idle();
		assertFalse(m_oHandler.isPlaying());

		m_oHandler.play();
		// With eject control off, the noisy broadcast leaves playback running. With it on, the
		// same broadcast pauses.
		m_oApp.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		idle();
		assertTrue(m_oHandler.isPlaying());
		config.setEjectControl(true);
		m_oApp.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		idle();
		assertFalse(m_oHandler.isPlaying());
		config.setInjectControl(true);
		// A headset plug with state 1 resumes playback only once inject control is on.
		m_oApp.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle();
		assertTrue(m_oHandler.isPlaying());

		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		// With remote control off, the NEXT media button is ignored and position 0 keeps playing.
		// With it on, the button advances to 1.
		m_oService.onStartCommand(button, 0, 1);
		assertPlaying(0);
		config.setRemoteControl(true);
		m_oService.onStartCommand(button, 0, 2);
		assertPlaying(1);
	}
}
