/*
 * Drives library screens under Robolectric the way a user would, and every helper advances the
 * main looper itself so tests need not. waitFor is the core: list polls it until a screen's list
 * has the expected row count, row scrolls one row into view and lays it out, and longPress, titled
 * and pick build on row to reach context menu items. The remaining helpers read or seed the
 * MediaStore through the application's content resolver, so tests can check queues and playlists
 * by audio id.
 */
package kr.valnofen.tomplayerfull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the library tests do as a user: wait for lists, tap rows, open context menus. */
public final class LibraryKit {
	/** Runs the main looper (and so the list loaders' replies) until cond holds. */
	public static void waitFor(BooleanSupplier cond) {
		// the clock moves 10 ms a round (layout frames), far less than any song lasts
		for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) {
			// Each round advances the looper clock by 10 ms and runs what fell due, then parks the
			// real thread for 10 ms so background loader work can post its reply; 300 rounds allow
			// about 3 s of fake time at most.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			LockSupport.parkNanos(10000000);
		}
		// Checked once more after the loop so a condition met on the last round still passes;
		// otherwise the test fails here rather than later on a null list.
		if (!cond.getAsBoolean()) {
			throw new AssertionError("condition not met");
		}
	}

	/** The list a screen added into its container, once it has n rows. */
	public static ListView list(Activity a, int containerId, int n) {
		// looked up each time: a folder page brings its own container
		Supplier<ListView> list = () -> (ListView) ((ViewGroup) a.findViewById(containerId)).getChildAt(0);
		// Both a non-null child and the exact count are required, because the container may be
		// empty until the loader replies and an earlier list may still show a different count;
		// after typing a filter, for example, list(a, id, 1) waits until one row remains.
		waitFor(() -> list.get() != null && list.get().getCount() == n);
		return list.get();
	}

	/** The row at pos, scrolled into view and laid out. */
	public static View row(ListView list, int pos) {
		// Selecting and then idling 100 ms gives the list a layout pass, so the row at pos becomes
		// an attached child.
		list.setSelection(pos);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Children are indexed from the first visible position, so with first visible 3 and pos 5
		// this returns child 2.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Long-presses the row and returns the context menu the screen builds for it. */
	public static Menu longPress(ListView list, int pos) {
		View row = row(list, pos);
		// The long click lets the screen note the pressed row; createContextMenu then asks the
		// row, and through it the screen's listener, to fill a fresh builder.
		row.performLongClick();
		ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
		row.createContextMenu(menu);
		return menu;
	}

	/** Picks a context menu item the way the window does. */
	public static void pick(Activity a, MenuItem item) {
		a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
	}

	/** The submenu item with this title (a playlist). */
	public static MenuItem titled(Menu menu, String title) {
		// Searches only the submenu of the item with id 4; contentEquals compares characters
		// whatever CharSequence the title is, and null comes back when no title matches.
		Menu sub = menu.findItem(4).getSubMenu();
		for (int i = 0; i < sub.size(); i++) {
			if (title.contentEquals(sub.getItem(i).getTitle())) {
				return sub.getItem(i);
			}
		}
		return null;
	}

	/** Presses the positive button of the dialog shown last (the delete confirmation). */
	public static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs everything the click posted before the test checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Confirms the delete, then closes the screen before the device's scan of it reports back. */
	public static void confirmThenClose(ActivityController<?> screen, File deleted) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs posted tasks one at a time only until the file is gone, at most 100, so later
		// queued work such as the scan result is still pending when the screen closes.
		for (int i = 0; i < 100 && deleted.exists(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// Tearing down before idling means the queued callbacks arrive at a destroyed screen.
		screen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Intent next(Activity a) {
		// Consumes the next recorded start; null once the activity has started nothing more.
		return shadowOf(a).getNextStartedActivity();
	}

	/** A MediaStore playlist made as another app would; returns its id. */
	public static long playlist(String name) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Playlists.NAME, name);
		// The insert returns a content URI ending in the new row's id, which is parsed to a long.
		return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v).getLastPathSegment());
	}

	/** The audio ids of a playlist's members, in play order. */
	public static List<Long> members(long playlistId) {
		List<Long> ids = new ArrayList<Long>();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
				new String[] { "audio_id" }, null, null, "play_order");
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
		}
		c.close();
		return ids;
	}

	/** The media store id of an audio file. */
	public static long audioId(File f) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "_data = ?",
				new String[] { f.getPath() }, null);
		// The row is matched on its _data path, so the File must carry the same path the store was
		// given; the first row's _id is returned.
		c.moveToFirst();
		long n = c.getLong(0);
		c.close();
		return n;
	}
}
