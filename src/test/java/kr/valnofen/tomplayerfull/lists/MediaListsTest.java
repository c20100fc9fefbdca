/*
 * Checks two media views built on a plain activity over the test device's files: the video folder
 * list groups files by their direct folder with counts, and the photo grid lists only images and
 * opens one in a viewer. Both load asynchronously, so waitFor idles the looper and sleeps until an
 * adapter is set. The last check covers a grid asked for another folder, whose existing cells keep
 * opening their own photos until the new grid shows.
 */
package kr.valnofen.tomplayerfull.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.stubs.DeviceHost;

/** The folder grouping of the video folders and the photo grid, on the SD card stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaListsTest {
	private Activity m_oActivity;

	@Before
	public void setUp() {
		DeviceHost.install();
		m_oActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	static void waitFor(Callable<Boolean> cond) throws Exception {
		// Up to 500 rounds of idling plus a real 10 ms sleep, about 5 s, so background loading can
		// post its result.
		for (int i = 0; i < 500 && !cond.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(cond.call());
	}

	@Test
	public void foldersGroupedOnceWithTheirCounts() throws Exception {
		DeviceHost.addVideo("A/a.mp4", 1000);
		DeviceHost.addVideo("A/b c/x.mp4", 1000);
		DeviceHost.addVideo("A/z.mp4", 1000);
		DeviceHost.addVideo("root.mp4", 1000);
		final MediaFolderListView list = new MediaFolderListView(m_oActivity);
		list.requestVideoFolderList();
		// The adapter is set only once the loaded list arrives.
		waitFor(() -> list.getAdapter() != null);
		ListAdapter ad = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		// Position 0 is left out of the comparison.
		for (int i = 1; i < ad.getCount(); i++) {
			View v = ad.getView(i, null, list);
			rows.add(((TextView) v.findViewById(R.id.item_list_media_folder_text_1)).getText() + "="
					+ ((TextView) v.findViewById(R.id.item_list_media_folder_text_2)).getText());
		}
		// Grouped by direct folder, each listed once: root.mp4 under /, a.mp4 and z.mp4 under A,
		// x.mp4 under b c.
		assertEquals("[/=1, A=2, b c=1]", rows.toString());
		// The header counts all four videos.
		assertEquals("4", ((TextView) list.findViewById(R.id.item_list_media_folder_header_text_2)).getText());
	}

	@Test
	public void photoGridShowsImagesAndOpensOne() throws Exception {
		File p1 = DeviceHost.addImage("DCIM/Camera/p1.jpg");
		DeviceHost.addImage("Pictures/p2.png");
		DeviceHost.addVideo("Movies/v.mp4", 1000);
		final PhotoGridView grid = new PhotoGridView(m_oActivity);
		m_oActivity.setContentView(grid);
		grid.requestPhotoList();
		waitFor(() -> grid.getAdapter() != null);
		// Two cells for the two images; the video is not counted.
		assertEquals(2, grid.getAdapter().getCount());
		ImageView cell = (ImageView) grid.getAdapter().getView(0, null, grid);
		// A picture was set on the cell.
		assertNotNull(cell.getDrawable());

		cell.performClick();
		Intent i = shadowOf(m_oActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("image/*", i.getType());
		assertEquals(Uri.fromFile(p1), i.getData());

		// another folder asked for: until its grid shows, a cell of this one opens its own photo
		grid.requestPhotoList("Pictures");
		cell.performClick();
		// Still p1, because the grid has not shown the new folder yet.
		assertEquals(Uri.fromFile(p1), shadowOf(m_oActivity).getNextStartedActivity().getData());
	}
}
