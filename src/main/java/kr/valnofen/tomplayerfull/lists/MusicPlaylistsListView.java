/*
 * A scrolling list that shows one of several music lists: the playlists, the player's current
 * queue, the 25 most recently added songs, the 25 most played songs, the songs in one playlist, or
 * that playlist in drag-to-reorder mode. Each request method first sets m_nListType and then
 * starts a query. Results arrive either through QueryHandler, or directly in requestHotPlayList
 * and onQueryComplete(NowPlayingCursor). Each path turns the cursor rows into delimited strings in
 * m_oMusicListData, builds a new adapter and installs it; the adapter reads m_nListType to choose
 * each row's layout. A long press stores the row index in m_nCurrentPosition, and the later play,
 * delete, remove, share and getSelectedData calls all use that index into m_oMusicListData.
 */
package kr.valnofen.tomplayerfull.lists;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.AbstractCursor;
import android.database.Cursor;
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
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.framework.BaseActivity;
import kr.valnofen.tomplayerfull.music.MusicPlaylistsActivity;
import kr.valnofen.tomplayerfull.player.AudioPlayHandler;
import kr.valnofen.tomplayerfull.player.AudioPlayerActivity;
import kr.valnofen.tomplayerfull.provider.PlayListDbHelper;
import kr.valnofen.tomplayerfull.util.AsyncImageLoaderFromFile;
import kr.valnofen.tomplayerfull.util.TouchInterceptor;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.UtilDataHandler;
import kr.valnofen.tomplayerfull.util.UtilIntentHandler;

/**
 * Extends TouchInterceptor, so in reorder mode the same view also handles row dragging through the
 * drop and remove listeners installed after loading.
 */
public class MusicPlaylistsListView extends TouchInterceptor {
	@SuppressWarnings("unused")
	private static final String CLASS_TAG = "MusicPlaylistsListView";
	
	/**
	 * Index of the synthetic "hot" row, which QueryHandler always inserts first in the playlists
	 * list. The click handler and playPlaylist compare row positions against this value.
	 */
	public static final int CONSTANTS_DEFAULT_ITEM_HOT = 0;
	/**
	 * Index of the synthetic "recently added" row, which comes second, so real playlists start at
	 * position 2.
	 */
	public static final int CONSTANTS_DEFAULT_ITEM_ADDED = 1;
	
	/**
	 * List modes. The current mode chooses the query, the UtilDataHandler parser, the row layout
	 * in getView and the click behaviour.
	 */
	private static final int CONSTANTS_TYPE_PLAYLISTS = 0;
	private static final int CONSTANTS_TYPE_NOW_PLAYLISTS = 1;
	private static final int CONSTANTS_TYPE_ADDED_PLAYLISTS = 2;
	private static final int CONSTANTS_TYPE_HOT_PLAYLISTS = 3;
	private static final int CONSTANTS_TYPE_PLAYLISTS_DETAIL = 4;
	private static final int CONSTANTS_TYPE_REORDER = 5;
	
	// =========================================================================
	// Member Variables
	// =========================================================================
	private Context m_oContext = null;
	// List DB에 접근할때 쓰는 Cursor
	private Cursor m_oCursor = null;
	/**
	 * Cursor behind the now-playing list. It is kept so it can be closed when a new one replaces
	 * it.
	 */
	private NowPlayingCursor m_oNowCursor = null;
	private QueryHandler m_oQueryHandler = null;
	// List DB에 접근할때 쓰는 Cursor를 이용하여만든 데이터
	private ArrayList<String> m_oMusicListData = null;
	/**
	 * Per-row counts shown in playlists mode, indexed by list position including the two synthetic
	 * rows. Callers supply them through setDetailCounts, and deletePlaylist shifts them to keep
	 * them aligned with the rows.
	 */
	private Integer[] m_nDetailCounts = null;
	
	// 리스트를 구성할 Adapter
	private MusicPlaylistsListAdapter m_oListAdapter = null;
	/**
	 * Shared player singleton. It is used for the queue contents, playback state, queue edits and
	 * starting playback.
	 */
	private AudioPlayHandler m_oAudioPlayHandler = AudioPlayHandler.getInstance();
	private OnResponseListener callbackActivity;
	
	private int m_nListType = CONSTANTS_TYPE_PLAYLISTS;
	/**
	 * The value -2 means no scroll position has been saved; setSelectCurrentListPosition then
	 * jumps to the playing track. Any other value is the first visible row saved by
	 * requestNowPlayLists.
	 */
	private int m_nCurListPosition = -2;
	/**
	 * Row index of the last long-pressed item. Every action method indexes m_oMusicListData with
	 * it, so a long press has to come first.
	 */
	private int m_nCurrentPosition = 0;
	
	/**
	 * True between ACTION_DOWN and the matching UP or CANCEL on a row, outside reorder mode.
	 */
	private boolean m_blIsClicking = false;
	
	//-----------------------------
	// Sub Class
	//-----------------------------
	class ViewHolder {
		TextView txt1;
		TextView txtSong;
		TextView txtArtist;
		TextView txtDuration;
		TextView txtCount;
		ImageView imgfolder;
		ImageView imgThumb;
		ImageView oMoveIcon;
		RelativeLayout oListlayout;
		LinearLayout oPlaylistTitlelayout;
		LinearLayout oDurationLayout;
		LinearLayout oCountLayout;
		TextView tvNumber;
	}
	
	/**
	 * Receives the newly built list of row strings after a query-based load finishes.
	 */
	public interface OnResponseListener {
		public void onLoadingFinished(ArrayList<?> tracklist);
	}
	
	// =========================================================================
	// Constructors
	// =========================================================================
	public MusicPlaylistsListView(Context context) {
		super(context);
		Util.dLog(CLASS_TAG, ">>> [MusicFolderListView] <<<");
		m_nListType = CONSTANTS_TYPE_PLAYLISTS;
		// AsyncQueryHandler runs queries on a worker thread and calls onQueryComplete on the
		// thread that created it, here the thread building this view.
		m_oQueryHandler = new QueryHandler(context.getContentResolver()); 
		// Creates the thumbnail loader shared by every row (the field is declared at the end of
		// the class). Its default image is shown until a file image loads.
		m_oImageLoader = new AsyncImageLoaderFromFile();
		m_oImageLoader.setDefaultImage(context, R.drawable.default_114x114);
		m_oContext = context;
		setVerticalFadingEdgeEnabled(false);
		setFastScrollEnabled(true);
	}

	public void setCallbackListner(OnResponseListener res) {
		callbackActivity = res;
	}
	
	public void setDetailCounts(Integer[] counts) {
		m_nDetailCounts = counts;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Util.dLog(CLASS_TAG, ">>> [onFinishInflate] <<<");
	}
	
	/**
	 * Redraws the rows and then reapplies the saved or now-playing selection.
	 */
	public void notifyDataSetChanged() {
		if (m_oListAdapter != null) {
			m_oListAdapter.notifyDataSetChanged();
			setSelectCurrentListPosition();
		}
	}
	
	public int getCurrentPosition() {
		return m_nCurrentPosition;
	}

	/**
	 * The mode is set before the query starts because QueryHandler reads m_nListType only when the
	 * result arrives.
	 */
	public void requestPlayList() {
		m_nListType = CONSTANTS_TYPE_PLAYLISTS;
		getPlaylistCursor(m_oQueryHandler, null);
	}
	
	/**
	 * Loads the members of one playlist, given as a numeric playlist id string, ordered by play
	 * order.
	 */
	public void requestPlayListDetail(String strPlaylistId) {
		m_nListType = CONSTANTS_TYPE_PLAYLISTS_DETAIL;
		getPlayListDetailCursor(m_oQueryHandler, strPlaylistId);
	}
	
	/**
	 * Runs the same member query as the detail mode. On completion, QueryHandler also attaches the
	 * drag listeners.
	 */
	public void requestPlayListDetailToReorder(String strPlaylistId) {
		m_nListType = CONSTANTS_TYPE_REORDER;
		getPlayListDetailCursor(m_oQueryHandler, strPlaylistId);
	}
	
	public void requestAddedPlayList() {
		m_nListType = CONSTANTS_TYPE_ADDED_PLAYLISTS;
		getAddedCursor(m_oQueryHandler);
	}

	/**
	 * Builds the queue list on the calling thread. When a list is already shown, its first visible
	 * row is saved so the refresh keeps the scroll position. On the first load the value stays -2,
	 * so the list jumps to the playing track instead.
	 */
	public void requestNowPlayLists() {
		final String[] mCols = new String[] {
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
		m_nListType = CONSTANTS_TYPE_NOW_PLAYLISTS;
		if (m_oListAdapter != null)
			m_nCurListPosition = getFirstVisiblePosition();
		onQueryComplete(new NowPlayingCursor(mCols));
	}
	
	/**
	 * Loads the most played songs synchronously from the app's own provider, using the same column
	 * layout as the hot branch of playPlaylist.
	 */
	public void requestHotPlayList() {
		m_nListType = CONSTANTS_TYPE_HOT_PLAYLISTS;
		final String[] mCols = new String[] {
				"MUSIC_KEY",
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.TITLE_KEY,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ARTIST_ID,
				MediaStore.Audio.Media.DURATION,
				"MUSIC_TIME",
				"MUSIC_COUNT"
			};
		// The sort string carries "LIMIT 25", so only the 25 rows with the highest MUSIC_COUNT
		// come back. If the query returns null, the old list, adapter and callback are left
		// untouched.
		final Cursor c = m_oContext.getContentResolver().query(
				PlayListDbHelper.CONTENT_URI,
				mCols,
				null,
				null,
				"MUSIC_COUNT DESC LIMIT 25");
		if (c != null) {
			if (m_oMusicListData == null)
				m_oMusicListData = new ArrayList<String>();
			else
				m_oMusicListData.clear();
			
			// The cursor stays open after parsing because playAll later hands m_oCursor to the
			// player when a row is clicked.
			if (m_oCursor != null) m_oCursor.close();
			m_oCursor = c;
			UtilDataHandler oDataHandler = new UtilDataHandler(m_oCursor, UtilDataHandler.CONSTANTS_TYPE_HOT_PLAYLISTS);
			if (c.moveToFirst()) {
				do {
					final String strData = oDataHandler.parseMusicData();
					// Rows the parser rejects with null are left out of the list.
					if (strData != null) {
						m_oMusicListData.add(strData);
					}
				} while (c.moveToNext());
			}
			// Then show the list.

			m_oListAdapter = new MusicPlaylistsListAdapter(m_oMusicListData);
			setAdapter(m_oListAdapter);
			
			if (callbackActivity!= null)
				callbackActivity.onLoadingFinished(m_oMusicListData);
		}
	}
	
	/**
	 * Starts an async query for the members of playlist strId, excluding empty titles, in
	 * PLAY_ORDER order, and always returns null. The rows are delivered to QueryHandler. Nothing
	 * is queried when strId or async is null, and a non-numeric id throws from Long.valueOf.
	 */
	private Cursor getPlayListDetailCursor(AsyncQueryHandler async, String strId) {
		final String[] oColsPlaylist = new String [] {
				MediaStore.Audio.Playlists.Members._ID,
				MediaStore.Audio.Playlists.Members._ID,
				MediaStore.Audio.Playlists.Members.TITLE,
				MediaStore.Audio.Playlists.Members.TITLE_KEY,
				MediaStore.Audio.Playlists.Members.DATA,
				MediaStore.Audio.Playlists.Members.ALBUM,
				MediaStore.Audio.Playlists.Members.ALBUM_ID,
				MediaStore.Audio.Playlists.Members.ARTIST,
				MediaStore.Audio.Playlists.Members.ARTIST_ID,
				MediaStore.Audio.Playlists.Members.DURATION,
				MediaStore.Audio.Playlists.Members.AUDIO_ID,
				MediaStore.Audio.Playlists.Members.PLAY_ORDER
		};
		final StringBuilder where = new StringBuilder();
		where.append(MediaStore.Audio.Playlists.Members.TITLE + " != ''");
		Uri uri = null;
		if (strId != null) {
			uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
					Long.valueOf(strId));
			if (async != null) {
				async.startQuery(0, null, uri, oColsPlaylist,
						where.toString(), null,
						MediaStore.Audio.Playlists.Members.PLAY_ORDER);
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Starts an async query for the 25 newest songs by DATE_ADDED with a non-empty title, and
	 * always returns null.
	 */
	private Cursor getAddedCursor(AsyncQueryHandler async) {
		final String[] mCols = new String[] {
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
		final StringBuilder where = new StringBuilder();
		where.append(MediaStore.Audio.Media.TITLE + " != ''");
		String whereclause = where.toString();
		
		if (async != null) {
			async.startQuery(0, null,
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							mCols,
							whereclause,
							null,
							MediaStore.Audio.Media.DATE_ADDED + " DESC LIMIT 25");
		}
		
		return null;
	}
	
	/**
	 * Starts an async query for all playlists with a non-empty name, sorted by name. Each
	 * space-separated word of filterstring becomes its own LIKE clause joined by AND. For example,
	 * "rock live" gives NAME != '' AND NAME LIKE ? AND NAME LIKE ? with the arguments %rock% and
	 * %live%.
	 */
	private Cursor getPlaylistCursor(AsyncQueryHandler async, String filterstring) {
		String[] cols = new String[] {
				MediaStore.Audio.Playlists._ID,
				MediaStore.Audio.Playlists.NAME
		};
		
		StringBuilder where = new StringBuilder();
		where.append(MediaStore.Audio.Playlists.NAME + " != ''");
		String [] keywords = null;
		if (filterstring != null) {
			String [] searchWords = filterstring.split(" ");
			keywords = new String[searchWords.length];
			Collator col = Collator.getInstance();
			col.setStrength(Collator.PRIMARY);
			for (int i = 0; i < searchWords.length; i++) {
				keywords[i] = '%' + searchWords[i] + '%';
			}
			for (int i = 0; i < searchWords.length; i++) {
				where.append(" AND ");
				where.append(MediaStore.Audio.Playlists.NAME + " LIKE ?");
			}
		}
		String whereclause = where.toString();
		
		if (async != null) {
			async.startQuery(0, null, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
							cols, whereclause, keywords, MediaStore.Audio.Playlists.NAME);
		}
		return null;
	}
	
	/**
	 * Turns the queue cursor into row strings with makeNowPlayListData and installs a new adapter.
	 * The selection is reapplied even when cursor is null.
	 */
	public void onQueryComplete(NowPlayingCursor cursor) {
		if (cursor != null) {
			UtilDataHandler oDataHandler = new UtilDataHandler();
			if (m_oMusicListData == null)
				m_oMusicListData = new ArrayList<String>();
			else
				m_oMusicListData.clear();
			
			// The previous queue cursor is closed only if it is a different object, so passing the
			// current cursor again does not close what is about to be read.
			if (m_oNowCursor != null && m_oNowCursor != cursor) m_oNowCursor.close();
			m_oNowCursor = cursor;
			// Column indexes are resolved once before the loop. NowPlayingCursor reports the mCols
			// array as its column names, so each index is that column's position in the array.
			final int indexId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
			final int indexName = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
			final int indexNameKey = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE_KEY);
			final int indexData = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			final int indexAlbum = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
			final int indexAlbumId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
			final int indexArtist = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
			final int indexArtistId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID);
			final int indexDuration = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
			if (cursor.moveToFirst()) {
				do {
					final String strData = oDataHandler.makeNowPlayListData(
							cursor.getString(indexId),
							cursor.getString(indexName),
							cursor.getString(indexNameKey),
							cursor.getString(indexData),
							cursor.getString(indexAlbum),
							cursor.getString(indexAlbumId),
							cursor.getString(indexArtist),
							cursor.getString(indexArtistId),
							cursor.getString(indexDuration));
					m_oMusicListData.add(strData);
				} while (cursor.moveToNext());
			}
			// Then show the list.
			m_oListAdapter = new MusicPlaylistsListAdapter(m_oMusicListData);
			setAdapter(m_oListAdapter);
		}
		setSelectCurrentListPosition();
	}
	
	/**
	 * With no saved position (-2), selects the player's queue position, but only while playing.
	 * Exceptions from the player are logged. Otherwise it restores the saved first visible row.
	 */
	private void setSelectCurrentListPosition() {
		if (m_nCurListPosition == -2) {
			try {
				if (m_oAudioPlayHandler.isPlaying()) {
					setSelection(m_oAudioPlayHandler.getQueuePosition());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			setSelection(m_nCurListPosition);
		}
	}
	
	// =========================================================================
	// 클래스의 메소드
	// =========================================================================
	class QueryHandler extends AsyncQueryHandler {
		QueryHandler(ContentResolver res) {
			super(res);
		}
		
		@Override
		protected void onQueryComplete (int token, Object cookie, Cursor cursor) {
			if (cursor != null) {
				UtilDataHandler oDataHandler = null;
				if (m_oMusicListData == null)
					m_oMusicListData = new ArrayList<String>();
				else
					m_oMusicListData.clear();
				
				// The old cursor is closed before it is replaced. The new one stays open for
				// playAll.
				if (m_oCursor != null && m_oCursor != cursor) m_oCursor.close();
				m_oCursor = cursor;
				if (m_nListType == CONSTANTS_TYPE_PLAYLISTS) {
					oDataHandler = new UtilDataHandler(m_oCursor, UtilDataHandler.CONSTANTS_TYPE_PLAYLISTS);
					// The two synthetic rows with id "0" are added before the real playlists, so
					// their positions match CONSTANTS_DEFAULT_ITEM_HOT (0) and
					// CONSTANTS_DEFAULT_ITEM_ADDED (1).
					m_oMusicListData.add(oDataHandler.makePlayListData("0",
							getResources().getString(R.string.TITLE_PLAYLIST_HOT)));
					m_oMusicListData.add(oDataHandler.makePlayListData("0",
							getResources().getString(R.string.TITLE_PLAYLIST_ADDED)));
				} else if (	m_nListType == CONSTANTS_TYPE_ADDED_PLAYLISTS ) {
					oDataHandler = new UtilDataHandler(m_oCursor, UtilDataHandler.CONSTANTS_TYPE_SONGS);
				} else if (	m_nListType == CONSTANTS_TYPE_PLAYLISTS_DETAIL ||
										m_nListType == CONSTANTS_TYPE_REORDER) {
					oDataHandler = new UtilDataHandler(m_oCursor, UtilDataHandler.CONSTANTS_TYPE_SONGS);
				}
				
				String strData = null;
				if (m_oCursor.moveToFirst()) {
					do {
						if (m_nListType == CONSTANTS_TYPE_PLAYLISTS) {
							strData = oDataHandler.parsePlayListData();
						} else if ( m_nListType == CONSTANTS_TYPE_ADDED_PLAYLISTS ) { 
							strData = oDataHandler.parseMusicData();
						} else if (	m_nListType == CONSTANTS_TYPE_PLAYLISTS_DETAIL ||
												m_nListType == CONSTANTS_TYPE_REORDER) {
							// Member Index Case
							final int indexAudioId = m_oCursor.getColumnIndexOrThrow(
									 											MediaStore.Audio.Playlists.Members.AUDIO_ID);
							strData = oDataHandler.parseMusicData(indexAudioId);
						}
						if (strData != null) {
							m_oMusicListData.add(strData);
						}
					} while (m_oCursor.moveToNext());
				}

				// Then show the list.
				if (callbackActivity != null)
					callbackActivity.onLoadingFinished(m_oMusicListData);
				m_oListAdapter = new MusicPlaylistsListAdapter(m_oMusicListData);
				setAdapter(m_oListAdapter);
				if(m_nListType == CONSTANTS_TYPE_REORDER) {
					// Each reorder load starts a fresh record of drag moves, and drag handling is
					// enabled together with the drop and remove listeners.
					PairList = new ArrayList<pair>();
					
					requestDisallowInterceptTouchEvent(false);
					setDropListener(m_poDropListener);
					setRemoveListener(m_poRemoveListener);
				}
			}
		}
	}

	/**
	 * Read-only cursor that shows the player's queue in play order. It is backed by one MediaStore
	 * query for the queued ids, sorted by _ID. onMove maps a queue position to the query row by
	 * binary search over those sorted ids.
	 */
	private class NowPlayingCursor extends AbstractCursor {
		private String[] mCols = null;
		/**
		 * Queue track ids in play order; the same id can appear more than once.
		 */
		private long [] mNowPlaying = null;
		/**
		 * The _ID of each row of the backing query, in ascending order because the query sorts by
		 * _ID. Arrays.binarySearch needs that order.
		 */
		private long [] mCursorIdxs = null;
		private int mSize = 0;
		private int mCurPos = 0;
		private Cursor mCurrentPlaylistCursor = null;	// positioned in onMove
		public NowPlayingCursor(String[] cols) {
			mCols = cols;
			makeNowPlayingCursor();
		}

		/**
		 * Rebuilds everything from the current queue. For example, the queue [42,7,42] gives "_id
		 * IN (42,7,42)", which returns the rows 7 and 42, so mCursorIdxs is [7,42] while mSize is
		 * 3. Queue position 0 (id 42) then maps to query row 1.
		 */
		private void makeNowPlayingCursor() {
			if (mCurrentPlaylistCursor != null) mCurrentPlaylistCursor.close();
			mCurrentPlaylistCursor = null;
			try {
				mNowPlaying = m_oAudioPlayHandler.getQueue();
			} catch (Exception e) {
				e.printStackTrace();
				// When the queue cannot be read, it is treated as empty, so getCount returns 0.
				mNowPlaying = new long[0];
			}
			if (mNowPlaying != null) {
				mSize = mNowPlaying.length;
			} else
				return;

			// An empty queue leaves no backing cursor and a count of 0.
			if (mSize == 0)
				return;
			
			StringBuilder where = new StringBuilder();
			where.append(MediaStore.Audio.Media._ID + " IN (");
			for (int i = 0; i < mSize; i++) {
				where.append(mNowPlaying[i]);
				if (i < mSize - 1) {
					where.append(",");
				}
			}
			where.append(")");
			
			mCurrentPlaylistCursor = m_oAudioPlayHandler.query(m_oContext, 
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCols, where.toString(), null,
					MediaStore.Audio.Media._ID);
			// A failed query is shown as an empty list.
			if (mCurrentPlaylistCursor == null) {
				mSize = 0;
				return;
			}
			int size = mCurrentPlaylistCursor.getCount();
			mCursorIdxs = new long[size];
			mCurrentPlaylistCursor.moveToFirst();
			int colidx = mCurrentPlaylistCursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
			for (int i = 0; i < size; i++) {
				mCursorIdxs[i] = mCurrentPlaylistCursor.getLong(colidx);
				mCurrentPlaylistCursor.moveToNext();
			}
			mCurrentPlaylistCursor.moveToFirst();

			// -1 is the "before first" position; onMove sets the real position later.
			mCurPos = -1;

			// At this point we can verify the 'now playing' list we got
			// earlier to make sure that all the items in there still exist
			// in the database, and remove those that aren't. This way the
			// now playing list will be updated when changes are made to the
			// database through other activities.
			try {
				// Walks the queue from the end and asks the player to drop every id that the query
				// no longer returned, adding up the number of entries it reports removed.
				int removed = 0;
				for (int i = mNowPlaying.length - 1; i >= 0; i--) {
					long trackid = mNowPlaying[i];
					int crsridx = Arrays.binarySearch(mCursorIdxs, trackid);
					if (crsridx < 0) {
						removed += m_oAudioPlayHandler.removeTrack(trackid);
					}
				}
				// After any removal, the queue is read again so that positions and the count match
				// the player. If the queue is now empty, mCursorIdxs is cleared so onMove rejects
				// every move.
				if (removed > 0) {
					mNowPlaying = m_oAudioPlayHandler.getQueue();
					mSize = mNowPlaying.length;
					if (mSize == 0) {
						mCursorIdxs = null;
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				mNowPlaying = new long[0];
			}
		}

		@Override
		public int getCount() {
			// The count is the queue length, not the number of query rows, because one query row
			// can serve several queue entries.
			return mSize;
		}
		@Override
		public boolean onMove(int oldPosition, int newPosition) {
			// Fails when no queue is loaded or the position is past the end of the queue.
			// Otherwise the backing cursor is moved to the row holding that queue entry's id.
			if (oldPosition == newPosition) {
				return true;
			}
			if (mNowPlaying == null || mCursorIdxs == null
					|| newPosition >= mNowPlaying.length) {
				return false;
			}
			// Map the queue position to the matching row of the query cursor.
			long newid = mNowPlaying[newPosition];
			int crsridx = Arrays.binarySearch(mCursorIdxs, newid);
			mCurrentPlaylistCursor.moveToPosition(crsridx);
			mCurPos = newPosition;
			return true;
		}
		
		/**
		 * Removes the queue entry at index which through the player. The method returns false when
		 * the player reports that nothing was removed. On success it shifts the rest of
		 * mNowPlaying one place to the left, reduces mSize, and re-reads the current position.
		 */
		public boolean removeItem(int which) {
			try {
				if (m_oAudioPlayHandler.removeTracks(which, which, false) == 0) {
					return false; // delete failed
				}
				int i = which;
				mSize--;
				while (i < mSize) {
					mNowPlaying[i] = mNowPlaying[i + 1];
					i++;
				}
				onMove(-1, mCurPos);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		
		/**
		 * Moves a queue entry through the player, reloads the queue order from it, and repositions
		 * on the same queue index.
		 */
		public void moveItem(int from, int to) {
			try {
				m_oAudioPlayHandler.moveQueueItem(from, to);
				mNowPlaying = m_oAudioPlayHandler.getQueue();
				onMove(-1, mCurPos);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Logs the queue ids as "(a,b,c)".
		 */
		private void dump() {
			String where = "(";
			for (int i = 0; i < mSize; i++) {
				where += mNowPlaying[i];
				if (i < mSize - 1) {
					where += ",";
				}
			}
			where += ")";
			Util.dLog("NowPlayingCursor: ", where);
		}
		@Override
		public String getString(int column) {
			// A failing read marks the cursor as changed, which notifies its content observers,
			// and returns an empty string instead of throwing.
			try {
				return mCurrentPlaylistCursor.getString(column);
			} catch (Exception ex) {
				onChange(true);
			}
			return "";
		}
		@Override
		public short getShort(int column) {
			return mCurrentPlaylistCursor.getShort(column);
		}
		@Override
		public int getInt(int column) {
			// On a failing read, getInt returns 0 after signalling a change, in the same way
			// getString does.
			try {
				return mCurrentPlaylistCursor.getInt(column);
			} catch (Exception ex) {
				onChange(true);
			}
			return 0;
		}
		@Override
		public long getLong(int column) {
			try {
				return mCurrentPlaylistCursor.getLong(column);
			} catch (Exception ex) {
				onChange(true);
			}
			return 0;
		}
		@Override
		public float getFloat(int column) {
			return mCurrentPlaylistCursor.getFloat(column);
		}
		@Override
		public double getDouble(int column) {
			return mCurrentPlaylistCursor.getDouble(column);
		}
		@Override
		public boolean isNull(int column) {
			return mCurrentPlaylistCursor.isNull(column);
		}
		@Override
		public String[] getColumnNames() {
			// Returns the projection given to the constructor, which is also the projection of the
			// backing query, so column indexes line up.
			return mCols;
		}
		@Override
		public void deactivate() {
			if (mCurrentPlaylistCursor != null)
				mCurrentPlaylistCursor.deactivate();
		}
		@Override
		public boolean requery() {
			// A requery rebuilds the cursor from the player's current queue and prunes tracks that
			// no longer exist.
			makeNowPlayingCursor();
			return true;
		}
		@Override
		public void close() {
			// The backing query cursor is closed together with this cursor.
			super.close();
			if (mCurrentPlaylistCursor != null)
				mCurrentPlaylistCursor.close();
		}
	}
	
	// =========================================================================
	// Adapter
	// =========================================================================
	class MusicPlaylistsListAdapter extends ArrayAdapter<String>{
		private RelativeLayout m_oListLayout;
		private TextView m_tvNumber;
		private TextView m_tvTxt1;
		private ImageView m_oThumb;
		private ImageView m_oFolderIcon;
		private LinearLayout m_oListTitleLayout;
		private LinearLayout m_oDurationLayout;
		private TableLayout m_oCountLayout;
		private TextView m_tvSongTitle;
		private TextView m_tvArtist;
		private TextView m_tvDuration;
		private TextView m_tvCount;
		private ViewHolder m_oHolder;
		private ImageView m_oMoveIcon;

		public MusicPlaylistsListAdapter(List<String> objects) {
			super(m_oContext, 0, objects);
		}

		/**
		 * Reuses the holder of a recycled row, or inflates a new row and stores its holder as the
		 * tag. It then fills the fields according to m_nListType.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(m_oContext);
				convertView = inflater.inflate(R.layout.item_list_playlist, null);
				m_oListLayout = 
							(RelativeLayout) convertView.findViewById(R.id.item_list_playlist_layout);
				m_tvTxt1 = (TextView) convertView.findViewById(R.id.item_list_playlist_text);
				m_oThumb = (ImageView) convertView.findViewById(R.id.item_list_playlist_thumb);
				m_oFolderIcon = (ImageView) convertView.findViewById(R.id.item_list_playlist_icon);
				m_tvNumber = (TextView) convertView.findViewById(R.id.item_list_playlist_text_num);
				m_oListTitleLayout = (LinearLayout) convertView.findViewById(
												R.id.item_list_playlists_songsdata_layout);
				m_oDurationLayout = (LinearLayout) convertView.findViewById(
												R.id.item_list_playlists_time_layout);
				m_tvSongTitle = 
							(TextView) convertView.findViewById(R.id.item_list_playlists_title);
				m_tvArtist = 
							(TextView) convertView.findViewById(R.id.item_list_playlists_artists);
				m_tvDuration = 
							(TextView) convertView.findViewById(R.id.item_list_playlists_text_duration);
				m_oCountLayout = 
							(TableLayout) convertView.findViewById(R.id.item_list_playlists_count_txt_layout);
				m_tvCount = (TextView) convertView.findViewById(R.id.item_list_playlists_count);
				m_oMoveIcon = (ImageView) convertView.findViewById(R.id.item_list_playlist_move_icon);
				
				m_oHolder = new ViewHolder();
				
				m_oHolder.oListlayout = m_oListLayout;
				m_oHolder.imgfolder = m_oFolderIcon;
				m_oHolder.imgThumb = m_oThumb;
				m_oHolder.txt1 = m_tvTxt1;
				m_oHolder.tvNumber = m_tvNumber;
				m_oHolder.oPlaylistTitlelayout = m_oListTitleLayout;
				m_oHolder.oDurationLayout = m_oDurationLayout;
				m_oHolder.txtSong = m_tvSongTitle;
				m_oHolder.txtArtist = m_tvArtist;
				m_oHolder.txtDuration = m_tvDuration;
				m_oHolder.oCountLayout = m_oCountLayout;
				m_oHolder.txtCount = m_tvCount;
				m_oHolder.oMoveIcon = m_oMoveIcon;
				convertView.setTag(m_oHolder);
			} else {
				m_oHolder = (ViewHolder) convertView.getTag();
			}

			String strItems = getItem(position);
			// Splits the row string into fields. Playlist and queue rows show item[1]. Song rows
			// show item[2] as the title, item[7] as the artist and item[9] as the duration, and
			// pass item[6] to the thumbnail loader.
			String[] item = Util.getDataFromString(strItems);
				
			// ------------------------
			// 기본세팅 >>>
			// ------------------------
			if (position % 2 == 0) {
				// 0, 2, 4, 6, 8
				m_oHolder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_odd);
			} else {
				// Backgrounds alternate by position, so rows 0, 2, 4… get the "odd" drawable and
				// rows 1, 3, 5… get the "even" one.
				m_oHolder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_even);
			}
			// ------------------------
			// 기본세팅 <<<
			// ------------------------
			if (m_nListType == CONSTANTS_TYPE_PLAYLISTS) {
				m_oHolder.oPlaylistTitlelayout.setVisibility(View.GONE);
				m_oHolder.oDurationLayout.setVisibility(View.GONE);
				m_oHolder.imgfolder.setVisibility(View.VISIBLE);
				m_oHolder.tvNumber.setVisibility(View.GONE);
				m_oHolder.txt1.setVisibility(View.VISIBLE);
				m_oHolder.txt1.setText(Util.normalizeWord(item[1]));
				m_oHolder.oCountLayout.setVisibility(View.VISIBLE);
				if (m_nDetailCounts != null) {
					try {
						// A counts array shorter than the list is caught here and that row's count
						// text is left as it was.
						m_oHolder.txtCount.setText(String.valueOf(m_nDetailCounts[position]));
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				}
			} else if (m_nListType == CONSTANTS_TYPE_NOW_PLAYLISTS) {
				// Now Playing List
				m_oHolder.oPlaylistTitlelayout.setVisibility(View.GONE);
				m_oHolder.oDurationLayout.setVisibility(View.GONE);
				m_oHolder.imgfolder.setVisibility(View.GONE);
				m_oHolder.tvNumber.setVisibility(View.VISIBLE);
				m_oHolder.txt1.setVisibility(View.VISIBLE);
				m_oHolder.txt1.setText(Util.normalizeWord(item[1]));
				
				
				// The row at the player's queue position shows the play icon without text. Other
				// rows show a 1-based number, so position 4 shows "5.".
				if (m_oAudioPlayHandler.getQueuePosition()== position) {
					m_oHolder.tvNumber.setBackgroundResource(R.drawable.icon_play_);
					m_oHolder.tvNumber.setText("");
				} else {
					String strNumber = String.format("%d.", position + 1);
					m_oHolder.tvNumber.setText(strNumber);
					m_oHolder.tvNumber.setBackgroundDrawable(null);
				}
				m_oHolder.oCountLayout.setVisibility(View.GONE);
			} else if (	m_nListType == CONSTANTS_TYPE_ADDED_PLAYLISTS ||
									m_nListType == CONSTANTS_TYPE_HOT_PLAYLISTS ||
									m_nListType == CONSTANTS_TYPE_PLAYLISTS_DETAIL ||
									m_nListType == CONSTANTS_TYPE_REORDER) {
				// Playlist's Member List
				m_oHolder.oPlaylistTitlelayout.setVisibility(View.VISIBLE);
				m_oHolder.oDurationLayout.setVisibility(View.VISIBLE);
				m_oHolder.imgfolder.setVisibility(View.VISIBLE);
				m_oHolder.tvNumber.setVisibility(View.GONE);
				m_oHolder.txt1.setVisibility(View.GONE);
				m_oHolder.imgfolder.setVisibility(View.GONE);
				m_oHolder.imgThumb.setVisibility(View.VISIBLE);
				
				// The default thumbnail is set first so a recycled row does not show the previous
				// song's art while the new image loads.
				m_oHolder.imgThumb.setImageResource(R.drawable.default_114x114);
				m_oImageLoader.setImageDrawableAsync(
														m_oContext,
														m_oHolder.imgThumb, 
														item[6]);

				
				m_oHolder.txtSong.setText(
								Util.normalizeWord(item[2]));
				m_oHolder.txtArtist.setText(Util.normalizeWord(item[7]));
				m_oHolder.txtDuration.setText(Util.getTimeString(item[9]));
				// In reorder mode, the move handle replaces the duration area.
				if (m_nListType == CONSTANTS_TYPE_REORDER) {
					m_oHolder.oMoveIcon.setVisibility(View.VISIBLE);
					m_oHolder.oDurationLayout.setVisibility(View.GONE);
				}
			}
			
			// The position is stored twice: on the holder's layout for the touch listener, and
			// under R.id.imageId for the click and long-click listeners.
			m_oHolder.oListlayout.setTag(position);
			convertView.setTag(R.id.imageId, position);
			convertView.setOnClickListener(poOnClickListener);
			convertView.setOnTouchListener(poItemOnTouchListener);
			convertView.setOnLongClickListener(poLongClickListener);
			return convertView;
		}
	}
	public boolean isClicking() {
		return m_blIsClicking;
	}
	
	// =========================================================================
	// OnTouchListener
	// =========================================================================
	private final View.OnTouchListener poItemOnTouchListener = new View.OnTouchListener() {
		public boolean onTouch(android.view.View v, MotionEvent event) {
			if (m_nListType == CONSTANTS_TYPE_REORDER) {
				MusicPlaylistsListView.this.onTouchEvent(event);
			} else {
				int action = event.getAction();
				// v is the row view, whose tag getView set to the row's ViewHolder.
				final ViewHolder holder = (ViewHolder) v.getTag();
				final int position = (Integer) holder.oListlayout.getTag();
				switch (action) {
					case MotionEvent.ACTION_DOWN :
						m_blIsClicking = true;
						holder.oListlayout
								.setBackgroundResource(R.drawable.bg_common_list_action);
						break;
					case MotionEvent.ACTION_UP :
						m_blIsClicking = false;
						if (position % 2 == 0) {
							// 0, 2, 4, 6, 8
							holder.oListlayout
									.setBackgroundResource(R.drawable.bg_common_list_odd);
						} else {
							holder.oListlayout
									.setBackgroundResource(R.drawable.bg_common_list_even);
						}
						break;
					case MotionEvent.ACTION_CANCEL :
						m_blIsClicking = false;
						if (position % 2 == 0) {
							// 0, 2, 4, 6, 8
							holder.oListlayout
									.setBackgroundResource(R.drawable.bg_common_list_odd);
						} else {
							holder.oListlayout
									.setBackgroundResource(R.drawable.bg_common_list_even);
						}
						break;
				}
			}
			return false;
		}
	};

	// =========================================================================
	// OnClickListener
	// =========================================================================
	final View.OnClickListener poOnClickListener = new View.OnClickListener() {
		// A click that ends a fling is swallowed and the flag is reset. The cast requires the
		// context to be a BaseActivity.
		public void onClick(View v) {
			if (m_oContext != null) {
				if (((BaseActivity)m_oContext).getOnFling()) {
					((BaseActivity)m_oContext).setOnFling(false);
					return;
				}
			}
			
			final int pos = (Integer) v.getTag(R.id.imageId);
			if (m_oMusicListData == null) {
				return;
			}
			final String strItems = m_oMusicListData.get(pos);
			final String[] item = Util.getDataFromString(strItems);
			if (strItems == null)
				return;
			
			// In the queue list, the player jumps to the clicked entry. In the playlists list,
			// rows 0 and 1 open the hot and added screens, and any other row opens the playlist
			// whose id and name are in item[0] and item[1].
			if (m_nListType == CONSTANTS_TYPE_NOW_PLAYLISTS) {
				m_oAudioPlayHandler.setQueuePosition(pos);
			} else if (m_nListType == CONSTANTS_TYPE_PLAYLISTS) {
				final Bundle oParam = new Bundle();
				if (pos == CONSTANTS_DEFAULT_ITEM_HOT) {
					oParam.putString("TYPE", "HOT_PLAYLISTS");
					UtilIntentHandler.nextActivity(
							m_oContext,
							MusicPlaylistsActivity.class, 
							oParam);
				} else if (pos == CONSTANTS_DEFAULT_ITEM_ADDED){
					oParam.putString("TYPE", "ADDED_PLAYLISTS");
					UtilIntentHandler.nextActivity(
							m_oContext,
							MusicPlaylistsActivity.class, 
							oParam);
				} else {
					oParam.putString("TYPE", "PLAYLISTS");
					// [strId]
					oParam.putString("PLAYLIST_ID", item[0]);
					oParam.putString("PLAYLIST_NAME", item[1]);
					UtilIntentHandler.nextActivity(
							m_oContext,
							MusicPlaylistsActivity.class, 
							oParam);
				}
			} else {
				// In song lists, playback starts from the clicked row using the last loaded
				// cursor, and then the player screen opens.
				MusicPlaylistsListView.this.playAll(pos);
				UtilIntentHandler.nextReorderActivity(
						m_oContext,
						AudioPlayerActivity.class,
						null);
			}
		}
	};
	
	// =========================================================================
	// OnLongClickListener
	// =========================================================================
	final View.OnLongClickListener poLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			// Only records which row was long-pressed. It returns false, so the long click is not
			// consumed.
			m_nCurrentPosition = (Integer) v.getTag(R.id.imageId);

			return false;
		}
	};

	/**
	 * Hands m_oCursor to the player starting at nStartPos, after checking the cursor is not empty.
	 * If no cursor has been loaded yet, the resulting exception is caught and logged.
	 */
	public void playAll(int nStartPos) {
		try {
			Util.dLog(CLASS_TAG, ">>> [playAll] <<<");
			if (m_oCursor.getCount() == 0) {
				Util.dLog(CLASS_TAG, ">>> [m_oCursor.getCount() == 0] <<<");
				return;
			}
			m_oAudioPlayHandler.playAll(m_oContext, m_oCursor, nStartPos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays the long-pressed entry of the playlists list from its first track. Position 0 queries
	 * the top 25 by play count, position 1 queries the 25 newest songs, and other positions query
	 * the members of the playlist whose id is field 0 of that row. All queries run synchronously
	 * here.
	 */
	public void playPlaylist() {
		Cursor oCursor = null;
		if (m_nCurrentPosition == CONSTANTS_DEFAULT_ITEM_HOT) {
			// Playlist >> [Hot list]
			final String[] mCols = new String[] {
					"MUSIC_KEY",
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.TITLE_KEY,
					MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.ALBUM,
					MediaStore.Audio.Media.ALBUM_ID,
					MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.ARTIST_ID,
					MediaStore.Audio.Media.DURATION,
					"MUSIC_TIME",
					"MUSIC_COUNT"
				};

			final StringBuilder where = new StringBuilder();
			where.append(MediaStore.Audio.Media.TITLE + " != ''");
			final String wheres = where.toString();
			oCursor = m_oContext.getContentResolver().query(
					PlayListDbHelper.CONTENT_URI,
					mCols,
					wheres,
					null,
					"MUSIC_COUNT DESC LIMIT 25");
		} else if (m_nCurrentPosition == CONSTANTS_DEFAULT_ITEM_ADDED) {
			// Playlist >> [Recent list]
			final String[] mCols = new String[] {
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
			
			final StringBuilder where = new StringBuilder();
			where.append(MediaStore.Audio.Media.TITLE + " != ''");
			final String wheres = where.toString();
			oCursor =  m_oContext.getApplicationContext().getContentResolver().query(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
							mCols,
							wheres,
							null,
							MediaStore.Audio.Media.DATE_ADDED + " DESC LIMIT 25");
		} else {
			// Playlist >> [Normal list]
			final String[] oColsPlaylist = new String [] {
					MediaStore.Audio.Playlists.Members._ID,
					MediaStore.Audio.Playlists.Members._ID,
					MediaStore.Audio.Playlists.Members.TITLE,
					MediaStore.Audio.Playlists.Members.TITLE_KEY,
					MediaStore.Audio.Playlists.Members.DATA,
					MediaStore.Audio.Playlists.Members.ALBUM,
					MediaStore.Audio.Playlists.Members.ALBUM_ID,
					MediaStore.Audio.Playlists.Members.ARTIST,
					MediaStore.Audio.Playlists.Members.ARTIST_ID,
					MediaStore.Audio.Playlists.Members.DURATION,
					MediaStore.Audio.Playlists.Members.AUDIO_ID,
					MediaStore.Audio.Playlists.Members.PLAY_ORDER
			};
			final StringBuilder where = new StringBuilder();
			where.append(MediaStore.Audio.Playlists.Members.TITLE + " != ''");
			final String wheres = where.toString();
			
			final String strItems = m_oMusicListData.get(m_nCurrentPosition);
			final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
					Long.valueOf(Util.getDataFromString(strItems)[0]));

			oCursor = m_oContext.getApplicationContext().getContentResolver().query(
										uri,
										oColsPlaylist, 
										wheres,
										null,
										MediaStore.Audio.Playlists.Members.PLAY_ORDER);
		}
		
		// When there are no rows, the cursor is closed and nothing is played. Otherwise the cursor
		// is passed to the player.
		if (oCursor == null || oCursor.getCount() == 0) {
			Util.dLog(CLASS_TAG, ">>> [m_oCursor.getCount() == 0] <<<");
			if (oCursor != null) oCursor.close();
			return;
		}
		m_oAudioPlayHandler.playAll(m_oContext, oCursor, 0);
	}

	//============================
	// DELETE
	//============================
	public void checkDelete(DialogInterface.OnClickListener poOkOnClick) {
		final String title;
		final String message;
		final String strItems = m_oMusicListData.get(m_nCurrentPosition);
		final String[] item = Util.getDataFromString(strItems);
		
		
		if (m_nListType == CONSTANTS_TYPE_PLAYLISTS) {
			title = Util.normalizeWord(item[1]);
			message = "Удалить этот плейлист?";
		} else {
			title = Util.normalizeWord(item[2]);
			message = "Будет навсегда удалено.";
		}
		Util.showAlertMsg(
							m_oContext,
							title,
							message,
							"Отмена",
							"Удалить",
							null,
							poOkOnClick);
	}
	
	/**
	 * Deletes the long-pressed playlist from MediaStore by the id in item[0], then removes its row
	 * and shifts the later counts one place left. For example, the counts [5,3,8,2] with position
	 * 1 deleted become [5,8,2,2]; only the first three are read for the three remaining rows.
	 * Returns the deleted URI's path.
	 */
	public String deletePlaylist() {
		final String strItems = m_oMusicListData.get(m_nCurrentPosition);
		final String[] item = Util.getDataFromString(strItems);
		final String strId = item[0];
		final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, Long.parseLong(strId));
		m_oContext.getApplicationContext().getContentResolver().delete(uri, null, null);
		Toast.makeText(m_oContext, Util.normalizeWord(item[1]) + " удалено.", Toast.LENGTH_SHORT).show();
		m_oMusicListData.remove(m_nCurrentPosition);
		if (m_nDetailCounts != null)
			System.arraycopy(m_nDetailCounts, m_nCurrentPosition + 1, m_nDetailCounts, m_nCurrentPosition, m_nDetailCounts.length - m_nCurrentPosition - 1);
		m_oListAdapter.notifyDataSetChanged();
		return uri.getPath();
	}
	
	/**
	 * Deletes the long-pressed song's file at item[4]. The id is item[0], or item[1] when item[0]
	 * is the text "NULL". It returns null without deleting while that track is playing; when
	 * nothing is playing, the queue position is set to -1 first. Returns the file path on success.
	 */
	public String deleteSong() {
		final String strItems = m_oMusicListData.get(m_nCurrentPosition);
		final String[] item = Util.getDataFromString(strItems);
		String path = item[4];
		String songId;
		if (item[0].equals("NULL")) songId = item[1];
		else songId = item[0];
		try {
			if (AudioPlayHandler.m_oService.isPlaying()) {
				if((AudioPlayHandler.m_oService.getAudioId() == Long.valueOf(songId).longValue())) {
					Toast.makeText(m_oContext,
							"Для удаления, сначала остановите воспроизведение",
							Toast.LENGTH_SHORT).show();
					return null;
				}
			} else {
				AudioPlayHandler.m_oService.setQueuePosition(-1);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Util.deleteFile(path);
		
		Toast.makeText(m_oContext,
				Util.normalizeWord(item[2]) + " удалено.",
				Toast.LENGTH_SHORT).show();
		m_oMusicListData.remove(m_nCurrentPosition);
		m_oListAdapter.notifyDataSetChanged();
		return path;
	}
	
	/**
	 * Shows the confirmation dialog for taking the long-pressed song out of the current playlist,
	 * titled with item[2].
	 */
	public void checkRemove(DialogInterface.OnClickListener poOkOnClick) {
		final String title;
		final String message;
		final String strItems = m_oMusicListData.get(m_nCurrentPosition);
		final String[] item = Util.getDataFromString(strItems);
		title = Util.normalizeWord(item[2]);
		message = "Удалить из этого плейлиста?";
		Util.showAlertMsg(	m_oContext,
										title,
										message,
										"Отмена",
										"Удалить",
										null,
										poOkOnClick);
	}
	
	/**
	 * Deletes only the membership rows of playlist strListId whose AUDIO_ID matches the row's id,
	 * chosen by the same "NULL" rule as deleteSong; the audio file stays. The row is then removed
	 * from the list.
	 */
	public void removeFromPlaylist(String strListId) {
		final String strItems = m_oMusicListData.get(m_nCurrentPosition);
		final String[] item = Util.getDataFromString(strItems);
		final String audioId;
		if (item[0].equalsIgnoreCase("NULL")) audioId = item[1];
		else audioId = item[0];
		long playlistId = Long.parseLong(strListId);
		m_oContext.getApplicationContext().getContentResolver()
		.delete(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
				MediaStore.Audio.Playlists.Members.AUDIO_ID + " IN (?)", new String[] { audioId });
		Toast.makeText(m_oContext, Util.normalizeWord(item[2]) + " удалено из этого треклиста", Toast.LENGTH_SHORT).show();
		m_oMusicListData.remove(m_nCurrentPosition);
		m_oListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Opens a share chooser for the long-pressed song, sending the file at item[4] as an audio
	 * stream.
	 */
	public void sendSong() {
		final String strItems = m_oMusicListData.get(m_nCurrentPosition);
		final String[] item = Util.getDataFromString(strItems);
		final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		final Uri uri = Uri.fromFile(new File(item[4]));
	 	sharingIntent.setType("audio/*");
	 	sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
	 	m_oContext.startActivity(Intent.createChooser(sharingIntent, "Обмен"));
	}
	
	/**
	 * Returns the raw row string of the long-pressed item, or null before any list has been
	 * loaded.
	 */
	public String getSelectedData() {
		Util.dLog(CLASS_TAG, ">>> [getSelectedData] <<<");
		if (m_oMusicListData == null) {
			Util.dLog(CLASS_TAG, ">>> [m_oMusicListData == null] <<<");
			return null;
		}
		return m_oMusicListData.get(m_nCurrentPosition);
	}
	
	// =========================================================================
	// Reorder Paylist
	// =========================================================================
	class pair {
		public pair(int i, int j) {
			from = i;
			to = j;
		}
		public int from;
		public int to;
	}
	/**
	 * Reset to an empty list on every reorder load. Each drop appends to it.
	 */
	public ArrayList<pair> PairList = null;
	private DropListener m_poDropListener = new TouchInterceptor.DropListener() {
		// Moves the dragged row string within the list. For example, [A,B,C,D] with drop(0,2)
		// first becomes [B,C,D] and then [B,C,A,D].
		public void drop(int from, int to) {
			PairList.add(new pair(from, to));
			String item = m_oListAdapter.getItem(from);
			m_oMusicListData.remove(from);
			m_oMusicListData.add(to, item);
			
			m_oListAdapter.notifyDataSetChanged();
			invalidateViews();
		}
	};
	private RemoveListener m_poRemoveListener = new TouchInterceptor.RemoveListener() {
		// Remove gestures are ignored, so the list stays unchanged.
		public void remove(int which) {
		}
	};
	
	/**
	 * Writes each row's index as its PLAY_ORDER in playlist strListId, matching members by
	 * AUDIO_ID, with one update per row. For example, rows [B,C,A] give B 0, C 1 and A 2.
	 */
	public void saveReorderedList(String strListId) {
		// Stores each item's list position as its play order.
		int items_size = m_oMusicListData.size();
		for (int k = 0; k < items_size; k++) {
			final String strItems = m_oMusicListData.get(k);
			final String[] item = Util.getDataFromString(strItems);
			final String audioId;
			if (item[0].equalsIgnoreCase("NULL")) audioId = item[1];
			else audioId = item[0];
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer.valueOf(k));
			values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
			m_oContext.getApplicationContext().getContentResolver().update(
					MediaStore.Audio.Playlists.Members.getContentUri("external", Long.valueOf(strListId)),
					values,
					MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ?",
					new String[] { audioId }
			);
		}
	}
	
	/**
	 * Shared thumbnail loader, created in the constructor and used by getView for song rows.
	 */
	private AsyncImageLoaderFromFile m_oImageLoader;

}
