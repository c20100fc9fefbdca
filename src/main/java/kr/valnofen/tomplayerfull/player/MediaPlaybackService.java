/*
 * Runs the one player behind every screen and widget. Screens reach it through ServiceStub;
 * widgets, the sleep timer and headset events through a broadcast receiver; media buttons through
 * onStartCommand. State lives in the queue m_alPlayList and the index m_nPlayPos, and with shuffle
 * on, in a permutation walked by m_nShufflePos. Every queue edit keeps m_nPlayPos on the same
 * track and rebuilds the permutation. Playing goes through openCurrent (MediaStore row, then
 * reset, setDataSource, prepare) and then start, and completion chains into next or a replay. Each
 * change is sent as a broadcast and also handed straight to both widget providers.
 */
package kr.valnofen.tomplayerfull.player;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Binder;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.Random;

import kr.valnofen.tomplayerfull.SystemConfig;
import kr.valnofen.tomplayerfull.appwidget.MediaAppWidgetProvider;
import kr.valnofen.tomplayerfull.appwidget.MediaAppWidgetProvider2;
import kr.valnofen.tomplayerfull.provider.PlayListDbHelper;
import kr.valnofen.tomplayerfull.provider.PlaylistHanlder;
import kr.valnofen.tomplayerfull.timer.StopTimer;
import kr.valnofen.tomplayerfull.util.Util;

/**
 * Plays the queue of MediaStore audio ids with one MediaPlayer (its audio session stays, so the
 * equalizer keeps working) and tells the screens through broadcasts.
 * Repeat: 0 off, 1 the current track, 2 the whole queue. Shuffle: 0 off, else on (a random
 * order, the current track first).
 */
public class MediaPlaybackService extends Service {
	private static final String CLASS_TAG = "MediaPlaybackService";

	/**
	 * Broadcast actions with no extras. metachanged follows a track change or a failed open,
	 * playstatechanged follows a flip of the playing flag, playbackcomplete follows the end of the
	 * queue, and currentdeleted follows setQueuePosition(-1).
	 */
	public static final String META_CHANGED = "kr.valnofen.tomplayerfull.metachanged";
	public static final String PLAYSTATE_CHANGED = "kr.valnofen.tomplayerfull.playstatechanged";
	public static final String PLAYBACK_COMPLETE = "kr.valnofen.tomplayerfull.playbackcomplete";
	public static final String CURRENT_DELETED = "kr.valnofen.tomplayerfull.currentdeleted";
	/**
	 * Action for commands sent to this service; the command name is in the extra named by CMDNAME.
	 */
	public static final String SERVICECMD = "kr.valnofen.tomplayerfull.musicservicecommand";
	public static final String CMDNAME = "command";
	public static final String CMDAPPWIDGETUPDATE = "appwidgetupdate";
	public static final String CMDAPPWIDGETUPDATE2 = "appwidgetupdate2";

	public static final int REPEAT_NONE = 0;
	public static final int REPEAT_CURRENT = 1;
	public static final int REPEAT_ALL = 2;
	public static final int SHUFFLE_NONE = 0;

	/** MediaStore columns of a track; named as PlaylistHanlder.updateList stores them. */
	private static final String[] TRACK_COLS = new String[] {
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.TITLE_KEY,
			MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.ALBUM_ID,
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ARTIST_ID,
			MediaStore.Audio.Media.DURATION
	};

	private MediaPlayer m_oPlayer = null;
	/** The player holds the current track, prepared. */
	private boolean m_blIsLoaded = false;
	private boolean m_blIsPlaying = false;
	/**
	 * Never null; every change replaces it or edits it in place, and getQueue hands out a copy.
	 */
	private long[] m_alPlayList = new long[0];
	/** Queue index of the current track; -1 only while the queue is empty. */
	private int m_nPlayPos = -1;
	/**
	 * Queue indexes in play order while shuffle is on; rebuilt by makeShuffleOrder, and left stale
	 * while shuffle is off, when nothing reads it.
	 */
	private int[] m_anShuffleOrder = new int[0];
	/**
	 * Index into m_anShuffleOrder of the current track; 0 after each rebuild, since the current
	 * track is put first.
	 */
	private int m_nShufflePos = 0;
	private int m_nRepeatMode = REPEAT_NONE;
	private int m_nShuffleMode = SHUFFLE_NONE;
	/** MediaStore row of the current track, keyed by MUSIC_KEY; null if it is not in MediaStore. */
	private ContentValues m_oTrack = null;
	private final Random m_oRandom = new Random();
	private AudioManager m_oAudioManager = null;
	private PendingIntent m_oMediaButtonIntent = null;
	/**
	 * Set once the media button receiver is registered, so it is registered only once and
	 * unregistered in onDestroy only if it was.
	 */
	private boolean m_blMediaButtonOn = false;
	/**
	 * Created with the service, so every bind gets the same object.
	 */
	private final IBinder m_oBinder = new ServiceStub(this);

	@Override
	public void onCreate() {
		super.onCreate();
		Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
		// Loaded first because restoreEqualizer and the receivers read the settings.
		SystemConfig.init(this);

		m_oPlayer = new MediaPlayer();
		m_oPlayer.setOnCompletionListener(m_oCompletionListener);
		m_oPlayer.setOnErrorListener(m_oErrorListener);
		// Needs the player made above, since the effect is tied to its audio session.
		restoreEqualizer();

		m_oAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Media buttons reach onStartCommand through this intent.
		m_oMediaButtonIntent = PendingIntent.getService(this, 0,
				new Intent(Intent.ACTION_MEDIA_BUTTON, null, this, MediaPlaybackService.class), 0);

		// The receiver below handles all four actions and stays registered until onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction(SERVICECMD);
		filter.addAction(StopTimer.TIMER_ACTION_MUSICSTOP);
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(m_oIntentReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Media button presses arrive as start intents through m_oMediaButtonIntent; any other
		// start, such as the one from bindToService, only keeps the service running.
		if (intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			doMediaButton((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
		}
		// The system recreates the service after killing it and passes a null intent, which the
		// test above allows.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return m_oBinder;
	}

	@Override
	public void onDestroy() {
		Util.dLog(CLASS_TAG, ">>> [onDestroy] <<<");
		unregisterReceiver(m_oIntentReceiver);
		if (m_blMediaButtonOn) {
			m_oAudioManager.unregisterMediaButtonEventReceiver(m_oMediaButtonIntent);
		}
		// Released last; nothing may use m_oPlayer after this.
		m_oPlayer.release();
		m_oPlayer = null;
		super.onDestroy();
	}

	/**
	 * The equalizer as PlayerEqualizerActivity.saveEqualizer left it: on/off and preset go to the
	 * handler, and when it was on, an Equalizer on this player's session gets the saved levels.
	 */
	private void restoreEqualizer() {
		SystemConfig config = SystemConfig.getInstance();
		AudioPlayHandler handler = AudioPlayHandler.getInstance();
		handler.setEqualizerOn(config.IsEqualizerOn());
		// The saved type must be an integer string, else parseInt throws here and onCreate fails.
		handler.setEqualizerPreset(Integer.parseInt(config.getEqualizerType()));
		if (config.IsEqualizerOn()) {
			// Priority 0, on this player's session.
			Equalizer equalizer = new Equalizer(0, m_oPlayer.getAudioSessionId());
			String[] levels = Util.getDataFromString(config.getEqualizerProgress());
			// Band index b follows the order of the saved list; each entry is a level parsed as a
			// short.
			for (short b = 0; b < levels.length; b++) {
				equalizer.setBandLevel(b, Short.parseShort(levels[b]));
			}
			equalizer.setEnabled(true);
			handler.setEqualizer(equalizer);
		}
	}

	// ---------------------------------------------------------------- queue

	/** Replaces the queue and plays from position (0 if it is out of range). */
	public void open(long[] list, int position) {
		Util.dLog(CLASS_TAG, ">>> [open] " + list.length + " @" + position);
		// Cloned, so the caller's array can change later without touching the queue.
		m_alPlayList = list.clone();
		if (m_alPlayList.length == 0) {
			clearQueue();
			return;
		}
		// Example: with 4 ids, position 7 or -1 starts at 0; position 2 plays the third id.
		m_nPlayPos = (position < 0 || position >= m_alPlayList.length) ? 0 : position;
		makeShuffleOrder();
		playCurrent();
	}

	/** Appends to the queue; an empty queue starts playing the first of them. */
	public void enqueue(long[] list) {
		long[] queue = Arrays.copyOf(m_alPlayList, m_alPlayList.length + list.length);
		System.arraycopy(list, 0, queue, m_alPlayList.length, list.length);
		m_alPlayList = queue;
		// A non-negative position means a queue already exists, so the current track goes on and
		// only the shuffle order grows; otherwise this is the first content, and it starts at
		// entry 0.
		if (m_nPlayPos >= 0) {
			makeShuffleOrder();
		} else if (queue.length > 0) {
			m_nPlayPos = 0;
			makeShuffleOrder();
			playCurrent();
		}
	}

	public long[] getQueue() {
		return m_alPlayList.clone();
	}

	public int getQueuePosition() {
		return m_nPlayPos;
	}

	/** Plays queue item pos; -1 stops and releases the current track (the queue stays). */
	public void setQueuePosition(int pos) {
		Util.dLog(CLASS_TAG, ">>> [setQueuePosition] " + pos);
		if (pos < 0) {
			// The queue and m_nPlayPos stay, so play reopens the same entry later.
			m_oPlayer.reset();
			m_blIsLoaded = false;
			setPlaying(false);
			notifyChange(CURRENT_DELETED);
			return;
		}
		// Out of range: nothing changes.
		if (pos >= m_alPlayList.length) {
			return;
		}
		m_nPlayPos = pos;
		makeShuffleOrder();
		playCurrent();
	}

	public int removeTrack(long id) {
		boolean[] remove = new boolean[m_alPlayList.length];
		for (int i = 0; i < remove.length; i++) {
			remove[i] = (m_alPlayList[i] == id);
		}
		return removeItems(remove, false);
	}

	public int removeTracks(int first, int last, boolean notify) {
		boolean[] remove = new boolean[m_alPlayList.length];
		// Clamped to 0 and to the queue end, so out-of-range bounds only mark what exists; a first
		// greater than last marks nothing.
		for (int i = Math.max(first, 0); i <= last && i < remove.length; i++) {
			remove[i] = true;
		}
		return removeItems(remove, notify);
	}

	/**
	 * Drops the marked entries. The current track stays current; if it is dropped, the entry after
	 * it (or the first) becomes current and plays if the removed one was playing. notify sends
	 * metachanged even when the current track stays.
	 */
	private int removeItems(boolean[] remove, boolean notify) {
		int nLen = m_alPlayList.length;
		long[] queue = new long[nLen];
		int n = 0;
		int nNewPos = -1;
		// Read before the loop, since m_nPlayPos changes below.
		boolean blCurrentGone = m_nPlayPos >= 0 && remove[m_nPlayPos];
		// nNewPos counts the kept entries before the current one. That is the current track's new
		// index if it stays, or the index of the next kept entry if it goes. Example: queue
		// a,b,c,d with b current and b, c removed: nNewPos is 1, the new queue is a,d, d becomes
		// current, and the result is 2.
		for (int i = 0; i < nLen; i++) {
			if (i == m_nPlayPos) {
				nNewPos = n;
			}
			if (!remove[i]) {
				queue[n++] = m_alPlayList[i];
			}
		}
		// Nothing marked: no state change and no broadcast.
		if (n == nLen) {
			return 0;
		}
		m_alPlayList = Arrays.copyOf(queue, n);
		if (n == 0) {
			clearQueue();
			return nLen;
		}
		// nNewPos equals n when the current track and everything after it went, so the current
		// track wraps to the first entry.
		m_nPlayPos = (nNewPos >= n) ? 0 : nNewPos;
		makeShuffleOrder();
		// The new current track is played if the old one was playing; otherwise it is only loaded,
		// so its data can be shown.
		if (blCurrentGone) {
			if (m_blIsPlaying) {
				playCurrent();
			} else {
				openCurrent();
				notifyChange(META_CHANGED);
			}
		} else if (notify) {
			notifyChange(META_CHANGED);
		}
		return nLen - n;
	}

	/** Moves one entry; the current track stays current. */
	public void moveQueueItem(int from, int to) {
		int nLen = m_alPlayList.length;
		if (from < 0 || from >= nLen || to < 0 || to >= nLen || from == to) {
			return;
		}
		long id = m_alPlayList[from];
		// Shifts the entries between the two positions by one and moves the current index with
		// them. Example: a,b,c,d with b current (1), moving 0 to 2: b and c move left, the index
		// becomes 0, and a lands at 2, giving b,c,a,d.
		if (from < to) {
			System.arraycopy(m_alPlayList, from + 1, m_alPlayList, from, to - from);
			if (m_nPlayPos > from && m_nPlayPos <= to) {
				m_nPlayPos--;
			}
		} else {
			System.arraycopy(m_alPlayList, to, m_alPlayList, to + 1, from - to);
			if (m_nPlayPos >= to && m_nPlayPos < from) {
				m_nPlayPos++;
			}
		}
		// The moved entry was the current track, so the index follows it to its new place.
		if (m_nPlayPos == from) {
			m_nPlayPos = to;
		}
		m_alPlayList[to] = id;
		makeShuffleOrder();
	}

	private void clearQueue() {
		m_alPlayList = new long[0];
		m_nPlayPos = -1;
		m_anShuffleOrder = new int[0];
		// Reset drops the loaded file, and the broadcast lets screens show that nothing is loaded.
		m_oPlayer.reset();
		m_blIsLoaded = false;
		m_oTrack = null;
		setPlaying(false);
		notifyChange(META_CHANGED);
	}

	/** A new random order of the queue, the current track first. */
	private void makeShuffleOrder() {
		// With shuffle off the old order is left as it is; setShuffleMode rebuilds it when shuffle
		// comes back on.
		if (m_nShuffleMode == SHUFFLE_NONE) {
			return;
		}
		int nLen = m_alPlayList.length;
		m_anShuffleOrder = new int[nLen];
		for (int i = 0; i < nLen; i++) {
			m_anShuffleOrder[i] = i;
		}
		// Fisher-Yates shuffle: each position i swaps with a random j in 0..i, giving every order
		// equal odds.
		for (int i = nLen - 1; i > 0; i--) {
			int j = m_oRandom.nextInt(i + 1);
			int t = m_anShuffleOrder[i];
			m_anShuffleOrder[i] = m_anShuffleOrder[j];
			m_anShuffleOrder[j] = t;
		}
		// Puts the current track first so the walk starts at it. Example: order 2,0,1 with track 1
		// current becomes 1,0,2. With an empty queue m_nPlayPos is -1, nothing matches, and the
		// order stays empty.
		for (int i = 0; i < nLen; i++) {
			if (m_anShuffleOrder[i] == m_nPlayPos) {
				m_anShuffleOrder[i] = m_anShuffleOrder[0];
				m_anShuffleOrder[0] = m_nPlayPos;
				break;
			}
		}
		m_nShufflePos = 0;
	}

	// ---------------------------------------------------------------- transport

	public boolean isPlaying() {
		return m_blIsPlaying;
	}

	/** Resumes; a released track (or one that ended the queue) is opened again. */
	public void play() {
		if (m_nPlayPos < 0) {
			return;
		}
		// After an error, setQueuePosition(-1) or a failed open there is no prepared file, so the
		// track is opened again from its start; otherwise start resumes where pause left it.
		if (!m_blIsLoaded) {
			playCurrent();
			return;
		}
		m_oPlayer.start();
		registerMediaButton();
		setPlaying(true);
	}

	public void pause() {
		if (m_blIsPlaying) {
			m_oPlayer.pause();
			setPlaying(false);
		}
	}

	/** The next track; past the last one only repeat-all goes on, else the queue ends. */
	public void next() {
		int nLen = m_alPlayList.length;
		if (nLen == 0) {
			return;
		}
		// Steps through the queue index, or with shuffle on, through the shuffle order. Example:
		// shuffle order 2,0,1 at step 2: step 3 passes the end, so repeat-all goes back to step 0
		// and queue item 2 plays; the other modes end the queue.
		int nStep = (m_nShuffleMode == SHUFFLE_NONE ? m_nPlayPos : m_nShufflePos) + 1;
		if (nStep >= nLen) {
			if (m_nRepeatMode != REPEAT_ALL) {
				endOfQueue();
				return;
			}
			nStep = 0;
		}
		goTo(nStep);
	}

	/** The previous track; before the first one repeat-all goes to the last, else the first restarts. */
	public void prev() {
		int nLen = m_alPlayList.length;
		if (nLen == 0) {
			return;
		}
		int nStep = (m_nShuffleMode == SHUFFLE_NONE ? m_nPlayPos : m_nShufflePos) - 1;
		if (nStep < 0) {
			// Without repeat-all, step 0 of the play order is opened again.
			nStep = (m_nRepeatMode == REPEAT_ALL) ? nLen - 1 : 0;
		}
		goTo(nStep);
	}

	/** Plays the step-th track of the play order (the queue, or the shuffle order). */
	private void goTo(int nStep) {
		// With shuffle on, nStep indexes m_anShuffleOrder, which next and prev keep within the
		// queue length.
		if (m_nShuffleMode == SHUFFLE_NONE) {
			m_nPlayPos = nStep;
		} else {
			m_nShufflePos = nStep;
			m_nPlayPos = m_anShuffleOrder[nStep];
		}
		playCurrent();
	}

	/** The queue ended: stop at the start of the current track. */
	private void endOfQueue() {
		// m_blIsLoaded stays true, so a later play resumes this track from 0 rather than reopening
		// it.
		if (m_blIsLoaded) {
			m_oPlayer.pause();
			m_oPlayer.seekTo(0);
		}
		setPlaying(false);
		notifyChange(PLAYBACK_COMPLETE);
	}

	public void seek(long pos) {
		if (m_blIsLoaded) {
			// Milliseconds, cast to the int that MediaPlayer.seekTo takes; ignored when nothing is
			// prepared.
			m_oPlayer.seekTo((int) pos);
		}
	}

	public long position() {
		return m_blIsLoaded ? m_oPlayer.getCurrentPosition() : -1;
	}

	public long duration() {
		return m_blIsLoaded ? m_oPlayer.getDuration() : -1;
	}

	public int getRepeatMode() {
		return m_nRepeatMode;
	}

	public void setRepeatMode(int mode) {
		m_nRepeatMode = mode;
	}

	public int getShuffleMode() {
		return m_nShuffleMode;
	}

	public void setShuffleMode(int mode) {
		m_nShuffleMode = mode;
		// Rebuilding here puts the current track first in the new order.
		makeShuffleOrder();
	}

	public int getAudioSessionId() {
		return m_oPlayer.getAudioSessionId();
	}

	// ---------------------------------------------------------------- current track

	/** Opens and starts the current track, records the play and says the track changed. */
	private void playCurrent() {
		// On success the playing flag is set after metachanged, so screens learn of the track
		// before the state. On failure metachanged is still sent so screens drop the old track,
		// and playback stops without moving on.
		if (openCurrent()) {
			m_oPlayer.start();
			registerMediaButton();
			recordPlay();
			notifyChange(META_CHANGED);
			setPlaying(true);
		} else {
			notifyChange(META_CHANGED);
			setPlaying(false);
		}
	}

	/** Reads the current track from MediaStore and prepares the player with its file. */
	private boolean openCurrent() {
		// MediaPlayer accepts setDataSource only from its idle state, which reset gives; the flag
		// is cleared at once, so a failure below leaves it false.
		m_oPlayer.reset();
		m_blIsLoaded = false;
		// m_nPlayPos must index the queue here; every caller sets it first.
		m_oTrack = readTrack(m_alPlayList[m_nPlayPos]);
		if (m_oTrack == null) {
			Util.wLog(CLASS_TAG, "not in MediaStore: " + m_alPlayList[m_nPlayPos]);
			return false;
		}
		try {
			m_oPlayer.setDataSource(m_oTrack.getAsString(MediaStore.Audio.Media.DATA));
			// A synchronous prepare: the file is ready to start when this returns.
			m_oPlayer.prepare();
			m_blIsLoaded = true;
		} catch (Exception e) {
			Util.eLog(CLASS_TAG, "open failed: " + e);
			// Back to idle so the next open can call setDataSource again; m_oTrack keeps the row,
			// so names can still be read.
			m_oPlayer.reset();
		}
		return m_blIsLoaded;
	}

	private ContentValues readTrack(long id) {
		ContentValues track = null;
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLS,
				MediaStore.Audio.Media._ID + "=?", new String[] { String.valueOf(id) }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				track = new ContentValues();
				// Besides the columns, the id goes in as a string under
				// PlayListDbHelper.CONSTANTS_KEY; every value is a string, and getAlbumId later
				// parses the album id back from its string.
				track.put(PlayListDbHelper.CONSTANTS_KEY, String.valueOf(id));
				for (int i = 0; i < TRACK_COLS.length; i++) {
					track.put(TRACK_COLS[i], cursor.getString(i));
				}
			}
			cursor.close();
		}
		return track;
	}

	/** Counts the play for the most-played list. */
	private void recordPlay() {
		try {
			// Passes a copy, so changes updateList makes do not reach m_oTrack; a failure is
			// logged and playback goes on.
			PlaylistHanlder.getInstance().updateList(this, new ContentValues(m_oTrack));
		} catch (Exception e) {
			Util.eLog(CLASS_TAG, "updateList failed: " + e);
		}
	}

	public long getAudioId() {
		// -1 while nothing is prepared, even with a non-empty queue.
		return m_blIsLoaded ? m_alPlayList[m_nPlayPos] : -1;
	}

	public String getPath() {
		// m_oTrack is always set while m_blIsLoaded is true, since openCurrent sets the flag only
		// after reading the row.
		return m_blIsLoaded ? m_oTrack.getAsString(MediaStore.Audio.Media.DATA) : null;
	}

	public String getTrackName() {
		return m_oTrack == null ? null : m_oTrack.getAsString(MediaStore.Audio.Media.TITLE);
	}

	public String getArtistName() {
		return m_oTrack == null ? null : m_oTrack.getAsString(MediaStore.Audio.Media.ARTIST);
	}

	public String getAlbumName() {
		return m_oTrack == null ? null : m_oTrack.getAsString(MediaStore.Audio.Media.ALBUM);
	}

	public String getArtistId() {
		return m_oTrack == null ? null : m_oTrack.getAsString(MediaStore.Audio.Media.ARTIST_ID);
	}

	public long getAlbumId() {
		String strId = (m_oTrack == null) ? null : m_oTrack.getAsString(MediaStore.Audio.Media.ALBUM_ID);
		// -1 when no row is known or the row has no album id.
		return strId == null ? -1 : Long.parseLong(strId);
	}

	// ---------------------------------------------------------------- events

	private void setPlaying(boolean playing) {
		// Broadcasts only on a real change, so repeated pause calls send nothing.
		if (m_blIsPlaying != playing) {
			m_blIsPlaying = playing;
			notifyChange(PLAYSTATE_CHANGED);
		}
	}

	private void notifyChange(String what) {
		// The implicit broadcast reaches the screens' receivers; the widgets are called directly
		// instead of through it.
		sendBroadcast(new Intent(what));
		notifyWidgets(what);
	}

	/**
	 * The one place the home-screen widgets are told of a change: what is one of the broadcasts
	 * above, or the command appwidgetupdate (widget 1) / appwidgetupdate2 (widget 2).
	 */
	private void notifyWidgets(String what) {
		Util.dLog(CLASS_TAG, ">>> [notifyWidgets] " + what);
		MediaAppWidgetProvider.getInstance().notifyChange(this, what);
		MediaAppWidgetProvider2.getInstance().notifyChange(this, what);
	}

	/** With the remote-control option on, the media buttons come to this service. */
	private void registerMediaButton() {
		// Registered on the first playback with remote control on, never at startup.
		if (!m_blMediaButtonOn && SystemConfig.getInstance().IsRemoteControl()) {
			m_oAudioManager.registerMediaButtonEventReceiver(m_oMediaButtonIntent);
			m_blMediaButtonOn = true;
		}
	}

	private void doMediaButton(KeyEvent event) {
		// Only the first key down counts, so a press with its key up acts once and a held key does
		// not repeat. With remote control off, the buttons are ignored.
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0
				|| !SystemConfig.getInstance().IsRemoteControl()) {
			return;
		}
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				if (m_blIsPlaying) {
					pause();
				} else {
					play();
				}
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				play();
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_STOP:
				pause();
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				next();
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				prev();
				break;
		}
	}

	private MediaPlayer.OnCompletionListener m_oCompletionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			// Repeat-one replays through playCurrent, which also counts another play. Otherwise
			// next runs, which ends the queue after the last track unless repeat-all is on.
			if (m_nRepeatMode == REPEAT_CURRENT) {
				playCurrent();
			} else {
				next();
			}
		}
	};

	private MediaPlayer.OnErrorListener m_oErrorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Util.eLog(CLASS_TAG, "MediaPlayer error " + what + "/" + extra);
			// Back to idle and unloaded, so play opens the track again.
			m_oPlayer.reset();
			m_blIsLoaded = false;
			setPlaying(false);
			// true marks the error as handled, so MediaPlayer does not also call the completion
			// listener and skip to the next track.
			return true;
		}
	};

	private BroadcastReceiver m_oIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			SystemConfig config = SystemConfig.getInstance();

			if (SERVICECMD.equals(action)) {
				String cmd = intent.getStringExtra(CMDNAME);
				// Widget refresh requests are passed on by name; notifyWidgets sends no broadcast.
				if (CMDAPPWIDGETUPDATE.equals(cmd) || CMDAPPWIDGETUPDATE2.equals(cmd)) {
					notifyWidgets(cmd);
				} else if (MediaAppWidgetProvider.CMDTOGGLEPAUSE.equals(cmd)) {
					// the widgets' buttons
					if (m_blIsPlaying) {
						pause();
					} else {
						play();
					}
				} else if (MediaAppWidgetProvider.CMDNEXT.equals(cmd)) {
					next();
				} else if (MediaAppWidgetProvider.CMDPREVIOUS.equals(cmd)) {
					prev();
				}
			} else if (StopTimer.TIMER_ACTION_MUSICSTOP.equals(action)) {
				// the sleep timer ran out
				pause();
			} else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
				if (config.IsEjectControl()) {
					pause();
				}
			} else if (Intent.ACTION_HEADSET_PLUG.equals(action) && !isInitialStickyBroadcast()) {
				if (intent.getIntExtra("state", 0) == 0) {
					if (config.IsEjectControl()) {
						pause();
					}
				} else if (config.IsInjectControl() && !m_blIsPlaying) {
					play();
				}
			}
		}
	};

	/** The binder: same process, so a plain Binder that calls the service. */
	private static class ServiceStub extends Binder implements IMediaPlaybackService {
		/**
		 * The service itself; the stub holds it for its lifetime and only forwards calls.
		 */
		private final MediaPlaybackService m_oService;

		ServiceStub(MediaPlaybackService service) {
			m_oService = service;
		}

		public boolean isPlaying() { return m_oService.isPlaying(); }
		public long getAudioId() { return m_oService.getAudioId(); }
		public void setQueuePosition(int pos) { m_oService.setQueuePosition(pos); }
		public int getQueuePosition() { return m_oService.getQueuePosition(); }
		public long[] getQueue() { return m_oService.getQueue(); }
		public void open(long[] list, int position) { m_oService.open(list, position); }
		public void enqueue(long[] list) { m_oService.enqueue(list); }
		public int removeTrack(long id) { return m_oService.removeTrack(id); }
		public int removeTracks(int first, int last, boolean notify) { return m_oService.removeTracks(first, last, notify); }
		public void moveQueueItem(int from, int to) { m_oService.moveQueueItem(from, to); }
		public void play() { m_oService.play(); }
		public void pause() { m_oService.pause(); }
		public void next() { m_oService.next(); }
		public void prev() { m_oService.prev(); }
		public void seek(long pos) { m_oService.seek(pos); }
		public long position() { return m_oService.position(); }
		public long duration() { return m_oService.duration(); }
		public long getAlbumId() { return m_oService.getAlbumId(); }
		public String getArtistId() { return m_oService.getArtistId(); }
		public String getTrackName() { return m_oService.getTrackName(); }
		public String getArtistName() { return m_oService.getArtistName(); }
		public String getAlbumName() { return m_oService.getAlbumName(); }
		public String getPath() { return m_oService.getPath(); }
		public int getRepeatMode() { return m_oService.getRepeatMode(); }
		public void setRepeatMode(int mode) { m_oService.setRepeatMode(mode); }
		public int getShuffleMode() { return m_oService.getShuffleMode(); }
		public void setShuffleMode(int mode) { m_oService.setShuffleMode(mode); }
		public int getAudioSessionId() { return m_oService.getAudioSessionId(); }
	}
}
