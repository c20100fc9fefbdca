/*
 * Shows one of three music lists, chosen by the launching intent's extras: all albums when there
 * are no extras, the albums of one artist when TYPE is "ARTIST_ALBUMS", or otherwise the songs of
 * one album under an album-detail header. MusicListView loads the rows and calls back
 * onLoadingFinished, which builds a side letter index only in the all-albums mode; that index is
 * driven by a GestureDetector fed from dispatchTouchEvent and a message Handler that shows and
 * hides it on timers. A mini-player strip follows the playback service through AudioPlayHandler: a
 * broadcast receiver refreshes its labels, and a self-reposting runnable updates the elapsed time
 * every 500 ms between onResume and onPause. Play, delete, share and playlist actions repeat the
 * same three-way branch on the extras. After a delete, the deleted file's folder is rescanned, and
 * the scanner-finished broadcast reloads the list.
 */
package kr.valnofen.tomplayerfull.music;

import android.app.Activity;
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
import kr.valnofen.tomplayerfull.util.AsyncImageLoaderFromFile;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.UtilContextMenuHandler;
import kr.valnofen.tomplayerfull.util.UtilFileHandler;
import kr.valnofen.tomplayerfull.util.UtilIntentHandler;

public class MusicAlbumsActivity extends BaseActivity implements View.OnClickListener, MusicListView.OnResponseListener{
	/**
	 * Message codes for m_oHandler: ACTIVE_INDEXER shows the side index, FIRE_INDEXER hides it,
	 * FIRE_INDEX_TEXT hides the letter bubble, and REDRAW_INDEXER rebuilds the index from the
	 * list's current data.
	 */
	public static final int ACTIVE_INDEXER = 0;
	private static final String CLASS_TAG = "MusicAlbumsActivity";
	public static final int FIRE_INDEXER = 1;
	public static final int FIRE_INDEX_TEXT = 2;
	public static final int REDRAW_INDEXER = 3;
	private MusicListView m_oSongList = null;
	private LinearLayout m_oLayoutListView = null;
	private TextView m_oTvHeaderTitle = null;
	private TextView m_oTvHeaderAlbumTitle = null;
	/**
	 * Artist name taken from the extras; in artist mode it is passed to deleteAlbum so the delete
	 * is limited to that artist.
	 */
	private String m_strCurrentArtist = null;
	private ImageView m_oIvPlayAll = null;
	private ImageView m_oBtnHome = null;
	private FrameLayout m_oRemotePlayerLayout = null;
	private ImageView m_oBtnRemotePlayerPlayAndPause = null;
	private TextView m_oTvRemoteSongTitle = null;
	private TextView m_oTvRemoteArtist = null;
	private TextView m_oTvRemoteTime = null;
	private AudioPlayHandler m_oAudioPlayHandler = null;
	private AudioPlayHandler.ServiceToken m_oServiceToken = null;
	private Handler m_oTimerHandler = null;
	private MediaScannerConnection m_oMediaScanner = null;
	/**
	 * Path returned by the last delete call, or null when nothing was deleted; the scanner client
	 * rescans the folder that contains it.
	 */
	private String m_strPathtoScan = null;
	
	private LinearLayout m_oAlbumDetailLayout = null;
	private ImageView m_oAlbumDetailAlbumArt = null;
	private TextView m_oAlbumDetailTitle = null;
	private TextView m_oAlbumDetailArtist = null;
	/**
	 * Static so that the static setAlbumdetailData can reach it; it is set in initResource and
	 * nulled in clearResource.
	 */
	private static TextView m_oAlbumDetailTime = null; 
	private AsyncImageLoaderFromFile m_oImageLoader = null;
	private FrameLayout m_oBtnPlayAllSong = null;
	/**
	 * True while index gestures are enabled; it is set only by setIndexerOn and setIndexerOff.
	 */
	private boolean m_bIndexerOn = false;
	
	LinearLayout m_oSideIndex;
	/**
	 * Each entry is {letter, first list position, last list position}, built by createIndex; it
	 * stays null outside the all-albums mode, so the handler's messages do nothing there.
	 */
	private ArrayList<Object[]> m_oIndexList=null;
	private GestureDetector m_oGestureDetector;
	/**
	 * X comes from the last onDown on the index column; Y is measured from the bottom edge of the
	 * play-all button, not from the screen top.
	 */
	private static float m_nSideIndexX;
	private static float m_nSideIndexY;
	/**
	 * Number of index entries that each visible letter stands for, computed in onLoadingFinished
	 * and used to snap taps to a visible letter.
	 */
	private double m_nDelta;
	private int m_nIndexListSize;
	/**
	 * Pixel height of the side index, captured when the index is built.
	 */
	private int m_nSideIndexHeight;
	private Handler m_oHandler;
	private LinearLayout m_oIndexTextLayout;
		
	/**
	 * First list position of the index entry that was last jumped to.
	 */
	private int m_nSelectedIndex;
	/**
	 * Only metachanged and currentdeleted trigger a refresh; the other two registered actions are
	 * matched but do nothing.
	 */
	private BroadcastReceiver m_oPlayerStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (action.equals("kr.valnofen.tomplayerfull.metachanged")) { 
				// When song changes, track name & artist change
				refreshButtonImages();
			} else if (action.equals("kr.valnofen.tomplayerfull.playbackcomplete")) { 
			} else if (action.equals("kr.valnofen.tomplayerfull.playstatechanged")) {
			} else if (action.equals("kr.valnofen.tomplayerfull.currentdeleted")){
				refreshButtonImages();
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_song);
		
		// Without an SD card only the layout is shown: no list, no scan receiver and no indexer
		// are set up here.
		if ( !UtilFileHandler.checkSdCard() ) {
			Toast.makeText(this, R.string.MSG_NO_SDCARD, Toast.LENGTH_LONG).show();
		} else {
			startProgressDialog();
			Intent i = getIntent();
	        Bundle oPrams = i.getExtras();
	        
			initResource();
			// The indexer exists only in the all-albums mode, so m_oHandler stays null in the
			// other modes and the index-related calls skip their work.
			if ( oPrams == null ) {
				initIndexerResource();
			}
			
			// On a new activity the list is null; if one already exists, its child views are
			// cleared before it is reused.
			if ( m_oSongList == null ) {
				m_oSongList = new MusicListView(this);
			} else {
				m_oSongList.removeAllViews();
			}
			
			if (oPrams == null) {
				setCurrentClassName(CLASS_TAG);
				// The request loads asynchronously; rows come back through onLoadingFinished once
				// the callback is registered further down.
				m_oSongList.requestAlbumsList();
				m_oTvHeaderAlbumTitle.setVisibility(View.GONE);
				m_oTvHeaderTitle.setText("Альбом");
				m_oSongList.setFastScrollEnabled(false);
			} else {
				String strType = oPrams.getString("TYPE");
				String strArtistName = oPrams.getString("ARTIST_NAME");
				m_strCurrentArtist = strArtistName;
		        // Any TYPE other than "ARTIST_ALBUMS" is handled as a single-album song list.
		        if (strType.equalsIgnoreCase("ARTIST_ALBUMS")) {
					setCurrentClassName("MusicArtistsActivity");
		        	String strId = oPrams.getString("ARTIST_ID");
		        	m_oSongList.requestArtistsAlbumsList(strId, strArtistName);
		        	m_oTvHeaderAlbumTitle.setVisibility(View.VISIBLE);
		        	m_oTvHeaderAlbumTitle.setText("Исполнитель");
		        	m_oTvHeaderTitle.setText(strArtistName);
		        } else {
			        String strId = oPrams.getString("ALBUM_ID");
			        boolean isArtistAlbum = oPrams.getBoolean("IS_ARTISTALBUM");
			        // When IS_ARTISTALBUM is set, the song request is filtered by the artist name;
			        // otherwise an empty artist string is passed.
			        if ( isArtistAlbum ) {
						setCurrentClassName("MusicArtistsActivity");
			        	m_oSongList.requestAlbumDetailList(strId,strArtistName);
			        } else {
						setCurrentClassName(CLASS_TAG);
			        	m_oSongList.requestAlbumDetailList(strId,"");
			        }
		        	
		        	m_oTvHeaderAlbumTitle.setVisibility(View.VISIBLE);
		        	m_oTvHeaderAlbumTitle.setText("Исполнитель");
		        	m_oTvHeaderTitle.setText(strArtistName);
		        	
		        	// strType is reused here to hold the album name shown in the detail header.
		        	strType = oPrams.getString("ALBUM_NAME");
		        	
		        	m_oAlbumDetailLayout.setVisibility(View.VISIBLE);
		        	m_oAlbumDetailTitle.setText(strType);
					m_oAlbumDetailArtist.setText(strArtistName);
		        	// Album art is loaded in the background and keyed by album id; the default
		        	// image set in initResource is used until it arrives or if none is found.
		        	m_oImageLoader.setImageDrawableAsync(this, m_oAlbumDetailAlbumArt, strId);
		        }
			}
			m_oSongList.setCallbackListner(this);
			m_oLayoutListView.addView(m_oSongList);
			// Listens for media-scanner and unmount events on file URIs; only
			// ACTION_MEDIA_SCANNER_FINISHED is acted on, and it reloads the list.
			IntentFilter filterScan = new IntentFilter();
			filterScan.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
			filterScan.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			filterScan.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filterScan.addDataScheme("file");
			registerReceiver(mScanListener, filterScan);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}	
	
	@Override
	protected void onResume() {
		Util.dLog(CLASS_TAG, ">>> [onResume] <<<");
	
		super.onResume();
		// initResource checks m_oLayoutListView first, so after onCreate has run this call changes
		// nothing; it matters when onCreate skipped setup for lack of an SD card.
		initResource();
		// The receiver and the timer started here are removed again in onPause, so they run only
		// while the screen is in the foreground.
		registerHanlder();
		refreshButtonImages();
	}	
	
	@Override
	protected void onPause() {
		Util.dLog(CLASS_TAG, ">>> [onPause] <<<");
		super.onPause();
		unRegisterHanlder();
	}		
	
	@Override
	protected void onDestroy() {
		
		Util.dLog(CLASS_TAG, ">>> [onDestroy] <<<");
		super.onDestroy();
		
		Util.dismissAlertMsg();
		
		// The list and the views are recycled first, then clearResource unbinds the playback
		// service and disconnects any pending scanner.
		if ( m_oSongList != null )
			m_oSongList.recycle();
		Util.recursiveRecycle(findViewById(R.id.music_song_root),false);
		Util.unbindDrawables(findViewById(R.id.music_song_root));
		clearResource();
		clearIndexerResource();
		
		try {
			// mScanListener is registered only when an SD card was present in onCreate;
			// unregistering a receiver that was never registered throws IllegalArgumentException,
			// and that is caught here.
			unregisterReceiver(mScanListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Does nothing if the detail view has not been set up yet or has been cleared, or if the text
	 * is null.
	 */
	public static void setAlbumdetailData(String strData) {
		if ( m_oAlbumDetailTime != null && strData != null)
			m_oAlbumDetailTime.setText(strData);
	}
	
	@Override
	public void onClick(final View v) {
        switch (v.getId()) {
		case R.id.btn_music_song_home:
			UtilIntentHandler.nextHomeActivity(this,null);
			break;
		// Play-all follows the mode: every album, the artist's songs by artist id, or the current
		// album from position 0. The player screen is then opened.
		case R.id.btn_music_song_playallsong:
			Intent i = getIntent();
			Bundle oPrams = i.getExtras();
			if ( oPrams == null ) {
				m_oSongList.playAllAlbums();
			} else {
		        String strType = oPrams.getString("TYPE");
		        if (strType.equalsIgnoreCase("ARTIST_ALBUMS")) {
		       		String strId = oPrams.getString("ARTIST_ID");
		       		m_oSongList.playArtist(strId);
	        	} else {
		       		m_oSongList.playAll(0);
		        }
			}
			UtilIntentHandler.nextActivity(this, AudioPlayerActivity.class,null);
			break;
		case R.id.music_song_remote_layout:
			UtilIntentHandler.nextReorderActivity(this, AudioPlayerActivity.class,null);
			break;
		case R.id.btn_music_song_play_pause:
			doPlayAndPause();
			break;
		}
	}
    
	/**
	 * Looks up the views and binds to the playback service, all inside a single null check so the
	 * work is done once per activity; the service token is kept for the unbind in clearResource.
	 */
	private void initResource(){
		Util.dLog(CLASS_TAG,">>> [initResource] ");
		
		if ( m_oLayoutListView == null ) {
			m_oLayoutListView = (LinearLayout)findViewById(R.id.music_song_listview);
			m_oTvHeaderTitle = (TextView)findViewById(R.id.txt_music_song_header_artist);
			m_oTvHeaderAlbumTitle = (TextView)findViewById(R.id.music_song_header_title);
			m_oBtnHome = (ImageView)findViewById(R.id.btn_music_song_home);
			m_oBtnHome.setOnClickListener(this);

			m_oIvPlayAll =  (ImageView)findViewById(R.id.music_song_icon_playallsong);
			m_oBtnPlayAllSong = (FrameLayout) findViewById(R.id.btn_music_song_playallsong);
			m_oBtnPlayAllSong.setOnClickListener(this);
			// Only swaps the play icon between pressed and normal; returning false lets the click
			// still reach onClick.
			m_oBtnPlayAllSong.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					 
					int action = event.getAction();

					switch(action) {
						case MotionEvent.ACTION_DOWN :
						{
							m_oIvPlayAll.setBackgroundResource(R.drawable.icon_play_on); 
							break;
						}
						case MotionEvent.ACTION_UP : 
						{  
							m_oIvPlayAll.setBackgroundResource(R.drawable.icon_play);
							break;
						}
						case MotionEvent.ACTION_CANCEL :
						{
							m_oIvPlayAll.setBackgroundResource(R.drawable.icon_play);
							break;
						}
					}
					return false;
				}
			});
			
			// Handler on the main thread that runs m_oProgressbarUpdaterHandler; it must exist
			// before registerHanlder posts to it.
			m_oTimerHandler = new Handler();
			
			m_oRemotePlayerLayout = (FrameLayout)findViewById(R.id.music_song_remote_layout);
			m_oRemotePlayerLayout.setOnClickListener(this);
			m_oBtnRemotePlayerPlayAndPause = (ImageView)findViewById(R.id.btn_music_song_play_pause);
			m_oBtnRemotePlayerPlayAndPause.setOnClickListener(this);
			m_oTvRemoteSongTitle = (TextView)findViewById(R.id.txt_music_song_songtilte);
			m_oTvRemoteArtist = (TextView)findViewById(R.id.txt_music_song_artist);
			m_oTvRemoteTime = (TextView)findViewById(R.id.txt_music_song_remote_time);
			m_oImageLoader = new AsyncImageLoaderFromFile();
			m_oImageLoader.setDefaultImage(this,R.drawable.default_114x114);
			
			m_oAlbumDetailLayout = (LinearLayout)findViewById(R.id.music_song_albumdetail);
			m_oAlbumDetailAlbumArt = (ImageView)findViewById(R.id.music_song_albumdetail_albumart);
			m_oAlbumDetailTitle = (TextView)findViewById(R.id.music_song_albumdetail_title);
			m_oAlbumDetailArtist = (TextView)findViewById(R.id.music_song_albumdetail_artist);
			m_oAlbumDetailTime = (TextView)findViewById(R.id.music_song_albumdetail_time);
			
			m_oAudioPlayHandler = AudioPlayHandler.getInstance();
			m_oServiceToken = m_oAudioPlayHandler.bindToService(this, null);
		}
	}
	
	/**
	 * Drops view references and unbinds the service with the token from initResource, so
	 * initResource must have run before this.
	 */
	private void clearResource(){
		m_oLayoutListView = null;
		m_oTvHeaderTitle = null;
		m_oTvHeaderAlbumTitle = null;
		m_oImageLoader = null;
		
		m_oAlbumDetailLayout = null;
		m_oAlbumDetailAlbumArt = null;
		m_oAlbumDetailTitle = null;
		m_oAlbumDetailArtist = null;
		m_oAlbumDetailTime = null;
		m_oBtnHome = null;
		
		m_oRemotePlayerLayout = null;
		m_oBtnRemotePlayerPlayAndPause = null;
		m_oTvRemoteSongTitle = null;
		m_oTvRemoteArtist = null;
		m_oTvRemoteTime = null;
		m_oBtnPlayAllSong = null;
		m_oAudioPlayHandler.unbindFromService(m_oServiceToken);
		m_oServiceToken = null;
		m_oAudioPlayHandler = null;
		// A scan still running when the screen closes is let go here.
		if ( m_oMediaScanner != null )
			m_oMediaScanner.disconnect();
		m_oMediaScanner = null;
	}
	
	/**
	 * Writes "position / duration" using Util.getTimeString on both values from the service;
	 * nothing is written while the list reports it is being clicked, and errors are only printed.
	 */
	private void refreshNow() { 
		try {
			long pos = m_oAudioPlayHandler.getPosition(); 
			String strTime =String.format("%s / %s", Util.getTimeString((int)pos), Util.getTimeString((int)m_oAudioPlayHandler.getDuration()));
			if ( !m_oSongList.isClicking() )
				m_oTvRemoteTime.setText(strTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reposts itself every 500 ms; the loop stops only when unRegisterHanlder removes its
	 * callbacks.
	 */
	Runnable m_oProgressbarUpdaterHandler = new Runnable() {
		public void run() {
			refreshNow();
			m_oTimerHandler.postDelayed(m_oProgressbarUpdaterHandler, 500);
		}
	};
	
	private void registerHanlder(){
		Util.dLog(CLASS_TAG,">>> [registerHanlder] <<<");
		IntentFilter f = new IntentFilter();
		f.addAction("kr.valnofen.tomplayerfull.playstatechanged");
		f.addAction("kr.valnofen.tomplayerfull.metachanged");
		f.addAction("kr.valnofen.tomplayerfull.playbackcomplete");
		f.addAction("kr.valnofen.tomplayerfull.currentdeleted");
			
		// The receiver is registered with a new IntentFilter built from f.
		registerReceiver(m_oPlayerStatusListener, new IntentFilter(f));
		m_oTimerHandler.post(m_oProgressbarUpdaterHandler);
	}
	
	private void unRegisterHanlder(){
		Util.dLog(CLASS_TAG,">>> [unRegisterHanlder] <<<");
		unregisterReceiver(m_oPlayerStatusListener);
		m_oTimerHandler.removeCallbacks(m_oProgressbarUpdaterHandler);
	}
	
	/**
	 * Hides the mini-player when there is no handler or the play queue is null or empty; otherwise
	 * it shows the strip with the matching play or pause image and the current track and artist.
	 */
	private void refreshButtonImages() {
		Util.dLog(CLASS_TAG,">>> [refreshButtonImages] <<<");
		try{
			if ( (m_oAudioPlayHandler == null) || (m_oAudioPlayHandler.getQueue() == null) || m_oAudioPlayHandler.getQueue().length == 0 ) 
			{
				m_oRemotePlayerLayout.setVisibility(View.GONE);
				m_oBtnRemotePlayerPlayAndPause.setBackgroundResource(R.xml.btn_main_player_play );
			} else{
				//show gui
				m_oRemotePlayerLayout.setVisibility(View.VISIBLE);
				if (m_oAudioPlayHandler.isPlaying()) {
					m_oBtnRemotePlayerPlayAndPause.setBackgroundResource(R.xml.btn_main_player_pause);
				} else {
					m_oBtnRemotePlayerPlayAndPause.setBackgroundResource(R.xml.btn_main_player_play );
				} 
				
				m_oTvRemoteSongTitle.setText(m_oAudioPlayHandler.getTrackName());
				m_oTvRemoteArtist.setText(m_oAudioPlayHandler.getArtistName());
			} 
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// In the finally block, so an index redraw is queued 200 ms later even when the
			// refresh failed; m_oHandler exists only in the all-albums mode.
			if ( m_oHandler != null ) {
				m_oHandler.sendEmptyMessageDelayed(REDRAW_INDEXER, 200);
			}
		}
	}

	/**
	 * Toggles playback from the service's current state and sets the button to the opposite
	 * action's image.
	 */
	private void doPlayAndPause() {
		Util.dLog(CLASS_TAG,">>> [doPlayAndPause] <<<");
		try {
			if (m_oAudioPlayHandler.isPlaying()) {
				m_oAudioPlayHandler.pause();
				m_oBtnRemotePlayerPlayAndPause.setBackgroundResource(R.xml.btn_main_player_play );
			} else {
				m_oAudioPlayHandler.play();
				m_oBtnRemotePlayerPlayAndPause.setBackgroundResource(R.xml.btn_main_player_pause);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	//Index Start 
	
	@Override
	public boolean dispatchTouchEvent (MotionEvent ev){
		// While the indexer is on, touches below the play-all button go to the gesture detector.
		// If such a touch lies within 10 px of the side index's left edge or to its right, and the
		// index is visible, it is consumed here and never reaches the list, so the list does not
		// scroll under the finger.
		if ( isIndexerOn() ) {
			Rect r = new Rect();
			m_oBtnPlayAllSong.getGlobalVisibleRect(r);
			if ( r.bottom < ev.getY() ) {
				m_oGestureDetector.onTouchEvent(ev);
				Rect r1 = new Rect();
				m_oSideIndex.getGlobalVisibleRect(r1);
				if ( ev.getX() >= ( r1.left -10) && getIndexability() ) {
					return false;
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	public void setIndexerOn () {
		// Cancels any pending show, hides the index and the letter bubble, and enables gestures;
		// the index then appears only after a scroll.
		m_oHandler.removeMessages(ACTIVE_INDEXER);
		m_oHandler.sendEmptyMessage(FIRE_INDEXER);
		m_oHandler.sendEmptyMessage(FIRE_INDEX_TEXT);
		
		m_bIndexerOn = true;
	}
	
	/**
	 * Same hiding steps as setIndexerOn, but leaves gestures disabled.
	 */
	public void setIndexerOff () {
		m_oHandler.removeMessages(ACTIVE_INDEXER);
		m_oHandler.sendEmptyMessage(FIRE_INDEXER);
		m_oHandler.sendEmptyMessage(FIRE_INDEX_TEXT);
		m_bIndexerOn = false;
		
	}
	
	public boolean isIndexerOn () {
		return m_bIndexerOn;
	}
	
	/**
	 * True only when gestures are enabled and the side index is currently visible.
	 */
	public boolean getIndexability(){
		return m_bIndexerOn && m_oSideIndex.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Sets up the gesture detector, the side index (initially invisible), the show/hide handler
	 * and the letter bubble, then enables the indexer.
	 */
	public void initIndexerResource() {
			m_oGestureDetector = new GestureDetector(this, new GestureListener());
			m_oSideIndex = (LinearLayout)findViewById(R.id.music_song_sideIndex);
			m_oSideIndex.setVisibility(View.INVISIBLE);

			m_oHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch ( msg.what ) {
						case ACTIVE_INDEXER:
							if (m_oIndexList != null)
								m_oSideIndex.setVisibility(View.VISIBLE);
							break;
						case FIRE_INDEXER:
							if (m_oIndexList != null)
								m_oSideIndex.setVisibility(View.INVISIBLE);
							break;
						case FIRE_INDEX_TEXT:
							if (m_oIndexList != null)
								m_oIndexTextLayout.setVisibility(View.GONE);
							break;
						case REDRAW_INDEXER:
							if (m_oIndexList != null && m_oSongList != null && m_oSongList.getListData() != null)
								onLoadingFinished(m_oSongList.getListData());
							break;
					}
					// Messages are handled on the main thread because this Handler is created
					// there.
					super.handleMessage(msg);
				}
			};
			m_oIndexTextLayout = (LinearLayout)findViewById(R.id.music_song_current_index);
			// Called last because setIndexerOn sends messages to m_oHandler, which must already
			// exist.
			setIndexerOn();
	}
	
	/**
	 * Nulling m_oIndexList makes any message still queued on the handler do nothing.
	 */
	public void clearIndexerResource(){
		m_oGestureDetector = null;
		m_oIndexTextLayout = null;
		m_oHandler = null;
		m_oIndexList = null;
		m_oSideIndex = null;
	}
	
	/**
	 * Shows the index while the list is being scrolled and hides it 3 s after the last scroll;
	 * taps and drags on the index column jump the list.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean 	onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)	{
			// Each scroll cancels the pending hide. A visible index is shown again at once;
			// otherwise it appears after 200 ms unless a show is already pending. The hide is then
			// rescheduled for 3000 ms later.
			if ( m_bIndexerOn ) {
				m_oHandler.removeMessages(FIRE_INDEXER);
				if ( getIndexability() ) {
					m_oHandler.removeMessages(ACTIVE_INDEXER);
					m_oHandler.sendEmptyMessage(ACTIVE_INDEXER);
				} else if ( !m_oHandler.hasMessages(ACTIVE_INDEXER) ) {
					m_oHandler.sendEmptyMessageDelayed(ACTIVE_INDEXER, 200);
				}
				m_oHandler.sendEmptyMessageDelayed(FIRE_INDEXER, 3000);
				Rect r1 = new Rect();
				m_oSideIndex.getGlobalVisibleRect(r1);
				// m_nSideIndexX is not updated during a scroll, so the check uses the X from the
				// last onDown. The drag only moves the selection while the finger is in the index
				// column and both offsets stay non-negative.
				if ( e2.getX() >= ( r1.left -10) && ( m_nSideIndexX - distanceX ) >= 0 && ( m_nSideIndexY - distanceY >= 0 ) ) {
					Rect r2 = new Rect();
					m_oBtnPlayAllSong.getGlobalVisibleRect(r2);
					
					m_nSideIndexY = e2.getY() - r2.bottom;
					displayListItem(true);
				}
	    	}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
		
		@Override
		public boolean 	onDown (MotionEvent e){
			// Handles taps on a visible index: it stores the touch point, jumps with snapping, and
			// restarts the 3 s hide timer.
			if ( getIndexability() ) {
				Rect r1 = new Rect();
				m_oSideIndex.getGlobalVisibleRect(r1);
				if ( e.getX() >= ( r1.left -10) ) {
					Rect r2 = new Rect();
					m_oBtnPlayAllSong.getGlobalVisibleRect(r2);

					m_oHandler.removeMessages(FIRE_INDEXER);
					
					m_nSideIndexX = e.getX();
					m_nSideIndexY = e.getY() - r2.bottom;
					displayListItem(false);
					m_oHandler.sendEmptyMessageDelayed(FIRE_INDEXER, 3000);
				}
			}
				return super.onDown(e);
			}
	}
	
	/**
	 * Walks the rows and takes the first character of field 2 of each row. Hangul is reduced to
	 * its initial consonant by Util.getChosung; other characters are uppercased. Each time the
	 * letter changes, an entry {previous letter, start, end} is emitted. The first emission is a
	 * placeholder {"", -1, -1}, which is removed at the end. Example: Abba, Air, Beck gives
	 * ["",-1,-1], then ["A",0,1], and after the loop ["B",2,2]; removing the placeholder leaves
	 * A:0–1 and B:2–2. An empty input yields an empty list.
	 */
	private ArrayList<Object[]> createIndex(ArrayList<?> MusicDatas){
		ArrayList<Object[]> tmpIndexList=new ArrayList<Object[]>();

		int arrSize = MusicDatas.size();
		int tmpPos=0;
		String tmpLetter="";
		String currentLetter;
		String strItems;
		Object[] tmpIndexItem = null;

		// 현재 List의 ALBUM 만 인덱싱함
		for(int j = 0; j< arrSize;j++){
			strItems = (String)  MusicDatas.get(j);
			currentLetter=Util.getDataFromString(strItems)[2].substring(0, 1);
			
			if(Util.checkHan(currentLetter))
				currentLetter = Util.getChosung(currentLetter);
			else
				currentLetter = currentLetter.toUpperCase();
			
			if(!currentLetter.equals(tmpLetter)){
				tmpIndexItem = new Object[3];
				tmpIndexItem[0] = tmpLetter;
				tmpIndexItem[1] = tmpPos-1;
				tmpIndexItem[2] = (j-1);
	
				tmpLetter = currentLetter;
				tmpPos =j + 1;
				tmpIndexList.add(tmpIndexItem);
			}
		}
			
			// Closes the last run of letters, which the loop never emits because no later letter
			// follows it.
			tmpIndexItem=new Object[3];
			tmpIndexItem[0]=tmpLetter;
			tmpIndexItem[1]=tmpPos-1;
			tmpIndexItem[2]=(arrSize-1);
			tmpIndexList.add(tmpIndexItem);
	
			if (tmpIndexList != null && tmpIndexList.size() > 0) 
				tmpIndexList.remove(0);
		return tmpIndexList;
	}
	
	/**
	 * Maps the stored Y to an index entry by dividing the index height evenly over all entries,
	 * not just the visible letters. With isScroll false, the position is snapped to a multiple of
	 * m_nDelta so a tap lands on a shown letter. It then scrolls the list to that entry's first
	 * position and shows its letter for 1 s. Example: height 600 and 30 entries give 20 px each;
	 * Y=130 gives 6-1=5; with delta 2 the remainder is 1 ≥ 1, so the position snaps to 5-1+2=6.
	 */
	public void displayListItem(boolean isScroll) {
		//number of pixels (height) per index item 
		double pixelPerIndexItem = (m_nSideIndexHeight)/(double)m_nIndexListSize;

		//calculate position/section you touch
		int itemPosition = (int)(m_nSideIndexY/pixelPerIndexItem)-1;
		int indexListSize;
		// A null index (outside the all-albums mode) counts as size 0, and nothing is selected.
		try{
			indexListSize= m_oIndexList.size();
		} catch(NullPointerException e){
			e.printStackTrace();
			indexListSize = 0;
		}

		// A negative position also passes this check and is clamped to 0 below.
		if (itemPosition < indexListSize) {
			m_oHandler.removeMessages(FIRE_INDEX_TEXT);
			int caledPosition = itemPosition;
			if ( !isScroll ) {
				int tmp;
				try{
					// m_nDelta below 1 makes the modulo divide by zero; that is caught and treated
					// as no remainder.
					tmp = itemPosition % (int)m_nDelta;
				} catch(ArithmeticException e){
					e.printStackTrace();
					tmp = 0;
				}
				if ( tmp != 0 ) {
					if ( tmp >= m_nDelta/2 ) {
						caledPosition = (itemPosition - tmp) + (int)m_nDelta;
					} else
						caledPosition = itemPosition - tmp;	
				}
			}

			// With a delta of 1 nothing is snapped, so this adds back the 1 that was subtracted
			// when itemPosition was computed.
			if (m_nDelta == 1)
				caledPosition += m_nDelta;
			
			
			if ( caledPosition < 0 )
				caledPosition = 0;
			else if ( caledPosition >= m_oIndexList.size() )
				caledPosition = m_oIndexList.size() -1;
			
			Object[] indexItem;
			try{
				indexItem = m_oIndexList.get(caledPosition);
			} catch (Exception e){
				e.printStackTrace();
				return;
			}

			// indexItem[1] holds the first list position of the entry's run of letters.
			m_nSelectedIndex = Integer.parseInt(indexItem[1].toString()) ;
			m_oSongList.setSelection(m_nSelectedIndex);

			TextView indexingTxt = (TextView)findViewById(R.id.music_song_current_index_text);
			m_oIndexTextLayout.setVisibility(View.VISIBLE);
			indexingTxt.setText(indexItem[0].toString());

			// Any earlier hide of the bubble was removed above, so the bubble stays for 1 s after
			// the latest jump.
			m_oHandler.sendEmptyMessageDelayed(FIRE_INDEX_TEXT, 1000);
		}
	}
	
	/**
	 * Called by MusicListView when rows are loaded, and again by REDRAW_INDEXER and scan reloads.
	 * It rebuilds the side index only in the all-albums mode and registers the list for context
	 * menus once it has rows.
	 */
	public void onLoadingFinished(ArrayList<?> MusicListDatas) {
		ArrayList<String> dataList=null;
		
		if ( MusicListDatas != null ) {
			dataList = (ArrayList<String>)MusicListDatas;
		}

		Intent in = getIntent();
		Bundle oPrams = in.getExtras();
		if ( oPrams == null ) {
			m_nSideIndexHeight = m_oSideIndex.getHeight();
			m_oSideIndex.removeAllViews();
			m_oIndexList = createIndex(dataList);
			m_nIndexListSize = m_oIndexList.size();
			
			// Allows one letter per 20 px; the integer division happens before floor, so floor
			// does not change the result.
			int indexMaxSize = (int)Math.floor(m_oSideIndex.getHeight() / 20);
			
			int tmpIndexListSize = m_nIndexListSize;
			// Halves the number of shown letters until it fits, then caps it at 20. Example: 30
			// entries and a height of 400 give a maximum of 20; 30 is halved to 15, so delta =
			// ceil(30/15) = 2 and entries 1, 3, 5 … are shown.
			while ( tmpIndexListSize > indexMaxSize ) {
				tmpIndexListSize /=2;
			}
			
			if ( tmpIndexListSize > 20)
				tmpIndexListSize = 20;
			
			double delta = Math.ceil(m_nIndexListSize/(double)tmpIndexListSize);
			m_nDelta = delta;
			
			double i=1;

			// i is one-based; each TextView takes the letter of entry i and then skips delta-1
			// entries.
			while(i <= m_nIndexListSize) {
				String tmpLetter = m_oIndexList.get((int)i-1)[0].toString();

				TextView tmpTV=new TextView(this);
				tmpTV.setText(tmpLetter);
				tmpTV.setGravity(android.view.Gravity.CENTER);
				
				tmpTV.setTextSize(16);
				tmpTV.setTextColor(Color.rgb(204, 204, 204));
					
				// A weight of 1 on every letter spreads them evenly over the index height, which
				// matches the even split assumed in displayListItem.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
																	LinearLayout.LayoutParams.WRAP_CONTENT,
																	LinearLayout.LayoutParams.WRAP_CONTENT,
																	1
				);
					 
				
				tmpTV.setLayoutParams(params);
				m_oSideIndex.addView(tmpTV);
				i+=delta;
			}

			// Keeps the index drawn above the list.
			m_oSideIndex.bringToFront();
		}
		
		if ( dataList != null && dataList.size() != 0 ) {
			registerForContextMenu(m_oSongList);
		}
	}
	//Index End 
	
	protected void onActivityResult(int requestCode, int resultCode,
 			Intent intent) {
 		// Request codes: a new-playlist result carries the playlist id as the last path segment of
 		// the returned URI plus a NAME extra; the album/artist code comes back from a child
 		// screen.
 		Intent i = null;
 		Bundle oPrams = null;
 		switch (requestCode) {
 			case ContextMenuItems.CONSTANTS_CONTEXTMENU_NEWPLAYLIST:
 				if (resultCode == Activity.RESULT_OK) {
 					Uri uri = intent.getData();
 					if (uri != null) {
 						i = getIntent();
 						oPrams = i.getExtras();
 						if ( oPrams == null ) {
 							long[] list = m_oSongList.getSongsToAdd();
 							String name = intent.getStringExtra("NAME");
 							m_oAudioPlayHandler.addToPlaylist(this, list, Long.parseLong(uri.getLastPathSegment()),name);
 						} else {
 					        String strType = oPrams.getString("TYPE");
 					        if (strType.equalsIgnoreCase("ARTIST_ALBUMS")) {
	 							long[] list = m_oSongList.getSongsToAdd();
	 							String name = intent.getStringExtra("NAME");
	 							m_oAudioPlayHandler.addToPlaylist(this, list, Long.parseLong(uri.getLastPathSegment()),name);
 					        } else {
 								// In album-detail mode only the selected song is added; its id is
 								// field 1 of the row string.
 								String strItems = m_oSongList.getSelectedData();
 								long lId = Long.parseLong(Util.getDataFromString(strItems)[1]);
 								long[] list = {lId};

 								String name = intent.getStringExtra("NAME");
 								m_oAudioPlayHandler.addToPlaylist(this, list, Long.parseLong(uri.getLastPathSegment()),name);
 					        }
 						}
 					}
 				}
 				
 				break;
 			case UtilIntentHandler.CONSTANTS_RESULT_FOR_ALBUM_AND_ARTIST_ACTIVITIES:
 				if (resultCode == Activity.RESULT_OK) {
 					i = getIntent();
 					oPrams = i.getExtras();
 					// RESULT_OK from a child closes this screen too; when this screen was itself
 					// opened with extras, RESULT_OK is passed on so its caller can close as well.
 					if ( oPrams == null )
 						finish();
 					else {
 						i = new Intent();
 						setResult(Activity.RESULT_OK,i);
 						finish();
 					}
 				}
 				break;
 			}
 		}
 	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfoIn) {

		// The header title is field 2 of the selected row; the item set and its order depend on
		// the mode, and only album-detail mode offers Share.
		menu.setHeaderIcon(R.drawable.icon_context_music);	
		String[] item = Util.getDataFromString(m_oSongList.getSelectedData());
		menu.setHeaderTitle(item[2]);
		menu.add(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_PLAY, 0,  R.string.MENU_TITLE_PLAY);
		Intent i = getIntent();
		Bundle oPrams = i.getExtras();

		if ( oPrams == null ) {
	 		SubMenu sub = menu.addSubMenu(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_ADDTOPLAYLIST, 0, R.string.MENU_TITLE_ADDTOPLAYLIST);
	 		UtilContextMenuHandler.makePlaylistMenu(this,sub);
			menu.add(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_DELETE, 0,  R.string.MENU_TITLE_DELETE);
		} else {
	        String strType = oPrams.getString("TYPE");
	        if (strType.equalsIgnoreCase("ARTIST_ALBUMS")) {
	     		SubMenu sub = menu.addSubMenu(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_ADDTOPLAYLIST, 0, R.string.MENU_TITLE_ADDTOPLAYLIST);
	     		UtilContextMenuHandler.makePlaylistMenu(this,sub);
				menu.add(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_DELETE, 0,  R.string.MENU_TITLE_DELETE);
        	} else {
        		menu.add(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_DELETE, 0,  R.string.MENU_TITLE_DELETE);
        		menu.add(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_SHARE, 0,  R.string.MENU_TITLE_SHARE);
		 		SubMenu sub = menu.addSubMenu(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_ADDTOPLAYLIST, 0, R.string.MENU_TITLE_ADDTOPLAYLIST);
		 		UtilContextMenuHandler.makePlaylistMenu(this,sub);
	        }
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent i = null;
		Bundle oPrams = null;
		boolean bDo = false;
		// Returns true for each item handled here; other ids go to the superclass.
		switch (item.getItemId()) {
	
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_PLAY:
			i = getIntent();
			oPrams = i.getExtras();
			if ( oPrams == null )
				m_oSongList.playAlbum();
			else{
		        String strType = oPrams.getString("TYPE");
		        if (strType.equalsIgnoreCase("ARTIST_ALBUMS")) {
	       			m_oSongList.playAlbum();
	        	} else {
	        		m_oSongList.playCurrentAll();
		        }
			}
			
			UtilIntentHandler.nextReorderActivity(this, AudioPlayerActivity.class,null);
			bDo = true;
			break;
		
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_DELETE:
			// checkDelete shows the confirmation; the actual delete runs in
			// m_oOncliclistenerDelete.
			m_oSongList.checkDelete(m_oOncliclistenerDelete);
			bDo = true;
			break;

		case ContextMenuItems.CONSTANTS_CONTEXTMENU_SHARE:
			m_oSongList.sendSong();
			bDo = true;
			break;

			
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_NEWPLAYLIST:
			// The new playlist's result comes back in onActivityResult under the same request
			// code.
			Intent intent = new Intent(this, CreatePlaylistActivity.class);
			startActivityForResult(intent, ContextMenuItems.CONSTANTS_CONTEXTMENU_NEWPLAYLIST);
			bDo = true;
			break;
		
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_PLAYLIST_SELECTED:
			i = getIntent();
			oPrams = i.getExtras();
			long[] list;
			long playlist;
			if ( oPrams == null ) {
				list = m_oSongList.getSongsToAdd();
				// The playlist id comes from the menu item's intent, with 0 when the extra is
				// missing; the item title is used as the playlist name.
				playlist = item.getIntent().getLongExtra("playlist", 0);
				AudioPlayHandler.getInstance().addToPlaylist(this, list, playlist, item.getTitle().toString());
			} else {
		        String strType = oPrams.getString("TYPE");
		        if (strType.equalsIgnoreCase("ARTIST_ALBUMS")) {
					list = m_oSongList.getSongsToAdd();
					playlist = item.getIntent().getLongExtra("playlist", 0);
					AudioPlayHandler.getInstance().addToPlaylist(this, list, playlist, item.getTitle().toString());
		        } else {
		        	String strItems = m_oSongList.getSelectedData();
		     		long lId = Long.parseLong(Util.getDataFromString(strItems)[1]);
		     		list = new long[]{lId};
		     		playlist = item.getIntent().getLongExtra("playlist", 0);
		     		AudioPlayHandler.getInstance().addToPlaylist(this, list, playlist, item.getTitle().toString());
		        }
			}
			
			bDo = true;
			break;
			
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_CURRENT_PLAYLIST:
			i = getIntent();
			oPrams = i.getExtras();

			if ( oPrams == null ) {
				list = m_oSongList.getSongsToAdd();
				m_oAudioPlayHandler.addToCurrentPlaylist(this, list);
			} else {
		        String strType = oPrams.getString("TYPE");
		        if (strType.equalsIgnoreCase("ARTIST_ALBUMS")) {
					list = m_oSongList.getSongsToAdd();
					m_oAudioPlayHandler.addToCurrentPlaylist(this, list);
		        } else {
		        	String strItems = m_oSongList.getSelectedData();
		        	long lId = Long.parseLong(Util.getDataFromString(strItems)[1]);
		        	list = new long[]{lId};
		        	m_oAudioPlayHandler.addToCurrentPlaylist(this, list);
		        }
			} 
			bDo = true;
			break;
			
		default:
			bDo = super.onContextItemSelected(item);
			break;
		}
		
		return bDo;
	}
	
	/**
	 * On confirmation, deletes in the current mode's scope, keeps the returned path, and connects
	 * the scanner only when a path came back; the scan itself starts in onMediaScannerConnected.
	 */
	DialogInterface.OnClickListener m_oOncliclistenerDelete = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Created lazily on the first delete and reused afterwards.
			if ( m_oMediaScanner == null )
				m_oMediaScanner = new MediaScannerConnection(MusicAlbumsActivity.this, m_oMediaclient);
			
			Intent i = getIntent();
			Bundle oPrams = i.getExtras();
			if ( oPrams == null ) {
				m_strPathtoScan = m_oSongList.deleteAlbum(false,"");
			} else {
		        String strType = oPrams.getString("TYPE");
		        if (strType.equalsIgnoreCase("ARTIST_ALBUMS")) {
					m_strPathtoScan = m_oSongList.deleteAlbum(true,m_strCurrentArtist);
		        } else {
					m_strPathtoScan = m_oSongList.deleteSong();
		        }
			}
			
			if ( m_strPathtoScan != null )
				m_oMediaScanner.connect();
		}
	};
	
	private MediaScannerConnection.MediaScannerConnectionClient m_oMediaclient = new  MediaScannerConnection.MediaScannerConnectionClient( ) {
		public void onMediaScannerConnected( ) {
			
			// Scans the folder, not the file: everything up to and including the last '/', so
			// "/sdcard/Music/a.mp3" becomes "/sdcard/Music/".
			String path =  m_strPathtoScan.substring(0, m_strPathtoScan.lastIndexOf('/') + 1);
			m_oMediaScanner.scanFile(path, null);
		}

		public void onScanCompleted(String path, Uri uri) {
				// After the scan a media-mounted broadcast for external storage is sent (below
				// Android 4.4, where an app may send it) and the connection is closed.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
					MusicAlbumsActivity.this.sendBroadcast(
						new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" +  Environment.getExternalStorageDirectory()))
					);
				// The field is cleared when the screen closed before the scan ended.
				if ( m_oMediaScanner != null )
					m_oMediaScanner.disconnect();
		}   
	};
	
	/**
	 * After a media scan finishes, requests the same list that onCreate chose for this mode; the
	 * new rows then go through onLoadingFinished, which rebuilds the index.
	 */
	private BroadcastReceiver mScanListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				if ( m_oSongList != null ) {
					Intent i = getIntent();
					Bundle oPrams = i.getExtras();
					
					if ( oPrams == null ) {
						m_oSongList.requestAlbumsList();
					} else {
						String strType = oPrams.getString("TYPE");
						String strArtistName = oPrams.getString("ARTIST_NAME");
						if (strType.equalsIgnoreCase("ARTIST_ALBUMS")) {
							String strId = oPrams.getString("ARTIST_ID");
							m_oSongList.requestArtistsAlbumsList(strId, strArtistName);
						} else {
					        String strId = oPrams.getString("ALBUM_ID");
						    // Uses the same artist-filter rule as onCreate: the artist name when
						    // IS_ARTISTALBUM is set, otherwise an empty string.
						    m_oSongList.requestAlbumDetailList(strId,oPrams.getBoolean("IS_ARTISTALBUM") ? strArtistName : "");
						}
					}
				}
			}
		}
	};
}
