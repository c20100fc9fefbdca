/*
 * Lists SD card videos with a thumbnail, title and duration per row. A folder request builds a
 * MediaStore query run by the AsyncQueryHandler. onQueryComplete parses every cursor row into a
 * string in m_oVideoListData, closes the cursor and wraps that same list in a new
 * VideoListAdapter. A tap stores the row's position and starts the player with the whole list as a
 * playlist; a long press stores the position only. Rows are split into fields through
 * Util.getDataFromString and read as id at 0, path at 1, title at 2 and duration at 4.
 */
package kr.valnofen.tomplayerfull.lists;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Video;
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
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.util.AsyncImageLoaderFromFile;
import kr.valnofen.tomplayerfull.util.AsyncVideoThumbnailLoader;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.UtilDataHandler;
import kr.valnofen.tomplayerfull.util.UtilIntentHandler;
import kr.valnofen.tomplayerfull.video.VideoPlayerActivity;

/**
 * List of SD card videos, rebuilt from a fresh adapter on every completed query. Play, delete,
 * send and getSelectedData all act on the row in m_nCurrentPos.
 */
public class VideoListView extends ListView
{

	private static final String CLASS_TAG = "LocalVideoListView";

	private Context m_oContext = null;

	private Cursor m_oCursor = null;
	private QueryHandler m_oQueryHandler = null;
	private ArrayList<String> m_oVideoListData = null;
	private VideoListAdapter m_oListAdapter = null;

	private AsyncImageLoaderFromFile m_oImageLoader;

	/**
	 * One thumbnail loader shared by all rows; getView asks it for each row by the row's id.
	 */
	private AsyncVideoThumbnailLoader m_oThumbnailLoader = new AsyncVideoThumbnailLoader();

	/**
	 * Index into m_oVideoListData of the row last tapped or long-pressed; 0 before any.
	 */
	private int m_nCurrentPos = 0;

	public VideoListView(Context context)
	{
		super(context);

		Util.dLog(CLASS_TAG, ">>> [VideoListView] <<<");

		m_oQueryHandler = new QueryHandler(context.getContentResolver());
		m_oImageLoader = new AsyncImageLoaderFromFile();
		m_oImageLoader.setDefaultImage(context,R.drawable.default_list_video_thumb);
		m_oContext = context;

		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		ColorDrawable c=new ColorDrawable(Color.rgb(0,0,0));
		this.setDivider(c.getCurrent());
		this.setDividerHeight(1);		
		
		this.setVerticalFadingEdgeEnabled(false);
		this.setFastScrollEnabled(true);
		
	}

	public void playVideo()
	{
		// video auto play 
		String[] videoPlayListPath = new String[m_oVideoListData.size()];
		String[] videoPlayIds = new String[m_oVideoListData.size()];
		String[] item = null;
		for (int i=0; i<m_oVideoListData.size(); i++)
		{
			item = Util.getDataFromString(m_oVideoListData.get(i));
			videoPlayListPath[i] = item[1];
			videoPlayIds[i] = item[0];   
		}       	

		Bundle oParam = new Bundle();
		oParam.putStringArray("PLAYLIST_PATH", videoPlayListPath);
		oParam.putStringArray("VIDEO_ID", videoPlayIds);
		oParam.putInt("CUR_POS", m_nCurrentPos);   
		UtilIntentHandler.nextActivity(m_oContext, VideoPlayerActivity.class, oParam);				 
	}

	public void checkDelete(DialogInterface.OnClickListener poOkOnClick)
	{
		// Only shows the prompt with the row's title; nothing is removed here, and what follows is
		// left to the listener the caller passes in.
		String[] item = Util.getDataFromString(m_oVideoListData.get(m_nCurrentPos));
		String strTitle = Util.normalizeWord(item[2]);
		Util.showAlertMsg(m_oContext, strTitle, "Удалить этот трек?",
				"Отмена", "Удалить", null,	poOkOnClick);
	}

	public String deleteVideo()
	{
		String path = null;
		// The row is read before it is removed, so the returned path and the toast name belong to
		// the deleted video.
		String[] item = Util.getDataFromString(m_oVideoListData.get(m_nCurrentPos));
		path = item[1];
		Util.deleteFile(path);
		Toast.makeText(m_oContext, Util.normalizeWord(item[2]) + " удалено.", Toast.LENGTH_SHORT).show();
		// The file is deleted first, then the row is removed from the same list the adapter wraps.
		// Afterwards m_nCurrentPos names the following row, or one past the end if the last row
		// was removed.
		m_oVideoListData.remove(m_nCurrentPos);
		m_oListAdapter.notifyDataSetChanged();
		
		return path;
	}

	public void sendVideo()
	{
		String[] item = Util.getDataFromString(m_oVideoListData.get(m_nCurrentPos));
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		// Shares the row's file path as a file URI through a chooser, typed as any video.
		Uri uri = Uri.fromFile(new File(item[1]));
		sharingIntent.setType("video/*");
		sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
		m_oContext.startActivity(Intent.createChooser(sharingIntent, "Обмен"));		
	}

	public String getSelectedData()
	{
		Util.dLog(CLASS_TAG, ">>> [getSelectedData] <<<");

		// Null until the first query result arrives.
		if (m_oVideoListData == null)
		{
			Util.dLog(CLASS_TAG, ">>> [m_oMusicListData == null] <<<");
			return null;
		}
		else
		{
			return m_oVideoListData.get(m_nCurrentPos);
		}
	}

	public void requestVideoList()
	{
		// No name filter and "" take every video under /mnt/sdcard, subfolders included.
		getVideoCursor(m_oQueryHandler, null, "");
	}

	public void requestVideoList(String strFolderName)
	{
		// An empty folder name becomes "/", which getVideoCursor treats as the SD card root alone,
		// not as all videos.
		if (strFolderName.equals("")) strFolderName = "/";    		
		getVideoCursor(m_oQueryHandler, null, strFolderName);
	}

	class QueryHandler extends AsyncQueryHandler
	{

		QueryHandler(ContentResolver res)
		{
			super(res);
		}

		void setVideosData()
		{
			Util.dLog(CLASS_TAG, ">>> [VideoListView.setVideosData] <<<");

			UtilDataHandler oDataHandler = new UtilDataHandler(m_oCursor, 8);
			String strData = "";

			if (m_oCursor.moveToFirst())
			{
				do
				{
					strData = oDataHandler.parseVideoData();
					// Rows the parser returns null for are skipped.
					if (strData != null)
					{
						m_oVideoListData.add(strData);
					}
				}
				while (m_oCursor.moveToNext());
			}
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor)
		{
			Util.dLog(CLASS_TAG, ">>> [VideoListView.onQueryComplete] <<<");

			if (cursor != null)
			{
				// The same list object is reused; the adapter built below wraps it.
				if (m_oVideoListData == null)
				{
					m_oVideoListData = new ArrayList<String>();
				}
				else
				{
					m_oVideoListData.clear();
				}

				m_oCursor = cursor;

				setVideosData();
				// The rows are copied, so the cursor is no longer needed.
				cursor.close();
				// A new adapter is set on each result, after the rows are read and the cursor is
				// closed.
				m_oListAdapter = new VideoListAdapter(m_oVideoListData);
				setAdapter(m_oListAdapter);					
			}
		}
	}

	/**
	 * Queries the SD card videos; the result arrives through the query handler.
	 * 
	 * @param async    if not null, then the query is asynchronous using 
	 * AsyncQueryHandler. see AsyncQueryHandler for details.
	 * @param filterstring  used to filter by display name. 
	 * @param strFolderName "" for all videos, "/" for the SD card root only,
	 * otherwise a folder name ending with "/".
	 * @return         always null.
	 */	
	private Cursor getVideoCursor(AsyncQueryHandler async, String filterstring, String strFolderName)
	{

		String[] mCols = new String[] {
				Video.VideoColumns._ID,
				Video.VideoColumns.DATA,
				Video.VideoColumns.DISPLAY_NAME,
				Video.VideoColumns.MINI_THUMB_MAGIC,
				Video.VideoColumns.DURATION,
				Video.VideoColumns.BUCKET_DISPLAY_NAME
		};        	

		// Name keywords come first and folder clauses last, joined with AND, matching the order of
		// the arguments built below.
		StringBuilder where = new StringBuilder();
		where.append(Video.VideoColumns.DISPLAY_NAME + " != ''");

		String[] keywords = null;

		if (filterstring != null)
		{
			// Each space-separated word adds one "%word%" argument and one LIKE ? placeholder, so
			// the name must contain every word.
			String[] searchWords = filterstring.split(" ");
			keywords = new String[searchWords.length];
			Collator col = Collator.getInstance();
			col.setStrength(Collator.PRIMARY);
			for (int i = 0; i < searchWords.length; i++)
			{
				keywords[i] = '%' + searchWords[i] + '%';
			}

			for (int i = 0; i < searchWords.length; i++)
			{
				where.append(" AND ");
				where.append(Video.VideoColumns.DISPLAY_NAME + " LIKE ?");
			}
		}

		where.append(" AND ");
		
		// A folder name has its last character cut, taken as the trailing "/"; e.g. "Movies/"
		// becomes "Movies". A one-character name other than "/" is cut to "" and then matches
		// every video.
		if (strFolderName.length() > 0 && !strFolderName.equals("/")) 
		{
			strFolderName = strFolderName.substring(0, strFolderName.length()-1);
		}		

		// "" matches any depth under /mnt/sdcard; "/" adds NOT LIKE "/mnt/sdcard/%/%", which drops
		// any path with a further "/", leaving only files directly in the root.
		if (strFolderName.equals(""))
		{
			where.append(Video.VideoColumns.DATA + " LIKE \"/mnt/sdcard/%\"");
		}
		else if (strFolderName.equals("/")) 
		{
			where.append(Video.VideoColumns.DATA + " LIKE \"/mnt/sdcard/%\"");
			where.append(" AND ");
			where.append(Video.VideoColumns.DATA + " NOT LIKE \"/mnt/sdcard/%/%\"");			
		}		
		else
		{
			// the folder name goes in as arguments so quotes in it cannot break the query
			where.append(Video.VideoColumns.DATA + " LIKE ?");
			where.append(" AND ");
			where.append(Video.VideoColumns.DATA + " NOT LIKE ?");
			// The two folder arguments follow the keyword ones in placeholder order; e.g. "Movies"
			// gives "/mnt/sdcard/Movies/%" and "/mnt/sdcard/Movies/%/%", so only files directly in
			// that folder match.
			String[] args = (keywords == null) ? new String[2] : Arrays.copyOf(keywords, keywords.length + 2);
			args[args.length - 2] = "/mnt/sdcard/" + strFolderName + "/%";
			args[args.length - 1] = "/mnt/sdcard/" + strFolderName + "/%/%";
			keywords = args;
		}


		String whereclause = where.toString();
		Cursor c = null;
		if (async != null)
		{
			// Results arrive sorted by display name in onQueryComplete, which does not read the
			// token or cookie.
			async.startQuery(0, null, Video.Media.EXTERNAL_CONTENT_URI, mCols, whereclause, keywords, Video.VideoColumns.DISPLAY_NAME);
		}
		return c;
	}

	/**
	 * Holds the same list as m_oVideoListData, so removals there show after notifyDataSetChanged.
	 * Its view fields are scratch space while a row is built; each row's own views live in its
	 * ViewHolder.
	 */
	class VideoListAdapter extends ArrayAdapter<String>
	{
		private ViewHolder m_oHolder;
		private TextView m_tvTxt1;
		private TextView m_tvDuration;
		private LinearLayout m_oVideosLayout;
		private ImageView m_oThumb;
		private RelativeLayout m_oListLayout;
		

		public VideoListAdapter(List<String> objects)
		{
			super(m_oContext,0,objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Util.dLog(CLASS_TAG, ">>> [VideoListView.getView] <<<");

			// New rows are inflated and their child views looked up once, then kept in a
			// ViewHolder on the row's untyped tag; recycled rows read it back.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(m_oContext).inflate(R.layout.item_list_video, null);

				m_oListLayout = (RelativeLayout)convertView.findViewById(R.id.item_list_video_layout);        			
				m_oVideosLayout = (LinearLayout)convertView.findViewById(R.id.item_list_video_videosdata_layout);
				m_tvTxt1 = (TextView)convertView.findViewById(R.id.item_list_video_text_1);
				m_tvDuration = (TextView)convertView.findViewById(R.id.item_list_video_text_3);
				m_oThumb = (ImageView)convertView.findViewById(R.id.item_list_video_thumb);

				m_oHolder = new ViewHolder();
				m_oHolder.oListlayout = m_oListLayout;        			
				m_oHolder.oVideosLayout = m_oVideosLayout;
				m_oHolder.imgThumb = m_oThumb;
				m_oHolder.txt1 = m_tvTxt1;
				m_oHolder.txt2 = m_tvDuration;

				convertView.setTag(m_oHolder);

			} 
			else
			{
				m_oHolder = (ViewHolder) convertView.getTag();
			}
			
		       // Position 0 is the first row, so even positions use the odd background; the touch
		       // listener repeats this test to restore it.
		       if (position % 2 == 0)
		       {	    	   
		    	   m_oHolder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_odd);
		       }
		       else
		       {	    	   
		    	   m_oHolder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_even);
		       }			

			m_oHolder.imgThumb.setTag(R.id.imageId, position);


			String strItems = getItem(position);
			String[] item = Util.getDataFromString(strItems);
			// The default thumbnail is set first so a recycled row does not keep the previous
			// video's picture while the loader works on this row's id.
			m_oHolder.imgThumb.setImageResource(R.drawable.default_list_video_thumb);
			m_oThumbnailLoader.setImageDrawableAsync(getContext(), m_oHolder.imgThumb, item[0]);	
			
			m_oHolder.txt1.setText(Util.normalizeWord(item[2]));
			m_oHolder.txt2.setText(Util.getTimeString(item[4]));
			

			// Untyped tag on the inner layout, read by the touch listener to pick the background
			// to restore; the row itself keeps the ViewHolder on its untyped tag.
			m_oHolder.oListlayout.setTag(position);

			// Click and long click read this keyed position into m_nCurrentPos.
			convertView.setTag(R.id.imageId, position);        

			convertView.setOnClickListener(poOnClickListener);
			convertView.setOnTouchListener(poItemOnTouchListener);
			convertView.setOnLongClickListener(poLongClickListener);        

			return convertView;
		}		
	}

	/**
	 * Child views of one inflated row; txt2 shows the duration.
	 */
	class ViewHolder
	{
		ImageView imgThumb;
		TextView txt1;
		TextView txt2;			
		LinearLayout oVideosLayout;			
		RelativeLayout oListlayout;							
	}


	final View.OnClickListener poOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			Util.dLog(CLASS_TAG, ">>> [VideoListView.poOnClickListener.onClick] <<<");
			
			// Reads the keyed position set in getView.
			m_nCurrentPos = (Integer)v.getTag(R.id.imageId);
			playVideo();     
		}
	};        


	/**
	 * - set touch listener - video item with backgound selector 
	 *
	 */	
    final View.OnTouchListener poItemOnTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) 
        {
        		  	
        	int action = event.getAction();
        	// The row's untyped tag holds its ViewHolder and the inner layout's tag holds its
        	// position, both set in getView.
        	ViewHolder holder = (ViewHolder)v.getTag();
        	int position = (Integer)holder.oListlayout.getTag();
        	
        	switch(action)
        	{
        		case MotionEvent.ACTION_DOWN:
        		{ 
        			// Pressed look while the finger is down.
        			holder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_action);
        			break;
        		}
        		case MotionEvent.ACTION_UP:
        		{
               		// Up and cancel restore the alternating background by the same even and odd
               		// rule as getView.
               		if (position % 2 == 0)
            		{
               			holder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_odd);
            		}            		
               		else
               		{
               			holder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_even);
               		}
               		
               		break;
        		}
        		case MotionEvent.ACTION_CANCEL:
        		{
        			if (position % 2 == 0)
            		{
            			holder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_odd);
            		}
               		else
               		{
               			holder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_even);
               		}
        		}       			
        	}       	

        	// Returning false leaves the event to the row's click and long-click listeners.
        	return false;
        }
    };

    final View.OnLongClickListener poLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			
			// This only records the row. Returning false leaves the long press unconsumed, so any
			// context menu opens with m_nCurrentPos already set to this row.
			m_nCurrentPos = (Integer)v.getTag(R.id.imageId);
			
			return false;
		}
    };    
    
}
