package kr.valnofen.tomplayerfull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the library tests do as a user: wait for lists, tap rows, open context menus. */
public final class LibraryKit {
	/** Runs the main looper (and so the lists' loading threads' replies) until cond holds. */
	public static void waitFor(Callable<Boolean> cond) {
		try {
			// the clock moves 10 ms a round (layout frames), far less than any song lasts
			for (int i = 0; i < 300; i++) {
				if (cond.call()) {
					return;
				}
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				Thread.sleep(10);
			}
			throw new AssertionError("condition not met");
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The list a screen added into its container, once it has n rows. */
	public static ListView list(Activity a, int containerId, int n) {
		// looked up each time: a folder page replaces the container with its own
		Callable<ListView> list = () -> (ListView) ((ViewGroup) a.findViewById(containerId)).getChildAt(0);
		waitFor(() -> list.call() != null && list.call().getCount() == n);
		try {
			return list.call();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The row at pos, scrolled into view and laid out. */
	public static View row(ListView list, int pos) {
		list.setSelection(pos);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Long-presses the row and returns the context menu the screen builds for it. */
	public static Menu longPress(ListView list, int pos) {
		View row = row(list, pos);
		row.performLongClick();
		ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
		row.createContextMenu(menu);
		return menu;
	}

	/** Picks a context menu item the way the window does. */
	public static void pick(Activity a, MenuItem item) {
		a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
	}

	public static MenuItem titled(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.hasSubMenu()) {
				MenuItem found = titled(item.getSubMenu(), title);
				if (found != null) {
					return found;
				}
			} else if (title.contentEquals(item.getTitle())) {
				return item;
			}
		}
		return null;
	}

	/** Presses the positive button of the dialog shown last (the delete confirmation). */
	public static void confirm() {
		Dialog d = ShadowDialog.getLatestDialog();
		((android.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** A MediaStore playlist made as another app would; returns its id. */
	public static long playlist(String name) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Playlists.NAME, name);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(
				MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v);
		return Long.parseLong(uri.getLastPathSegment());
	}

	/** The audio ids of a playlist's members, in play order. */
	public static List<Long> members(long playlistId) {
		List<Long> ids = new ArrayList<Long>();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
				new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID }, null, null,
				MediaStore.Audio.Playlists.Members.PLAY_ORDER);
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
		}
		c.close();
		return ids;
	}

	/** A media store column of the audio file at path (its id by default). */
	public static long audioId(String path) {
		return audioColumn(path, "_id");
	}

	public static long audioColumn(String path, String column) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { column }, "_data = ?",
				new String[] { path }, null);
		c.moveToFirst();
		long n = c.getLong(0);
		c.close();
		return n;
	}
}
