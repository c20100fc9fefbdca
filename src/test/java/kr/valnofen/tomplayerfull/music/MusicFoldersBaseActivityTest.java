/*
 * Tests the folder browser on a tree with two songs at the storage root, two in Music and one in
 * Music/Sub. Every test starts the screen through start(), which keeps the controller so tearDown
 * can destroy it; the page history lives across the process and would otherwise leak into the next
 * test. The tests walk into folders, play and act through the context menus, and rebuild a page's
 * view. They also return to a page that is an activity, and send a scan broadcast with no card
 * present. AsyncQueryShadow is installed for the whole class.
 */
package kr.valnofen.tomplayerfull.music;

import static kr.valnofen.tomplayerfull.LibraryKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import kr.valnofen.tomplayerfull.AboutActivity;
import kr.valnofen.tomplayerfull.AsyncQueryShadow;
import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.framework.NavigationManager;
import kr.valnofen.tomplayerfull.player.AudioPlayHandler;
import kr.valnofen.tomplayerfull.player.PlaybackServiceHost;
import kr.valnofen.tomplayerfull.stubs.DeviceHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AsyncQueryShadow.class)
public class MusicFoldersBaseActivityTest {
	private File m_oRoot2, m_oA, m_oB, m_oC;
	/**
	 * The player singleton, shared by every test; played() polls it.
	 */
	private final AudioPlayHandler h = AudioPlayHandler.getInstance();

	@Before
	public void setUp() {
		DeviceHost.install();
		PlaybackServiceHost.install();
		// Only this file's place in the listing matters: the root shows Music, then r.mp3, then
		// s.mp3.
		DeviceHost.addAudio("r.mp3", "r", "Ann", "One", 10000);
		m_oRoot2 = DeviceHost.addAudio("s.mp3", "s", "Ann", "One", 10000);
		m_oA = DeviceHost.addAudio("Music/a.mp3", "a", "Ann", "One", 10000);
		m_oB = DeviceHost.addAudio("Music/b.mp3", "b", "Ann", "One", 10000);
		// c is the only song inside a subfolder, so playing everything below Music has to reach
		// into Sub.
		m_oC = DeviceHost.addAudio("Music/Sub/c.mp3", "c", "Ann", "One", 10000);
	}

	private ActivityController<MusicFoldersBaseActivity> m_oCtl;

	private MusicFoldersBaseActivity start() {
		m_oCtl = Robolectric.buildActivity(MusicFoldersBaseActivity.class).setup();
		return m_oCtl.get();
	}

	// the page history is process-wide: the screen must go as it would on a device
	@After
	public void tearDown() {
		// Stays null if a test never called start().
		if (m_oCtl != null)
			m_oCtl.destroy();
	}

	/**
	 * n is the number of rows the page is expected to show.
	 */
	private static ListView folder(MusicFoldersBaseActivity a, int n) {
		return list(a, R.id.music_folder_fragment_listlayout, n);
	}

	private void played(File f) {
		long id = audioId(f);
		// Playback changes without the test being told when, so the current id is polled until it
		// matches.
		waitFor(() -> h.getAudioId() == id);
	}

	// Down into a folder, Play all songs below it, folder and file context menus, back up.
	@Test
	public void browsePlayAndActOnFolders() {
		MusicFoldersBaseActivity a = start();
		// Row 0 at the root is Music; inside it the list has four rows: "..", Sub, a.mp3, b.mp3.
		row(folder(a, 3), 0).performClick();
		ListView list = folder(a, 4);
		assertEquals("Sub", text(row(list, 1), R.id.item_list_folder_text));
		a.findViewById(R.id.music_folder_playallsong).performClick();
		// Three songs, a, b and c from Sub, so Play all takes in subfolders too.
		waitFor(() -> h.getQueue().length == 3);

		long mix = playlist("Mix");
		// Row 1 is Sub; adding the folder to Mix adds its one song.
		pick(a, titled(longPress(list, 1), "Mix"));
		assertEquals(Arrays.asList(audioId(m_oC)), members(mix));
		// Item 1 on the Sub folder starts its song, c.
		pick(a, longPress(list, 1).findItem(1));
		played(m_oC);

		// Row 3 is b.mp3; item 3 starts a chooser whose wrapped EXTRA_INTENT carries b's file Uri
		// as its stream.
		pick(a, longPress(list, 3).findItem(3));
		Intent send = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("file://" + m_oB.getPath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		// Item 2 asks to delete b; only the dialog's confirm removes the file.
		pick(a, longPress(list, 3).findItem(2));
		confirm();
		assertFalse(m_oB.exists());

		// Row 0 is "..", which goes up to the root.
		row(list, 0).performClick();
		// Idling runs the posted reload, so the root rows exist before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Music", text(row(folder(a, 3), 0), R.id.item_list_folder_text));
		a.onBackPressed();
		// At the root there is no earlier page, so Back finishes the screen.
		assertTrue(a.isFinishing());
	}

	// ".." only below the root; a tapped song plays from itself at the root and below.
	@Test
	public void tapStartsAtTheTappedSongAtRootAndBelow() {
		MusicFoldersBaseActivity a = start();
		ListView root = folder(a, 3);
		// The root has no ".." row: its first row is already Music.
		assertEquals("Music", text(row(root, 0), R.id.item_list_folder_text));
		// Row 2 at the root is s.mp3, after Music and r.mp3.
		row(root, 2).performClick();
		played(m_oRoot2);

		row(root, 0).performClick();
		ListView music = folder(a, 4);
		// Below the root the first row is "..".
		assertEquals("..", text(row(music, 0), R.id.item_list_folder_text));
		row(music, 2).performClick();
		played(m_oA);
		// Queue length 2: only the folder's own songs a and b; the ".." and Sub rows are not
		// queued.
		assertEquals(2, h.getQueue().length);
	}

	// A page whose view is made again (detached, then attached) lists its folder again.
	@Test
	public void pageViewMadeAgainListsItsFolder() {
		MusicFoldersBaseActivity a = start();
		// Waits for the first listing before the page is detached.
		folder(a, 3);
		FragmentManager fm = a.getSupportFragmentManager();
		Fragment page = fm.findFragmentById(R.id.music_folder_layout);
		// Each commit is run at once, so the detach is finished before the attach makes the view
		// again.
		fm.beginTransaction().detach(page).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(page).commit();
		fm.executePendingTransactions();
		assertEquals("Music", text(row(folder(a, 3), 0), R.id.item_list_folder_text));
	}

	// Back to a page that is an activity starts that activity again.
	@Test
	public void backToAnActivityPageStartsIt() {
		MusicFoldersBaseActivity a = start();
		folder(a, 3);
		// Pushes an activity page, then a folder page for Music, which is a's parent; next(a)
		// takes the About start so only the later restart remains.
		a.nextPage(a, AboutActivity.class.getName(), NavigationManager.HISTORY_TYPE_ACTIVITY, new Intent(a, AboutActivity.class));
		next(a);
		a.nextPage(a, MusicFolderFragment.class.getName(), NavigationManager.HISTORY_TYPE_FRAGMENT, null, m_oA.getParent());
		folder(a, 4);
		// Leaving the folder page uncovers the activity page, which has to be started again.
		a.prevPage(a);
		assertEquals(AboutActivity.class.getName(), next(a).getComponent().getClassName());
	}

	// Without an SD card a finished scan reloads nothing.
	@Test
	public void scanWithoutSdCardIsIgnored() {
		// Storage is unmounted before the screen is built, so it sees no card from creation on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MusicFoldersBaseActivity a = start();
		a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///mnt/sdcard")));
		// There is no assertion: the test passes when handling the broadcast and idling the looper
		// throw nothing.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
