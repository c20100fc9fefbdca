/*
 * Turns rows of the Android media store (songs, hot playlists, artists, albums, playlists, videos,
 * photos) and hand-built folder, file, playlist and now-playing entries into single strings whose
 * fields are joined by ^. The constructor takes a cursor and a type code, looks up the needed
 * column positions once and keeps them in fields. The parse methods then read whichever row the
 * cursor is on at that moment, so the caller must move the cursor before each call and pick the
 * parse method that matches the type it gave. The CONSTANTS_INDEX_ values give field positions
 * inside these strings for code that splits them. The make methods read no cursor and work on an
 * instance from the no-argument constructor.
 */
package kr.valnofen.tomplayerfull.util;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

public class UtilDataHandler{

	/**
	 * Type codes choose which columns the constructor looks up; a code with no branch there, such
	 * as CONSTANTS_TYPE_FOLDER, leaves every column index at 0.
	 */
	public final static int CONSTANTS_TYPE_SONGS = 1;
	public final static int CONSTANTS_TYPE_ARTISTS = 2;
	public final static int CONSTANTS_TYPE_ALBUMS = 3;
	public final static int CONSTANTS_TYPE_PLAYLISTS = 4;
	public final static int CONSTANTS_TYPE_FOLDER = 5;
	public final static int CONSTANTS_TYPE_ARTIST_ALBUMS = 6;
	public final static int CONSTANTS_TYPE_HOT_PLAYLISTS = 7;
	public final static int CONSTANTS_TYPE_VIDEOS = 8;
	public final static int CONSTANTS_TYPE_PHOTOS = 9;
	
	public final static String CONSTANTS_INTENT_PARAMETERS_FILEPATH = "FILE_PATH";
	
    /**
     * Field positions in parseMusicData strings, which have ten fields; slot 3, the TITLE_KEY
     * slot, is written as NULL by both overloads.
     */
    public final static int CONSTANTS_INDEX_MUSICDATA_AUDIO_ID = 0;	
    public final static int CONSTANTS_INDEX_MUSICDATA_AUDIO_TITLE = 2;
    public final static int CONSTANTS_INDEX_MUSICDATA_AUDIO_TITLE_KEY = 3;
    public final static int CONSTANTS_INDEX_MUSICDATA_AUDIO_DATA = 4;
    public final static int CONSTANTS_INDEX_MUSICDATA_AUDIO_ALBUM = 5;
    public final static int CONSTANTS_INDEX_MUSICDATA_AUDIO_ALBUM_ID = 6;
    public final static int CONSTANTS_INDEX_MUSICDATA_AUDIO_ARTIST = 7;
    public final static int CONSTANTS_INDEX_MUSICDATA_AUDIO_ARTIST_ID = 8;
    public final static int CONSTANTS_INDEX_MUSICDATA_AUDIO_DURATION = 9;
    
    public final static int CONSTANTS_INDEX_MUSICDATA_NOWPLAYLIST_TITLE = 1;
    public final static int CONSTANTS_INDEX_MUSICDATA_NOWPLAYLIST_DATA = 1;
    public final static int CONSTANTS_INDEX_MUSICDATA_NOWPLAYLIST_ID = 0;
    public final static int CONSTANTS_INDEX_MUSICDATA_NOWPLAYLIST_ALBUM_ID = 1;
    public final static int CONSTANTS_INDEX_MUSICDATA_NOWPLAYLIST_TITLE_KEY = 1;
    public final static int CONSTANTS_INDEX_MUSICDATA_NOWPLAYLIST_ALBUM = 1;
    public final static int CONSTANTS_INDEX_MUSICDATA_NOWPLAYLIST_ARTIST = 1;
    public final static int CONSTANTS_INDEX_MUSICDATA_NOWPLAYLIST_ARTIST_ID = 1;
    public final static int CONSTANTS_INDEX_MUSICDATA_NOWPLAYLIST_DURATION = 1;
    
    /**
     * Positions in parseArtistsData strings: id, name, album count, track count.
     */
    public final static int CONSTANTS_INDEX_MUSICDATA_ARTISTS_ID = 0;
    public final static int CONSTANTS_INDEX_MUSICDATA_ARTISTS_NAME = 1;
    public final static int CONSTANTS_INDEX_MUSICDATA_ARTISTS_ALBUMS = 2;
    public final static int CONSTANTS_INDEX_MUSICDATA_ARTISTS_TRACKS = 3;
    
    /**
     * Positions in parseAlbumsData strings, which have six fields for both album types.
     */
    public final static int CONSTANTS_INDEX_MUSICDATA_ALBUMS_ID = 0;
    public final static int CONSTANTS_INDEX_MUSICDATA_ALBUMS_ARTIST = 1;
    public final static int CONSTANTS_INDEX_MUSICDATA_ALBUMS_NAME = 2;
    public final static int CONSTANTS_INDEX_MUSICDATA_ALBUMS_ARTS = 3;
    public final static int CONSTANTS_INDEX_MUSICDATA_ALBUMS_NUMBEROFSONGS = 4;
    public final static int CONSTANTS_INDEX_MUSICDATA_ALBUMS_NUMBEROFSONGSFORARTISTS = 5;
    
    /**
     * Positions in parsePlayListData and makePlayListData strings.
     */
    public final static int CONSTANTS_INDEX_MUSICDATA_PLAYLIST_ID = 0;
    public final static int CONSTANTS_INDEX_MUSICDATA_PLAYLIST_NAME = 1;
    
    public final static int CONSTANTS_INDEX_MUSICDATA_INDEX_ID = 1;
    
    /**
     * Positions in makeFileData strings. Folder strings stop after ALBUMID.
     */
    public final static int CONSTANTS_INDEX_MUSICDATA_FOLDERS_NAME = 0;
    public final static int CONSTANTS_INDEX_MUSICDATA_FOLDERS_PATH = 1;
    public final static int CONSTANTS_INDEX_MUSICDATA_FOLDERS_ISFILE = 2;
    public final static int CONSTANTS_INDEX_MUSICDATA_FOLDERS_ALBUMID = 3;
    public final static int CONSTANTS_INDEX_MUSICDATA_FOLDERS_SONGID = 4;
    
    /**
     * Positions in parseVideoData strings; slot 3 holds the DATA column again, because the
     * constructor maps indexThumb to DATA.
     */
    public final static int CONSTANTS_INDEX_VIDEODATA_VIDEO_ID = 0;
    public final static int CONSTANTS_INDEX_VIDEODATA_VIDEO_DATA = 1;
    public final static int CONSTANTS_INDEX_VIDEODATA_VIDEO_DISPLAY_NAME = 2;
    public final static int CONSTANTS_INDEX_VIDEODATA_VIDEO_MINI_THUMB_MAGIC = 3;
    public final static int CONSTANTS_INDEX_VIDEODATA_VIDEO_DURATION = 4;
    public final static int CONSTANTS_INDEX_VIDEODATA_VIDEO_BUCKET_DISPLAY_NAME = 5;
    public final static int CONSTANTS_INDEX_VIDEODATA_VIDEO_BUCKET_COUNT = 6;
    
    public final static int CONSTANTS_INDEX_VIDEODATA_VIDEO_FOLDER_NAME = 0;
    public final static int CONSTANTS_INDEX_VIDEODATA_VIDEO_FOLDER_COUNT = 1;
    
    /**
     * Positions in parsePhotoData strings, which have five fields.
     */
    public final static int CONSTANTS_INDEX_PHOTODATA_IMAGES_ID = 0;
    public final static int CONSTANTS_INDEX_PHOTODATA_IMAGES_DATA = 1;
    public final static int CONSTANTS_INDEX_PHOTODATA_IMAGES_DISPLAY_NAME = 2;
    public final static int CONSTANTS_INDEX_PHOTODATA_IMAGES_MINI_THUMB_MAGIC = 3;
    public final static int CONSTANTS_INDEX_PHOTODATA_IMAGES_BUCKET_DISPLAY_NAME = 4;
    
    public final static int CONSTANTS_INDEX_PHOTODATA_IMAGES_FOLDER_NAME = 0;
    public final static int CONSTANTS_INDEX_PHOTODATA_IMAGES_FOLDER_COUNT = 1;
    
	/**
	 * Cursor read by every parse method; it stays null after the no-argument constructor, and then
	 * each parse method returns null.
	 */
	private Cursor    m_oCursor = null;
	
	/**
	 * Type code from the constructor; of the parse methods, only parseAlbumsData checks it.
	 */
	private int		m_nType = 0;
	
	// Music
	private int      indexId ;
    private int      indexName ;
    private int      indexNameKey ;
    private int      indexData ;
    private int      indexAlbum ;
    private int      indexAlbumId ;
    private int      indexArtist ;
    private int      indexArtistId;
    private int      indexDuration;
    
    // Artists
    private int    indexAlbums;       
    private int    indexTracks;       
    
    // Albums
    private int   indexAlbumArt;        
    private int   indexNumberofSongs;        
    private int   indexNumberofSongsforArtists;  
    
    //Videos
    private int      indexThumb;
    private int      indexBucketName;
    private int      indexBucketCount;
     
    /**
     * For the make methods, which need no cursor; every parse method on this instance returns
     * null.
     */
    public UtilDataHandler(){}
	/**
	 * Maps each column name of the chosen type to its position in sub with getColumnIndexOrThrow,
	 * which throws IllegalArgumentException if the cursor lacks that column, so the cursor's
	 * projection must hold every column of the branch taken. Only the cursor reference is stored
	 * and its position is not moved; index fields the branch does not set stay 0.
	 */
	public UtilDataHandler(Cursor sub, int nType) 
	{	
		if(nType == CONSTANTS_TYPE_SONGS) {
		    indexId         = sub.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
		    indexName       = sub.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
		    indexNameKey    = sub.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE_KEY);
		    indexData       = sub.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		    indexAlbum      = sub.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
		    indexAlbumId		  = sub.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
		    indexArtist		  = sub.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
		    indexArtistId	 = sub.getColumnIndexOrThrow("artist_id");
		    indexDuration	 = sub.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
		}else if(nType == CONSTANTS_TYPE_HOT_PLAYLISTS) {
		    // Hot playlist rows take their id from a MUSIC_KEY column; the other columns match the
		    // songs branch, so parseMusicData serves both types.
		    indexId         = sub.getColumnIndexOrThrow("MUSIC_KEY");
		    indexName       = sub.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
		    indexNameKey    = sub.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE_KEY);
		    indexData       = sub.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		    indexAlbum      = sub.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
		    indexAlbumId		  = sub.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
		    indexArtist		  = sub.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
		    indexArtistId	 = sub.getColumnIndexOrThrow("artist_id");
		    indexDuration	 = sub.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
		}else if (nType == CONSTANTS_TYPE_ARTISTS) {
	        indexId         = sub.getColumnIndexOrThrow(BaseColumns._ID);
	        indexName       = sub.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST);
	        indexAlbums       = sub.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
	        indexTracks         = sub.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
	    }
	    else if (nType == CONSTANTS_TYPE_ALBUMS || nType == CONSTANTS_TYPE_ARTIST_ALBUMS) {
	        indexId         = sub.getColumnIndexOrThrow(BaseColumns._ID);
	        indexArtist       = sub.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST);
	        indexName       = sub.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM);
	        indexAlbumArt         = sub.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART);
	        indexNumberofSongs         = sub.getColumnIndexOrThrow(MediaStore.Audio.Albums.NUMBER_OF_SONGS);
	        if (nType == CONSTANTS_TYPE_ARTIST_ALBUMS) {
	            indexNumberofSongsforArtists = sub.getColumnIndexOrThrow("numsongs_by_artist");
	        }
	    }
	    else if (nType == CONSTANTS_TYPE_PLAYLISTS) {
	        indexId         = sub.getColumnIndexOrThrow(BaseColumns._ID);
	        indexName       = sub.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME);
	    }
	    else if(nType == CONSTANTS_TYPE_VIDEOS){
	    	indexId         = sub.getColumnIndexOrThrow(Video.VideoColumns._ID);
		    indexData       = sub.getColumnIndexOrThrow(Video.VideoColumns.DATA);
		    indexName      = sub.getColumnIndexOrThrow(Video.VideoColumns.DISPLAY_NAME);
		    // The thumbnail slot points at the DATA column, so parseVideoData writes the file path
		    // twice; the photos branch does the same.
		    indexThumb      = sub.getColumnIndexOrThrow(Video.VideoColumns.DATA);
		    indexDuration      = sub.getColumnIndexOrThrow(Video.VideoColumns.DURATION);
		    indexBucketName   =   sub.getColumnIndexOrThrow(Video.VideoColumns.BUCKET_DISPLAY_NAME);
	    }
	    else if(nType == CONSTANTS_TYPE_PHOTOS){
	    	indexId         = sub.getColumnIndexOrThrow(Images.Media._ID);
		    indexData       = sub.getColumnIndexOrThrow(Images.Media.DATA);
		    indexName      = sub.getColumnIndexOrThrow(Images.Media.DISPLAY_NAME);
		    indexThumb      = sub.getColumnIndexOrThrow(Images.Media.DATA);
		    indexBucketName   =   sub.getColumnIndexOrThrow(Images.Media.BUCKET_DISPLAY_NAME);
	    }
	    
	    m_oCursor = sub;
	    m_nType = nType;
	}

	/**
	 * position is a column index of the cursor, not a row number. When it is not -1, the first
	 * field carries that column's text and the second is NULL; with -1 the layout matches
	 * parseMusicData(). Example: a songs cursor whose _ID is column 0 and holds 42 gives
	 * 42^NULL^title^NULL^... for position 0, and NULL^42^title^NULL^... for -1.
	 */
	public String parseMusicData(int position){
		String strData = null;
		if(m_oCursor != null)
		{
			if(position != -1){
				strData = m_oCursor.getString(position) + "^";
				strData += "NULL" + "^";
			}
			else{
				strData = "NULL" + "^";
				strData += m_oCursor.getString(indexId) + "^";
			}
			// Title, album and artist go through Util.normalizeWord; ids, path and duration are
			// copied as returned, and a null from getString is appended as the text null by Java
			// string concatenation.
			strData += Util.normalizeWord(m_oCursor.getString(indexName)) + "^";
			strData += "NULL" + "^";
			strData += m_oCursor.getString(indexData) + "^";
			strData += Util.normalizeWord(m_oCursor.getString(indexAlbum)) + "^";
			strData += m_oCursor.getString(indexAlbumId) + "^";
			strData += Util.normalizeWord(m_oCursor.getString(indexArtist)) + "^";
			strData += m_oCursor.getString(indexArtistId) + "^";
			// Duration is last and has no trailing ^, so there are ten fields with nine
			// separators.
			strData += m_oCursor.getString(indexDuration);
		}
		
		return strData;
	}
	
	/**
	 * Same layout as parseMusicData(-1): NULL first, then the id.
	 */
	public String parseMusicData(){
		String strData = null;
		if(m_oCursor != null)
		{
			strData = "NULL" + "^";
			strData += m_oCursor.getString(indexId) + "^";
			strData += Util.normalizeWord(m_oCursor.getString(indexName)) + "^";
			strData += "NULL" + "^";
			strData += m_oCursor.getString(indexData) + "^";
			strData += Util.normalizeWord(m_oCursor.getString(indexAlbum)) + "^";
			strData += m_oCursor.getString(indexAlbumId) + "^";
			strData += Util.normalizeWord(m_oCursor.getString(indexArtist)) + "^";
			strData += m_oCursor.getString(indexArtistId) + "^";
			strData += m_oCursor.getString(indexDuration);
		}
		
		return strData;
	}
	
	/**
	 * Needs a cursor built with CONSTANTS_TYPE_ARTISTS; with any other type, indexAlbums and
	 * indexTracks stay 0 and column 0 is read for both.
	 */
	public String parseArtistsData(){
		String strData = null;
		if(m_oCursor != null)
		{
			strData = m_oCursor.getString(indexId) + "^";
			strData += Util.normalizeWord(m_oCursor.getString(indexName)) + "^";
			strData += m_oCursor.getString(indexAlbums) + "^";
			strData += m_oCursor.getString(indexTracks);
		}
		
		return strData;
	}
	
	public String parseAlbumsData(){
		String strData = null;
		if(m_oCursor != null)
		{
			strData = m_oCursor.getString(indexId) + "^";
			strData += Util.normalizeWord(m_oCursor.getString(indexArtist)) + "^";
			strData += Util.normalizeWord(m_oCursor.getString(indexName)) + "^";
			strData += m_oCursor.getString(indexAlbumArt) + "^";
			
			// Both branches emit six fields, so the last slot is there for either type; for plain
			// albums it repeats the total song count, so an album of 12 songs ends in ^12^12.
			if(m_nType == CONSTANTS_TYPE_ARTIST_ALBUMS){
			    strData += m_oCursor.getString(indexNumberofSongs) + "^";
			    strData += m_oCursor.getString(indexNumberofSongsforArtists);
			}else{
				strData += m_oCursor.getString(indexNumberofSongs) + "^";
				strData += m_oCursor.getString(indexNumberofSongs);
			}
		}
		
		return strData;
	}
	
	/**
	 * The playlist name is not passed through normalizeWord, unlike artist and album names.
	 */
	public String parsePlayListData(){
		String strData = null;
		if(m_oCursor != null)
		{
			strData = m_oCursor.getString(indexId) + "^";
			strData += m_oCursor.getString(indexName);
		}
		
		return strData;
	}
	
	/**
	 * Needs a cursor from the CONSTANTS_TYPE_VIDEOS constructor, the only branch that sets the
	 * duration index together with the thumbnail and bucket indexes; display names are not
	 * normalized.
	 */
	public String parseVideoData(){
		String strData = null;
		if(m_oCursor != null)
		{
			strData = m_oCursor.getString(indexId) + "^";
			strData += m_oCursor.getString(indexData) + "^";
			strData += m_oCursor.getString(indexName) + "^";;
			strData += m_oCursor.getString(indexThumb) + "^";
			strData += m_oCursor.getString(indexDuration) + "^";
			strData += m_oCursor.getString(indexBucketName);
		}
		
		return strData;
	}
	
	/**
	 * Needs a cursor from the photos (or videos) branch so that indexThumb and indexBucketName are
	 * set; fields follow the CONSTANTS_INDEX_PHOTODATA order.
	 */
	public String parsePhotoData(){
		String strData = null;
		if(m_oCursor != null)
		{
			strData = m_oCursor.getString(indexId) + "^";
			strData += m_oCursor.getString(indexData) + "^";
			strData += m_oCursor.getString(indexName) + "^";
			strData += m_oCursor.getString(indexThumb) + "^";
			strData += m_oCursor.getString(indexBucketName);
		}
		
		return strData;
	}
	
	/**
	 * Four fields: NULL sits in the album id slot and there is no song id. makeFileData gives five
	 * fields.
	 */
	public String makeFolderData( String strName, String strPath, String strIsFile){
		String strData = "";
		
		strData = strName + "^";
		strData += strPath + "^";
		strData += strIsFile + "^";
		strData += "NULL" ;
		
		return strData;
	}
	
	/**
	 * Fields follow the CONSTANTS_INDEX_MUSICDATA_FOLDERS_ positions; values are not escaped, so a
	 * name or path that contains ^ adds a field for a reader that splits on it.
	 */
	public String makeFileData( String strName, String strPath, String strIsFile, String strAlbumId, String strSongId){
		String strData = "";
		
		strData = strName + "^";
		strData += strPath + "^";
		strData += strIsFile + "^";
		strData += strAlbumId + "^";
		strData += strSongId ;
		
		return strData;
	}
	
	/**
	 * Same id^name layout as parsePlayListData, for entries that do not come from a cursor.
	 */
	public String makePlayListData( String strId, String strName){
		String strData = "";
		
		strData = strId + "^";
		strData += strName ;
		
		return strData;
	}
	
	// Fields 3/4 and 6/7 are joined without a separator.
	public String makeNowPlayListData( String strId, String strTitle, String strTitleKey, String strData, String strAlbum, String strAlbumId, String strArtist, String strArtistId, String strDuration){
		String strResult = "";
		
		strResult = strId + "^";
		strResult += strTitle + "^";
		strResult += strTitleKey ;
		strResult += strData + "^";
		strResult += strAlbum + "^";
		strResult += strAlbumId ;
		strResult += strArtist + "^";
		strResult += strArtistId + "^";
		strResult += strDuration ;
		
		return strResult;
	}
}
