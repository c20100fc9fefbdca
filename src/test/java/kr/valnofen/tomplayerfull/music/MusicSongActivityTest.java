package kr.valnofen.tomplayerfull.music;

import static kr.valnofen.tomplayerfull.LibraryKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.player.AudioPlayHandler;
import kr.valnofen.tomplayerfull.player.AudioPlayerActivity;
import kr.valnofen.tomplayerfull.player.PlaybackServiceHost;
import kr.valnofen.tomplayerfull.stubs.DeviceHost;

@RunWith(RobolectricTestRunner.class)
public class MusicSongActivityTest {
	private File m_oBeta, m_oAlpha, m_oHan;

	@Before
	public void setUp() {
		DeviceHost.install();
		PlaybackServiceHost.install();
		m_oBeta = DeviceHost.addAudio("Music/b.mp3", "beta", "Bob", "Two", 20000);
		m_oAlpha = DeviceHost.addAudio("Music/a.mp3", "Alpha", "Ann", "One", 10000);
		m_oHan = DeviceHost.addAudio("Music/h.mp3", "한강", "Kim", "Three", 30000);
	}

	private long id(File f) {
		return audioId(f.getPath());
	}

	// J12/J13: sorted titles with letter headers (Hangul by initial); a tap plays from that song.
	@Test
	public void songsAreSortedAndTapPlaysFromTheTappedSong() {
		MusicSongActivity a = Robolectric.buildActivity(MusicSongActivity.class).setup().get();
		ListView list = list(a, R.id.music_song_listview, 3);
		String[] titles = { "Alpha", "beta", "한강" }, letters = { "A", "B", "ㅎ" };
		for (int i = 0; i < 3; i++) {
			View row = row(list, i);
			assertEquals(titles[i], text(row, R.id.item_list_song_text_1));
			assertEquals(letters[i], text(row, R.id.item_list_song_indexing_layout_text_1));
		}
		row(list, 1).performClick();
		assertEquals(AudioPlayerActivity.class.getName(), next(a).getComponent().getClassName());
		AudioPlayHandler h = AudioPlayHandler.getInstance();
		assertEquals(Arrays.toString(new long[] { id(m_oAlpha), id(m_oBeta), id(m_oHan) }), Arrays.toString(h.getQueue()));
		assertEquals(id(m_oBeta), h.getAudioId());

		a.findViewById(R.id.btn_music_song_playallsong).performClick();
		assertEquals(id(m_oAlpha), h.getAudioId());
	}

	// J14/J15 from the song list: share, add to a new playlist, delete (file and row gone).
	@Test
	public void contextMenuSharesAddsToNewPlaylistAndDeletes() {
		MusicSongActivity a = Robolectric.buildActivity(MusicSongActivity.class).setup().get();
		ListView list = list(a, R.id.music_song_listview, 3);

		pick(a, longPress(list, 1).findItem(3));
		Intent send = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("audio/*", send.getType());
		assertEquals("file://" + m_oBeta.getPath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		pick(a, longPress(list, 2).findItem(5));
		Intent create = next(a);
		Activity c = Robolectric.buildActivity(CreatePlaylistActivity.class, create).setup().get();
		c.findViewById(R.id.create).performClick();
		Intent result = shadowOf(c).getResultIntent();
		shadowOf(a).receiveResult(create, Activity.RESULT_OK, result);
		assertEquals(Arrays.asList(id(m_oHan)), members(Long.parseLong(result.getData().getLastPathSegment())));

		pick(a, longPress(list, 0).findItem(2));
		confirm();
		assertFalse(m_oAlpha.exists());
		assertEquals(2, list.getCount());
	}

	// The side index: one label per first letter; a touch on a label jumps to its first song.
	@Test
	public void sideIndexTouchJumpsToTheLetter() {
		MusicSongActivity a = Robolectric.buildActivity(MusicSongActivity.class).setup().get();
		ListView list = list(a, R.id.music_song_listview, 3);
		LinearLayout strip = (LinearLayout) a.findViewById(R.id.music_song_sideIndex);
		waitFor(() -> strip.getChildCount() == 3);
		assertEquals("ㅎ", ((TextView) strip.getChildAt(2)).getText().toString());

		Rect s = new Rect(), top = new Rect();
		a.findViewById(R.id.btn_music_song_playallsong).getGlobalVisibleRect(top);
		// a drag on the list shows the strip
		touch(a, MotionEvent.ACTION_DOWN, 50, top.bottom + 20);
		touch(a, MotionEvent.ACTION_MOVE, 50, top.bottom + 120);
		touch(a, MotionEvent.ACTION_UP, 50, top.bottom + 120);
		waitFor(() -> strip.getVisibility() == View.VISIBLE);
		strip.getGlobalVisibleRect(s);
		touch(a, MotionEvent.ACTION_DOWN, s.centerX(), top.bottom + s.height() * 5 / 6);
		assertEquals("ㅎ", ((TextView) a.findViewById(R.id.music_song_current_index_text)).getText().toString());
		assertEquals(2, list.getSelectedItemPosition());
	}

	private static void touch(Activity a, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}
}
