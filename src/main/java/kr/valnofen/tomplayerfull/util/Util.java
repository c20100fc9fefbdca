/*
 * Static helpers for the app's screens. Their one piece of shared state is the last alert dialog,
 * which showAlertMsg sets and dismissAlertMsg clears. Records are '^'-separated strings split by
 * getDataFromString; each comparator splits both records on every comparison and orders them by
 * one field through compareNames. The Hangul helpers give the initial consonant of a syllable. The
 * rest format times, strip drawables from view trees, delete files, and tidy URL and HTML text.
 */
package kr.valnofen.tomplayerfull.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.io.File;
import java.text.Normalizer;
import java.util.Comparator;

/**
 * Static helpers shared by every screen: logging, '^' record parsing, Hangul index letters,
 * list sort orders, time text, alert dialogs, view cleanup and file helpers.
 */
public class Util {
	/** The app's working directory on the SD card. */
	private static final String APP_DIR_NAME = "TOMPlayer";

	/** Initial consonants of the Hangul syllables, in syllable order. */
	private static final char[] CHOSUNG = {
		'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ',
		'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'
	};
	/**
	 * The Hangul syllable block, 0xD7A3 - 0xAC00 + 1 = 11,172 = 19 * 21 * 28 syllables.
	 */
	private static final char HANGUL_FIRST = 0xAC00;
	private static final char HANGUL_LAST = 0xD7A3;

	/** The dialog shown last by showAlertMsg, for dismissAlertMsg. */
	private static AlertDialog m_oAlertDialog = null;

	// Sort orders of the '^' records. Names compare ignoring case, so every run of rows sharing
	// an index letter (upper case, or the Hangul initial) stays together.
	public static Comparator<String> musicComparator = new FieldComparator(2);		// song title
	public static Comparator<String> albumComparator = new FieldComparator(2);		// album name
	public static Comparator<String> artistComparator = new FieldComparator(1);		// artist name
	public static Comparator<String> folderComparator = new FieldComparator(0);		// folder/file name
	// Song records of one folder, by file name (the last part of the path in field 4), the same
	// order folderComparator gives that folder's file rows.
	public static Comparator<String> folderMusicComparator = new Comparator<String>() {
		@Override
		public int compare(String lhs, String rhs) {
			// lastIndexOf gives -1 for a path with no '/', so the whole text is used. NFC makes
			// composed and decomposed spellings of a name compare equal.
			return compareNames(fileName(getDataFromString(lhs)[4]), fileName(getDataFromString(rhs)[4]));
		}
	};

	private static class FieldComparator implements Comparator<String> {
		private final int m_nField;

		FieldComparator(int field) {
			m_nField = field;
		}

		@Override
		public int compare(String lhs, String rhs) {
			// A record with too few fields for m_nField throws ArrayIndexOutOfBoundsException from
			// inside the sort.
			return compareNames(getDataFromString(lhs)[m_nField], getDataFromString(rhs)[m_nField]);
		}
	}

	private static int compareNames(String lhs, String rhs) {
		int nRet = lhs.compareToIgnoreCase(rhs);
		// The case-sensitive tiebreak keeps names that differ only in case in a fixed order: "ABC"
		// sorts before "abc".
		return (nRet != 0) ? nRet : lhs.compareTo(rhs);
	}

	private static String fileName(String path) {
		return normalizeWord(path.substring(path.lastIndexOf('/') + 1));
	}

	public static void dLog(String tag, String msg) {
		// String.valueOf turns a null message into the text "null" before it reaches Log.
		Log.d(tag, String.valueOf(msg));
	}

	public static void iLog(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void wLog(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void eLog(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	/**
	 * Brings the resources' display metrics in line with the current display (size changes after
	 * a rotation). Needs no window, so it can run before super.onCreate.
	 */
	public static void AutoScale_UpdateMetrics(Activity activity) {
		DisplayMetrics oMetrics = new DisplayMetrics();
		WindowManager oWm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		oWm.getDefaultDisplay().getMetrics(oMetrics);
		activity.getResources().getDisplayMetrics().setTo(oMetrics);
	}

	/** Splits a '^' record, keeping empty fields: "..^^FALSE^NULL" gives 4 fields. */
	public static String[] getDataFromString(String data) {
		// The -1 limit keeps trailing empty fields: "a^^" gives {"a", "", ""}. Without it, indexes
		// such as 4 could fall off the end.
		return data.split("\\^", -1);
	}

	/** Unicode NFC form of a display string (composes decomposed Hangul); null stays null. */
	public static String normalizeWord(String word) {
		if (word == null) {
			return null;
		}
		// For example, the three jamo for "한", written as separate code points, become the single
		// syllable.
		return Normalizer.normalize(word, Normalizer.Form.NFC);
	}

	/** True if the first character is a Hangul syllable. */
	public static boolean checkHan(String ch) {
		if (ch == null || ch.length() == 0) {
			return false;
		}
		char c = ch.charAt(0);
		// Compares only the first char, so "한a" is true and "a한" is false.
		return c >= HANGUL_FIRST && c <= HANGUL_LAST;
	}

	/** The initial consonant of a Hangul syllable ("한" gives "ㅎ"); other text is returned as is. */
	public static String getChosung(String ch) {
		// '한' is U+D55C: 0xD55C - 0xAC00 = 10588, and 10588 / 588 = 18, which is 'ㅎ'. Null, empty
		// or non-Hangul text comes back unchanged.
		if (!checkHan(ch)) {
			return ch;
		}
		// syllable = 0xAC00 + (initial * 21 + medial) * 28 + final
		return String.valueOf(CHOSUNG[(ch.charAt(0) - HANGUL_FIRST) / (21 * 28)]);
	}

	/** "mm:ss", or "h:mm:ss" from one hour on; a negative time gives "--:--". */
	public static String getTimeString(long ms) {
		if (ms < 0) {
			return "--:--";
		}
		// 3,725,000 ms gives 3725 s, which is 1 hour, 2 minutes and 5 seconds, shown as "1:02:05";
		// 65,000 ms gives "01:05".
		long totalSeconds = ms / 1000;
		long seconds = totalSeconds % 60;
		long minutes = (totalSeconds / 60) % 60;
		long hours = totalSeconds / 3600;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%02d:%02d", minutes, seconds);
	}

	/** The same for a MediaStore DURATION text, which may be "null". */
	public static String getTimeString(String ms) {
		try {
			// Long.parseLong throws NumberFormatException for both null and "null", so both give
			// "--:--".
			return getTimeString(Long.parseLong(ms));
		} catch (NumberFormatException e) {
			return "--:--";
		}
	}

	/** Two-button dialog: the left button is the negative one, the right the positive one. */
	public static void showAlertMsg(Context context, String title, String msg, String leftBtn, String rightBtn, DialogInterface.OnClickListener leftListener, DialogInterface.OnClickListener rightListener) {
		// Only the latest dialog is remembered; one shown earlier and not yet closed can no longer
		// be reached through dismissAlertMsg.
		m_oAlertDialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setNegativeButton(leftBtn, leftListener)
				.setPositiveButton(rightBtn, rightListener)
				.show();
	}

	/** One-button dialog. */
	public static void showAlertMsg(Context context, String title, String msg, String btn, DialogInterface.OnClickListener listener) {
		m_oAlertDialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(btn, listener)
				.show();
	}

	/** Dismisses the dialog showAlertMsg showed last, if it is still up. */
	public static void dismissAlertMsg() {
		if (m_oAlertDialog != null && m_oAlertDialog.isShowing()) {
			m_oAlertDialog.dismiss();
		}
		// Cleared even when the dialog was already closed, so the static field stops holding the
		// dialog and its context.
		m_oAlertDialog = null;
	}

	public static void recursiveRecycle(View root) {
		recursiveRecycle(root, false);
	}

	/**
	 * Drops the drawables of a view tree and empties its groups. With recycleBitmap the bitmaps of
	 * image views are recycled too. A null root is ignored.
	 */
	public static void recursiveRecycle(View root, boolean recycleBitmap) {
		if (root == null) {
			return;
		}
		// Children are visited before removeAllViews below, so the whole tree is stripped before
		// it is detached.
		root.setBackgroundDrawable(null);
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				recursiveRecycle(group.getChildAt(i), recycleBitmap);
			}
			// An AdapterView does not support removeAllViews.
			if (!(root instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
		if (root instanceof ImageView) {
			ImageView oImage = (ImageView) root;
			// The drawable is taken before it is detached, so its bitmap can still be recycled
			// afterwards.
			Drawable oDrawable = oImage.getDrawable();
			oImage.setImageDrawable(null);
			if (recycleBitmap && oDrawable instanceof BitmapDrawable) {
				Bitmap oBitmap = ((BitmapDrawable) oDrawable).getBitmap();
				if (oBitmap != null) {
					oBitmap.recycle();
				}
			}
		}
	}

	/** Detaches the drawables' callbacks in a view tree and empties its groups. */
	public static void unbindDrawables(View root) {
		if (root == null) {
			return;
		}
		if (root.getBackground() != null) {
			// Only backgrounds are unhooked here; image drawables of ImageViews are left as they
			// are.
			root.getBackground().setCallback(null);
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			if (!(root instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
	}

	public static void deleteFile(String path) {
		File oFile = new File(path);
		// A failed delete is only logged; callers get no signal.
		if (!oFile.delete()) {
			wLog("Util", "deleteFile failed: " + path);
		}
	}

	/** Deletes a file, or a folder with everything under it. */
	public static void deleteRecursive(File file) {
		// listFiles is null for a plain file. Children go first because File.delete fails on a
		// folder that is not empty, and that result is ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}

	/** Creates the app's working directory on the SD card if it is missing. */
	public static void initDirectory() {
		File oDir = new File(Environment.getExternalStorageDirectory(), APP_DIR_NAME);
		// exists is checked first because mkdirs returns false for a folder that is already there,
		// which would otherwise be logged as a failure.
		if (!oDir.exists() && !oDir.mkdirs()) {
			wLog("Util", "initDirectory failed: " + oDir);
		}
	}

	/** Unescapes the HTML entities of a response body. */
	public static String HtmlStringToString(String html) {
		// "&amp;" is replaced last, so "&amp;lt;" becomes the literal "&lt;" rather than "<".
		return html.replace("&lt;", "<")
				.replace("&gt;", ">")
				.replace("&quot;", "\"")
				.replace("&#39;", "'")
				.replace("&nbsp;", " ")
				.replace("&amp;", "&");
	}

	/** Trims the request URL and escapes its spaces; null stays null. */
	public static String ProperURL(String url) {
		if (url == null) {
			return null;
		}
		// Only spaces are escaped: " a b " gives "a%20b".
		return url.trim().replace(" ", "%20");
	}
}
