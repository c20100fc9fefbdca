/*
 * One test that reaches the music main screen as a user would: from the Add songs screen's music
 * button, building the main screen from the intent that button started. With three songs by two
 * artists on two albums and one playlist, it checks the four counts and that the folders button
 * opens the folder browser.
 */
package kr.valnofen.tomplayerfull.music;

import static kr.valnofen.tomplayerfull.LibraryKit.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.player.PlaybackServiceHost;
import kr.valnofen.tomplayerfull.stubs.DeviceHost;

@RunWith(RobolectricTestRunner.class)
public class MusicMainActivityTest {
	/**
	 * Reads a counter's text; all four counters are plain TextViews.
	 */
	private static String count(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// From Add songs' music button, the four counts; its buttons open the screens.
	@Test
	public void countsAndButtons() {
		DeviceHost.install();
		PlaybackServiceHost.install();
		DeviceHost.addAudio("a.mp3", "a", "Ann", "One", 100000);
		DeviceHost.addAudio("b.mp3", "b", "Ann", "Two", 100000);
		DeviceHost.addAudio("c.mp3", "c", "Bob", "Two", 100000);
		playlist("Mix");
		Activity add = Robolectric.buildActivity(AddsongsPlaylistActivity.class).setup().get();
		add.findViewById(R.id.btn_music_playlist_addsongs_music).performClick();
		Activity a = Robolectric.buildActivity(MusicMainActivity.class, next(add)).setup().get();
		// The wait is on the playlist count only; the other three are read right after it without
		// waiting.
		waitFor(() -> count(a, R.id.music_main_playlists_text).equals("1"));
		assertEquals("3", count(a, R.id.music_main_songs_text));
		// Two artists: Ann and Bob.
		assertEquals("2", count(a, R.id.music_main_artists_text));
		// Two albums, One and Two, since b and c share Two.
		assertEquals("2", count(a, R.id.music_main_albums_text));

		a.findViewById(R.id.btn_music_main_flolders).performClick();
		assertEquals(MusicFoldersBaseActivity.class.getName(), next(a).getComponent().getClassName());
	}
}
