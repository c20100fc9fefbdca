/*
 * Shows the music menu screen with counts of songs, artists, albums and playlists, and opens a
 * list screen for each button. A short-lived AsyncMusicCounter thread issues four asynchronous
 * MediaStore queries through one QueryHandler. Each finished query is reduced to its row count and
 * posted to m_oHandler, which writes it into the matching TextView. When the media scanner reports
 * it has finished, a new counter thread is started so the numbers are refreshed. The scan receiver
 * is registered in onResume and removed in onPause.
 */
package kr.valnofen.tomplayerfull.music;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.framework.BaseActivity;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.UtilIntentHandler;

/**
 * 음악 메인 액티비티
 *
 */
public class MusicMainActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener {

	/**
	 * Tag passed to every Util.dLog call in this class.
	 */
	private final static String CLASS_TAG = "MusicMainActivity";

	/**
	 * Non-null from onCreate until onDestroy; the scan receiver recounts only while it is set.
	 */
	private AsyncMusicCounter m_oAsyncMusicCounter = null;

	private RelativeLayout m_oBtnSongs = null;
	private RelativeLayout m_oBtnArtists = null;
	private RelativeLayout m_oBtnAlbums = null;
	private RelativeLayout m_oBtnPlayLists = null;
	private LinearLayout m_oBtnFolders = null;

	private TextView m_oTvMusicCnt = null;
	private TextView m_oTvArtistCnt = null;
	private TextView m_oTvAlbumCnt = null;
	private TextView m_oTvPlaylistCnt = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.music_main);

		// Must run before the counter starts, so the count TextViews exist when the first results
		// reach m_oHandler.
		initResource();

		// Built on the calling UI thread, so its QueryHandler is tied to that thread's Looper.
		m_oAsyncMusicCounter = new AsyncMusicCounter();
		m_oAsyncMusicCounter.start();
	}

	@Override
	protected void onResume() {
		Util.dLog(CLASS_TAG, ">>> [onResume] <<<");
		super.onResume();
		initResource();

		// 스캔상태를 메인액티비티에 반영하기 위해
		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Scanner and unmount intents carry a file: URI as data, and a filter with no data scheme
		// would not match intents that carry data.
		f.addDataScheme("file");

		// Registered on every resume and paired with the unregister in onPause, so it only listens
		// while the screen is in the foreground.
		registerReceiver(mScanListener, f);

	}

	@Override
	protected void onPause() {
		Util.dLog(CLASS_TAG, ">>> [onPause] <<<");
		super.onPause();
		try {
			// unregisterReceiver throws if the receiver is not registered; the catch keeps onPause
			// from failing in that case.
			unregisterReceiver(mScanListener);
		} catch (Exception oError) {
			oError.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		Util.dLog(CLASS_TAG, ">>> [onDestroy] <<<");
		super.onDestroy();
		Util.dismissAlertMsg();

		Util.recursiveRecycle(findViewById(R.id.music_main_root), false);
		Util.unbindDrawables(findViewById(R.id.music_main_root));

		clearResource();

		m_oAsyncMusicCounter = null;
	}

	// 각종 버튼 클릭 처리

	public void onClick(View v) {
		// Each button id opens its own list activity with no extra data; any other id does
		// nothing.
		switch (v.getId()) {
		case R.id.btn_music_main_songs:

			UtilIntentHandler.nextActivity(this, MusicSongActivity.class, null);

			break;
		case R.id.btn_music_main_artists:
			UtilIntentHandler
					.nextActivity(this, MusicArtistsActivity.class, null);
			break;
		case R.id.btn_music_main_albums:
			UtilIntentHandler.nextActivity(this, MusicAlbumsActivity.class,
					null);
			break;
		case R.id.btn_music_main_playlists:
			UtilIntentHandler.nextActivity(this, MusicPlaylistsActivity.class,
					null);
			break;
		case R.id.btn_music_main_flolders:
			UtilIntentHandler.nextActivity(this,
					MusicFoldersBaseActivity.class, null);
			break;
		}
	}

	// 모든 버튼의 터치이벤트 처리
	
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN: // item pressed
			v.setBackgroundColor(Color.rgb(109, 208, 247));
			break;
		case MotionEvent.ACTION_CANCEL: // pressed cancel
		case MotionEvent.ACTION_UP: // released
			v.setBackgroundColor(Color.WHITE);
			break;
		}
		// Returning false leaves the event unconsumed, so the click listener still runs; this
		// method only changes the pressed colour.
		return false;
	}

	private void initResource() {
		Util.dLog(CLASS_TAG, ">>> [initResource] ");

		// The null check makes the lookups and listener setup happen once, although this method is
		// called from both onCreate and onResume; clearResource resets the check.
		if (m_oBtnSongs == null) {
			Util.dLog(CLASS_TAG, ">>> [initResource]  setData");

			m_oBtnSongs = (RelativeLayout) findViewById(R.id.btn_music_main_songs);
			m_oBtnSongs.setOnClickListener(this);
			m_oBtnSongs.setOnTouchListener(this);

			m_oBtnArtists = (RelativeLayout) findViewById(R.id.btn_music_main_artists);
			m_oBtnArtists.setOnClickListener(this);
			m_oBtnArtists.setOnTouchListener(this);

			m_oBtnAlbums = (RelativeLayout) findViewById(R.id.btn_music_main_albums);
			m_oBtnAlbums.setOnClickListener(this);
			m_oBtnAlbums.setOnTouchListener(this);

			m_oBtnPlayLists = (RelativeLayout) findViewById(R.id.btn_music_main_playlists);
			m_oBtnPlayLists.setOnClickListener(this);
			m_oBtnPlayLists.setOnTouchListener(this);

			m_oBtnFolders = (LinearLayout) findViewById(R.id.btn_music_main_flolders);
			m_oBtnFolders.setOnClickListener(this);
			m_oBtnFolders.setOnTouchListener(this);

			m_oTvMusicCnt = (TextView) findViewById(R.id.music_main_songs_text);
			m_oTvArtistCnt = (TextView) findViewById(R.id.music_main_artists_text);
			m_oTvAlbumCnt = (TextView) findViewById(R.id.music_main_albums_text);
			m_oTvPlaylistCnt = (TextView) findViewById(R.id.music_main_playlists_text);
		}
	}

	/**
	 * Only the buttons are cleared; the count TextViews keep their references.
	 */
	private void clearResource() {
		m_oBtnSongs = null;
		m_oBtnArtists = null;
		m_oBtnAlbums = null;
		m_oBtnPlayLists = null;
		m_oBtnFolders = null;
	}

	/**
	 * 각 버튼의 곡 개수 표시
	 *
	 */
	@SuppressWarnings("deprecation")
	private class AsyncMusicCounter extends Thread {

		/**
		 * Shared by all four queries; each query's token tells its results apart.
		 */
		QueryHandler m_oQueryHandler = null;

		/**
		 * Created here rather than in run() because AsyncQueryHandler needs a Looper on the
		 * creating thread, and its results come back on that thread; the worker thread has no
		 * Looper.
		 */
		public AsyncMusicCounter() {
			m_oQueryHandler = new QueryHandler(getApplicationContext()
					.getContentResolver());
		}

		@Override
		public void run() {
			// Each call only queues a query and returns, so run() ends quickly; the counts arrive
			// later through onQueryComplete in whatever order the queries finish.
			getSongCursor(m_oQueryHandler);
			getArtistCursor(m_oQueryHandler);
			getAlbumCursor(m_oQueryHandler);
			getPlaylistCursor(m_oQueryHandler);
		}

		/**
		 * Make an asynchronous query to the MediaStore for songs
		 * 
		 * @return always null; the result is delivered to QueryHandler
		 */
		private Cursor getSongCursor(AsyncQueryHandler async) {
			StringBuilder where = new StringBuilder();
			where.append(MediaStore.Audio.Media.TITLE + " != ''");
			String[] mCols = new String[] { MediaStore.Audio.Media._ID };

			String whereclause = where.toString();

			String[] keywords = null;

			if (async != null) {
				// Only _ID is projected because only the number of rows is used; the sort order
				// does not change the count.
				async.startQuery(SONG_QUERY, null,
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCols,
						whereclause, keywords,
						MediaStore.Audio.Media.TITLE);
			}
			return null;
		}

		/**
		 * Make an asynchronous query to the MediaStore for artists
		 * 
		 * @return always null; the result is delivered to QueryHandler
		 */
		private Cursor getArtistCursor(AsyncQueryHandler async) {
			StringBuilder where = new StringBuilder();
			where.append(MediaStore.Audio.Artists.ARTIST + " != ''");

			String[] keywords = null;
			String whereclause = where.toString();
			String[] mCols = new String[] { MediaStore.Audio.Artists._ID };

			if (async != null) {
				// Artists with an empty name are excluded by the where clause, so they do not add
				// to the count.
				async.startQuery(ARTIST_QUERY, null,
						MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, mCols,
						whereclause, keywords,
						MediaStore.Audio.Artists.ARTIST_KEY);
			}
			return null;
		}

		/**
		 * Make an asynchronous query to the MediaStore for albums
		 * 
		 * @return always null; the result is delivered to QueryHandler
		 */
		@SuppressWarnings("deprecation")
		private Cursor getAlbumCursor(AsyncQueryHandler async) {
			StringBuilder where = new StringBuilder();
			where.append(MediaStore.Audio.Albums.ALBUM + " != ''");

			String[] keywords = null;
			String whereclause = where.toString();
			String[] cols = new String[] { MediaStore.Audio.Albums._ID };

			if (async != null) {
				// Albums with an empty title are left out of the count in the same way.
				async.startQuery(ALBUM_QUERY, null,
						MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, cols,
						whereclause, keywords,
						MediaStore.Audio.Albums.ALBUM_KEY);
			}
			return null;
		}

		/**
		 * Make an asynchronous query to the MediaStore for playlists
		 * 
		 * @return always null; the result is delivered to QueryHandler
		 */
		private Cursor getPlaylistCursor(AsyncQueryHandler async) {
			String[] mCols = new String[] { MediaStore.Audio.Playlists._ID };
			StringBuilder where = new StringBuilder();
			where.append(MediaStore.Audio.Playlists.NAME + " != ''");
			String[] keywords = null;
			String whereclause = where.toString();
			if (async != null) {
				// Playlists with an empty name are left out of the count in the same way.
				async.startQuery(PLAYLIST_QUERY, null,
						MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, mCols,
						whereclause, keywords,
						MediaStore.Audio.Playlists.NAME);
			}
			return null;
		}

		class QueryHandler extends AsyncQueryHandler {
			QueryHandler(ContentResolver res) {
				super(res);
			}

			@Override
			protected void onQueryComplete(int token, Object cookie,
					Cursor cursor) {
				// A null cursor sends no message, so that TextView keeps its previous text.
				if (cursor != null) {
					int cnt = cursor.getCount();
					// The cursor is closed as soon as its count is read; nothing else uses it.
					cursor.close();

					Message msg = new Message();
					msg.arg1 = cnt;
					// The query token becomes the message type, so m_oHandler can pick the
					// TextView; the count travels in arg1.
					msg.what = token;

					m_oHandler.sendMessage(msg);

				}
			}
		}
	}

	// 스캔완료를 처리하기 위한 핸들러
	@SuppressWarnings("deprecation")
	private BroadcastReceiver mScanListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Scanner-started and unmount broadcasts are received but ignored; only a finished
			// scan triggers a recount.
			if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {

				// Recounts only between onCreate and onDestroy.
				if (m_oAsyncMusicCounter != null) {
					try {
						// a Thread can only be started once, so recount with a new one
						m_oAsyncMusicCounter = new AsyncMusicCounter();
						m_oAsyncMusicCounter.start();
					} catch (Exception oError) {
						oError.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Created when the activity is constructed, so messages are handled on the UI thread and may
	 * update views directly.
	 */
	private final Handler m_oHandler = new Handler() {
		public void handleMessage(Message msg) {

			// A message with an unknown token is ignored.
			switch (msg.what) {

			// 곡수 표시
			case SONG_QUERY:
				m_oTvMusicCnt.setText(String.valueOf(msg.arg1));
				break;

			// 아티스트수 표시

			case ARTIST_QUERY:
				m_oTvArtistCnt.setText(String.valueOf(msg.arg1));
				break;

			// 앨범수 표시
			case ALBUM_QUERY:
				m_oTvAlbumCnt.setText(String.valueOf(msg.arg1));
				break;

			// 플레이리스트수 표시
			case PLAYLIST_QUERY:
				m_oTvPlaylistCnt.setText(String.valueOf(msg.arg1));
				break;

			}

		}
	};

	/**
	 * These values are both the startQuery tokens and the message types, so they must stay
	 * distinct.
	 */
	private static final int SONG_QUERY = 0;
	private static final int ARTIST_QUERY = 1;
	private static final int ALBUM_QUERY = 2;

	private static final int PLAYLIST_QUERY = 3;
}
