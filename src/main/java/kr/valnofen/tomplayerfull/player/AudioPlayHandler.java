/*
 * Wraps the playback service's binder for the screens. bindToService starts and binds
 * MediaPlaybackService, and ServiceBinder puts the binder in the static m_oService when the
 * connection arrives and clears it on disconnect. Every transport, queue and track call checks
 * m_oService, forwards to it and swallows RemoteException. So a call made before binding, or after
 * the last unbind, does nothing, and a getter returns its default (false, -1, 0 or null). A bind
 * count shared by all tokens decides when the binder is dropped. The class also keeps equalizer
 * state that outlives the equalizer screen, and builds queues from cursors and MediaStore
 * playlists.
 */
package kr.valnofen.tomplayerfull.player;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.widget.Toast;

import kr.valnofen.tomplayerfull.provider.PlayListDbHelper;
import kr.valnofen.tomplayerfull.util.Util;

/**
 * Process-wide facade over MediaPlaybackService. Every getter returns a safe default while the
 * service is not bound, and no method throws a checked exception.
 */
public class AudioPlayHandler {
	private static final String CLASS_TAG = "AudioPlayHandler";

	/** The binder of the running service; null until the first screen is bound. */
	public static IMediaPlaybackService m_oService = null;
	/**
	 * The single instance, created with the class; the constructor is private, so getInstance is
	 * the only way to reach it.
	 */
	private static AudioPlayHandler m_oInstance = new AudioPlayHandler();
	/**
	 * Successful binds not yet undone; shared by all tokens because m_oService is shared too.
	 */
	private static int m_nBindCount = 0;

	/**
	 * Equalizer flags are only stored here; the service's restoreEqualizer fills them from the
	 * saved settings when the service starts.
	 */
	private boolean m_blEqualizerOn = false;
	private int m_nEqualizerPreset = 0;
	/**
	 * The live effect, held here so it is not released with its screen; setEqualizer swaps it.
	 */
	private Equalizer m_oEqualizer = null;

	/** What bindToService returns and unbindFromService takes back. */
	public static class ServiceToken {
		/**
		 * The context that bound, kept because unbindService must be called on the same context.
		 */
		private Context m_oContext;
		private ServiceBinder m_oBinder;

		ServiceToken(Context context, ServiceBinder binder) {
			m_oContext = context;
			m_oBinder = binder;
		}
	}

	/**
	 * Sits between the system and the caller's own connection: it updates the shared m_oService
	 * first and then forwards, so the caller's callback already sees the new binder.
	 */
	private static class ServiceBinder implements ServiceConnection {
		private ServiceConnection m_oCallback;

		ServiceBinder(ServiceConnection callback) {
			m_oCallback = callback;
		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			// The instanceof test holds for the service's own Binder object, which is what onBind
			// returns in this process; any other binder leaves m_oService null, so every call
			// becomes a no-op.
			m_oService = (service instanceof IMediaPlaybackService) ? (IMediaPlaybackService) service : null;
			if (m_oCallback != null) {
				m_oCallback.onServiceConnected(className, service);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			m_oService = null;
			if (m_oCallback != null) {
				m_oCallback.onServiceDisconnected(className);
			}
		}
	}

	private AudioPlayHandler() {
	}

	public static AudioPlayHandler getInstance() {
		return m_oInstance;
	}

	/**
	 * Starts the service (so it outlives the screen) and binds it. Returns null if it cannot be
	 * bound.
	 */
	public ServiceToken bindToService(Context context, ServiceConnection callback) {
		Util.dLog(CLASS_TAG, ">>> [bindToService] <<<");
		// Started before binding so the service keeps running (it returns START_STICKY) after
		// every screen has unbound.
		context.startService(new Intent(context, MediaPlaybackService.class));
		ServiceBinder binder = new ServiceBinder(callback);
		// BIND_AUTO_CREATE creates the service if needed; the connection, and so m_oService,
		// arrives later through ServiceBinder, so calls made right after this still see the
		// earlier value, null on the first bind.
		if (context.bindService(new Intent(context, MediaPlaybackService.class), binder, Context.BIND_AUTO_CREATE)) {
			// Counted only on success, so a failed bind that returns null leaves the count
			// matching the tokens handed out.
			m_nBindCount++;
			return new ServiceToken(context, binder);
		}
		Util.eLog(CLASS_TAG, "Failed to bind to service");
		return null;
	}

	public void unbindFromService(ServiceToken token) {
		if (token == null) {
			return;
		}
		// The token's own ServiceBinder must be passed, since it is the connection the system
		// knows.
		token.m_oContext.unbindService(token.m_oBinder);
		// The last screen gone: the binder is not ours to use any more.
		if (--m_nBindCount <= 0) {
			// Clamped so extra unbinds cannot push the count below zero. Example: two screens
			// bound gives a count of 2; the first unbind leaves 1 and keeps the binder, the second
			// makes 0 and sets m_oService to null.
			m_nBindCount = 0;
			m_oService = null;
		}
	}

	/**
	 * Like every forwarding call below: with no binder, or on a RemoteException, the default after
	 * the try is returned (here false).
	 */
	public boolean isPlaying() {
		if (m_oService != null) {
			try {
				return m_oService.isPlaying();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public void play() {
		if (m_oService != null) {
			try {
				m_oService.play();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		if (m_oService != null) {
			try {
				m_oService.pause();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void next() {
		if (m_oService != null) {
			try {
				m_oService.next();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void prev() {
		if (m_oService != null) {
			try {
				m_oService.prev();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void seek(long pos) {
		if (m_oService != null) {
			try {
				m_oService.seek(pos);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Milliseconds; -1 when unbound or when the service has no prepared track.
	 */
	public long getPosition() {
		if (m_oService != null) {
			try {
				return m_oService.position();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	public long getDuration() {
		if (m_oService != null) {
			try {
				return m_oService.duration();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * The service hands out a copy, so changing the array does not change the queue; null only
	 * when unbound.
	 */
	public long[] getQueue() {
		if (m_oService != null) {
			try {
				return m_oService.getQueue();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * -1 when unbound or when the queue is empty.
	 */
	public int getQueuePosition() {
		if (m_oService != null) {
			try {
				return m_oService.getQueuePosition();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	public void setQueuePosition(int pos) {
		if (m_oService != null) {
			try {
				m_oService.setQueuePosition(pos);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/** Removes every queue entry with this audio id; returns how many went. */
	public int removeTrack(long id) {
		if (m_oService != null) {
			try {
				return m_oService.removeTrack(id);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/** Removes queue positions first..last; returns how many went. */
	public int removeTracks(int first, int last, boolean notify) {
		if (m_oService != null) {
			try {
				return m_oService.removeTracks(first, last, notify);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	public void moveQueueItem(int from, int to) {
		if (m_oService != null) {
			try {
				m_oService.moveQueueItem(from, to);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Queues the cursor's tracks and plays from position. The ids are read here, before the
	 * caller closes the cursor: audio_id (playlist members), else _id, else MUSIC_KEY (the
	 * most-played list).
	 */
	public void playAll(Context context, Cursor cursor, int position) {
		// The ids are copied into an array before this returns, so the cursor may be closed right
		// after.
		playAll(context, getSongListForCursor(cursor), position);
	}

	public void playAll(Context context, long[] list, int position) {
		// An empty list, a null from the cursor or an unbound service leaves the queue as it is.
		if (list == null || list.length == 0 || m_oService == null) {
			Util.dLog(CLASS_TAG, ">>> [playAll] nothing to play <<<");
			return;
		}
		try {
			// open replaces the whole queue; a position out of range starts from entry 0.
			m_oService.open(list, position);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private long[] getSongListForCursor(Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		// A playlist members cursor also has _id, the member row's own id, so audio_id is looked
		// up first to get the track.
		int nColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
		if (nColumn < 0) {
			nColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
		}
		if (nColumn < 0) {
			nColumn = cursor.getColumnIndex(PlayListDbHelper.CONSTANTS_KEY);
		}
		if (nColumn < 0) {
			return null;
		}
		// One entry per row; an empty cursor gives an empty array, which playAll treats as nothing
		// to play.
		long[] list = new long[cursor.getCount()];
		cursor.moveToFirst();
		for (int i = 0; i < list.length; i++) {
			list[i] = cursor.getLong(nColumn);
			cursor.moveToNext();
		}
		return list;
	}

	/**
	 * Appends the tracks to the MediaStore playlist after its last member and tells the user how
	 * many were added to which playlist.
	 */
	public void addToPlaylist(Context context, long[] ids, long playlistId, String playlistName) {
		if (ids == null) {
			return;
		}
		ContentResolver resolver = context.getContentResolver();
		// The members table of this playlist on the external volume.
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
		int nBase = 0;
		// Only play_order is read, to find where the new tracks go.
		Cursor cursor = resolver.query(uri, new String[] { MediaStore.Audio.Playlists.Members.PLAY_ORDER },
				null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// One past the highest order rather than the row count, so gaps in the order are
				// allowed. Example: orders 0, 1, 4 give nBase 5, and three new ids get 5, 6, 7; an
				// empty playlist starts at 0.
				nBase = Math.max(nBase, cursor.getInt(0) + 1);
			}
			cursor.close();
		}
		ContentValues[] values = new ContentValues[ids.length];
		for (int i = 0; i < ids.length; i++) {
			values[i] = new ContentValues();
			values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, Long.valueOf(ids[i]));
			values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer.valueOf(nBase + i));
		}
		// bulkInsert returns how many rows went in, which may be fewer than ids.length; the
		// message shows that count and the playlist name.
		int nAdded = resolver.bulkInsert(uri, values);
		Toast.makeText(context, String.format("Добавлено песен: %d в плейлист «%s»", nAdded, playlistName),
				Toast.LENGTH_SHORT).show();
	}

	/** Appends the tracks to the end of the play queue. */
	public void addToCurrentPlaylist(Context context, long[] ids) {
		// Unbound or null ids: nothing is queued. If the queue was empty, the service starts
		// playing the first added track.
		if (ids == null || m_oService == null) {
			return;
		}
		try {
			m_oService.enqueue(ids);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		try {
			ContentResolver resolver = context.getContentResolver();
			// null when there is no resolver or the provider throws UnsupportedOperationException;
			// callers must test for null.
			if (resolver == null) {
				return null;
			}
			return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (UnsupportedOperationException e) {
			return null;
		}
	}

	/** -1 while nothing is loaded. */
	public long getAudioId() {
		if (m_oService != null) {
			try {
				return m_oService.getAudioId();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	public long getAlbumId() {
		if (m_oService != null) {
			try {
				return m_oService.getAlbumId();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	public String getArtistId() {
		if (m_oService != null) {
			try {
				return m_oService.getArtistId();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String getTrackName() {
		if (m_oService != null) {
			try {
				return m_oService.getTrackName();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String getArtistName() {
		if (m_oService != null) {
			try {
				return m_oService.getArtistName();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String getAlbumName() {
		if (m_oService != null) {
			try {
				return m_oService.getAlbumName();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/** The loaded track's data source; null while nothing is loaded. */
	public String getPath() {
		if (m_oService != null) {
			try {
				return m_oService.getPath();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/** The loaded track's file on the card (the queue holds MediaStore files only). */
	public String getExternalPath() {
		// Same value as getPath.
		return getPath();
	}

	public int getRepeatMode() {
		if (m_oService != null) {
			try {
				return m_oService.getRepeatMode();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	public void setRepeatMode(int mode) {
		if (m_oService != null) {
			try {
				m_oService.setRepeatMode(mode);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public int getShuffleMode() {
		if (m_oService != null) {
			try {
				return m_oService.getShuffleMode();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	public void setShuffleMode(int mode) {
		if (m_oService != null) {
			try {
				m_oService.setShuffleMode(mode);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public int getAudioSessionId() {
		if (m_oService != null) {
			try {
				return m_oService.getAudioSessionId();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// 0 when unbound, since no session id is known.
		return 0;
	}

	public boolean getEqualizerOn() {
		return m_blEqualizerOn;
	}

	public void setEqualizerOn(boolean on) {
		m_blEqualizerOn = on;
	}

	public int getEqualizerPreset() {
		return m_nEqualizerPreset;
	}

	public void setEqualizerPreset(int preset) {
		m_nEqualizerPreset = preset;
	}

	/**
	 * Keeps the equalizer screen's effect alive after the screen is gone; an older one is
	 * released.
	 */
	public void setEqualizer(Equalizer equalizer) {
		// Releasing the old effect frees its native resources. Passing the same object again keeps
		// it, and passing null releases the old one and keeps none.
		if (m_oEqualizer != null && m_oEqualizer != equalizer) {
			m_oEqualizer.release();
		}
		m_oEqualizer = equalizer;
	}
}
