/*
 * Checks the lyrics search screen opened with a URL extra: the web view loads exactly that address
 * and the copy button finishes the screen. The browser button starts a VIEW activity for a result,
 * and a returning result finishes the screen only once the clipboard holds text, even when the
 * result is RESULT_CANCELED.
 */
package kr.valnofen.tomplayerfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The lyrics search page: the copy button closes, the browser round trip closes on copied text. */
@RunWith(RobolectricTestRunner.class)
public class LyricsSearchActivityTest {
	private static final String URL = "http://search.daum.net/search?q=Ann Alpha";

	private LyricsSearchActivity start() {
		// The screen reads its address from the URL extra; the space in the query is passed as
		// given.
		Intent i = new Intent().putExtra("URL", URL);
		return Robolectric.buildActivity(LyricsSearchActivity.class, i).setup().get();
	}

	@Test
	public void copyButtonCloses() {
		LyricsSearchActivity a = start();
		assertEquals(URL, shadowOf((WebView) a.findViewById(R.id.lyrics_search_webview)).getLastLoadedUrl());
		a.findViewById(R.id.lyrics_search_btn_copy).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void browserRoundTrip() {
		LyricsSearchActivity a = start();
		a.findViewById(R.id.lyrics_search_btn_browser).performClick();
		Intent view = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(URL), view.getData());
		// First return with an empty clipboard: the screen stays open.
		shadowOf(a).receiveResult(view, Activity.RESULT_CANCELED, null);
		assertFalse(a.isFinishing());
		((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setText("words");
		// The same cancelled result, now with text on the clipboard, finishes the screen.
		shadowOf(a).receiveResult(view, Activity.RESULT_CANCELED, null);
		assertTrue(a.isFinishing());
	}
}
