/*
 * Robolectric tests that drive the full player screen against the real playback service through
 * the shared AudioPlayHandler, with a three-track queue already playing. Each test acts through
 * views, touches, keys or activity results. It then checks the handler's state, the views, files
 * on the fake card or the media store. The main looper is paused, so every step is followed by an
 * idle that advances its clock. Without that, posted UI updates and service callbacks would not
 * have run when the assertions read them.
 */
package kr.valnofen.tomplayerfull.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import kr.valnofen.tomplayerfull.LyricsSearchActivity;
import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.SystemConfig;
import kr.valnofen.tomplayerfull.music.MusicAlbumsActivity;
import kr.valnofen.tomplayerfull.ringdroid.RingdroidEditActivity;
import kr.valnofen.tomplayerfull.stubs.DeviceHost;

/** The full player, with Alpha (lyrics in its tag), Beta and Gamma queued. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
	/**
	 * The handler is a singleton, so the queue set in setUp is the one every later call in a test
	 * reads and changes.
	 */
	private final AudioPlayHandler m_oHandler = AudioPlayHandler.getInstance();
	private File m_oAlpha;
	private ActivityController<AudioPlayerActivity> m_oController;
	private AudioPlayerActivity m_oActivity;

	@Before
	public void setUp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DeviceHost.install();
		// Three tracks of 10 s each. Only Alpha gets a lyrics tag, and commit writes it into the
		// file so later reads of the tag see it.
		m_oAlpha = DeviceHost.addAudio("Music/a.mp3", "Alpha", "Ann", "One", 10000);
		DeviceHost.addAudio("Music/b.mp3", "Beta", "Bob", "One", 10000);
		DeviceHost.addAudio("Music/c.mp3", "Gamma", "Cid", "Two", 10000);
		AudioFile f = AudioFileIO.read(m_oAlpha);
		f.getTag().setField(FieldKey.LYRICS, "Alpha words");
		f.commit();
		// The service host goes in before the bind, and idle(0) runs the looper work the bind
		// posted before any queue is set.
		PlaybackServiceHost.install();
		m_oHandler.bindToService(app, null);
		idle(0);
		Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Audio.Media._ID}, null, null, MediaStore.Audio.Media.TITLE);
		// The ids are sorted by title, so the queue is Alpha, Beta, Gamma and position 0 starts on
		// Alpha.
		long[] ids = new long[c.getCount()];
		for(int i = 0; c.moveToNext(); i++) ids[i] = c.getLong(0);
		c.close();
		m_oHandler.playAll(app, ids, 0);
		m_oController = Robolectric.buildActivity(AudioPlayerActivity.class).setup();
		m_oActivity = m_oController.get();
		// The activity gets 200 ms of looper time to show the playing track before any test reads
		// its views.
		idle(200);
	}

	private static void idle(long ms) {
		// This moves the paused main looper's clock forward by ms and runs every task due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private View view(int id) {
		return m_oActivity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void click(int id) {
		view(id).performClick();
		// Each click gets 500 ms of looper time so the handler calls and view refreshes it
		// triggers have run.
		idle(500);
	}

	private void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Both the down time and the event time are now, and the meta state is 0.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private SeekBar seekBarTo(int progress) {
		SeekBar bar = (SeekBar) view(R.id.main_player_progress_seekbar);
		// setProgress is wrapped in start and stop tracking, as in a user drag, so the seek
		// happens on release. The 600 ms idle lets the position and the clock refresh.
		shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle(600);
		return bar;
	}

	private void tapArt() {
		View art = view(R.id.main_player_albumart);
		// A down and an up at the same point with no move count as a tap. Here the tap toggles the
		// lyrics panel.
		touch(art, MotionEvent.ACTION_DOWN, 100, 100);
		touch(art, MotionEvent.ACTION_UP, 100, 100);
		idle(200);
	}

	@Test
	public void j31_transport() {
		assertEquals("Alpha", text(R.id.main_player_songtilte));
		assertEquals("Ann", text(R.id.main_player_artist));
		assertTrue(m_oHandler.isPlaying());
		// The first press pauses and the second resumes, so forward starts from a playing state.
		click(R.id.main_player_play_pause);
		assertFalse(m_oHandler.isPlaying());
		click(R.id.main_player_play_pause);
		click(R.id.main_player_forward);
		assertEquals("Beta", text(R.id.main_player_songtilte));

		// Right-to-left swipe on the art: next.
		View art = view(R.id.main_player_albumart);
		// The finger goes from x 250 to x 20, a 230 px leftward travel with a move in between, and
		// the art treats this as next.
		touch(art, MotionEvent.ACTION_DOWN, 250, 100);
		idle(50);
		touch(art, MotionEvent.ACTION_MOVE, 150, 100);
		idle(50);
		touch(art, MotionEvent.ACTION_UP, 20, 100);
		idle(200);
		assertEquals("Gamma", text(R.id.main_player_songtilte));

		// Seek bar to the middle of the 10 s track; the clock follows.
		SeekBar bar = seekBarTo(500);
		// Progress 500 gives at least 5000 ms of the 10000 ms track, so the bar counts in
		// thousandths of the duration. Playback goes on during the 600 ms idle, so the bar may
		// read anywhere from 500 to 599.
		assertTrue(m_oHandler.getPosition() >= 5000);
		assertEquals("00:05", text(R.id.main_player_postion));
		assertEquals("00:10", text(R.id.main_player_duration));
		assertTrue(bar.getProgress() >= 500 && bar.getProgress() < 600);
	}

	@Test
	public void repeatShuffleAndBackRules() {
		click(R.id.main_player_forward);
		assertEquals("Beta", text(R.id.main_player_songtilte));
		// Past 2 s back restarts the track; within 2 s it goes to the previous one.
		seekBarTo(250);
		click(R.id.main_player_backward);
		assertEquals("Beta", text(R.id.main_player_songtilte));
		assertTrue(m_oHandler.getPosition() < 2000);
		click(R.id.main_player_backward);
		assertEquals("Alpha", text(R.id.main_player_songtilte));

		View loop = view(R.id.main_player_loop);
		// These are the backgrounds expected after each press, for modes 1, 2 and then 0.
		int[] images = {R.drawable.btn_player_loop_one_on, R.drawable.btn_player_loop_all_on, R.drawable.btn_player_loop};
		for(int i = 0; i < 3; i++) {
			click(R.id.main_player_loop);
			// (i + 1) % 3 gives 1, 2, 0 over the three presses, so the repeat mode cycles and ends
			// where it began.
			assertEquals((i + 1) % 3, m_oHandler.getRepeatMode());
			assertEquals(images[i], shadowOf(loop.getBackground()).getCreatedFromResId());
		}
		// Shuffle toggles: the first press gives 1 and the second gives 0 again.
		click(R.id.main_player_shuffle);
		assertEquals(1, m_oHandler.getShuffleMode());
		click(R.id.main_player_shuffle);
		assertEquals(0, m_oHandler.getShuffleMode());
	}

	@Test
	public void j32_volumeDialAndKeys() {
		AudioManager am = (AudioManager) m_oActivity.getSystemService(Context.AUDIO_SERVICE);
		// The maximum is read from the stream because the expected levels below scale with it.
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		View dial = view(R.id.main_player_btn_volume);
		// The dial turns about its bottom centre: far right is loud, far left is silent.
		touch(dial, MotionEvent.ACTION_DOWN, 100, 100);
		touch(dial, MotionEvent.ACTION_UP, 100, 100);
		// Integer division truncates. If max were 15, the expected volume would be 15 * 143 / 160
		// = 2145 / 160 = 13.
		assertEquals(max * 143 / 160, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Only a DOWN is sent here, so the dial must set the volume on touch-down, not just on
		// release.
		touch(dial, MotionEvent.ACTION_DOWN, 14, 110);
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		m_oActivity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		m_oActivity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		m_oActivity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		// From 0, two up keys and one down key leave 1, so each key moves the music stream by
		// exactly one step.
		assertEquals(1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void j33_lyricsPanel() {
		// The panel opens on Alpha, whose tag holds lyrics, so the scroll view shows the tag text.
		tapArt();
		assertEquals(View.VISIBLE, view(R.id.main_player_lyrics_layout).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.main_player_scrollview).getVisibility());
		assertEquals("Alpha words", text(R.id.main_player_txt_lyrics));
		click(R.id.main_player_forward);
		// Beta has no lyrics tag. With the panel still open, moving to Beta swaps the text for the
		// no-lyrics view.
		assertEquals(View.VISIBLE, view(R.id.main_player_nolyrics).getVisibility());
		assertEquals(View.GONE, view(R.id.main_player_scrollview).getVisibility());
		tapArt();
		// A second tap hides the whole lyrics layout, not just its content.
		assertEquals(View.GONE, view(R.id.main_player_lyrics_layout).getVisibility());
	}

	@Test
	public void nonMp3TrackHasNoLyrics() throws Exception {
		// A one-second 8 kHz mono PCM WAV file.
		ByteBuffer wav = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
		// This is the 44-byte header: chunk size 36 + data, fmt chunk of 16, PCM format 1, 1
		// channel, 8000 Hz, 16000 bytes/s, block align 2, 16 bits, then 16000 data bytes. That is
		// 8000 samples of 2 bytes each.
		wav.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(16000);
		Files.write(new File(DeviceHost.SDCARD, "Music/Alz.wav").toPath(), wav.array());
		// The scan adds the new file to the media store, so the query below sees four tracks.
		DeviceHost.scan();
		Cursor c = m_oActivity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Audio.Media._ID}, null, null, MediaStore.Audio.Media.TITLE);
		// Sorted by title, "Alz" falls between "Alpha" and "Beta", since 'p' precedes 'z'. The new
		// queue therefore starts on Alpha with the WAV second.
		m_oHandler.playAll(m_oActivity, c, 0);
		c.close();
		idle(500);
		tapArt();
		assertEquals("Alpha words", text(R.id.main_player_txt_lyrics));
		click(R.id.main_player_forward);
		assertEquals("Alz", text(R.id.main_player_songtilte));
		assertEquals(View.VISIBLE, view(R.id.main_player_nolyrics).getVisibility());
		// The text is cleared to empty rather than left showing Alpha's lyrics.
		assertEquals("", text(R.id.main_player_txt_lyrics));
	}

	@Test
	public void screenLockSettingGatesTheWakeLock() {
		// With the setting off, three taps leave the panel open and still no wake lock is held.
		SystemConfig.getInstance().setScreenLock(false);
		tapArt();
		tapArt();
		tapArt();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		SystemConfig.getInstance().setScreenLock(true);
		// With the setting on, the taps close and reopen the panel, and the lock is held while it
		// is shown.
		tapArt();
		tapArt();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// A click on the lyrics layout releases the lock.
		click(R.id.main_player_lyrics_layout);
		assertFalse(lock.isHeld());
	}

	@Test
	public void j34_lyricsSearchSaveAndCancel() throws Exception {
		click(R.id.main_player_forward);
		tapArt();
		// The search button reveals the search bar inside the open lyrics panel.
		click(R.id.main_player_btn_search);
		assertEquals(View.VISIBLE, view(R.id.main_player_search).getVisibility());
		click(R.id.main_player_btn_search_google);
		Intent search = shadowOf(m_oActivity).getNextStartedActivityForResult().intent;
		assertEquals(LyricsSearchActivity.class.getName(), search.getComponent().getClassName());
		// The query is the artist, then the title, joined by an encoded space, taken from the
		// current track, Beta by Bob.
		assertEquals("http://www.google.com/search?q=Bob%20Beta", search.getStringExtra("URL"));
		// Starting the search pauses playback.
		assertFalse(m_oHandler.isPlaying());

		ClipboardManager cm = (ClipboardManager) m_oActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText("Beta words");
		// A RESULT_OK return makes the player take the clipboard text as candidate lyrics and
		// offer the save bar.
		shadowOf(m_oActivity).receiveResult(search, Activity.RESULT_OK, null);
		idle(200);
		assertEquals(View.VISIBLE, view(R.id.main_player_layout_lyrics_save).getVisibility());
		click(R.id.main_player_btn_lyrics_save);
		// The save went into the file at the handler's current path, so reading that file's tag
		// confirms the write.
		File beta = new File(m_oHandler.getExternalPath());
		assertEquals("Beta words", AudioFileIO.read(beta).getTag().getFirst(FieldKey.LYRICS));
		assertEquals("Beta words", text(R.id.main_player_txt_lyrics));

		cm.setText("Other words");
		shadowOf(m_oActivity).receiveResult(search, Activity.RESULT_OK, null);
		idle(200);
		// A second result shows the new text at once, before any save.
		assertEquals("Other words", text(R.id.main_player_txt_lyrics));
		click(R.id.main_player_btn_lyrics_cancel);
		// Cancel puts back the last saved lyrics on screen and leaves the file's tag untouched.
		assertEquals("Beta words", text(R.id.main_player_txt_lyrics));
		assertEquals("Beta words", AudioFileIO.read(beta).getTag().getFirst(FieldKey.LYRICS));
	}

	@Test
	public void j35_optionMenu() {
		m_oActivity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		// idle(0) lets the dialog lay out, so the widths and screen positions below are set.
		idle(0);
		// All six buttons lie within the screen's width.
		for (int id : new int[] {R.id.btn_popup_option_addplaylist, R.id.btn_popup_option_share, R.id.btn_popup_option_lyrics,
				R.id.btn_popup_option_goartists, R.id.btn_popup_option_goalbum, R.id.btn_popup_option_setting}) {
			View button = menu.findViewById(id);
			int[] at = new int[2];
			button.getLocationOnScreen(at);
			assertTrue(button.getWidth() > 0 && at[0] + button.getWidth() <= m_oActivity.getResources().getDisplayMetrics().widthPixels);
		}
		// Add to playlist, then the current queue: the track joins the queue's end.
		menu.findViewById(R.id.btn_popup_option_addplaylist).performClick();
		idle(0);
		AlertDialog playlists = (AlertDialog) ShadowDialog.getLatestDialog();
		// The first list entry is the current playlist, and choosing it appends the playing track.
		assertEquals(m_oActivity.getString(R.string.MENU_TITLE_CURRENTPLAYLIST), playlists.getListView().getAdapter().getItem(0).toString());
		playlists.getListView().performItemClick(null, 0, 0);
		idle(0);
		long[] queue = m_oHandler.getQueue();
		// The queue grows from 3 to 4, and the new last entry is the current track, Alpha.
		assertEquals(4, queue.length);
		assertEquals(m_oHandler.getAudioId(), queue[3]);

		m_oActivity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// The same dialog object is used after each MENU press, so the test relies on the activity
		// reusing one menu dialog.
		menu.findViewById(R.id.btn_popup_option_share).performClick();
		// The started activity carries the real send intent in EXTRA_INTENT, and its stream is a
		// file URI of Alpha's path.
		Intent share = shadowOf(m_oActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("file://" + m_oAlpha.getPath()), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertFalse(menu.isShowing());

		m_oActivity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		menu.findViewById(R.id.btn_popup_option_goartists).performClick();
		Intent artist = shadowOf(m_oActivity).getNextStartedActivity();
		assertEquals(MusicAlbumsActivity.class.getName(), artist.getComponent().getClassName());
		assertEquals("Ann", artist.getStringExtra("ARTIST_NAME"));
		// The artist id is passed as a string extra and must match the handler's value.
		assertEquals(m_oHandler.getArtistId(), artist.getStringExtra("ARTIST_ID"));

		m_oActivity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		menu.findViewById(R.id.btn_popup_option_lyrics).performClick();
		// The lyrics option opens the same search bar as the lyrics panel's search button.
		assertEquals(View.VISIBLE, view(R.id.main_player_search).getVisibility());
	}

	/** Opens the ringtone editor from the player and saves the cut between start and end. */
	private RingdroidEditActivity cut(String start, String end) {
		click(R.id.main_player_rington);
		Intent edit = shadowOf(m_oActivity).getNextStartedActivityForResult().intent;
		assertEquals(RingdroidEditActivity.class.getName(), edit.getComponent().getClassName());
		// The editor gets the playing file's path, so every cut here is taken from Alpha.
		assertEquals(m_oAlpha.getPath(), edit.getStringExtra("filename"));
		RingdroidEditActivity editor = Robolectric.buildActivity(RingdroidEditActivity.class, edit).setup().get();
		((EditText) editor.findViewById(R.id.starttext)).setText(start);
		((EditText) editor.findViewById(R.id.endtext)).setText(end);
		// The test performs the save click and hands back the editor. Callers then check whether
		// it finished.
		editor.findViewById(R.id.save).performClick();
		return editor;
	}

	@Test
	public void j36_ringtoneCut() {
		RingdroidEditActivity editor = cut("0.10", "0.40");
		// Opening the editor pauses the player.
		assertFalse(m_oHandler.isPlaying());
		assertEquals("Alpha", ((TextView) editor.findViewById(R.id.main_ringtone_songtilte)).getText().toString());
		assertTrue(editor.isFinishing());

		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(editor, RingtoneManager.TYPE_RINGTONE);
		Cursor c = editor.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA,
				MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.DURATION}, null, null, null);
		assertTrue(c.moveToFirst());
		File cut = new File(c.getString(0));
		assertEquals(1, c.getInt(1));
		// The duration is in ms with a 30 ms tolerance: 0.40 − 0.10 = 0.30 s, so 300 ms.
		assertEquals(300, c.getLong(2), 30);
		c.close();
		// 128 kbit/s: 0.3 s is about 4800 bytes, give or take one 417-byte frame.
		assertEquals(4800, cut.length(), 417);

		// A second cut of the song takes the same path and becomes the ringtone in its turn.
		editor = cut("0.00", "0.20");
		assertTrue(editor.isFinishing());
		uri = RingtoneManager.getActualDefaultRingtoneUri(editor, RingtoneManager.TYPE_RINGTONE);
		c = editor.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
				MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DURATION}, MediaStore.MediaColumns.DATA + "=?",
				new String[] {cut.getPath()}, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		// The default ringtone URI ends in this row's id, and only one row has the path. The
		// second cut replaced the file and reused its media entry.
		assertEquals(c.getLong(0), Long.parseLong(uri.getLastPathSegment()));
		assertEquals(200, c.getLong(1), 30);
		c.close();
		// 0.2 s at 16000 bytes per second is 3200 bytes.
		assertEquals(3200, cut.length(), 417);
	}

	@Test
	public void j36_emptyCutIsRefused() {
		// The start comes after the end, so the cut is empty and the save must fail.
		RingdroidEditActivity editor = cut("0.40", "0.10");
		assertFalse(editor.isFinishing());
		assertEquals(editor.getString(R.string.write_error), ShadowToast.getTextOfLatestToast());
		// No default ringtone was set, and no file was left in the ringtones folder under the
		// song's title.
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(editor, RingtoneManager.TYPE_RINGTONE));
		assertFalse(new File(DeviceHost.SDCARD, "media/audio/ringtones/Alpha.mp3").exists());
	}
}
