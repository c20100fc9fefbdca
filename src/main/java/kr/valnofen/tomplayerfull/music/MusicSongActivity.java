/*
 * Shows the user's songs in a MusicListView, with a mini player bar bound to the audio service and
 * a side index of leading letters for jumping through the list. onCreate builds the list and the
 * index only when an SD card is present. The list calls back onLoadingFinished, which groups songs
 * by leading letter (Korean syllables by their initial consonant through Util.getChosung) and lays
 * out the side labels. Touches below the play-all button go to a GestureDetector whose callbacks
 * set m_nSideIndexY and call displayListItem, while m_oHandler messages show, hide and redraw the
 * index. Deleting a song starts a media scan of its folder, and the scanner-finished broadcast
 * reloads the list.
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
import android.os.IBinder;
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

/**
 *<pre>
 * 설명  : 사용자의 모든 음악을 보여 주는 클래스입니다.
 *<pre>
 */
public class MusicSongActivity extends BaseActivity implements
		View.OnClickListener, View.OnCreateContextMenuListener, MusicListView.OnResponseListener {
	private static final String CLASS_TAG = "MusicSongActivity";

	//====================================================================
	//	constants
	//====================================================================
	public final static int ACTIVE_INDEXER = 0;
	/**
	 * Message codes for m_oHandler: ACTIVE_INDEXER shows the side index, FIRE_INDEXER hides it,
	 * FIRE_INDEX_TEXT hides the current-letter overlay and REDRAW_INDEXER rebuilds the labels; the
	 * handler ignores each one until m_oIndexList exists.
	 */
	public final static int FIRE_INDEXER = 1;
	public final static int FIRE_INDEX_TEXT = 2;
	public final static int REDRAW_INDEXER = 3;
	/**
	 * Last touch point on the side index, with Y measured from the bottom of the play-all button.
	 * Both are static, so every instance of this activity shares them.
	 */
	private static float m_nSideIndexX;
	private static float m_nSideIndexY;
	/**
	 * Side index height in pixels, read in onLoadingFinished; displayListItem divides it among all
	 * index groups.
	 */
	private int m_nSideIndexHeight;
	/**
	 * Number of letter groups in m_oIndexList.
	 */
	private int m_nIndexListSize;
	/**
	 * List position last jumped to from the side index.
	 */
	private int m_nSelectedIndex;
	/**
	 * Step between groups that get a label, e.g. 2 when 40 groups are shown as 20 labels;
	 * displayListItem snaps taps to multiples of it.
	 */
	private double m_nDelta;

	//====================================================================
	//	attributes
	//====================================================================
	private ImageView m_oBtnHome = null;
	/**
	 * Mini player bar, hidden by refreshButtonImages while the play queue is empty; tapping it
	 * opens AudioPlayerActivity.
	 */
	private FrameLayout m_oRemotePlayerLayout = null;
	private ImageView m_oBtnRemotePlayerPlayAndPause = null;
	private TextView m_oTvRemoteSongTitle = null;
	private TextView m_oTvRemoteArtist = null;
	private TextView m_oTvRemoteTime = null;
	private ImageView m_oIvPlayAll = null;
	private MusicListView m_oSongList = null;
	private LinearLayout m_oLayoutListView = null;
	private FrameLayout m_oBtnPlayAllSong = null;
	/**
	 * Service connection used by the bar and the context menu; bound in initResource and released
	 * in clearResource through m_oServiceToken.
	 */
	private AudioPlayHandler m_oAudioPlayHandler = null;
	private AudioPlayHandler.ServiceToken m_oServiceToken = null;
	/**
	 * Runs m_oProgressbarUpdaterHandler every 500 ms while the activity is resumed.
	 */
	private Handler m_oTimerHandler = null;
	/**
	 * Created on the first confirmed delete and reused afterwards; m_strPathtoScan holds the
	 * deleted file's path for the scan.
	 */
	private MediaScannerConnection m_oMediaScanner = null;
	private String m_strPathtoScan = null;
	// 인덱서용 변수
	private GestureDetector m_oGestureDetector;
	/**
	 * Column of letter labels filled by onLoadingFinished; after setup its visibility is switched
	 * through m_oHandler messages.
	 */
	LinearLayout m_oSideIndex;
	private LinearLayout m_oIndexTextLayout;
	/**
	 * Set by setIndexerOn and setIndexerOff; the index reacts to touches only while this is true
	 * and the side index is visible.
	 */
	private boolean m_bIndexerOn = false;
	/**
	 * One entry per leading-letter group, {letter, first list position, last list position}, built
	 * by createIndex; null until the first load.
	 */
	private ArrayList<Object[]> m_oIndexList = null;
	private Handler m_oHandler;

	//====================================================================
	//	user defined override methods
	//====================================================================
	/**
	 * MusicSongActivity 생성
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
		super.onCreate(savedInstanceState);

		this.setCurrentClassName(CLASS_TAG);
		this.setContentView(R.layout.music_song);

		// Without an SD card only a toast is shown: the list, the indexer and the scan receiver
		// are skipped, so the indexer fields stay null.
		if (!UtilFileHandler.checkSdCard())
		{
			Toast.makeText(this, R.string.MSG_NO_SDCARD,
					Toast.LENGTH_LONG).show();
		}
		else
		{
			startProgressDialog();
			this.initResource();
			this.initIndexerResource();

			// Creates the list view, or empties an existing one, before asking it for songs; the
			// result comes back through onLoadingFinished.
			if (m_oSongList == null) {
				m_oSongList = new MusicListView(this);
			} else {
				m_oSongList.removeAllViews();
			}

			m_oSongList.requestSongList();
			m_oSongList.setCallbackListner(this);
			m_oSongList.setFastScrollEnabled(false);
			m_oLayoutListView.addView(m_oSongList);

			// scanner listner 등록
			IntentFilter filterScan = new IntentFilter();
			filterScan.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
			filterScan.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			filterScan.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			// The media scanner intents carry file URIs, so the filter needs the file scheme to
			// match them.
			filterScan.addDataScheme("file");
			// mScanListener reloads only on ACTION_MEDIA_SCANNER_FINISHED; the other actions are
			// received but ignored.
			this.registerReceiver(mScanListener, filterScan);
		}
	}

	@Override
	protected void onResume() {
		Util.dLog(CLASS_TAG, ">>> [onResume] <<<");
		super.onResume();

		// Repeated here because initResource returns at once when already done; it also sets up
		// the bar when onCreate skipped it for lack of an SD card.
		this.initResource();
		// Player broadcasts and the time ticker run only between onResume and onPause.
		this.registerHanlder();
		this.refreshButtonImages();
	}

	@Override
	protected void onPause() {
		Util.dLog(CLASS_TAG, ">>> [onPause] <<<");
		super.onPause();

		this.unRegisterHanlder();
	}

	@Override
	protected void onDestroy() {
		Util.dLog(CLASS_TAG, ">>> [onDestroy] <<<");
		super.onDestroy();

		Util.dismissAlertMsg();

		if (m_oSongList != null) {
			m_oSongList.recycle();
		}

		// Releases bitmaps and drawables of the whole view tree before the fields are nulled.
		Util.recursiveRecycle(findViewById(R.id.music_song_root),
				false);
		Util.unbindDrawables(this
				.findViewById(R.id.music_song_root));
		this.clearResource();
		this.clearIndexerResource();

		// unregisterReceiver throws when onCreate skipped registration because no SD card was
		// present; the exception is only logged.
		try {
			this.unregisterReceiver(mScanListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_music_song_home: // 홈버튼 선택
			UtilIntentHandler.nextHomeActivity(this, null);
			break;

		case R.id.btn_music_song_playallsong: // 모두 재생하기
			// Starts playback from list position 0, then opens the player screen.
			m_oSongList.playAll(0);
			UtilIntentHandler.nextActivity(this,
					AudioPlayerActivity.class, null);
			break;

		case R.id.music_song_remote_layout: // 리모트 플레이어로 이동
			UtilIntentHandler.nextReorderActivity(this,
					AudioPlayerActivity.class,
					null);
			break;

		case R.id.btn_music_song_play_pause: // 리모트 플레이어의 플레이 및 중지
			this.doPlayAndPause();
			break;

		default:
			break;
		}
	}

	//====================================================================
	//	user defined methods
	//====================================================================	
	/**
	 * 리소스를 초기화 합니다.
	 */
	private void initResource() {
		Util.dLog(CLASS_TAG, ">>> [initResource] ");

		// The null check makes the setup run once; later calls, such as from onResume, change
		// nothing, so the service is bound only once.
		if (m_oLayoutListView == null) {
			m_oLayoutListView = (LinearLayout) findViewById(R.id.music_song_listview);
			m_oIvPlayAll = (ImageView) findViewById(R.id.music_song_icon_playallsong);

			m_oBtnPlayAllSong = (FrameLayout) this
					.findViewById(R.id.btn_music_song_playallsong);
			m_oBtnPlayAllSong.setOnClickListener(this);
			// Swaps the play-all icon while the button is pressed; returning false lets the click
			// listener still fire.
			m_oBtnPlayAllSong.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					final int action = event.getAction();
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						m_oIvPlayAll
								.setBackgroundResource(R.drawable.icon_play_on);
						break;

					case MotionEvent.ACTION_UP:
						m_oIvPlayAll
								.setBackgroundResource(R.drawable.icon_play);
						break;

					case MotionEvent.ACTION_CANCEL:
						m_oIvPlayAll
								.setBackgroundResource(R.drawable.icon_play);
						break;

					default:
						break;
					}
					return false;
				}

			});

			this.m_oBtnHome = (ImageView) this
					.findViewById(R.id.btn_music_song_home);
			this.m_oBtnHome.setOnClickListener(this);

			m_oTimerHandler = new Handler();

			m_oRemotePlayerLayout = (FrameLayout) findViewById(R.id.music_song_remote_layout);
			m_oRemotePlayerLayout.setOnClickListener(this);

			m_oBtnRemotePlayerPlayAndPause = (ImageView) findViewById(R.id.btn_music_song_play_pause);
			m_oBtnRemotePlayerPlayAndPause.setOnClickListener(this);

			m_oTvRemoteSongTitle = (TextView) findViewById(R.id.txt_music_song_songtilte);
			m_oTvRemoteArtist = (TextView) findViewById(R.id.txt_music_song_artist);
			m_oTvRemoteTime = (TextView) findViewById(R.id.txt_music_song_remote_time);

			// bindToService returns the token that clearResource passes back to unbind.
			m_oAudioPlayHandler = AudioPlayHandler.getInstance();
			m_oServiceToken = m_oAudioPlayHandler.bindToService(this, null);
		}
	}

	/**
	 * 사용한 리소스를 Recycle합니다.
	 */
	private void clearResource() {
		m_oLayoutListView = null;

		m_oBtnPlayAllSong = null;

		m_oBtnHome = null;

		m_oRemotePlayerLayout = null;
		m_oBtnRemotePlayerPlayAndPause = null;
		m_oTvRemoteSongTitle = null;
		m_oTvRemoteArtist = null;
		m_oTvRemoteTime = null;

		// Releases the binding made in initResource using the stored token.
		m_oAudioPlayHandler.unbindFromService(m_oServiceToken);
		m_oServiceToken = null;
		m_oAudioPlayHandler = null;

		// A scan still running when the screen closes is let go here.
		if (m_oMediaScanner != null)
			m_oMediaScanner.disconnect();
		m_oMediaScanner = null;
	}

	/**
	 * 실행 시간을 표시합니다.
	 */
	private void refreshNow() {
		try {
			// Shows position and duration as "elapsed / total" through Util.getTimeString; the
			// text is left unchanged while the list reports isClicking, and any exception is only
			// logged.
			long pos = m_oAudioPlayHandler.getPosition();
			String strTime = String.format(
					"%s / %s",
					Util.getTimeString((int) pos),
					Util.getTimeString((int) m_oAudioPlayHandler
							.getDuration()));

			if (!m_oSongList.isClicking()) {
				m_oTvRemoteTime.setText(strTime);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void registerHanlder() {
		Util.dLog(CLASS_TAG, ">>> [registerHanlder] <<<");
		// The filter is copied into a new IntentFilter for registration; m_oPlayerStatusListener
		// acts only on metachanged and currentdeleted.
		IntentFilter f = new IntentFilter();
		f.addAction("kr.valnofen.tomplayerfull.playstatechanged");
		f.addAction("kr.valnofen.tomplayerfull.metachanged");
		f.addAction("kr.valnofen.tomplayerfull.playbackcomplete");
		f.addAction("kr.valnofen.tomplayerfull.currentdeleted");
		registerReceiver(m_oPlayerStatusListener, new IntentFilter(f));
		// Starts the self-reposting ticker at once; unRegisterHanlder removes it.
		m_oTimerHandler.post(m_oProgressbarUpdaterHandler);
	}

	private void unRegisterHanlder() {
		Util.dLog(CLASS_TAG, ">>> [unRegisterHanlder] <<<");
		unregisterReceiver(m_oPlayerStatusListener);
		m_oTimerHandler.removeCallbacks(m_oProgressbarUpdaterHandler);
	}

	private void refreshButtonImages() {
		Util.dLog(CLASS_TAG, ">>> [refreshButtonImages] <<<");
		try {
			// With no handler or an empty queue the bar is hidden; otherwise it shows title,
			// artist and a play or pause image matching isPlaying.
			if (m_oAudioPlayHandler == null
					|| m_oAudioPlayHandler.getQueue() == null
					|| m_oAudioPlayHandler.getQueue().length == 0) {
				m_oRemotePlayerLayout.setVisibility(View.GONE);
				m_oBtnRemotePlayerPlayAndPause
						.setBackgroundResource(R.xml.btn_main_player_play);

			} else {
				m_oRemotePlayerLayout.setVisibility(View.VISIBLE);

				// set pause and play icon 
				if (m_oAudioPlayHandler.isPlaying()) {
					m_oBtnRemotePlayerPlayAndPause
							.setBackgroundResource(R.xml.btn_main_player_pause);
				} else {
					m_oBtnRemotePlayerPlayAndPause
							.setBackgroundResource(R.xml.btn_main_player_play);
				}
				m_oTvRemoteSongTitle.setText(m_oAudioPlayHandler
						.getTrackName());
				m_oTvRemoteArtist.setText(m_oAudioPlayHandler
						.getArtistName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even after an exception: 200 ms later REDRAW_INDEXER re-reads the side index
			// height and rebuilds the labels, which the handler skips until a first load has
			// created m_oIndexList.
			if (m_oHandler != null) {
				m_oHandler.sendEmptyMessageDelayed(REDRAW_INDEXER, 200);
			}
		}
	}

	private void doPlayAndPause() {
		Util.dLog(CLASS_TAG, ">>> [doPlayAndPause] <<<");
		
		try {
			// Toggles playback and sets the image for the next action: pause while playing, play
			// while paused.
			if (this.m_oAudioPlayHandler.isPlaying()) {
				this.m_oAudioPlayHandler.pause();
				this.m_oBtnRemotePlayerPlayAndPause
						.setBackgroundResource(R.xml.btn_main_player_play);
			} else {
				this.m_oAudioPlayHandler.play();
				this.m_oBtnRemotePlayerPlayAndPause
						.setBackgroundResource(R.xml.btn_main_player_pause);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Returns the id of the selected song
	private long makeIdForPlaylist() {
		// Field 1 of the selected row's data string is parsed as the song id; a non-numeric field
		// throws NumberFormatException.
		String strItems = m_oSongList.getSelectedData();
		String[] item = Util.getDataFromString(strItems);
		return Long.parseLong(item[1]);
	}

	/**
	 * activity result를 처리 합니다.
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode) {
		// Result of CreatePlaylistActivity: the last path segment of the returned URI is the new
		// playlist id, and the selected song is added under the "NAME" extra.
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_NEWPLAYLIST:
			if (resultCode == RESULT_OK) {
				Uri uri = intent.getData();
				if (uri != null) {
					long lId = this.makeIdForPlaylist();
					long[] list = new long[] { lId };
					String name = intent.getStringExtra("NAME");
					m_oAudioPlayHandler.addToPlaylist(this, list,
							Long.parseLong(uri.getLastPathSegment()), name);
				}
			}
			break;

		default:
			break;
		}
		return;
	}

	//====================================================================
	//	event handler
	//====================================================================
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The play-all button's screen bounds mark the top of the area where index gestures count.
		Rect r = new Rect();
		m_oBtnPlayAllSong.getGlobalVisibleRect(r);

		// Only touches below the play-all button reach the index gestures, which exist only if an SD
		// card was there in onCreate.
		if (r.bottom < ev.getY() && m_oGestureDetector != null) {
			m_oGestureDetector.onTouchEvent(ev);

			Rect r1 = new Rect();
			m_oSideIndex.getGlobalVisibleRect(r1);

			// 인덱서 사용 가능시
			if (ev.getX() >= r1.left - 10 && getIndexability() == true) {
				// Within 10 px left of the side index, with the index shown, the event is withheld
				// from the child views, so the list does not scroll while the finger moves along
				// the index.
				return false;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onLoadingFinished(ArrayList<?> MusicListDatas) {
		// The context menu is attached only when there is at least one song.
		if (MusicListDatas != null && MusicListDatas.size() != 0) {
			registerForContextMenu(m_oSongList);
		}
		// Height is read before the labels are rebuilt; displayListItem divides it among all
		// groups, not just the labelled ones.
		m_nSideIndexHeight = m_oSideIndex.getHeight();
		m_oSideIndex.removeAllViews();
		m_oIndexList = createIndex(MusicListDatas);
		m_nIndexListSize = m_oIndexList.size();
		// Allows at most one label per 20 px: the group count is halved until it fits, then capped
		// at 20. Example: a height of 600 leaves room for 30, so 40 groups halve to 20, delta is
		// ceil(40 / 20) = 2, and labels go to groups 1, 3, ..., 39.
		int indexMaxSize = (int) Math.floor(m_oSideIndex.getHeight() / 20);
		int tmpIndexListSize = m_nIndexListSize;
		while (tmpIndexListSize > indexMaxSize) {
			tmpIndexListSize /= 2;
		}

		if (tmpIndexListSize > 20) {
			tmpIndexListSize = 20;
		}
		double delta = Math.ceil((double) m_nIndexListSize / tmpIndexListSize);
		m_nDelta = delta;

		String tmpLetter;
		// i counts from 1, so group i - 1 gets the label; with no groups the loop adds nothing.
		for (double i = 1; i <= m_nIndexListSize; i += delta) {
			tmpLetter = m_oIndexList.get((int) i - 1)[0].toString();
			TextView tmpTV = new TextView(this);
			tmpTV.setText(tmpLetter);
			tmpTV.setGravity(Gravity.CENTER);
			tmpTV.setTextSize(16);
			tmpTV.setTextColor(Color.rgb(204, 204, 204));
			// Equal weights spread the labels evenly down the side index.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
			tmpTV.setLayoutParams(params);
			m_oSideIndex.addView(tmpTV);
		}
		m_oSideIndex.bringToFront();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfoIn) {
		menu.setHeaderIcon(R.drawable.icon_context_music);
		String strItems = m_oSongList.getSelectedData();
		String[] item = Util.getDataFromString(strItems);
		// Field 2 of the selected row becomes the header title; it is the same field createIndex
		// groups by.
		menu.setHeaderTitle(item[2]);

		menu.add(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_PLAY, 0, R.string.MENU_TITLE_PLAY);
		menu.add(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_DELETE, 0, R.string.MENU_TITLE_DELETE);
		menu.add(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_SHARE, 0, R.string.MENU_TITLE_SHARE);
		SubMenu sub = menu.addSubMenu(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_ADDTOPLAYLIST, 0,
				R.string.MENU_TITLE_ADDTOPLAYLIST);

		UtilContextMenuHandler.makePlaylistMenu(MusicSongActivity.this, sub);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_PLAY: // 선택항목 재생하기
			m_oSongList.playCurrentAll();
			UtilIntentHandler.nextReorderActivity(this,
					AudioPlayerActivity.class, null);
			return true;

		case ContextMenuItems.CONSTANTS_CONTEXTMENU_DELETE: // 음악 파일 삭제
			// Asks for confirmation first; m_oOncliclistenerDelete performs the deletion and the
			// rescan.
			m_oSongList.checkDelete(m_oOncliclistenerDelete);
			return true;

		case ContextMenuItems.CONSTANTS_CONTEXTMENU_SHARE: // 음악 파일 전송
			m_oSongList.sendSong();
			return true;

		case ContextMenuItems.CONSTANTS_CONTEXTMENU_NEWPLAYLIST: // 새 플레이리스트 만들기
			// The new playlist is filled in onActivityResult under the same request code.
			Intent intent = new Intent(MusicSongActivity.this,
					CreatePlaylistActivity.class);
			startActivityForResult(intent, ContextMenuItems.CONSTANTS_CONTEXTMENU_NEWPLAYLIST);
			return true;

		case ContextMenuItems.CONSTANTS_CONTEXTMENU_PLAYLIST_SELECTED: // 플레이리스트에 추가하기
			long lId = this.makeIdForPlaylist();
			long[] list = new long[] { lId };
			// The chosen playlist's id comes from the menu item's intent extra "playlist" (0 if
			// absent), and the item title is passed as the name.
			long playlist = item.getIntent().getLongExtra("playlist", 0);
			m_oAudioPlayHandler.addToPlaylist(this, list, playlist, item
					.getTitle().toString());
			return true;

		case ContextMenuItems.CONSTANTS_CONTEXTMENU_CURRENT_PLAYLIST: // 재생목록에 추가하기
			long lIdPlaylist = this.makeIdForPlaylist();
			long[] listPlaylist = new long[] { lIdPlaylist };
			m_oAudioPlayHandler.addToCurrentPlaylist(this, listPlaylist);
			return true;

		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	//====================================================================
	//	inner class
	//====================================================================
	/**
	 * 음악파일 삭제시 response DialogInterface.OnClickListener 입니다.
	 */
	DialogInterface.OnClickListener m_oOncliclistenerDelete = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {

			// The connection is made once and reused for later deletes.
			if (m_oMediaScanner == null) {
				m_oMediaScanner = new MediaScannerConnection(
						MusicSongActivity.this, m_oMediaclient);
			}

			// deleteSong returns the deleted file's path, or null, in which case no scan runs.
			m_strPathtoScan = m_oSongList.deleteSong();

			// Scann 후 화면 새로고침 
			if (m_strPathtoScan != null) {
				m_oMediaScanner.connect();
			}
		}
	};

	Runnable m_oProgressbarUpdaterHandler = new Runnable() {

		@Override
		public void run() {
			refreshNow();
			// Reposts itself every 500 ms until unRegisterHanlder removes it.
			m_oTimerHandler.postDelayed(m_oProgressbarUpdaterHandler, 500);
		}

	};

	private MediaScannerConnection.MediaScannerConnectionClient m_oMediaclient = new MediaScannerConnection.MediaScannerConnectionClient() {

		// 미디어 스캐너에 연결되었을 때 호출됨
		public void onMediaScannerConnected() {
			// Keeps everything up to and including the last '/', so "/sdcard/Music/a.mp3" scans
			// "/sdcard/Music/".
			String path = m_strPathtoScan.substring(0,
					m_strPathtoScan.lastIndexOf('/') + 1);
			// 삭제한 파일이 있던 폴더를 스캔함
			m_oMediaScanner.scanFile(path, null);
		}

		// 확인 작업이 끝난 후 호출됨
		public void onScanCompleted(String path, Uri uri) {
			// After the scan, a mounted broadcast for external storage is sent (below Android 4.4,
			// where an app may send it), and the connection is closed so the next delete can
			// connect again.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_MOUNTED,
						Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			// The field is cleared when the screen closed before the scan ended.
			if (m_oMediaScanner != null)
				m_oMediaScanner.disconnect();
		}
	};

	/**
	 * 음악 파일 Scanner Listner입니다.
	 */
	private BroadcastReceiver mScanListener = new BroadcastReceiver() {

		public IBinder peekService(Context myContext, Intent service) {
			return super.peekService(myContext, service);
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A finished scan reloads the list, which calls onLoadingFinished again and rebuilds
			// the index.
			if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				m_oSongList.requestSongList();
			}
		}
	};

	private BroadcastReceiver m_oPlayerStatusListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// playbackcomplete and playstatechanged are received but do nothing.
			if (action.equals("kr.valnofen.tomplayerfull.metachanged")) {
				refreshButtonImages();
			} else if (action.equals("kr.valnofen.tomplayerfull.playbackcomplete")) {
			} else if (action.equals("kr.valnofen.tomplayerfull.playstatechanged")) {
			} else if (action.equals("kr.valnofen.tomplayerfull.currentdeleted")) {
				refreshButtonImages();
			}
		}
	};

	// 인덱서를 관리합니다.
	public void setIndexerOn() {
		// Cancels a pending show and hides both the index and the letter overlay, then enables
		// touch handling; the index appears only when a scroll posts ACTIVE_INDEXER.
		m_oHandler.removeMessages(ACTIVE_INDEXER);
		m_oHandler.sendEmptyMessage(FIRE_INDEXER);
		m_oHandler.sendEmptyMessage(FIRE_INDEX_TEXT);
		m_bIndexerOn = true;
	}

	public void setIndexerOff() {
		// Same hiding steps as setIndexerOn, but leaves index gestures disabled.
		m_oHandler.removeMessages(ACTIVE_INDEXER);
		m_oHandler.sendEmptyMessage(FIRE_INDEXER);
		m_oHandler.sendEmptyMessage(FIRE_INDEX_TEXT);
		m_bIndexerOn = false;
	}

	public boolean isIndexerOn() {
		return m_bIndexerOn;
	}

	public boolean getIndexability() {
		return m_bIndexerOn && m_oSideIndex.getVisibility() == View.VISIBLE;
	}

	public void initIndexerResource() {
		// Touch events reach GestureListener through dispatchTouchEvent.
		m_oGestureDetector = new GestureDetector(this, new GestureListener());

		m_oSideIndex = (LinearLayout) findViewById(R.id.music_song_sideIndex);
		// Starts hidden; onScroll reveals it.
		m_oSideIndex.setVisibility(View.INVISIBLE);

		m_oHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				// Every case checks m_oIndexList, so messages posted before the first load do
				// nothing.
				case ACTIVE_INDEXER:
					if (m_oIndexList != null) {
						m_oSideIndex.setVisibility(View.VISIBLE);
					}

					break;

				case FIRE_INDEXER:
					if (m_oIndexList != null) {
						m_oSideIndex.setVisibility(View.INVISIBLE);
					}
					break;

				case FIRE_INDEX_TEXT:
					if (m_oIndexList != null) {
						m_oIndexTextLayout.setVisibility(View.GONE);
					}
					break;

				case REDRAW_INDEXER:
					if (m_oIndexList != null && m_oSongList != null
							&& m_oSongList.getListData() != null) {
						// Rebuilds the labels from the list's current data.
						onLoadingFinished(m_oSongList.getListData());
					}
					break;

				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

		m_oIndexTextLayout = (LinearLayout) findViewById(R.id.music_song_current_index);

		// Begins enabled but hidden.
		setIndexerOn();
	}

	public void clearIndexerResource() {
		// Once m_oHandler is null, refreshButtonImages no longer posts redraws.
		m_oGestureDetector = null;
		m_oIndexTextLayout = null;
		m_oHandler = null;
		m_oIndexList = null;
		m_oSideIndex = null;
	}

	/**
	 * Each row's data string is split, and the first character of field 2 decides its group:
	 * Korean syllables map to their initial consonant through Util.getChosung, and other
	 * characters are upper-cased. A group closes whenever the letter changes, so rows with the
	 * same letter form one group only when they are adjacent.
	 */
	private ArrayList<Object[]> createIndex(ArrayList<?> MusicDatas) {
		ArrayList<Object[]> tmpIndexList = new ArrayList<Object[]>();

		int arrSize = MusicDatas.size();
		int tmpPos = 0;
		String tmpLetter = "";
		Object[] tmpIndexItem;
		for (int j = 0; j < arrSize; j++) {
			String strItems = (String) MusicDatas.get(j);
			String[] item = Util.getDataFromString(strItems);
			String currentLetter = item[2].substring(0, 1);
			if (Util.checkHan(currentLetter)) {
				currentLetter = Util.getChosung(currentLetter);
			} else {
				currentLetter = currentLetter.toUpperCase();
			}

			if (!currentLetter.equals(tmpLetter)) {
				// Closes the previous group; on the first row this adds the placeholder {"", -1,
				// -1}, which is removed below.
				tmpIndexItem = new Object[] { tmpLetter, tmpPos - 1, j - 1 };
				tmpLetter = currentLetter;
				tmpPos = j + 1;
				tmpIndexList.add(tmpIndexItem);
			}

		}
		// Closes the last group. Example: letters A, A, B give [{A, 0, 1}, {B, 2, 2}] once the
		// placeholder is removed; an empty list leaves only the placeholder, so the result is
		// empty.
		tmpIndexItem = new Object[] { tmpLetter, tmpPos - 1, arrSize - 1 };
		tmpIndexList.add(tmpIndexItem);
		if (tmpIndexList != null && tmpIndexList.size() > 0) {
			tmpIndexList.remove(0);
		}
		return tmpIndexList;
	}

	public void displayListItem(boolean isScroll) {

		// Each group gets an equal share of the side index height, and the touch Y picks one.
		// Example: 600 px over 40 groups is 15 px each, so Y = 100 gives 6 - 1 = 5.
		double pixelPerIndexItem = (double) m_nSideIndexHeight / m_nIndexListSize;
		int itemPosition = (int) (m_nSideIndexY / pixelPerIndexItem) - 1;
		int indexListSize;

		try {
			// there is no such thing as SizeOutOfBoundsException for Lists..
			indexListSize = m_oIndexList.size();
		} catch (NullPointerException e) {
			e.printStackTrace();
			indexListSize = 0;
		}

		// An empty index (no songs) has no entry to show.
		if (itemPosition < indexListSize && indexListSize > 0) {
			// Keeps the overlay from hiding while the finger is still on the index.
			m_oHandler.removeMessages(FIRE_INDEX_TEXT);
			int caledPosition = itemPosition;
			// A tap snaps to the nearest labelled group, a multiple of m_nDelta. With delta 2 and
			// position 5, the remainder 1 is at least half of 2, so the position moves to 6.
			if (!isScroll) {
				int tmp;
				try {
					// An (int) m_nDelta of 0 makes % throw; that is caught and treated as no
					// remainder.
					tmp = itemPosition % (int) m_nDelta;
				} catch (ArithmeticException e) {
					e.printStackTrace();
					tmp = 0;
				}

				if (tmp != 0) {
					if (tmp >= m_nDelta / 2) {
						caledPosition += -tmp + (int) m_nDelta;
					} else {
						caledPosition += -tmp;
					}
				}
			}

			// With one label per group no snapping happens, and this undoes the earlier -1.
			if (m_nDelta == 1) {
				caledPosition += m_nDelta;
			}

			// Clamps into the list, so a touch above or below the labels picks the first or last
			// group.
			if (caledPosition < 0) {
				caledPosition = 0;
			} else if (caledPosition >= m_oIndexList.size()) {
				caledPosition = m_oIndexList.size() - 1;
			}

			Object[] indexItem;

			try {
				indexItem = m_oIndexList.get(caledPosition);
			} catch (NullPointerException e) {
				e.printStackTrace();
				return;
			}

			// Jumps the list to the group's first row and shows its letter until FIRE_INDEX_TEXT
			// hides it 1000 ms later.
			m_nSelectedIndex = Integer.parseInt(indexItem[1].toString());
			m_oSongList.setSelection(m_nSelectedIndex);
			TextView indexingTxt = (TextView) findViewById(R.id.music_song_current_index_text);
			m_oIndexTextLayout.setVisibility(View.VISIBLE);
			indexingTxt.setText(indexItem[0].toString());
			m_oHandler.sendEmptyMessageDelayed(FIRE_INDEX_TEXT, 1000);
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Any scroll while enabled shows the index, at once if it is already visible or after
			// 200 ms otherwise, and hides it 3000 ms after the last scroll.
			if (m_bIndexerOn) {
				m_oHandler.removeMessages(FIRE_INDEXER);
				if (getIndexability()) {
					m_oHandler.removeMessages(ACTIVE_INDEXER);
					m_oHandler.sendEmptyMessage(ACTIVE_INDEXER);
				} else {
					if (!m_oHandler.hasMessages(ACTIVE_INDEXER)) {
						m_oHandler.sendEmptyMessageDelayed(ACTIVE_INDEXER, 200);
					}
				}

				m_oHandler.sendEmptyMessageDelayed(FIRE_INDEXER, 3000);

				Rect r1 = new Rect();
				m_oSideIndex.getGlobalVisibleRect(r1);

				// Only movement near the side index moves the selection, and the checks against
				// m_nSideIndexX and m_nSideIndexY keep the position from going negative; scrolls
				// do not snap to labels.
				if (e2.getX() >= r1.left - 10 && m_nSideIndexX - distanceX >= 0
						&& m_nSideIndexY - distanceY >= 0) {
					Rect r2 = new Rect();
					m_oBtnPlayAllSong.getGlobalVisibleRect(r2);
					m_nSideIndexY = e2.getY() - r2.bottom;
					displayListItem(true);
				}
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// A touch down on a shown index jumps at once with snapping and restarts the 3000 ms
			// hide timer.
			if (getIndexability()) {
				Rect r1 = new Rect();
				m_oSideIndex.getGlobalVisibleRect(r1);

				if (e.getX() >= r1.left - 10) {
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
	};
}
