/*
 * Fills the field with the current name from the intent extras. On Rename it trims the text,
 * rejects an empty name, writes the new name to the playlist row built from the id extra, and
 * returns that row's Uri. Cancel returns RESULT_CANCELED.
 */
package kr.valnofen.tomplayerfull.music;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.util.Util;

/**
 * Renames the MediaStore playlist given by the extras "id" and "name". Returns RESULT_OK with the
 * playlist's Uri as data, or RESULT_CANCELED on Cancel.
 */
public class RenamePlaylistActivity extends Activity implements View.OnClickListener {
	private static final String CLASS_TAG = "RenamePlaylistActivity";

	private EditText m_oEtName = null;
	private String m_strId = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rename_playlist);

		// Kept as a String and parsed only on Rename; an id that is not a number makes
		// Long.parseLong throw there.
		m_strId = getIntent().getStringExtra("id");
		m_oEtName = (EditText) findViewById(R.id.playlist);
		m_oEtName.setText(getIntent().getStringExtra("name"));
		findViewById(R.id.rename).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rename: {
				String strName = m_oEtName.getText().toString().trim();
				if (strName.length() == 0) {
					Toast.makeText(this, "Введите имя плейлиста", Toast.LENGTH_SHORT).show();
					// break without finish keeps the screen open for another try.
					break;
				}
				Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
						Long.parseLong(m_strId));
				ContentValues values = new ContentValues();
				values.put(MediaStore.Audio.Playlists.NAME, strName);
				// The updated row count is not checked; RESULT_OK is returned either way.
				getContentResolver().update(uri, values, null, null);
				// Unlike CreatePlaylistActivity, the result carries only the Uri, with no name
				// extra.
				setResult(RESULT_OK, new Intent().setData(uri));
				finish();
				break;
			}
			case R.id.cancel: {
				setResult(RESULT_CANCELED);
				finish();
				break;
			}
		}
	}
}
