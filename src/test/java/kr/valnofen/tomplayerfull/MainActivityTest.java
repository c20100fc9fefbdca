/*
 * Checks that home starts the right screen for each of its six buttons and for the three items of
 * the panel the Menu key opens. Each started intent is read and consumed from the shadow activity,
 * so every assertion sees only the newest start.
 */
package kr.valnofen.tomplayerfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;

import kr.valnofen.tomplayerfull.music.MusicAlbumsActivity;
import kr.valnofen.tomplayerfull.music.MusicArtistsActivity;
import kr.valnofen.tomplayerfull.music.MusicFoldersBaseActivity;
import kr.valnofen.tomplayerfull.music.MusicPlaylistsActivity;
import kr.valnofen.tomplayerfull.music.MusicSongActivity;
import kr.valnofen.tomplayerfull.video.VideoMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Home's six buttons and its Menu panel. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void buttonsAndMenuOpenTheirScreens() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// buttons and screens are paired by index, so both arrays must stay in the same order;
		// items and targets below follow the same rule.
		int[] buttons = {R.id.main_btn_songs, R.id.main_btn_artists, R.id.main_btn_albums,
				R.id.main_btn_folder, R.id.main_btn_playlists, R.id.main_btn_videos};
		Class<?>[] screens = {MusicSongActivity.class, MusicArtistsActivity.class, MusicAlbumsActivity.class,
				MusicFoldersBaseActivity.class, MusicPlaylistsActivity.class, VideoMainActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			// Class names are compared because the intent carries a ComponentName, not a Class.
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}

		int[] items = {R.id.popup_option_main_btn_search, R.id.popup_option_main_btn_setting, R.id.popup_option_main_btn_about};
		Class<?>[] targets = {SearchActivity.class, SettingActivity.class, AboutActivity.class};
		for (int i = 0; i < items.length; i++) {
			// Menu is pressed every round so a panel is showing before each item is tapped;
			// getLatestDialog returns the dialog shown last.
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			Dialog panel = ShadowDialog.getLatestDialog();
			assertTrue(panel.isShowing());
			panel.findViewById(items[i]).performClick();
			assertEquals(targets[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
