package kr.valnofen.tomplayerfull;

import android.app.Activity;

public class TimerListActivity extends Activity {
}
