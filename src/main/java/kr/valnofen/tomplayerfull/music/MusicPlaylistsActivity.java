/*
 * Shows either the list of playlists or the songs of one list, chosen by whether the launching
 * intent carries extras, and keeps a small now-playing bar bound to the audio service. With no
 * extras the rows are playlists, the sub-header button opens playlist creation, and a background
 * counter fills in a song count for each row. With extras the TYPE extra picks recently added,
 * most played, or a stored playlist given by PLAYLIST_ID. The list view does the loading and
 * editing, reports back through onLoadingFinished, and context menu choices route to it or to the
 * player handler. While resumed, a broadcast receiver and a 500 ms timer keep the bar's track,
 * button and time current; onPause stops both and onDestroy unbinds the service.
 */
package kr.valnofen.tomplayerfull.music;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Menu;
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
import kr.valnofen.tomplayerfull.lists.MusicPlaylistsListView;
import kr.valnofen.tomplayerfull.player.AudioPlayHandler;
import kr.valnofen.tomplayerfull.player.AudioPlayerActivity;
import kr.valnofen.tomplayerfull.provider.PlayListDbHelper;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.UtilContextMenuHandler;
import kr.valnofen.tomplayerfull.util.UtilFileHandler;
import kr.valnofen.tomplayerfull.util.UtilIntentHandler;

public class MusicPlaylistsActivity extends BaseActivity implements 
View.OnClickListener , MusicPlaylistsListView.OnResponseListener{
	
	private static final String CLASS_TAG = "MusicPlaylistsBaseActivity";
	private MusicPlaylistsListView m_oSongList = null;
	private LinearLayout m_oLayoutListView = null;
	private ImageView m_oBtnHome = null;
	private TextView m_oTvHeaderTitle = null;
	private FrameLayout m_oBtnSubHeader = null;
	private ImageView m_oIvPlayAll = null;
	
	private FrameLayout m_oRemotePlayerLayout = null;
	private ImageView m_oBtnRemotePlayerPlayAndPause = null;
	private TextView m_oTvRemoteSongTitle = null;
	private TextView m_oTvRemoteArtist = null;
	private TextView m_oTvRemoteTime = null;
	private AudioPlayHandler m_oAudioPlayHandler = null;
	private AudioPlayHandler.ServiceToken m_oServiceToken = null;
	private Handler m_oTimerHandler = null;
	
	/**
	 * Song counts per list row, indexed by row position: slot 0 is filled by the most played
	 * query, slot 1 by the recently added query, and each later slot by the playlist at that row.
	 * A new array sized to the row count is made in onLoadingFinished before the counter thread
	 * starts.
	 */
	private Integer[] m_nDetailCounts = null;
	
	private MediaScannerConnection m_oMediaScanner = null;
	/**
	 * Path returned by the last delete, kept so the scanner client can derive its folder once the
	 * connection is up.
	 */
	private String m_strPathtoScan = null;
	private AsyncMusicCounter m_oAsyncMusicCounter = null;
	
	/**
	 * Receives one message per counted row from AsyncMusicCounter: what is the row index, arg1 the
	 * count, and arg2 is 1 only on the message that brings the number of finished counts up to the
	 * row count. Counts are stored as they arrive, but the list is redrawn only on that final
	 * message; with five rows, the fifth completed count triggers the redraw.
	 */
	private final Handler m_oHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	m_nDetailCounts[msg.what] = msg.arg1;
        	
        	if(msg.arg2 == 1)
        	{
        		m_oSongList.setDetailCounts(m_nDetailCounts);
        		m_oSongList.notifyDataSetChanged();
        	}
        }
    };
	
	
/**
 * Only metachanged and currentdeleted change the bar here; playbackcomplete and playstatechanged
 * are received but left without action. The receiver is registered in onResume and removed in
 * onPause, so changes made while the screen is hidden are picked up by the refresh in onResume.
 */
private final BroadcastReceiver m_oPlayerStatusListener = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("kr.valnofen.tomplayerfull.metachanged")) {
            	refreshButtonImages();
            } else if (action.equals("kr.valnofen.tomplayerfull.playbackcomplete")) {
            } else if(action.equals("kr.valnofen.tomplayerfull.playstatechanged")) {
            } else if (action.equals("kr.valnofen.tomplayerfull.currentdeleted")) {
            	refreshButtonImages();
            }
        }
    };
    
    /**
     * Redraws the time text and reposts itself every 500 ms, forming a loop that runs until
     * unRegisterHanlder removes the pending callback.
     */
    Runnable m_oProgressbarUpdaterHandler = new Runnable() {
    	public void run() {
      	
    		refreshNow();
    		m_oTimerHandler.postDelayed(m_oProgressbarUpdaterHandler, 500);
    	}
    };
    /**
     * On confirmed delete: in playlist mode the selected playlist is removed, otherwise the
     * selected song, and either call returns a path or null. A non-null path starts a scanner
     * connection, and the scan itself runs from m_oMediaclient once connected. The connection
     * object is created on first use and reused for later deletes.
     */
    DialogInterface.OnClickListener m_oOncliclistenerDelete = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
			if(m_oMediaScanner == null)
    		{
    			m_oMediaScanner = new MediaScannerConnection(MusicPlaylistsActivity.this, m_oMediaclient);
    		}
			Intent i = getIntent();
			Bundle oPrams = i.getExtras();
			if(oPrams == null)
			{
				
				m_strPathtoScan = m_oSongList.deletePlaylist(); 
				
			}
			else
			{
				m_strPathtoScan = m_oSongList.deleteSong();
			}
			
        	if(m_strPathtoScan != null)
        	{
        		 m_oMediaScanner.connect();
        	}
			
		}
	};
	
	/**
	 * Removes the selected song from the playlist whose id came in the PLAYLIST_ID extra. The menu
	 * entry leading here is only offered when extras are present and TYPE is neither of the two
	 * built-in views.
	 */
	DialogInterface.OnClickListener m_oOncliclistenerRemoveFromPlaylist = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
			
			Intent i = getIntent();
			Bundle oPrams = i.getExtras();
			String strId = oPrams.getString("PLAYLIST_ID");
			
			m_oSongList.removeFromPlaylist(strId);
			
		}
	};
    //***************************************************************************
    // Public
    @Override
	public void onCreate(Bundle savedInstanceState) {
		Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
		super.onCreate(savedInstanceState);
		
		
		setCurrentClassName(CLASS_TAG);
		setContentView(R.layout.music_playlists);
		
		
		// Must run before the branches below, which write to the header title and play-all icon
		// that it looks up.
		initResource();
		// Without an SD card only a toast is shown and no list view is created, so m_oSongList
		// stays null; onResume checks for that before reloading.
		if(!UtilFileHandler.checkSdCard()) {
			Toast.makeText(MusicPlaylistsActivity.this,R.string.MSG_NO_SDCARD,Toast.LENGTH_LONG).show();
		} else {
			// create,re-create music list
			if(m_oSongList == null) {	
				m_oSongList = new MusicPlaylistsListView(this);
			} else {
				m_oSongList.removeAllViews();
			}
			
			// Set before any request so the load result can be reported back to this activity
			// through onLoadingFinished.
			m_oSongList.setCallbackListner(this);

			Intent i = getIntent();
			Bundle oPrams = i.getExtras();
			
			// No extras means playlist mode. The sub-header then reads as a create action, which
			// matches onClick opening CreatePlaylistActivity in that mode.
			if(oPrams == null)
			{
				m_oSongList.requestPlayList();
				((TextView)findViewById(R.id.music_playlists_sub_text)).setText("Создать новый");
			}
			else
			{
				
				
				String strType = oPrams.getString("TYPE");
				if(strType.equalsIgnoreCase("ADDED_PLAYLISTS"))
				{
					m_oTvHeaderTitle.setText(getResources().getString(R.string.TITLE_PLAYLIST_ADDED));
					// 최근에 추가한
					
					m_oSongList.requestAddedPlayList();
				}    
				else if(strType.equalsIgnoreCase("HOT_PLAYLISTS"))
				{
					m_oTvHeaderTitle.setText(getResources().getString(R.string.TITLE_PLAYLIST_HOT));
					// 가장 많이 들은
					m_oSongList.requestHotPlayList();
				}
				else
				{
					// 해당 플레이 리스트의 곡
					
					
					String strId = oPrams.getString("PLAYLIST_ID");
					String strName = oPrams.getString("PLAYLIST_NAME");
					
					m_oTvHeaderTitle.setText(strName);
					m_oSongList.requestPlayListDetail(strId);
				}
				
				// In song mode the sub-header shows the play icon instead, and the touch listener
				// added in initResource swaps it while pressed.
				m_oIvPlayAll.setBackgroundResource(R.drawable.icon_play);
			}
			
			m_oLayoutListView.addView(m_oSongList);


		}
	}
	
    @Override
    protected void onResume() {
    	Util.dLog(CLASS_TAG, ">>> [onResume] <<<");
        super.onResume();
        
        
        
        // initResource is guarded by m_oLayoutListView, so this call does nothing when onCreate
        // has already run it.
        initResource();
        
        // Starts the receiver and the 500 ms time loop. The matching unRegisterHanlder in onPause
        // must stay paired with it, since unregistering a receiver that is not registered throws.
        registerHanlder();	// NOT Android LifeCycle
        // Brings the bar up to date with playback changes made while this screen was not
        // listening.
        refreshButtonImages();
        
        // Reloads the same list that onCreate chose, so edits made in other screens, such as
        // adding, reordering or renaming, show on return. On first start this follows the load
        // already requested in onCreate.
        if(m_oSongList != null)
        {
        	Intent i = getIntent();
			Bundle oPrams = i.getExtras();
			
			if(oPrams == null)
			{
				m_oSongList.requestPlayList();
				
			}
			else
			{
				String strType = oPrams.getString("TYPE");
				if(strType.equalsIgnoreCase("ADDED_PLAYLISTS"))
				{
					
					// 최근에 추가한
					m_oSongList.requestAddedPlayList();
				}    
				else if(strType.equalsIgnoreCase("HOT_PLAYLISTS"))
				{
					
					// 가장 많이 들은
					m_oSongList.requestHotPlayList();
				}
				else
				{
					String strId = oPrams.getString("PLAYLIST_ID");

					// 해당 플레이 리스트의 곡
					m_oSongList.requestPlayListDetail(strId);
				}
				
			}
        }
        
        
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
    //***************************************************************************
    // Interface
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_music_playlists_home: {
				UtilIntentHandler.nextHomeActivity(MusicPlaylistsActivity.this ,null);
				break;
			}
			// The sub-header means create in playlist mode, and its result is handled under
			// CONSTANTS_CONTEXTMENU_NEWPLAYLIST in onActivityResult. In song mode it starts
			// playback from the first row and opens the player.
			case R.id.music_playlists_playallsong: {
				Intent i = getIntent();
				Bundle oPrams = i.getExtras();
				if(oPrams == null)
				{
					Intent intent = new Intent(MusicPlaylistsActivity.this,CreatePlaylistActivity.class);
					startActivityForResult(intent, ContextMenuItems.CONSTANTS_CONTEXTMENU_NEWPLAYLIST);
				}
				else
				{
					m_oSongList.playAll(0);
					UtilIntentHandler.nextReorderActivity(MusicPlaylistsActivity.this, AudioPlayerActivity.class ,null);
				}
				
				break;
			}
			
			case R.id.music_playlists_remote_layout: {
				UtilIntentHandler.nextReorderActivity(MusicPlaylistsActivity.this, AudioPlayerActivity.class ,null);
				break;
			}
			case R.id.btn_music_playlists_play_pause: {
				doPlayAndPause();
				break;
			}
		}
	}
	
    //***************************************************************************
    // Private
    private void initResource() {
    	Util.dLog(CLASS_TAG, ">>> [initResource] ");
  		// The body runs only while m_oLayoutListView is null. Lookups, listeners, the timer
  		// handler and the service binding are therefore set up once per instance, even though both
  		// onCreate and onResume call this.
  		if(m_oLayoutListView == null) {
  			m_oLayoutListView = (LinearLayout)findViewById(R.id.music_playlists_listlayout);
  			
  			m_oTvHeaderTitle = (TextView)findViewById(R.id.music_playlists_header_title);
  			m_oBtnHome = (ImageView)findViewById(R.id.btn_music_playlists_home);
  			m_oBtnHome.setOnClickListener(this);
  			
  			m_oBtnSubHeader =(FrameLayout)findViewById(R.id.music_playlists_playallsong); 
  			m_oBtnSubHeader.setOnClickListener(this);
  			m_oIvPlayAll = (ImageView)findViewById(R.id.music_playlists_sub_text_icon);
  			
  			
  			
  			// The pressed-state icon swap is only added in song mode, where the sub-header shows
  			// the play icon. Returning false leaves the event unconsumed, so the click listener
  			// still fires.
  			if(this.getIntent().getExtras() != null)
  			{
  				m_oBtnSubHeader.setOnTouchListener(new View.OnTouchListener() {
					
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getAction();

						switch(action){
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
  			}
  			
  			// registerHanlder posts the time loop on this handler, so it must exist before
  			// onResume registers.
  			m_oTimerHandler =  new Handler();

  			m_oRemotePlayerLayout = (FrameLayout)findViewById(R.id.music_playlists_remote_layout);
  			m_oRemotePlayerLayout.setOnClickListener(this);
  		    m_oBtnRemotePlayerPlayAndPause = (ImageView) findViewById(R.id.btn_music_playlists_play_pause);
  			m_oBtnRemotePlayerPlayAndPause.setOnClickListener(this);
  			
  			m_oTvRemoteSongTitle = (TextView)findViewById(R.id.txt_music_playlists_songtilte);
  			m_oTvRemoteArtist = (TextView)findViewById(R.id.txt_music_playlists_artist);
  			m_oTvRemoteTime = (TextView)findViewById(R.id.txt_music_playlists_remote_time);
  			
  			// The token is kept so clearResource can unbind this same binding.
  			m_oAudioPlayHandler = AudioPlayHandler.getInstance();
  			m_oServiceToken = m_oAudioPlayHandler.bindToService(this,null);
  			
  			
  		}
  		
    }
	
    /**
     * Called from onDestroy. Drops view references, unbinds from the player service with the token
     * from initResource, and closes a scanner connection if one was ever created.
     */
    private void clearResource() {
    	m_oLayoutListView = null;
		m_oTvHeaderTitle = null;
		m_oBtnHome = null;
		m_oRemotePlayerLayout =null;
		m_oBtnRemotePlayerPlayAndPause = null;
		m_oTvRemoteSongTitle =null;
		m_oTvRemoteArtist =null;
		m_oTvRemoteTime =null;
		m_oAudioPlayHandler.unbindFromService(m_oServiceToken);
  		m_oServiceToken = null;
  		m_oAudioPlayHandler = null;
		// A scan still running when the screen closes is let go here.
		if (m_oMediaScanner != null)
			m_oMediaScanner.disconnect();
    }
	/**
	 * Formats position and duration, each cast to int and passed to Util.getTimeString, as
	 * "position / duration". The text is left alone while the list reports isClicking. Any
	 * exception is printed, and the timer loop keeps running because the runnable reposts
	 * regardless.
	 */
	private void refreshNow()
	{
		try
		{
			long pos = m_oAudioPlayHandler.getPosition();
			String strTime = String.format("%s / %s",Util.getTimeString((int)pos), Util.getTimeString((int)m_oAudioPlayHandler.getDuration()));
			if(m_oSongList.isClicking() != true)
				m_oTvRemoteTime.setText(strTime);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The filter lists the four player actions the receiver checks. post runs the first refresh at
	 * once, and the runnable reposts itself from then on.
	 */
	private void registerHanlder() {
    	Util.dLog(CLASS_TAG, ">>> [registerHanlder] <<<");
        IntentFilter f = new IntentFilter();
        f.addAction("kr.valnofen.tomplayerfull.playstatechanged");
        f.addAction("kr.valnofen.tomplayerfull.metachanged");
        f.addAction("kr.valnofen.tomplayerfull.playbackcomplete");
        f.addAction("kr.valnofen.tomplayerfull.currentdeleted");
        registerReceiver(m_oPlayerStatusListener, new IntentFilter(f));

        m_oTimerHandler.post(m_oProgressbarUpdaterHandler);
    }
    
    private void unRegisterHanlder() {
    	Util.dLog(CLASS_TAG, ">>> [unRegisterHanlder] <<<");
    	unregisterReceiver(m_oPlayerStatusListener);
 
        m_oTimerHandler.removeCallbacks(m_oProgressbarUpdaterHandler);
    }

	/**
	 * With no handler, a null queue or an empty queue, the bar is hidden and its button reset to
	 * play. Otherwise the bar is shown with pause while playing and play when not, along with the
	 * current track and artist names. An exception is printed and leaves whatever was already set.
	 */
	private void refreshButtonImages() {
		Util.dLog(CLASS_TAG, ">>> [refreshButtonImages] <<<");
		try {
			 if(m_oAudioPlayHandler == null || m_oAudioPlayHandler.getQueue() == null || m_oAudioPlayHandler.getQueue().length == 0)
			 {
				 m_oRemotePlayerLayout.setVisibility(View.GONE);
				 m_oBtnRemotePlayerPlayAndPause.setBackgroundResource(R.xml.btn_main_player_play);
					
			 }
			 else
			 {
				 
				 m_oRemotePlayerLayout.setVisibility(View.VISIBLE);
					if(m_oAudioPlayHandler.isPlaying() == true)
						m_oBtnRemotePlayerPlayAndPause.setBackgroundResource(R.xml.btn_main_player_pause);
					else
						m_oBtnRemotePlayerPlayAndPause.setBackgroundResource(R.xml.btn_main_player_play);
				 
				 m_oTvRemoteSongTitle.setText(m_oAudioPlayHandler.getTrackName());
				 m_oTvRemoteArtist.setText(m_oAudioPlayHandler.getArtistName());
			 } 
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Toggles on the handler's current state and sets the button to the action the next tap will
	 * take: after pausing it shows play, and after starting it shows pause.
	 */
	private void doPlayAndPause() {
		Util.dLog(CLASS_TAG, ">>> [doPlayAndPause] <<<");
		try {

			if (m_oAudioPlayHandler.isPlaying()) {
				m_oAudioPlayHandler.pause();
				m_oBtnRemotePlayerPlayAndPause
						.setBackgroundResource(R.xml.btn_main_player_play);

			} else {
				m_oAudioPlayHandler.play();
				m_oBtnRemotePlayerPlayAndPause
						.setBackgroundResource(R.xml.btn_main_player_pause);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	//***************************************************************************
    //Implement interface : CallBack
	@Override
	public void onLoadingFinished(ArrayList<?> MusicListDatas) {

		
		
		Intent i = getIntent();
		Bundle oPrams = i.getExtras();
		
		// Counting runs only in playlist mode. A new counts array and thread are made on every
		// load, so each reload recounts from zero.
		if(oPrams == null)
		{
			m_nDetailCounts = new Integer[MusicListDatas.size()];
			m_oAsyncMusicCounter = new AsyncMusicCounter();
			m_oAsyncMusicCounter.setListData(MusicListDatas);
			m_oAsyncMusicCounter.start();
		}
		
		 
		// The context menu is only registered once the list has rows.
		if(MusicListDatas != null && MusicListDatas.size() != 0)
		{
			registerForContextMenu(m_oSongList);
		}
    		
	}
	
	/**
	 * Splits the selected row data with Util.getDataFromString and takes field 1 as the id, unless
	 * it reads NULL in any letter case, in which case field 0 is used. Fields "12","NULL" give 12,
	 * and "12","34" give 34. A value that does not parse as a long gives -1, which
	 * onActivityResult tests before adding.
	 */
	private long makeIdForPlaylist()
    {
    	String strItems = m_oSongList.getSelectedData();
    	String[] item = Util.getDataFromString(strItems);
    	
    	String strId;
    	if(item[1].equalsIgnoreCase("NULL"))
    	{
    		strId = item[0];
    	}
    	else
    	{
    		strId =item[1];
    	}
    	
    	
    	long nId = -1;
    	try
    	{
    		nId = Long.parseLong(strId);
    	}
    	catch(Exception e){}
    	
    	return nId;
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode) {
		    case ContextMenuItems.CONSTANTS_CONTEXTMENU_NEWPLAYLIST: {
		    	if(resultCode == Activity.RESULT_OK) {
		    		
		    		// The new playlist's id is the last path segment of the returned URI. The
		    		// selected row's id, when it parses, is added to that playlist with the name
		    		// from the NAME extra. In playlist mode the list then reloads, and the
		    		// callback is set again.
		    		Uri uri = intent.getData();
		    		if(uri != null) {
		    			long lId = makeIdForPlaylist();
		    			if(lId != -1)
		    			{
		    				long[] list = new long[1];
			    			list[0] = lId;
			    			String name = intent.getStringExtra("NAME");
			    			
			    			m_oAudioPlayHandler.addToPlaylist(this,list
			    					, Long.parseLong(uri.getLastPathSegment()), name);
		    			}
		    			
		    			//Refresh
		    			
		    			Intent i = getIntent();
		    			Bundle oPrams = i.getExtras();
		    			if(oPrams == null)
		    			{
		    				m_oSongList.requestPlayList();
			    			m_oSongList.setCallbackListner(this);
		    			}
		    			
						
		    		}
		    	}
		    	break;
		    }
		    // Reloads the playlist list, so row counts are recomputed through onLoadingFinished
		    // after songs were added.
		    case ContextMenuItems.CONSTANTS_CONTEXTMENU_ADD_SONGS: {
		    	if(resultCode == Activity.RESULT_OK) {
		    		
		    		
		    			//Refresh
		    			m_oSongList.requestPlayList();
		    			m_oSongList.setCallbackListner(this);
		    		
						
		    		
		    	}
		    	break;
		    }
		    
		    // After a rename, the list reloads only when the result carries a URI.
		    case ContextMenuItems.CONSTANTS_CONTEXTMENU_RENAME: {
		    	if(resultCode == Activity.RESULT_OK) {
		    		
		    		Uri uri = intent.getData();
		    		if(uri != null) {
		    			
			    		
			    			//Refresh
			    			m_oSongList.requestPlayList();
			    			m_oSongList.setCallbackListner(this);
		    			
							
		    		}
		    	}
		    	break;
		    }
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
    	
    	Intent i = getIntent();
		Bundle oPrams = i.getExtras();
		
		menu.setHeaderIcon(R.drawable.icon_context_music);
		menu.add(Menu.NONE , ContextMenuItems.CONSTANTS_CONTEXTMENU_PLAY, Menu.NONE, R.string.MENU_TITLE_PLAY);
		// Play is always offered. In playlist mode the header is field 1 of the row. Rows 0 and 1,
		// the two rows the counter fills from the most played and recently added queries, offer
		// only Play; later rows also get add songs, reorder, rename and delete.
		if(oPrams == null)
		{
			
			
			String[] item1 = Util.getDataFromString(m_oSongList.getSelectedData());
			menu.setHeaderTitle(item1[1]);
			
			
			if(m_oSongList.getCurrentPosition() != 0 && m_oSongList.getCurrentPosition() != 1)
			{
				menu.add(Menu.NONE , ContextMenuItems.CONSTANTS_CONTEXTMENU_ADD_SONGS, Menu.NONE, R.string.MENU_TITLE_ADDSONGS);
				menu.add(Menu.NONE , ContextMenuItems.CONSTANTS_CONTEXTMENU_REORDER, Menu.NONE, R.string.MENU_TITLE_REORDER);
				menu.add(Menu.NONE , ContextMenuItems.CONSTANTS_CONTEXTMENU_RENAME, Menu.NONE, R.string.MENU_TITLE_RENAME);
				menu.add(Menu.NONE , ContextMenuItems.CONSTANTS_CONTEXTMENU_DELETE, Menu.NONE, R.string.MENU_TITLE_DELETEPLAYLIST);
			}
		}
		else
		{
			// In song mode the header is field 2 of the row, followed by delete, share and an
			// add-to-playlist submenu filled by UtilContextMenuHandler.
			String[] item1 = Util.getDataFromString(m_oSongList.getSelectedData());
			menu.setHeaderTitle(item1[2]);
			
			String strType = oPrams.getString("TYPE");
			menu.add(Menu.NONE , ContextMenuItems.CONSTANTS_CONTEXTMENU_DELETE, Menu.NONE, R.string.MENU_TITLE_DELETE);
			menu.add(Menu.NONE , ContextMenuItems.CONSTANTS_CONTEXTMENU_SHARE, Menu.NONE, R.string.MENU_TITLE_SHARE);
			
			SubMenu sub = menu.addSubMenu(Menu.NONE , ContextMenuItems.CONSTANTS_CONTEXTMENU_ADDTOPLAYLIST, Menu.NONE, R.string.MENU_TITLE_ADDTOPLAYLIST);
			UtilContextMenuHandler.makePlaylistMenu(this ,sub);
			// The recently added and most played views offer no remove-from-playlist entry, since
			// they are not stored playlists.
			if(!strType.equalsIgnoreCase("ADDED_PLAYLISTS") && !strType.equalsIgnoreCase("HOT_PLAYLISTS"))
			{
				menu.add(Menu.NONE , ContextMenuItems.CONSTANTS_CONTEXTMENU_REMOVEFROMPLAYLIST, Menu.NONE, R.string.MENU_TITLE_REMOVEFROMPLAYLIST);
			}
		}
		
		
    	
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	
    	switch (item.getItemId()) {
    	
	    	// Adds the selected row's id from makeIdForPlaylist, wrapped as a one-element array,
	    	// to the current queue.
	    	case ContextMenuItems.CONSTANTS_CONTEXTMENU_CURRENT_PLAYLIST: {
	    		long lId = makeIdForPlaylist();
	    		long[] list = new long[1];
	    		list[0] = lId;
				m_oAudioPlayHandler.addToCurrentPlaylist(this,list);
	    		return true;
	    	}
	    	// The selected row is added to the new playlist later, in onActivityResult, once its
	    	// URI is known.
	    	case ContextMenuItems.CONSTANTS_CONTEXTMENU_NEWPLAYLIST: {
	    		Intent intent = new Intent(MusicPlaylistsActivity.this,CreatePlaylistActivity.class);
				startActivityForResult(intent, ContextMenuItems.CONSTANTS_CONTEXTMENU_NEWPLAYLIST);
	    		return true;
	    	}
	    	case ContextMenuItems.CONSTANTS_CONTEXTMENU_PLAYLIST_SELECTED: {
	    		long lId = makeIdForPlaylist();
	    		long[] list = new long[1];
	    		list[0] = lId;
				// The target playlist id is read from the playlist extra of the item's intent, 0
				// if absent, and the item title is passed as its name.
				long playlist = item.getIntent().getLongExtra("playlist", 0);
				m_oAudioPlayHandler.addToPlaylist(this, list, playlist,item.getTitle().toString());
	    		return true;
	    	}
	    	// In playlist mode the selected playlist is played; in song mode the list is played
	    	// from the selected row. Either way the player screen is opened.
	    	case ContextMenuItems.CONSTANTS_CONTEXTMENU_PLAY: {
	    		
	    		Intent i = getIntent();
    			Bundle oPrams = i.getExtras();
    			if(oPrams == null)
    			{
    				m_oSongList.playPlaylist();	
    			}
    			else
    			{
    				
    				m_oSongList.playAll(m_oSongList.getCurrentPosition());
    			}
				
				
    			UtilIntentHandler.nextReorderActivity(MusicPlaylistsActivity.this, AudioPlayerActivity.class ,null);
			return true;
		    }
	    	// Delete and remove first ask for confirmation through the list view; the actual work
	    	// runs in the dialog listeners declared above.
	    	case ContextMenuItems.CONSTANTS_CONTEXTMENU_DELETE: {
	    		
	    		m_oSongList.checkDelete(m_oOncliclistenerDelete);
	    		
	    		return true;
		    }
	    	case ContextMenuItems.CONSTANTS_CONTEXTMENU_REMOVEFROMPLAYLIST: {
	    		
	    		m_oSongList.checkRemove(m_oOncliclistenerRemoveFromPlaylist);
	    		
	    		return true;
		    }
	    	case ContextMenuItems.CONSTANTS_CONTEXTMENU_SHARE:{
	    		
	    		m_oSongList.sendSong();
	    		
	    		return true;
	    	}
    		// Add songs, reorder and rename each pass field 0 as id and field 1 as name; the name
    		// key is NAME here and name for the other two. Add songs and rename return results
    		// that trigger a reload, while reorder's changes show through the reload in onResume.
    		case ContextMenuItems.CONSTANTS_CONTEXTMENU_ADD_SONGS:{
    			
    			String strItems = m_oSongList.getSelectedData();
    			String[] _item = Util.getDataFromString(strItems);
    			
    			Intent intent = new Intent(MusicPlaylistsActivity.this,AddsongsPlaylistActivity.class);
    			
    			intent.putExtra("NAME", _item[1]);
    			intent.putExtra("id", _item[0]);
				startActivityForResult(intent, ContextMenuItems.CONSTANTS_CONTEXTMENU_ADD_SONGS);
				
    			
    			return true;
    		}
    		case ContextMenuItems.CONSTANTS_CONTEXTMENU_REORDER:{
    			
    			String strItems = m_oSongList.getSelectedData();
    			String[] _item = Util.getDataFromString(strItems);
	    		
    			Intent intent = new Intent(MusicPlaylistsActivity.this,ReorderPlaylistActivity.class);
    			
    			intent.putExtra("name", _item[1]);
    			intent.putExtra("id", _item[0]);
				startActivity(intent);
				
    			return true;
    		}
    		case ContextMenuItems.CONSTANTS_CONTEXTMENU_RENAME:{
    			
    			String strItems = m_oSongList.getSelectedData();
    			String[] _item = Util.getDataFromString(strItems);
    			
    			Intent intent = new Intent(MusicPlaylistsActivity.this,RenamePlaylistActivity.class);
    			
    			intent.putExtra("name", _item[1]);
    			intent.putExtra("id", _item[0]);
				startActivityForResult(intent, ContextMenuItems.CONSTANTS_CONTEXTMENU_RENAME);
				
    			return true;
    		}
	    	
		}
    	
		// Ids not handled above fall through to the default handling.
		return super.onContextItemSelected(item);
	}	    
    
    /**
     * Once connected, the scanner is given the folder of m_strPathtoScan, cut just after its last
     * slash: for /sdcard/Music/a.mp3 it scans /sdcard/Music/. The connection is closed when the
     * scan reports completion.
     */
    private MediaScannerConnection.MediaScannerConnectionClient m_oMediaclient = new MediaScannerConnection.MediaScannerConnectionClient(){

		@Override
		public void onMediaScannerConnected() {
			String path = m_strPathtoScan.substring(0, m_strPathtoScan.lastIndexOf('/')+1);
			
			m_oMediaScanner.scanFile(path, null); 
			
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {

			
			// After the scan, a MEDIA_MOUNTED broadcast for external storage is sent (below Android
			// 4.4, where an app may send it), and then the connection is closed. A later delete
			// connects again.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"+ Environment.getExternalStorageDirectory())));
			m_oMediaScanner.disconnect();
			
		}
    	
    };

    /**
     * Counts the songs behind each playlist-mode row off the calling thread. Row 0 is counted
     * synchronously from the play count table, while row 1 and each row from 2 up use
     * AsyncQueryHandler queries whose token is the row index. Every non-null result increments
     * m_nCnt and posts a message to m_oHandler, and completion is signalled when m_nCnt reaches
     * the row count.
     */
    private class AsyncMusicCounter extends Thread {

		QueryHandler m_oQueryHandler = null;
		ArrayList<?> m_oListData = null;
		int m_nCnt = 0 ;
		public AsyncMusicCounter()
    	{
    		// Built in the constructor, so on the thread that creates the counter.
    		// AsyncQueryHandler delivers onQueryComplete on that thread's looper, not on the
    		// counter thread.
    		m_oQueryHandler = new QueryHandler(getApplicationContext().getContentResolver());
    	}
		public void setListData(ArrayList<?> listData)
		{
			m_oListData = listData;
		}
    	public void run() {
    		
    		getHotPlayList();
    		getAddedCursor(m_oQueryHandler);
    		// Starting at 2 skips the two rows counted above. Field 0 of each row is passed as the
    		// playlist id, and i is the token, so the count lands in slot i.
    		for(int i = 2; i < m_oListData.size() ; i++)
    		{
    			String strItems = (String)m_oListData.get(i);
				String[] item = Util.getDataFromString(strItems);
				
				
				getPlayListDetailCursor(m_oQueryHandler, item[0] ,i);
    			
    		}
    		
    	}
    	
    	/**
    	 * Queries the 25 rows with the highest MUSIC_COUNT, so the count stored in slot 0 is at
    	 * most 25. A null cursor posts nothing and leaves m_nCnt unchanged.
    	 */
    	public void getHotPlayList()
    	{
    		String[] mCols = {"MUSIC_KEY"};
    		Cursor cursor = getContentResolver().query(PlayListDbHelper.CONTENT_URI, mCols , null, null, "MUSIC_COUNT DESC LIMIT 25");
    		
    		if(cursor != null)
    		{
    			m_nCnt++;
    			
    			int cnt = cursor.getCount();
    			cursor.close();
    			Message msg = new Message();
    			msg.arg1 = cnt;
    			msg.arg2 = m_oListData.size() == m_nCnt ? 1 : 0;
    			msg.what = 0;
    			m_oHandler.sendMessage(msg);
    			
    		}
    		
    	}
    	/**
    	 * Queues a query on external audio for rows with a non-empty title, newest DATE_ADDED
    	 * first, limited to 25, under token 1 so the result fills slot 1. It always returns null;
    	 * the count arrives in QueryHandler.
    	 */
    	private Cursor getAddedCursor(AsyncQueryHandler async)
    	{
    	        String[] mCols = { "_id" };
    	        StringBuilder where = new StringBuilder();
    	        
    	        where.append(MediaStore.Audio.Media.TITLE + " != ''");
    	        
    	        String whereclause = where.toString();
    	        
    	        if(async != null) {
    	        	async.startQuery(1, null,
    	    				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCols, whereclause,
						null,  MediaStore.Audio.Media.DATE_ADDED + " DESC LIMIT 25");
    	        }
    	        
    	        return null;
    	}

    	/**
    	 * Queues a query on the members of playlist strId, in play order and keeping only rows
    	 * with a non-empty title, under the row's token. A null id queues nothing, and the method
    	 * always returns null.
    	 */
    	private Cursor getPlayListDetailCursor(AsyncQueryHandler async , String strId , int token) {
    			     		        
    	        String[] oColsPlaylist = { "_id" };
    	        
    	        StringBuilder where = new StringBuilder();
    	        where.append(MediaStore.Audio.Media.TITLE + " != ''");
    	   
    	        if(strId != null) {
	    			Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.valueOf(strId));
	    	    
	    			if(async != null){
	    				async.startQuery(token, null, uri, oColsPlaylist, where.toString(), null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
	    			}
    	        }
	    	    return null;
    	 }
    	
    	class QueryHandler extends AsyncQueryHandler{

    		QueryHandler(ContentResolver res) {
    			super(res);
    		}
    		
    		/**
    		 * Reads the count, closes the cursor, and posts the count under the query token with
    		 * the same last-result flag that getHotPlayList computes. A null cursor posts nothing.
    		 */
    		@Override
    		protected void onQueryComplete(int token , Object cookie, Cursor cursor) {
    			
    			if(cursor != null)
    			{
    				m_nCnt++;
    				int cnt = cursor.getCount();
    				cursor.close();
    				Message msg = new Message();
    				msg.arg1 = cnt;
    				msg.arg2 = m_oListData.size() == m_nCnt ? 1 : 0;
    				msg.what = token;
    				m_oHandler.sendMessage(msg);
    				
    			}
    			
    		}
    	}

	}
    
}
