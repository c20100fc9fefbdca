/*
 * Shows the artist list in a MusicListView under a mini player bar that follows the shared
 * AudioPlayHandler service, with a letter side index for jumping through the list. onCreate builds
 * the views, binds the service and asks the list for artists, and the list answers through
 * onLoadingFinished, which builds the index entries and the letter labels. onResume and onPause
 * pair up the player-status receiver and a 500 ms refresh loop. Messages on m_oHandler show and
 * hide the side index and its letter popup, and rebuild the index. Deleting an artist triggers a
 * media scan of its folder, and the scanner-finished broadcast reloads the list.
 */
package kr.valnofen.tomplayerfull.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import kr.valnofen.tomplayerfull.ContextMenuItems;
import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.framework.BaseActivity;
import kr.valnofen.tomplayerfull.lists.MusicListView;
import kr.valnofen.tomplayerfull.player.AudioPlayHandler;
import kr.valnofen.tomplayerfull.player.AudioPlayerActivity;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.UtilContextMenuHandler;
import kr.valnofen.tomplayerfull.util.UtilFileHandler;
import kr.valnofen.tomplayerfull.util.UtilIntentHandler;

public class MusicArtistsActivity extends BaseActivity implements View.OnClickListener, MusicListView.OnResponseListener{
	private static final String CLASS_TAG = "MusicArtistsActivity";

	private ImageView m_oBtnHome = null;

	private FrameLayout m_oRemotePlayerLayout = null;

	private ImageView m_oBtnRemotePlayerPlayAndPause = null;
	private TextView m_oTvRemoteSongTitle = null;
	private TextView m_oTvRemoteArtist = null;
	private TextView m_oTvRemoteTime = null;

	private MusicListView m_oSongList = null;
	private LinearLayout m_oLayoutListView = null;

	private AudioPlayHandler m_oAudioPlayHandler = null;
	private AudioPlayHandler.ServiceToken m_oServiceToken = null;

	/**
	 * Runs m_oProgressbarUpdaterHandler on the main thread; the loop lives between registerHanlder
	 * and unRegisterHanlder.
	 */
	private Handler m_oTimerHandler = null;

	/**
	 * Created on the first delete and connected for each delete that returns a path;
	 * m_strPathtoScan holds that path until the scanner connects.
	 */
	private MediaScannerConnection m_oMediaScanner = null;
	private String m_strPathtoScan = null;

	/**
	 * Set by setIndexerOn and setIndexerOff; scrolling brings the side index back only while it is
	 * true.
	 */
	private boolean m_bIndexerOn = false;
	private GestureDetector m_oGestureDetector;
	/**
	 * Message codes for m_oHandler: show the side index, hide it, hide the letter popup, and
	 * rebuild the index from the list's current data.
	 */
	public final static int ACTIVE_INDEXER = 0;
	public final static int FIRE_INDEXER = 1;
	public final static int FIRE_INDEX_TEXT = 2;
	public final static int REDRAW_INDEXER = 3;
	private Handler m_oHandler;
	private LinearLayout m_oIndexTextLayout;

	/**
	 * Entries of {letter, first position, last position}, one per run of the same leading letter,
	 * from createIndex; null until the first load, and every handler case is skipped while it is
	 * null.
	 */
	private ArrayList<Object[]> m_oIndexList = null;
	/**
	 * Last touch in the index strip; Y is measured from the bottom of the header.
	 */
	private static float m_nSideIndexX;
	private static float m_nSideIndexY;
	/**
	 * Entry count of m_oIndexList and the strip height, both read in onLoadingFinished and used to
	 * map a touch Y to an entry.
	 */
	private int m_nIndexListSize;
	private int m_nSideIndexHeight;

	private int m_nSelectedIndex;
	/**
	 * Entries per shown label, e.g. 2 when 30 entries share 15 labels; taps snap to multiples of
	 * it.
	 */
	private double m_nDelta;
	
	LinearLayout m_oSideIndex ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
		super.onCreate(savedInstanceState);
		setCurrentClassName(CLASS_TAG);
		setContentView(R.layout.music_artisits);
		// Without an SD card nothing else is set up, so the gesture detector, handler and scan
		// receiver stay null or unregistered; later code checks for that.
		if (!UtilFileHandler.checkSdCard()) {
			Toast.makeText(this, R.string.MSG_NO_SDCARD,
					Toast.LENGTH_LONG).show();
		} else {
			startProgressDialog();
			initResource();
			initIndexerResource();
			if (m_oSongList == null) {
				m_oSongList = new MusicListView(this);
			} else {
				m_oSongList.removeAllViews();
			}

			// Results come back to onLoadingFinished through the callback set below.
			m_oSongList.requestArtistsList();
			// The letter side index takes the place of built-in fast scrolling.
			m_oSongList.setFastScrollEnabled(false);
			m_oSongList.setCallbackListner(this);

			m_oLayoutListView.addView(m_oSongList);
			IntentFilter filterScan = new IntentFilter();
			filterScan.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
			filterScan.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			filterScan.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			// These media actions carry file: URIs, and a filter with no data scheme would not
			// match intents that carry data.
			filterScan.addDataScheme("file");
			registerReceiver(mScanListener, filterScan);
		}
	}
	
	@Override
	protected void onResume(){
		Util.dLog(CLASS_TAG, ">>> [onResume] <<<");
		super.onResume();
		// Acts only while m_oLayoutListView is still null, so after a normal onCreate it does
		// nothing; after the no-SD-card path it does the setup here.
		initResource();
		registerHanlder();
		refreshButtonImages();
	}
	
	@Override
	protected void onPause(){
		Util.dLog(CLASS_TAG, ">>> [onPause] <<<");
		super.onPause();
		// Stops the receiver and refresh loop started in onResume, so they do not run while the
		// screen is in the background.
		unRegisterHanlder();
	}
	
	@Override
	protected void onDestroy(){
		Util.dLog(CLASS_TAG, ">>> [onDestroy] <<<");
		super.onDestroy();
		Util.dismissAlertMsg();
		if(m_oSongList!=null){
			m_oSongList.recycle();
		}
		Util.recursiveRecycle(findViewById(R.id.music_artists_root),false);
		Util.unbindDrawables(findViewById(R.id.music_artists_root));
		clearResource();
		clearIndexerResource();
		// mScanListener is registered only when onCreate found an SD card, so unregistering may
		// throw and is caught.
		try{
			unregisterReceiver(mScanListener);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_music_artists_home: {
			UtilIntentHandler.nextHomeActivity(this, null);
		}
			break;
		case R.id.music_artists_remote_layout: {
			UtilIntentHandler.nextReorderActivity(this, AudioPlayerActivity.class,
					null);
		}
			break;
		case R.id.btn_music_artists_play_pause: {
			doPlayAndPause();
		}
			break;
		}
	}
	
	private void initResource() {
		Util.dLog(CLASS_TAG, ">>> [initResource] ");
		// The guard makes the lookups, listeners and service binding happen once per activity
		// instance, however often onResume calls this.
		if (m_oLayoutListView == null) {
			m_oLayoutListView = (LinearLayout) findViewById(R.id.music_artists_listview);

			m_oBtnHome = (ImageView) findViewById(R.id.btn_music_artists_home);
			m_oBtnHome.setOnClickListener(this);

			m_oTimerHandler = new Handler();

			m_oRemotePlayerLayout = (FrameLayout) findViewById(R.id.music_artists_remote_layout);
			m_oRemotePlayerLayout.setOnClickListener(this);

			m_oBtnRemotePlayerPlayAndPause = (ImageView) findViewById(R.id.btn_music_artists_play_pause);
			m_oBtnRemotePlayerPlayAndPause.setOnClickListener(this);
			m_oTvRemoteSongTitle = (TextView) findViewById(R.id.txt_music_artists_songtilte);
			m_oTvRemoteArtist = (TextView) findViewById(R.id.txt_music_artists_artist);
			m_oTvRemoteTime = (TextView) findViewById(R.id.txt_music_artists_remote_time);

			// The token from bindToService is handed back in clearResource to unbind.
			m_oAudioPlayHandler = AudioPlayHandler.getInstance();
			m_oServiceToken = m_oAudioPlayHandler.bindToService(this, null);
		}
	}

	private void clearResource() {
		m_oLayoutListView = null;

		m_oBtnHome = null;

		m_oRemotePlayerLayout = null;

		m_oBtnRemotePlayerPlayAndPause = null;
		m_oTvRemoteSongTitle = null;
		m_oTvRemoteArtist = null;
		m_oTvRemoteTime = null;

		m_oAudioPlayHandler.unbindFromService(m_oServiceToken);

		m_oServiceToken = null;
		m_oAudioPlayHandler = null;
		// A scan still running when the screen closes is let go here.
		if (m_oMediaScanner != null)
			m_oMediaScanner.disconnect();
		m_oMediaScanner = null;
	}

	private void refreshNow() {
		try {
			// Failures from the service are printed and the bar keeps its last text.
			long pos = m_oAudioPlayHandler.getPosition();
			String strTime = String.format("%s / %s", Util
					.getTimeString((int) pos), Util.getTimeString((int) m_oAudioPlayHandler.getDuration()));
			// While the list is being touched the time text is left alone.
			if (!m_oSongList.isClicking())
				m_oTvRemoteTime.setText(strTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void registerHanlder() {
		Util.dLog(CLASS_TAG, ">>> [registerHanlder] <<<");
		// Register the broadcast receiver for player status information.
		IntentFilter f = new IntentFilter();
		f.addAction("kr.valnofen.tomplayerfull.playstatechanged");
		f.addAction("kr.valnofen.tomplayerfull.metachanged");
		f.addAction("kr.valnofen.tomplayerfull.playbackcomplete");
		f.addAction("kr.valnofen.tomplayerfull.currentdeleted");
		registerReceiver(m_oPlayerStatusListener, new IntentFilter(f));
		// Register the timer handler.
		m_oTimerHandler.post(m_oProgressbarUpdaterHandler);
	}

	private void unRegisterHanlder() {
		Util.dLog(CLASS_TAG, ">>> [unRegisterHanlder] <<<");
		// Unregister the broadcast receiver for player status information.
		unregisterReceiver(m_oPlayerStatusListener);
		// Unregister the timer handler.
		m_oTimerHandler.removeCallbacks(m_oProgressbarUpdaterHandler);
	}

	private BroadcastReceiver m_oPlayerStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only a track change and deletion of the current track redraw the bar;
			// playback-complete and play-state broadcasts are received but do nothing here.
			if (action.equals("kr.valnofen.tomplayerfull.metachanged")) {
				refreshButtonImages();
			} else if (action.equals("kr.valnofen.tomplayerfull.playbackcomplete")) {
			} else if (action.equals("kr.valnofen.tomplayerfull.playstatechanged")) {
			} else if (action.equals("kr.valnofen.tomplayerfull.currentdeleted")) {
				refreshButtonImages();
			}
		}
	};

	Runnable m_oProgressbarUpdaterHandler = new Runnable() {
		public void run() {
			refreshNow();
			m_oTimerHandler.postDelayed(m_oProgressbarUpdaterHandler, 500);
		}
	};

	private void refreshButtonImages() {
		Util.dLog(CLASS_TAG, ">>> [refreshButtonImages] <<<");
		try {
			// The bar is shown only while the queue holds at least one track; otherwise it is
			// hidden and the button reset to play.
			if (m_oAudioPlayHandler != null && m_oAudioPlayHandler.getQueue() != null && m_oAudioPlayHandler.getQueue().length != 0) {
				m_oRemotePlayerLayout.setVisibility(View.VISIBLE);
				if (m_oAudioPlayHandler.isPlaying()) {
					m_oBtnRemotePlayerPlayAndPause.setBackgroundResource(R.xml.btn_main_player_pause);
				} else {
					m_oBtnRemotePlayerPlayAndPause.setBackgroundResource(R.xml.btn_main_player_play);
				}
				m_oTvRemoteSongTitle.setText(m_oAudioPlayHandler
						.getTrackName());
				m_oTvRemoteArtist
						.setText(m_oAudioPlayHandler.getArtistName());
			} else {
				m_oRemotePlayerLayout.setVisibility(View.GONE);
				m_oBtnRemotePlayerPlayAndPause.setBackgroundResource(R.xml.btn_main_player_play);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Whatever happened, REDRAW_INDEXER follows 200 ms later so the side index is rebuilt
			// from its height after the bar was shown or hidden; m_oHandler is null without an SD
			// card or after onDestroy.
			if (m_oHandler != null)
				m_oHandler.sendEmptyMessageDelayed(REDRAW_INDEXER, 200);
		}
	}

	private void doPlayAndPause() {
		Util.dLog(CLASS_TAG, ">>> [doPlayAndPause] <<<");
		try {
			// The button image is switched here directly; the status receiver only redraws it on
			// metachanged or currentdeleted.
			if (m_oAudioPlayHandler.isPlaying()) {
				m_oAudioPlayHandler.pause();
				m_oBtnRemotePlayerPlayAndPause.setBackgroundResource(R.xml.btn_main_player_play);
			} else {
				m_oAudioPlayHandler.play();
				m_oBtnRemotePlayerPlayAndPause.setBackgroundResource(R.xml.btn_main_player_pause);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override 
	public boolean dispatchTouchEvent(MotionEvent ev) { 
		// Y is compared with the header's bottom in screen coordinates.
		FrameLayout oHeaderLayout  = (FrameLayout) findViewById(R.id.music_artists_header_layout);
		Rect r = new Rect(); 
		oHeaderLayout.getGlobalVisibleRect(r); 
		// Only touches below the header reach the gesture detector, which exists only if an SD card
		// was there in onCreate.
		if(r.bottom < ev.getY() && m_oGestureDetector != null){
			m_oGestureDetector.onTouchEvent(ev); 

			Rect r1 = new Rect(); 
			m_oSideIndex.getGlobalVisibleRect(r1); 
			// A touch on the strip or up to 10 px left of it, while the index is usable, has
			// already gone to the gesture detector and returns false without reaching the views,
			// so the list does not scroll under it.
			if (ev.getX() >= r1.left - 10 && getIndexability()) {
				return false;
			}
		}
		return super.dispatchTouchEvent(ev); 
	}
	
	public void setIndexerOn() { 
		// On and off both cancel a pending show and hide the strip and its popup; only
		// m_bIndexerOn differs, and it decides whether scrolling shows the strip again.
		m_oHandler.removeMessages(ACTIVE_INDEXER); 
		m_oHandler.sendEmptyMessage(FIRE_INDEXER);
		m_oHandler.sendEmptyMessage(FIRE_INDEX_TEXT);
		m_bIndexerOn = true; 
	} 
	
	public void setIndexerOff() { 
		m_oHandler.removeMessages(ACTIVE_INDEXER); 
		m_oHandler.sendEmptyMessage(FIRE_INDEXER); 
		m_oHandler.sendEmptyMessage(FIRE_INDEX_TEXT);
		m_bIndexerOn = false;	
	} 
	
	public boolean isIndexerOn() { 
		return m_bIndexerOn; 
	} 
	
	/**
	 * Touches steer the list only while the indexer is on and the strip is actually shown.
	 */
	public boolean getIndexability() { 
		return m_bIndexerOn && m_oSideIndex.getVisibility()==View.VISIBLE; 
	} 
	
	public void initIndexerResource() { 
		m_oGestureDetector = new GestureDetector(this, new GestureListener());
		m_oSideIndex = (LinearLayout)findViewById(R.id.music_artists_sideIndex);
		
		// The strip starts invisible and appears through ACTIVE_INDEXER once the user scrolls.
		m_oSideIndex.setVisibility(View.INVISIBLE);
		
		m_oHandler = new Handler() { 

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ACTIVE_INDEXER:
					if(m_oIndexList!=null)
						m_oSideIndex.setVisibility(View.VISIBLE);
					break;
				case FIRE_INDEXER:
					if(m_oIndexList!=null)
						m_oSideIndex.setVisibility(View.INVISIBLE);
					break; 
				case FIRE_INDEX_TEXT:
					if(m_oIndexList!=null)
						m_oIndexTextLayout.setVisibility(View.GONE);
					break;
				case REDRAW_INDEXER:
					// Rebuilding calls onLoadingFinished again with the list's current data, which
					// re-reads the strip height and recreates the labels.
					if(m_oIndexList!=null&&m_oSongList!=null&&m_oSongList.getListData()!=null){
						onLoadingFinished(m_oSongList.getListData());
					}
					break;
				}
				super.handleMessage(msg);
			}
		}; 
		
		m_oIndexTextLayout = (LinearLayout) findViewById(R.id.music_artists_current_index);
		// Starts with the strip and popup hidden and the indexer on.
		setIndexerOn();
	} 
	
	public void clearIndexerResource() { 
		m_oGestureDetector = null;
		m_oIndexTextLayout = null;
		m_oHandler = null;
		m_oIndexList = null;
		m_oSideIndex = null;
	} 
	
	// Builds {letter, first position, last position} entries, one per leading letter (Korean initial consonant or upper-case letter).
	private ArrayList<Object[]> createIndex(ArrayList<?> MusicDatas) {

		ArrayList<Object[]> tmpIndexList = new ArrayList<Object[]>();

		int arrSize = MusicDatas.size();
		int tmpPos = 0;

		String tmpLetter = "";
		String currentLetter = "";
		Object[] tmpIndexItem;

		for (int j = 0; j < arrSize; j++) {
			String strItems = (String) MusicDatas.get(j);
			// Field 1 of the parsed item, also the context menu title, gives the first character,
			// reduced to a Hangul initial consonant by Util.getChosung or upper-cased.
			currentLetter = Util.getDataFromString(strItems)[1].substring(0, 1);
			if (Util.checkHan(currentLetter)) {
				currentLetter = Util.getChosung(currentLetter);
			} else {
				currentLetter = currentLetter.toUpperCase();
			}
			// Each letter change closes the previous run, so a letter that comes back after
			// another gets a second entry; e.g. Adele, Abba, Beck give a dummy {"", -1, -1} at
			// Adele, {A, 0, 1} at Beck, then {B, 2, 2} after the loop.
			if (!currentLetter.equals(tmpLetter)) {

				tmpIndexItem = new Object[] { tmpLetter, tmpPos - 1, j - 1 };
				tmpLetter = currentLetter;
				// tmpPos holds the run's start plus one, so tmpPos - 1 is its first position.
				tmpPos = j + 1;
				tmpIndexList.add(tmpIndexItem);
			}
		}
		// The last run is closed after the loop and ends at the final position.
		tmpIndexItem = new Object[] { tmpLetter, tmpPos - 1, arrSize - 1 };
		tmpIndexList.add(tmpIndexItem);

		// Drops the dummy entry made at the first letter change; for an empty list the loop never
		// runs and the only entry, the closing {"", -1, -1}, is removed, leaving it empty.
		if (tmpIndexList != null && tmpIndexList.size() > 0)
			tmpIndexList.remove(0);

		return tmpIndexList;
	}
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener { 
		@Override 
		public boolean onDown(MotionEvent e) { 
			// A press on the strip or up to 10 px left of it cancels the pending hide, stores X
			// and Y, jumps with snapping to labelled entries, and hides the strip 3 s later unless
			// a later gesture cancels that.
			if (getIndexability()) {
				Rect r1 = new Rect(); 
				m_oSideIndex.getGlobalVisibleRect(r1); 
				if (e.getX() >= r1.left - 10) {

					FrameLayout oHeaderLayout  = (FrameLayout) findViewById(R.id.music_artists_header_layout);
					Rect r2 = new Rect(); 
					oHeaderLayout.getGlobalVisibleRect(r2); 
					m_oHandler.removeMessages(FIRE_INDEXER); 
					m_nSideIndexX = e.getX(); 
					m_nSideIndexY = e.getY() - r2.bottom; 
					displayListItem(false); 
					m_oHandler.sendEmptyMessageDelayed(FIRE_INDEXER, 3000); 
				}
			} 
			return super.onDown(e); 
		} 

		@Override 
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { 
			
			// Any scroll with the indexer on keeps the strip alive: if shown it is re-shown now,
			// else shown after 200 ms unless a show is already pending, and the 3 s hide is
			// rescheduled.
			if (m_bIndexerOn) { 
				m_oHandler.removeMessages(FIRE_INDEXER); 
				if (getIndexability()) { 
					m_oHandler.removeMessages(ACTIVE_INDEXER); 
					m_oHandler.sendEmptyMessage(ACTIVE_INDEXER); 
				} else if (!m_oHandler.hasMessages(ACTIVE_INDEXER)) { 
					m_oHandler.sendEmptyMessageDelayed(ACTIVE_INDEXER, 200); 
				} 
				
				m_oHandler.sendEmptyMessageDelayed(FIRE_INDEXER, 3000); 
				
				final Rect r1 = new Rect(); 
				m_oSideIndex.getGlobalVisibleRect(r1); 
				// Only moves on the strip where the X stored in onDown minus distanceX and the
				// stored Y minus distanceY stay non-negative update Y; scroll jumps go to the
				// exact entry without snapping.
				if (e2.getX() >= r1.left - 10 && m_nSideIndexX - distanceX >= 0 && m_nSideIndexY - distanceY >= 0) { 
					
					FrameLayout oHeaderLayout  = (FrameLayout) findViewById(R.id.music_artists_header_layout);
					Rect r2 = new Rect(); 
					oHeaderLayout.getGlobalVisibleRect(r2); 

					m_nSideIndexY = e2.getY() -  r2.bottom; 
					displayListItem(true); 
				} 
			} 
			return super.onScroll(e1, e2, distanceX, distanceY); 
		} 
	}
	
	public void displayListItem(boolean isScroll) { 
		int tmp = 0; 
		// Maps touch Y to an entry: e.g. a 400 px strip and 30 entries give 13.33 px each, so Y
		// 100 gives 7 - 1 = 6.
		double pixelPerIndexItem = (double)m_nSideIndexHeight / (double)m_nIndexListSize; 
		int itemPosition = (int)(m_nSideIndexY / pixelPerIndexItem) - 1;

		int indexListSize = 0;
		try{
			indexListSize = m_oIndexList.size();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
		if (itemPosition < indexListSize) {
			m_oHandler.removeMessages(FIRE_INDEX_TEXT);

			int caledPosition = itemPosition;

			
			// A tap snaps to the nearest multiple of m_nDelta, the entries that have a label: with
			// delta 2, position 7 gives tmp 1, at least half of 2, so 8, while 6 stays 6; if
			// m_nDelta casts to 0 the modulo throws, is caught, and tmp stays 0.
			if (!isScroll) {
				try{
					tmp = itemPosition % (int)m_nDelta;
				}catch (ArithmeticException e) {
					e.printStackTrace();
				}

				if (tmp != 0)
					if (tmp >= m_nDelta / 2.0)
						caledPosition = itemPosition - tmp + (int) m_nDelta;
					else
						caledPosition = itemPosition - tmp;
			}

			// When every entry has its own label, the - 1 applied above is added back.
			if (m_nDelta == 1.0)
				caledPosition = (int) (caledPosition + m_nDelta);

			// Clamped into the list's range, so a touch below the last band selects the last
			// entry.
			if (caledPosition < 0) {
				caledPosition = 0;
			} else if (caledPosition >= m_oIndexList.size()) {
				caledPosition = m_oIndexList.size() - 1;
			}

			Object[] indexItem;

			try {
				indexItem = m_oIndexList.get(caledPosition);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			// indexItem[1] is the run's first list position; the list scrolls there and the popup
			// shows the letter for 1 s.
			m_nSelectedIndex = Integer.parseInt(indexItem[1].toString());
			
			m_oSongList.setSelection(m_nSelectedIndex);

			TextView indexingTxt = (TextView) findViewById(R.id.music_artists_current_index_text);
			m_oIndexTextLayout.setVisibility(View.VISIBLE);
			indexingTxt.setText(indexItem[0].toString());

			m_oHandler.sendEmptyMessageDelayed(FIRE_INDEX_TEXT, 1000);

		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent intent) {
		switch (requestCode) {
		// The new playlist's id is the last segment of the returned URI, and the songs are those
		// the list gives from getSongsToAdd.
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_NEWPLAYLIST: {
			if (resultCode == RESULT_OK) {
				Uri uri = intent.getData();
				if (uri != null) {
					long[] list = m_oSongList.getSongsToAdd();
					String name = intent.getStringExtra("NAME");
					m_oAudioPlayHandler.addToPlaylist(this, list, Long
							.parseLong(uri.getLastPathSegment()), name);
				}
			}
		}
			break;
		// A child album or artist screen returning OK closes this one too.
		case UtilIntentHandler.CONSTANTS_RESULT_FOR_ALBUM_AND_ARTIST_ACTIVITIES: {
			if (resultCode == RESULT_OK) {
				finish();
			}
		}
			break;
		}
	}
	
	@Override
	public void onLoadingFinished(ArrayList<?> MusicListDatas) {
		
		// getHeight is 0 until the strip is laid out; the rebuild sent by refreshButtonImages
		// reads it again.
		m_nSideIndexHeight = m_oSideIndex.getHeight();

		m_oSideIndex.removeAllViews();
		m_oIndexList = createIndex(MusicListDatas);
		m_nIndexListSize = m_oIndexList.size();
		
		// Labels get about 20 px each: the count is halved until it fits height / 20, then capped
		// at 20; e.g. 30 entries and 400 px give a limit of 20, 30 halves to 15, and delta =
		// ceil(30 / 15) = 2.
		int indexMaxSize = (int) Math.floor(m_oSideIndex.getHeight() / 20);
		int tmpIndexListSize = m_nIndexListSize;
		while (tmpIndexListSize > indexMaxSize) {
			tmpIndexListSize /= 2;
		}
		
		if(tmpIndexListSize > 20)
			tmpIndexListSize = 20;
		
		// If halving reaches 0 (a strip under 20 px), delta is infinite and only the first entry
		// gets a label; with no entries it is NaN and no label is made.
		double delta = Math.ceil((double) m_nIndexListSize / (double) tmpIndexListSize);

		m_nDelta = delta;
		String tmpLetter;
		// Adds labels for entries 0, delta, 2·delta and so on, 15 for 30 entries; weight 1 gives
		// each label an equal share of the strip, matching the even split of the height in
		// displayListItem.
		for (double i = 1; i <= m_nIndexListSize; i += delta) {
			tmpLetter = m_oIndexList.get((int) i - 1)[0].toString();
			TextView tmpTV = new TextView(this);
			tmpTV.setText(tmpLetter);
			tmpTV.setGravity(Gravity.CENTER);
			tmpTV.setTextSize(16);
			tmpTV.setTextColor(Color.rgb(204, 204, 204));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
					1);
			tmpTV.setLayoutParams(params);
			m_oSideIndex.addView(tmpTV);
		}

		// Keeps the strip drawn over the list.
		m_oSideIndex.bringToFront();
		
		// The context menu is attached only once there is at least one artist.
		if (MusicListDatas != null && MusicListDatas.size() != 0) {
			registerForContextMenu(m_oSongList);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfoIn) {
		menu.setHeaderIcon(R.drawable.icon_context_music);
		String[] item = Util.getDataFromString(m_oSongList.getSelectedData());
		menu.setHeaderTitle(item[1]);
		menu.add(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_PLAY, 0, R.string.MENU_TITLE_PLAY);
		SubMenu sub = menu.addSubMenu(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_ADDTOPLAYLIST, 0,
				R.string.MENU_TITLE_ADDTOPLAYLIST);
		UtilContextMenuHandler.makePlaylistMenu(this, sub);
		menu.add(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_DELETE, 0,
				R.string.MENU_TITLE_DELETE);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_PLAY: {
			m_oSongList.playArtist("-1");
			UtilIntentHandler.nextReorderActivity(this, AudioPlayerActivity.class,
					null);
			return true;
		}
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_NEWPLAYLIST: {
			intent = new Intent(this, CreatePlaylistActivity.class);
			startActivityForResult(intent, ContextMenuItems.CONSTANTS_CONTEXTMENU_NEWPLAYLIST);
			return true;
		}
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_PLAYLIST_SELECTED: {
			long[] list = m_oSongList.getSongsToAdd();
			// The playlist id comes from the menu item's intent extra, 0 if it is missing.
			long playlist = item.getIntent().getLongExtra("playlist", 0);
			AudioPlayHandler.getInstance().addToPlaylist(this, list, playlist,
					item.getTitle().toString());
			return true;
		}
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_CURRENT_PLAYLIST: {
			long[] list = m_oSongList.getSongsToAdd();
			m_oAudioPlayHandler.addToCurrentPlaylist(this, list);
			return true;
		}
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_DELETE: {
			// The list is given m_oOncliclistenerDelete to run on the dialog's click.
			m_oSongList.checkDelete(m_oOncliclistenerDelete);
			return true;
		}
		}

		return super.onContextItemSelected(item);
	}

	DialogInterface.OnClickListener m_oOncliclistenerDelete = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// One scanner connection is made and reused; a null path from deleteArtist means no
			// scan.
			if (m_oMediaScanner == null) {
				m_oMediaScanner = new MediaScannerConnection(
						MusicArtistsActivity.this, m_oMediaclient);
			}
			m_strPathtoScan = m_oSongList.deleteArtist();
			if (m_strPathtoScan != null) {
				m_oMediaScanner.connect();
			}
		}
	};

	private MediaScannerConnection.MediaScannerConnectionClient m_oMediaclient = new MediaScannerConnection.MediaScannerConnectionClient() {

		public void onMediaScannerConnected() {
			// Scans the folder part of the path, up to and including its last '/', e.g.
			// /sdcard/Music/a.mp3 gives /sdcard/Music/.
			String path = m_strPathtoScan.substring(0, m_strPathtoScan
					.lastIndexOf('/') + 1);
			m_oMediaScanner.scanFile(path, null);
		}

		public void onScanCompleted(String path, Uri uri) {
			// Announces external storage as mounted after the scan completes (below Android 4.4,
			// where an app may), then disconnects so the next delete can connect again.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
								+ Environment.getExternalStorageDirectory())));
			// The field is cleared when the screen closed before the scan ended.
			if (m_oMediaScanner != null)
				m_oMediaScanner.disconnect();
		}
	};
	
	private BroadcastReceiver mScanListener = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A finished media scan, including the one after a delete, reloads the artist list
			// when the list exists.
			if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				if (m_oSongList != null) {
					m_oSongList.requestArtistsList();
				}
			}
		}
	};
}
