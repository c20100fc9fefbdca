/*
 * Lists one directory's audio as rows built from MediaStore queries, and runs actions such as
 * playing, sharing and deleting on the chosen row. requestFolderList fills m_oMusicListData with
 * an optional ".." row, then the sorted subfolders that hold indexed audio, then the sorted songs
 * stored directly in the directory, and installs a new adapter. Taps, long presses and the public
 * actions all read the row at mCurrentPos, so requestFolderList must run before any of them.
 * Playback goes through MusicQueryHandler: a query is started, and when it completes the result is
 * re-sorted into a MatrixCursor and handed to AudioPlayHandler with a start index.
 */
package kr.valnofen.tomplayerfull.lists;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.framework.BaseFragmentActivity;
import kr.valnofen.tomplayerfull.music.MusicFoldersBaseActivity;
import kr.valnofen.tomplayerfull.player.AudioPlayHandler;
import kr.valnofen.tomplayerfull.player.AudioPlayerActivity;
import kr.valnofen.tomplayerfull.util.AsyncImageLoaderFromFile;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.UtilDataHandler;
import kr.valnofen.tomplayerfull.util.UtilIntentHandler;

public class MusicFolderListView extends ListView {
	private static final String    CLASS_TAG                 = "MusicFolderListView";

	/**
	 * The song query plays the songs that sit directly in a tapped song's folder, starting at that
	 * song. The folder query plays every song under a path from the first one.
	 */
	public static final int        QUERY_TYPE_SONG           = 0;
	public static final int        QUERY_TYPE_FOLDER         = 1;

	/**
	 * Set by getMusicCursor or getSelectedMusicCursor just before each query starts.
	 * onQueryComplete reads it when a result arrives, so whichever query started last decides how
	 * the start index is worked out.
	 */
	private int                    m_nQueryType              = QUERY_TYPE_SONG;
	private Context                m_oContext                = null;
	private MusicFoldersBaseActivity m_oActivity                 = null;
	
	MusicQueryHandler              m_oMusichandler           = null;

	/**
	 * Each entry is an encoded row decoded with Util.getDataFromString. Field 0 is the shown name,
	 * field 1 the path, and field 2 is "TRUE" for a song and "FALSE" for a folder or the ".." row.
	 */
	private ArrayList<String>      m_oMusicListData          = null;
	/**
	 * Rebuilt from each completed query in onQueryComplete and sorted there before playback.
	 */
	private ArrayList<String>      m_oFolderMusicListData    = null;
	private MusicFolderListAdapter m_oListAdapter            = null;

	private AudioPlayHandler       m_oAudioPlayHandler       = AudioPlayHandler.getInstance();

	private boolean                m_blIsClicking            = false;
	/**
	 * Holds a raw adapter position after a long press. After a tap on a song or a call to playAll,
	 * the folder count has been subtracted from it.
	 */
	private int                    mCurrentPos                  = 0;
	/**
	 * Counts only the folder rows, not the ".." row. It is reset by requestFolderList and lowered
	 * by deleteFolder.
	 */
	private int                    mFolderCnt                = 0;

	/**
	 * The directory last listed. playAllinCurrentDepth uses it, and onQueryComplete checks it to
	 * see whether a ".." row is present.
	 */
	private String m_strPath                                 = null;
	
	public MusicFolderListView(Context context) {
		super(context);
		Util.dLog(CLASS_TAG, ">>> [MusicFolderListView] <<<");

		m_oMusichandler = new MusicQueryHandler(context.getApplicationContext().getContentResolver());
		m_oImageLoader = new AsyncImageLoaderFromFile();
		m_oImageLoader.setDefaultImage(context, R.drawable.default_114x114);
		m_oContext = context;
		// The hosting context must be a MusicFoldersBaseActivity, or this cast throws while the
		// view is being built.
		m_oActivity = (MusicFoldersBaseActivity)context;
		
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setVerticalFadingEdgeEnabled(false);
		setFastScrollEnabled(true);
	}

	final OnClickListener poOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// getView stores the row's adapter position under this tag on every bind.
			int pos = (Integer) v.getTag(R.id.imageId);
			// When the activity has flagged a fling, that flag absorbs this click and is cleared,
			// so the tap that ends a fling neither navigates nor plays.
			if(m_oContext!=null && ( (BaseFragmentActivity) m_oContext).getOnFling() == true ){								
				( (BaseFragmentActivity) m_oContext).setOnFling(false);
				return;
			}
			if (m_oMusicListData != null) {
				String strItems = m_oMusicListData.get(pos);
				if (strItems != null) {
					String[] item = Util.getDataFromString(strItems);
					if (item[0].equals(".")) {
						return;
					} else if (item[0].equals("..")) {
						m_oActivity.prevPage(m_oContext);
						return;
					}

					// Any flag other than TRUE marks a folder row, which opens a new page for the
					// folder path in field 1.
					if (!item[2].equalsIgnoreCase("TRUE")) {
						m_oActivity.nextPage(m_oContext, "kr.valnofen.tomplayerfull.music.MusicFolderFragment", "Fragment", null, item[1]);
						return;
					}
					// Cuts the song path after its last '/', so "/sdcard/Music/a.mp3" gives
					// "/sdcard/Music/", the folder whose direct songs are queried.
					getMusicCursor(m_oMusichandler, item[0], item[1].substring(0, item[1].lastIndexOf('/') + 1));
					// This runs before the query result arrives. Example: with a ".." row and 2
					// folders, a tap on row 4 gives 4 - 2 = 2; onQueryComplete then subtracts 1
					// for "..", so p is 1 and playback starts at the second song.
					mCurrentPos = (pos - mFolderCnt);
				}
			}
		}
	};

	/**
	 * Shows the pressed background while a finger is down and restores the alternating background
	 * afterwards. It returns false, so the click and long-click listeners still fire.
	 */
	private final OnTouchListener poItemOnTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			int action = event.getAction();
			ViewHolder holder = (ViewHolder) v.getTag();
			int position = (Integer) holder.oListlayout.getTag();
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					m_blIsClicking = true;
					holder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_action);
					break;
				case MotionEvent.ACTION_UP:
					m_blIsClicking = false;
					// Even positions use the "odd" drawable, which matches the choice made in
					// getView.
					if (position % 2 == 0) {
						holder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_odd);
					} else {
						holder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_even);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					m_blIsClicking = false;
					if (position % 2 == 0) {
						holder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_odd);
					} else {
						holder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_even);
					}
					break;
				default:
					break;
			}
			return false;
		}
	};
	
	final OnLongClickListener poLongClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {			
			// Stores the raw adapter position, with no folder offset, for the actions called
			// afterwards such as checkDelete, deleteSong and playAll. Returning false leaves the
			// long press unconsumed.
			mCurrentPos = (Integer) v.getTag(R.id.imageId);
			
			return false;
		}

	};

	private AsyncImageLoaderFromFile m_oImageLoader;

	public void requestFolderList(String strPath)
	{
		m_strPath = strPath;
		UtilDataHandler oDataHandler = new UtilDataHandler();
		ArrayList<String> validDirectories = new ArrayList<String>();
		String addedDirectory = "";

		// Example: "/storage/emulated/0" splits into "", "storage", "emulated", "0", so the depth
		// is 4. Index 4 of a deeper path such as ".../0/Music/a.mp3" is "Music", the direct
		// child's name.
		int currentDepth = strPath.split("/").length;

		mFolderCnt = 0;
		if(m_oMusicListData == null)
			m_oMusicListData = new ArrayList<String>();
		else
			m_oMusicListData.clear();

		File fp = new File(strPath);
		// No ".." row is added at a path with no parent or at the external storage root.
		if(fp.getParent() != null && !strPath.equals(Environment.getExternalStorageDirectory().toString())) {
			m_oMusicListData.add(oDataHandler.makeFolderData("..", "", "FALSE"));
		}

		String wheres = "_data LIKE ?";

		// The first query returns audio at any depth below the path. It is used only to learn
		// which child names hold songs.
		Cursor cursor = m_oContext.getApplicationContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, wheres,
				new String[] { strPath + "/%" }, null);

		if (cursor != null && cursor.moveToFirst())
			do {
				String currentDirectory = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)).split("/")[currentDepth];
				// Only the previous value is compared, so only back-to-back repeats are skipped. A
				// name that shows up again later is added again, which contains() below tolerates.
				if(!addedDirectory.equals(currentDirectory))
				{
					addedDirectory = currentDirectory;
					validDirectories.add(currentDirectory);
				}

			} while (cursor.moveToNext());

		cursor.close();

		ArrayList<String> oMusicListData = new ArrayList<String>();

		String strName = null;
		File[] file_list = fp.listFiles();
		if (file_list != null) {
			for (File c : file_list) {
				// Names that start with a dot are skipped.
				if (c.getName().charAt(0) == '.')					continue;

				// A subfolder gets a row only if it is a directory and some indexed audio lies
				// somewhere beneath it.
				if (c.isDirectory()  && validDirectories.contains(c.getName())) {
					oMusicListData.add(oDataHandler.makeFolderData(Util.normalizeWord(c.getName()), c.getPath(), "FALSE"));
					mFolderCnt++;
				}
			}
		}

		// Folders are sorted on their own and appended after the optional ".." row, so songs
		// always follow every folder.
		Collections.sort(oMusicListData, Util.folderComparator);
		m_oMusicListData.addAll(oMusicListData);
		oMusicListData.clear();

		// The second pattern excludes deeper paths. For "/m", "/m/a.mp3" is kept and "/m/x/b.mp3"
		// is dropped.
		wheres = "_data LIKE ? AND _data NOT LIKE ?";

		cursor = m_oContext.getApplicationContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, wheres,
				new String[] { strPath + "/%", strPath + "/%/%" }, null);
		if (cursor != null && cursor.moveToFirst())
			do {
				strName = Util.normalizeWord(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
				String strFilePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				String strAlbumId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
				String strSongId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
				// The "TRUE" flag marks a song row. deleteSong reads the song id back from field
				// 4.
				oMusicListData.add(oDataHandler.makeFileData(strName, strFilePath, "TRUE", strAlbumId, strSongId));
			} while (cursor.moveToNext());

		cursor.close();

		Collections.sort(oMusicListData, Util.folderComparator);
		m_oMusicListData.addAll(oMusicListData);

		// A fresh adapter is built on every listing rather than the old one being refreshed.
		m_oListAdapter = new MusicFolderListAdapter(m_oMusicListData);
		setAdapter(m_oListAdapter);		
	}

	public int getListSize() {
		return (m_oMusicListData == null) ? 0 : m_oMusicListData.size();
	}

	/**
	 * Returns the encoded row at mCurrentPos, or null if no listing has run yet.
	 */
	public String getSelectedData() {
		Util.dLog(CLASS_TAG, ">>> [getSelectedData] <<<");

		if (m_oMusicListData == null) {
			Util.dLog(CLASS_TAG, ">>> [m_oMusicListData == null] <<<");
			return null;
		}
		return m_oMusicListData.get(mCurrentPos);
	}

	/**
	 * Collects the ids of all audio at any depth under the selected row's path, using path + "/%".
	 * It returns null when nothing matches.
	 */
	public long[] getSongsToAdd() {
		long[] songs = null;
		String strItems = m_oMusicListData.get(mCurrentPos);
		String strPath = Util.getDataFromString(strItems)[1];

		String wheres = "_data LIKE ?";
		Cursor cursor = m_oContext.getApplicationContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, wheres,
				new String[] { strPath + "/%" }, null);
		if (cursor != null && cursor.moveToFirst()) {
			int i = 0;
			songs = new long[cursor.getCount()];
			do {
				String strId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
				songs[i++] = Long.parseLong(strId);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return songs;
	}

	/**
	 * Looks up the media id of the selected song.
	 * 
	 * @return song id, or -1 if not found
	 */
	public long getSongToAdd() {
		long song = -1;
		String strItems = m_oMusicListData.get(mCurrentPos);
		String[] item = Util.getDataFromString(strItems);
		String strPath = item[1];

		// Matches the stored file path exactly, so only a song row's full path can find an id.
		Cursor cursor = m_oContext.getApplicationContext().getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				null, 
				MediaStore.Audio.Media.DATA+"=?", 
				new String[]{strPath}, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String strId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
				song = Long.parseLong(strId);
			}
			cursor.close();
		}
		return song;
	}

	/**
	 * A folder row is recognised by the flag "FALSE". The ".." row has this flag too.
	 */
	public boolean isDirectory() {
		String strItems = m_oMusicListData.get(mCurrentPos);
		return (Util.getDataFromString(strItems)[2].equalsIgnoreCase("FALSE"));
	}

	/**
	 * Chooses the folder or the track confirmation text from the row flag. The caller's listener
	 * is attached to the confirming button.
	 */
	public void checkDelete(DialogInterface.OnClickListener poOkOnClick) {
		String strItems = m_oMusicListData.get(mCurrentPos);
		String[] item = Util.getDataFromString(strItems);
		String strTitle = Util.normalizeWord(item[0]);
		String strBody;

		if (item[2].equalsIgnoreCase("FALSE")) {
			strBody = "Удалить папку?";
		} else {
			strBody = "Удалить этот трек?";
		}

		Util.showAlertMsg(m_oContext, strTitle, strBody, "Отмена", "Удалить", null, poOkOnClick);
	}

	public void sendSong() {		
		String strItems = m_oMusicListData.get(mCurrentPos);
		String[] item = Util.getDataFromString(strItems);
		
		// Shares the selected file as a file Uri with the generic audio type, through a chooser.
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);		
		Uri uri = Uri.fromFile(new File(item[1]));
		sharingIntent.setType("audio/*");
		sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);			
		m_oContext.startActivity(Intent.createChooser(sharingIntent, "Обмен"));
	}

	/**
	 * Deletes the selected folder on disk recursively, drops its row and refreshes the list. It
	 * returns the deleted path to the caller.
	 */
	public String deleteFolder() {
		String strItems = m_oMusicListData.get(mCurrentPos);
		String[] item = Util.getDataFromString(strItems);

		String strPath = item[1];
		File f = new File(strPath);
	    	
    	Util.deleteRecursive(f);

		Toast.makeText(m_oContext, new StringBuilder().append(Util.normalizeWord(item[0])).append(" удалено.").toString(),
				Toast.LENGTH_SHORT).show();
		m_oMusicListData.remove(mCurrentPos);
		// Songs are counted after the folders; one folder fewer now comes before them.
		mFolderCnt--;
		m_oListAdapter.notifyDataSetChanged();
		return strPath;
	}

	public String deleteSong() {
		String strItems = m_oMusicListData.get(mCurrentPos);
		String[] item = Util.getDataFromString(strItems);

		String path = item[1];
		String songId = item[4];

		try{
			// A song that is playing and matches the selected id blocks the delete, and the method
			// returns null. When nothing is playing, the queue position is set to -1 before the
			// file is removed.
			if(AudioPlayHandler.m_oService.isPlaying()){
				if(AudioPlayHandler.m_oService.getAudioId() == Long.valueOf(songId)){
					Toast.makeText(m_oContext, "Чтобы удалить трек, сначала остановите его проигрывание",
							Toast.LENGTH_SHORT).show();
					return null;
				}
			}
			else{
				AudioPlayHandler.m_oService.setQueuePosition(-1);
			}
		}catch (NumberFormatException e){
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// The row is removed after the file is deleted. mFolderCnt is left as it is, because song
		// rows come after all the folders.
		Util.deleteFile(path);

		Toast.makeText(m_oContext, new StringBuilder().append(Util.normalizeWord(item[0])).append(" удалено.").toString(),
				Toast.LENGTH_SHORT).show();

		m_oMusicListData.remove(mCurrentPos);
		m_oListAdapter.notifyDataSetChanged();

		return path;
	}

	/**
	 * Starts folder playback of everything under the selected row's path.
	 */
	public void playSelected() {
		String strItems = m_oMusicListData.get(mCurrentPos);
		String strPath = Util.getDataFromString(strItems)[1];
		getSelectedMusicCursor(m_oMusichandler, strPath);
	}

	/**
	 * Plays every song at any depth below the directory currently listed.
	 */
	public void playAllinCurrentDepth()
	{
		getSelectedMusicCursor(m_oMusichandler, m_strPath);
	}
	
	public void playAll() {
		// mCurrentPos must hold a raw adapter position here, as a long press leaves it, because
		// the folder count is subtracted below.
		int pos = mCurrentPos;
		String strItems = m_oMusicListData.get(pos);
		String[] item = Util.getDataFromString(strItems);
		
		getMusicCursor(m_oMusichandler, item[0], item[1].substring(0, item[1].lastIndexOf('/') + 1));
		// 현재 선택된 위치값을 adapter의 position값에 맞추어 준다.
		mCurrentPos = (pos - mFolderCnt);
	}

	/**
	 * Selects all audio with a non-empty title anywhere under path.
	 */
	private void getSelectedMusicCursor(AsyncQueryHandler async, String path) {
		m_nQueryType = QUERY_TYPE_FOLDER;
		String[] mCols = new String[] { MediaStore.Audio.Media._ID,
				MediaStore.Audio.AudioColumns.TITLE,
				MediaStore.Audio.AudioColumns.TITLE_KEY,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.AudioColumns.ARTIST,
				MediaStore.Audio.AudioColumns.ARTIST_ID,
				MediaStore.Audio.AudioColumns.DURATION };

		String s =MediaStore.Audio.Media.DATA+" LIKE ?";
		String whereclause = MediaStore.Audio.AudioColumns.TITLE + " != ''" + " AND " + s;

		if (async != null) {
			async.startQuery(0, null, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCols, whereclause,
					new String[] { path + "/%" }, null);
		}
	}

	/**
	 * path already ends with '/', so "path%" together with "NOT path%/%" keeps only the songs
	 * stored directly in that folder.
	 */
	private void getMusicCursor(AsyncQueryHandler async, String displayName, String path) {
		m_nQueryType = QUERY_TYPE_SONG;

		String[] mCols = new String[] { MediaStore.Audio.Media._ID,
				MediaStore.Audio.AudioColumns.TITLE,
				MediaStore.Audio.AudioColumns.TITLE_KEY,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.AudioColumns.ARTIST,
				MediaStore.Audio.AudioColumns.ARTIST_ID,
				MediaStore.Audio.AudioColumns.DURATION };

		
		String s =MediaStore.Audio.Media.DATA+" LIKE ?";
		String s2 =MediaStore.Audio.Media.DATA+" NOT LIKE ?";
		String whereclause = MediaStore.Audio.AudioColumns.TITLE + " != ''" + " AND " + s + " AND "
				+ s2;

		if (async != null) {
			async.startQuery(0, null, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCols, whereclause,
					new String[] { path + "%", path + "%/%" }, null);
		}
	}

	/**
	 * Appends one parsed entry per cursor row and skips rows that parse to null. The audio_id
	 * column index is passed when present, otherwise -1. The caller must create or clear
	 * m_oFolderMusicListData first.
	 */
	void setMusicData(Cursor cursor) {
		UtilDataHandler oDataHandler = new UtilDataHandler(cursor, UtilDataHandler.CONSTANTS_TYPE_SONGS);
		int indexAudioId = -1;
		
		try {
			indexAudioId =cursor.getColumnIndexOrThrow("audio_id");
		} catch (IllegalArgumentException e) {
			// column is absent; parseMusicData gets -1
		}
		if (cursor.moveToFirst())
			do {
				String strData = oDataHandler.parseMusicData(indexAudioId);
				if (strData != null) {
					m_oFolderMusicListData.add(strData);
				}
			} while (cursor.moveToNext());
	}

	/**
	 * True from a touch-down on a row until the matching up or cancel event.
	 */
	public boolean isClicking() {
		return m_blIsClicking;
	}

	/**
	 * The fields hold whichever views were bound last. The state for each row lives in the
	 * ViewHolder kept in each convertView's tag.
	 */
	class MusicFolderListAdapter extends ArrayAdapter<String> {
		private RelativeLayout m_oListLayout;
		private TextView m_tvTxt1;

		private ImageView m_oThumb;
		private ImageView m_oFolderIcon;

		private ViewHolder m_oHolder;
		public MusicFolderListAdapter(List<String> objects) {
			super(m_oContext, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates and caches the child views only when no recycled view is supplied.
			if (convertView == null) {
				convertView = LayoutInflater.from(m_oContext).inflate(R.layout.item_list_folder, null);
				m_oListLayout = (RelativeLayout) convertView.findViewById(R.id.item_list_folder_layout);
				m_tvTxt1 = (TextView) convertView.findViewById(R.id.item_list_folder_text);
				m_oThumb = (ImageView) convertView.findViewById(R.id.item_list_folder_thumb);
				m_oFolderIcon = (ImageView) convertView.findViewById(R.id.item_list_folder_icon);

				m_oHolder = new ViewHolder();
				m_oHolder.oListlayout = m_oListLayout;
				m_oHolder.imgfolder = m_oFolderIcon;
				m_oHolder.imgThumb = m_oThumb;
				m_oHolder.txt1 = m_tvTxt1;

				convertView.setTag(m_oHolder);
			} else {
				m_oHolder = (ViewHolder) convertView.getTag();
			}

			if (position % 2 == 0) {
				m_oHolder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_odd); 
			} else {
				m_oHolder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_even);
			}

			String strItems = getItem(position);
			String[] item = Util.getDataFromString(strItems);

			 
			// Folder rows show the folder icon. Song rows show a thumbnail that is reset to the
			// placeholder before the async load, so a recycled view never shows the previous row's
			// art.
			if (item[2].equalsIgnoreCase("FALSE")) {
				m_oHolder.imgfolder.setVisibility(View.VISIBLE);
				m_oHolder.imgThumb.setVisibility(View.GONE);
			} else {
				m_oHolder.imgfolder.setVisibility(View.GONE);
				m_oHolder.imgThumb.setVisibility(View.VISIBLE);

				m_oHolder.imgThumb.setImageResource(R.drawable.default_114x114);
				m_oImageLoader.setImageDrawableAsync(m_oContext, m_oHolder.imgThumb, item[3]);
			}
			
			m_oHolder.txt1.setText(item[0]);

			// The position tags are refreshed on every bind because a recycled view may now stand
			// for a different row.
			m_oHolder.oListlayout.setTag(position);
			convertView.setTag(R.id.imageId, position);
			convertView.setOnClickListener(poOnClickListener);
			convertView.setOnTouchListener(poItemOnTouchListener);
			convertView.setOnLongClickListener(poLongClickListener);

			return convertView;
		}

	}

	class ViewHolder {
		RelativeLayout oListlayout;
		TextView txt1;
		ImageView imgThumb;		
		ImageView imgfolder;
	}

	/**
	 * Turns a finished playback query into a sorted playlist and opens the player.
	 */
	class MusicQueryHandler extends AsyncQueryHandler {
		MusicQueryHandler(ContentResolver res) {
			super(res);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// The column order must match the order of the values in each addRow below.
			String[] mCols = new String[] { MediaStore.Audio.Media._ID,
					MediaStore.Audio.AudioColumns.TITLE,
					MediaStore.Audio.AudioColumns.TITLE_KEY,
					MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.ALBUM,
					MediaStore.Audio.Media.ALBUM_ID,
					MediaStore.Audio.AudioColumns.ARTIST,
					MediaStore.Audio.AudioColumns.ARTIST_ID,
					MediaStore.Audio.AudioColumns.DURATION };

			Cursor returnCursor = null;
			if (cursor != null) {
				// Example at the storage root with 3 folders: a tap on row 5 gives mCurrentPos 2
				// and p 2, the third song.
				int p = 0;
				// Only a tapped song offsets the start position. A folder playback query leaves p
				// at 0 and plays from the first song.
				// The storage root has no ".." row to allow for.
				if (m_nQueryType == QUERY_TYPE_SONG)
					p = mCurrentPos - (m_strPath.equals(Environment.getExternalStorageDirectory().toString()) ? 0 : 1);

				// An empty result starts no playback. The raw cursor is still closed below.
				if (cursor.moveToFirst()) {
					String strData = null;
					String[] item = null;

					if (m_oFolderMusicListData == null) {
						m_oFolderMusicListData = new ArrayList<String>();
					} else {
						m_oFolderMusicListData.clear();
					}

					// 커서로 부터 음악 파일 정보를 리스트에 담는다.
					setMusicData(cursor);

					// 폴더내에 풀더 순서(이름 순서)로 정렬한다. 
					Collections.sort(m_oFolderMusicListData, Util.folderMusicComparator);

					// 정렬된 순서대로 커서의 값을 셋팅
					MatrixCursor sortedCursor = new MatrixCursor(mCols);

					for (int i = 0; i < m_oFolderMusicListData.size(); i++) {
						strData = m_oFolderMusicListData.get(i);
						item = Util.getDataFromString(strData);
						// When the first field is the string "NULL", the second field fills the id
						// column instead. Fields 2 to 9 fill the remaining columns in order.
						sortedCursor.addRow(new Object[] {
								item[0].equals("NULL") ? item[1] : item[0],
								item[2],
								item[3], item[4], item[5], item[6], item[7],
								item[8], item[9] });
					}
					returnCursor = sortedCursor;
					// The player receives the sorted cursor and start index, the player screen is
					// opened, and the cursor is closed once both calls return.
					m_oAudioPlayHandler.playAll(m_oContext, returnCursor, p);
					UtilIntentHandler.nextReorderActivity(m_oContext, AudioPlayerActivity.class, null);
					returnCursor.close();
				}
				cursor.close();
			}
		}
	}
}
