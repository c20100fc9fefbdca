/*
 * Shows a checkable list of songs and, when Done is tapped, adds the checked songs to the playlist
 * whose id and name came in the launching intent's extras. A side index strip of first letters
 * sits beside the list. When the list finishes loading it calls onLoadingFinished, which builds
 * that index and its labels. Touches below the title bar go to a gesture detector, whose onDown
 * and onScroll turn the finger's height into an index entry and move the list to it. A Handler
 * applies every show and hide of the strip and of the letter overlay, so timed hides can be
 * cancelled and posted again.
 */
package kr.valnofen.tomplayerfull.music;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.framework.BaseActivity;
import kr.valnofen.tomplayerfull.lists.MusicListView;
import kr.valnofen.tomplayerfull.player.AudioPlayHandler;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.UtilFileHandler;
import kr.valnofen.tomplayerfull.util.UtilIntentHandler;

public class AddsongsPlaylistActivity extends BaseActivity implements View.OnClickListener, MusicListView.OnResponseListener {

	private static final String CLASS_TAG = "AddsongsPlaylistActivity";
	/**
	 * Handler message codes: ACTIVE_INDEXER shows the strip, FIRE_INDEXER hides it, and
	 * FIRE_INDEX_TEXT hides the letter overlay.
	 */
	public static final int ACTIVE_INDEXER = 0x00;
	public static final int FIRE_INDEXER = 0x01;
	public static final int FIRE_INDEX_TEXT = 0x02;
	/**
	 * These are static, so the last touch position is kept across instances of this activity; Y is
	 * measured from the bottom edge of the title bar.
	 */
	private static float m_nSideIndexX;
	private static float m_nSideIndexY;

	/**
	 * Number of index entries per strip label; displayListItem also uses it to snap taps to the
	 * entry a label stands for.
	 */
	private double m_nDelta;
	private int m_nIndexListSize;
	private int m_nSideIndexHeight;
	private int m_nSelectedIndex;
	private Handler m_oHandler;
	private GestureDetector m_oGestureDetector;
	private LinearLayout m_oIndexTextLayout;
	LinearLayout m_oSideIndex;
	
	private MusicListView m_oSongList = null;
	private LinearLayout m_oLayoutListView = null;

	private ImageView m_oBtnHome = null;
	private ImageView m_oBtnMusic = null;
	private ImageView m_oImgDone = null;
	private ImageView m_oImgCancel = null;
	
	private boolean m_bIndexerOn = false;

	/**
	 * Each entry is { letter, first list position, last list position }. It stays null until
	 * onLoadingFinished runs, and the Handler applies nothing while it is null.
	 */
	private ArrayList<Object[]> m_oIndexList = null;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addsongs_playlist);
		// Views are bound before the indexer, because the indexer setup and the list callbacks
		// rely on these fields.
		initResource();
		initIndexerResource();

		if (!UtilFileHandler.checkSdCard()) {
			Toast.makeText(this, R.string.MSG_NO_SDCARD, Toast.LENGTH_LONG).show();
		} else {
			if(m_oSongList == null) {
				m_oSongList = new MusicListView(this);
			}else{
				m_oSongList.removeAllViews();
			}
			// The list loads its songs and later calls onLoadingFinished through the listener set
			// on the next line.
			m_oSongList.requestSongListToAddSongs();
			m_oSongList.setCallbackListner(this);
			m_oSongList.setFastScrollEnabled(false);
			m_oLayoutListView.addView(m_oSongList);
		}

	}
	
	
	@Override
	protected void onResume() {
		Util.dLog(CLASS_TAG, ">>> [onResume] <<<");
		super.onResume();
		// Once the views are bound this does nothing, because initResource checks
		// m_oLayoutListView for null first.
		initResource();
	}
	
	
	@Override
	protected void onDestroy() {
		Util.dLog(CLASS_TAG, ">>> [onDestroy] <<<");
		super.onDestroy();
		
		if(m_oSongList != null) {
			// The list is recycled first, before its parent views are recycled and unbound below.
			m_oSongList.recycle();
		}
		
		Util.recursiveRecycle(findViewById(R.id.music_playlist_addsongs_root), false);
		Util.unbindDrawables(findViewById(R.id.music_playlist_addsongs_root));
		clearResource();
		clearIndexerResource();
	}
	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_music_playlist_addsongs_home:
				UtilIntentHandler.nextHomeActivity(this, null);
				break;
			case R.id.btn_music_playlist_addsongs_music:
				UtilIntentHandler.nextMusicActivity(this, null);
				break;
			case R.id.music_playlist_addsongs_done :

				// Without an SD card there is no list and nothing to add.
				long[] list = m_oSongList == null ? null : m_oSongList.getCheckedList();
				// The launching intent must carry the extras "id", a number as text, and "NAME".
				// RESULT_OK tells the caller that songs were added.
				Intent i = getIntent();
				Bundle oPrams = i.getExtras();
				String strId = oPrams.getString("id");
				String name = oPrams.getString("NAME");
				AudioPlayHandler.getInstance().addToPlaylist(this,list,Long.valueOf(strId),name);
				setResult(RESULT_OK);
				finish();
				break;
			case R.id.music_playlist_addsongs_cancel :
				finish();
				break;
			default:
				break;
		}
	}
	
	
	
	private void initResource() {
		Util.dLog(CLASS_TAG, ">>> [initResource] ");
		
		if (m_oLayoutListView == null) {
			m_oLayoutListView = (LinearLayout) findViewById(R.id.music_playlist_addsongs_listlayout);
		
			m_oBtnHome = (ImageView) findViewById(R.id.btn_music_playlist_addsongs_home);
			m_oBtnHome.setOnClickListener(this);
			m_oBtnMusic = (ImageView) findViewById(R.id.btn_music_playlist_addsongs_music);
			m_oBtnMusic.setOnClickListener(this);
		
			m_oImgDone = (ImageView)findViewById(R.id.music_playlist_addsongs_done);
			m_oImgDone.setOnClickListener(this);
			m_oImgCancel = (ImageView)findViewById(R.id.music_playlist_addsongs_cancel);
			m_oImgCancel.setOnClickListener(this);
		}
	}
	
	
	private void clearResource(){
		m_oLayoutListView = null;
		m_oBtnHome = null;
		m_oBtnMusic = null;
		m_oImgDone = null;
		m_oImgCancel = null;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.music_playlist_addsongs_title_layout);
		Rect r = new Rect();
		layout.getGlobalVisibleRect(r);
		// Only touches below the title bar reach the gesture detector. If such a touch lands
		// within 10 px left of the strip while indexing is possible, false is returned and the
		// touch is not passed on, so the list does not scroll under the finger.
		if (r.bottom < ev.getY()) {
			m_oGestureDetector.onTouchEvent(ev);
			Rect r1 = new Rect();
			m_oSideIndex.getGlobalVisibleRect(r1);
			if (ev.getX() >= r1.left - 10 && getIndexability()){
				return false;
			}
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Activate Indexer.
	 */
	public void setIndexerOn() {
		// On and off differ only in the flag. Both cancel any pending show and hide both the strip
		// and the overlay at once.
		m_oHandler.removeMessages(ACTIVE_INDEXER);
		m_oHandler.sendEmptyMessage(FIRE_INDEXER);
		m_oHandler.sendEmptyMessage(FIRE_INDEX_TEXT);
		m_bIndexerOn = true;
	}

	/**
	 * Deactivate Indexer.
	 */
	public void setIndexerOff() {
		m_oHandler.removeMessages(ACTIVE_INDEXER);
		m_oHandler.sendEmptyMessage(FIRE_INDEXER);
		m_oHandler.sendEmptyMessage(FIRE_INDEX_TEXT);
		m_bIndexerOn = false;
	}

	/**
	 * Check if Indexer view is On(Active)
	 *
	 * @return boolean
	 */
	public boolean isIndexerOn() {
		return m_bIndexerOn;
	}

	/**
	 * Check indexable.
	 *
	 * @return boolean
	 */
	public boolean getIndexability() {
		// Indexing needs both the flag and a strip that is shown now. The strip starts hidden and
		// appears only after a scroll posts ACTIVE_INDEXER.
		return m_bIndexerOn && m_oSideIndex.getVisibility() == View.VISIBLE;
	}


	public void initIndexerResource() {

		m_oGestureDetector = new GestureDetector(this, new GestureListener());
		m_oSideIndex = (LinearLayout)findViewById(R.id.music_playlist_addsongs_sideIndex);
		m_oSideIndex.setVisibility(View.INVISIBLE);
		m_oHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case ACTIVE_INDEXER:
						if(m_oIndexList!=null){
							m_oSideIndex.setVisibility(View.VISIBLE);
						}
						break;
					case FIRE_INDEXER:
						if(m_oIndexList!=null) {
							m_oSideIndex.setVisibility(View.INVISIBLE);
						}
						break;
					case FIRE_INDEX_TEXT:
						if(m_oIndexList!=null) {
							m_oIndexTextLayout.setVisibility(View.GONE);
						}
						break;
				}
				super.handleMessage(msg);
			}
		};
		m_oIndexTextLayout = (LinearLayout) findViewById(R.id.music_playlist_addsongs_current_index);

		setIndexerOn();
	}

	public void clearIndexerResource(){
		m_oGestureDetector = null;
		m_oIndexTextLayout = null;
		m_oHandler = null;
		m_oIndexList = null;
		m_oSideIndex = null;
	}

	/**
	 * Builds index entries of { first letter, first position, last position } from the song list.
	 */
	private ArrayList<Object[]> createIndex(ArrayList<?> MusicDatas) {

		// Trace with first letters A, A, B. At j=0 the letter changes from "" and a dummy {"", -1,
		// -1} is added. At j=2 it changes again and {"A", 0, 1} is added. After the loop {"B", 2,
		// 2} closes the last run, and the dummy is removed. An empty list gives an empty result.
		ArrayList<Object[]> tmpIndexList = new ArrayList<Object[]>();
		int arrSize = MusicDatas.size();
		int tmpPos = 0;
		String tmpLetter = "";
		Object[] tmpIndexItem;

		for (int j = 0; j < arrSize; j++) {
			String strItems = (String) MusicDatas.get(j);
			// The first character of the third field from Util.getDataFromString is the key. If
			// Util.checkHan accepts it, it is replaced by Util.getChosung's result. Otherwise it
			// is upper-cased so that "a" and "A" share one entry.
			String currentLetter = Util.getDataFromString(strItems)[2].substring(0, 1);

			if(Util.checkHan(currentLetter)) {
				currentLetter = Util.getChosung(currentLetter);
			} else {
				currentLetter = currentLetter.toUpperCase();
			}
			if (!currentLetter.equals(tmpLetter)) {
				tmpIndexItem = new Object[] { tmpLetter, (tmpPos - 1), (j - 1) };
				tmpLetter = currentLetter;
				tmpPos = (j + 1);
				tmpIndexList.add(tmpIndexItem);
			}
		}

		tmpIndexItem = new Object[] { tmpLetter, (tmpPos - 1), arrSize - 1 };
		tmpIndexList.add(tmpIndexItem);

		if (tmpIndexList != null && tmpIndexList.size() > 0) {
			tmpIndexList.remove(0);
		}

		return tmpIndexList;
	}

	/**
	 * onScroll, onDown에서 사용자가 보고 있는 알파벳이나 기호에 대한 정보를 받아와서 보여주는 메소드.
	 * @param isScroll boolean if It declares True than It is 'onScroll' method or false 'onDown' method.
	 */
	public void displayListItem(boolean isScroll) {

		// Heights are split by index entries, not by labels. With a 520 px strip and 26 entries,
		// each entry gets 20 px, so Y=130 gives 6.5, then 6, minus 1, which is 5.
		double pixelPerIndexItem = (double) m_nSideIndexHeight / (double) m_nIndexListSize;
		int itemPosition = (int) (m_nSideIndexY / pixelPerIndexItem) - 1;
		int indexListSize;
		try{
			indexListSize = m_oIndexList.size();
		} catch (NullPointerException e) {
			e.printStackTrace();
			indexListSize = 0;
		}

		// An empty index (no songs) has no entry to show.
		if (itemPosition < indexListSize && indexListSize > 0) {

			// A hide still pending from an earlier touch is cancelled, so the overlay stays up for
			// a full second after this one.
			m_oHandler.removeMessages(FIRE_INDEX_TEXT);

			int caledPosition = itemPosition;

			if (isScroll) {
				// onScroll
			} else {
				// onDown
				int tmp;
				try {
					// A tap snaps to the nearest entry that has a label. With delta 2 and position
					// 5, tmp is 1, which is at least 1, so the result is 5 - 1 + 2 = 6. A delta
					// below 1 casts to 0, the division throws, and no snapping is done.
					tmp = (itemPosition % (int) m_nDelta);
				} catch (ArithmeticException e) {
					e.printStackTrace();
					tmp = 0;
				}
				if (tmp != 0) {
					if (tmp >= (m_nDelta / 2.0d)) {
						caledPosition = itemPosition - tmp + (int) m_nDelta;
					} else {
						caledPosition = itemPosition - tmp;
					}
				}

			}
			// With one entry per label no snapping happens, so the minus one from the position
			// step is taken back here.
			if (m_nDelta == 1.0d) {
				caledPosition = (int) (caledPosition + m_nDelta);
			}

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

			// The list jumps to the first song of the chosen letter. The overlay shows that letter
			// and hides again after 1000 ms.
			m_nSelectedIndex = Integer.parseInt(indexItem[1].toString());

			m_oSongList.setSelection(m_nSelectedIndex);
			TextView indexingTxt = (TextView) findViewById(R.id.music_playlist_addsongs_current_index_text);
			m_oIndexTextLayout.setVisibility(View.VISIBLE);
			indexingTxt.setText(indexItem[0].toString());
			m_oHandler.sendEmptyMessageDelayed(FIRE_INDEX_TEXT, 1000);
		}
	}

	/**
	 * 사이드 인덱스 알파벳 초기화.
	 */
	@Override
	public void onLoadingFinished(ArrayList<?> MusicListDatas) {
		m_nSideIndexHeight= m_oSideIndex.getHeight();

		m_oSideIndex.removeAllViews();
		m_oIndexList = createIndex(MusicListDatas);
		m_nIndexListSize = m_oIndexList.size();
		// The strip fits one label per 20 px of its height. Trace: 26 entries in 300 px gives a
		// limit of 15. Halving gives 13, so delta is ceil(26/13) = 2, and labels come from entries
		// 0, 2, …, 24. The count is also capped at 20 labels.
		int indexMaxSize = (int) Math.floor(m_oSideIndex.getHeight()/20);

		int tmpIndexListSize = m_nIndexListSize;
		while(tmpIndexListSize > indexMaxSize) {
			tmpIndexListSize = (int) (tmpIndexListSize/2.0);
		}
		if(tmpIndexListSize > 20) {
			tmpIndexListSize = 20;
		}

		double delta = Math.ceil((m_nIndexListSize/(double)tmpIndexListSize));
		m_nDelta = delta;
		TextView tmpTV = null;

		for (double i = 1.0; i <= m_nIndexListSize; i += delta) {
			String tmpLetter = m_oIndexList.get((int)i - 1)[0].toString();
			tmpTV = new TextView(this);
			tmpTV.setText(tmpLetter);
			tmpTV.setGravity(Gravity.CENTER);
			tmpTV.setTextSize(16.0f);
			tmpTV.setTextColor(Color.rgb(204, 204, 204));
			// A weight of 1 shares the strip's height evenly among the labels, in line with the
			// even split in displayListItem.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			tmpTV.setLayoutParams(params);
			m_oSideIndex.addView(tmpTV);
		}

		m_oSideIndex.bringToFront();
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Scrolling keeps the strip up. If it already shows, it is shown again now; otherwise
			// it is shown after 200 ms unless a show is already pending. Any earlier hide is moved
			// to 3000 ms from now.
			if (m_bIndexerOn) {
				m_oHandler.removeMessages(FIRE_INDEXER);

				if(getIndexability()){
					m_oHandler.removeMessages(ACTIVE_INDEXER);
					m_oHandler.sendEmptyMessage(ACTIVE_INDEXER);
				}else{
					if(!m_oHandler.hasMessages(ACTIVE_INDEXER))
						m_oHandler.sendEmptyMessageDelayed(ACTIVE_INDEXER, 200);
				}
				m_oHandler.sendEmptyMessageDelayed(FIRE_INDEXER, 3000);

				Rect r1 = new Rect();
				m_oSideIndex.getGlobalVisibleRect(r1);
				// Only a drag near the strip's left edge moves the list, and only while the stored
				// position minus the scroll distance stays non-negative on both axes.
				if (e2.getX() >= r1.left - 10 && m_nSideIndexX - distanceX >= 0 && m_nSideIndexY - distanceY >= 0) {
					LinearLayout layout = (LinearLayout) findViewById(R.id.music_playlist_addsongs_title_layout);
					Rect r2 = new Rect();
					layout.getGlobalVisibleRect(r2);
					m_nSideIndexY = e2.getY() - r2.bottom;
					displayListItem(true);
				}
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// A tap on a strip that is shown records X and Y and selects at once with snapping,
			// then sets the strip to hide 3000 ms later.
			if (getIndexability()) {
				Rect r1 = new Rect();
				m_oSideIndex.getGlobalVisibleRect(r1);
				if (e.getX() >= r1.left - 10) {
					LinearLayout layout = (LinearLayout) findViewById(R.id.music_playlist_addsongs_title_layout);
					Rect r2 = new Rect();
					layout.getGlobalVisibleRect(r2);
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
}
