/*
 * Shows the folders that hold videos in a MediaFolderListView, but only when an SD card is
 * present; otherwise it shows a toast and leaves the list area empty. initResource binds the
 * header and the home button once. onCreate builds the list and requests the folders. A receiver
 * that is registered between onResume and onPause reloads the folders each time the media scanner
 * finishes.
 */
package kr.valnofen.tomplayerfull.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.framework.BaseActivity;
import kr.valnofen.tomplayerfull.lists.MediaFolderListView;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.UtilFileHandler;
import kr.valnofen.tomplayerfull.util.UtilIntentHandler;

public class VideoMainActivity extends BaseActivity implements View.OnClickListener{
	private static final String CLASS_TAG = "VideoMainActivity";
	
	private Context m_oContext = null;
	private VideoMainActivity m_oActivity = null;
	
	private ImageView m_oBtnHome = null;

	private MediaFolderListView m_oMediaFolderList = null;
	private LinearLayout m_oLayoutListView = null;
	private TextView m_oTvHeaderTitle = null;
	
	private BroadcastReceiver mScanListener = new BroadcastReceiver() {    
	    public void onReceive(Context context, Intent intent) {                
	        // The null check covers the no-SD-card case, where the folder view is never created.
	        if (m_oMediaFolderList != null && intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
	            m_oMediaFolderList.requestVideoFolderList();
	        }            
	    }
	};
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_main);
		initResource();
		
		// Without a card the folder view is neither created nor added, so its field stays null for
		// this activity.
		if (!UtilFileHandler.checkSdCard()) {
			Toast.makeText(VideoMainActivity.this, R.string.MSG_NO_SDCARD, Toast.LENGTH_LONG).show();
		}
		else {
			if (m_oMediaFolderList == null) {
				m_oMediaFolderList = new MediaFolderListView(VideoMainActivity.this);
			}
			else {
				m_oMediaFolderList.removeAllViews();
			}
			
			m_oMediaFolderList.requestVideoFolderList();
			
			m_oLayoutListView.addView(m_oMediaFolderList);
		}
	}

	@Override
	protected void onResume() {
		Util.dLog(CLASS_TAG, ">>> [onResume] <<<");
		super.onResume();
		initResource();
		
		IntentFilter filterScan = new IntentFilter();
		filterScan.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		filterScan.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filterScan.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		
		// Scanner broadcasts carry a file: data URI, which the filter matches only once this
		// scheme is added.
		filterScan.addDataScheme("file");
		registerReceiver(mScanListener, filterScan);
	}

	@Override
	protected void onDestroy() {
		Util.dLog(CLASS_TAG, ">>> [onDestroy] <<<");
		super.onDestroy();
		clearResource();
	}

	@Override
	protected void onPause() {
		Util.dLog(CLASS_TAG, ">>> [onPause] <<<");
		super.onPause();
		
		// unregisterReceiver throws if the receiver is not registered, so that case is caught and
		// printed.
		try {
			unregisterReceiver(mScanListener);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Home is the only button this screen handles; other ids are ignored.
			case R.id.btn_video_main_home:
				UtilIntentHandler.nextHomeActivity(VideoMainActivity.this, null);
				break;
		}
	}

	/* +++ private methods +++ */
	private void initResource() {
		Util.dLog(CLASS_TAG, ">>> [initResource] ");

		// The layout field acts as an already-initialised flag, so the call from onResume after
		// onCreate changes nothing.
		if(m_oLayoutListView == null) {
			m_oLayoutListView = (LinearLayout) findViewById(R.id.video_main_listview);
			m_oTvHeaderTitle = (TextView) findViewById(R.id.video_main_header_title);
			m_oTvHeaderTitle.setText("Видео");
			m_oBtnHome = (ImageView) findViewById(R.id.btn_video_main_home);
			m_oBtnHome.setOnClickListener(this);
		}
	}

	/**
	 * Runs after super.onDestroy() and only clears references; the receiver was already removed in
	 * onPause.
	 */
	private void clearResource() {
		m_oContext = null;
		m_oActivity = null;
		
		m_oTvHeaderTitle = null;
		m_oLayoutListView = null;
		m_oTvHeaderTitle = null;
		m_oBtnHome = null;
	}
	/* --- end of private methods --- */
}
