/*
 * List view of folders on the external card that hold videos, topped by a header row for all
 * videos. requestVideoFolderList starts an asynchronous MediaStore query. When it completes,
 * QueryHandler turns each row's path into its folder, counts files per folder into "folder^count"
 * strings and installs a new adapter over them. Tapping a folder row opens VideoListsActivity for
 * that folder, and releasing a touch on the header opens it for all videos. The adapter, the click
 * listener and the touch listeners share m_oMediaFolderListData and row positions stored in view
 * tags.
 */
package kr.valnofen.tomplayerfull.lists;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.UtilDataHandler;
import kr.valnofen.tomplayerfull.util.UtilIntentHandler;
import kr.valnofen.tomplayerfull.video.VideoListsActivity;

public class MediaFolderListView extends ListView
{
	private static final String CLASS_TAG = "LocalMediaFolderListView";
	private Context m_oContext = null;
	/**
	 * Holds the query result only while setVideoFolderData reads it; onQueryComplete closes it
	 * right after.
	 */
	private Cursor m_oCursor = null;
	private QueryHandler m_oQueryHandler = null;
	
	/**
	 * "folder^count" entries in sorted folder order; element p backs adapter position p, which the
	 * click listener uses as an index.
	 */
	private ArrayList<String> m_oMediaFolderListData = null;
	private MediaFolderListAdapter m_oListAdapter = null;
	private RelativeLayout m_oLayoutAllMedias = null;
	private View m_oHeaderView;
	
	public MediaFolderListView(Context context)
	{
		super(context);
		
		Util.dLog("LocalMediaFolderListView", ">>> [MediaFolderListView] <<<");
		
		m_oQueryHandler = new QueryHandler(context.getContentResolver());
		m_oContext = context;
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		// Black divider, one pixel tall, between rows.
		ColorDrawable c = new ColorDrawable(Color.rgb(0,0,0));
		setDivider(c.getCurrent());
		setDividerHeight(1);
		setVerticalFadingEdgeEnabled(false);
		setFastScrollEnabled(true);
		
		// ADD Header Section
		m_oHeaderView = LayoutInflater.from(m_oContext).inflate(R.layout.item_list_media_folder_header, null);
		addHeaderView(m_oHeaderView);
		m_oLayoutAllMedias = (RelativeLayout)findViewById(R.id.media_main_allmedia_layout2);
		m_oLayoutAllMedias.setOnTouchListener(poAllMediaOnTouchListener);
	}
	
	public void requestVideoFolderList() 
	{
		// With a null filter no LIKE terms are added. The result arrives in
		// QueryHandler.onQueryComplete, not as a return value.
		getVideoFolderCursor(m_oQueryHandler, null);
	}
	
    /**
     * Builds the selection from a non-empty display name, one LIKE term per space-separated filter
     * word, and a path under /mnt/sdcard/. For filter "cat dog", keywords become {"%cat%",
     * "%dog%"}, bound in order to two "DISPLAY_NAME LIKE ?" terms. It returns null on both paths.
     */
    private Cursor getVideoFolderCursor(AsyncQueryHandler async, String filterstring) 
    {
    	String[] mCols = new String[] 
        {
			MediaStore.Video.Media._ID,
			MediaStore.Video.Media.DATA,
			MediaStore.Video.Media.DISPLAY_NAME,
			MediaStore.Video.Media.MINI_THUMB_MAGIC,
			MediaStore.Video.Media.DURATION,
			MediaStore.Video.Media.BUCKET_DISPLAY_NAME
        };
        
        StringBuilder where = new StringBuilder();
        where.append(MediaStore.Video.Media.DISPLAY_NAME + " != ''");
        
        String [] keywords = null;
        if (filterstring != null) 
        {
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
                where.append(MediaStore.Video.Media.DISPLAY_NAME + " LIKE ?");
            }
        }
        
        where.append(" AND ");
        where.append(MediaStore.Video.Media.DATA + " LIKE \"/mnt/sdcard/%\"");
        
        // The sort order is the full path; setVideoFolderData sorts the folder names again,
        // because a subfolder's files can sort between its parent's files.
        String whereclause = where.toString();
        if(async != null)
        {
            // Token 0 and a null cookie are passed; onQueryComplete does not read them.
            async.startQuery(0, null, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            		mCols, whereclause, keywords, MediaStore.Video.Media.DATA /*sortorder*/);
        } 
        else 
        {
            return null;
        }
        return null;
    }
	class QueryHandler extends AsyncQueryHandler
	{
		QueryHandler(ContentResolver res)
		{
			super(res);
		}
		
		/**
		 * Takes the second parsed field of each row as the path and strips the card prefix. It
		 * then cuts at the file name to keep the folder part. Example: "/mnt/sdcard/Movies/x.mp4"
		 * becomes "Movies/x.mp4", and the cut at "x.mp4" leaves "Movies/". A file at the card root
		 * leaves "", which the adapter shows as "/".
		 */
		void setVideoFolderData()
		{
			Util.dLog("LocalMediaFolderListView", ">>> [MediaFolderListView.setVideoFolderData] <<<");
			
			// DB에서 전달된 Data를 Parsing한다.
			UtilDataHandler oDataHandler = new UtilDataHandler(m_oCursor, 8);
			// The header shows the cursor's full row count, including rows whose parse returned
			// null.
			TextView TxtAllMediaCount = (TextView)m_oHeaderView.findViewById(R.id.item_list_media_folder_header_text_2);
			TxtAllMediaCount.setText(String.valueOf(m_oCursor.getCount()));
			
			String strTempMainFolderName;
			String strData;
			ArrayList<String> MainFolderNameArray = new ArrayList<String>();
			ArrayList<String> MainFolderNameCountArray = new ArrayList<String>();
			
			if (m_oCursor.moveToFirst()) 
			{
				MainFolderNameArray = new ArrayList<String>();
				do 
				{
					strData = oDataHandler.parseVideoData();
					if(strData != null)
					{
						String [] tempFileName;
						strTempMainFolderName = Util.getDataFromString(strData)[1].replace("/mnt/sdcard/", "");
						tempFileName = strTempMainFolderName.split("/");
						
						strTempMainFolderName = strTempMainFolderName.substring(0, 
								strTempMainFolderName.replace("/mnt/sdcard/", "").indexOf(tempFileName[tempFileName.length-1]));											
						
						MainFolderNameArray.add(strTempMainFolderName);
					}
				} while (m_oCursor.moveToNext());
			}
			
			// Sorted folder names put equal names together, so they are counted per group
			Collections.sort(MainFolderNameArray);
			// Counts runs of equal names. Example: ["A/", "A/", "B/"]; at i=1 the count becomes 2,
			// at i=2 the names differ so "A/^2" is emitted and the count resets to 1. After the
			// loop, "B/^1" is emitted for the last run.
			int nTotalCount = 1;
			for(int i=1; i<MainFolderNameArray.size(); i++)
			{
				if(MainFolderNameArray.get(i).toString().equals(MainFolderNameArray.get(i-1).toString()) == false)
				{
					MainFolderNameCountArray.add(MainFolderNameArray.get(i-1).toString() + "^" +String.valueOf(nTotalCount));
					nTotalCount = 1;
				}
				else
				{
					nTotalCount++;
				}
			}
			// Guards the final emit, so an empty cursor yields an empty list.
			if(MainFolderNameArray.size() > 0)
			{
				MainFolderNameCountArray.add(MainFolderNameArray.get(MainFolderNameArray.size() - 1).toString() + "^" +String.valueOf(nTotalCount));
			}
			m_oMediaFolderListData = MainFolderNameCountArray;
		}
		
		/**
		 * Keeps only the text before the first "/" after the prefix, that is the top-level folder.
		 * It then counts runs of equal adjacent names in cursor order.
		 */
		void setPhotoFolderData()
		{
			Util.dLog("LocalMediaFolderListView", ">>> [MediaFolderListView.setVideoFolderData] <<<");
			
			// DB에서 전달된 Data를 Parsing한다.
			UtilDataHandler oDataHandler = new UtilDataHandler(m_oCursor, 9);
			TextView TxtAllMediaCount = (TextView)m_oHeaderView.findViewById(R.id.item_list_media_folder_header_text_2);
			TxtAllMediaCount.setText(String.valueOf(m_oCursor.getCount()));
			
			String strTempMainFolderName;
			String strData;
			ArrayList<String> MainFolderNameArray = new ArrayList<String>();
			ArrayList<String> MainFolderNameCountArray = new ArrayList<String>();
			
			if (m_oCursor.moveToFirst()) 
			{
				MainFolderNameArray = new ArrayList<String>();
				do 
				{
					strData = oDataHandler.parsePhotoData();
					if(strData != null)
					{
 						strTempMainFolderName = Util.getDataFromString(strData)[1].replace("/mnt/sdcard/", "");
						strTempMainFolderName = strTempMainFolderName.substring(0, 
								strTempMainFolderName.replace("/mnt/sdcard/", "").indexOf("/"));
						
						MainFolderNameArray.add(strTempMainFolderName);
					}
				} while (m_oCursor.moveToNext());
			}
			
			int nTotalCount = 1;
			for(int i=1; i<MainFolderNameArray.size(); i++)
			{
				if(MainFolderNameArray.get(i).toString().equals(MainFolderNameArray.get(i-1).toString()) == false)
				{
					MainFolderNameCountArray.add(MainFolderNameArray.get(i-1).toString() + "^" +String.valueOf(nTotalCount));
					nTotalCount = 1;
				}
				else
				{
					nTotalCount++;
				}
			}
			if(MainFolderNameArray.size() > 0)
			{
				MainFolderNameCountArray.add(MainFolderNameArray.get(MainFolderNameArray.size() - 1).toString() + "^" +String.valueOf(nTotalCount));
			}
			m_oMediaFolderListData = MainFolderNameCountArray;
		}
		
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor)
		{
			Util.dLog("LocalMediaFolderListView", ">>> [MediaFolderListView.onQueryComplete] <<<");
			
			// A null cursor leaves the previous list and adapter in place.
			if(cursor != null)
			{
				if(m_oMediaFolderListData == null)
				{
					m_oMediaFolderListData = new ArrayList<String>();
				}
				else
				{
					m_oMediaFolderListData.clear();
				}
				m_oCursor = cursor;
				
				// Must run before close, because it reads the rows through m_oCursor.
				setVideoFolderData();
				// The rows are copied, so the cursor is no longer needed.
				cursor.close();
				// A new adapter is set after every completed query.
				m_oListAdapter = new MediaFolderListAdapter(m_oMediaFolderListData);
				setAdapter(m_oListAdapter);
			}
		}
	}
	
	/**
	 * The R.id.imageId tag holds the adapter position set in getView, which indexes
	 * m_oMediaFolderListData. item[0] is the folder part, such as "Movies/", passed on as
	 * FOLDER_NAME.
	 */
	final OnClickListener poOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View vo)
		{
			Util.dLog("LocalMediaFolderListView", ">>> [MediaFolderListView.poOnClickListener.onClick] <<<");
			Bundle oParam = null;
			
			int pos = (Integer)vo.getTag(R.id.imageId);
			Util.dLog("LocalMediaFolderListView", ">>> [MediaFolderListView.poOnClickListener.onClick()>> (Integer)v.getTag(R.id.imageId)] <<<" + String.valueOf(pos));
			
			String strItems = m_oMediaFolderListData.get(pos);

			String[] item = Util.getDataFromString(strItems);
			oParam = new Bundle();
			oParam.putString("TYPE", "SUBVIDEO_LIST");
			oParam.putString("FOLDER_NAME", item[0]);
			UtilIntentHandler.nextActivity(m_oContext, VideoListsActivity.class, oParam);
		}
	};
	
	/**
	 * Highlights on down. On up it restores the background and opens all videos; on cancel it only
	 * restores. It returns true for every event, so the touch is fully consumed here.
	 */
	final OnTouchListener poAllMediaOnTouchListener = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View vo, MotionEvent motionEvent)
		{
			final int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
			switch (action)
			{
				case MotionEvent.ACTION_DOWN:
					{
						vo.setBackgroundResource(R.drawable.bg_common_list_action);
					}
					break;
					
				case MotionEvent.ACTION_UP:
					{
						vo.setBackgroundResource(R.drawable.bg_common_list_odd);
						
						Bundle oParam = new Bundle();
						oParam.putString("TYPE", "ALL_VIDEO");
						UtilIntentHandler.nextActivity(m_oContext, VideoListsActivity.class, oParam);
					}
					break;
					
				case MotionEvent.ACTION_CANCEL:
					{
						vo.setBackgroundResource(R.drawable.bg_common_list_odd);
					}
					break;
			}
			return true;
		}
	};
	
	/**
	 * Highlights the row on down and restores its alternating background by position parity on up
	 * or cancel. It returns false so the row's click listener still fires on a tap.
	 */
	final OnTouchListener poItemOnTouchListener = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View vo, MotionEvent motionEvent)
		{
			final int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
			ViewHolder holder = (ViewHolder)vo.getTag();
			int position = (Integer)holder.oListlayout.getTag();
			switch (action)
			{
				case MotionEvent.ACTION_DOWN:
				{
					holder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_action);
				}
				break;
				
				case MotionEvent.ACTION_UP:
				{
					if(position % 2 == 0)
					{
						holder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_odd);
					}
					else
					{
						holder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_even);
					}
				}
				break;
				
				case MotionEvent.ACTION_CANCEL:
				{
					if(position % 2 == 0)
					{
						holder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_odd);
					}
					else
					{
						holder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_even);
					}
				}
				break;
			}
			return false;
		}
	};

	/******************* [Adapter] *******************/
	class ViewHolder
	{
		RelativeLayout oListlayout;
		LinearLayout oMediaFolderLayout;
		
		TextView txt1;
		TextView txt2;
	} 

	/**
	 * The m_* view fields only hold the row bound last; the ViewHolder stored in each row's tag is
	 * what later binds read.
	 */
	class MediaFolderListAdapter extends ArrayAdapter<String>
	{
		private ViewHolder m_oHolder;
		private RelativeLayout m_oListLayout;
		private LinearLayout m_oMediaFolderLayout;
		private TextView m_tvTxt1;
		private TextView m_tvTxt2;
		
		public MediaFolderListAdapter(List<String> objects)
		{
			super(m_oContext, 0, objects);
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			String strItems;
			String[] item;
			if(convertView == null)
			{
				convertView = LayoutInflater.from(m_oContext).inflate(R.layout.item_list_media_folder, null);
				m_oListLayout = (RelativeLayout)convertView.findViewById(R.id.item_list_media_folder_layout);
				m_oMediaFolderLayout = (LinearLayout)convertView.findViewById(R.id.item_list_media_folder_data_layout);
				m_tvTxt1 = (TextView)convertView.findViewById(R.id.item_list_media_folder_text_1);
				m_tvTxt2 = (TextView)convertView.findViewById(R.id.item_list_media_folder_text_2);
			
				m_oHolder = new ViewHolder();
				m_oHolder.oListlayout = m_oListLayout;
				m_oHolder.oMediaFolderLayout = m_oMediaFolderLayout;
				m_oHolder.txt1 = m_tvTxt1;
				m_oHolder.txt2 = m_tvTxt2;
				convertView.setTag(m_oHolder);
			}
			else
			{
				m_oHolder = (ViewHolder)convertView.getTag();
			}
			
			// Even positions get bg_common_list_odd and odd positions get bg_common_list_even. The
			// touch listener uses the same mapping, so releasing restores the right background.
			if(position%2 == 0)
			{
				m_oHolder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_odd);
			}
			else
			{
				m_oHolder.oListlayout.setBackgroundResource(R.drawable.bg_common_list_even);
			}
			
			strItems = getItem(position);
			item = Util.getDataFromString(strItems);
			
			// "Movies/Trailers/" splits to ["Movies", "Trailers"] because trailing empties are
			// dropped, so "Trailers" is shown. A root entry "" splits to [""] and is shown as "/".
			String[] tmpFolderNameList = item[0].split("/");
			if(tmpFolderNameList[tmpFolderNameList.length - 1].equals("")) {
				m_oHolder.txt1.setText("/");
			} else {
				m_oHolder.txt1.setText(tmpFolderNameList[tmpFolderNameList.length - 1]);
			}
			m_oHolder.txt2.setText(item[1]);
			
			// The position is stored twice: on the layout for the touch listener's parity and
			// under R.id.imageId for the click listener. The plain tag on convertView stays the
			// ViewHolder.
			m_oHolder.oListlayout.setTag(position);
			convertView.setTag(R.id.imageId, position);
			convertView.setOnClickListener(poOnClickListener);
			convertView.setOnTouchListener(poItemOnTouchListener);
			return convertView;
		}
	}

}
