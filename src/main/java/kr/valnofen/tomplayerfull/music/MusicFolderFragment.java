/*
 * Shows the folders and files of external storage for the folder that the host activity's
 * getCurrentParam names, falling back to the storage root when that is null or empty.
 * onActivityCreated builds a MusicFolderListView for that folder, adds it to the layout and hands
 * it to MusicFoldersBaseActivity. A long press opens a context menu to play, delete, share or add
 * to a playlist. A confirmed delete records the deleted path and connects a
 * MediaScannerConnection, whose client scans the parent folder and then disconnects. A receiver,
 * registered in onResume and unregistered in onPause, reloads the list when the system media scan
 * finishes; m_oSongList, m_oActivity and m_strPathtoScan are shared by the lifecycle methods, menu
 * handlers and these callbacks.
 */
package kr.valnofen.tomplayerfull.music;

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
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import kr.valnofen.tomplayerfull.ContextMenuItems;
import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.lists.MusicFolderListView;
import kr.valnofen.tomplayerfull.player.AudioPlayHandler;
import kr.valnofen.tomplayerfull.player.AudioPlayerActivity;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.UtilContextMenuHandler;
import kr.valnofen.tomplayerfull.util.UtilFileHandler;
import kr.valnofen.tomplayerfull.util.UtilIntentHandler;

public class MusicFolderFragment extends Fragment implements View.OnClickListener {

	private final static String		CLASS_TAG				= "MusicFolderFragment";

	/**
	 * Built in onActivityCreated and null while there is no view or no SD card; the context menu
	 * handlers and the delete listener use it without a null check.
	 */
	private MusicFolderListView		m_oSongList				= null;

	private LinearLayout			m_oLayoutListView		= null;

	private MusicFoldersBaseActivity	m_oActivity				= null;

	/**
	 * Created on the first confirmed delete and reused after that; each delete that returns a path
	 * calls connect again.
	 */
	private MediaScannerConnection	m_oMediaScanner		= null;

	/**
	 * Path returned by deleteFolder or deleteSong; onMediaScannerConnected reads it to find the
	 * folder to scan, and null means nothing is scanned.
	 */
	private String					m_strPathtoScan		= null;

	private void initResource() {

		Util.dLog(CLASS_TAG, ">>> [initResource] ");

		// Runs from both onActivityCreated and onResume; the null check makes the lookup happen
		// once, until onDestroyView or clearResource in onDestroy resets it.
		if (m_oLayoutListView == null) {

			m_oLayoutListView = (LinearLayout) getActivity().findViewById(
					R.id.music_folder_fragment_listlayout);
			m_oActivity = (MusicFoldersBaseActivity) getActivity();
		}
	}

	/**
	 * Leaves m_oSongList alone; onDestroyView clears that with the view.
	 */
	private void clearResource() {
		m_oLayoutListView = null;
		m_oActivity = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Util.dLog(CLASS_TAG, ">>> [onCreateView] <<<");

		return inflater.inflate(R.layout.music_folder_fragment, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		Util.dLog(CLASS_TAG, ">>> [onActivityCreated] <<<");

		super.onActivityCreated(savedInstanceState);

		initResource();

		String tmpCurrentFolderPath = null;

		// With no SD card only a toast appears, m_oSongList stays null and no context menu is
		// registered.
		if (!UtilFileHandler.checkSdCard()) {
			Toast.makeText(getActivity(), R.string.MSG_NO_SDCARD,
					Toast.LENGTH_LONG).show();
		}
		else {
			// onDestroyView drops the list with its view, so a view made again builds a new one.
			if (m_oSongList == null) {
				m_oSongList = new MusicFolderListView(getActivity());
			}
			else {
				// A list that is still there is emptied of its child views before the folder is
				// requested again.
				m_oSongList.removeAllViews();
			}

			tmpCurrentFolderPath = (String) m_oActivity.getCurrentParam();

			if (tmpCurrentFolderPath == null
					|| tmpCurrentFolderPath.equalsIgnoreCase("")) {

				tmpCurrentFolderPath = Environment.getExternalStorageDirectory()
						.toString();
			}

			m_oSongList.requestFolderList(tmpCurrentFolderPath);
			m_oLayoutListView.addView(m_oSongList);
			// The activity keeps this list for its play-all button and for refreshNow's isClicking
			// check.
			m_oActivity.setSongList(m_oSongList);

			// The decision is made once, here: a folder that was empty at this point gets no
			// long-press menu, even after a later reload fills it.
			if (m_oSongList.getListSize() != 0) {
				registerForContextMenu(m_oSongList);
			}
		}

	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();

		// The list and its layout belong to the view that goes; a view made again (back stack,
		// attach) looks up its layout and builds its list anew.
		m_oLayoutListView = null;
		m_oSongList = null;
	}

	@Override
	public void onDestroy() {

		Util.dLog(CLASS_TAG, ">>> [onDestroy] <<<");

		super.onDestroy();

		// A scan still running when the page closes is let go here.
		if (m_oMediaScanner != null)
			m_oMediaScanner.disconnect();
		clearResource();
	}

	@Override
	public void onPause() {

		Util.dLog(CLASS_TAG, ">>> [onPause] <<<");

		super.onPause();

		try {
			// Pairs with the registration in onResume; unregisterReceiver throws
			// IllegalArgumentException for a receiver that is not registered, and the catch
			// absorbs that.
			m_oActivity.unregisterReceiver(mScanListener);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {

		Util.dLog(CLASS_TAG, ">>> [onResume] <<<");

		super.onResume();

		initResource();

		IntentFilter filterScan = new IntentFilter();
		filterScan.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		filterScan.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filterScan.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filterScan.addDataScheme("file");
		m_oActivity.registerReceiver(this.mScanListener, filterScan);
	}

	/**
	 * Not a Fragment callback, so it runs only when something calls it; it asks the activity to go
	 * back one page.
	 */
	public void onBackPressed() {

		Util.dLog(CLASS_TAG, ">>> [onBackPressed] <<<");

		m_oActivity.prevPage(getActivity());
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfoIn) {

		menu.setHeaderIcon(R.drawable.icon_context_music);

		// The header title is the first field that Util.getDataFromString splits out of the
		// selected item's data string.
		String[] item = Util.getDataFromString(m_oSongList.getSelectedData());
		menu.setHeaderTitle(item[0]);

		// Folders get Play and the playlist submenu; files also get Delete and Share. The submenu
		// entries come from UtilContextMenuHandler.makePlaylistMenu.
		if (m_oSongList.isDirectory()) {
			menu.add(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_PLAY, 0,
					R.string.MENU_TITLE_PLAY);
			SubMenu sub = menu.addSubMenu(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_ADDTOPLAYLIST, 0,
					R.string.MENU_TITLE_ADDTOPLAYLIST);
			UtilContextMenuHandler.makePlaylistMenu(m_oActivity, sub);
		}
		else {
			menu.add(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_PLAY, 0,
					R.string.MENU_TITLE_PLAY);
			menu.add(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_DELETE, 0,
					R.string.MENU_TITLE_DELETE);
			menu.add(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_SHARE, 0,
					R.string.MENU_TITLE_SHARE);
			SubMenu sub = menu.addSubMenu(0, ContextMenuItems.CONSTANTS_CONTEXTMENU_ADDTOPLAYLIST, 0,
					R.string.MENU_TITLE_ADDTOPLAYLIST);
			UtilContextMenuHandler.makePlaylistMenu(m_oActivity, sub);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		long[] list = null;
		long playlist = -1;

		// Each case acts on the item selected when the menu was built. For a folder the ids come
		// from getSongsToAdd; for a file, the single id from getSongToAdd is wrapped in a
		// one-element array.
		switch (item.getItemId()) {
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_PLAY:
			if (m_oSongList.isDirectory()) {
				m_oSongList.playSelected();
			}
			else {
				m_oSongList.playAll();
			}
			
			// In both branches, playback is started first and then the player activity is brought
			// forward.
			UtilIntentHandler.nextReorderActivity(m_oActivity,
					AudioPlayerActivity.class, null);
			
			return true;
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_DELETE:
			// Shows a confirmation; the actual delete happens in m_oOncliclistenerDelete.
			m_oSongList.checkDelete(m_oOncliclistenerDelete);
			return true;
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_SHARE:
			m_oSongList.sendSong();
			return true;
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_NEWPLAYLIST:
			if (m_oSongList.isDirectory()) {
				// Only stores the ids and opens CreatePlaylistActivity; the songs are added in the
				// activity's onActivityResult.
				m_oActivity.createNewPlaylist(m_oSongList.getSongsToAdd());
			}
			else {
				long id = m_oSongList.getSongToAdd();
				long[] nIds = { id };
				m_oActivity.createNewPlaylist(nIds);
			}

			return true;
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_PLAYLIST_SELECTED:
			if (m_oSongList.isDirectory()) {

				list = m_oSongList.getSongsToAdd();
				// The target playlist id is the "playlist" long extra on the menu item's intent, 0
				// if absent; the item's title is passed along as the playlist name.
				playlist = item.getIntent().getLongExtra("playlist", 0);

				AudioPlayHandler.getInstance().addToPlaylist(m_oActivity, list,
						playlist, item.getTitle().toString());
			}
			else {
				long id = m_oSongList.getSongToAdd();
				long[] nIds = { id };
				playlist = item.getIntent().getLongExtra("playlist", 0);

				AudioPlayHandler.getInstance().addToPlaylist(m_oActivity, nIds,
						playlist, item.getTitle().toString());
			}

			return true;
		case ContextMenuItems.CONSTANTS_CONTEXTMENU_CURRENT_PLAYLIST:
			if (m_oSongList.isDirectory()) {
				list = m_oSongList.getSongsToAdd();
				AudioPlayHandler.getInstance().addToCurrentPlaylist(
						getActivity(), list);
			}
			else {
				long id = m_oSongList.getSongToAdd();
				long[] nIds = { id };
				AudioPlayHandler.getInstance().addToCurrentPlaylist(
						getActivity(), nIds);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Confirm listener given to checkDelete. It creates the scanner connection once, deletes the
	 * selected folder or song, and connects only when the delete returned a path; the scan itself
	 * starts in m_oMediaclient once the connection is up.
	 */
	DialogInterface.OnClickListener	m_oOncliclistenerDelete	= new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {

																	if (m_oMediaScanner == null) {
																		m_oMediaScanner = new MediaScannerConnection(
																				m_oActivity,
																				m_oMediaclient);
																	}

																	if (m_oSongList.isDirectory()) {
																		m_strPathtoScan = m_oSongList.deleteFolder();
																	}
																	else {
																		m_strPathtoScan = m_oSongList.deleteSong();
																	}

																	if (m_strPathtoScan != null) {
																		m_oMediaScanner.connect();
																	}
																}
															};

	/**
	 * Connection callbacks: the scan can only start after connect completes, which is why the path
	 * is passed through m_strPathtoScan rather than as an argument.
	 */
	private MediaScannerConnection.MediaScannerConnectionClient	m_oMediaclient			= new MediaScannerConnection.MediaScannerConnectionClient() {

																		@Override
																		public void onMediaScannerConnected() {

																			// scan the parent directory of the deleted item
																			String path = m_strPathtoScan.substring(
																					0,
																					m_strPathtoScan.lastIndexOf('/') + 1);
																			// For "/mnt/sdcard/Music/a.mp3" the path becomes
																			// "/mnt/sdcard/Music/"; a path with no '/' gives
																			// lastIndexOf -1 and an empty string. With a null
																			// MIME type the scanner works out the type from the
																			// file extension.
																			m_oMediaScanner.scanFile(
																					path,
																					null);
																		}

																		@Override
																		public void onScanCompleted(
																				String path,
																				Uri uri) {

																			// After the scan, a MEDIA_MOUNTED broadcast for the
																			// storage root is sent (below Android 4.4, where an
																			// app may). Then the connection is disconnected so
																			// the next delete can connect it again.
																			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
																			m_oActivity.sendBroadcast(new Intent(
																					Intent.ACTION_MEDIA_MOUNTED,
																					Uri.parse("file://"
																							+ Environment.getExternalStorageDirectory())));

																			m_oMediaScanner.disconnect();
																		}
																	};

	/**
	 * Registered on the activity in onResume, so it only receives broadcasts while this fragment
	 * is resumed.
	 */
	private BroadcastReceiver				mScanListener			= new BroadcastReceiver() {

																		@Override
																		public IBinder peekService(
																				Context myContext,
																				Intent service) {

																			return super.peekService(
																					myContext,
																					service);
																		}

																		@Override
																		public void onReceive(
																				Context context,
																				Intent intent) {

																			// Only the scan-finished action reloads the current
																			// folder. Scan-started and unmount are received but
																			// ignored.
																			// The list exists only if the SD card was there
																			// when the page was created.
																			if (m_oSongList != null && intent.getAction().equals(
																					Intent.ACTION_MEDIA_SCANNER_FINISHED)) {

																				// The current folder is read again on each
																				// broadcast, so the reload targets whatever folder
																				// is showing when the scan ends.
																				String strPath = (String) m_oActivity.getCurrentParam();

																				if (strPath == null
																						|| strPath.equalsIgnoreCase("")) {

																					strPath = Environment.getExternalStorageDirectory()
																							.toString();
																				}

																				m_oSongList.requestFolderList(strPath);
																			}
																		}
																	};
}
