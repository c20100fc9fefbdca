/*
 * Shows the videos of either the whole library or one folder inside a VideoListView, with the
 * choice made by the launching intent's extras. A long-press menu offers play, delete and share. A
 * delete goes through a confirmation listener that removes the file and then connects a
 * MediaScannerConnection to rescan the file's folder. When the system media scanner finishes, the
 * registered receiver reloads the list with the same choice the screen was opened with. The
 * receiver is registered in onResume and dropped in onPause.
 */
package kr.valnofen.tomplayerfull.video;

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
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.framework.BaseActivity;
import kr.valnofen.tomplayerfull.lists.VideoListView;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.UtilIntentHandler;

public class VideoListsActivity extends BaseActivity implements View.OnClickListener, View.OnCreateContextMenuListener{
	private static final String CLASS_TAG = "VideoListsActivity";

	private ImageView m_oBtnHome = null;
	private ImageView m_oBtnVideo = null;

	private VideoListView m_oVideoList = null;
	private LinearLayout m_oLayoutListView = null;
	private TextView m_oTvHeaderTitle = null;
	
	private MediaScannerConnection m_oMediaScanner = null;
	/**
	 * Path of the last deleted video, written before connect() so that onMediaScannerConnected can
	 * read it.
	 */
	private String m_strPathtoScan = null;
	
	/**
	 * Runs when the delete confirmation is accepted; the scanner connection is created once and
	 * reused by later deletes.
	 */
	DialogInterface.OnClickListener m_oOncliclistenerDelete = new DialogInterface.OnClickListener() {        
		public void onClick(DialogInterface dialog, int which) {
			if(m_oMediaScanner == null) {
				m_oMediaScanner = new MediaScannerConnection(VideoListsActivity.this, m_oMediaclient);
			}
			
			// The path must be stored before connect(), because the connected callback reads it.
			m_strPathtoScan = m_oVideoList.deleteVideo();		
			m_oMediaScanner.connect();
		}
	};
	
	private MediaScannerConnection.MediaScannerConnectionClient m_oMediaclient = new MediaScannerConnection.MediaScannerConnectionClient() {
		public void onMediaScannerConnected() {
			
			// Keeps everything up to and including the last slash, so "/sdcard/Movies/a.mp4" scans
			// "/sdcard/Movies/"; a path without a slash gives an empty string.
			String path = m_strPathtoScan.substring(0, m_strPathtoScan.lastIndexOf('/') + 1);
			
			m_oMediaScanner.scanFile(path , null);				
		}
		public void onScanCompleted(String path, Uri uri){
		
			// Announces external storage as mounted again after the scan (below Android 4.4, where
			// an app may), then disconnects. The next delete reconnects the same connection.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				VideoListsActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse("file://" +  Environment.getExternalStorageDirectory()))); 
			m_oMediaScanner.disconnect();
			
		}			
	};
	
	private BroadcastReceiver mScanListener = new BroadcastReceiver() {
		public IBinder peekService (Context myContext, Intent service) {
			
			return super.peekService(myContext, service);
			
		}		
	    public void onReceive(Context context, Intent intent) {
	        // Only the finished action triggers a reload; the started and unmounted actions in the
	        // filter are received but ignored.
	        if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
		        // Reads the same extras as onCreate, so the reload keeps the all-videos or
		        // single-folder scope.
		        Intent i = VideoListsActivity.this.getIntent();
		        Bundle oPrams = i.getExtras();
		        if (oPrams == null) {
		        	m_oVideoList.requestVideoList();
		        }
		        else if(oPrams.getString("TYPE").equalsIgnoreCase("ALL_VIDEO")) {
	        		m_oVideoList.requestVideoList();
	        	}
	        	else {
	        		String strFolderName = oPrams.getString("FOLDER_NAME");
	        		m_oVideoList.requestVideoList(strFolderName);
		        }	            
	        }
	    }
	};
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		Util.dLog(CLASS_TAG, ">>> [onCreate] <<<");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_lists);
		// initResource runs before the branch below, so the generic title it sets is replaced by
		// the chosen one.
		initResource();
		
		if(m_oVideoList == null){
			m_oVideoList = new VideoListView(this);
		} 
		else {
			m_oVideoList.removeAllViews();
		}
		
		Intent i = getIntent();
        Bundle oPrams = i.getExtras();
        
        if (oPrams == null) {
        	m_oVideoList.requestVideoList();
        	m_oTvHeaderTitle.setText("All Videos");
        }
        else if(oPrams.getString("TYPE").equalsIgnoreCase("ALL_VIDEO")){
        	m_oVideoList.requestVideoList();
        	m_oTvHeaderTitle.setText("Все видео");
        }
        else {
        	String strFolderName = oPrams.getString("FOLDER_NAME");
        	// The header shows the last path segment: "/sdcard/Movies" gives "Movies", and a
        	// trailing slash changes nothing because split drops trailing empty strings.
        	String[] tmpFolderNameList = strFolderName.split("/");
        	
        	m_oVideoList.requestVideoList(strFolderName);
        	m_oTvHeaderTitle.setText(tmpFolderNameList[tmpFolderNameList.length -1]);
        }
        
        m_oLayoutListView.addView(m_oVideoList);
		
		// The menu is attached to the container rather than to single rows; the video it acts on
		// comes from the list's current selection.
		registerForContextMenu(m_oLayoutListView);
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
		
		// Scanner broadcasts carry file: data URIs, and a filter without a data scheme would not
		// match them.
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
		
		// Unregistering a receiver that is not registered throws, so that case is caught and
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
			case R.id.btn_video_list_home:
				UtilIntentHandler.nextHomeActivity(VideoListsActivity.this, null);
				break;
			case R.id.btn_video_list_video:
				UtilIntentHandler.nextVideoActivity(VideoListsActivity.this, null);
				break;
		}
	}

	private void initResource() {
		Util.dLog(CLASS_TAG, ">>> [initResource] ");

		// The layout field acts as an already-initialised flag, so the repeat call from onResume
		// neither looks views up again nor resets the title.
		if (m_oLayoutListView == null) {
			m_oLayoutListView = (LinearLayout) findViewById(R.id.video_lists_listview);
			m_oTvHeaderTitle = (TextView) findViewById(R.id.music_song_header_title);
			m_oTvHeaderTitle.setText("Videos");
			m_oBtnHome = (ImageView) findViewById(R.id.btn_video_list_home);
			m_oBtnHome.setOnClickListener(this);
			m_oBtnVideo = (ImageView) findViewById(R.id.btn_video_list_video);
			m_oBtnVideo.setOnClickListener(this);
		}
	}

	private void clearResource() {
		m_oLayoutListView = null;
		m_oTvHeaderTitle = null;
		m_oBtnHome = null;
		m_oBtnVideo = null;
		// A scan still running when the screen closes is let go here.
		if (m_oMediaScanner != null)
			m_oMediaScanner.disconnect();
	}
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn){
		menu.setHeaderIcon(R.drawable.icon_context_video);

		String[] item = Util.getDataFromString(m_oVideoList.getSelectedData());
		// The menu header is the third field of the selected entry's data string.
		menu.setHeaderTitle(item[2]);

		// The item ids 1 to 3 must match the cases in onContextItemSelected.
		menu.add(0, 1, 0, R.string.MENU_TITLE_PLAY);
		menu.add(0, 2, 0, R.string.MENU_TITLE_DELETE);
		menu.add(0, 3, 0, R.string.MENU_TITLE_SHARE);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean bResult = true;
		switch(item.getItemId()){
		case 1:
			m_oVideoList.playVideo();
			break;
		case 2:
			m_oVideoList.checkDelete(m_oOncliclistenerDelete);
			break;
		case 3:
			m_oVideoList.sendVideo();
			break;
		default:
			// Any other id goes to the base class, and its answer is returned.
			bResult = super.onContextItemSelected(item);
			break;
		}
		
		return bResult;
	}
}
