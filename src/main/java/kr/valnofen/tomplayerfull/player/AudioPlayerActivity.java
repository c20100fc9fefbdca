/*
 * Runs the full-screen music player screen on top of a playback service that is reached only
 * through the AudioPlayHandler singleton. initResource finds the views and binds to the service,
 * and must run before anything else; a null check on m_oBtnPlayAndPause keeps it to a single pass,
 * and clearResource in onDestroy unbinds. Between onResume and onPause, service broadcasts redraw
 * the title, art and buttons, and a 500 ms runnable redraws position and progress. Buttons,
 * swipes, volume keys and the option popup become AudioPlayHandler calls. Lyrics are read from and
 * written to the file's tag through jaudiotagger, staged in the shared m_strLyrics, and shown in a
 * panel that can hold a screen wake lock.
 */
package kr.valnofen.tomplayerfull.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import kr.valnofen.tomplayerfull.ApplicationStatus;
import kr.valnofen.tomplayerfull.ContextMenuItems;
import kr.valnofen.tomplayerfull.LyricsSearchActivity;
import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.SettingActivity;
import kr.valnofen.tomplayerfull.SystemConfig;
import kr.valnofen.tomplayerfull.custom.CustomVolume2;
import kr.valnofen.tomplayerfull.custom.CustomVolume2.CustomVolumePositionListener;
import kr.valnofen.tomplayerfull.framework.BaseActivity;
import kr.valnofen.tomplayerfull.music.CreatePlaylistActivity;
import kr.valnofen.tomplayerfull.music.MusicAlbumsActivity;
import kr.valnofen.tomplayerfull.music.MusicPlaylistsNowActivity;
import kr.valnofen.tomplayerfull.popup.OptionMenuPlayer;
import kr.valnofen.tomplayerfull.ringdroid.RingdroidEditActivity;
import kr.valnofen.tomplayerfull.util.AsyncImageLoaderFromFile;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.UtilAlbumArtHandler;
import kr.valnofen.tomplayerfull.util.UtilContextMenuHandler;
import kr.valnofen.tomplayerfull.util.UtilIntentHandler;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;

/**
 * The activity is its own click, gesture and touch listener. onClick dispatches on view id, and
 * gesture callbacks arrive only through the album art, the one view given this activity as touch
 * listener.
 */
public class AudioPlayerActivity extends BaseActivity
		implements View.OnClickListener, OnGestureListener, OnTouchListener {    
	
	private final static String CLASS_TAG = "AudioPlayerActivity";
	/**
	 * Swipe thresholds in pixels and pixels per second, used by onFling: horizontal travel must
	 * pass 120, speed must pass 200, and vertical drift must stay within 250.
	 */
	private final int SWIPE_MIN_DISTANCE = 120; 
	private final int SWIPE_MAX_OFF_PATH = 250;
	private final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * Created in initResource with this activity as listener; onTouch checks it for null before
	 * feeding events.
	 */
	private GestureDetector gestureScanner;
	
	private ImageView 	m_oBtnHome = null,
						m_oBtnPlayAndPause = null,
						m_oBtnPlayBackward = null,
						m_oBtnPlayforward = null,
						m_oBtnPlayLoop = null,
						m_oBtnPlayShuffle = null,
						m_oBtnSearch, m_oBtnSearchGoogle, m_oBtnSearchNaver, m_oBtnSearchDaum, m_oBtnSearchYahoo, 
						m_oBtnSaveLyrics, m_oBtnCancelLyrics, m_oBtnEqualizer, m_oBtnRington;
	private ImageView   m_oBtnEqclose = null, m_oBtnEqhide = null;
	private LinearLayout m_oImgEqopen = null;
	private ImageView   m_oBtnGoPlaylist = null;
	private LinearLayout m_oLayoutNoLyrics, m_oLayoutSearch, m_oLayoutSaveLyrics = null ;
	private FrameLayout  m_oLayoutLyrics = null ;
	private ScrollView m_oScrollViewLyrics = null;
	private TextView  m_oTvLyrics = null;
	/**
	 * Holds the lyrics text shared between the tag read or write and the runnable that later
	 * updates the views, so both stages see the same value.
	 */
	private String m_strLyrics;
	/**
	 * While isCopyLyrics is true, AsyncLyricsLoader leaves the text view alone so pasted lyrics
	 * survive until saved or cancelled. lyricsSaveOk carries the result of the last setLyrics call
	 * to the runnable that reports it.
	 */
	private boolean isCopyLyrics = false, lyricsSaveOk = false;
	/**
	 * Screen-bright lock, acquired only while the lyrics panel is open and the screen-lock setting
	 * is on, and released in onPause or when the panel is closed.
	 */
	private WakeLock m_oWakeLock;
	private RelativeLayout m_oLayoutMain;
	
	/**
	 * Request code for LyricsSearchActivity; on return, onActivityResult reads the clipboard
	 * instead of the result intent.
	 */
	public static final int ACTIVITY_REQUEST_LYRICS_SEARCH = 10001;

	private ImageView   m_oImgAlbumArt = null;
	private TextView    m_oTvSongTitle = null,
						m_oTvArtist = null,
						m_oTvPosition = null,
						m_oTvDuration = null;
	private AudioPlayHandler	m_oAudioPlayHandler = null;
	/**
	 * Token returned by bindToService, handed back to unbindFromService in clearResource.
	 */
	private AudioPlayHandler.ServiceToken m_oServiceToken = null;
	
	private AsyncImageLoaderFromFile 	m_oImageLoader = null;
	private UtilAlbumArtHandler 	m_oAlbumArtHandler = null;
	
	private SeekBar m_oCustomProgress = null;
	/**
	 * Seek bar scale, so progress over 1000 is the played fraction of the track.
	 */
	public static final int CONSTANTS_PROGRESS_MAX = 1000;
	/**
	 * True while the user drags the seek bar, so refreshNow does not move the thumb under the
	 * finger.
	 */
	private boolean m_blIsControlProgress = false;
	/**
	 * One-shot gate set by the add-to-playlist option; onCreateContextMenu fills the menu only
	 * when it is set and clears it at once.
	 */
	private boolean m_blIsAbleToOpenContextMenu = false;
	private boolean m_blIsLyricsSearchMode = false;		// submanager 돌아올때는, [onCreate]를 제끼고 곧바로 [onResume]을 타고, 이윽고 [updateTrackInfo()] 함수를 타게 된다. 때문에 [updateTrackInfo()]를 통해서 가사정보를 읽어오나, 가사검색모드에서 돌아온 가사정보가 곧바로 읽혀버린다. (곧 바로 덮어씌어 버린다)
																	// 그래서 이 변수를 추가해서 가사 검색모드에서 돌아온 경우는 가사정보를 읽지 않도록 함.
	private long m_lPosOverride=-1;
	/**
	 * Track length in ms, cached by updateTrackInfo; while it is zero, refreshNow shows the
	 * placeholder time and a full bar.
	 */
	private long m_lCurDuration = 0;
	
	/**
	 * Both handlers are created in initResource, from onCreate, so they post to the main thread's
	 * looper and may touch views.
	 */
	private Handler m_oTimerHandler = null;
	private Handler m_oLyricsHandler = null;
	private ApplicationStatus m_oApplicationStatus = ApplicationStatus.getInstance();
	
	
	/**
	 * Stays null until initResource runs; the volume key branches test it before using the audio
	 * manager.
	 */
	private CustomVolume2 m_oVolumeHandler = null;
	private AudioManager m_oAudioManager = null;

	public AudioPlayerActivity() {
		super();
		m_oVolumeHandler = null;
		m_oAudioManager = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
		
		super.onCreate(savedInstanceState);
		
		// The layout must be set before initResource, which looks up every view in it.
		setContentView(R.layout.main_player);
		initResource();
		
		// Runs after initResource because it needs the audio manager and dial assigned there.
		this.refreshCustomVolumeImg();
	}

	@Override
	protected void onResume() {
		Util.dLog(CLASS_TAG, ">>> [onResume] <<<");

		super.onResume();
		
		// Does nothing unless clearResource has nulled the fields, so repeated resumes do not
		// rebind or rebuild listeners.
		initResource();
		
		refreshButtonImages();
		
		this.refreshCustomVolumeImg();
		
		// Starts the broadcast receiver and progress loop and refreshes the track, so the screen
		// catches up with any change made while paused.
		registerHanlder();
		
		// A lyrics panel left open across a pause gets its wake lock back, because onPause
		// released it.
		if(m_oLayoutLyrics.getVisibility()==View.VISIBLE){ 
			if(SystemConfig.getInstance().IsScreenLock()){
				if(m_oWakeLock != null){
					m_oWakeLock.acquire();
				}
			}
		}
	}
	
	@Override
	protected void onPause() {
		Util.dLog(CLASS_TAG, ">>> [onPause] <<<");
		
		super.onPause();

		// Pairs with registerHanlder in onResume, so no receiver or progress callback runs while
		// the screen is hidden.
		unRegisterHanlder();
		
		if(m_oWakeLock.isHeld()){
			m_oWakeLock.release();
		}
	}
	
	@Override
	protected void onDestroy() {
		Util.dLog(CLASS_TAG, ">>> [onDestroy] <<<");
		
		super.onDestroy();
		
		// Drops view references and unbinds the service through the stored token.
		clearResource();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// Three request codes arrive here: the new-playlist screen, the lyrics search screen and
		// the now-playing list (10002). onActivityResult runs before onResume, so state set here
		// is seen by the updateTrackInfo call that onResume triggers.
		switch (requestCode) {
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_NEWPLAYLIST:
			if(resultCode == RESULT_OK){
				
				// The created playlist's id is the last segment of the returned uri; a uri ending
				// in 42 adds the current song to playlist 42 under the name passed in the NAME
				// extra.
				Uri uri = intent.getData();	
				if(uri != null){ 
					long lId = m_oAudioPlayHandler.getAudioId();
					long [] list = new long[1];
					list[0] = lId;
					String name = intent.getStringExtra("NAME");
					
					m_oAudioPlayHandler.addToPlaylist(this, list, Long.parseLong(uri.getLastPathSegment()), name);
				}
				
			}
			break;
		
		case ACTIVITY_REQUEST_LYRICS_SEARCH:
			try {
				// The search screen returns lyrics through the clipboard, so its text becomes the
				// candidate lyrics.
				ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				String Paste = cm.getText() == null ? null : cm.getText().toString();
				// Non-blank clipboard text is shown with the save panel; anything else opens the
				// no-lyrics state.
				if(Paste != null && !Paste.trim().equals("") ){
						// 일단 Lyrics를 저장하기 위해서 Scrollview를 오픈해 놓는다.
						m_oTvLyrics.setText(Paste);
						m_oScrollViewLyrics.setVisibility(View.VISIBLE);
						m_oLayoutLyrics.setVisibility(View.VISIBLE);
						m_oLayoutNoLyrics.setVisibility(View.GONE);
						m_oLayoutSearch.setVisibility(View.GONE);
						m_oLayoutSaveLyrics.setVisibility(  View.VISIBLE );
						// Marks the shown text as pasted, so a track refresh before saving does
						// not reload lyrics from the tag over it.
						isCopyLyrics = true;
				}else{
					m_oLayoutLyrics.setVisibility(View.VISIBLE);
					m_oLayoutNoLyrics.setVisibility( View.VISIBLE );
					m_oLayoutSearch.setVisibility( View.GONE );
					m_oLayoutSaveLyrics.setVisibility(  View.GONE );
					m_oScrollViewLyrics.setVisibility(View.GONE);
					isCopyLyrics = false;
				} 
					
			 }catch(Exception e){
				 e.printStackTrace();
			 }
			
		// Code 10002 is the now-playing list started from the playlist button; result code 1 from
		// it opens the lyrics search panel.
		case 10002:
			if(resultCode == 1){
				this.lyricsSearch();
				// Makes the next AsyncLyricsLoader call skip one reload, so the search panel
				// opened here is not replaced by the onResume track refresh.
				m_blIsLyricsSearchMode = true;
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean blReturnValue = false;
		switch (keyCode) {
		// The menu key opens the player's own option popup, only when it is not already showing.
		case KeyEvent.KEYCODE_MENU:
			Util.dLog(CLASS_TAG, ">>> [onKeyDown] KeyEvent.KEYCODE_MENU <<<");
			
			if(m_oOptionMenu != null && !m_oOptionMenu.isShowing()){
				m_oOptionMenu.show();
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
				if(m_oVolumeHandler != null){
					int nPos = m_oAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					nPos += 1;
					// The volume is clamped to the stream's maximum. Flag 0 suppresses the system
					// volume UI, so the custom dial is redrawn instead.
					if(nPos> m_oAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) nPos = m_oAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						
					m_oAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nPos, 0);
					
					this.refreshCustomVolumeImg();
				}
				// The volume keys always report the event as handled, so the system volume
				// handling does not also run.
				blReturnValue = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
				if(m_oVolumeHandler != null){
					int nPos = m_oAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					// Stepping down from 0 gives -1, which is clamped back to 0.
					nPos -= 1;
					if(nPos<0) nPos = 0;
						
					m_oAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nPos, 0);
					
					this.refreshCustomVolumeImg();
				}
				blReturnValue = true;
			break;

		default:
			blReturnValue = super.onKeyDown(keyCode, event);
			break;
		}
		return blReturnValue;
	}
	  
	/**
	 * The editor gets the file path, title and artist as extras and is started for a result under
	 * the ringtone request code; a failure to start is only logged.
	 */
	private void startRingdroidEditor(String strFileName, String strSongTitle, String strArtist) {
	    try {
	      Intent intent = new Intent(
	          this,
	          RingdroidEditActivity.class);
	  	 
	      intent.putExtra("was_get_content_intent", true);
	      intent.putExtra("filename", strFileName);
	      intent.putExtra("SONG_TITLE", strSongTitle);
	      intent.putExtra("SONG_ARTIST", strArtist);
	      startActivityForResult(intent, ContextMenuItems.CONSTANTS_CONTEXTMENU_RINGTONE);

	    } catch (Exception e) {
	      Log.e("Ringdroid", "Couldn't start editor");
	    }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu,
			View v,
			ContextMenuInfo menuInfoIn) {
		
		if(m_blIsAbleToOpenContextMenu){
			m_blIsAbleToOpenContextMenu = false;
			menu.setHeaderIcon(R.drawable.icon_context_music);    		
			// With no title view, the header falls back to the unknown-title string.
			menu.setHeaderTitle(m_oTvSongTitle==null ? this.getString(R.string.TITLE_PLAYER_UNKNOWN) : m_oTvSongTitle.getText().toString());
			// Only the header and playlist items are filled; when the gate is not set, this method
			// adds nothing.
			UtilContextMenuHandler.makePlaylistMenu(this, menu);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean blIsRetValue = false;
		
		Intent intent = null;
		long playlist = 0;
		
		// Each branch takes the current song's id from AudioPlayHandler at selection time, not at
		// menu creation.
		switch (item.getItemId()) {
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_NEWPLAYLIST:
			intent = new Intent(this, CreatePlaylistActivity.class);
			startActivityForResult(intent, ContextMenuItems.CONSTANTS_CONTEXTMENU_NEWPLAYLIST);
			blIsRetValue = true;
			break;
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_PLAYLIST_SELECTED:
			long lId = m_oAudioPlayHandler.getAudioId();
			
			long [] list = new long[1];
			list[0] = lId;
			
			// The target playlist's id rides on the item's intent as the playlist extra,
			// defaulting to 0, and the item title is passed as its name.
			playlist = item.getIntent().getLongExtra("playlist", 0);
			m_oAudioPlayHandler.addToPlaylist(this, list, playlist, item.getTitle().toString());
			blIsRetValue = true;
			break;
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_CURRENT_PLAYLIST:
			m_oAudioPlayHandler.addToCurrentPlaylist(this, new long[] { m_oAudioPlayHandler.getAudioId() });
			blIsRetValue = true;
			break;
		default:
			blIsRetValue = super.onContextItemSelected(item);
			break;
		}
		
		return blIsRetValue;
	}

	/**
	 * Opens the lyrics panel with the search-engine row showing and the text and no-lyrics views
	 * hidden.
	 */
	public void lyricsSearch(){
		m_oLayoutLyrics.setVisibility( View.VISIBLE );
		m_oLayoutSearch.setVisibility( View.VISIBLE );
		m_oLayoutNoLyrics.setVisibility( View.GONE );
		m_oScrollViewLyrics.setVisibility(View.GONE);	
	}
	  
	 
	/******************************
	 * About UI
	 */
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.main_player_playlist:
			
			Intent intent = new Intent(this, MusicPlaylistsNowActivity.class);
			// Reorder-to-front reuses an existing now-playing list instance rather than stacking a
			// new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			startActivityForResult(intent, 10002);
			break;

		case R.id.main_player_home:
			UtilIntentHandler.nextHomeActivity(this, null);
			
			break; 
		case R.id.main_player_albumart :  
			 // Tapping the art closes an open lyrics panel, or opens it showing either the text or
			 // the no-lyrics view.
			 if( m_oLayoutLyrics.getVisibility() == View.VISIBLE ){	 
				 m_oLayoutLyrics.setVisibility( View.GONE ); 
			 } else {  
				 // Wake locks are reference counted by default, so releasing a held lock before
				 // acquiring leaves exactly one hold, which a single later release undoes.
				 if(SystemConfig.getInstance().IsScreenLock() && m_oWakeLock.isHeld() ){	  
					 m_oWakeLock.release();
				 }
	             if(SystemConfig.getInstance().IsScreenLock()) m_oWakeLock.acquire();
	       
				 m_oLayoutLyrics.setVisibility(View.VISIBLE);	  
				 // Blank or whitespace-only text counts as no lyrics.
				 if(m_oTvLyrics.getText().toString().trim().equals("")){
					 m_oLayoutNoLyrics.setVisibility( View.VISIBLE );
					 m_oLayoutSearch.setVisibility( View.GONE );
					 m_oLayoutSaveLyrics.setVisibility(  View.GONE );
					 m_oScrollViewLyrics.setVisibility(View.GONE);
				 }else{
					 m_oLayoutNoLyrics.setVisibility( View.GONE );
					 m_oLayoutSearch.setVisibility( View.GONE );
					 m_oLayoutSaveLyrics.setVisibility(  View.GONE );
					 m_oScrollViewLyrics.setVisibility(View.VISIBLE);
				 }
		     }
			 break;
			 
		// lyrics 사용시 사용해야 됨. 
		case R.id.main_player_lyrics_layout :
				// Tapping the panel, its scroll view or the text closes the panel and drops the
				// screen lock.
				m_oLayoutLyrics.setVisibility(View.GONE);
				if (m_oWakeLock.isHeld()){	  
		           m_oWakeLock.release();
				}
			break;
			
		case R.id.main_player_scrollview :
				m_oLayoutLyrics.setVisibility(View.GONE);
				if (m_oWakeLock.isHeld()){	  
		           m_oWakeLock.release();
				} 
			break;
		case R.id.main_player_txt_lyrics :
				m_oLayoutLyrics.setVisibility(View.GONE);
				if (m_oWakeLock.isHeld()){	  
		           m_oWakeLock.release();
				}  
			break;
		// lyrics 사용시 사용해야 됨. 	

		case R.id.main_player_btn_search_google: 
			intent = new Intent( this, LyricsSearchActivity.class);
			// The query is artist then title joined by a space and percent-encoded by Uri.encode;
			// artist Foo and title Bar give Foo%20Bar.
			intent.putExtra("URL", "http://www.google.com/search?q="+Uri.encode(m_oAudioPlayHandler.getArtistName()+" "+m_oAudioPlayHandler.getTrackName())   );
			startActivityForResult( intent, ACTIVITY_REQUEST_LYRICS_SEARCH );
			 
			// Playback is paused while the search screen is on top.
			m_oAudioPlayHandler.pause();

			break;
			
		case R.id.main_player_btn_search_naver: 
			intent = new Intent( this, LyricsSearchActivity.class);
			intent.putExtra("URL", "http://search.naver.com/search.naver?where=nexearch&query="+Uri.encode(m_oAudioPlayHandler.getArtistName()+" "+m_oAudioPlayHandler.getTrackName())   );
			startActivityForResult( intent, ACTIVITY_REQUEST_LYRICS_SEARCH );
			 
			m_oAudioPlayHandler.pause();

			break;
			
		case R.id.main_player_btn_search_daum: 
			intent = new Intent( this, LyricsSearchActivity.class);
			intent.putExtra("URL", "http://search.daum.net/search?q="+Uri.encode(m_oAudioPlayHandler.getArtistName()+" "+m_oAudioPlayHandler.getTrackName())   );
			startActivityForResult( intent, ACTIVITY_REQUEST_LYRICS_SEARCH );
			 
			m_oAudioPlayHandler.pause();

			break;
			
		case R.id.main_player_btn_search_yahoo: 
			intent = new Intent( this, LyricsSearchActivity.class);
			intent.putExtra("URL", "http://kr.search.yahoo.com/mobile/s?p="+Uri.encode(m_oAudioPlayHandler.getArtistName()+" "+m_oAudioPlayHandler.getTrackName())   );
			startActivityForResult( intent, ACTIVITY_REQUEST_LYRICS_SEARCH );
			 
			m_oAudioPlayHandler.pause();

			break;
			
		case R.id.main_player_shuffle:   
			toggleSuffleButton();
			break;
			
		case R.id.main_player_backward: 
			
			// Within the first 2000 ms of a song, back goes to the previous track; later it
			// restarts the current one. A position of 1500 calls prev, while 5000 seeks to 0 and
			// plays.
			if(m_oAudioPlayHandler.getPosition() < 2000){ 
				m_oAudioPlayHandler.prev();  	
			} else {
				m_oAudioPlayHandler.seek(0); 
				m_oAudioPlayHandler.play();     		
			}
			
			break;
			
		case R.id.main_player_play_pause:
			
			doPlayAndPause();
			
			break;
			
		case R.id.main_player_forward:  
			
			m_oAudioPlayHandler.next();
			
			break;
			
		case R.id.main_player_loop:
			
			toggleLoopButton();
			
			break;
		 
		case R.id.main_player_eq:
			
			UtilIntentHandler.nextActivity(this, PlayerEqualizerActivity.class, null); 
			 
			break;	 
		case R.id.main_player_btn_lyrics_save:
			// 가사 저장 기능  
			AsyncLyricsSaver();
			
			break;
			
		case R.id.main_player_btn_lyrics_cancel:
			
			// The pasted flag is cleared first, otherwise AsyncLyricsLoader would skip the reload
			// that restores the tag's lyrics.
			isCopyLyrics = false;
			AsyncLyricsLoader();
			m_oLayoutLyrics.setVisibility(  View.GONE );
			m_oLayoutSaveLyrics.setVisibility(  View.GONE );
			
			break;
			
		default:
			break;
		} 
	}
	
	/**
	 * Android 기본.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
	  if(gestureScanner != null){
		gestureScanner.onTouchEvent(event);
	  }
	  // Returning true consumes every touch on the album art, so its taps and swipes reach the
	  // gesture callbacks through the detector.
	  return true;
	}

	/**
	 * 제스처 동작 설정
	 */
	@Override
	public boolean onDown(MotionEvent e)
	{
		// Claiming the down event lets the detector go on to report the fling or tap that follows.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1,
			MotionEvent e2,
			float velocityX,
			float velocityY)
	{
		try {
			// A fling drifting over 250 px vertically is rejected, so vertical scrolls do not
			// change tracks.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;

			// right to left swipe
			if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				m_oAudioPlayHandler.next();
			}  // left to right swipe
			else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				m_oAudioPlayHandler.prev();
			} 
		} catch (Exception e)  {
			e.printStackTrace();
		}

		return true; 
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
	  
	}

	@Override
	public boolean onScroll(MotionEvent e1,
			MotionEvent e2,
			float distanceX,
			float distanceY)
	{
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	 
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
	 
		// Same open and close logic as the album art branch of onClick, including the wake lock
		// handling.
		if( m_oLayoutLyrics.getVisibility() == View.VISIBLE ){	 
				 m_oLayoutLyrics.setVisibility( View.GONE ); 
			 } else { 
				 if(SystemConfig.getInstance().IsScreenLock() && m_oWakeLock.isHeld() ){	  
					 m_oWakeLock.release();
				 } 
				 if(SystemConfig.getInstance().IsScreenLock()) m_oWakeLock.acquire();			       
				 
				 m_oLayoutLyrics.setVisibility(View.VISIBLE);	  
				 if(m_oTvLyrics.getText().toString().trim().equals("")){
					 m_oLayoutNoLyrics.setVisibility( View.VISIBLE );
					 m_oLayoutSearch.setVisibility( View.GONE );
					 m_oLayoutSaveLyrics.setVisibility(  View.GONE );
					 m_oScrollViewLyrics.setVisibility(View.GONE);
				 }else{
					 m_oLayoutNoLyrics.setVisibility( View.GONE );
					 m_oLayoutSearch.setVisibility( View.GONE );
					 m_oLayoutSaveLyrics.setVisibility(  View.GONE );
					 m_oScrollViewLyrics.setVisibility(View.VISIBLE);
				 }
		     }
		
		return true;
	}
	

	/**
	 * About content
	 */
	
	private void initResource() {
		Util.dLog(CLASS_TAG, ">>> [initResource] ");
		// m_oBtnPlayAndPause is the sentinel for a completed setup; clearResource nulls it, so
		// setup runs again only after that.
		if(m_oBtnPlayAndPause == null){
			Util.dLog(CLASS_TAG, ">>> [initResource]  setData");
			
			gestureScanner = new GestureDetector(this);			
			
			m_oImageLoader = new AsyncImageLoaderFromFile();
			  
			m_oTvSongTitle = (TextView) findViewById(R.id.main_player_songtilte);
			// Selecting a TextView lets it scroll as a marquee when its layout uses marquee
			// ellipsizing; it is the same for the artist view.
			m_oTvSongTitle.setSelected(true);
			
			m_oLayoutMain = (RelativeLayout) findViewById(R.id.main_player_main_layout);
						
			m_oTvArtist = (TextView) findViewById(R.id.main_player_artist);
			m_oTvArtist.setSelected(true);
			
			m_oTvPosition = (TextView) findViewById(R.id.main_player_postion);
			m_oTvDuration = (TextView) findViewById(R.id.main_player_duration);
			
			m_oImageLoader.setDefaultImage(this, R.drawable.default_player_albumart2);
			
			m_oBtnPlayAndPause = (ImageView) findViewById(R.id.main_player_play_pause);
			m_oBtnPlayAndPause.setOnClickListener(this);
			
			m_oBtnPlayforward = (ImageView) findViewById(R.id.main_player_forward);
			m_oBtnPlayforward.setOnClickListener(this);
			
			m_oBtnPlayBackward = (ImageView) findViewById(R.id.main_player_backward);
			m_oBtnPlayBackward.setOnClickListener(this);
			
			m_oBtnPlayLoop = (ImageView) findViewById(R.id.main_player_loop);
			m_oBtnPlayLoop.setOnClickListener(this);
			
			m_oBtnPlayShuffle = (ImageView) findViewById(R.id.main_player_shuffle);
			m_oBtnPlayShuffle.setOnClickListener(this);
			
			m_oImgAlbumArt = (ImageView) findViewById(R.id.main_player_albumart);  
			m_oImgAlbumArt.setOnClickListener(this);
			m_oImgAlbumArt.setOnTouchListener( this );
			
			m_oBtnGoPlaylist = (ImageView) findViewById(R.id.main_player_playlist);
			m_oBtnGoPlaylist.setOnClickListener(this);
			
			m_oBtnHome = (ImageView) findViewById(R.id.main_player_home);
			m_oBtnHome.setOnClickListener(this);
			
			m_oLayoutLyrics =(FrameLayout) findViewById(R.id.main_player_lyrics_layout);
			m_oLayoutLyrics.setOnClickListener(this);
			m_oScrollViewLyrics = (ScrollView) findViewById(R.id.main_player_scrollview);  
			m_oScrollViewLyrics.setClickable( true );
			m_oScrollViewLyrics.setFocusable( true );
			m_oScrollViewLyrics.setOnClickListener(this);
			
			m_oTvLyrics = (TextView) findViewById(R.id.main_player_txt_lyrics);
			m_oTvLyrics.setClickable( true );
			m_oTvLyrics.setOnClickListener(this);
			m_oLayoutNoLyrics = (LinearLayout) findViewById(R.id.main_player_nolyrics);   
			 
			m_oLayoutSearch = (LinearLayout) findViewById(R.id.main_player_search);
			m_oBtnSearch = (ImageView) findViewById(R.id.main_player_btn_search);
			// The search button swaps the no-lyrics view for the search-engine row without
			// touching the rest of the panel.
			m_oBtnSearch.setOnClickListener( new OnClickListener(){
				@Override
				public void onClick(View v) {
					 m_oLayoutNoLyrics.setVisibility( View.GONE );
					 m_oLayoutSearch.setVisibility( View.VISIBLE );
				}
			});
			
			m_oBtnSearchGoogle = (ImageView) findViewById(R.id.main_player_btn_search_google);
			m_oBtnSearchNaver = (ImageView) findViewById(R.id.main_player_btn_search_naver);
			m_oBtnSearchDaum = (ImageView) findViewById(R.id.main_player_btn_search_daum);
			m_oBtnSearchYahoo = (ImageView) findViewById(R.id.main_player_btn_search_yahoo);
			m_oBtnSearchGoogle.setOnClickListener(this);
			m_oBtnSearchNaver.setOnClickListener(this);
			m_oBtnSearchDaum.setOnClickListener(this);
			m_oBtnSearchYahoo.setOnClickListener(this); 
			 
			m_oLayoutSaveLyrics = (LinearLayout) findViewById(R.id.main_player_layout_lyrics_save);
			m_oBtnSaveLyrics = (ImageView) findViewById(R.id.main_player_btn_lyrics_save);
			m_oBtnCancelLyrics = (ImageView) findViewById(R.id.main_player_btn_lyrics_cancel);
			m_oBtnSaveLyrics.setOnClickListener(this);
			m_oBtnCancelLyrics.setOnClickListener(this);
			
			m_oBtnEqualizer = (ImageView)findViewById( R.id.main_player_eq );
			m_oBtnEqualizer.setOnClickListener( this );	
		

			m_oBtnRington = (ImageView)findViewById( R.id.main_player_rington );
			// The ringtone button shares the listener that starts the ringtone editor.
			m_oBtnRington.setOnClickListener( m_poOptionRingtoneListner );	
			
			
			// The popup opened by the menu key; each option constant gets one of the listeners
			// defined below.
			m_oOptionMenu = new OptionMenuPlayer(this);		
			
			m_oOptionMenu.setClickLisnter(OptionMenuPlayer.CONSTANTS_OPTIONPLAYER_ADDPLAYLIST, 				m_poOptionAddplaylistListner);
			m_oOptionMenu.setClickLisnter(OptionMenuPlayer.CONSTANTS_OPTIONPLAYER_SHARE, 							m_poOptionShareListner);
			m_oOptionMenu.setClickLisnter(OptionMenuPlayer.CONSTANTS_OPTIONPLAYER_LYRICS, 					m_poOptionLyricsListner);
			
			
			m_oOptionMenu.setClickLisnter(OptionMenuPlayer.CONSTANTS_OPTIONPLAYER_GOARTIST, 						m_poOptionGoArtistListner);
			m_oOptionMenu.setClickLisnter(OptionMenuPlayer.CONSTANTS_OPTIONPLAYER_GOALBUM, 						m_poOptionGoAlbumListner);
			
			m_oOptionMenu.setClickLisnter(OptionMenuPlayer.CONSTANTS_OPTIONPLAYER_SETTING, 						m_poOptionSettingListner);
			
			// Registers the main layout so openContextMenu on it, from the add-to-playlist option,
			// can show the playlist menu.
			registerForContextMenu(m_oLayoutMain); // 재생목록 추가용 ContextMenu 등록
			
			
			m_oCustomProgress = (SeekBar)findViewById(R.id.main_player_progress_seekbar);
			m_oCustomProgress.setOnSeekBarChangeListener(m_oCustomProgressListner);
			// Progress runs 0..1000 rather than in milliseconds, so tracks of any length fit the
			// bar.
			m_oCustomProgress.setMax(CONSTANTS_PROGRESS_MAX);

			m_oTimerHandler = new Handler();
			m_oLyricsHandler = new Handler();
			m_oAlbumArtHandler = UtilAlbumArtHandler.getInstance();

			m_oAudioPlayHandler = AudioPlayHandler.getInstance();
			// The connection callbacks are empty; the token is kept only for unbinding.
			m_oServiceToken = m_oAudioPlayHandler.bindToService(this, m_oServiceConnection);
			

			m_oVolumeHandler = (CustomVolume2)findViewById(R.id.main_player_btn_volume);
			m_oVolumeHandler.setOnCustomProgressChangeListener(m_oCustomVolumeListner);
			m_oAudioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE); 
			// The dial's maximum equals the music stream's maximum, so dial positions map one to
			// one onto volume steps.
			m_oVolumeHandler.setMax(m_oAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)); 
			
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        // The lock is created here but not acquired; acquisition follows the lyrics panel.
	        m_oWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
	        //이른바 screen on락의 사용.

		}
	}
	
	/**
	 * View references are dropped first, then the service is unbound through the token before the
	 * handler reference is cleared.
	 */
	private void clearResource() {
		m_oImageLoader = null;
		m_oBtnPlayAndPause = null;
		m_oBtnPlayBackward = null;
		m_oBtnPlayforward = null;
		m_oBtnPlayLoop = null;
		m_oBtnPlayShuffle = null;
		m_oBtnHome = null;
		m_oImgAlbumArt = null;
		m_oAlbumArtHandler = null;
		m_oBtnEqclose = null;
		m_oImgEqopen = null;
		m_oBtnEqhide = null;
		m_oCustomProgress = null;
		m_oTimerHandler = null;
		m_oBtnGoPlaylist = null;
		
		m_oLayoutLyrics = null;
		m_oTvLyrics = null ;
		m_oScrollViewLyrics = null;
		
		m_oTvSongTitle = null;
		m_oTvArtist = null;
		m_oTvPosition = null;
		m_oTvDuration = null;
		
		m_oVolumeHandler = null;
		m_oAudioManager = null;
		
		
		m_oAudioPlayHandler.unbindFromService(m_oServiceToken);
		m_oServiceToken = null;
		m_oAudioPlayHandler = null;
	}
	
	/**
	 * The play button shows the action a tap will take next: the play image after pausing and the
	 * pause image after starting.
	 */
	private void doPlayAndPause() {
		Util.dLog(CLASS_TAG, ">>> [doPlayAndPause] <<<");
		try {
			if(m_oAudioPlayHandler.isPlaying()){
				m_oAudioPlayHandler.pause();
				m_oBtnPlayAndPause.setBackgroundResource(R.xml.btn_main_player_play);
			}else{
				m_oAudioPlayHandler.play();
				m_oBtnPlayAndPause.setBackgroundResource(R.xml.btn_main_player_pause);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Redraws the play, shuffle and repeat buttons from the service's current state, with
	 * exceptions printed.
	 */
	private void refreshButtonImages(){
		Util.dLog(CLASS_TAG, ">>> [refreshButtonImages] <<<");
		
		try { 
			if(m_oAudioPlayHandler.isPlaying()){
				m_oBtnPlayAndPause.setBackgroundResource(R.xml.btn_main_player_pause);
			}else{
				m_oBtnPlayAndPause.setBackgroundResource(R.xml.btn_main_player_play);
			}
			
			setShuffleAndLoopImage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same image choice as the first half of refreshButtonImages, with no shuffle or repeat
	 * redraw.
	 */
	private void togglePlayButton() {
		Util.dLog(CLASS_TAG, ">>> [togglePlayButton] <<<");
		
		try { 
			if(m_oAudioPlayHandler.isPlaying()){
				m_oBtnPlayAndPause.setBackgroundResource(R.xml.btn_main_player_pause);
			}else{
				m_oBtnPlayAndPause.setBackgroundResource(R.xml.btn_main_player_play);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void toggleEqButton() {
		Util.dLog(CLASS_TAG, ">>> [toggleEqButton] <<<");
		
		try { 
			if(m_oBtnEqclose.getVisibility() == View.GONE){ 
				m_oImgEqopen.setVisibility(View.GONE);
				m_oBtnEqclose.setVisibility(View.VISIBLE); 
			}else{
				m_oImgEqopen.setVisibility(View.VISIBLE); 
				m_oBtnEqclose.setVisibility(View.GONE);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each tap cycles repeat none, then current, then all, then none; any other mode value returns
	 * to none.
	 */
	private void toggleLoopButton() { 
		Util.dLog(CLASS_TAG, ">>> [toggleLoopButton] <<<");
		
		try {   
			int mode = m_oAudioPlayHandler.getRepeatMode();
			
			if(mode==MediaPlaybackService.REPEAT_NONE){
				m_oAudioPlayHandler.setRepeatMode(MediaPlaybackService.REPEAT_CURRENT);  
				m_oBtnPlayLoop.setBackgroundResource(R.drawable.btn_player_loop_one_on);
			}else if(mode==MediaPlaybackService.REPEAT_CURRENT){
				m_oAudioPlayHandler.setRepeatMode(MediaPlaybackService.REPEAT_ALL);  
				m_oBtnPlayLoop.setBackgroundResource(R.drawable.btn_player_loop_all_on);
			}else{
				m_oAudioPlayHandler.setRepeatMode(MediaPlaybackService.REPEAT_NONE);
				m_oBtnPlayLoop.setBackgroundResource(R.drawable.btn_player_loop);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any shuffle mode other than none shows the shuffle-on image; the repeat image follows the
	 * same three-way mapping as toggleLoopButton.
	 */
	private void setShuffleAndLoopImage(){
		int nPlayMode = m_oAudioPlayHandler.getShuffleMode();
		if(nPlayMode==MediaPlaybackService.SHUFFLE_NONE){
			m_oBtnPlayShuffle.setBackgroundResource(R.drawable.btn_player_shuffle);
		}else{
			m_oBtnPlayShuffle.setBackgroundResource(R.drawable.btn_player_shuffle_on);
		}
		
		nPlayMode = m_oAudioPlayHandler.getRepeatMode();
		if(nPlayMode==MediaPlaybackService.REPEAT_NONE){
			m_oBtnPlayLoop.setBackgroundResource(R.drawable.btn_player_loop);
		}else if(nPlayMode==MediaPlaybackService.REPEAT_CURRENT){
			m_oBtnPlayLoop.setBackgroundResource(R.drawable.btn_player_loop_one_on);
		}else{
			m_oBtnPlayLoop.setBackgroundResource(R.drawable.btn_player_loop_all_on);
		}
	}

	/**
	 * None switches to mode 1 and modes 1 or 2 switch back to none; any other value is only logged
	 * and left unchanged.
	 */
	private void toggleSuffleButton() {
		Util.dLog(CLASS_TAG, ">>> [toggleSuffleButton] <<<");
		
		try {
			int shuffle = m_oAudioPlayHandler.getShuffleMode();
			if(shuffle == MediaPlaybackService.SHUFFLE_NONE){
				m_oBtnPlayShuffle.setBackgroundResource(R.drawable.btn_player_shuffle_on);
				m_oAudioPlayHandler.setShuffleMode(1);
				
			}else if(shuffle == 1 || shuffle == 2) {
				m_oBtnPlayShuffle.setBackgroundResource(R.drawable.btn_player_shuffle);
				m_oAudioPlayHandler.setShuffleMode(MediaPlaybackService.SHUFFLE_NONE);
			}else{
				Util.eLog(CLASS_TAG, "Invalid shuffle mode: " + shuffle);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawAlbumArt(){
		if(m_oAudioPlayHandler != null){
			// Art is looked up first by song and album id.
			Bitmap bm = m_oAlbumArtHandler.getArtwork(this.getApplicationContext(), m_oAudioPlayHandler.getAudioId(), m_oAudioPlayHandler.getAlbumId());
			  
			// Without album art the song's own art is tried; with neither, the bundled default
			// image is shown.
			if (bm == null)
	        	bm = m_oAlbumArtHandler.getArtwork(this.getApplicationContext(), m_oAudioPlayHandler.getAudioId(), -1L);
			if (bm == null) {
				m_oImgAlbumArt.setImageResource(R.drawable.default_player_albumart2);
			}else{
				// The bitmap is wrapped in a drawable so the image view shows it directly.
				BitmapDrawable oAlbumIcon = new BitmapDrawable(bm);    
				
				m_oImgAlbumArt.setImageDrawable(oAlbumIcon);
			}
		}else{
			m_oImgAlbumArt.setImageResource(R.drawable.default_player_albumart2);
		}
	}
	
	private OptionMenuPlayer m_oOptionMenu;
	
	/**
	 * Opens the playlist context menu on the main layout after arming the one-shot gate that
	 * onCreateContextMenu checks.
	 */
	private final OnClickListener m_poOptionAddplaylistListner = new OnClickListener(){
		@Override
		public void onClick(View v) { 
			m_blIsAbleToOpenContextMenu = true;
			AudioPlayerActivity.this.openContextMenu(m_oLayoutMain);
			m_oOptionMenu.dismiss();
		}
	};
	private final OnClickListener m_poOptionShareListner = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// As with the ringtone option, only a loaded track with a file path is shared.
			String strFilePath = m_oAudioPlayHandler.getExternalPath();
			if(strFilePath != null){
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				Uri uri = Uri.fromFile(new File(strFilePath));
				sharingIntent.setType("audio/*");
				sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
				// The chooser lists apps that accept an audio stream for the file uri.
				startActivity(Intent.createChooser(sharingIntent, "Обмен"));
			}
			
			m_oOptionMenu.dismiss();
		}
	};

	/**
	 * For a track with a file path, opens the ringtone editor on that file and pauses playback;
	 * the popup is dismissed either way.
	 */
	private final OnClickListener m_poOptionRingtoneListner = new OnClickListener(){
		@Override
		public void onClick(View v) {
			 
			String strFilePath = m_oAudioPlayHandler.getExternalPath();
			
			if(strFilePath != null){
				startRingdroidEditor(strFilePath, m_oAudioPlayHandler.getTrackName(), m_oAudioPlayHandler.getArtistName());
	     		m_oAudioPlayHandler.pause();
			}
			if (m_oOptionMenu != null) {
				m_oOptionMenu.dismiss();				
			}
			
			m_oOptionMenu.dismiss(); 
		}
	};
	
	private final OnClickListener m_poOptionLyricsListner = new OnClickListener(){
		@Override
		public void onClick(View v) { 
			// Opens the search panel directly, skipping the no-lyrics view.
			AudioPlayerActivity.this.lyricsSearch();
			m_oOptionMenu.dismiss();
		}
	};
	
	private final OnClickListener m_poOptionGoArtistListner = new OnClickListener(){
		@Override
		public void onClick(View v) {
	    	// MusicAlbumsActivity is told by the TYPE key to list the current artist's albums,
	    	// found by name and id.
	    	Bundle oParam = new Bundle();
			oParam.putString("TYPE", "ARTIST_ALBUMS");
			oParam.putString("ARTIST_NAME", m_oAudioPlayHandler.getArtistName());
			oParam.putString("ARTIST_ID", m_oAudioPlayHandler.getArtistId());
	    	
			UtilIntentHandler.nextActivity(AudioPlayerActivity.this, MusicAlbumsActivity.class, oParam);
			m_oOptionMenu.dismiss(); 
		}
	};
	private final OnClickListener m_poOptionGoAlbumListner = new OnClickListener(){
		@Override
		public void onClick(View v) {
	    	// Same target screen with the album detail type, passing the album id as a string.
	    	Bundle oParam = new Bundle();
			oParam.putString("TYPE", "ALBUMS_DETAIL");
			oParam.putString("ARTIST_NAME", m_oAudioPlayHandler.getArtistName());
			oParam.putString("ALBUM_NAME", m_oAudioPlayHandler.getAlbumName());
			oParam.putString("ALBUM_ID", String.valueOf(m_oAudioPlayHandler.getAlbumId()));
	    	
			UtilIntentHandler.nextActivity(AudioPlayerActivity.this, MusicAlbumsActivity.class, oParam);
			m_oOptionMenu.dismiss(); 
		}
	};
	
	private final OnClickListener m_poOptionSettingListner = new OnClickListener(){
		@Override
		public void onClick(View v) {  
			// The popup is dismissed before the settings screen starts.
			m_oOptionMenu.dismiss();

			Intent intent = new Intent(AudioPlayerActivity.this, SettingActivity.class);		
			startActivity(intent);
		}
	};
	
	/**
	 * Both callbacks do nothing; service state is read through AudioPlayHandler calls instead.
	 */
	private ServiceConnection m_oServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder obj){
			
		}
		public void onServiceDisconnected(ComponentName classname){
			
		}
	};
	 

	private BroadcastReceiver m_oPlayerStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// A track change refreshes the title, art, lyrics, volume dial and buttons; play-state
			// and completion events redraw only the buttons.
			if (action.equals("kr.valnofen.tomplayerfull.metachanged")) {
				updateTrackInfo();
				AudioPlayerActivity.this.refreshCustomVolumeImg();
				refreshButtonImages();
			}else if(action.equals("kr.valnofen.tomplayerfull.playbackcomplete")) {
				refreshButtonImages();
			}else if(action.equals("kr.valnofen.tomplayerfull.playstatechanged")) {
				refreshButtonImages();
			}
		}
	};
	
	private CustomVolumePositionListener m_oCustomVolumeListner = new CustomVolumePositionListener(){

		@Override
		public void onStartTrackingTouch() {
			// The lit dial image shows while the dial is touched and the plain image returns on
			// release or cancel.
			m_oVolumeHandler.setBackgroundResource(R.drawable.music_volume_dial_on);
		}

		@Override
		public void onProgressChanged(int position) { 
			m_oVolumeHandler.setBackgroundResource(R.drawable.music_volume_dial_on);
			// Volume follows the dial live during the drag; flag 0 keeps the system volume UI
			// hidden.
			m_oAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, position, 0);
		}

		@Override
		public void onStopTrackingTouch(int position) {
			m_oVolumeHandler.setBackgroundResource(R.drawable.music_volume_dial);
		}

		@Override
		public void onCancel() {
			m_oVolumeHandler.setBackgroundResource(R.drawable.music_volume_dial);
		}
		
	};

	private OnSeekBarChangeListener m_oCustomProgressListner = new OnSeekBarChangeListener(){

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			m_blIsControlProgress = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeking happens once on release, not on every progress change.
			int	position = seekBar.getProgress();
		    long duration = m_oAudioPlayHandler.getDuration();
		    
			// Bar progress is scaled to the track length; progress 250 of a 200000 ms track gives
			// 250*200000/1000 = 50000 ms.
			float seektime = ((position * duration) / CONSTANTS_PROGRESS_MAX);
			m_oAudioPlayHandler.seek((int) seektime);
			
			// Clearing the flag lets refreshNow move the thumb again.
			m_blIsControlProgress = false;
		}
		
	};

	
	private void registerHanlder(){
		Util.dLog(CLASS_TAG, ">>> [registerHanlder] <<<");
		IntentFilter f = new IntentFilter();
		f.addAction("kr.valnofen.tomplayerfull.playstatechanged");
		f.addAction("kr.valnofen.tomplayerfull.metachanged");
		f.addAction("kr.valnofen.tomplayerfull.playbackcomplete");
		// The receiver gets a copy of the built filter with the three service actions.
		registerReceiver(m_oPlayerStatusListener, new IntentFilter(f));

		// Starts the 500 ms progress loop, which runs until unRegisterHanlder removes it.
		m_oTimerHandler.post(m_oProgressbarUpdaterHandler);
		
		// Refreshes the screen right away instead of waiting for the next track-change broadcast.
		updateTrackInfo();
	}
	
	private void unRegisterHanlder(){
		Util.dLog(CLASS_TAG, ">>> [unRegisterHanlder] <<<");
		// Must match the registerReceiver in registerHanlder; each onPause follows an onResume, so
		// the receiver is registered when this runs.
		unregisterReceiver(m_oPlayerStatusListener);
		
		m_oTimerHandler.removeCallbacks(m_oProgressbarUpdaterHandler);
	}
	
	/**
	 * With no path nothing changes; otherwise the title, artist, art and lyrics refresh, and the
	 * duration is cached for refreshNow.
	 */
	private void updateTrackInfo() { 
		Util.dLog(CLASS_TAG, ">>> [updateTrackInfo] <<<");
		String path = m_oAudioPlayHandler.getPath();
		if(path==null){
			Util.dLog(CLASS_TAG, ">>> [path == null] <<<"); 

		}else{
			Util.dLog(CLASS_TAG, ">>> [path] <<<" + path); 
			// A negative song id with an http or https path marks a stream, which keeps its
			// previous title, art and lyrics.
			if(m_oAudioPlayHandler.getAudioId() < 0
					&& (path.toLowerCase().startsWith("http://")
							|| path.toLowerCase().startsWith("https://"))){
				// 스트리밍은 트랙 정보를 갱신하지 않는다.
			}else {
				String strName = m_oAudioPlayHandler.getArtistName();
				
				// The media store's unknown marker is shown as the app's own unknown label.
				if (MediaStore.UNKNOWN_STRING.equals(strName)) strName = this.getString(R.string.TITLE_PLAYER_UNKNOWN);
				if(m_oTvArtist != null) m_oTvArtist.setText(strName);
				
				strName = m_oAudioPlayHandler.getTrackName();
				
				if (MediaStore.UNKNOWN_STRING.equals(strName)) strName = this.getString(R.string.TITLE_PLAYER_UNKNOWN);
				if(m_oTvSongTitle != null) m_oTvSongTitle.setText(strName);
				
				
				
				drawAlbumArt(); 
				
				/* 가사 업데이트 관련 */
				AsyncLyricsLoader();
			}
			
			// Runs for streams too, so the position display can still scale against the duration.
			m_lCurDuration = m_oAudioPlayHandler.getDuration();
		}
			
	}
	
	/**
	 * Redraws the position, duration and progress bar. It returns the ms left until the next whole
	 * second, or 500 when an exception occurs.
	 */
	private long refreshNow() {
		
		long remaining = 0;
		long pos=0;
		try{
			if (m_lPosOverride < 0) {
				pos = m_oAudioPlayHandler.getPosition();
			} else {
				pos = m_lPosOverride;
			}
			// Position 12345 gives 1000 - 345 = 655 ms to the next whole second.
			remaining = 1000 - (pos % 1000);
	
			// An unknown position or a zero duration shows the placeholder time and a full bar
			// instead.
			if ((pos >= 0) && (m_lCurDuration > 0)) { 
				
				if(m_oTvDuration != null) m_oTvDuration.setText(Util.getTimeString((int) m_lCurDuration) );
							
				if(m_oTvPosition != null) m_oTvPosition.setText(Util.getTimeString((int) pos));
				
				if (!m_blIsControlProgress) {
					// At 50000 ms into a 200000 ms track the bar is set to 1000*50000/200000 =
					// 250.
					if(m_oCustomProgress != null) m_oCustomProgress.setProgress((int) (CONSTANTS_PROGRESS_MAX * pos / m_lCurDuration));
				}
				
			} else {
				if(m_oTvPosition != null) m_oTvPosition.setText("--:--");
				if (!m_blIsControlProgress) {
					if(m_oCustomProgress != null) m_oCustomProgress.setProgress(CONSTANTS_PROGRESS_MAX);
				}
			}  
		}catch(Exception e){
			e.printStackTrace();
			remaining = 500;
		}

		return remaining;
	}
	
	
	Runnable m_oProgressbarUpdaterHandler = new Runnable() {
		public void run() {
			refreshNow();
			
			// Reschedules itself every 500 ms no matter what refreshNow returns.
			m_oTimerHandler.postDelayed(m_oProgressbarUpdaterHandler, 500);
		}
	}; 
	
	/**
	 * Loads lyrics in two stages: a read of the file's tag into m_strLyrics, then a post to
	 * m_oLyricsHandler that updates the views. It is skipped while pasted lyrics are pending, and
	 * exactly once after the search mode flag is set.
	 */
	private void AsyncLyricsLoader(){
		  
		if(!m_blIsLyricsSearchMode){
		if(m_oTvLyrics != null && !isCopyLyrics){
			final String  ExternalPath = m_oAudioPlayHandler.getExternalPath();		
			
			// A Handler made here is tied to the calling thread's looper, so threadRun runs on
			// that thread about 100 ms later, not on a separate worker thread.
			Handler  lyricsHandler = new Handler();
		    final Runnable run = new Runnable() {
		    	public void run() {
		    		try{
		    			// Null lyrics show only the no-lyrics view; blank lyrics are also written
		    			// into the text view, which clears any previous text.
		    			if(m_strLyrics != null){
			    			if(m_strLyrics.trim().equals("")){	 
			    				m_oTvLyrics.setText(m_strLyrics);  
			    				 m_oScrollViewLyrics.setVisibility(View.GONE); 
			    				m_oLayoutNoLyrics.setVisibility( View.VISIBLE );
			    			}else {  
			    				m_oTvLyrics.setText(m_strLyrics);
			    				m_oScrollViewLyrics.setVisibility(View.VISIBLE); 
			    				m_oLayoutNoLyrics.setVisibility( View.GONE );
			    			} 
		    			}else{
		    				 m_oScrollViewLyrics.setVisibility(View.GONE); 
			    				m_oLayoutNoLyrics.setVisibility( View.VISIBLE );
		    			}
		    			m_oLayoutSearch.setVisibility( View.GONE );
		    		}catch(Exception e){
		    			e.printStackTrace();
		    		}
		    		
		    	}
		    };  
		    	
		    Runnable threadRun = new Runnable() {
		    	     public void run() {
		    	     try{
		    	         // If the read throws, m_strLyrics keeps its previous value and that value
		    	         // is shown.
		    	         m_strLyrics = getLyrics(ExternalPath);
		    	     }catch(Exception e){
		    	    	 
		    	     }
		    	         // The view update always follows the read, even when the read fails.
		    	         m_oLyricsHandler.post(run);
		    	     }
		    	 };
		    	 
		    lyricsHandler.postDelayed(threadRun, 100);
		}
		}else {
			// The flag is consumed here, so only the one reload after the search panel was opened
			// is skipped.
			m_blIsLyricsSearchMode = false;
		}
	}
	
	/**
	 * Saves the shown text into the file's tag on a delayed handler pass, then reports the result
	 * with a toast on m_oLyricsHandler.
	 */
	private void AsyncLyricsSaver(){
			
		if(m_oTvLyrics != null){
			final String  ExternalPath = m_oAudioPlayHandler.getExternalPath();		
			
			Handler  lyricsHandler = new Handler();
			  
			// The text is captured before scheduling, so later edits to the view do not change
			// what is written.
			m_strLyrics = m_oTvLyrics.getText().toString();
			
		    final Runnable run = new Runnable() {
		    	public void run() {
		    	  // On success, the pasted flag is cleared and the lyrics reloaded from the tag,
		    	  // so the panel shows what was actually stored.
		    	  if(lyricsSaveOk){
		    		  Toast.makeText(getApplicationContext(), "Lyrics save completed.", Toast.LENGTH_SHORT).show();
						
					  m_oLayoutSaveLyrics.setVisibility(View.GONE);
					  m_oLayoutLyrics.setVisibility(View.GONE); 
					  isCopyLyrics = false;
					  AsyncLyricsLoader();
		    	  }else{
		    		  Toast.makeText(getApplicationContext(), "Lyrics save failed.", Toast.LENGTH_SHORT).show();
		    	  }
		    	}
		    };  
		    	
		    Runnable threadRun = new Runnable() {
		    	     public void run() {
		    	     try{
		    	    	 // lyricsSaveOk is set only when setLyrics returns; if it throws, the
		    	    	 // previous value stays and is reported.
		    	    	 lyricsSaveOk = setLyrics(m_strLyrics, ExternalPath);
		    	     }catch(Exception e){
		    	    	 
		    	     }
		    	         m_oLyricsHandler.post(run);
		    	     }
		    	 };
		    	 
		    lyricsHandler.postDelayed(threadRun, 100);
		}
		
		
		     
	}
	/**
	 * Sets the language and lyrics fields on the file's tag and writes it back; any exception
	 * prints and returns false.
	 */
	private boolean setLyrics(String lyrics, String filePath){
		boolean result = false;
		AudioFile audiofile;

		try {
			File file = new File(filePath);

			audiofile = AudioFileIO.read(file);
			Tag tag = audiofile.getTag();

			tag.setField(FieldKey.LANGUAGE, "English");
			tag.setField(FieldKey.LYRICS, lyrics);
			
			audiofile.setTag(tag);

			// The tag reaches the file only through this write.
			AudioFileIO.write(audiofile);

			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * Returns the first lyrics field of the MP3's ID3v2 tag, or an empty string for a null or
	 * blank path, a failed read, or a missing tag.
	 */
	private String getLyrics(String filepath){
		String Lyrics = "";
		if(filepath != null && !filepath.trim().equals("")){
			
			File file = new File( filepath );  
			  
			MP3File audiofile = null;
			
			try {
				// A file read as some other format fails the cast, and the ClassCastException
				// caught below leaves audiofile null.
				audiofile = (MP3File) AudioFileIO.read(file);
				
			}catch (CannotReadException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (TagException e) {
				e.printStackTrace();
			} catch (ReadOnlyFileException e) {
				e.printStackTrace();
			} catch (InvalidAudioFrameException | ClassCastException e) {
				e.printStackTrace();
			}
			if(audiofile != null){ 	  
				try{   
					// A file without an ID3v2 tag yields null here, and the NullPointerException
					// on the next line becomes an empty result.
					AbstractID3v2Tag tag2 = audiofile.getID3v2Tag();
					 
					Lyrics = tag2.getFirst(FieldKey.LYRICS);
				}catch(NullPointerException e){  
					Lyrics = "";
				}catch(Exception e){
					Lyrics = "";
				}
			}
			
		}else{
			Lyrics = "";
		}
		return Lyrics;
	}

	/**
	 * Moves the dial to the current music stream volume; if the manager or dial is not yet
	 * assigned, the exception is printed and the dial stays as it was.
	 */
	private void refreshCustomVolumeImg(){
		try {

			int nPos = m_oAudioManager.getStreamVolume( AudioManager.STREAM_MUSIC );

			m_oVolumeHandler.setVolumePosition(nPos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
