/*
 * Loads MediaStore audio rows (all songs, artists, albums, one artist's albums, one album's
 * tracks, or songs to pick for a playlist) through an AsyncQueryHandler and shows them in a
 * ListView. Each row is parsed into a delimited string kept in m_oMusicListData. A request method
 * sets m_nListType and starts a query; onQueryComplete parses and sorts the rows on a worker
 * thread, then installs a fresh adapter on the UI thread. m_nListType decides how rows are parsed,
 * drawn and handled when tapped. A long press stores m_nCurrentPosition, which the play, delete,
 * send and add-to-playlist methods read; in search mode some of them index the filtered searchlist
 * instead. recycle() closes the cursor and drops references when the hosting screen is done.
 */
package kr.valnofen.tomplayerfull.lists;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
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
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.framework.BaseActivity;
import kr.valnofen.tomplayerfull.music.AddsongsPlaylistActivity;
import kr.valnofen.tomplayerfull.music.MusicAlbumsActivity;
import kr.valnofen.tomplayerfull.music.MusicArtistsActivity;
import kr.valnofen.tomplayerfull.music.MusicSongActivity;
import kr.valnofen.tomplayerfull.player.AudioPlayHandler;
import kr.valnofen.tomplayerfull.player.AudioPlayerActivity;
import kr.valnofen.tomplayerfull.util.AsyncImageLoaderFromFile;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.UtilDataHandler;
import kr.valnofen.tomplayerfull.util.UtilIntentHandler;

// ===========================================================
// Class
// ===========================================================
public class MusicListView extends ListView{
	

	/**
	 * Tag passed to Util.dLog for every debug line written by this view.
	 */
	private static final String CLASS_TAG = "MusicListView";
	
	// boolean
	private boolean m_blIsClicking = false;
	/**
	 * When true, playAll, playCurrentAll, getSelectedData and deleteSong index searchlist instead
	 * of the full list or cursor. setSearchKeyword does nothing unless this flag is set.
	 */
	private boolean m_blIsSearchMode = false;
	
	//Integer
	private int m_nListType = 0;
	/**
	 * Row last long-pressed, written only by poLongClickListener. getSelectedData, playCurrentAll
	 * and deleteSong apply it to searchlist in search mode. playArtist, playAlbum, checkDelete,
	 * deleteArtist, deleteAlbum, sendSong and getSongsToAdd always apply it to m_oMusicListData.
	 */
	private int m_nCurrentPosition = 0;
	
	// Context
	private Context m_oContext = null;
	// cursor
	private Cursor m_oCursor = null;
	
	// AsyncQueryHandler
	private QueryHandler m_oQueryHandler = null;
	
	// List
	private ArrayList<String> m_oMusicListData = null;
	/**
	 * Adapter now attached to the view. A new one replaces it after every load and every search
	 * filter rather than the old one being updated.
	 */
	private MusicListAdapter m_oListAdapter = null;
	/**
	 * Shared playback helper taken from AudioPlayHandler.getInstance(); all play methods hand
	 * their id arrays or cursors to it.
	 */
	private AudioPlayHandler m_oAudioPlayHandler = null;
	
	// Constants
	private static final int CONSTANTS_TYPE_SONGS = 1;
	/**
	 * Values stored in m_nListType. Each request method sets one before querying, and
	 * onQueryComplete, getView and the click listener branch on it. The constructor's zero matches
	 * none of them.
	 */
	private static final int CONSTANTS_TYPE_ARTISTS = 2;
	/**
	 * Every album in the library; rows are sorted with Util.albumComparator after loading.
	 */
	private static final int CONSTANTS_TYPE_ALBUMS = 3;
	/**
	 * Albums of one artist; the query that uses this type also stores m_strCurrentArtist, which
	 * then labels each row.
	 */
	private static final int CONSTANTS_TYPE_ARTIST_ALBUMS = 4;
	/**
	 * Tracks of one album in track order; rows get a "1. " style number and the album's totals are
	 * pushed to MusicAlbumsActivity.
	 */
	private static final int CONSTANTS_TYPE_ALBUM_DETAIL = 5;
	/**
	 * Songs shown with a check flag per row in ChkStateList; a tap toggles the flag, and no
	 * long-press listener is attached.
	 */
	private static final int CONSTANTS_TYPE_PLAYLIST_ADD_SONGS = 6;
	
	// String
	private String m_strCurrentArtist = null;
	
	// Utils
	private View m_oNullView = null;
	
	/**
	 * Created on the first load and cleared at the start of every later one in onQueryComplete.
	 */
	private ArrayList<String> m_oSearchListData = null;
 	/**
 	 * Filtered subset of m_oMusicListData, rebuilt by every setSearchKeyword call (a full copy
 	 * after each load).
 	 */
 	private ArrayList<String> searchlist = null;
 	
 	/**
 	 * Receives m_oMusicListData on the UI thread after each load, just before the new adapter is
 	 * set; null means nobody is told.
 	 */
 	private OnResponseListener callbackActivity;
 	
 	/**
 	 * Callback for the end of a load. The list passed is the same instance the adapter shows, so
 	 * changing it changes the visible rows.
 	 */
 	public interface OnResponseListener {
 		void onLoadingFinished(ArrayList<?> tasks);
 	}
	
    /**
     * Loads thumbnails off the UI thread. Song rows pass item[6] and album rows pass item[0] as
     * the key, and the default artwork is shown until the real image arrives.
     */
    private AsyncImageLoaderFromFile m_oImageLoader;
    
    /**
     * One flag per row of m_oMusicListData, index for index. It is built, all false, only when a
     * PLAYLIST_ADD_SONGS load finishes, and every check helper and that mode's getView branch need
     * it to be non-null.
     */
    public ArrayList<Boolean> ChkStateList = null;
 	
	// ===========================================================
	// Constructor
	// ===========================================================
	/**
        * Construct
        */
	 public MusicListView(Context context) {
	        // The context is later cast to BaseActivity and Activity in onQueryComplete and to
	        // specific activities in getView, so the view must be created by such a screen.
	        super(context);
	        // Fills the parent's width and wraps its content's height.
	        setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	 
	        // Debug trace of construction.
	        Util.dLog(CLASS_TAG, ">>> [MusicListView] <<<");
	        
	        // Zero until a request method picks a list type.
	        m_nListType = 0;
	        
			// The handler posts query results back to the thread that created it, which here is
			// the thread running this constructor.
			m_oQueryHandler = new QueryHandler(context.getContentResolver());
			// Image loader for row thumbnails, owned by this view and dropped in recycle().
			m_oImageLoader = new AsyncImageLoaderFromFile();
			// Default artwork is set before any row asks for an image.
			m_oImageLoader.setDefaultImage(context, R.drawable.default_114x114);
			// Kept for inflating rows, running queries, showing toasts and starting activities;
			// nulled in recycle().
			m_oContext = context;
			// The same AudioPlayHandler instance is returned on each call, so this view shares its
			// playback state with the rest of the app.
			m_oAudioPlayHandler = AudioPlayHandler.getInstance();
	        
	        // etc
	        m_oNullView = new View(m_oContext);
	 }
	 
	 /**
	  * Replaces any earlier listener; pass null to stop notifications.
	  */
	 public void setCallbackListner(OnResponseListener callbackListener) {
         this.callbackActivity = callbackListener;
	 }
	 
	// ===========================================================
	// Methods
	// ===========================================================
	// request 비동기 DB 쿼리
	/**
        * SongsList
        */
	public void requestSongList() {
		// The list type must be set before the query starts, because onQueryComplete reads it only
		// when the result arrives.
		m_nListType = CONSTANTS_TYPE_SONGS;
		// A null filter selects every media row with a non-empty title, sorted by title.
		getMusicCursor(m_oQueryHandler, null);
	}
	public void requestSongListToAddSongs() {
		// Same query as requestSongList; only the list type differs, which later builds
		// ChkStateList and turns taps into check toggles.
		m_nListType = CONSTANTS_TYPE_PLAYLIST_ADD_SONGS;
		getMusicCursor(m_oQueryHandler, null);
	}
	/**
        * ArtistsList
        */
	public void requestArtistsList() {
		// Stored first so onQueryComplete parses the result as artist rows.
		m_nListType = CONSTANTS_TYPE_ARTISTS;
		// No filter, so every artist with a non-empty name is returned.
		getArtistCursor(m_oQueryHandler, null);
	}
	/**
        * ArtistsAlbumsList
        */
	public void requestArtistsAlbumsList(String strArtistsId, String strArtistName) {
		// Stored first so the result is parsed as album rows labelled with the artist's name.
		m_nListType = CONSTANTS_TYPE_ARTIST_ALBUMS;
		// strArtistsId must parse as a long, since the artist's albums URI is built from it;
		// otherwise NumberFormatException is thrown before any query starts.
		getArtistAlbumCursor(m_oQueryHandler, strArtistsId, strArtistName);
	}
	/**
        * AlbumsList
        */
	public void requestAlbumsList() {
		// Stored first so the result is sorted with Util.albumComparator.
		m_nListType = CONSTANTS_TYPE_ALBUMS;
		// Starts a query over the whole albums table.
		getAlbumCursor(m_oQueryHandler);
	}
	/**
        * AlbumDetailList
        */
	public void requestAlbumDetailList(String strAlbumId, String strArtistName) {
		// Stored first so the rows are numbered and the album totals are shown once the load ends.
		m_nListType = CONSTANTS_TYPE_ALBUM_DETAIL;
		// An empty or null artist name matches tracks of the album from any artist.
		getAlbumDetailCursor(m_oQueryHandler, strAlbumId, strArtistName);
	}
	
	// data
	public ArrayList<String> getListData() {
		// Returns the live list, or null before the first load and after recycle(). Each load
		// replaces it with a new instance, so a held reference goes stale.
		return m_oMusicListData;
	}
	public void setSearchMode(boolean val) {
		// Only sets the flag. searchlist is refilled on the next setSearchKeyword call or the next
		// load.
		m_blIsSearchMode = val;
	}
	
	/**
	 * Keeps rows whose item[2] contains the keyword, ignoring case: "lo" keeps "Hello". An empty
	 * keyword keeps every row. Any exception, such as a null keyword or no list yet, is printed
	 * and the current adapter stays.
	 */
	public void setSearchKeyword(String keyword) {
		try {
			// Outside search mode the call has no effect.
			if(m_blIsSearchMode) {
				if(searchlist == null) {
					// The list is reused across calls, so positions in it always refer to the
					// latest filter.
					searchlist = new ArrayList<String>();
				}else{
					searchlist.clear();
				}
				// Scans the full list every time, so a shorter keyword can bring back rows a
				// longer one removed.
				for(int i=0; i<m_oMusicListData.size(); i++) {
					String[] item = Util.getDataFromString(m_oMusicListData.get(i));
					String strTitle = item[2];
					strTitle = strTitle.toLowerCase();
					keyword = keyword.toLowerCase();
					if(strTitle.contains(keyword)) {
						searchlist.add(m_oMusicListData.get(i));
					}
				}
				// The adapter is built over searchlist, so tap and long-press positions from now
				// on refer to searchlist rows.
				m_oListAdapter = new MusicListAdapter(searchlist);
				setAdapter(m_oListAdapter);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * pos is a row position from the click listener. In search mode only the tapped song is
	 * queued; otherwise the whole list is queued starting at pos.
	 */
	public void playAll(int pos) {
		String[] item;
		
		if(m_blIsSearchMode) {
			// Debug trace of the search-mode path.
			Util.dLog(CLASS_TAG, ">>> [playAll] <<<");
			if(searchlist == null) {
				// No filtered list exists yet, so nothing is played.
				Util.dLog(CLASS_TAG, ">>> [searchlist == null] <<<");
			}else{
				// The tapped row is read from the filtered list, because its positions differ from
				// those of m_oMusicListData.
				item = Util.getDataFromString(searchlist.get(pos));
				long[] list = new long[1];
				// The id is taken from item[1] when item[0] is the text "NULL", otherwise from
				// item[0]; the sorted cursor in onQueryComplete follows the same rule.
				list[0] = Long.valueOf(item[0].equals("NULL") ? item[1] :item[0]);
				// A one-item queue starting at its only entry.
				m_oAudioPlayHandler.playAll(m_oContext, list, 0);
			}
		}else{
			Util.dLog(CLASS_TAG, ">>> [playAll] <<<");
			// Nothing to play when no load has finished or the load returned no rows.
			if(m_oCursor== null || m_oCursor.getCount() == 0) {
				Util.dLog(CLASS_TAG, ">>> [m_oCursor.getCount() == 0] <<<");
			}else{
				// For song lists m_oCursor was rebuilt in the sorted order of m_oMusicListData, so
				// pos points to the same song in both.
				m_oAudioPlayHandler.playAll(m_oContext, m_oCursor, pos);
			}
		}
	}
	/**
        * 플레이
        */
	public void playCurrentAll() {
		String[] item;
		
		if(m_blIsSearchMode) {
			Util.dLog(CLASS_TAG, ">>> [playCurrentAll] <<<");
			if(searchlist == null) {
				Util.dLog(CLASS_TAG, ">>> [searchlist == null] <<<");
			}else{
				// In search mode the long-pressed position belongs to searchlist.
				item = Util.getDataFromString(searchlist.get(m_nCurrentPosition));
				long[] list = new long[1];
				list[0] = Long.valueOf(item[0].equals("NULL") ? item[1] :item[0]);
				// Only that one song is queued.
				m_oAudioPlayHandler.playAll(m_oContext, list, 0);
			}
		}else{
			Util.dLog(CLASS_TAG, ">>> [playCurrentAll] <<<");
			// An empty result is logged and nothing is played.
			if(m_oCursor.getCount() == 0) {
				Util.dLog(CLASS_TAG, ">>> [m_oCursor.getCount() == 0] <<<");
	         }else{
	        	 // Queues every row and starts at the long-pressed one.
	        	 m_oAudioPlayHandler.playAll(m_oContext, m_oCursor, m_nCurrentPosition);
	         }
		}
	}
	/**
        * Play artist
        *
        * @param -strArtistId
        */
	public void playArtist(String strArtistId) {
		// A null id returns without playing anything.
		if(strArtistId == null) return;
        // Columns match those of the song-list queries, so the playback helper gets the same
        // layout either way.
        String   oCols[]     = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.TITLE_KEY,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DURATION
        };
        // "-1" means the artist is the long-pressed row of an artist list, whose item[0] holds the
        // artist id.
        if(strArtistId.equals("-1")){
        	String strItems = m_oMusicListData.get(m_nCurrentPosition);
            String[]  item  = Util.getDataFromString(strItems);
            strArtistId     = item[0];
        }
        // Only tracks with a non-empty title by this artist id are kept.
        String s          = MediaStore.Audio.Media.ARTIST_ID + " = '"   + strArtistId + "'";
        String wheres     = MediaStore.Audio.Media.TITLE     + " != '' AND " + s;
        // Uses the application context's resolver for a blocking query with no sort order.
        Cursor cursor     = (m_oContext.getApplicationContext()).getContentResolver()
                                                                 .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                                        oCols,
                                                                        wheres,
                                                                        null,
                                                                        null);
        if (cursor != null) {
        	// Playback starts from the first returned track.
        	m_oAudioPlayHandler.playAll(m_oContext, cursor, 0);
        	// The cursor is closed as soon as playAll returns.
        	cursor.close();
        }
	}
	/**
        * Play all albums
        */
	public void playAllAlbums() {
        // Builds one queue from every album in the list: each row's item[0] is used as an album id
        // and its tracks are appended in list order. Albums A (3 tracks) then B (2 tracks) give a
        // 5-item queue that starts with A's tracks.
        String oCols[]      = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.TITLE_KEY,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DURATION
        };
        // In-memory cursor with the same nine columns, filled from the per-album queries below.
        MatrixCursor albumCursor          = new MatrixCursor(oCols);
		// One blocking query per album row, so the time taken grows with the number of albums
		// shown.
		for(int i=0; i<m_oMusicListData.size(); i++) {
			String strItems     = m_oMusicListData.get(i);
            // For album rows item[0] holds the album id.
            String strAlbumId       = Util.getDataFromString(strItems)[0];
            String s          = MediaStore.Audio.Media.ALBUM_ID + " = '"   + strAlbumId + "'";
            String wheres     = MediaStore.Audio.Media.TITLE     + " != '' AND " + s;
            Cursor cursor     = (m_oContext.getApplicationContext()).getContentResolver()
                                                                     .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                                            oCols,
                                                                            wheres,
                                                                            null,
                                                                            null);
            if(cursor!=null) {
                // An album with no matching tracks adds no rows.
                if(cursor.moveToFirst()) {
                    do {
                    	// Every value is copied as a string, in the same order as oCols.
                    	albumCursor.addRow(new Object[]{
                    			cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)), 
                    			cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)), 
                    			cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE_KEY)), 
                    			cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)), 
                    			cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)), 
                    			cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)), 
                    			cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)), 
                    			cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID)), 
                    			cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))});
                    } while(cursor.moveToNext());
                }
                // Each per-album cursor is closed once its rows are copied.
                cursor.close();
            }
		}
        // Starts at the first track of the first album that returned rows.
        m_oAudioPlayHandler.playAll(m_oContext, albumCursor, 0);
	}
	/**
        * Play album
        */
	public void playAlbum() {
        String oCols[]     = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.TITLE_KEY,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DURATION
        };
		// Always read from m_oMusicListData, even in search mode.
		String strItems = m_oMusicListData.get(m_nCurrentPosition);
        String[]  item  = Util.getDataFromString(strItems);
        String strAlbumId   = item[0];
        String strArtistName = item[1];
        String s          = MediaStore.Audio.Media.ALBUM_ID + " = '"   + strAlbumId + "'";
        // 작은따옴표 이스케이프
        String s2         = MediaStore.Audio.Media.ARTIST + " = '"   + String.valueOf(strArtistName).replace("'", "''") + "'";
        // For an artist named O'Neil the clause becomes ARTIST = 'O''Neil', which SQL reads as one
        // quote.
        String wheres     = MediaStore.Audio.Media.TITLE     + " != '' AND " + s + " AND " + s2;
        // A blocking query with no sort order, so playback follows the provider's order.
        Cursor cursor     = (m_oContext.getApplicationContext()).getContentResolver()
                                                                 .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                                        oCols,
                                                                        wheres,
                                                                        null,
                                                                        null);
        if (cursor != null) {
        	// The whole album is queued from its first returned track.
        	m_oAudioPlayHandler.playAll(m_oContext, cursor, 0);
        	cursor.close();
        }
	}
	
	// 파일 삭제 및 전송
	/**
        * checkDelete
        */
	public void checkDelete(DialogInterface.OnClickListener poOkOnClick) {
		String title, body;
		// Reads the long-pressed row of the full list.
		String strItems = m_oMusicListData.get(m_nCurrentPosition);
        String[]  item  = Util.getDataFromString(strItems);
        
		// Album rows are titled with item[2] and asked about all of their tracks.
		if(m_nListType == CONSTANTS_TYPE_ALBUMS || m_nListType == CONSTANTS_TYPE_ARTIST_ALBUMS) {
			title = Util.normalizeWord(item[2]);
			body = "Удалить все треки из этого альбома?";
		}else if(m_nListType == CONSTANTS_TYPE_ARTISTS) {
			// Artist rows keep the name in item[1].
			title = Util.normalizeWord(item[1]);
			body = "Удалить все треки этого исполнителя?";
		}else{
			// Any other list type is treated as a single track titled from item[2].
			title = Util.normalizeWord(item[2]);
			body = "Удалить этот трек?";
		}
		
		// Cancel is the negative button with no listener; delete runs poOkOnClick.
		Util.showAlertMsg(m_oContext, 
				title, 
				body, 
				"Отмена", 
				"Удалить", 
				null, poOkOnClick);
	}
	
	/**
        * Delete artist from device.
        *
        * @return -deleted file's 1st path;
        */
	public String deleteArtist() {
		String deletedPath = null;
		
		String strItems = m_oMusicListData.get(m_nCurrentPosition);
		String[] item = Util.getDataFromString(strItems);
		String strArtistId = item[0];
		// Used only in the toast shown once deletion ends.
		String strArtistName = item[1];
		
		// Tracks are matched on the artist id with a non-empty title.
		StringBuilder where = new StringBuilder();
		where.append(MediaStore.Audio.Media.TITLE + " != ''");
		where.append(" AND ");
		where.append(MediaStore.Audio.Media.ARTIST_ID + " = '"+strArtistId+"'");
		
		String wheres = where.toString();
		// A null projection returns every column, including DATA for the file path and _ID for the
		// playing check.
		Cursor cursor = (m_oContext.getApplicationContext()).getContentResolver()
	   			.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
						null, 
						wheres, 
						null, 
						null);
		if(cursor!=null) {
			// Counts deleted files; the first one sets deletedPath and later ones narrow it.
			int i = 0;
			if(cursor.moveToFirst()) {
				do {
					String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
					// 현재 곡이 재생중이면 삭제 불가능
					try {
						// If the track now playing is reached, the loop stops with a toast. Files
						// deleted before it stay deleted, and the row is not removed.
						if(AudioPlayHandler.m_oService.isPlaying()) {
							if(AudioPlayHandler.m_oService.getAudioId() == Long.valueOf(
									cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)))) {
								Toast.makeText(m_oContext, 
										"Для удаления "+cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))+" сначала остановите воспроизведение", 
										Toast.LENGTH_SHORT).show();
								cursor.close();
								return deletedPath;
							}
						}else{
							// When nothing is playing, the queue position is set to -1 before each
							// deletion.
							AudioPlayHandler.m_oService.setQueuePosition(-1);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					
					// The file is deleted before its path is compared.
					Util.deleteFile(path);
					// Later paths narrow the result: it is split on "/" and cut at the segment
					// before the first one not found anywhere in the new path. "/m/a/" against
					// "/m/a/y.mp3" finds "", "m" and "a", so it stays "/m/a/".
					if(i != 0) {
						String[] spath = deletedPath.split("/");
						for(int j=0; j<spath.length; j++) {
							if(path.indexOf(spath[j]) == -1) {
								deletedPath = path.substring(0, deletedPath.indexOf(spath[j-1]));
								break;
							}
						}
					}else{
						// The first file gives its own directory with the trailing slash:
						// "/m/a/x.mp3" gives "/m/a/".
						deletedPath = path.substring(0, path.lastIndexOf("/")+1);
					}
					// Warning-level log of the path reached so far.
					Util.wLog("Asf", deletedPath);
					i++;
				}while(cursor.moveToNext());
			}
			// 파일 삭제 절차 끝
			Toast.makeText(m_oContext, Util.normalizeWord(strArtistName)+" удалено.", Toast.LENGTH_SHORT).show();
			// The row is removed by position from the full list even when the query returned no
			// rows; ChkStateList and m_oCursor keep their old size.
			m_oMusicListData.remove(m_nCurrentPosition);
			// Redraws from the adapter's backing list, which is m_oMusicListData unless a search
			// filter replaced the adapter.
			m_oListAdapter.notifyDataSetChanged();
			cursor.close();
		}
		// Null when the query failed or found nothing.
		return deletedPath;
	}
	/**
        * Delete album from device.
        *
        * @return -deleted file's 1st path;
        */
	public String deleteAlbum(boolean isArtistAlbum, String artist) {
		String deletedPath = null;
		
		String strItems = m_oMusicListData.get(m_nCurrentPosition);
		String[] item = Util.getDataFromString(strItems);
		String strAlbumId = item[0];
		// Used only in the SQL filter; the toast names the album instead.
		String strArtistName = artist;
		// Album rows keep the album name in item[2].
		String strAlbumName = item[2];
		
		StringBuilder where = new StringBuilder();
		where.append(MediaStore.Audio.Media.TITLE + " != ''");
		where.append(" AND ");
		where.append(MediaStore.Audio.Media.ALBUM_ID + " = '"+strAlbumId+"'");
		// Without this clause every track of the album goes, whatever the artist.
		if(isArtistAlbum) {
			where.append(" AND ");
			// 작은따옴표 이스케이프
			where.append(MediaStore.Audio.Media.ARTIST + " = '"+String.valueOf(strArtistName).replace("'", "''")+"'");
		}
		
		String wheres = where.toString();
		// Blocking query with all columns, so DATA, _ID and TITLE are available below.
		Cursor cursor = (m_oContext.getApplicationContext()).getContentResolver()
	   			.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
						null, 
						wheres, 
						null, 
						null);
		if(cursor!=null) {
			// Counts deleted files so the first sets the path and later ones narrow it.
			int i = 0;
			if(cursor.moveToFirst()) {
				do {
					String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
					// 현재 곡이 재생중이면 삭제 불가능
					try {
						// Reaching the track now playing stops the loop. Earlier files stay
						// deleted and the row remains.
						if(AudioPlayHandler.m_oService.isPlaying()) {
							if(AudioPlayHandler.m_oService.getAudioId() == Long.valueOf(
									cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)))) {
								Toast.makeText(m_oContext, 
										"Для удаления "+cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))+" сначала остановите воспроизведение", 
										Toast.LENGTH_SHORT).show();
								cursor.close();
								return deletedPath;
							}
						}else{
							// When nothing is playing, the queue position is set to -1 before each
							// file goes.
							AudioPlayHandler.m_oService.setQueuePosition(-1);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// 파일 삭제
					Util.deleteFile(path);
					
					// 지운 파일 경로 획득
					if(i != 0) {
						String[] spath = deletedPath.split("/");
						for(int j=0; j<spath.length; j++) {
							if(path.indexOf(spath[j]) == -1) {
								deletedPath = path.substring(0, deletedPath.indexOf(spath[j-1]));
								break;
							}
						}
					}else{
						deletedPath = path.substring(0, path.lastIndexOf("/")+1);
					}
					// Warning-level log of the path reached so far.
					Util.wLog("Asf", deletedPath);
					i++;
				}while(cursor.moveToNext());
			}
			// 파일 삭제 절차 끝
			Toast.makeText(m_oContext, Util.normalizeWord(strAlbumName)+" удалено.", Toast.LENGTH_SHORT).show();
			// Removes the row by position from the full list, even when no track matched.
			m_oMusicListData.remove(m_nCurrentPosition);
			// Refreshes the rows drawn from the adapter's list.
			m_oListAdapter.notifyDataSetChanged();
			cursor.close();
		}
		// Null when the query failed or no files were deleted.
		return deletedPath;
	}
	/**
        * deleteSong from device.
        *
        * @return -deleted file's path;
        */
	public String deleteSong() {
		String deletedPath = null;
		// Filled from item[1] when item[0] is the text "NULL", otherwise from item[0], the same
		// rule the play methods use.
		String musicId;
		
		// In search mode the position is one of the filtered rows.
		String strItems = getSelectedData();
		// Song rows hold the id in item[0] or item[1], the title in item[2] and the file path in
		// item[4].
		String[] item = Util.getDataFromString(strItems);
		
		// 현재 곡이 재생중이면 삭제 불가능
		try {
			if(item[0].equals("NULL")) {
				musicId = item[1];
			}else{
				musicId = item[0];
			}
			// The comparison needs a numeric id; a failed parse or service call is printed, and
			// the delete goes ahead.
			if(AudioPlayHandler.m_oService.isPlaying()) {
				if(AudioPlayHandler.m_oService.getAudioId() == Long.valueOf(musicId)) {
					Toast.makeText(m_oContext, 
							"Для удаления, сначала остановите воспроизведение", 
							Toast.LENGTH_SHORT).show();
					// Returns null and leaves the file and the rows untouched.
					return deletedPath;
				}
			}else{
				// When nothing is playing, the queue position is set to -1 before deleting.
				AudioPlayHandler.m_oService.setQueuePosition(-1);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		// 파일 삭제
        deletedPath = item[4];
        
        // The path from item[4] is returned even if Util.deleteFile could not remove the file.
        Util.deleteFile(deletedPath);
		// 파일 삭제 절차 끝
		
		Toast.makeText(m_oContext, Util.normalizeWord(item[2])+" удалено.", Toast.LENGTH_SHORT).show();
		
		// Search mode removes by position from searchlist and by value from the full list, because
		// positions differ: row 1 of a two-row filter may be row 7 of ten.
		if (m_blIsSearchMode) searchlist.remove(m_nCurrentPosition);
		// Removes the first equal string, so of two identical rows only one goes.
		m_oMusicListData.remove(strItems);
		// The adapter shows searchlist in search mode and m_oMusicListData otherwise; both have
		// just been updated.
		m_oListAdapter.notifyDataSetChanged();
		return deletedPath;
	}
	/**
        * sendSong that has send button
        *
        * @return -void
        */
	public void sendSong() {
		String strItems = m_oMusicListData.get(m_nCurrentPosition);
		String[] item = Util.getDataFromString(strItems);
		
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		Uri uri = Uri.fromFile(new File(item[4]));
		sharingIntent.setType("audio/*");
		sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
		// Shows the system chooser so the user picks the app that receives the file.
		m_oContext.startActivity(Intent.createChooser(sharingIntent, "Обмен"));
	}
	/**
        * get songs to add into playlist
        *
        * @return songs's id list.
        */
	public long[] getSongsToAdd() {
		String strItems = m_oMusicListData.get(m_nCurrentPosition);
		String[] item = Util.getDataFromString(strItems);
		
		StringBuilder where;
		// Artist rows match tracks by the artist name in item[1], with single quotes doubled.
		if(m_nListType == CONSTANTS_TYPE_ARTISTS) {
			String strArtistName = item[1];
			
			// 작은따옴표 이스케이프
			String s2    = MediaStore.Audio.Media.ARTIST + " = '"   + String.valueOf(strArtistName).replace("'", "''") + "'";
			where        = new StringBuilder(MediaStore.Audio.Media.TITLE + " != ''" + " AND " + s2);
			
		}else{
			// Album rows match by album id (item[0]) and by the artist name stored in item[1].
			String strAlbumId = item[0];
			String strArtistName = item[1];
            String s1    = MediaStore.Audio.Media.ALBUM_ID + " = '"   + strAlbumId + "'";
            String s2    = MediaStore.Audio.Media.ARTIST   + " = '"   + String.valueOf(strArtistName).replace("'", "''") + "'";
            where        = new StringBuilder(MediaStore.Audio.Media.TITLE + " != ''" + " AND " + s1 + " AND " + s2);
		}
		
		String wheres = where.toString();
		// A blocking query with all columns and no sort order.
		Cursor cursor = (m_oContext.getApplicationContext()).getContentResolver()
				.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
						null, 
						wheres, 
						null, 
						null);
		long[] songs = null;
		if(cursor!=null) {
			if(cursor.moveToFirst()) {
				// Sized from the cursor count and filled in cursor order, one id per track.
				songs = new long[cursor.getCount()];
				int index = 0;
				do {
					String _id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
					// Long.parseLong throws NumberFormatException if an _ID is not numeric.
					songs[index] = Long.parseLong(_id);
					index++;
				}while(cursor.moveToNext());
			}
			// Closed whether or not any rows were read.
			cursor.close();
		}
		return songs;
	}
	
	// 삭제 체크 관련
	public ArrayList<String> getChkingDatas() {
		ArrayList<String> datas = new ArrayList<String>();
		
		for(int i=0; i<ChkStateList.size(); i++) {
			if(ChkStateList.get(i) == true) {
				datas.add(m_oMusicListData.get(i));
			}
		}
		
		return datas;
	}
	/**
	 * Unchecks everything if every row is checked, otherwise checks everything: 3 of 5 checked
	 * gives all 5 checked. An empty list counts as all checked and stays empty.
	 */
	public void chkAndUnchkAll() {
		if(isCheckAll()) {
			for(int i=0;i<ChkStateList.size(); i++) {
				ChkStateList.set(i, false);
			}
		}else{
			for(int i=0;i<ChkStateList.size(); i++) {
				ChkStateList.set(i, true);
			}
		}
		// Redraws the rows so the check backgrounds show the new state.
		notifyDataSetChanged();
	}
	/**
	 * Sets every flag and redraws.
	 */
	public void chkAll() {
		for(int i=0;i<ChkStateList.size(); i++) {
			ChkStateList.set(i, true);
		}
		notifyDataSetChanged();
	}
	/**
	 * Clears every flag and redraws.
	 */
	public void unChkAll() {
		for(int i=0;i<ChkStateList.size(); i++) {
			ChkStateList.set(i, false);
		}
		notifyDataSetChanged();
	}
	/**
	 * Forwards to the current adapter and does nothing before the first load finishes.
	 */
	public void notifyDataSetChanged() {
		if(m_oListAdapter != null) {
			m_oListAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Stops at the first unchecked flag; an empty list returns true.
	 */
	public boolean isCheckAll() {
		for(int i=0;i<ChkStateList.size(); i++) {
			if(ChkStateList.get(i) == false) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Stops at the first checked flag; an empty list returns true.
	 */
	public boolean isUncheckAll() {
		for(int i=0;i<ChkStateList.size(); i++) {
			if(ChkStateList.get(i) == true) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Counts this view's own flags instead of ListView's choice state, so getCheckedList sizes its
	 * array from it.
	 */
	@Override
	public int getCheckedItemCount() {
		int cnt = 0;
		for(int i=0;i<ChkStateList.size(); i++) {
			if(ChkStateList.get(i) == true) {
				cnt++;
			}
		}
		return cnt;
	}
	/**
	 * Returns the ids of checked rows in list order, using item[1] when item[0] is "NULL". The
	 * array is sized by getCheckedItemCount, so every slot gets filled.
	 */
	public long[] getCheckedList() {
		long[] list = new long[getCheckedItemCount()];
		int j = 0;
		for(int i=0;i<ChkStateList.size(); i++) {
			if(ChkStateList.get(i) == true) {
				String strItems = m_oMusicListData.get(i);
				String[] item = Util.getDataFromString(strItems);
		        String audioId = item[0].equals("NULL") ? item[1] : item[0];
		        
		        // The id is parsed as an int and stored widened to long.
		        list[j++] = Integer.parseInt(audioId);
			}
		}
		
		return list;
	}
	
	// m_nCurrentPosition;
	public String getSelectedData() {
		String strItems = null;
		if(m_blIsSearchMode) {
			Util.dLog(CLASS_TAG, ">>> [getSelectedData] <<<");
			if(searchlist == null) {
				// The log says m_oMusicListData, but it is searchlist that is missing.
				Util.dLog(CLASS_TAG, ">>> [m_oMusicListData == null] <<<");
			}else{
				strItems = searchlist.get(m_nCurrentPosition);
			}
		}else{
			Util.dLog(CLASS_TAG, ">>> [getSelectedData] <<<");
			if(m_oMusicListData == null) {
				Util.dLog(CLASS_TAG, ">>> [m_oMusicListData == null] <<<");
			}else{
				strItems = m_oMusicListData.get(m_nCurrentPosition);
			}
		}
		return strItems;
	}
	
	// 기타 메소드들
	private int getAlbumDetailTotalSongs() {
		Util.dLog(CLASS_TAG, ">>> [getAlbumDetailTotalSongs] <<<");
		return m_oCursor.getCount();
    }
    /**
     * Sums item[9] of every row as track durations: 180000 and 240000 give 420000, which
     * Util.getTimeString then formats.
     */
    private long getAlbumDetailTotalDuration() {
    	Util.dLog(CLASS_TAG, ">>> [getAlbumDetailTotalDuration] <<<");
    	long nTotal = 0;
    	for(int i=0; i<m_oMusicListData.size(); i++) {
    		String strItems = m_oMusicListData.get(i);
            String[]  item  = Util.getDataFromString(strItems);
            
            // A row with a non-numeric item[9] throws NumberFormatException out of this method.
            nTotal += Long.parseLong(item[9]);
    	}
    	
    	return nTotal;
    }
    /**
     * Builds a "<count> / <time>" summary for the album screen and passes it to a static setter on
     * MusicAlbumsActivity. It runs on the UI thread after an album-detail load.
     */
    private void setAlbumDetailTime() {
    	Util.dLog(CLASS_TAG, ">>> [setAlbumDetailTime] <<<");
        
		String strSongs;
		String strTimes;
		// Counts below two use the singular: 1 gives "1 song", 12 gives "12 songs".
		if(getAlbumDetailTotalSongs() < 2) {
			strSongs = String.format("%d song", getAlbumDetailTotalSongs());
		}else{
			strSongs = String.format("%d songs", getAlbumDetailTotalSongs());
		}
		
		strTimes = String.format("%s", Util.getTimeString(getAlbumDetailTotalDuration()));
		
		// Example result: "12 songs / " followed by the formatted total time.
		MusicAlbumsActivity.setAlbumdetailData(String.format("%s / %s", strSongs, strTimes));
    }
    
	// AlbumCursor
    private Cursor getAlbumCursor(AsyncQueryHandler async) {
        StringBuilder where   = new StringBuilder();
        
        where.append(MediaStore.Audio.Albums.ALBUM + " != ''");
        
        String        whereclause = where.toString();
        String        mCols[]     = new String[] {
        		MediaStore.Audio.Albums._ID,
        		MediaStore.Audio.Albums.ARTIST,
        		MediaStore.Audio.Albums.ALBUM,
        		MediaStore.Audio.Albums.ALBUM_ART,
        		MediaStore.Audio.Albums.NUMBER_OF_SONGS
        };

        // With no handler no query starts and the list stays as it is.
        if (async != null) {
            async.startQuery(0,
                             null,
                             MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                             mCols,
                             whereclause,
                             null,
                             MediaStore.Audio.Albums.DEFAULT_SORT_ORDER);
        }
        return null;
    }
    
    /**
     * Uses the artist's albums URI built from artistId and returns null; the rows arrive through
     * onQueryComplete.
     */
    private Cursor getArtistAlbumCursor(AsyncQueryHandler async, String artistId, String strArtistName) {
    	String mCols[]     = new String[] {
    			MediaStore.Audio.Albums._ID,
    			MediaStore.Audio.Artists.Albums.ARTIST,
    			MediaStore.Audio.Artists.Albums.ALBUM,
    			MediaStore.Audio.Artists.Albums.ALBUM_ART,
    			MediaStore.Audio.Artists.Albums.NUMBER_OF_SONGS,
        		MediaStore.Audio.Artists.Albums.NUMBER_OF_SONGS_FOR_ARTIST
        };
    	
    	// Throws NumberFormatException for a non-numeric id before the query starts.
    	long nArtistId = Long.parseLong(artistId);
    	
    	// Stays set until recycle(). getView shows it on each album row, and the click listener
    	// sends it with IS_ARTISTALBUM true.
    	m_strCurrentArtist = strArtistName;
    			
        StringBuilder where   = new StringBuilder();
        where.append(MediaStore.Audio.Artists.Albums.ALBUM + " != ''");
        where.append(" AND ");
		where.append(MediaStore.Audio.Artists.Albums.ALBUM_ID + " = '"+artistId+"'");
        
        // The query passes a null selection and no selection arguments.
        if (async != null) {
            async.startQuery(0,
                    null,
                    MediaStore.Audio.Artists.Albums.getContentUri("external", nArtistId),
                    mCols,
                    null,
                    null,
                    MediaStore.Audio.Media.TITLE);
        }
        return null;
    }
	
	// AlbumDetail
	/**
        * getAlbumDetailCursor
        */
    private Cursor getAlbumDetailCursor(AsyncQueryHandler async, String strAlbumId, String strArtistName) {
        
        String mCols[]     = new String[] {
        		MediaStore.Audio.Media._ID,
        		MediaStore.Audio.Media.TITLE,
        		MediaStore.Audio.Media.TITLE_KEY,
        		MediaStore.Audio.Media.DATA,
        		MediaStore.Audio.Media.ALBUM,
        		MediaStore.Audio.Media.ALBUM_ID,
        		MediaStore.Audio.Media.ARTIST,
        		MediaStore.Audio.Media.ARTIST_ID,
        		MediaStore.Audio.Media.DURATION,
        		MediaStore.Audio.Media.TRACK
        };
        
        // Tracks must have a non-empty title and the given album id.
        StringBuilder where   = new StringBuilder();
        
        where.append(MediaStore.Audio.Media.TITLE + " != ''");
        where.append(" AND ");
		where.append(MediaStore.Audio.Media.ALBUM_ID + " = '"+strAlbumId+"'");
		// A null or empty artist name leaves the artist out, matching tracks of the album from any
		// artist.
		if(strArtistName != null && !strArtistName.equals("")) {
	        where.append(" AND ");
	        // 작은따옴표 이스케이프
			where.append(MediaStore.Audio.Media.ARTIST + " = '"+strArtistName.replace("'", "''")+"'");
		}
        
        String        whereclause = where.toString();
        
        if (async != null) {
            // Asynchronous; the result is parsed in onQueryComplete as album-detail rows.
            async.startQuery(0,
                             null,
                             MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                             mCols,
                             whereclause,
                             null,
                             MediaStore.Audio.Media.TRACK);
        }
        return null;
    }
	
    // 리스트를 얻어 오기 위한 기본 쿼리, AsyncQueryHandler
    private Cursor getMusicCursor(AsyncQueryHandler async, String filterstring) {
        
        String        oCols[]     = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.TITLE_KEY,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DURATION
        };

        // Playlist member columns list _ID twice and add AUDIO_ID, which setMusicData looks up as
        // "audio_id".
        String[]      oColsPlaylist = new String[] {
                MediaStore.Audio.Playlists.Members._ID,
                MediaStore.Audio.Playlists.Members._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.TITLE_KEY,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER
        };

        StringBuilder where = new StringBuilder();
        where.append(MediaStore.Audio.Media.TITLE + " != ''");

        String   whereclause = null;
        // Never filled here, so the selection has no arguments.
        String[] keywords    = null;
        
        if (filterstring != null) {
            // Long.valueOf throws NumberFormatException when filterstring is not numeric.
            Uri          uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                                                   Long.valueOf(filterstring));
            async.startQuery(0,
                             null,
                             uri,
                             oColsPlaylist,
                             where.toString(),
                             null,
                             MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        } else {
            whereclause = where.toString();
            if (async != null) {
                // Title sort here is only the first order; onQueryComplete sorts again with
                // Util.musicComparator.
                async.startQuery(0,
                                 null,
                                 MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                 oCols,
                                 whereclause,
                                 keywords,
                                 MediaStore.Audio.Media.TITLE);
            } 
        }

        return null;
    }
    
	// ArtistCursor
	/**
        * getArtistCursor
        */
    private Cursor getArtistCursor(AsyncQueryHandler async, String filter) {
        StringBuilder where   = new StringBuilder();
        
        where.append(MediaStore.Audio.Artists.ARTIST + " != ''");
        
        String        whereclause = null;
        String[]      keywords    = null;
        if (filter != null) {
            // Consecutive spaces give empty words, and each one still adds a clause.
            String[]         searchWords = filter.split(" ");
            keywords = new String[searchWords.length];
            Collator coll = Collator.getInstance();
            coll.setStrength(Collator.PRIMARY);
            for (int i = 0; i < searchWords.length; i++) {
                String key = MediaStore.Audio.keyFor(searchWords[i]);
                // Backslashes are escaped first so the backslashes added for % and _ are not
                // doubled.
                key = key.replace("\\", "\\\\");
                key = key.replace("%", "\\%");
                key = key.replace("_", "\\_");
                // Wrapping in % makes each key match anywhere in ARTIST_KEY.
                keywords[i] = '%' + key + '%';
            }
            for (int i = 0; i < searchWords.length; i++) {
                where.append(" AND ");
                where.append(MediaStore.Audio.Artists.ARTIST_KEY + " LIKE ? ESCAPE \"\\\"");
            }
        }
        whereclause = where.toString();
        String mCols[] = new String[] {
                MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS
        };

        if (async != null) {
            // Sorted by the provider's default artist order, then re-sorted with
            // Util.artistComparator after loading.
            async.startQuery(0,
                             null,
                             MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                             mCols,
                             whereclause,
                             keywords,
                             MediaStore.Audio.Artists.DEFAULT_SORT_ORDER);
        }
        return null;
    }
    
    

	// ===========================================================
	// Inner classes
	// ===========================================================
    class QueryHandler extends AsyncQueryHandler {
        QueryHandler(ContentResolver res) {
            super(res);
        }
        
        /**
         * Parses each row of m_oCursor as a song and appends it to m_oMusicListData. The
         * "audio_id" column exists only in playlist member results; when it is absent the index
         * stays -1 for parseMusicData.
         */
        void setMusicData(){
            int               indexAudioId  = -1;
            // The parser reads from the cursor's current row, so the cursor must be moved before
            // each parse.
            UtilDataHandler   oDataHandler  = new UtilDataHandler(m_oCursor, UtilDataHandler.CONSTANTS_TYPE_SONGS);
            
            try {
                // Throws when the column is missing; the catch keeps -1.
                indexAudioId = m_oCursor.getColumnIndexOrThrow("audio_id");
            } catch (IllegalArgumentException ex) {  // there is no "audio_id" column
            
            }
            
            if(m_oCursor.moveToFirst()){
                do {
                    String strData = oDataHandler.parseMusicData(indexAudioId);
                    
                    // Rows the parser returns null for are skipped, so list positions can differ
                    // from cursor positions.
                    if(strData != null) {
                        m_oMusicListData.add(strData);
                    }
                }while(m_oCursor.moveToNext());
            }
        }
        
        /**
         * Parses artist and album results. Artist-album rows use the album parser, with a parse
         * type that differs from the whole-library albums one.
         */
        void setExtraData(){
            // Stays zero for list types not listed below.
            int               nType = 0;
            String            strData = null;
            
            // UtilDataHandler 파싱 타입
            if(m_nListType == CONSTANTS_TYPE_ARTISTS) {
            	nType = UtilDataHandler.CONSTANTS_TYPE_ARTISTS;
            }else if(m_nListType == CONSTANTS_TYPE_ALBUMS) {
            	nType = UtilDataHandler.CONSTANTS_TYPE_ALBUMS;
            }else if(m_nListType == CONSTANTS_TYPE_ARTIST_ALBUMS) {
            	nType = UtilDataHandler.CONSTANTS_TYPE_ARTIST_ALBUMS;
            }
            
            UtilDataHandler   oDataHandler  = new UtilDataHandler(m_oCursor, nType);
            
            // An empty cursor adds no rows.
            if(m_oCursor.moveToFirst()){
                do {
                	if(m_nListType == CONSTANTS_TYPE_ARTISTS) {
                		strData = oDataHandler.parseArtistsData();
                    }else if(m_nListType == CONSTANTS_TYPE_ALBUMS) {
                    	strData = oDataHandler.parseAlbumsData();
                    }else if(m_nListType == CONSTANTS_TYPE_ARTIST_ALBUMS) {
                    	strData = oDataHandler.parseAlbumsData();
                    }
                    
                    // strData keeps its value between rows, so the null check only skips rows
                    // before the first parsed one.
                    if(strData != null) {
                        m_oMusicListData.add(strData);
                    }
                }while(m_oCursor.moveToNext());
            }
        }

        
        /**
         * Runs on the thread that created the handler. It shows a progress dialog, parses and
         * sorts on a new thread, then swaps the adapter on the UI thread.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, final Cursor cursor) {

        	// Requires m_oContext to be a BaseActivity. The dialog is stopped inside the UI runnable
        	// below, or at once when there is no cursor or parsing fails.
        	if(m_oContext != null)	((BaseActivity)m_oContext).startProgressDialog();

        	// Parsing and sorting run off the UI thread; every view change is posted back with
        	// runOnUiThread.
        	new Thread(new Runnable() {
				@Override
				public void run() {

					try {
						// A failed query ends the load with the dialog stopped and the old rows
						// still shown.
						if(cursor == null)	{
							if(m_oContext != null)	((BaseActivity)m_oContext).stopProgressDialog();
							return;
						}
						
	                    // A new list is filled here, so the adapter on screen keeps its own rows
	                    // until the new adapter below replaces it.
	                    m_oMusicListData = new ArrayList<String>();
	                    // Created on the first load and cleared on later ones.
	                    if(m_oSearchListData == null) {
	                    	m_oSearchListData = new ArrayList<String>();
	                    }else{
	                    	m_oSearchListData.clear();
	                    }
	                    
	                    // m_oCursor points at the raw result first; the sorted list types swap in
	                    // a rebuilt cursor below.
	                    m_oCursor = cursor;
	                    
	                    // These types carry song rows; all others carry artist or album rows.
	                    if(	m_nListType == CONSTANTS_TYPE_SONGS 		||
	                    	m_nListType == CONSTANTS_TYPE_ALBUM_DETAIL 	|| 
	                    	m_nListType == CONSTANTS_TYPE_PLAYLIST_ADD_SONGS) {
	                       // Fills m_oMusicListData from the song rows.
	                       setMusicData();
	                    }else{
	                        // Fills m_oMusicListData from the artist or album rows.
	                        setExtraData();
	                    }
	                    
	                    // After sorting, the cursor is rebuilt row for row from the sorted list,
	                    // so position n means the same song in both, as playAll needs. A row with
	                    // item[0] "NULL" gets item[1] as its _ID.
	                    if(m_nListType == CONSTANTS_TYPE_SONGS  || m_nListType == CONSTANTS_TYPE_PLAYLIST_ADD_SONGS) {
	                    	Collections.sort(m_oMusicListData, Util.musicComparator);
	                    	// m_oCursor 갱신
	                    	String[] mCols = new String[] {
	                    			MediaStore.Audio.Media._ID,
	                                MediaStore.Audio.Media.TITLE,
	                                MediaStore.Audio.Media.TITLE_KEY,
	                                MediaStore.Audio.Media.DATA,
	                                MediaStore.Audio.Media.ALBUM,
	                                MediaStore.Audio.Media.ALBUM_ID,
	                                MediaStore.Audio.Media.ARTIST,
	                                MediaStore.Audio.Media.ARTIST_ID,
	                                MediaStore.Audio.Media.DURATION
	                        };
	                        // Nine columns from ten parsed fields: item[0] or item[1] forms _ID,
	                        // and item[2] to item[9] fill the rest.
	                        MatrixCursor sortedCursor = new MatrixCursor(mCols);
	                        for(int i=0; i<m_oMusicListData.size(); i++) {
	                        	String strItems = m_oMusicListData.get(i);
	                            String[]  item  = Util.getDataFromString(strItems);
	                            sortedCursor.addRow(new Object[]{item[0].equals("NULL") ? item[1]:item[0], 
	                        			item[2], item[3], item[4], item[5], 
	                        			item[6], item[7], item[8], item[9]});
	                        }
	                        m_oCursor = sortedCursor;
	                        
	                        // The raw cursor is closed once copied; the in-memory one stays in
	                        // m_oCursor.
	                        cursor.close();
	                    }else if(m_nListType == CONSTANTS_TYPE_ALBUMS) {
	                    	// Album rows are sorted, then copied back into a five-column cursor in
	                    	// the same order.
	                    	Collections.sort(m_oMusicListData, Util.albumComparator);
	                    	// m_oCursor 갱신
	                    	String[] mCols = new String[] {
	                    			MediaStore.Audio.Albums._ID,
	                    			MediaStore.Audio.Albums.ARTIST,
	                    			MediaStore.Audio.Albums.ALBUM,
	                    			MediaStore.Audio.Albums.ALBUM_ART,
	                    			MediaStore.Audio.Albums.NUMBER_OF_SONGS
	                        };
	                        // Columns are filled from item[0] to item[4] of each sorted row.
	                        MatrixCursor sortedCursor = new MatrixCursor(mCols);
	                        for(int i=0; i<m_oMusicListData.size(); i++) {
	                        	String strItems = m_oMusicListData.get(i);
	                            String[]  item  = Util.getDataFromString(strItems);
	                            sortedCursor.addRow(new Object[]{item[0], 
	                        			item[1], item[2], item[3], item[4]});
	                        }
	                        m_oCursor = sortedCursor;
	                        
	                        // The raw cursor is closed once its sorted copy replaces it.
	                        cursor.close();
	                    }else if(m_nListType == CONSTANTS_TYPE_ARTISTS) {
	                    	// Artist rows are sorted, then copied into a four-column cursor from
	                    	// item[0] to item[3].
	                    	Collections.sort(m_oMusicListData, Util.artistComparator);
	                    	// m_oCursor 갱신
	                    	String[] mCols = new String[] {
	                    			MediaStore.Audio.Artists._ID,
	                    			MediaStore.Audio.Artists.ARTIST,
	                    			MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
	                    			MediaStore.Audio.Artists.NUMBER_OF_TRACKS
	                        };
	                        MatrixCursor sortedCursor = new MatrixCursor(mCols);
	                        for(int i=0; i<m_oMusicListData.size(); i++) {
	                        	String strItems = m_oMusicListData.get(i);
	                            String[]  item  = Util.getDataFromString(strItems);
	                            sortedCursor.addRow(new Object[]{item[0], 
	                        			item[1], item[2], item[3]});
	                        }
	                        m_oCursor = sortedCursor;
	                        
	                        // The raw cursor is closed once its sorted copy replaces it.
	                        cursor.close();
	                    }
	                    
	                    ((Activity)m_oContext).runOnUiThread(new Runnable() {
	                    	@Override
	                    	public void run() {

	                			try {
		                			// The listener gets the list before the adapter is built, so
		                			// changes it makes show up right away.
		                			if(callbackActivity != null){
		                				callbackActivity.onLoadingFinished(m_oMusicListData);
		                			}
		                    		
				                    // A fresh adapter over the new list; the old adapter still
				                    // holds the previous list until this point.
				                    m_oListAdapter = new MusicListAdapter(m_oMusicListData);
				                    setAdapter(m_oListAdapter);
				                    // In search mode taps and long presses read searchlist, so it holds the
				                    // rows shown until a keyword filters them.
				                    if(m_blIsSearchMode) {
				                    	// A copy, so later filtering leaves the full list
				                    	// untouched.
				                    	searchlist = new ArrayList<String>(m_oMusicListData);
				                    }
				                    // Album-detail totals are computed from the raw cursor and the
				                    // parsed durations.
				                    if(m_nListType == CONSTANTS_TYPE_ALBUM_DETAIL) {
				                    	setAlbumDetailTime();
				                    }
				                    
				                    // Each new row starts unchecked; the flags are sized to this
				                    // load.
				                    if(m_nListType == CONSTANTS_TYPE_PLAYLIST_ADD_SONGS) {
				                    	ChkStateList = new ArrayList<Boolean>();
				                    	// One false flag per row, in the same order as
				                    	// m_oMusicListData.
				                    	for(int i=0; i<m_oMusicListData.size(); i++)
				                    		ChkStateList.add(false);
				                    }
				                    
			                		((BaseActivity)m_oContext).stopProgressDialog();
	                    		} catch (Exception e) {
	                    			// A failure while installing the adapter is printed and the
	                    			// dialog stays up.
	                    			e.printStackTrace();
	                    		}
	                    	}
	                    });
	                }catch(Exception e) {
	            		e.printStackTrace();
	            		// Dialog.dismiss may be called from this thread. A screen closed meanwhile
	            		// (recycle) has no dialog left to stop.
	            		if(m_oContext != null)	((BaseActivity)m_oContext).stopProgressDialog();
	            	}
				}
        	}).start();
        }
    }
	
	// ===========================================================
	// Inner Class
	// ===========================================================
	class MusicListAdapter extends ArrayAdapter<String>{
				
		/**
		 * Weak references to every inflated row, so recycle() can reach them without keeping them
		 * alive.
		 */
		private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
		
		/**
		 * Holder for the row now being bound. It is reassigned on every getView call, so it is
		 * only valid inside that call.
		 */
		private ViewHolder               m_oHolder         = null;
		// ListView 전체 layout
    	private RelativeLayout 			 m_oListLayout 		= null;
    	// songsdata layout
        private LinearLayout             m_oSongsLayout     = null;
        // indexing layout
        private LinearLayout             m_oIndexLayout     = null;
        // indexing text
        private TextView                 m_tvIndexTxt       = null;
        // 가수, 노래 명 text
        private TextView                 m_tvArtists        = null;
        /**
         * First text line: the title for song rows and the album name for album rows.
         */
        private TextView                 m_tvTxt1           = null;
        /**
         * Second text line: item[7] for song rows and the artist for album rows.
         */
        private TextView                 m_tvTxt2           = null;
        // 러닝타임 text
        private TextView                 m_tvDuration       = null;
        // 곡 번호 text
        private TextView                 m_tvAlbumDetailNum = null;
        // album_art
        private ImageView             	 m_oThumb       	= null;

		/**
		 * Resource id 0 because getView inflates its own layout. ArrayAdapter keeps the given list
		 * as its backing store, so removals from it show after notifyDataSetChanged.
		 */
		public MusicListAdapter(List<String> objects) {
			super(m_oContext, 0, objects);
		}
		
		/**
		 * Hands every row view still alive to Util.recursiveRecycle; references already cleared
		 * pass null.
		 */
		public void recycle() {
			for (WeakReference<View> ref : mRecycleList) {
				Util.recursiveRecycle(ref.get());
			}
		}
		

		/**
		 * Binds one row. Its look depends on m_nListType: songs, album tracks, artists or albums.
		 * Every bind re-attaches the touch, click and long-press listeners.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates when there is no view to reuse or when the recycled view is the placeholder
			// m_oNullView.
			if(convertView == null || convertView.equals(m_oNullView)) {
				// 레이아웃 붙이기
				convertView = LayoutInflater.from(m_oContext).inflate(R.layout.item_list_song, null);
				
				// Each sub-view is looked up once per inflated row and then kept in its holder.
				m_oListLayout 	= (RelativeLayout)convertView.findViewById(R.id.item_list_song_layout);
				m_oSongsLayout = (LinearLayout)convertView.findViewById(R.id.item_list_song_songsdata_layout);
				m_oIndexLayout = (LinearLayout)convertView.findViewById(R.id.item_list_song_indexing_layout);
				m_tvIndexTxt   = (TextView)convertView.findViewById(R.id.item_list_song_indexing_layout_text_1);
				m_tvTxt1   	   = (TextView)convertView.findViewById(R.id.item_list_song_text_1);
				m_tvTxt2   	   = (TextView)convertView.findViewById(R.id.item_list_song_text_2);
				m_tvDuration   = (TextView)convertView.findViewById(R.id.item_list_song_text_3);
				m_tvArtists    = (TextView)convertView.findViewById(R.id.item_list_song_text_4);
				m_oThumb     = (ImageView)convertView.findViewById(R.id.item_list_song_thumb);
				m_tvAlbumDetailNum = (TextView)convertView.findViewById(R.id.item_list_song_text_num);
				
				//------------------------------
				// 가변 UI 정리 (뷰홀더 모드, 멤버변수에서 처리)
				m_oHolder = new ViewHolder();
				
				m_oHolder.oListlayout     = m_oListLayout;
				m_oHolder.oSongsLayout    = m_oSongsLayout;
				m_oHolder.imgThumb    = m_oThumb;
				m_oHolder.txt1        = m_tvTxt1;
				m_oHolder.txt2        = m_tvTxt2;
				m_oHolder.txt3    	  = m_tvDuration;
				m_oHolder.txt4        = m_tvArtists;
				m_oHolder.txtNum      = m_tvAlbumDetailNum;
				m_oHolder.indexCell   = m_oIndexLayout;
				m_oHolder.indexTxt    = m_tvIndexTxt;
				
				// The holder is the view's untagged tag; the touch listener reads it back.
				convertView.setTag(m_oHolder);  // Recycle 식으로 동작 가능하도록 View Holder 연결
				// Only new views are tracked, so each inflated row appears once.
				mRecycleList.add(new WeakReference<View>(convertView));
			}else{
				// Reused view: the holder set when it was inflated is taken back.
				m_oHolder = (ViewHolder)convertView.getTag();
			}
			
			// Tags the thumbnail with its position under R.id.imageId.
			m_oHolder.imgThumb.setTag(R.id.imageId, position);
			
			// Song rows use item[2] as the title, item[4] as the path, item[6] as the thumbnail
			// key, item[7] as the second line and item[9] as the duration.
			String strItems = getItem(position);
            String[]  item  = Util.getDataFromString(strItems);
            
            // 0,1,2.... list item 배경색
            if(position % 2 == 0) {
            	m_oHolder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_odd);
            }else{
                m_oHolder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_even);
            }
            
            
            // Indexing title
            if((m_nListType == CONSTANTS_TYPE_SONGS 	|| 
            	m_nListType == CONSTANTS_TYPE_ALBUMS 	|| 
            	m_nListType == CONSTANTS_TYPE_ARTISTS	||
            	m_nListType == CONSTANTS_TYPE_PLAYLIST_ADD_SONGS)
                &&(m_oContext != null)){
            	
            	// When the indexer is off, the header keeps whatever visibility the reused view
            	// had.
            	boolean isIndexerOn = false;
                String  currentTitle = "";
                String[] prevItem = null;
                String  prevTitle = "";
                // Row 0 has no previous row; its previous title stays empty.
                if(position > 0){
                	strItems  = getItem(position-1);
                    prevItem  = Util.getDataFromString(strItems);
                }
                
                if(m_nListType == CONSTANTS_TYPE_SONGS) {
	                // For song lists the indexer is read only when the host is MusicSongActivity;
	                // any other host leaves it off.
	                if(m_oContext.getClass().getName().equals("kr.valnofen.tomplayerfull.music.MusicSongActivity")) {
	                	isIndexerOn  = ((MusicSongActivity) m_oContext).isIndexerOn();
		                currentTitle = item[2];
		                if (position > 0) {
		                    prevTitle = prevItem[2];
		                }
	                }
                }else if(m_nListType == CONSTANTS_TYPE_ALBUMS) {
                	// Album and artist lists cast the context to their own activity, so they must
                	// be hosted by it.
                	isIndexerOn  = ((MusicAlbumsActivity) m_oContext).isIndexerOn();
	                currentTitle = item[2];
	                if (position > 0) {
	                    prevTitle = prevItem[2];
	                }
                }else if(m_nListType == CONSTANTS_TYPE_ARTISTS) {
                	isIndexerOn  = ((MusicArtistsActivity) m_oContext).isIndexerOn();
	                currentTitle = item[1];
	                if (position > 0) {
	                    prevTitle = prevItem[1];
	                }
                }
                // A separate if, but it cannot clash with the chain above because m_nListType has
                // one value.
                if(m_nListType == CONSTANTS_TYPE_PLAYLIST_ADD_SONGS) {
                	isIndexerOn  = ((AddsongsPlaylistActivity) m_oContext).isIndexerOn();
	                currentTitle = item[2];
	                if (position > 0) {
	                    prevTitle = prevItem[2];
	                }
                }

                // Compares the first letters of this row and the previous one, using the Hangul
                // initial consonant for Hangul and upper case otherwise. "apple", "Avocado",
                // "Banana" show header A on row 0, none on row 1 and B on row 2.
                if (isIndexerOn) {
	                // An empty title throws StringIndexOutOfBoundsException here.
	                currentTitle   = currentTitle.substring(0, 1);
	                if (Util.checkHan(currentTitle)) {
	                    currentTitle = Util.getChosung(currentTitle);
	                } else {
	                    currentTitle = currentTitle.toUpperCase();
	                }
	                // Row 0 always differs from "", so the first row always gets a header.
	                if (position == 0) {
	                    prevTitle    = "";
                    } else {
	                    prevTitle    = prevTitle.substring(0, 1);
	                    if (Util.checkHan(prevTitle)) {
	                        prevTitle = Util.getChosung(prevTitle);
	                    } else {
	                        prevTitle = prevTitle.toUpperCase();
	                    }
	                }
	                // The header appears only where the first letter changes from the previous
	                // row.
	                if (!currentTitle.equals(prevTitle)) {
	                    m_oHolder.indexCell.setVisibility(View.VISIBLE);
	                    m_oHolder.indexTxt.setText(currentTitle);
	                } else {
	                    m_oHolder.indexCell.setVisibility(View.GONE);
	                }
                }
            }
			
            // Song-like rows: songs and picker rows show a thumbnail, album-detail rows show a
            // track number.
            if(m_nListType  == CONSTANTS_TYPE_SONGS || 
               m_nListType  == CONSTANTS_TYPE_ALBUM_DETAIL ||
               m_nListType  == CONSTANTS_TYPE_PLAYLIST_ADD_SONGS) {
            	if(m_nListType == CONSTANTS_TYPE_SONGS || m_nListType == CONSTANTS_TYPE_PLAYLIST_ADD_SONGS) {
	            	m_oHolder.imgThumb.setVisibility(View.VISIBLE);
	            	m_oHolder.txtNum.setVisibility(View.GONE);
	            	
	            	// The default image is set first so a reused view never shows the previous
	            	// row's artwork while loading.
	            	m_oHolder.imgThumb.setImageResource(R.drawable.default_114x114);
	            	m_oImageLoader.setImageDrawableAsync(m_oContext, 
	            			m_oHolder.imgThumb,
	            			item[6]);
	            	
	
	            	// In picker mode a checked row keeps the action background, replacing the
	            	// alternating one set above.
	            	if(m_nListType == CONSTANTS_TYPE_PLAYLIST_ADD_SONGS) {
	            		if(ChkStateList.get(position) == true) {
	            			m_oHolder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_action);
	                    }else if(position % 2 == 0) {
	                    	m_oHolder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_odd);
	                    }else{
	                        m_oHolder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_even);
	                    }
	            	}
            	}else{
	            	// Numbers come from the position, not the TRACK column: row 0 shows "1. ".
	            	String strNum = String.format("%d. ", position+1);
	            	m_oHolder.imgThumb.setVisibility(View.GONE);
	            	m_oHolder.txtNum.setVisibility(View.VISIBLE);
	            	m_oHolder.txtNum.setText(strNum);
            	}
            	
            	// Title, the item[7] field and formatted duration, all read from the parsed row.
            	m_oHolder.txt1.setText(item[2]);
            	m_oHolder.txt2.setText(item[7]);
            	m_oHolder.txt3.setText(Util.getTimeString(item[9]));
            }else if(m_nListType == CONSTANTS_TYPE_ARTISTS){
                
                // Artist rows hide the thumbnail and song block and show the name in txt4.
                m_oHolder.imgThumb.setVisibility(View.GONE);
                m_oHolder.oSongsLayout.setVisibility(View.GONE);
                m_oHolder.txt4.setVisibility(View.VISIBLE);
                
                // item[2] is the album count; a non-numeric value throws NumberFormatException.
                int nAlbums = Integer.parseInt(item[2]);
                String strAlbums;
                // Counts below two use "альбом", others "альбомов": 5 gives "альбомов 5".
                if(nAlbums < 2) {
                	strAlbums = String.format("альбом %d", nAlbums);
                }else{
                	strAlbums = String.format("альбомов %d", nAlbums);
                }
                m_oHolder.txt4.setText(item[1]);
                m_oHolder.txt3.setText(strAlbums);
            }else if(m_nListType == CONSTANTS_TYPE_ALBUMS || m_nListType == CONSTANTS_TYPE_ARTIST_ALBUMS){
            	// The default image shows until the thumbnail keyed by item[0] arrives.
            	m_oHolder.imgThumb.setImageResource(R.drawable.default_114x114);
                
            	m_oImageLoader.setImageDrawableAsync(m_oContext, 
            			m_oHolder.imgThumb,
            			item[0]);
                m_oHolder.txt1.setText(item[2]);
                // Artist-album lists show the stored artist on every row; otherwise the row's own
                // item[1].
                if(m_strCurrentArtist != null) {
                	m_oHolder.txt2.setText(m_strCurrentArtist);
                }else{
                	m_oHolder.txt2.setText(item[1]);
                }
                // item[5] is the track count shown; below two it uses "трек", otherwise "треков".
                int nSongs = Integer.parseInt(item[5]);
                String strSongs;
                if(nSongs < 2) {
                	strSongs = String.format("трек %d", nSongs);
                }else{
                	strSongs = String.format("треков %d", nSongs);
                }
                m_oHolder.txt3.setText(strSongs);
            }
            
            // 태그 붙이기
            m_oHolder.oListlayout.setTag(position);
            
            // The position tag under R.id.imageId is what the click and long-click listeners read.
            convertView.setTag(R.id.imageId, position);
            
            // Picker rows get no long-press listener, so m_nCurrentPosition does not change there.
            if(m_nListType != CONSTANTS_TYPE_PLAYLIST_ADD_SONGS) {
            	convertView.setOnLongClickListener(poLongClickListener);
            }
            // Each bind attaches the same listener instances, replacing those left by the view's
            // previous row.
            convertView.setOnTouchListener(poItemOnTouchListener);
            convertView.setOnClickListener(poOnClickListener);

			return convertView;
		}
		
	}
	
	/**
	 * Handles a row tap by list type: artists open that artist's albums, albums open their track
	 * list, picker rows toggle their flag, and songs start playback and open the player.
	 */
	final View.OnClickListener poOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
        	// A tap that ends a fling is swallowed once, and the flag is cleared.
        	if((m_oContext != null) && ((BaseActivity)m_oContext).getOnFling() == true) {
        		((BaseActivity)m_oContext).setOnFling(false);
            }else{
            	// Position set on the row view in getView.
            	int nPosition = (Integer)v.getTag(R.id.imageId);
            	if(m_nListType == CONSTANTS_TYPE_ARTISTS) {
            		// Read from the full list, even when a search filter is active.
            		final String strItems = m_oMusicListData.get(nPosition);
            		final String[] item = Util.getDataFromString(strItems);
            		Bundle oParam = new Bundle();
            		// MusicAlbumsActivity is opened in artist-albums mode with the artist's name
            		// (item[1]) and id (item[0]).
            		oParam.putString("TYPE", "ARTIST_ALBUMS");
            		oParam.putString("ARTIST_NAME", item[1]);
	        		oParam.putString("ARTIST_ID", item[0]);
	        		UtilIntentHandler.nextResultActivity(m_oContext, 
            				MusicAlbumsActivity.class,
            				oParam);
            	}else if(m_nListType == CONSTANTS_TYPE_ALBUMS || m_nListType == CONSTANTS_TYPE_ARTIST_ALBUMS) {
            		final String strItems = m_oMusicListData.get(nPosition);
            		final String[] item = Util.getDataFromString(strItems);
            		
            		Bundle oParam = new Bundle();
	        		oParam.putString("TYPE", "ALBUMS_DETAIL");
	        		// Inside an artist's albums the stored artist is sent with IS_ARTISTALBUM
	        		// true; otherwise the row's own artist with false.
	        		if(m_strCurrentArtist != null) {
	        			oParam.putString("ARTIST_NAME", m_strCurrentArtist);
	        			oParam.putBoolean("IS_ARTISTALBUM", true);
	        		}else{
	        			oParam.putString("ARTIST_NAME", item[1]);
	        			oParam.putBoolean("IS_ARTISTALBUM", false);
	        		}
	        		oParam.putString("ALBUM_NAME", item[2]);
	        		oParam.putString("ALBUM_ID", item[0]);
            		UtilIntentHandler.nextResultActivity(m_oContext, 
            				MusicAlbumsActivity.class,
            				oParam);
            	}else if(m_nListType == CONSTANTS_TYPE_PLAYLIST_ADD_SONGS) {
            		// Only the flag changes here; the touch listener already drew the new
            		// background on ACTION_UP, and the next bind draws it from the flag.
            		if(ChkStateList.get(nPosition) == true) {
            			ChkStateList.set(nPosition, false);
                    }else{
                    	ChkStateList.set(nPosition, true);
                    }
	        	}else{
	        		// In search mode the position refers to searchlist, as playAll expects.
	        		playAll(nPosition);
	        		
	        		// Brings the player screen forward after the queue is set.
	        		UtilIntentHandler.nextReorderActivity(m_oContext, 
	            			AudioPlayerActivity.class,
	            			null);
	        	}
            }
        }
    };
	
	/**
	 * Ontouch
	 */
	final View.OnTouchListener poItemOnTouchListener = new View.OnTouchListener(){
        @Override
        public boolean onTouch(View v,MotionEvent event){
        	int action = event.getAction();;
        	// The holder was stored as the row view's plain tag in getView.
        	ViewHolder holder = (ViewHolder)v.getTag();
        	// Position from the layout tag, used to pick the alternating background.
        	int position = (Integer)holder.oListlayout.getTag();

        	switch(action){
        	case MotionEvent.ACTION_DOWN:
        		// Read through isClicking() while the finger is down.
        		m_blIsClicking = true;
        		holder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_action);
	            break;

	        case MotionEvent.ACTION_UP:
	        	m_blIsClicking = false;
	        	// Outside picker mode, release restores the alternating background.
	        	if(m_nListType != CONSTANTS_TYPE_PLAYLIST_ADD_SONGS) {
	        		if(position % 2 == 0) {
		            	holder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_odd);
		            }else{
		                holder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_even);
		            }
	        	}else{
	        		// Release comes before onClick toggles the flag, so it draws the state after
	        		// the toggle: a checked row turns plain and an unchecked row turns
	        		// highlighted.
	        		if(ChkStateList.get(position) == true) {
	        			if(position % 2 == 0) {
			            	holder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_odd);
			            }else{
			                holder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_even);
			            }
                    }else{
                    	holder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_action);
                    }
	        	}
	            break;

	        case MotionEvent.ACTION_CANCEL:
	        	// Cancel restores the alternating background whatever the check state.
	        	m_blIsClicking = false;
	        	if(position % 2 == 0) {
	            	holder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_odd);
	            }else{
	                holder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_even);
	            }
	            break;
        	}
            
            // Returning false leaves the event to the view's click and long-click handling.
            return false;
        }
    };
    /**
     * OnLongClick
     */
    final View.OnLongClickListener poLongClickListener = new View.OnLongClickListener(){
        @Override
        public boolean onLongClick(View v){
        	// The position comes from the R.id.imageId tag set in getView.
        	m_nCurrentPosition = (Integer)v.getTag(R.id.imageId);
            // Not consuming the event lets other long-press handling, such as a context menu,
            // still run.
            return false;
        }
    };
    
 // ===========================================================
 // Holder
 // ===========================================================
    class ViewHolder{
        // 전체 item
        RelativeLayout oListlayout;
        // 노래데이터
        LinearLayout oSongsLayout;
        // 기호(A/B/C.)
        LinearLayout indexCell;
        // 인덱싱 데이터
        TextView indexTxt;
        // 기타 데이터 1
        TextView txt1;
        // 기타 데이터 2
        TextView txt2;
        // 대표 썸네일
        ImageView imgThumb;
        // 러닝타임
        TextView txt3;
        // 가수 텍
        TextView txt4;
        // 앨범 디테일 텍
        TextView txtNum;
    }
    
    /**
     * True from a press until its release or cancel.
     */
    public boolean isClicking() {
    	return this.m_blIsClicking;
    }
    
    
    /**
     * Releases what the view holds when its screen is done; the nulled fields leave it unable to
     * load or act on rows again.
     */
    public void recycle() {
    	// Row views are recycled first, while the adapter is still reachable.
    	if(m_oListAdapter != null)
    		m_oListAdapter.recycle();
    	// A query finishing later sees a null context and skips the dialog calls that check for
    	// it.
    	m_oContext = null;
    	// Closes the current cursor, raw or rebuilt.
    	if(m_oCursor != null)
    		m_oCursor.close();
    	m_oCursor = null;
    	m_oQueryHandler = null;
    	m_oMusicListData = null;
    	m_oListAdapter = null;
    	m_oImageLoader = null;
    	m_oAudioPlayHandler = null;
    	m_strCurrentArtist = null;
    	ChkStateList = null;
    	// Nulled so a query ending after this cannot call back into the screen.
    	callbackActivity = null;
    }
    
}
