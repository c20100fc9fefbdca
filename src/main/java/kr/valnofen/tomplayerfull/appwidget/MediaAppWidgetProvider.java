package kr.valnofen.tomplayerfull.appwidget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class MediaAppWidgetProvider extends AppWidgetProvider {
	private static MediaAppWidgetProvider sInstance;

	public static synchronized MediaAppWidgetProvider getInstance() {
		if (sInstance == null) {
			sInstance = new MediaAppWidgetProvider();
		}
		return sInstance;
	}

	public void videoChanged(Context context, String title, String videoId) {}
}
