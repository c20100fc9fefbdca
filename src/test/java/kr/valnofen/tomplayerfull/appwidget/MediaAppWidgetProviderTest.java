/*
 * Checks both widget providers, the 4x1 and the 4x2, against a playback service and a video
 * player. Both widgets are placed before each test so every update reaches them, and each click
 * idles the main looper so the command and the widget refresh run before texts are read. Audio ids
 * are read sorted by title, so queue index 0 is Song A and index 1 is Song B.
 */
package kr.valnofen.tomplayerfull.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.player.MediaPlaybackService;
import kr.valnofen.tomplayerfull.stubs.DeviceHost;
import kr.valnofen.tomplayerfull.video.EnhancedSurfaceView;
import kr.valnofen.tomplayerfull.video.VideoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class MediaAppWidgetProviderTest {
	private Application m_oApp;
	private ShadowAppWidgetManager m_oWidgets;
	private View m_oSmall;
	private View m_oLarge;

	@Before
	public void placeWidgets() {
		DeviceHost.install();
		m_oApp = RuntimeEnvironment.getApplication();
		m_oWidgets = shadowOf(AppWidgetManager.getInstance(m_oApp));
		m_oSmall = m_oWidgets.getViewFor(m_oWidgets.createWidget(MediaAppWidgetProvider.class, R.layout.appwidget4x1));
		m_oLarge = m_oWidgets.getViewFor(m_oWidgets.createWidget(MediaAppWidgetProvider2.class, R.layout.appwidget4x2));
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	private void click(View widget, int id) {
		widget.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Both widgets show the playing track; their buttons act on playback. */
	@Test
	public void widgetsShowAndControlPlayback() {
		DeviceHost.addAudio("Music/a.mp3", "Song A", "Artist A", "Album", 30000);
		DeviceHost.addAudio("Music/b.mp3", "Song B", "Artist B", "Album", 30000);
		Cursor c = m_oApp.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID }, null, null, MediaStore.Audio.Media.TITLE);
		// Sizing the array by the count and filling it by cursor position keeps title order.
		long[] ids = new long[c.getCount()];
		while (c.moveToNext()) {
			ids[c.getPosition()] = c.getLong(0);
		}
		c.close();
		// create() runs onCreate only; open then loads the queue starting at index 0.
		MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
		service.open(ids, 0);
		// Idling lets the service's track change reach both widgets.
		shadowOf(Looper.getMainLooper()).idle();

		for (View w : new View[] { m_oSmall, m_oLarge }) {
			assertEquals("Song A", text(w, R.id.title));
			assertEquals("Artist A", text(w, R.id.artist));
		}
		// Only the large widget shows a duration: 30000 ms formats as 00:30.
		assertEquals("00:30", text(m_oLarge, R.id.widget_duration));

		// Playback is running after open, so the first play tap pauses and the second resumes.
		click(m_oSmall, R.id.control_play);
		assertFalse(service.isPlaying());
		click(m_oLarge, R.id.control_play);
		assertTrue(service.isPlaying());
		// Next on the small widget shows up on the large one, so both follow the same service.
		click(m_oSmall, R.id.control_next);
		assertEquals("Song B", text(m_oLarge, R.id.title));
		click(m_oLarge, R.id.control_prev);
		assertEquals("Song A", text(m_oSmall, R.id.title));
	}

	/** A video started from a list shows on both; the widgets' next/previous step the videos. */
	@Test
	public void videoTitleShowsAndButtonsStepVideos() {
		File a = DeviceHost.addVideo("Movies/a.mp4", 10000);
		File b = DeviceHost.addVideo("Movies/b.mp4", 20000);
		Intent i = new Intent(m_oApp, VideoPlayerActivity.class);
		i.putExtra("PLAYLIST_PATH", new String[] { a.getPath(), b.getPath() });
		// Paths and ids are parallel arrays; CUR_POS 0 starts at a.mp4.
		i.putExtra("VIDEO_ID", new String[] { "1", "2" });
		i.putExtra("CUR_POS", 0);
		VideoPlayerActivity act = Robolectric.buildActivity(VideoPlayerActivity.class, i).setup().get();
		// the device makes the surface
		EnhancedSurfaceView sv = (EnhancedSurfaceView) act.findViewById(R.id.video_player_surface);
		// The callbacks are copied first so the loop is not disturbed if a callback changes the
		// holder's list.
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(shadowOf(sv).getFakeSurfaceHolder().getCallbacks())) {
			cb.surfaceCreated(sv.getHolder());
		}
		shadowOf(Looper.getMainLooper()).idle();
		// A video's file name serves as its title on both widgets.
		assertEquals("a.mp4", text(m_oSmall, R.id.title));
		assertEquals("a.mp4", text(m_oLarge, R.id.title));

		// Next and previous step through the player's video list.
		click(m_oSmall, R.id.control_next);
		assertEquals("b.mp4", text(m_oLarge, R.id.title));
		click(m_oLarge, R.id.control_prev);
		assertEquals("a.mp4", text(m_oSmall, R.id.title));
	}
}
