/*
 * Robolectric tests for RenamePlaylistActivity, started with a playlist name and id in its intent.
 * A blank name keeps the screen open and shows a toast. Cancel finishes the screen with
 * RESULT_CANCELED.
 */
package kr.valnofen.tomplayerfull.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kr.valnofen.tomplayerfull.R;

@RunWith(RobolectricTestRunner.class)
public class RenamePlaylistTest {
	private Activity start() {
		// Both tests start from this intent, so the name field begins as "Rock". The id travels as
		// a string, not a number.
		Intent i = new Intent().putExtra("name", "Rock").putExtra("id", "7");
		return Robolectric.buildActivity(RenamePlaylistActivity.class, i).setup().get();
	}

	@Test
	public void emptyNameIsRefused() {
		Activity a = start();
		((EditText) a.findViewById(R.id.playlist)).setText("   ");
		a.findViewById(R.id.rename).performClick();
		assertFalse(a.isFinishing());
		assertEquals("Введите имя плейлиста", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelReturnsCanceled() {
		Activity a = start();
		assertEquals("Rock", ((EditText) a.findViewById(R.id.playlist)).getText().toString());
		a.findViewById(R.id.cancel).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}
}
