/*
 * Robolectric test of the about screen: the version text, and the intents its website and e-mail
 * images start when clicked.
 */
package kr.valnofen.tomplayerfull;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	/** Version text, website in a browser, e-mail through a chooser. */
	@Test
	public void aboutShowsVersionAndLinks() {
		// setup drives the activity through create, start, resume and visible, so the views exist
		// and accept clicks.
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("TOM Player для Android, 1.0", ((TextView) a.findViewById(R.id.about_txt_id)).getText().toString());

		a.findViewById(R.id.about_img_website).performClick();
		// Started activities are recorded in order, and each call takes the oldest one not yet
		// read.
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.vendor.example", web.getDataString());

		a.findViewById(R.id.about_img_email).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("developer@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}
}
