/*
 * Drives the 4x2 widget through the same flow as the 4x1 provider, adding position and duration
 * text, album art cached by album id and loaded asynchronously, and a one-second refresh that
 * reposts itself while a track plays. The art cache, the service reference and the handler are
 * fields of the getInstance singleton. The service must call notifyChange on that instance for
 * caching and refresh to work, because objects built for onUpdate start with empty fields.
 */
package kr.valnofen.tomplayerfull.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.player.MediaPlaybackService;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.WidgetImageLoader;

/**
 * Home-screen widget 4x2: as the 4x1 (see MediaAppWidgetProvider), plus the album art and the
 * position, refreshed every second while a track plays.
 */
public class MediaAppWidgetProvider2 extends AppWidgetProvider {
	private static final String CLASS_TAG					= "MediaAppWidgetProvider2";

	private static MediaAppWidgetProvider2 sInstance;

	/**
	 * Created on the first art load, which also sets its default image.
	 */
	private WidgetImageLoader m_oImageLoader				= null;
	/** Album id of m_oArt, the art last loaded. */
	private String m_strArtId								= null;
	/**
	 * Set together with m_strArtId in the load callback, so the two always describe the same
	 * album.
	 */
	private Bitmap m_oArt									= null;
	/**
	 * The service from the last performUpdate, used by m_oRefresh; it stays null until the first
	 * update.
	 */
	private MediaPlaybackService m_oService					= null;
	/**
	 * Bound to the main looper, so the refresh runs on the UI thread whichever thread called
	 * performUpdate.
	 */
	private final Handler m_oHandler						= new Handler(Looper.getMainLooper());

	public static synchronized MediaAppWidgetProvider2 getInstance() {
		if (sInstance == null) {
			sInstance = new MediaAppWidgetProvider2();
		}
		return sInstance;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Util.dLog(CLASS_TAG, ">>> [onUpdate] <<<");
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget4x2);
		views.setTextViewText(R.id.title, context.getString(R.string.gadget_title));
		views.setTextViewText(R.id.artist, "");
		MediaAppWidgetProvider.linkButtons(context, views, false, false);
		appWidgetManager.updateAppWidget(appWidgetIds, views);

		// A running service answers with its current state.
		MediaAppWidgetProvider.sendUpdateCommand(context, MediaPlaybackService.CMDAPPWIDGETUPDATE2);
	}

	/**
	 * Called by the playback service on each change: what is a broadcast name of the service or
	 * the command appwidgetupdate2.
	 */
	public void notifyChange(MediaPlaybackService service, String what) {
		if (hasInstances(service) && (MediaPlaybackService.META_CHANGED.equals(what)
				|| MediaPlaybackService.PLAYSTATE_CHANGED.equals(what)
				|| MediaPlaybackService.CMDAPPWIDGETUPDATE2.equals(what))) {
			performUpdate(service);
		}
	}

	private void performUpdate(final MediaPlaybackService service) {
		RemoteViews views = new RemoteViews(service.getPackageName(), R.layout.appwidget4x2);
		MediaAppWidgetProvider.setTrackViews(service, views);
		boolean playing = service.isPlaying();
		views.setImageViewResource(R.id.control_play, playing ? R.drawable.widget_pause : R.drawable.widget_play);
		MediaAppWidgetProvider.linkButtons(service, views, playing, false);

		long pos = service.position();
		long dur = service.duration();
		// A negative position or duration is shown as blank text.
		views.setTextViewText(R.id.widget_postion, pos < 0 ? "" : Util.getTimeString(pos));
		views.setTextViewText(R.id.widget_duration, dur < 0 ? "" : Util.getTimeString(dur));

		// The album id as a String is the cache key, compared with m_strArtId and with the url
		// that the loader's callback returns.
		String strAlbumId = String.valueOf(service.getAlbumId());
		// Cached art is reused; otherwise the default image shows now and the load callback
		// redraws. Example: art for album 7 is cached and the track moves to album 9, so the
		// default shows until the art for "9" arrives, then performUpdate runs again.
		if (strAlbumId.equals(m_strArtId)) {
			views.setImageViewBitmap(R.id.albumart, m_oArt);
		} else {
			views.setImageViewResource(R.id.albumart, R.drawable.default_player_albumart2);
			loadArt(service, strAlbumId);
		}
		pushUpdate(service, views);

		m_oService = service;
		// Any pending refresh is removed before one is reposted, so frequent events and the
		// refresh itself leave at most one run queued.
		m_oHandler.removeCallbacks(m_oRefresh);
		if (playing) {
			// Nothing is queued while paused, so the ticks stop until the next notifyChange.
			m_oHandler.postDelayed(m_oRefresh, 1000);
		}
	}

	private final Runnable m_oRefresh = new Runnable() {
		@Override
		public void run() {
			// The chain ends once playback stops or the last 4x2 widget is removed.
			if (m_oService.isPlaying() && hasInstances(m_oService)) {
				performUpdate(m_oService);
			}
		}
	};

	/** Loads the art off the main thread, then shows it if that album is still current. */
	private void loadArt(final MediaPlaybackService service, String strAlbumId) {
		if (m_oImageLoader == null) {
			m_oImageLoader = new WidgetImageLoader();
			m_oImageLoader.setDefaultImage(service.getResources(), R.drawable.default_player_albumart2);
		}
		m_oImageLoader.getImageDrawableAsync(service, strAlbumId, new WidgetImageLoader.getBitmapCallback() {
			@Override
			public void onBitmapLoaded(Drawable d, String url) {
				// The cache is updated even for an album no longer current, so returning to that
				// album hits the cache.
				m_strArtId = url;
				m_oArt = ((BitmapDrawable) d).getBitmap();
				// Redraws only if that album still plays; a late result for an earlier track is
				// stored but not shown.
				if (url.equals(String.valueOf(service.getAlbumId()))) {
					performUpdate(service);
				}
			}
		});
	}

	/** A video from VideoPlayerActivity's list: its title, and previous/next step the videos. */
	public void videoChanged(Context context, String title, String videoId) {
		Util.dLog(CLASS_TAG, ">>> [videoChanged] " + title + " / " + videoId);
		// Cancels the refresh so that a pending tick does not redraw the track state over the
		// video title.
		m_oHandler.removeCallbacks(m_oRefresh);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget4x2);
		views.setTextViewText(R.id.title, title);
		views.setTextViewText(R.id.artist, "");
		views.setTextViewText(R.id.widget_postion, "");
		views.setTextViewText(R.id.widget_duration, "");
		views.setImageViewResource(R.id.albumart, R.drawable.default_player_albumart2);
		views.setImageViewResource(R.id.control_play, R.drawable.widget_play);
		MediaAppWidgetProvider.linkButtons(context, views, false, true);
		pushUpdate(context, views);
	}

	private boolean hasInstances(Context context) {
		return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, getClass())).length > 0;
	}

	private void pushUpdate(Context context, RemoteViews views) {
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		mgr.updateAppWidget(mgr.getAppWidgetIds(new ComponentName(context, getClass())), views);
	}
}
