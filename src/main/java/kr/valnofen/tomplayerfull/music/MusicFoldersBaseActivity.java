/*
 * Hosts the folder-browsing pages. onCreate sets the layout, and initResource wires the header
 * buttons, binds to the audio service through AudioPlayHandler and gives the base class the
 * fragment container; nextPage then opens MusicFolderFragment. A mini player bar shows the track,
 * artist and position: while the activity is resumed, a broadcast receiver refreshes it on player
 * events and a Handler reruns refreshNow every 500 ms. The fragment passes in its list through
 * setSongList, which the play-all button and the time display use. createNewPlaylist keeps song
 * ids in m_nList until CreatePlaylistActivity returns, and then adds them to the new playlist.
 */
package kr.valnofen.tomplayerfull.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import kr.valnofen.tomplayerfull.ContextMenuItems;
import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.framework.BaseFragmentActivity;
import kr.valnofen.tomplayerfull.lists.MusicFolderListView;
import kr.valnofen.tomplayerfull.player.AudioPlayHandler;
import kr.valnofen.tomplayerfull.player.AudioPlayerActivity;
import kr.valnofen.tomplayerfull.popup.OptionMenuMusic;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.UtilIntentHandler;

public class MusicFoldersBaseActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	private final static String	CLASS_TAG					= "MusicFoldersBaseActivity";

	private ImageView			m_oBtnHome					= null;

	private FrameLayout			m_oBtnPlayAllSongs			= null;

	private OptionMenuMusic		m_oOptionMusic				= null;

	private FrameLayout			m_oRemotePlayerLayout		= null;
	private ImageView			m_oBtnRemotePlayerPlayAndPause	= null;
	private TextView			m_oTvRemoteSongTitle		= null;
	private TextView			m_oTvRemoteArtist			= null;
	private TextView			m_oTvRemoteTime			= null;

	private ImageView			m_oIvPlayAll				= null;

	private AudioPlayHandler	m_oAudioPlayHandler		= null;

	/**
	 * Returned by bindToService in initResource and handed back to unbindFromService in
	 * clearResource.
	 */
	private AudioPlayHandler.ServiceToken		m_oServiceToken			= null;

	private Handler			m_oTimerHandler			= null;

	/**
	 * Set by the fragment and null until then; meanwhile play-all does nothing, and refreshNow's
	 * access fails inside its catch.
	 */
	private MusicFolderListView	m_oSongList		= null;

	/**
	 * Ids waiting for the playlist-creation result. They are not cleared after use; the next
	 * createNewPlaylist call overwrites them.
	 */
	private long[]				m_nList			= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");

		super.onCreate(savedInstanceState);

		setCurrentClassName(CLASS_TAG);

		setContentView(R.layout.music_folders);

		initResource();

		// initResource runs first because it gives the base class the fragment manager and the
		// container id that this page is placed into.
		nextPage(this,
				"kr.valnofen.tomplayerfull.music.MusicFolderFragment",
				"Fragment", null, "");
	}

	@Override
	protected void onResume() {

		Util.dLog(CLASS_TAG, ">>> [onResume] <<<");

		super.onResume();

		// After onCreate this is a no-op, because initResource only does work while m_oBtnHome is
		// null.
		initResource();
		
		// Paired with unRegisterHanlder in onPause, so the receiver and timer run only while the
		// activity is resumed.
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

		clearResource();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Util.dLog(CLASS_TAG,
					">>> [onKeyDown] KeyEvent.KEYCODE_MENU <<<");

			if (m_oOptionMusic != null && !m_oOptionMusic.isShowing()) {

				m_oOptionMusic.show();
			}

			// The popup is shown only when it is not already open; returning false reports the key
			// as not handled.
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btn_music_folder_home:
				UtilIntentHandler.nextHomeActivity(this, null);
				break;
				
			case R.id.music_folder_playallsong:
				
				if(m_oSongList != null){
					m_oSongList.playAllinCurrentDepth();
				}
				
				break;
	
			case R.id.music_folder_remote_layout:
	
				UtilIntentHandler.nextReorderActivity(this,
						AudioPlayerActivity.class,
						null);
				break;
	
			case R.id.btn_music_folder_play_pause:
				doPlayAndPause();
				break;
				
			default:
				break;
		}
	}

	public void createNewPlaylist(long[] list) {
		m_nList = list;
		Intent intent = new Intent(this, CreatePlaylistActivity.class);
		startActivityForResult(intent, ContextMenuItems.CONSTANTS_CONTEXTMENU_NEWPLAYLIST);
	}

	/**
	 * The new playlist's id is the last segment of the returned URI, e.g. ".../playlists/12" gives
	 * 12, and the name comes from the "NAME" extra. Nothing happens unless the result is OK, the
	 * URI is present and ids are waiting.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		switch (requestCode) {
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_NEWPLAYLIST:
			if (resultCode == RESULT_OK) {
				Uri uri = intent.getData();
				if (uri != null && m_nList != null) {

					String name = intent.getStringExtra("NAME");
					m_oAudioPlayHandler.addToPlaylist(this,
							m_nList,
							Long.parseLong(uri.getLastPathSegment()),
							name);
				}
			}
			break;
		}
	}
	
	public void setSongList(MusicFolderListView songList){
		m_oSongList = songList;
	}
	
	private void initResource() {

		Util.dLog(CLASS_TAG, ">>> [initResource] ");

		// m_oBtnHome serves as the marker that setup has already run.
		if (m_oBtnHome == null) {
			
			m_oBtnHome = (ImageView) findViewById(R.id.btn_music_folder_home);
			m_oBtnHome.setOnClickListener(this);
			
			m_oIvPlayAll = (ImageView) findViewById(R.id.music_folder_icon_playallsong);
			m_oBtnPlayAllSongs = (FrameLayout) findViewById(R.id.music_folder_playallsong);
			m_oBtnPlayAllSongs.setOnClickListener(this);
			// Swaps the play-all icon between pressed and normal images. Returning false leaves
			// the event unconsumed, so onClick still fires.
			m_oBtnPlayAllSongs
					.setOnTouchListener(new View.OnTouchListener() {
	
						@Override
						public boolean onTouch(View v, MotionEvent event) {
	
							int action = event.getAction();
							
							switch( action ){
							case MotionEvent.ACTION_DOWN:
								m_oIvPlayAll.setBackgroundResource(R.drawable.icon_play_on);
								break;
								
							case MotionEvent.ACTION_UP:
								m_oIvPlayAll.setBackgroundResource(R.drawable.icon_play);
								break;
								
							case MotionEvent.ACTION_CANCEL:
								m_oIvPlayAll.setBackgroundResource(R.drawable.icon_play);
								break;
							}
							
							return false;
						}
					});
	
			m_oOptionMusic = new OptionMenuMusic(this);
			
			m_oTimerHandler = new Handler();
			
			m_oRemotePlayerLayout = (FrameLayout) findViewById(R.id.music_folder_remote_layout);
			m_oRemotePlayerLayout.setOnClickListener(this);
			m_oBtnRemotePlayerPlayAndPause = (ImageView) findViewById(R.id.btn_music_folder_play_pause);
			m_oBtnRemotePlayerPlayAndPause.setOnClickListener(this);
	
			m_oTvRemoteSongTitle = (TextView) findViewById(R.id.txt_music_folder_songtilte);
			m_oTvRemoteArtist = (TextView) findViewById(R.id.txt_music_folder_artist);
			m_oTvRemoteTime = (TextView) findViewById(R.id.txt_music_folder_remote_time);
			
			m_oAudioPlayHandler = AudioPlayHandler.getInstance();
			m_oServiceToken = m_oAudioPlayHandler.bindToService(this, null);
			
			// The container id given here is where nextPage places its fragments.
			setFragmentManager(getSupportFragmentManager(), R.id.music_folder_layout);
		}
	}

	private void clearResource() {

		m_oBtnPlayAllSongs = null;
		m_oRemotePlayerLayout = null;
		m_oBtnRemotePlayerPlayAndPause = null;
		m_oTvRemoteSongTitle = null;
		m_oTvRemoteArtist = null;
		m_oTvRemoteTime = null;
		// Releases the service binding made in initResource.
		m_oAudioPlayHandler.unbindFromService(m_oServiceToken);

		m_oServiceToken = null;
		m_oAudioPlayHandler = null;
		m_oSongList = null;
	}

	private void refreshNow() {

		try {
			// Position and duration are cast to int for Util.getTimeString and shown as "position
			// / duration". The text is left unchanged while the list reports isClicking, and any
			// exception is printed and swallowed.
			long pos = m_oAudioPlayHandler.getPosition();
			
			String strTime = String.format("%s / %s",
										 Util.getTimeString((int)pos),
										 Util.getTimeString((int)m_oAudioPlayHandler.getDuration()));
									
			if( !m_oSongList.isClicking() ){
				m_oTvRemoteTime.setText( strTime );
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the metachanged and currentdeleted actions refresh the bar; playbackcomplete and
	 * playstatechanged are received but do nothing.
	 */
	private BroadcastReceiver m_oPlayerStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equals("kr.valnofen.tomplayerfull.metachanged")) {
				refreshButtonImages();

			}
			else if (action.equals("kr.valnofen.tomplayerfull.playbackcomplete")) {
				// do nothing as yet

			}
			else if (action.equals("kr.valnofen.tomplayerfull.playstatechanged")) {

			}
			else if (action.equals("kr.valnofen.tomplayerfull.currentdeleted")) {
				refreshButtonImages();
			}

		}
	};

	/**
	 * Each run reposts itself 500 ms later. registerHanlder starts the chain and
	 * unRegisterHanlder's removeCallbacks stops it; without that removal it would keep running
	 * after pause.
	 */
	Runnable m_oProgressbarUpdaterHandler = new Runnable() {
		@Override
		public void run() {

			refreshNow();
			m_oTimerHandler.postDelayed(m_oProgressbarUpdaterHandler, 500);
		}
	};

	private void registerHanlder() {

		Util.dLog(CLASS_TAG, ">>> [registerHanlder] <<<");
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("kr.valnofen.tomplayerfull.playstatechanged");
		filter.addAction("kr.valnofen.tomplayerfull.metachanged");
		filter.addAction("kr.valnofen.tomplayerfull.playbackcomplete");
		filter.addAction("kr.valnofen.tomplayerfull.currentdeleted");
		// Registers a copy of the filter built above.
		registerReceiver(m_oPlayerStatusListener, new IntentFilter(filter));
		
		// post runs the first refresh right away instead of after 500 ms.
		m_oTimerHandler.post(m_oProgressbarUpdaterHandler);

	}

	private void unRegisterHanlder() {

		Util.dLog(CLASS_TAG, ">>> [unRegisterHanlder] <<<");
		
		unregisterReceiver(m_oPlayerStatusListener);
		m_oTimerHandler.removeCallbacks(m_oProgressbarUpdaterHandler);

	}
		
	private void refreshButtonImages(){
		
		Util.dLog(CLASS_TAG, ">>> [refreshButtonImages] <<<");
		
		try{

			// The bar is shown only when the queue has at least one entry, with the pause image
			// while a track plays.
			if( m_oAudioPlayHandler != null && 
					m_oAudioPlayHandler.getQueue() != null && 
					m_oAudioPlayHandler.getQueue().length != 0 ){
				
				m_oRemotePlayerLayout.setVisibility(View.VISIBLE);
				m_oBtnRemotePlayerPlayAndPause.setBackgroundResource( m_oAudioPlayHandler.isPlaying() ? R.xml.btn_main_player_pause : R.xml.btn_main_player_play );
				
				m_oTvRemoteSongTitle.setText( m_oAudioPlayHandler.getTrackName() );
				m_oTvRemoteArtist.setText( m_oAudioPlayHandler.getArtistName() );
			}
			else{
				// With an empty or missing queue the bar is hidden and the button is reset to the
				// play image.
				m_oRemotePlayerLayout.setVisibility(View.GONE);
				m_oBtnRemotePlayerPlayAndPause.setBackgroundResource( R.xml.btn_main_player_play );
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void doPlayAndPause(){
		
		Util.dLog(CLASS_TAG, ">>> [doPlayAndPause] <<<");
		
		try {
			
			// The button image is set right away from the state before the toggle, rather than
			// waiting for a player broadcast.
			if( m_oAudioPlayHandler.isPlaying() ){
				m_oAudioPlayHandler.pause();
				m_oBtnRemotePlayerPlayAndPause.setBackgroundResource( R.xml.btn_main_player_play );
			}
			else{
				m_oAudioPlayHandler.play();
				m_oBtnRemotePlayerPlayAndPause.setBackgroundResource( R.xml.btn_main_player_pause );
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
