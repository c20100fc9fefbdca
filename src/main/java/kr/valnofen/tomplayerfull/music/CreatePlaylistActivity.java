/*
 * Fills the name field in onCreate with an untitled name that no existing playlist uses, found by
 * querying MediaStore. Create trims the text, rejects an empty name, inserts the playlist and
 * returns its Uri and name. Cancel returns RESULT_CANCELED without data.
 */
package kr.valnofen.tomplayerfull.music;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.util.Util;

/**
 * Asks for a playlist name and creates the MediaStore playlist. The result intent carries the new
 * playlist's Uri as data and its name in the extra "NAME".
 */
public class CreatePlaylistActivity extends Activity implements View.OnClickListener {
	private static final String CLASS_TAG = "CreatePlaylistActivity";

	private EditText m_oEditName = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_playlist);

		m_oEditName = (EditText) findViewById(R.id.playlist);
		m_oEditName.setText(makeUntitledName());
		m_oEditName.selectAll();

		((Button) findViewById(R.id.create)).setOnClickListener(this);
		((Button) findViewById(R.id.cancel)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create:
			// Trimmed first, so a name of only spaces counts as empty and the screen stays open.
			String strName = m_oEditName.getText().toString().trim();
			// A playlist needs a name.
			if (strName.length() == 0) {
				Toast.makeText(this, "Введите название плейлиста", Toast.LENGTH_SHORT).show();
				return;
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Playlists.NAME, strName);
			// The result data is whatever insert returned; the name is not checked against
			// existing playlists here.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);

			Intent intent = new Intent();
			intent.setData(uri);
			intent.putExtra("NAME", strName);
			setResult(RESULT_OK, intent);
			finish();
			break;

		case R.id.cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * The first untitled name (1, 2, ...) that no existing playlist uses.
	 */
	private String makeUntitledName() {
		ArrayList<String> names = new ArrayList<String>();
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Playlists.NAME }, null, null, null);
		// A null cursor leaves the list empty, so the first untitled name is used.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				names.add(cursor.getString(0));
			}
			cursor.close();
		}

		int n = 1;
		// Example: if the names formatted with 1 and 2 already exist, the loop returns the one
		// formatted with 3; matching is exact and case-sensitive through contains.
		String strName = getString(R.string.TITLE_PLAYLIST_UNTITLE, n);
		while (names.contains(strName)) {
			n++;
			strName = getString(R.string.TITLE_PLAYLIST_UNTITLE, n);
		}
		return strName;
	}
}
