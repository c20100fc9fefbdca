/*
 * A song search screen: the activity places a MusicListView in search mode inside its layout and
 * sends each edit of the search field to it as the keyword. A long press on a song opens a context
 * menu to play it or add it to an existing, new or current playlist; a new playlist is made by
 * CreatePlaylistActivity and finished in onActivityResult. Selected song data comes back as one
 * string that Util.getDataFromString splits, and fields are read by index. Deleting through the
 * confirmation handler removes the song, then connects a media scanner that rescans its folder. A
 * scan-finished broadcast reloads the list, and the playback service is bound in initResource and
 * unbound in onDestroy.
 */
package kr.valnofen.tomplayerfull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import kr.valnofen.tomplayerfull.framework.BaseActivity;
import kr.valnofen.tomplayerfull.lists.MusicListView;
import kr.valnofen.tomplayerfull.music.CreatePlaylistActivity;
import kr.valnofen.tomplayerfull.player.AudioPlayHandler;
import kr.valnofen.tomplayerfull.player.AudioPlayerActivity;
import kr.valnofen.tomplayerfull.ringdroid.RingdroidEditActivity;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.UtilContextMenuHandler;
import kr.valnofen.tomplayerfull.util.UtilIntentHandler;

public class SearchActivity extends BaseActivity implements View.OnClickListener, View.OnCreateContextMenuListener, MusicListView.OnResponseListener 
{
	/**
	 * Tag passed to Util.dLog by every lifecycle method here.
	 */
	private final static String CLASS_TAG = "SearchActivity";
	public final static int ACTIVE_INDEXER = 0;
	public final static int FIRE_INDEXER = 1;
	public final static int FIRE_INDEX_TEXT = 2;
	

	/**
	 * Created once in onCreate and shared by the text watcher, the context menu handlers and the
	 * scan receiver.
	 */
	private MusicListView m_oSongList = null;

	private LinearLayout m_oLayoutListView = null;
	private EditText m_oEditSearch;

	// 노래 재생서비스의 객체
	private AudioPlayHandler m_oAudioPlayHandler = null;
	/**
	 * Token returned by bindToService, kept so clearResource can unbind the same binding.
	 */
	private AudioPlayHandler.ServiceToken m_oServiceToken = null;
	

	/**
	 * Created on the first confirmed deletion and reused after that; connect() on it leads to
	 * onMediaScannerConnected.
	 */
	private MediaScannerConnection m_oMediaScanner = null;
	
	/**
	 * Path returned by deleteSong, read by the scanner client once the connection is up.
	 */
	private String m_strPathtoScan = null;

	// 음악 플레이어의 상태변화를 수신하기 위한 리시버 (별도 처리는 없다)
	private BroadcastReceiver m_oPlayerStatusListener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{			
			final String action = intent.getAction();
			if (action.equals("kr.valnofen.tomplayerfull.metachanged") || action.equals("kr.valnofen.tomplayerfull.playbackcomplete"))
			{
			}
			else if (action.equals("kr.valnofen.tomplayerfull.playstatechanged"))
			{
			}
		}
	};
	
	// 음악 삭제를 위한 확인 다이얼로그의 클릭 이벤트 핸들러
	DialogInterface.OnClickListener m_oOncliclistenerDelete = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{			
			// deleteSong runs before connect so m_strPathtoScan is already set when
			// onMediaScannerConnected reads it.
			if(m_oMediaScanner == null)
				m_oMediaScanner = new MediaScannerConnection(SearchActivity.this, m_oMediaclient);
			
			m_strPathtoScan = m_oSongList.deleteSong();
			m_oMediaScanner.connect();
		}
	};
	
	private MediaScannerConnection.MediaScannerConnectionClient m_oMediaclient = new MediaScannerConnection.MediaScannerConnectionClient()
	{
		@Override
		public void onMediaScannerConnected()
		{
			// Keeps the folder with its trailing slash, e.g. "/sdcard/Music/a.mp3" becomes
			// "/sdcard/Music/"; with no '/' the index is -1+1 = 0 and the result is empty.
			String strPath = m_strPathtoScan.substring(0, m_strPathtoScan.lastIndexOf('/')+1);
			// A null MIME type leaves the scanner to infer the type itself.
			m_oMediaScanner.scanFile(strPath, null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri)
		{
			// media 관련 서비스에 반영되도록 처리를 요청한다. From Android 4.4 only the system may
			// send this broadcast; the scan above has updated the media store already.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				sendBroadcast(new Intent (Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			// Drops the connection after this single scan; the next deletion calls connect()
			// again.
			m_oMediaScanner.disconnect();
		}
	};

    /**
     * Registered in onResume and removed in onPause, so the list only reloads while the screen is
     * in front.
     */
    private BroadcastReceiver mScanListener = new BroadcastReceiver()
    {
        @Override
        public IBinder peekService(Context myContext, Intent service)
        {
            return super.peekService(myContext, service);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        	
        	// The filter also delivers scanner-started and unmounted actions, but only
        	// scanner-finished reloads the list.
        	if (intent.getAction().equals(
                Intent.ACTION_MEDIA_SCANNER_FINISHED))
            {
            	m_oSongList.requestSongList();
            }

        }
    };

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		// Finds the layout and search field and binds the service before the list is built; the
		// text watcher reads m_oSongList only later, on input.
		initResource();
		
		// Create A MusicListView
		if(m_oSongList == null)
			m_oSongList = new MusicListView(this);
		else
			m_oSongList.removeAllViews();
		
		m_oSongList.requestSongList();
		m_oSongList.setSearchMode(true);
		m_oSongList.setCallbackListner(this);
		m_oSongList.setFastScrollEnabled(false);
		// m_oLayoutListView was found by initResource above.
		m_oLayoutListView.addView(m_oSongList);
		
		// 리스트뷰에 컨텍스트 메뉴를 등록한다.
		registerForContextMenu(m_oSongList);
	}

	@Override
	protected void onResume()
	{
		Util.dLog(CLASS_TAG, ">>> [onResume] <<<");
		super.onResume();
		
		// Does nothing after onCreate because the layout field is already set; it only runs fully
		// again after clearResource has nulled that field.
		initResource();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Scanner broadcasts carry a file URI, and a filter with no data scheme would not match
        // intents that carry data.
        filter.addDataScheme("file");
        
        registerReceiver(mScanListener, filter);
	}

	@Override
	protected void onPause()
	{
		Util.dLog(CLASS_TAG, ">>> [onPause] <<<");
		super.onPause();
        try 
        {
			// unregisterReceiver throws if the receiver is not registered, so the exception is
			// caught and logged.
			unregisterReceiver(mScanListener);
		}
        catch (Exception e)
		{
        	e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy()
	{
		Util.dLog(CLASS_TAG, ">>> [onDestroy] <<<");
		super.onDestroy();
		// Unbinds the playback service bound in initResource.
		clearResource();
	}

	/**
	 * [UI 이벤트 핸들러]
	 */
	@Override
	public void onClick(View v)
	{
		final int viewId = v.getId();
	}

	

	/**
	 * 자원을 초기화 한다.
	 */
	private void initResource()
	{
		Util.dLog(CLASS_TAG, ">>> [initResource] ");
		
		// The null layout field marks that views and service binding still have to be set up.
		if(m_oLayoutListView == null)
		{
			m_oLayoutListView = (LinearLayout) findViewById(R.id.search_listview);
			m_oEditSearch = (EditText)findViewById(R.id.search_edittext);
			m_oEditSearch.setSelected(false);
			m_oEditSearch.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{
					// The whole current text is sent on every change, not just the edited part.
					m_oSongList.setSearchKeyword(s.toString());
				}
				
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
						int arg3) {
					
				}
				
				@Override
				public void afterTextChanged(Editable arg0) {
					
				}
			});
			m_oEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() 
			{
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(actionId == EditorInfo.IME_ACTION_SEARCH)
					{
						InputMethodManager oInputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						// Only hides the keyboard; returning false below lets the default editor
						// action handling continue.
						oInputManager.hideSoftInputFromWindow(m_oEditSearch.getWindowToken(), 0);
					}
					return false;
				}
			});
			

			// 재생 서비스에 바인딩한다.
			m_oAudioPlayHandler = AudioPlayHandler.getInstance();
			m_oServiceToken = m_oAudioPlayHandler.bindToService(this, null);
		}
	}

	/**
	 * 자원을 제거한다.
	 */
	private void clearResource()
	{
		// Nulling the layout lets a later initResource call run its full setup again.
		m_oLayoutListView = null;
		m_oAudioPlayHandler.unbindFromService(m_oServiceToken);
		m_oServiceToken = null;
		m_oAudioPlayHandler = null;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////
	// ContextMenu
	// /////////////////////////////////////////////////////////////////////////////////////////////////

	

	/**
	 * 현재 선택된 아이템의 아이디를 반환
	 * 
	 * @return 선택된 아이템의 아이디
	 */
	private long makeIdForPlaylist()
	{
		// Field 1 of the split selected data is parsed as the song id; a non-numeric value makes
		// parseLong throw.
		String strItems = m_oSongList.getSelectedData();
		String[] strSplit = Util.getDataFromString(strItems);
		return Long.parseLong(strSplit[1]);
	}

	/**
	 * 선택된 아이템을 벨소리 에디터로 전환한다.
	 */
	private void startRingdroidEditor()
	{
		String strItems = m_oSongList.getSelectedData();
		String[] strSplit = Util.getDataFromString(strItems);
		
		// Field 4 of the split data is passed to the ringtone editor as its file name.
		String filename = strSplit[4];

		try
		{
			Intent intent = new Intent(this, RingdroidEditActivity.class);
			intent.putExtra("was_get_content_intent", true);
			intent.putExtra("filename", filename);

			// No case in onActivityResult handles this request code, so the editor's result is not
			// acted on.
			startActivityForResult(intent, ContextMenuItems.CONSTANTS_CONTEXTMENU_RINGTONE);
		} 
		catch (Exception e)
		{
			Log.e("Ringdroid", "Couldn't start editor");
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////
	// Override & Implements functions.
	// /////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case ContextMenuItems.CONSTANTS_CONTEXTMENU_NEWPLAYLIST: // create a playlist
				// 플레이 리스트를 생성한다.
				if (resultCode == RESULT_OK)
				{
					// The playlist id is the URI's last path segment, e.g. ".../playlists/12"
					// gives 12.
					Uri uri = data.getData();
					if (uri != null)
					{
						// select
						long lId = makeIdForPlaylist();
						long[] list = new long[1];
						list[0] = lId;
						String strName = data.getStringExtra("NAME");
						m_oAudioPlayHandler.addToPlaylist(this, list, Long.parseLong(uri.getLastPathSegment()), strName);
					}
				}
				break;
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn)
	{
		menu.setHeaderIcon(R.drawable.icon_context_music);
		// Field 2 of the selected data becomes the menu header title.
		menu.setHeaderTitle(Util.getDataFromString(m_oSongList.getSelectedData())[2]);

		// 기본 Menu
		menu.add(Menu.NONE, ContextMenuItems.CONSTANTS_CONTEXTMENU_PLAY, Menu.NONE, R.string.MENU_TITLE_PLAY);
		
		// Add to play list
		SubMenu oMenuPlaylist = menu.addSubMenu(Menu.NONE, ContextMenuItems.CONSTANTS_CONTEXTMENU_ADDTOPLAYLIST, Menu.NONE, R.string.MENU_TITLE_ADDTOPLAYLIST);
		// Fills the submenu with playlist entries whose ids are handled in onContextItemSelected.
		UtilContextMenuHandler.makePlaylistMenu(this, oMenuPlaylist);
		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// 메뉴클릭 이벤트 핸들러
		boolean bHandled = true;
		
		// 메뉴항목에 따라 처리한다.
		switch (item.getItemId())
		{
			case ContextMenuItems.CONSTANTS_CONTEXTMENU_PLAY: // 재생
				// Starts playback from the list, then brings AudioPlayerActivity to the front.
				m_oSongList.playCurrentAll();
                UtilIntentHandler.nextReorderActivity(this, AudioPlayerActivity.class, null);
				break;	
			case ContextMenuItems.CONSTANTS_CONTEXTMENU_PLAYLIST_SELECTED:// 플레이리스트에 담는다...
			{
				// select
				long lId = makeIdForPlaylist();
				long[] list = new long[1];
				list[0] = lId;
				// The target playlist id travels in the menu item's intent; 0 if the extra is
				// absent.
				long playlist = item.getIntent().getLongExtra("playlist", 0);
				// The item title is passed as the playlist name.
				m_oAudioPlayHandler.addToPlaylist(this, list, playlist, item.getTitle().toString());
			}
				break;
			
			case ContextMenuItems.CONSTANTS_CONTEXTMENU_NEWPLAYLIST:// 플레이 리스트를 생성한다.
			{
				Intent intent = new Intent(this, CreatePlaylistActivity.class);
				startActivityForResult(intent, ContextMenuItems.CONSTANTS_CONTEXTMENU_NEWPLAYLIST);
			}
				break;	
			case ContextMenuItems.CONSTANTS_CONTEXTMENU_CURRENT_PLAYLIST:// 현재듣고있는 플레이리스트에 담는다...
			{
				//select
				long lId = makeIdForPlaylist();
				long[] list = new long[1];
				list[0] = lId;
				m_oAudioPlayHandler.addToCurrentPlaylist(this, list);	
			}
				break;
			default:
				// Ids not listed here go to the base class, whose return value is used.
				bHandled = super.onContextItemSelected(item);
				break;
		}

		return bHandled;
	}
	
	@Override
	public void onLoadingFinished(ArrayList<?> MusicListDatas)
	{
		// do Nothing!!
	}
}
