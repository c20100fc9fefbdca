package kr.valnofen.tomplayerfull.ringdroid;

import android.app.Activity;

public class RingdroidEditActivity extends Activity {
}
