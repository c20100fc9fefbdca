package kr.valnofen.tomplayerfull.appwidget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class MediaAppWidgetProvider2 extends AppWidgetProvider {
	private static MediaAppWidgetProvider2 sInstance;

	public static synchronized MediaAppWidgetProvider2 getInstance() {
		if (sInstance == null) {
			sInstance = new MediaAppWidgetProvider2();
		}
		return sInstance;
	}

	public void videoChanged(Context context, String title, String videoId) {}
}
