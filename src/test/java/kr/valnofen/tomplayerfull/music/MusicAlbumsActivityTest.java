/*
 * Tests the album list and the album detail on three files: two songs by different artists on
 * "Hits", and one song on "Solo". openDetail taps a row of the full album list, then builds a
 * second MusicAlbumsActivity from the intent that tap started. Detail tests therefore always go
 * list first, then detail, as a user would. The tests cover track numbering and totals, tapping
 * and Play all, a delete whose scan outlives the screen, and a reload after a media scan that must
 * keep both artists' tracks.
 */
package kr.valnofen.tomplayerfull.music;

import static kr.valnofen.tomplayerfull.LibraryKit.*;
import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.player.AudioPlayHandler;
import kr.valnofen.tomplayerfull.player.PlaybackServiceHost;
import kr.valnofen.tomplayerfull.stubs.DeviceHost;

@RunWith(RobolectricTestRunner.class)
public class MusicAlbumsActivityTest {
	private File m_oHit1, m_oHit2, m_oSolo;

	@Before
	public void setUp() {
		DeviceHost.install();
		PlaybackServiceHost.install();
		// "Hits" is a compilation: two artists on one album
		m_oHit1 = DeviceHost.addAudio("Hits/1.mp3", "h1", "Ann", "Hits", 10000);
		m_oHit2 = DeviceHost.addAudio("Hits/2.mp3", "h2", "Bob", "Hits", 20000);
		m_oSolo = DeviceHost.addAudio("Solo/s.mp3", "s", "Ann", "Solo", 30000);
	}

	/** From the album list, taps the album at pos and opens the detail it asks for. */
	private MusicAlbumsActivity openDetail(int pos) {
		MusicAlbumsActivity all = Robolectric.buildActivity(MusicAlbumsActivity.class).setup().get();
		// Two rows, one for each album, Hits and Solo.
		ListView list = list(all, R.id.music_song_listview, 2);
		row(list, pos).performClick();
		// The detail screen is the same activity class, told by the started intent which album to
		// show.
		return Robolectric.buildActivity(MusicAlbumsActivity.class, next(all)).setup().get();
	}

	// All albums, album detail with numbered tracks and total, tap and Play all play.
	@Test
	public void albumsListDetailAndPlay() {
		MusicAlbumsActivity d = openDetail(0);
		ListView list = list(d, R.id.music_song_listview, 2);
		// Track numbers start at one and carry a dot and a space.
		assertEquals("1. ", text(row(list, 0), R.id.item_list_song_text_num));
		// Row 1 holding h2 shows the tracks run in the order h1, h2.
		assertEquals("h2", text(row(list, 1), R.id.item_list_song_text_1));
		// The total adds the two Hits tracks: 10000 ms + 20000 ms = 30 s, shown as 00:30.
		assertEquals("2 songs / 00:30", ((TextView) d.findViewById(R.id.music_song_albumdetail_time)).getText().toString());
		row(list, 1).performClick();
		AudioPlayHandler h = AudioPlayHandler.getInstance();
		// A tap starts the tapped track, not the album's first.
		assertEquals(audioId(m_oHit2), h.getAudioId());
		d.findViewById(R.id.btn_music_song_playallsong).performClick();
		// Play all starts again from the album's first track.
		assertEquals(audioId(m_oHit1), h.getAudioId());
		pick(d, longPress(list, 1).findItem(7));
		assertEquals(3, h.getQueue().length);
	}

	// An album deleted, and the screen closed before the scan of it ends.
	@Test
	public void deleteThenCloseBeforeScanEnds() {
		ActivityController<MusicAlbumsActivity> screen = Robolectric.buildActivity(MusicAlbumsActivity.class).setup();
		ListView list = list(screen.get(), R.id.music_song_listview, 2);
		// Row 1 is Solo, the second album; its menu item with id 2 starts the delete.
		pick(screen.get(), longPress(list, 1).findItem(2));
		confirmThenClose(screen, m_oSolo);
		// The file is gone even though the screen closed before the scan of it ended.
		assertFalse(m_oSolo.exists());
		// Only Hits is left, so the count drops from two rows to one.
		assertEquals(1, list.getCount());
	}

	// After a media scan the detail keeps every track of a compilation album.
	@Test
	public void detailReloadAfterScanKeepsCompilationTracks() {
		MusicAlbumsActivity d = openDetail(0);
		ListView list = list(d, R.id.music_song_listview, 2);
		// The adapter is kept so the wait below can see when the reload has swapped it.
		Object before = list.getAdapter();
		DeviceHost.scan();
		// A new adapter proves the scan's reload ran before the rows are counted.
		waitFor(() -> list.getAdapter() != before);
		// Both Hits tracks survive the reload, though they have different artists.
		assertEquals(2, list.getCount());
	}
}
