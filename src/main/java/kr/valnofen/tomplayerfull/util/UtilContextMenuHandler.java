/*
 * Fills a menu with the two fixed playlist targets, followed by one item per named MediaStore
 * playlist in name order. The caller's menu handler tells the playlist items apart through each
 * item's intent, since they all share one item id.
 */
package kr.valnofen.tomplayerfull.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.Menu;

import kr.valnofen.tomplayerfull.ContextMenuItems;
import kr.valnofen.tomplayerfull.R;

/**
 * Fills the "add to playlist" submenu shared by the music screens.
 */
public class UtilContextMenuHandler {
	private static final String CLASS_TAG = "UtilContextMenuHandler";

	/**
	 * Adds the current queue item, the new playlist item and one item per MediaStore playlist.
	 * A playlist item carries its id in the long extra "playlist" of its intent.
	 */
	public static void makePlaylistMenu(Context context, Menu menu) {
		Util.dLog(CLASS_TAG, ">>> [makePlaylistMenu] <<<");

		menu.add(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_CURRENT_PLAYLIST, 0, R.string.MENU_TITLE_CURRENTPLAYLIST);
		menu.add(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_NEWPLAYLIST, 0, R.string.MENU_TITLE_NEWPLAYLIST);

		String[] cols = new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME };
		// Playlists with an empty name are left out, and the rest come sorted by name.
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				cols, MediaStore.Audio.Playlists.NAME + " != ''", null, MediaStore.Audio.Playlists.NAME);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Intent intent = new Intent();
				// Column 0 is _ID and column 1 is NAME, following the cols projection.
				intent.putExtra("playlist", cursor.getLong(0));
				menu.add(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_PLAYLIST_SELECTED, 0, cursor.getString(1)).setIntent(intent);
			}
			// A null cursor, from a failed query, adds no playlist items; the two fixed items are
			// still there.
			cursor.close();
		}
	}
}
