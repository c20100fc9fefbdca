package kr.valnofen.tomplayerfull;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void mainStarts() {
		assertNotNull(Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.main_btn_songs));
	}
}
