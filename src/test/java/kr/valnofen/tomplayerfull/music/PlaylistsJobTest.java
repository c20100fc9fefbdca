/*
 * Tests the playlist screens against four songs, a to d, lasting 10 to 40 seconds. setUp adds the
 * songs, installs the playback stub and binds the player singleton. The helpers below query the
 * media store directly, create playlists, poll the main looper, read list rows, and drive context
 * menus through the latest AlertDialog. Each test builds screens from the intents the previous
 * screen started, often handing results back with receiveResult, and then checks what the store
 * and the player hold. Menus are matched by their shown titles, so the tests depend on those
 * string resources.
 */
package kr.valnofen.tomplayerfull.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.player.AudioPlayHandler;
import kr.valnofen.tomplayerfull.player.AudioPlayerActivity;
import kr.valnofen.tomplayerfull.player.PlayerEqualizerActivity;
import kr.valnofen.tomplayerfull.player.PlaybackServiceHost;
import kr.valnofen.tomplayerfull.stubs.DeviceHost;

/** The playlist index, its lists, their context menus, Add songs, Reorder and the queue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")	// every row of the lists on screen
public class PlaylistsJobTest {
	/**
	 * Titles of the two built-in lists that head the index in every index test below.
	 */
	static final String HOT = "Самые популярные", ADDED = "Недавно добавленные";
	final AudioPlayHandler m_oHandler = AudioPlayHandler.getInstance();
	ContentResolver m_oResolver;
	/**
	 * Store ids of the four songs, in title order Alpha, Bravo, Charlie, Delta.
	 */
	long a, b, c, d;

	@Before
	public void setUp() {
		DeviceHost.install();
		// songId also sets m_oResolver, which playlist() and members() use, so setUp must run
		// before either.
		a = songId(DeviceHost.addAudio("Music/a.mp3", "Alpha", "Ann", "One", 10000));
		b = songId(DeviceHost.addAudio("Music/b.mp3", "Bravo", "Bob", "One", 20000));
		c = songId(DeviceHost.addAudio("Music/c.mp3", "Charlie", "Cid", "Two", 30000));
		d = songId(DeviceHost.addAudio("Music/d.mp3", "Delta", "Dan", "Two", 40000));
		PlaybackServiceHost.install();
		// bound as the player screens bind it, so the tests can start songs
		m_oHandler.bindToService(RuntimeEnvironment.getApplication(), null);
		// Idling runs the posted binding before any test starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	long songId(java.io.File f) {
		m_oResolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Matches the song by its file path, passed as a bound argument.
		Cursor cur = m_oResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" },
				MediaStore.Audio.Media.DATA + "=?", new String[] { f.getPath() }, null);
		// Expects the row for the file added just before; its first column is _id.
		cur.moveToFirst();
		long id = cur.getLong(0);
		cur.close();
		return id;
	}

	long playlist(String name, long... songs) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Playlists.NAME, name);
		Uri uri = m_oResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v);
		// The new playlist's id is the last segment of the Uri the insert returns.
		long id = Long.parseLong(uri.getLastPathSegment());
		// Songs go in through the handler the app itself uses, so their order becomes the play
		// order.
		m_oHandler.addToPlaylist(RuntimeEnvironment.getApplication(), songs, id, name);
		return id;
	}

	long[] members(long playlistId) {
		Cursor cur = m_oResolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
				new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID }, null, null,
				MediaStore.Audio.Playlists.Members.PLAY_ORDER);
		// The array is sized by the row count and filled while moveToNext advances.
		long[] ids = new long[cur.getCount()];
		for (int i = 0; cur.moveToNext(); i++)
			ids[i] = cur.getLong(0);
		cur.close();
		return ids;
	}

	static void waitFor(BooleanSupplier done) {
		// Up to 500 rounds; each advances the main looper by 20 ms of looper time and sleeps 5 ms
		// of real time so background threads can move on.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			SystemClock.sleep(5);
		}
		// Fails the test if the condition never came true.
		assertTrue(done.getAsBoolean());
	}

	/** The list view the screen added to its container, once it shows n rows. */
	static ListView list(Activity act, int container, int n) {
		// The screen adds its list as the first child of the container.
		ListView lv = (ListView) ((ViewGroup) act.findViewById(container)).getChildAt(0);
		// Needs the adapter set, n items and n row views laid out, which is why the class config
		// asks for a screen tall enough for every row.
		waitFor(() -> lv.getAdapter() != null && lv.getCount() == n && lv.getChildCount() == n);
		return lv;
	}

	static String text(ListView lv, int row, int id) {
		// row is a child index, so only rows that have a view can be read.
		return ((TextView) lv.getChildAt(row).findViewById(id)).getText().toString();
	}

	static List<String> texts(ListView lv, int id) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++)
			out.add(text(lv, i, id));
		return out;
	}

	/** Long-presses the row and returns the titles of the context menu it opens. */
	static List<String> menuOf(ListView lv, int row) {
		// The long press opens the context menu as an AlertDialog, the latest dialog shown.
		lv.getChildAt(row).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			out.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
		return out;
	}

	static void choose(ListView lv, int row, String title) {
		// The title's index in the menu is the position clicked below.
		int i = menuOf(lv, row).indexOf(title);
		if (i < 0)
			fail(title + " not offered");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, 0);
	}

	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Checks the started class before building it from that intent.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	MusicPlaylistsActivity index() {
		return Robolectric.buildActivity(MusicPlaylistsActivity.class).setup().get();
	}

	@Test
	public void j24IndexShowsBuiltInListsThenPlaylistsByNameWithCounts() {
		playlist("Zeta", a, b);
		playlist("Beta", c);
		// Playing d once gives the first built-in list its count of 1.
		m_oHandler.playAll(RuntimeEnvironment.getApplication(), new long[] { d }, 0);
		MusicPlaylistsActivity act = index();
		ListView lv = list(act, R.id.music_playlists_listlayout, 4);
		// Playlists follow the built-ins sorted by name, so Beta precedes Zeta, though Zeta was
		// made first.
		assertEquals(List.of(HOT, ADDED, "Beta", "Zeta"), texts(lv, R.id.item_list_playlist_text));
		// Counts 1, 4, 1, 2: one played song, all four songs, Beta's c, and Zeta's a and b.
		waitFor(() -> texts(lv, R.id.item_list_playlists_count).equals(List.of("1", "4", "1", "2")));

		// "Create new" makes a playlist through CreatePlaylistActivity
		act.findViewById(R.id.music_playlists_playallsong).performClick();
		Intent create = shadowOf(act).getNextStartedActivityForResult().intent;
		CreatePlaylistActivity dlg = Robolectric.buildActivity(CreatePlaylistActivity.class, create).setup().get();
		((TextView) dlg.findViewById(R.id.playlist)).setText("Mix");
		dlg.findViewById(R.id.create).performClick();
		// The create screen's result is handed back as it was returned.
		shadowOf(act).receiveResult(create, shadowOf(dlg).getResultCode(), shadowOf(dlg).getResultIntent());
		// Mix sorts in between Beta and Zeta.
		waitFor(() -> texts(lv, R.id.item_list_playlist_text).equals(List.of(HOT, ADDED, "Beta", "Mix", "Zeta")));
	}

	@Test
	public void j25OpenAListPlayAllAndPlayFromARow() {
		// Made in the order b, a, so the rows show play order rather than title order.
		long zeta = playlist("Zeta", b, a);
		ListView lv = list(index(), R.id.music_playlists_listlayout, 3);
		lv.getChildAt(2).performClick();
		// The list's context is the index screen, which started the playlist's own list.
		MusicPlaylistsActivity songs = follow((Activity) lv.getContext(), MusicPlaylistsActivity.class);
		// The playlist id travels as a String extra.
		assertEquals(String.valueOf(zeta), songs.getIntent().getStringExtra("PLAYLIST_ID"));
		assertEquals("Zeta", ((TextView) songs.findViewById(R.id.music_playlists_header_title)).getText().toString());
		ListView rows = list(songs, R.id.music_playlists_listlayout, 2);
		assertEquals(List.of("Bravo", "Alpha"), texts(rows, R.id.item_list_playlists_title));

		songs.findViewById(R.id.music_playlists_playallsong).performClick();
		// Play all queues in play order, starts with b and opens the player.
		assertArrayEquals(new long[] { b, a }, m_oHandler.getQueue());
		assertEquals(b, m_oHandler.getAudioId());
		assertEquals(AudioPlayerActivity.class.getName(),
				shadowOf(songs).getNextStartedActivity().getComponent().getClassName());
		rows.getChildAt(1).performClick();
		// A row tap plays that row's song.
		assertEquals(a, m_oHandler.getAudioId());
	}

	@Test
	public void j26IndexContextMenuPlaysRenamesAndDeletes() {
		long beta = playlist("Beta", c);
		playlist("Zeta", a, b);
		MusicPlaylistsActivity act = index();
		ListView lv = list(act, R.id.music_playlists_listlayout, 4);
		// A built-in list offers only the first item.
		assertEquals(List.of("Воспроизвести"), menuOf(lv, 0));
		// Dismissed, so the next latest dialog is the new menu.
		ShadowDialog.getLatestDialog().dismiss();
		// Row 3 is Zeta, holding a and b.
		choose(lv, 3, "Воспроизвести");
		assertArrayEquals(new long[] { a, b }, m_oHandler.getQueue());
		// A user playlist offers five items.
		assertEquals(List.of("Воспроизвести", "Добавить песни", "Изменить порядок", "Переименовать", "Удалить плейлист"),
				menuOf(lv, 3));
		ShadowDialog.getLatestDialog().dismiss();

		choose(lv, 3, "Переименовать");
		Intent rename = shadowOf(act).getNextStartedActivityForResult().intent;
		RenamePlaylistActivity dlg = Robolectric.buildActivity(RenamePlaylistActivity.class, rename).setup().get();
		((TextView) dlg.findViewById(R.id.playlist)).setText("Alpha hits");
		dlg.findViewById(R.id.rename).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(dlg).getResultCode());
		shadowOf(act).receiveResult(rename, Activity.RESULT_OK, shadowOf(dlg).getResultIntent());
		// Renamed to "Alpha hits", Zeta moves before Beta.
		waitFor(() -> texts(lv, R.id.item_list_playlist_text).equals(List.of(HOT, ADDED, "Alpha hits", "Beta")));
		// The counts follow their renamed rows: 2, then Beta's 1.
		waitFor(() -> texts(lv, R.id.item_list_playlists_count).equals(List.of("1", "4", "2", "1")));

		// deleting a playlist takes its row and its count away
		choose(lv, 2, "Удалить плейлист");
		confirm();
		waitFor(() -> lv.getChildCount() == 3);
		assertEquals(List.of(HOT, ADDED, "Beta"), texts(lv, R.id.item_list_playlist_text));
		assertEquals(List.of("1", "4", "1"), texts(lv, R.id.item_list_playlists_count));
		// Beta keeps its one song.
		assertEquals(1, members(beta).length);
	}

	@Test
	public void j27ListContextMenuRemovesFromPlaylist() {
		long zeta = playlist("Zeta", a, b);
		// Opens one playlist directly with the three extras, without going through the index.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), MusicPlaylistsActivity.class)
				.putExtra("TYPE", "PLAYLISTS").putExtra("PLAYLIST_ID", String.valueOf(zeta))
				.putExtra("PLAYLIST_NAME", "Zeta");
		MusicPlaylistsActivity songs = Robolectric.buildActivity(MusicPlaylistsActivity.class, open).setup().get();
		ListView rows = list(songs, R.id.music_playlists_listlayout, 2);
		List<String> menu = menuOf(rows, 0);
		// Inside a playlist the menu has five items, the last of them removing the song from the
		// list.
		assertEquals(List.of("Воспроизвести", "Удалить", "Обмен", "Добавить в плейлист", "Убрать из плейлиста"), menu);
		choose(rows, 0, "Убрать из плейлиста");
		confirm();
		// The store changes at once; the list then refreshes later, so its row is awaited.
		assertArrayEquals(new long[] { b }, members(zeta));
		waitFor(() -> texts(rows, R.id.item_list_playlists_title).equals(List.of("Bravo")));
	}

	@Test
	public void mostPlayedListOffersNoRemoveFromPlaylist() {
		// Playing a once makes it the only row of the most-played list.
		m_oHandler.playAll(RuntimeEnvironment.getApplication(), new long[] { a }, 0);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), MusicPlaylistsActivity.class)
				.putExtra("TYPE", "HOT_PLAYLISTS");
		MusicPlaylistsActivity hot = Robolectric.buildActivity(MusicPlaylistsActivity.class, open).setup().get();
		ListView rows = list(hot, R.id.music_playlists_listlayout, 1);
		assertFalse(menuOf(rows, 0).contains("Убрать из плейлиста"));
	}

	@Test
	public void j28AddSongsAddsTheCheckedSongs() {
		long beta = playlist("Beta", c);
		MusicPlaylistsActivity act = index();
		// Row 2 is Beta, after the two built-ins.
		choose(list(act, R.id.music_playlists_listlayout, 3), 2, "Добавить песни");
		AddsongsPlaylistActivity add = (AddsongsPlaylistActivity) Robolectric.buildActivity(AddsongsPlaylistActivity.class,
				shadowOf(act).getNextStartedActivityForResult().intent).setup().get();
		ListView songs = list(add, R.id.music_playlist_addsongs_listlayout, 4);
		// Rows 0 and 3 are Alpha and Delta; all four songs are listed, c included.
		songs.getChildAt(0).performClick();
		songs.getChildAt(3).performClick();
		add.findViewById(R.id.music_playlist_addsongs_done).performClick();
		// The checked songs are appended after c, in the order a, d.
		assertArrayEquals(new long[] { c, a, d }, members(beta));
		// The toast counts the two songs added.
		assertEquals("Добавлено песен: 2 в плейлист «Beta»", ShadowToast.getTextOfLatestToast());
	}

	// Without an SD card Done and Save close the screens and change nothing; with no songs a touch
	// on the side index of Add songs shows no letter.
	@Test
	public void addSongsAndReorderWithoutSdCardOrSongs() {
		long beta = playlist("Beta", c);
		MusicPlaylistsActivity act = index();
		ListView lv = list(act, R.id.music_playlists_listlayout, 3);
		choose(lv, 2, "Добавить песни");
		// Both intents are taken while the card is still mounted: Add songs is started for a
		// result, Reorder is not.
		Intent add = shadowOf(act).getNextStartedActivityForResult().intent;
		choose(lv, 2, "Изменить порядок");
		Intent reorder = shadowOf(act).getNextStartedActivity();
		// Unmounted before either screen is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Activity addAct = Robolectric.buildActivity(AddsongsPlaylistActivity.class, add).setup().get();
		addAct.findViewById(R.id.music_playlist_addsongs_done).performClick();
		assertTrue(addAct.isFinishing());
		Activity re = Robolectric.buildActivity(ReorderPlaylistActivity.class, reorder).setup().get();
		re.findViewById(R.id.music_playlist_reorder_save).performClick();
		// Save may finish later, so it is polled.
		waitFor(re::isFinishing);
		// Without a card Beta still holds only c.
		assertArrayEquals(new long[] { c }, members(beta));

		// A fresh install leaves no songs, so the Add songs list below has zero rows.
		DeviceHost.install();
		Activity empty = Robolectric.buildActivity(AddsongsPlaylistActivity.class, add).setup().get();
		list(empty, R.id.music_playlist_addsongs_listlayout, 0);
		Rect r = new Rect(), s = new Rect();
		empty.findViewById(R.id.music_playlist_addsongs_title_layout).getGlobalVisibleRect(r);
		long t = SystemClock.uptimeMillis();
		empty.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, r.bottom + 20, 0));
		empty.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, r.bottom + 120, 0));
		// A 100 px downward drag below the title makes the side index visible.
		empty.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, r.bottom + 120, 0));
		View strip = empty.findViewById(R.id.music_playlist_addsongs_sideIndex);
		waitFor(() -> strip.getVisibility() == View.VISIBLE);
		strip.getGlobalVisibleRect(s);
		t = SystemClock.uptimeMillis();
		empty.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, s.centerX(), s.centerY(), 0));
		// With no songs, a touch on the middle of the strip shows no letter.
		assertEquals(View.GONE, empty.findViewById(R.id.music_playlist_addsongs_current_index).getVisibility());
	}

	ListView reorder(long zeta) {
		MusicPlaylistsActivity act = index();
		// Row 2 is Zeta, the only playlist, after the two built-ins.
		choose(list(act, R.id.music_playlists_listlayout, 3), 2, "Изменить порядок");
		ReorderPlaylistActivity re = follow(act, ReorderPlaylistActivity.class);
		assertEquals("Zeta", ((TextView) re.findViewById(R.id.music_playlist_reorder_header_title)).getText().toString());
		return list(re, R.id.music_playlist_reorder_listlayout, 4);
	}

	/** Drags the row by its move icon and lets go over the row "to". */
	static void drag(ListView lv, int from, int to) {
		// The drag has to start on the row's move icon.
		View icon = lv.getChildAt(from).findViewById(R.id.item_list_playlist_move_icon);
		int[] list = new int[2], at = new int[2];
		lv.getLocationOnScreen(list);
		icon.getLocationOnScreen(at);
		// The icon's centre, measured from the list's top-left corner.
		float x = at[0] - list[0] + icon.getWidth() / 2f, y = at[1] - list[1] + icon.getHeight() / 2f;
		View target = lv.getChildAt(to);
		// The target row's midpoint, where the drag is let go.
		float y2 = (target.getTop() + target.getBottom()) / 2f;
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// One move halfway, then one onto the target, then the release.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (y + y2) / 2, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y2, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y2, 0));
	}

	@Test
	public void j29ReorderDragsRowsAndSaveWritesPlayOrder() {
		long zeta = playlist("Zeta", a, b, c, d);
		ListView lv = reorder(zeta);
		// The move icon is shown on the reorder screen's rows.
		assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.item_list_playlist_move_icon).getVisibility());
		drag(lv, 0, 2);
		// Alpha dragged from row 0 to row 2 gives Bravo, Charlie, Alpha, Delta on screen.
		waitFor(() -> texts(lv, R.id.item_list_playlists_title).equals(List.of("Bravo", "Charlie", "Alpha", "Delta")));
		// The store keeps the old order until Save.
		assertArrayEquals(new long[] { a, b, c, d }, members(zeta));
		Activity re = (Activity) lv.getContext();
		re.findViewById(R.id.music_playlist_reorder_save).performClick();
		waitFor(re::isFinishing);
		// Save writes the new play order b, c, a, d.
		assertArrayEquals(new long[] { b, c, a, d }, members(zeta));
	}

	@Test
	public void reorderCancelLeavesThePlayOrder() {
		long zeta = playlist("Zeta", a, b, c, d);
		ListView lv = reorder(zeta);
		// Delta dragged from row 3 to the top.
		drag(lv, 3, 0);
		waitFor(() -> texts(lv, R.id.item_list_playlists_title).equals(List.of("Delta", "Alpha", "Bravo", "Charlie")));
		Activity re = (Activity) lv.getContext();
		re.findViewById(R.id.music_playlist_reorder_cancel).performClick();
		assertTrue(re.isFinishing());
		// Cancel leaves the stored play order as it was.
		assertArrayEquals(new long[] { a, b, c, d }, members(zeta));
	}

	/**
	 * The row's number cell, whose background marks the current track.
	 */
	static TextView number(ListView lv, int row) {
		return (TextView) lv.getChildAt(row).findViewById(R.id.item_list_playlist_text_num);
	}

	@Test
	public void j30QueueShowsPlaysRemovesAndMovesKeepingTheCurrentTrack() {
		// Position 1, so Bravo is the current track.
		m_oHandler.playAll(RuntimeEnvironment.getApplication(), new long[] { a, b, c, d }, 1);
		AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
		player.findViewById(R.id.main_player_playlist).performClick();
		// The player's playlist button opens the queue screen for a result.
		Intent open = shadowOf(player).getNextStartedActivityForResult().intent;
		MusicPlaylistsNowActivity now = Robolectric.buildActivity(MusicPlaylistsNowActivity.class, open).setup().get();
		ListView lv = list(now, R.id.music_playlists_current_listview, 4);
		assertEquals(List.of("Alpha", "Bravo", "Charlie", "Delta"), texts(lv, R.id.item_list_playlist_text));
		assertEquals("1.", number(lv, 0).getText().toString());
		// Only the current row's number has a background: row 1, Bravo.
		assertNull(number(lv, 0).getBackground());
		assertNotNull(number(lv, 1).getBackground());
		assertEquals("Bravo", ((TextView) now.findViewById(R.id.txt_music_playlists_current_songtilte)).getText().toString());

		// A tap on row 2 plays Charlie.
		lv.getChildAt(2).performClick();
		assertEquals(c, m_oHandler.getAudioId());

		// removing a row before the current track, then moving the current track, keeps it playing
		choose(lv, 0, "Убрать из очереди");
		assertArrayEquals(new long[] { b, c, d }, m_oHandler.getQueue());
		assertEquals(c, m_oHandler.getAudioId());
		// Waits for the redraw, with Charlie's number now marked at row 1.
		waitFor(() -> lv.getChildCount() == 3 && number(lv, 1).getBackground() != null);
		choose(lv, 1, "Переместить вниз");
		// Moving Charlie down swaps it with Delta.
		assertArrayEquals(new long[] { b, d, c }, m_oHandler.getQueue());
		assertEquals(c, m_oHandler.getAudioId());
		// The current track follows its song to position 2.
		assertEquals(2, m_oHandler.getQueuePosition());
		waitFor(() -> texts(lv, R.id.item_list_playlist_text).equals(List.of("Bravo", "Delta", "Charlie"))
				&& number(lv, 2).getBackground() != null);

		// the option panel's lyrics button sends the player to its lyrics search
		now.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Dialog panel = ShadowDialog.getLatestDialog();
		panel.findViewById(R.id.btn_popup_option_lyrics).performClick();
		assertTrue(now.isFinishing());
		// The queue screen's result code goes back to the player with no data, and the player then
		// shows its search view.
		shadowOf(player).receiveResult(open, shadowOf(now).getResultCode(), null);
		assertEquals(View.VISIBLE, player.findViewById(R.id.main_player_search).getVisibility());

		PlayerEqualizerActivity eq = Robolectric.buildActivity(PlayerEqualizerActivity.class).setup().get();
		// The equalizer's playlist button opens the same queue screen.
		eq.findViewById(R.id.music_equalizer_playlist).performClick();
		assertEquals(MusicPlaylistsNowActivity.class.getName(),
				shadowOf(eq).getNextStartedActivity().getComponent().getClassName());
	}
}
