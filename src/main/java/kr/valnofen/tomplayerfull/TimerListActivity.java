/*
 * Lists six sleep-timer durations. A tap looks up the matching minute count by row position,
 * starts a StopTimer with it split into hours and minutes, and closes the screen.
 */
package kr.valnofen.tomplayerfull;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import kr.valnofen.tomplayerfull.timer.StopTimer;
import kr.valnofen.tomplayerfull.util.Util;

/**
 * Sleep-timer picker: a list of durations; the chosen one starts StopTimer and closes the list.
 */
public class TimerListActivity extends Activity {
	private static final String CLASS_TAG					= "TimerListActivity";

	private static final String[] TIMER_NAMES				= { "10 минут", "20 минут", "30 минут", "1 час", "1 час 30 минут", "2 часа" };
	/**
	 * Parallel to TIMER_NAMES by index, because the row position picks from both arrays; the two
	 * must keep the same length and order.
	 */
	private static final int[] TIMER_MINUTES				= { 10, 20, 30, 60, 90, 120 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.timer_list);

		ListView oList = (ListView)findViewById(R.id.timer_list_root_view);
		oList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, TIMER_NAMES));
		oList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For the 90-minute row, nMinutes / 60 gives 1 and nMinutes % 60 gives 30, so
				// timerStart receives 1, 30, 0.
				int nMinutes = TIMER_MINUTES[position];
				// The application context: the timer outlives this screen.
				new StopTimer(getApplicationContext()).timerStart(nMinutes / 60, nMinutes % 60, 0);
				finish();
			}
		});
	}
}
