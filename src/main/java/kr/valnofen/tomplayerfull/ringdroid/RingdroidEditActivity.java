/*
 * Cuts a ringtone out of an MP3 file. onCreate reads the whole file into m_oData, and readFrames
 * indexes every MPEG frame into m_oFrames and m_lTotalUs, with parseFrame decoding each header.
 * That index must be complete before the start and end fields are filled in. onClick then picks
 * the frames whose start time falls in the typed range and copies their bytes to a new file. It
 * registers that file in the media store and sets it as the default ringtone. A read or write
 * failure shows a toast; a read failure also closes the screen.
 */
package kr.valnofen.tomplayerfull.ringdroid;

import android.app.Activity;
import android.content.ContentValues;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.util.Util;

/**
 * Ringtone cutter. Shows the song given in "filename" (with "SONG_TITLE" and "SONG_ARTIST"), lets
 * the user type a start and an end in seconds, and Save writes the MP3 frames between the two as a
 * new file, adds it to the media store as a ringtone and makes it the phone's ringtone.
 */
public class RingdroidEditActivity extends Activity implements View.OnClickListener {
	private final static String CLASS_TAG = "RingdroidEditActivity";

	/**
	 * Bitrate tables in kbit/s, indexed by the 4-bit bitrate field of a frame header (parseFrame
	 * multiplies by 1000). V1 serves MPEG 1 and V2 serves MPEG 2 and 2.5. Indexes 0 and 15 are
	 * refused before these tables are read.
	 */
	private static final int[] BITRATE_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] BITRATE_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
	/**
	 * Indexed by the 2-bit sample rate field; parseFrame halves the value for MPEG 2 and quarters
	 * it for MPEG 2.5, and refuses index 3.
	 */
	private static final int[] SAMPLE_RATE = {44100, 48000, 32000};

	private String m_strTitle;
	private String m_strArtist;
	/**
	 * The whole source file; frame offsets in m_oFrames index into this array, and onClick copies
	 * straight from it.
	 */
	private byte[] m_oData;
	// Per frame: offset, length and start time in microseconds.
	private ArrayList<long[]> m_oFrames = new ArrayList<long[]>();
	/**
	 * Running sum of frame durations: while readFrames runs it is the start time of the next
	 * frame, and afterwards it is the song length.
	 */
	private long m_lTotalUs = 0;

	private EditText m_oEditStart;
	private EditText m_oEditEnd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editor);

		String strFileName = getIntent().getStringExtra("filename");
		File file = new File(strFileName);
		m_strTitle = getIntent().getStringExtra("SONG_TITLE");
		if(m_strTitle == null) {
			// Strips only the last extension ("a.b.mp3" gives "a.b"); this title also names the
			// output file in onClick.
			m_strTitle = file.getName().replaceFirst("\\.[^.]*$", "");
		}
		m_strArtist = getIntent().getStringExtra("SONG_ARTIST");
		Util.dLog(CLASS_TAG, ">>> [onCreate] " + strFileName);

		// Lower-casing with Locale.US makes ".MP3" pass whatever the device locale is.
		if(!strFileName.toLowerCase(Locale.US).endsWith(".mp3")) {
			Toast.makeText(this, R.string.bad_extension_error, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		try {
			// The buffer is sized from the file length; readFully fails if fewer bytes arrive, and
			// any failure closes the screen before readFrames runs.
			m_oData = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(m_oData);
			in.close();
		} catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.read_error, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Must follow the read: it fills m_oFrames and m_lTotalUs, which the end field below and
		// onClick depend on.
		readFrames();

		((TextView) findViewById(R.id.main_ringtone_songtilte)).setText(m_strTitle);
		((TextView) findViewById(R.id.main_ringtone_artist)).setText(m_strArtist);
		((TextView) findViewById(R.id.info)).setText(formatSeconds(m_lTotalUs) + " " + getString(R.string.time_seconds));
		m_oEditStart = (EditText) findViewById(R.id.starttext);
		m_oEditEnd = (EditText) findViewById(R.id.endtext);
		// Defaults select the whole song, from 0.00 to the total length.
		m_oEditStart.setText(formatSeconds(0));
		m_oEditEnd.setText(formatSeconds(m_lTotalUs));
		findViewById(R.id.save).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		try {
			// Seconds become microseconds: "12.5" gives 12,500,000. Text that does not parse
			// throws into the catch below, which shows the write error and leaves the screen open.
			long lStartUs = (long) (Double.parseDouble(m_oEditStart.getText().toString()) * 1000000);
			long lEndUs = (long) (Double.parseDouble(m_oEditEnd.getText().toString()) * 1000000);
			File dir = new File(Environment.getExternalStorageDirectory(), "media/audio/ringtones");
			// The mkdirs result is ignored; a missing folder shows up as an exception from
			// FileOutputStream.
			dir.mkdirs();
			// The same title always gives the same path, so a new cut overwrites the previous
			// file.
			File outFile = new File(dir, m_strTitle + ".mp3");

			// The frames that start within [start, end) make the new sound; a cut of none is refused.
			ArrayList<long[]> cut = new ArrayList<long[]>();
			for(long[] frame : m_oFrames) {
				// A frame counts if it starts inside the range. With 26,122 us frames and a range
				// of 0 to 1 s, frames 0 to 38 qualify (frame 38 starts at 992,636), which is 39
				// frames.
				if(frame[2] >= lStartUs && frame[2] < lEndUs) {
					cut.add(frame);
				}
			}
			// This also covers an end at or before the start.
			if(cut.isEmpty()) {
				throw new IllegalArgumentException("no frames between " + lStartUs + " and " + lEndUs + " us");
			}
			long lDurationUs = 0;
			FileOutputStream out = new FileOutputStream(outFile);
			for(long[] frame : cut) {
				out.write(m_oData, (int) frame[0], (int) frame[1]);
				// The duration is the sum of the copied frames, not end minus start. The 39 frames
				// above give 1,018,758 us.
				lDurationUs += frame[3];
			}
			out.close();

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, outFile.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, m_strTitle);
			values.put(MediaStore.MediaColumns.SIZE, outFile.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(MediaStore.Audio.Media.ARTIST, m_strArtist);
			// MediaStore DURATION is in milliseconds: 1,018,758 us gives 1018.
			values.put(MediaStore.Audio.Media.DURATION, lDurationUs / 1000);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			// An earlier cut of this song is indexed under the same path: the new cut replaces its row.
			getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaStore.MediaColumns.DATA + "=?", new String[] {outFile.getAbsolutePath()});
			// The returned row URI is what becomes the default ringtone on the next line.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
			Util.dLog(CLASS_TAG, ">>> [onClick] saved " + outFile + " as " + uri);

			Toast.makeText(this, R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();
			// RESULT_OK and finish happen only when every step above succeeded.
			setResult(RESULT_OK);
			finish();
		} catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.write_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Two decimals with a '.' separator under Locale.US, so Double.parseDouble in onClick reads
	 * the text back: 185,432,000 us gives "185.43".
	 */
	private static String formatSeconds(long lUs) {
		return String.format(Locale.US, "%.2f", lUs / 1000000.0);
	}

	/** Walks the MPEG audio frames after an ID3v2 tag and notes where each one is and starts. */
	private void readFrames() {
		int pos = 0;
		// An ID3v2 tag starts with "ID3" and has a 10-byte header, so shorter data is scanned from
		// byte 0.
		if(m_oData.length >= 10 && m_oData[0] == 'I' && m_oData[1] == 'D' && m_oData[2] == '3') {
			// Tag size: four 7-bit bytes, without the 10-byte header (and footer, if flagged).
			pos = 10 + (((m_oData[6] & 0x7F) << 21) | ((m_oData[7] & 0x7F) << 14)
					| ((m_oData[8] & 0x7F) << 7) | (m_oData[9] & 0x7F));
			// Flag bit 0x10 of byte 5 marks a 10-byte footer after the tag body.
			if((m_oData[5] & 0x10) != 0) {
				pos += 10;
			}
		}
		// The loop scans while a 4-byte header still fits. On failure it advances a single byte,
		// so junk between frames is skipped until the next valid header.
		while(pos + 4 <= m_oData.length) {
			int[] header = parseFrame(pos);
			// A header whose frame would run past the end of the data is treated like a bad
			// header.
			if(header != null && pos + header[0] <= m_oData.length) {
				// The fourth element, the frame duration, is what onClick sums for the media store
				// DURATION.
				m_oFrames.add(new long[] {pos, header[0], m_lTotalUs, header[1]});
				m_lTotalUs += header[1];
				pos += header[0];
			} else {
				pos++;
			}
		}
	}

	/** The MPEG Layer III frame header at pos as {length in bytes, duration in us}, or null. */
	private int[] parseFrame(int pos) {
		// The frame sync is eleven set bits: all of the first byte and the top three bits of the
		// second.
		if((m_oData[pos] & 0xFF) != 0xFF || (m_oData[pos + 1] & 0xE0) != 0xE0) {
			return null;
		}
		// The & masks drop the sign bits that Java's signed bytes bring in, so bytes of 0x80 and
		// above decode correctly.
		int nVersion = (m_oData[pos + 1] >> 3) & 3;	// 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
		int nLayer = (m_oData[pos + 1] >> 1) & 3;	// 1: Layer III
		int nBitrate = (m_oData[pos + 2] >> 4) & 0xF;
		int nRate = (m_oData[pos + 2] >> 2) & 3;
		// Refuses version value 1, any layer other than III, bitrate index 0 or 15, and sample
		// rate index 3.
		if(nVersion == 1 || nLayer != 1 || nBitrate == 0 || nBitrate == 15 || nRate == 3) {
			return null;
		}
		int nPadding = (m_oData[pos + 2] >> 1) & 1;
		// Example: MPEG 2 with rate index 0 gives 44100 >> 1 = 22050 Hz.
		int nSampleRate = SAMPLE_RATE[nRate] >> (nVersion == 3 ? 0 : (nVersion == 2 ? 1 : 2));
		int nSamples = nVersion == 3 ? 1152 : 576;
		int nBitsPerSecond = (nVersion == 3 ? BITRATE_V1 : BITRATE_V2)[nBitrate] * 1000;
		// MPEG 1, 128 kbit/s, 44100 Hz: 1152 / 8 = 144, and 144 * 128000 / 44100 = 417 by integer
		// division, plus 1 with padding. The duration is 1152 * 1000000 / 44100 = 26122 us.
		return new int[] {nSamples / 8 * nBitsPerSecond / nSampleRate + nPadding,
				(int) (nSamples * 1000000L / nSampleRate)};
	}
}
