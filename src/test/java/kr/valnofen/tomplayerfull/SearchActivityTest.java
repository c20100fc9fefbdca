/*
 * Checks the search screen over three songs: typing filters titles without regard to case, tapping
 * a row queues only that song, and the context menu can play a song or add it to a playlist. setUp
 * waits for the full three-row list, so every test starts from loaded data.
 */
package kr.valnofen.tomplayerfull;

import static kr.valnofen.tomplayerfull.LibraryKit.*;
import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.valnofen.tomplayerfull.player.AudioPlayHandler;
import kr.valnofen.tomplayerfull.player.PlaybackServiceHost;
import kr.valnofen.tomplayerfull.stubs.DeviceHost;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	private File m_oAlpha, m_oBeta, m_oHan;
	private SearchActivity m_oA;
	private ListView m_oList;

	@Before
	public void setUp() {
		DeviceHost.install();
		PlaybackServiceHost.install();
		m_oAlpha = DeviceHost.addAudio("a.mp3", "Alpha", "Ann", "One", 100000);
		m_oBeta = DeviceHost.addAudio("b.mp3", "beta", "Bob", "One", 100000);
		m_oHan = DeviceHost.addAudio("h.mp3", "한강", "Kim", "One", 100000);
		m_oA = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// Three rows, one per added song.
		m_oList = list(m_oA, R.id.search_listview, 3);
	}

	// Typing filters titles; a tap plays only that song; Add to playlist from the context menu.
	@Test
	public void typingFiltersAndTapPlaysThatSong() {
		((EditText) m_oA.findViewById(R.id.search_edittext)).setText("AL");
		// Typing AL leaves one row: Alpha matches while beta and the non-Latin title do not, so
		// case is ignored.
		ListView list = list(m_oA, R.id.search_listview, 1);
		assertEquals("Alpha", text(row(list, 0), R.id.item_list_song_text_1));
		row(list, 0).performClick();
		// Both arrays are compared as text so their contents, not their identity, are checked.
		assertEquals(Arrays.toString(new long[] { audioId(m_oAlpha) }),
				Arrays.toString(AudioPlayHandler.getInstance().getQueue()));
		long mix = playlist("Mix");
		// The playlist is created before the long press because the submenu is filled when the
		// menu is built.
		pick(m_oA, titled(longPress(list, 0), "Mix"));
		assertEquals(Arrays.asList(audioId(m_oAlpha)), members(mix));
	}

	// Before anything is typed, the full list answers a tap and a long press.
	@Test
	public void fullListBeforeTypingPlaysAndOffersItsMenu() {
		row(m_oList, 1).performClick();
		assertEquals(audioId(m_oBeta), AudioPlayHandler.getInstance().getAudioId());
		// The item with id 1 on the third row makes that song current.
		pick(m_oA, longPress(m_oList, 2).findItem(1));
		assertEquals(audioId(m_oHan), AudioPlayHandler.getInstance().getAudioId());
	}
}
