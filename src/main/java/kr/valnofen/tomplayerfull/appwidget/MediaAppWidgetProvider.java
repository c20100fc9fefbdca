/*
 * Drives the 4x1 widget from two directions. onUpdate draws a placeholder and broadcasts
 * CMDAPPWIDGETUPDATE so that a running service replies; the service then calls notifyChange on the
 * shared instance, which filters the event and rebuilds the views from the service's state.
 * videoChanged draws a video title instead and sends previous/next to the video screen. The static
 * helpers setTrackViews, linkButtons and sendUpdateCommand are also used by the 4x2 provider, and
 * every update replaces the whole RemoteViews for all placed instances of this class.
 */
package kr.valnofen.tomplayerfull.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import kr.valnofen.tomplayerfull.PendingActivity;
import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.player.MediaPlaybackService;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.video.VideoPlayerActivity;

/**
 * Home-screen widget 4x1: title, artist and play/pause, previous, next. The playback service
 * pushes its state through notifyChange; VideoPlayerActivity shows a video through videoChanged.
 */
public class MediaAppWidgetProvider extends AppWidgetProvider {
	private static final String CLASS_TAG					= "MediaAppWidgetProvider";

	/** Service commands the buttons send (MediaPlaybackService.SERVICECMD). */
	public static final String CMDTOGGLEPAUSE				= "togglepause";
	public static final String CMDNEXT						= "next";
	public static final String CMDPREVIOUS					= "previous";

	/**
	 * Created lazily by getInstance; the class has no fields, so any instance draws the same
	 * result.
	 */
	private static MediaAppWidgetProvider sInstance;

	public static synchronized MediaAppWidgetProvider getInstance() {
		if (sInstance == null) {
			sInstance = new MediaAppWidgetProvider();
		}
		return sInstance;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Util.dLog(CLASS_TAG, ">>> [onUpdate] <<<");
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget4x1);
		views.setTextViewText(R.id.title, context.getString(R.string.gadget_title));
		views.setTextViewText(R.id.artist, "");
		// The placeholder assumes nothing plays and no video is shown, so previous/next go to the
		// playback service.
		linkButtons(context, views, false, false);
		// Updates only the ids the system passed in, while pushUpdate covers every placed instance
		// of this class.
		appWidgetManager.updateAppWidget(appWidgetIds, views);

		// A running service answers with its current state.
		sendUpdateCommand(context, MediaPlaybackService.CMDAPPWIDGETUPDATE);
	}

	/**
	 * Called by the playback service on each change: what is a broadcast name of the service or
	 * the command appwidgetupdate.
	 */
	public void notifyChange(MediaPlaybackService service, String what) {
		// hasInstances is checked first so nothing is built when no 4x1 widget is placed; any
		// other event name is ignored.
		if (hasInstances(service) && (MediaPlaybackService.META_CHANGED.equals(what)
				|| MediaPlaybackService.PLAYSTATE_CHANGED.equals(what)
				|| MediaPlaybackService.CMDAPPWIDGETUPDATE.equals(what))) {
			performUpdate(service);
		}
	}

	private void performUpdate(MediaPlaybackService service) {
		RemoteViews views = new RemoteViews(service.getPackageName(), R.layout.appwidget4x1);
		setTrackViews(service, views);
		boolean playing = service.isPlaying();
		// The button shows the pause image while playing and the play image otherwise.
		views.setImageViewResource(R.id.control_play, playing ? R.drawable.widget_pause : R.drawable.widget_play);
		linkButtons(service, views, playing, false);
		pushUpdate(service, views);
	}

	/** A video from VideoPlayerActivity's list: its title, and previous/next step the videos. */
	public void videoChanged(Context context, String title, String videoId) {
		Util.dLog(CLASS_TAG, ">>> [videoChanged] " + title + " / " + videoId);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget4x1);
		views.setTextViewText(R.id.title, title);
		views.setTextViewText(R.id.artist, "");
		// The play image is always shown for a video, and that button still sends togglepause to
		// the playback service.
		views.setImageViewResource(R.id.control_play, R.drawable.widget_play);
		linkButtons(context, views, false, true);
		pushUpdate(context, views);
	}

	/** Title and artist of the current track, or the widget's name while none is known. */
	static void setTrackViews(MediaPlaybackService service, RemoteViews views) {
		String title = service.getTrackName();
		if (title == null) {
			views.setTextViewText(R.id.title, service.getString(R.string.gadget_title));
			views.setTextViewText(R.id.artist, "");
		} else {
			views.setTextViewText(R.id.title, title);
			views.setTextViewText(R.id.artist, service.getArtistName());
		}
	}

	/**
	 * The text opens PendingActivity; play/pause goes to the playback service, and so do
	 * previous/next unless a video is shown.
	 */
	static void linkButtons(Context context, RemoteViews views, boolean playing, boolean video) {
		Intent open = new Intent(context, PendingActivity.class).setAction(Intent.ACTION_MAIN);
		// Title and artist share this one PendingIntent, so both open the same screen.
		PendingIntent piOpen = PendingIntent.getActivity(context, 0, open, 0);
		views.setOnClickPendingIntent(R.id.title, piOpen);
		views.setOnClickPendingIntent(R.id.artist, piOpen);

		// Request codes 1, 2 and 3 keep play/pause, previous and next distinct, because their
		// intents differ only in the CMDNAME extra.
		views.setOnClickPendingIntent(R.id.control_play, commandIntent(context, 1, CMDTOGGLEPAUSE));
		if (video) {
			// The video intents have distinct actions, so request code 0 is enough to keep them
			// apart.
			views.setOnClickPendingIntent(R.id.control_prev, PendingIntent.getBroadcast(context, 0,
					new Intent(VideoPlayerActivity.VIDEO_PREVIOUS_ACTION), 0));
			views.setOnClickPendingIntent(R.id.control_next, PendingIntent.getBroadcast(context, 0,
					new Intent(VideoPlayerActivity.VIDEO_NEXT_ACTION), 0));
		} else {
			views.setOnClickPendingIntent(R.id.control_prev, commandIntent(context, 2, CMDPREVIOUS));
			views.setOnClickPendingIntent(R.id.control_next, commandIntent(context, 3, CMDNEXT));
		}
	}

	/** The request code keeps the commands apart: extras alone do not tell PendingIntents apart. */
	private static PendingIntent commandIntent(Context context, int requestCode, String command) {
		Intent i = new Intent(MediaPlaybackService.SERVICECMD);
		i.putExtra(MediaPlaybackService.CMDNAME, command);
		return PendingIntent.getBroadcast(context, requestCode, i, 0);
	}

	/** Asks the running service (and a video screen) to push the current state again. */
	static void sendUpdateCommand(Context context, String command) {
		Intent i = new Intent(MediaPlaybackService.SERVICECMD);
		i.putExtra(MediaPlaybackService.CMDNAME, command);
		// Only receivers registered at runtime get this broadcast, so it starts nothing; if no
		// service is running, nobody answers and the placeholder stays.
		i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		context.sendBroadcast(i);
	}

	private boolean hasInstances(Context context) {
		// Counts placed widgets of this exact class only; the 4x2 provider counts its own.
		return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, getClass())).length > 0;
	}

	private void pushUpdate(Context context, RemoteViews views) {
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		// Sends the same views to every placed instance of this class.
		mgr.updateAppWidget(mgr.getAppWidgetIds(new ComponentName(context, getClass())), views);
	}
}
