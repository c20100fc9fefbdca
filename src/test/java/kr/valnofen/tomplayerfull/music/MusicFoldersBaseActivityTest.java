package kr.valnofen.tomplayerfull.music;

import static kr.valnofen.tomplayerfull.LibraryKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.player.AudioPlayHandler;
import kr.valnofen.tomplayerfull.player.PlaybackServiceHost;
import kr.valnofen.tomplayerfull.stubs.DeviceHost;

@RunWith(RobolectricTestRunner.class)
public class MusicFoldersBaseActivityTest {
	private File m_oRoot, m_oA, m_oB, m_oC;
	private final AudioPlayHandler h = AudioPlayHandler.getInstance();

	@Before
	public void setUp() {
		DeviceHost.install();
		PlaybackServiceHost.install();
		m_oRoot = DeviceHost.addAudio("r.mp3", "r", "Ann", "One", 10000);
		m_oA = DeviceHost.addAudio("Music/a.mp3", "a", "Ann", "One", 10000);
		m_oB = DeviceHost.addAudio("Music/b.mp3", "b", "Ann", "One", 10000);
		m_oC = DeviceHost.addAudio("Music/Sub/c.mp3", "c", "Ann", "One", 10000);
	}

	private static ListView folder(MusicFoldersBaseActivity a, int n) {
		return list(a, R.id.music_folder_fragment_listlayout, n);
	}

	private void played(File f) {
		waitFor(() -> h.getAudioId() == audioId(f.getPath()));
	}

	// J21-J23: down into a folder, Play all songs below it, folder and file context menus, back up.
	@Test
	public void browsePlayAndActOnFolders() {
		MusicFoldersBaseActivity a = Robolectric.buildActivity(MusicFoldersBaseActivity.class).setup().get();
		row(folder(a, 2), 0).performClick();
		ListView list = folder(a, 4);
		assertEquals("Sub", text(row(list, 1), R.id.item_list_folder_text));
		a.findViewById(R.id.music_folder_playallsong).performClick();
		waitFor(() -> h.getQueue().length == 3);

		long mix = playlist("Mix");
		pick(a, titled(longPress(list, 1), "Mix"));
		assertEquals(Arrays.asList(audioId(m_oC.getPath())), members(mix));
		pick(a, longPress(list, 1).findItem(1));
		played(m_oC);

		pick(a, longPress(list, 3).findItem(3));
		Intent send = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("file://" + m_oB.getPath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		pick(a, longPress(list, 3).findItem(2));
		confirm();
		assertFalse(m_oB.exists());

		row(list, 0).performClick();
		folder(a, 2);
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	// ".." only below the root; a tapped song plays from itself at the root and below.
	@Test
	public void tapStartsAtTheTappedSongAtRootAndBelow() {
		MusicFoldersBaseActivity a = Robolectric.buildActivity(MusicFoldersBaseActivity.class).setup().get();
		ListView root = folder(a, 2);
		assertEquals("Music", text(row(root, 0), R.id.item_list_folder_text));
		row(root, 1).performClick();
		played(m_oRoot);

		row(root, 0).performClick();
		ListView music = folder(a, 4);
		assertEquals("..", text(row(music, 0), R.id.item_list_folder_text));
		row(music, 2).performClick();
		played(m_oA);
		assertEquals(2, h.getQueue().length);
	}

	// Without an SD card a finished scan reloads nothing.
	@Test
	public void scanWithoutSdCardIsIgnored() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MusicFoldersBaseActivity a = Robolectric.buildActivity(MusicFoldersBaseActivity.class).setup().get();
		a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///mnt/sdcard")));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
