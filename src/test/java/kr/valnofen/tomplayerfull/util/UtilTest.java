/*
 * Pins the Util helpers the media lists rely on: parsing ^-separated records, turning milliseconds
 * into time text, spotting Hangul syllables and their initial consonants, and the comparators for
 * songs, folder rows and folder songs. Song records put the title in field 2 and the path in field
 * 4.
 */
package kr.valnofen.tomplayerfull.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The rules the lists rest on: record fields, time text, Hangul index letters, sort orders. */
public class UtilTest {
	@Test
	public void recordKeepsEmptyFields() {
		// Empty fields between separators survive as empty strings, and NULL or FALSE stay as
		// plain text.
		assertArrayEquals(new String[] {"..", "", "FALSE", "NULL"}, Util.getDataFromString("..^^FALSE^NULL"));
		// A trailing ^ still opens a field: nine separators give ten fields, the last of them
		// empty.
		assertEquals(10, Util.getDataFromString("NULL^7^t^NULL^/p^a^1^b^2^").length);
	}

	@Test
	public void timeString() {
		// Under an hour the text is mm:ss and from an hour up it is h:mm:ss. Negative or
		// non-numeric input gives --:--.
		assertEquals("01:05", Util.getTimeString(65000L));
		assertEquals("1:02:05", Util.getTimeString(3725000L));
		assertEquals("--:--", Util.getTimeString(-1));
		assertEquals("00:42", Util.getTimeString("42000"));
		assertEquals("--:--", Util.getTimeString("null"));
	}

	@Test
	public void hangulInitial() {
		assertTrue(Util.checkHan("한"));
		assertFalse(Util.checkHan("A"));
		// A lone consonant jamo is not a full syllable, so checkHan rejects it.
		assertFalse(Util.checkHan("ㅎ"));
		assertEquals("ㅎ", Util.getChosung("한"));
		assertEquals("ㄱ", Util.getChosung("가"));
		// The last syllable of the Hangul block and a doubled initial, tested beside the first,
		// check both ends of the mapping.
		assertEquals("ㅎ", Util.getChosung("힣"));
		assertEquals("ㄲ", Util.getChosung("꿈"));
	}

	private static String song(String title, String path) {
		// Builds a ten-field song record with the title in field 2 and the path in field 4.
		return "NULL^1^" + title + "^NULL^" + path + "^al^1^ar^1^1000";
	}

	@Test
	public void songOrderKeepsIndexLettersTogether() {
		List<String> rows = new ArrayList<String>();
		for (String t : new String[] {"나비", "beta", "Alpha", "가을", "apple", "Bravo", "꿈", "감"}) {
			rows.add(song(t, "/x/" + t));
		}
		Collections.sort(rows, Util.musicComparator);
		List<String> titles = new ArrayList<String>();
		for (String r : rows) {
			titles.add(Util.getDataFromString(r)[2]);
		}
		// Latin titles come first, ignoring case, then Hangul, with titles that share an initial
		// consonant kept together.
		assertEquals(Arrays.asList("Alpha", "apple", "beta", "Bravo", "가을", "감", "꿈", "나비"), titles);
	}

	@Test
	public void folderSongsFollowFolderRowOrder() {
		String[] names = {"b.mp3", "A.mp3", "c.mp3", "a.mp3"};
		List<String> files = new ArrayList<String>();
		List<String> songs = new ArrayList<String>();
		for (String n : names) {
			files.add(n + "^/m/" + n + "^TRUE^1^1");
			songs.add(song("title of " + n, "/m/" + n));
		}
		Collections.sort(files, Util.folderComparator);
		Collections.sort(songs, Util.folderMusicComparator);
		for (int i = 0; i < names.length; i++) {
			// Songs sorted by folderMusicComparator follow the order folderComparator gives the
			// matching file rows, so row i of each list names the same file.
			assertEquals(Util.getDataFromString(files.get(i))[1], Util.getDataFromString(songs.get(i))[4]);
		}
		// Upper-case A.mp3 sorts ahead of a.mp3.
		assertEquals("/m/A.mp3", Util.getDataFromString(songs.get(0))[4]);
	}
}
