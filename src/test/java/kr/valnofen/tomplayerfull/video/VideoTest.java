/*
 * Exercises the video side of the app. It covers the folder screen with its counts and rescans,
 * the case of missing storage, a folder's list with play, share and delete, and the player's
 * panels, volume, mute, pause, full screen and end-of-video handling. It also covers the player
 * opened from a VIEW intent or a URL. Videos and songs are registered through DeviceHost, and
 * screens are driven by clicks and raw touch events. The player's private MediaPlayer is read by
 * reflection so its Robolectric shadow can report state or complete. Surface creation and frame
 * size are delivered by hand, and waitFor covers results that arrive later.
 */
package kr.valnofen.tomplayerfull.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import kr.valnofen.tomplayerfull.IntroActivity;
import kr.valnofen.tomplayerfull.MainActivity;
import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.custom.VerticalSeekBar;
import kr.valnofen.tomplayerfull.player.AudioPlayHandler;
import kr.valnofen.tomplayerfull.player.PlaybackServiceHost;
import kr.valnofen.tomplayerfull.stubs.DeviceHost;

/** Video folders, video lists, playback and a video opened from another app, run on videos of the SD card stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	private Context m_oContext;

	@Before
	public void setUp() {
		DeviceHost.install();
		m_oContext = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Clearing the handler's static service reference stops a service bound in one test, as
		// j45 does, from reaching the next.
		AudioPlayHandler.m_oService = null;
	}

	/**
	 * Idles the main looper and sleeps 10 ms, up to 500 times or about five seconds, until the
	 * condition holds. The final assert makes a timeout fail instead of passing silently.
	 */
	static void waitFor(Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 500 && !cond.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(cond.call());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * The list screens place their ListView as the first child of the container, so the container
	 * id alone finds it.
	 */
	private static ListView listIn(Activity a, int container) {
		return (ListView) ((ViewGroup) a.findViewById(container)).getChildAt(0);
	}

	private Intent nextStarted() {
		// Reads from the application's shadow, so it sees activities started by any screen,
		// returning one per call in the order they were started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void j43_foldersWithCountsAndAllVideos() throws Exception {
		DeviceHost.addVideo("Movies/a.mp4", 61000);
		DeviceHost.addVideo("Movies/b.mp4", 5000);
		DeviceHost.addVideo("Clips/c.mp4", 7000);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_btn_videos).performClick();
		Intent i = nextStarted();
		assertEquals(VideoMainActivity.class.getName(), i.getComponent().getClassName());

		VideoMainActivity act = Robolectric.buildActivity(VideoMainActivity.class, i).setup().get();
		final ListView list = listIn(act, R.id.video_main_listview);
		// Position 0 is a header row, so the two folders sit at 1 and 2 and the count is 3. The
		// header's own text of 3 is instead the total of videos across folders.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals("Видео", text(act.getWindow().getDecorView(), R.id.video_main_header_title));
		assertEquals("3", text(list, R.id.item_list_media_folder_header_text_2));
		// Folders come in name order, Clips before Movies. Each row shows its folder's own video
		// count.
		View clips = list.getAdapter().getView(1, null, list);
		View movies = list.getAdapter().getView(2, null, list);
		assertEquals("Clips", text(clips, R.id.item_list_media_folder_text_1));
		assertEquals("1", text(clips, R.id.item_list_media_folder_text_2));
		assertEquals("Movies", text(movies, R.id.item_list_media_folder_text_1));
		assertEquals("2", text(movies, R.id.item_list_media_folder_text_2));

		movies.performClick();
		i = nextStarted();
		assertEquals(VideoListsActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("SUBVIDEO_LIST", i.getStringExtra("TYPE"));
		// The folder name goes on with its trailing slash, the same form folderIntent uses below.
		assertEquals("Movies/", i.getStringExtra("FOLDER_NAME"));

		// The all-videos row is driven by a raw down and up pair at (1,1) rather than
		// performClick.
		View all = list.findViewById(R.id.media_main_allmedia_layout2);
		all.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		all.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals("ALL_VIDEO", nextStarted().getStringExtra("TYPE"));

		// a new video shows after the scanner finishes
		DeviceHost.addVideo("Clips/d.mp4", 7000);
		// The header count rises to 4 only after the scan. waitFor covers a reload that finishes
		// later.
		DeviceHost.scan();
		waitFor(() -> "4".equals(text(list, R.id.item_list_media_folder_header_text_2)));
	}

	@Test
	public void j43_noSdCardShowsToastAndSurvivesScan() throws Exception {
		// With storage unmounted, the screen shows the no-SD-card toast as soon as it starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		VideoMainActivity act = Robolectric.buildActivity(VideoMainActivity.class).setup().get();
		assertEquals(m_oContext.getString(R.string.MSG_NO_SDCARD), ShadowToast.getTextOfLatestToast());
		// A scan-finished broadcast must neither fill the list nor fail while storage is missing.
		act.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///mnt/sdcard")));
		shadowOf(Looper.getMainLooper()).idle();
		// Zero children means no list was ever added to the container.
		assertEquals(0, ((ViewGroup) act.findViewById(R.id.video_main_listview)).getChildCount());
	}

	/**
	 * Carries the same extras the folder screen sends when a folder row is tapped.
	 */
	private Intent folderIntent(String folder) {
		Intent i = new Intent(m_oContext, VideoListsActivity.class);
		i.putExtra("TYPE", "SUBVIDEO_LIST");
		i.putExtra("FOLDER_NAME", folder);
		return i;
	}

	@Test
	public void j44_folderVideosPlayDeleteShare() throws Exception {
		File a = DeviceHost.addVideo("Movies/a.mp4", 61000);
		File b = DeviceHost.addVideo("Movies/b.mp4", 3725000);
		// The video in the Old subfolder is not listed under Movies/, so the list holds two rows.
		DeviceHost.addVideo("Movies/Old/c.mp4", 1000);
		VideoListsActivity act = Robolectric.buildActivity(VideoListsActivity.class, folderIntent("Movies/")).setup().get();
		assertEquals("Movies", text(act.getWindow().getDecorView(), R.id.music_song_header_title));
		final ListView list = listIn(act, R.id.video_lists_listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		View row0 = list.getAdapter().getView(0, null, list);
		View row1 = list.getAdapter().getView(1, null, list);
		assertEquals("a.mp4", text(row0, R.id.item_list_video_text_1));
		// 61000 ms shows as 01:01 and 3725000 ms as 1:02:05, the same rules Util.getTimeString
		// follows.
		assertEquals("01:01", text(row0, R.id.item_list_video_text_3));
		assertEquals("1:02:05", text(row1, R.id.item_list_video_text_3));

		// tap: the player gets the whole list and the index
		row1.performClick();
		Intent i = nextStarted();
		assertEquals(VideoPlayerActivity.class.getName(), i.getComponent().getClassName());
		// CUR_POS is the tapped row's index, and PLAYLIST_PATH holds every row's path in list
		// order, so the player can step through the folder.
		assertEquals(1, i.getIntExtra("CUR_POS", -1));
		assertEquals(a.getPath(), i.getStringArrayExtra("PLAYLIST_PATH")[0]);
		assertEquals(b.getPath(), i.getStringArrayExtra("PLAYLIST_PATH")[1]);

		// context menu on the first row: Share, then Delete
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Item 2 is Share. The chooser's wrapped intent carries the file's URI as a video stream.
		menuItem(act, list.getChildAt(0), 2);
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("video/*", share.getType());
		assertEquals(Uri.fromFile(a), share.getParcelableExtra(Intent.EXTRA_STREAM));

		// Item 1 is Delete, which asks for confirmation before removing anything.
		menuItem(act, list.getChildAt(0), 1);
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming removes the file and the list row at once. The MediaStore row may go later,
		// hence the waitFor below.
		assertFalse(a.exists());
		assertEquals(1, list.getAdapter().getCount());
		waitFor(() -> {
			Cursor c = m_oContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					null, MediaStore.Video.Media.DATA + "=?", new String[] { a.getPath() }, null);
			boolean gone = c.getCount() == 0;
			c.close();
			return gone;
		});
	}

	/** Long-presses the row and picks the context menu's item at index n. */
	private static void menuItem(Activity act, View row, int n) {
		// Every menu here is opened on the first row, so its title is always a.mp4.
		assertTrue(row.performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("a.mp4", shadowOf(menu).getTitle().toString());
		ListView items = menu.getListView();
		// performItemClick takes the item's view, position and id, and the id passed here is just
		// the position.
		items.performItemClick(items.getAdapter().getView(n, null, items), n, n);
	}

	/** Starts the player on the given paths, as the list does, and lets the device make its surface. */
	private ActivityController<VideoPlayerActivity> player(int pos, String... paths) {
		Intent i = new Intent(m_oContext, VideoPlayerActivity.class);
		i.putExtra("PLAYLIST_PATH", paths);
		// Ids 1..n are filled in so that VIDEO_ID has as many entries as PLAYLIST_PATH.
		String[] ids = new String[paths.length];
		for (int n = 0; n < ids.length; n++) {
			ids[n] = String.valueOf(n + 1);
		}
		i.putExtra("VIDEO_ID", ids);
		i.putExtra("CUR_POS", pos);
		ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class, i).setup();
		// After setup the activity has a surface view but no surface yet. Calling its callbacks by
		// hand lets the player prepare.
		createSurface(c.get());
		frameSize(c.get());
		return c;
	}

	private static void createSurface(VideoPlayerActivity act) {
		EnhancedSurfaceView sv = (EnhancedSurfaceView) act.findViewById(R.id.video_player_surface);
		SurfaceHolder h = sv.getHolder();
		// Loops over a copy of the registered callbacks, so a callback that adds or removes
		// callbacks cannot disturb the loop.
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(shadowOf(sv).getFakeSurfaceHolder().getCallbacks())) {
			cb.surfaceCreated(h);
		}
	}

	/** The device's decoder reports the frame size of the video being prepared. */
	private static void frameSize(VideoPlayerActivity act) {
		// Called straight on the activity with its own MediaPlayer, as the decoder's size report
		// would be.
		act.onVideoSizeChanged(mp(act), 320, 240);
	}

	private static String title(Activity act) {
		return text(act.getWindow().getDecorView(), R.id.video_player_top_panel_title);
	}

	private static void click(Activity act, int id) {
		act.findViewById(id).performClick();
	}

	/**
	 * Down and up 50 ms apart at (5,5), short enough to count as a tap.
	 */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void j45_playPanelsControlsVolumeAndNextAfterEnd() throws Exception {
		// music plays when the video starts
		PlaybackServiceHost.install();
		File song = DeviceHost.addAudio("Music/s.mp3", "S", "A", "B", 60000);
		AudioPlayHandler h = AudioPlayHandler.getInstance();
		h.bindToService(m_oContext, null);
		shadowOf(Looper.getMainLooper()).idle();
		// A song is started first so the test can show that opening a video stops the music.
		h.playAll(m_oContext, new long[] { audioId(song) }, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(h.isPlaying());
		File a = DeviceHost.addVideo("Movies/a.mp4", 10000);
		File b = DeviceHost.addVideo("Movies/b.mp4", 20000);
		VideoPlayerActivity act = player(0, a.getPath(), b.getPath()).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("a.mp4", title(act));
		// The handler's service has stopped playing once the video player has started.
		assertFalse(h.isPlaying());
		View bottom = act.findViewById(R.id.video_player_bottom_panel);
		assertEquals(View.VISIBLE, bottom.getVisibility());
		// The end time reads 00:10 for the 10000 ms video only once it is prepared, which can come
		// after the first idle.
		waitFor(() -> "00:10".equals(text(bottom, R.id.video_player_endTime)));

		// tap on the surface hides the panels, a second tap shows them
		View sv = act.findViewById(R.id.video_player_surface);
		tap(sv);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, bottom.getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.video_player_top_panel).getVisibility());
		tap(sv);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, bottom.getVisibility());

		// volume bar shows the stream volume and sets it
		AudioManager am = (AudioManager) m_oContext.getSystemService(Context.AUDIO_SERVICE);
		VerticalSeekBar vol = (VerticalSeekBar) act.findViewById(R.id.video_player_volumebar_seekbar);
		assertEquals(View.VISIBLE, act.findViewById(R.id.video_player_volumebar_layout).getVisibility());
		assertEquals(am.getStreamVolume(AudioManager.STREAM_MUSIC), vol.getProgress());
		// Setting the bar moves the music stream's volume to the same step.
		vol.setProgress(3);
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// mute and unmute
		click(act, R.id.video_player_img_volume);
		// The volume button toggles mute and swaps its background to the mute drawable while
		// muted.
		assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.video_player_volume_mute, shadowOf(act.findViewById(R.id.video_player_img_volume).getBackground()).getCreatedFromResId());
		click(act, R.id.video_player_img_volume);
		assertFalse(am.isStreamMute(AudioManager.STREAM_MUSIC));

		// pause / play
		click(act, R.id.video_player_img_playPause);
		// isReallyPlaying reports the shadow player's actual state, which follows the pause
		// button.
		assertFalse(shadowOf(mp(act)).isReallyPlaying());
		click(act, R.id.video_player_img_playPause);
		assertTrue(shadowOf(mp(act)).isReallyPlaying());

		// full screen: the surface takes the whole display
		click(act, R.id.video_player_img_fullscreen);
		// Full screen sets the surface's layout width and height to the display's size.
		assertEquals(act.getWindowManager().getDefaultDisplay().getWidth(), sv.getLayoutParams().width);
		assertEquals(act.getWindowManager().getDefaultDisplay().getHeight(), sv.getLayoutParams().height);

		// the end of a video plays the next one; the end of the last closes the player
		shadowOf(mp(act)).invokeCompletionListener();
		assertEquals("b.mp4", title(act));
		// The second video needs its own frame size before it plays, so it is sent again after the
		// first completion.
		frameSize(act);
		waitFor(() -> shadowOf(mp(act)).isReallyPlaying());
		shadowOf(mp(act)).invokeCompletionListener();
		// Completion on the last video finishes the activity instead of wrapping, unlike the next
		// button.
		assertTrue(act.isFinishing());
	}

	private long audioId(File f) {
		Cursor c = m_oContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.DATA + "=?", new String[] { f.getPath() }, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	private static android.media.MediaPlayer mp(VideoPlayerActivity act) {
		// The player's MediaPlayer is kept in a private field named mp.
		return org.robolectric.util.ReflectionHelpers.getField(act, "mp");
	}

	// The screen goes and comes back, its surface made again: the same player, at its place.
	@Test
	public void surfaceMadeAgainKeepsThePlayer() throws Exception {
		File a = DeviceHost.addVideo("V/a.mp4", 60000);
		ActivityController<VideoPlayerActivity> c = player(0, a.getPath());
		shadowOf(Looper.getMainLooper()).idle();
		android.media.MediaPlayer first = mp(c.get());
		first.seekTo(20000);
		shadowOf(Looper.getMainLooper()).idle();
		// A full stop and restart followed by a new surface must keep the same MediaPlayer at
		// 20000 ms rather than prepare a new one.
		c.pause().stop().restart().start().resume();
		createSurface(c.get());
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(first, mp(c.get()));
		assertEquals(20000, first.getCurrentPosition());
	}

	@Test
	public void prevNextWrap() throws Exception {
		File a = DeviceHost.addVideo("V/a.mp4", 1000);
		File b = DeviceHost.addVideo("V/b.mp4", 1000);
		File c = DeviceHost.addVideo("V/c.mp4", 1000);
		// Starts on the last of the three videos.
		VideoPlayerActivity act = player(2, a.getPath(), b.getPath(), c.getPath()).get();
		assertEquals("c.mp4", title(act));
		// Next from the last wraps to the first, and prev from the first wraps back to the last.
		click(act, R.id.video_player_img_next);
		assertEquals("a.mp4", title(act));
		click(act, R.id.video_player_img_prev);
		assertEquals("c.mp4", title(act));
		click(act, R.id.video_player_img_prev);
		assertEquals("b.mp4", title(act));
		// the widgets' buttons wrap the same way
		act.sendBroadcast(new Intent(VideoPlayerActivity.VIDEO_NEXT_ACTION));
		// The VIDEO_NEXT_ACTION broadcast takes the same path as the next button, from b to c.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("c.mp4", title(act));
	}

	@Test
	public void panelsHideAfterThreeSeconds() throws Exception {
		File a = DeviceHost.addVideo("V/a.mp4", 60000);
		VideoPlayerActivity act = player(0, a.getPath()).get();
		View bottom = act.findViewById(R.id.video_player_bottom_panel);
		// 2.5 s is under the 3 s delay, so the panels are still up when the button is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		click(act, R.id.video_player_img_fullscreen);		// any control resets the timer
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		// 5 s from start but only 2.5 s from the click, the panels still show. One more second
		// passes 3 s from the click.
		assertEquals(View.VISIBLE, bottom.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(View.GONE, bottom.getVisibility());
		// The volume bar hides together with the panels.
		assertEquals(View.GONE, act.findViewById(R.id.video_player_volumebar_layout).getVisibility());
	}

	@Test
	public void j3_viewIntentOpensPlayerAfterSplash() throws Exception {
		File a = DeviceHost.addVideo("Movies/trip.mp4", 10000);
		// Builds a content URI from the video's MediaStore id, the form another app would pass in
		// a VIEW intent.
		Cursor c = m_oContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media._ID }, MediaStore.Video.Media.DATA + "=?", new String[] { a.getPath() }, null);
		c.moveToFirst();
		Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
		c.close();

		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*");
		Robolectric.buildActivity(IntroActivity.class, view).setup();
		// A second of idling lets IntroActivity pass the VIEW intent on to the player.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent i = nextStarted();
		// Skips any other screens started along the way until the player's intent comes up.
		while (i != null && !VideoPlayerActivity.class.getName().equals(i.getComponent().getClassName())) {
			i = nextStarted();
		}
		assertNotNull(i);
		// The player gets the original URI and resolves it to the file path, as the data source
		// shows.
		assertEquals(uri, i.getData());
		VideoPlayerActivity act = Robolectric.buildActivity(VideoPlayerActivity.class, i).setup().get();
		createSurface(act);
		assertEquals("trip.mp4", title(act));
		assertEquals(DataSource.toDataSource(a.getPath()), shadowOf(mp(act)).getDataSource());

		// a stream is played from its URL
		Intent web = new Intent(m_oContext, VideoPlayerActivity.class).setData(Uri.parse("http://example.com/v/clip.mp4"));
		// An http URL goes to the player unchanged, and the title is its last path segment.
		VideoPlayerActivity act2 = Robolectric.buildActivity(VideoPlayerActivity.class, web).setup().get();
		createSurface(act2);
		assertEquals("clip.mp4", title(act2));

		// an unknown URI closes the player with a message
		Intent bad = new Intent(m_oContext, VideoPlayerActivity.class).setData(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 999));
		// Only create is run, because the player finishes during create when id 999 has no video,
		// showing the generic error toast.
		VideoPlayerActivity act3 = Robolectric.buildActivity(VideoPlayerActivity.class, bad).create().get();
		assertTrue(act3.isFinishing());
		assertEquals("An Exception occured. Please try again.", ShadowToast.getTextOfLatestToast());
	}
}
