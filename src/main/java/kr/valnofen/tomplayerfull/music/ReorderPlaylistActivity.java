/*
 * Shows the songs of one playlist so the user can reorder them, and saves the new order. onCreate
 * reads the playlist id and name from the launching intent, loads the songs into a
 * MusicPlaylistsListView and adds that view to the layout. Save writes the order on a worker
 * thread. A Handler then posts back to the UI thread to close the progress dialog and finish. The
 * view fields are looked up once by initResource and cleared in onDestroy.
 */
package kr.valnofen.tomplayerfull.music;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.framework.BaseActivity;
import kr.valnofen.tomplayerfull.lists.MusicPlaylistsListView;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.UtilFileHandler;
import kr.valnofen.tomplayerfull.util.UtilIntentHandler;

public class ReorderPlaylistActivity extends BaseActivity implements OnClickListener{
	private final static String CLASS_TAG = "ReorderPlaylistActivity";

	private MusicPlaylistsListView m_oSongList = null;
	private LinearLayout m_oLayoutListView = null;
	private ImageView m_oBtnHome = null;
	private ImageView m_oBtnMusic = null;
	private ImageView m_oBtnSave = null;
	private ImageView m_oBtnCancel = null;
	private TextView m_oTvHeaderTitle = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.reorder_playlist);
		initResource();
		
		// Without an SD card only a toast is shown, and the list view is never created or
		// attached.
		if (!UtilFileHandler.checkSdCard()){
			Toast.makeText(ReorderPlaylistActivity.this, R.string.MSG_NO_SDCARD, Toast.LENGTH_LONG).show();
		}else{
			if(m_oSongList == null)
				m_oSongList = new MusicPlaylistsListView(ReorderPlaylistActivity.this);
			else
				m_oSongList.removeAllViews();
			
			// The intent must carry "id", which is used to load the playlist here and to save it
			// later, and "name", which is shown as the header title.
			Intent i = getIntent();
			Bundle oPrams = i.getExtras();
			String strId = oPrams.getString("id");
			String strName = oPrams.getString("name");
			m_oTvHeaderTitle.setText(strName);
			m_oSongList.requestPlayListDetailToReorder(strId);
			m_oLayoutListView.addView(m_oSongList);			
		}
	}

	@Override
	protected void onResume() {
        Util.dLog(CLASS_TAG, ">>> [onResume] <<<");   
		super.onResume();
		initResource();
	}
	
	
	@Override
	protected void onDestroy() {
		Util.dLog(CLASS_TAG, ">>> [onDestroy] <<<");  
		super.onDestroy();
		clearResource();
	}
	
	@Override
	public void onClick(View v) {
		// Home and music navigate away with no extras. Cancel finishes without saving, so any
		// reordering is discarded.
		switch(v.getId()){
		case R.id.btn_music_playlist_reorder_home:{
			UtilIntentHandler.nextHomeActivity(ReorderPlaylistActivity.this, null);
			break;
		}
		case R.id.btn_music_playlist_reorder_music:{
			UtilIntentHandler.nextMusicActivity(ReorderPlaylistActivity.this, null);
			break;
		}
		case R.id.music_playlist_reorder_save:{	
			startProgressDialog();
			// The Handler is built here on the UI thread, so finishRunnable runs there even though
			// it is posted from the worker thread. Dismissing the dialog and finishing need the UI
			// thread.
			final Handler handler = new Handler();
			final Runnable finishRunnable = new Runnable() {				
				@Override
				public void run() {
					stopProgressDialog();
					finish();
				}
			};
			// Save off the UI thread, then close the screen on the UI thread
			Thread saveThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					Intent i = getIntent();
					// The id is read again from the intent instead of being kept in a field. It
					// uses the same key as onCreate.
					String strId = i.getExtras().getString("id");
					// Without an SD card there is no list, and nothing to save.
					if (m_oSongList != null)
						m_oSongList.saveReorderedList(strId);
					handler.post(finishRunnable);
					
				}
			});
			saveThread.start();
			break;
		}
		case R.id.music_playlist_reorder_cancel:{
			finish();
			break;
		}
		default:{
			break;
		}
		}
	}
		
	/**
	 * The null check on m_oLayoutListView makes the view lookups and listener setup run only once.
	 * The call from onResume does nothing unless clearResource has reset the fields.
	 */
	private void initResource(){
		Util.dLog(CLASS_TAG, ">>> [initResource] ");	
		if(m_oLayoutListView == null){
			m_oLayoutListView = (LinearLayout) findViewById(R.id.music_playlist_reorder_listlayout);
			m_oTvHeaderTitle = (TextView) findViewById(R.id.music_playlist_reorder_header_title);
			m_oBtnHome = (ImageView)findViewById(R.id.btn_music_playlist_reorder_home);
			m_oBtnHome.setOnClickListener(this);
			m_oBtnMusic = (ImageView)findViewById(R.id.btn_music_playlist_reorder_music);
			m_oBtnMusic.setOnClickListener(this);
			m_oBtnSave = (ImageView) findViewById(R.id.music_playlist_reorder_save);
			m_oBtnSave.setOnClickListener(this);
			m_oBtnCancel = (ImageView)findViewById(R.id.music_playlist_reorder_cancel);
			m_oBtnCancel.setOnClickListener(this);
		}
	}
	
	
	/**
	 * This is called after super.onDestroy(). It drops the view references, but m_oSongList is
	 * left in place.
	 */
	private void clearResource(){
		m_oLayoutListView = null;
		m_oTvHeaderTitle = null;
		m_oBtnHome = null;
		m_oBtnMusic = null;
		m_oBtnSave = null;
		m_oBtnCancel = null;
	}
}
