package kr.valnofen.tomplayerfull.framework;

import android.app.Activity;

public class LoadingPopup {
	public LoadingPopup(Activity activity) {}
	public void start() {}
	public void stop() {}
}
