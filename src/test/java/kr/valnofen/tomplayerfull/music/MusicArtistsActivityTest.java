/*
 * One end-to-end test of the artist list on three songs: Ann with albums "One" and "Two", Bob with
 * "Three", plus an empty playlist "Mix". It checks the album count shown for each artist. It then
 * follows a tap into the albums screen built from the started intent, where Play all queues the
 * artist's songs. Finally it drives the context menu's play, add-to-playlist and delete actions,
 * each acting on all of one artist's songs.
 */
package kr.valnofen.tomplayerfull.music;

import static kr.valnofen.tomplayerfull.LibraryKit.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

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
public class MusicArtistsActivityTest {
	// Artists with album counts; tap opens the artist's albums; Play, Add to playlist, Delete.
	@Test
	public void artistsOpenPlayAddAndDelete() {
		DeviceHost.install();
		PlaybackServiceHost.install();
		File a1 = DeviceHost.addAudio("Ann/a1.mp3", "a1", "Ann", "One", 10000);
		File a2 = DeviceHost.addAudio("Ann/a2.mp3", "a2", "Ann", "Two", 10000);
		File b = DeviceHost.addAudio("Bob/b.mp3", "b", "Bob", "Three", 10000);
		long mix = playlist("Mix");
		ActivityController<MusicArtistsActivity> screen = Robolectric.buildActivity(MusicArtistsActivity.class).setup();
		MusicArtistsActivity a = screen.get();
		ListView list = list(a, R.id.music_artists_listview, 2);
		// Artists are listed by name, so Ann comes first.
		assertEquals("Ann", text(row(list, 0), R.id.item_list_song_text_4));
		// Ann has two albums and Bob one, so the label's word changes form with the count.
		assertEquals("альбомов 2", text(row(list, 0), R.id.item_list_song_text_3));
		assertEquals("альбом 1", text(row(list, 1), R.id.item_list_song_text_3));

		row(list, 0).performClick();
		Intent albums = next(a);
		assertEquals(MusicAlbumsActivity.class.getName(), albums.getComponent().getClassName());
		// The albums screen is reused; the TYPE extra carries the kind of list asked for.
		assertEquals("ARTIST_ALBUMS", albums.getStringExtra("TYPE"));
		// The artist's albums, labelled with the artist; Play all plays the artist's songs
		Activity al = Robolectric.buildActivity(MusicAlbumsActivity.class, albums).setup().get();
		assertEquals("Ann", text(row(list(al, R.id.music_song_listview, 2), 0), R.id.item_list_song_text_2));
		al.findViewById(R.id.btn_music_song_playallsong).performClick();
		// Two songs: Ann's a1 and a2, taken from both of her albums.
		assertEquals(2, AudioPlayHandler.getInstance().getQueue().length);

		pick(a, longPress(list, 1).findItem(1));
		// Row 1 is Bob, so his only song b becomes the current one.
		assertEquals(audioId(b), AudioPlayHandler.getInstance().getAudioId());

		pick(a, titled(longPress(list, 0), "Mix"));
		// Both of Ann's songs join Mix, in the order a1, a2.
		assertEquals(Arrays.asList(audioId(a1), audioId(a2)), members(mix));

		// the screen closes before the scan of the deleted files ends
		pick(a, longPress(list, 0).findItem(2));
		// Both of Ann's files are deleted, and a2 is the one whose scan outlives the closed
		// screen.
		confirmThenClose(screen, a2);
		assertFalse(a1.exists() || a2.exists());
		// Only Bob's row is left.
		assertEquals(1, list.getCount());
	}
}
