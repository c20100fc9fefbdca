/*
 * Robolectric tests of the playlist-creation screen. setUp installs the device stub, seeds one
 * playlist, builds the activity and keeps its name field, so each test starts with exactly one
 * playlist in the store. The first test checks which default name is offered, and that Create
 * stores the playlist and hands back its Uri and name. The second checks that a blank name is
 * refused and that Cancel reports a cancelled result without adding a row.
 */
package kr.valnofen.tomplayerfull.music;

import static kr.valnofen.tomplayerfull.LibraryKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.stubs.DeviceHost;

@RunWith(RobolectricTestRunner.class)
public class CreatePlaylistActivityTest {
	private Activity m_oA;
	private EditText m_oName;

	@Before
	public void setUp() {
		DeviceHost.install();
		// This playlist takes the first untitled name, so the screen has to offer the next free
		// one; the first test expects "Плейлист 2".
		playlist("Плейлист 1");
		// setup() drives the activity through create, start and resume, so the layout exists
		// before the name field is looked up.
		m_oA = Robolectric.buildActivity(CreatePlaylistActivity.class).setup().get();
		m_oName = (EditText) m_oA.findViewById(R.id.playlist);
	}

	// The first free untitled name is offered; Create returns the new playlist's Uri and NAME.
	@Test
	public void createReturnsTheNewPlaylist() {
		assertEquals("Плейлист 2", m_oName.getText().toString());
		m_oName.setText("Road");
		m_oA.findViewById(R.id.create).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(m_oA).getResultCode());
		Intent r = shadowOf(m_oA).getResultIntent();
		assertEquals("Road", r.getStringExtra("NAME"));
		// The returned Uri is queried back to prove a row was really written, not just a result
		// intent built.
		Cursor c = m_oA.getContentResolver().query(r.getData(), new String[] { "_id", "name" }, null, null, null);
		assertTrue(c.moveToFirst());
		// The row's _id must equal the Uri's last path segment, so the Uri points at the new
		// playlist itself.
		assertEquals(r.getData().getLastPathSegment(), c.getString(0));
		assertEquals("Road", c.getString(1));
		c.close();
		assertTrue(m_oA.isFinishing());
	}

	// An empty name creates nothing; Cancel returns RESULT_CANCELED.
	@Test
	public void emptyNameIsRefusedAndCancelCancels() {
		// A single space is refused like an empty name, so names made only of whitespace count as
		// empty.
		m_oName.setText(" ");
		m_oA.findViewById(R.id.create).performClick();
		assertFalse(m_oA.isFinishing());
		m_oA.findViewById(R.id.cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(m_oA).getResultCode());
		assertTrue(m_oA.isFinishing());
		Cursor c = m_oA.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null);
		// The one row is the playlist seeded in setUp, so neither the refused Create nor Cancel
		// added anything.
		assertEquals(1, c.getCount());
		c.close();
	}
}
