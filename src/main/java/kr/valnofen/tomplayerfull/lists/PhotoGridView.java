/*
 * Shows SD card images as a grid of micro thumbnails and opens a tapped image in a viewer. A
 * request builds a MediaStore query and starts it on the AsyncQueryHandler. onQueryComplete copies
 * each cursor row into m_oPhotoListData as a string and closes the cursor. Once a request has set
 * the list type, it also starts ImageDownloaderAsyncTask on thumbnail URIs built from each row's
 * first field. That task loads one drawable per row off the UI thread, then installs a new
 * ImageAdapter and records the row list that goes with it; taps resolve a cell's stored position
 * against that recorded list.
 */
package kr.valnofen.tomplayerfull.lists;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import kr.valnofen.tomplayerfull.R;
import kr.valnofen.tomplayerfull.util.Util;
import kr.valnofen.tomplayerfull.util.UtilDataHandler;

public class PhotoGridView extends GridView {


	/**
	 * Value a request stores in m_nListType; onQueryComplete builds thumbnails only while the type
	 * equals it.
	 */
	private static final int CONSTANTS_TYPE_PHOTOS	= 0x01;
	private static final String CLASS_TAG			= "LocalPhotoGridView";	    
	
	/**
	 * Normal and pressed cell backgrounds, decoded once in the constructor and shared by every
	 * cell through poItemOnTouchListener.
	 */
	private Drawable m_oDrawPhotoDefault = null;
	private Drawable m_oDrawPhotoDefaultOn = null;
	
	private Context m_oContext = null;
	/**
	 * Cursor of the query being read; it is set in onQueryComplete, read by setPhotosData and
	 * closed right after, so it is valid only inside that call.
	 */
	private Cursor m_oCursor = null;
	private QueryHandler m_oQueryHandler = null;
	/**
	 * Rows parsed from the latest finished query, one string per image; the list is emptied and
	 * refilled on each result.
	 */
	private ArrayList<String> m_oPhotoListData = null;
	// The rows of the grid on screen; a newer query's rows take their place with its grid.
	private ArrayList<String> m_oShownPhotoListData = null;
	private ImageAdapter m_oImageAdapter = null;
	/**
	 * Stays 0 until a request runs.
	 */
	private int m_nListType = 0;
	
	public PhotoGridView(Context context) {
		 super(context);

		 Util.dLog(CLASS_TAG, ">>> [PhotoGridView] <<<");
		 
		 m_nListType = 0;
		 m_oQueryHandler = new QueryHandler(context.getContentResolver());
		 m_oContext = context;
		 
		// As many columns of at least 152 px as fit across the width, stretched to share the
		// leftover space, with 2 px gaps.
		setNumColumns(GridView.AUTO_FIT);                
		setVerticalSpacing(2);
		setHorizontalSpacing(2);
		setColumnWidth(152);
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);                
		setGravity(Gravity.CENTER);		
		
		Bitmap bmpPhotoDefault = BitmapFactory.decodeResource(getResources(), R.drawable.list_photo_default);
		Bitmap bmpPhotoDefaultOn = BitmapFactory.decodeResource(getResources(), R.drawable.list_photo_default_on);
		m_oDrawPhotoDefault = new BitmapDrawable(bmpPhotoDefault);
		m_oDrawPhotoDefaultOn = new BitmapDrawable(bmpPhotoDefaultOn);
		
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
	
	
	
	public void requestPhotoList()
	{
		// The type is set before the query starts so the result builds thumbnails; the null filter
		// adds no name keywords, and "" asks for every image under /mnt/sdcard.
		m_nListType = CONSTANTS_TYPE_PHOTOS;	
		getPhotoCursor(m_oQueryHandler, null, "");
	}
	
	public void requestPhotoList(String strFolderName)
	{
		m_nListType = CONSTANTS_TYPE_PHOTOS;		
		// Images below this folder at any depth match, because the pattern ends in "/%".
		getPhotoCursor(m_oQueryHandler, null, strFolderName);
	}
	
	
	/**
	 * Queries the SD card images; the result arrives through the query handler.
	 * 
	 * @param async       	if not null, then the query is asynchronous using 
	 *                      AsyncQueryHandler. see AsyncQueryHandler for details.
	 * @param filterstring  used to filter by display name. 
	 * @param strFolderName folder below the SD card root, or "" for all images.
	 * @return              always null.
	 */
	private Cursor getPhotoCursor(AsyncQueryHandler async, String filterstring, String strFolderName) {
		Log.d(CLASS_TAG, ">>> [getPhotoCursor()] <<<");
		

		String[] mCols = new String[] {
				Images.Media._ID,
				Images.Media.DATA,
				Images.Media.DISPLAY_NAME,
				Images.Media.MINI_THUMB_MAGIC,
				Images.Media.BUCKET_DISPLAY_NAME
		};        	
		
		// Every clause is joined with AND, starting from a non-empty display name.
		StringBuilder where = new StringBuilder();
		where.append(Images.Media.DISPLAY_NAME + " != ''");
		
		String[] keywords = null;
		
		if (filterstring != null) {
			// Each space-separated word becomes one "%word%" argument and one LIKE ? placeholder,
			// so the name must contain every word; e.g. "cat dog" gives two placeholders with
			// "%cat%" and "%dog%".
			String[] searchWords = filterstring.split(" ");
			keywords = new String[searchWords.length];
			Collator col = Collator.getInstance();
			col.setStrength(Collator.PRIMARY);
			for (int i = 0; i < searchWords.length; i++) {
				keywords[i] = '%' + searchWords[i] + '%';
			}
			
			for (int i = 0; i < searchWords.length; i++) {
				where.append(" AND ");
				where.append(Images.Media.DISPLAY_NAME + " LIKE ?");
			}
		}
		
		where.append(" AND ");
		
		if (strFolderName.equals("")) {
			where.append(Images.Media.DATA + " LIKE \"/mnt/sdcard/%\"");
		} else {
			// the folder name goes in as an argument so quotes in it cannot break the query
			where.append(Images.Media.DATA + " LIKE ?");
			// The folder argument goes last because its placeholder is appended after the keyword
			// placeholders; e.g. folder "DCIM" with no keywords gives args ["/mnt/sdcard/DCIM/%"].
			String[] args = (keywords == null) ? new String[1] : Arrays.copyOf(keywords, keywords.length + 1);
			args[args.length - 1] = "/mnt/sdcard/" + strFolderName + "/%";
			keywords = args;
		}		
		
		
		String whereclause = where.toString();
		Cursor c = null;
		if (async != null) {
			// Rows come back sorted by display name; onQueryComplete does not read the token or
			// cookie.
			async.startQuery(0, null, Images.Media.EXTERNAL_CONTENT_URI, mCols, whereclause, keywords, Images.Media.DISPLAY_NAME);
		}
		return c;
	}
	

	/**
	 * after drawable Image download act.
	 */
	private void downloadComplete(Drawable[] result)
	{
		Log.d(CLASS_TAG,"downloadComplete().result.lenght= " + result.length);
		
		// A fresh adapter per result replaces the whole grid content.
		m_oImageAdapter = new ImageAdapter(m_oContext, result);    	
        setAdapter(m_oImageAdapter);	
	}
	

	private class ImageDownloaderAsyncTask extends AsyncTask<Uri, Integer, Drawable[]> {
		/**
		 * The field initializer runs when setPhotosData constructs the task on the UI thread,
		 * copying the rows there, so a later query clearing m_oPhotoListData cannot change the
		 * rows paired with this task's drawables.
		 */
		private final ArrayList<String> m_oListData = new ArrayList<String>(m_oPhotoListData);

		protected Bitmap loadThumbnailImage(String strUri) 
		{
			// The id is the text after the last "/" of the URI built in setPhotosData; e.g. a URI
			// ending in "/42" gives 42, which getThumbnail takes as the original image's id.
			int nOriginalImageId =  Integer.parseInt(strUri.substring(strUri.lastIndexOf("/")+ 1, strUri.length()));
			StringTokenizer st = new StringTokenizer(strUri);
			while (st.hasMoreTokens()) {
				System.out.println( st.nextToken("/"));
			}

			return Images.Thumbnails.getThumbnail(m_oContext.getContentResolver(), nOriginalImageId, Images.Thumbnails.MICRO_KIND, null);
		}

		@Override
		protected Drawable[] doInBackground(Uri... uris) 
		{
			// One drawable per URI in the same order, so index i of the result matches row i of
			// m_oListData.
			Drawable[] images  = new Drawable[uris.length];
			for (int i = 0; i < uris.length; i++) 
			{
				try 
				{
					images[i] = new BitmapDrawable(loadThumbnailImage(uris[i].toString()));

				} 
				catch (Exception e) 
				{
					// Any failure, including an id that is not a number, puts the default cell
					// image in that slot instead of ending the whole load.
					images[i] = getResources().getDrawable(R.drawable.list_photo_default);
				}
				// Reports how many thumbnails are done, counting from 1.
				publishProgress(new Integer[] {(i + 1)});
			}

			return images;
		}
		@Override
		protected void onPostExecute(Drawable[] images) 
		{				
			// Runs on the UI thread; the row list is swapped in just before the adapter, so taps
			// resolve against the rows behind the drawables now shown.
			m_oShownPhotoListData = m_oListData;
			downloadComplete(images);
		}
		
	}

	/**
	 * Backs the grid with a fixed array of drawables; getCount is its length, and getItem and
	 * getItemId both return the position itself.
	 */
	private class ImageAdapter extends BaseAdapter 
	{

		private Drawable[] images;

		public ImageAdapter(Context c, Drawable[] images) 
		{                                           	
			// Writes the outer view's context field, not a field of the adapter.
			m_oContext = c;           
			this.images = images;            

		}

		public int getCount() 
		{
			return images.length;                
		}

		public Object getItem(int position) 
		{
			return position;                
		}

		public long getItemId(int position) 
		{
			return position;                
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{

			ImageView imageView;

			if (convertView == null) 
			{

				imageView = new ImageView(m_oContext);
				// New cells are fixed at 152 x 164 px, matching the column width set in the
				// constructor.
				imageView.setLayoutParams(new AbsListView.LayoutParams(152,164));
				imageView.setAdjustViewBounds(false);
				imageView.setPadding(1, 1, 1, 1);
			} 
			else 
			{
				imageView = (ImageView) convertView;
			}                 

			// Resets whatever background a recycled cell kept from touch feedback.
			imageView.setBackgroundResource(R.drawable.list_photo_default);

			try
			{
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// This padding replaces the 1 px set at creation, leaving a frame of the
				// background around the thumbnail and a taller strip below it.
				imageView.setPadding(6, 6, 6, 20) ;

				imageView.setImageDrawable(images[position]);
			}
			catch(Exception ex)
			{
				// An index outside the array or any other failure shows the platform delete icon.
				imageView.setImageResource(android.R.drawable.ic_delete);
			}
			// The position stored here is an index into m_oShownPhotoListData. The click listener
			// depends on that.
			imageView.setTag(R.id.imageId, position);
			imageView.setOnClickListener(poOnClickListener);
			imageView.setOnTouchListener(poItemOnTouchListener);

			return imageView;
		}
	}
	
    /**
     * Delivers query results on the thread that created it, the one that ran the view's
     * constructor.
     */
    class QueryHandler extends AsyncQueryHandler {
    	 
        QueryHandler(ContentResolver res) {
        	super(res);
        }        
        
        void setPhotosData()
        {
        	Util.dLog(CLASS_TAG, ">>> [setPhotosData] <<<");
        	
        	UtilDataHandler oDataHandler = new UtilDataHandler(m_oCursor, 9);
        	String strData = "";
        	
        	if (m_oCursor.moveToFirst()) {
        	    do {
        	    	strData = oDataHandler.parsePhotoData();
        	    	// Rows the parser returns null for are left out, so list indexes need not
        	    	// match cursor positions.
        	    	if (strData != null) {
        	    		m_oPhotoListData.add(strData);
        	    	}
        	    } while (m_oCursor.moveToNext());
        	}
        	
        	
        	Uri[] PhotoThumbUris = new Uri[m_oPhotoListData.size()];
        	String[] item = null;
        	
        	for (int i=0; i<m_oPhotoListData.size(); i++)
        	{
        		item = Util.getDataFromString(m_oPhotoListData.get(i));    
        		// The first field of each row is appended to the thumbnails content URI;
        		// loadThumbnailImage takes it back off as the image id.
        		PhotoThumbUris[i] = android.net.Uri.withAppendedPath(Images.Thumbnails.EXTERNAL_CONTENT_URI, item[0]);  
        	}     
        	
            // Constructing the task snapshots m_oPhotoListData, which is complete at this point.
            new ImageDownloaderAsyncTask().execute(PhotoThumbUris);
        }
        
       
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) 
        {
        	Util.dLog(CLASS_TAG, ">>> [onQueryComplete] <<<");
        	if (cursor != null)
        	{
        		// The list object is kept across results and only emptied; each task's own copy
        		// keeps the rows on screen apart from it.
        		if (m_oPhotoListData == null)
        		{        			
        			m_oPhotoListData = new ArrayList<String>();
        		}
        		else
        		{
        			m_oPhotoListData.clear();   
        		}
        		      		
        		m_oCursor = cursor;
        		
                // type filter
                if ( m_nListType == CONSTANTS_TYPE_PHOTOS)
                { 
                	setPhotosData();                	
                }                
                // The rows are copied, so the cursor is no longer needed.
                cursor.close();
        	}
        }
    }
    
    /**
     * - set click listener - opens the photo in an image viewer
     *
     */   
    final View.OnClickListener poOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	
        	Util.dLog(CLASS_TAG, ">>> [PhotoListView.poOnClickListener.onClick] <<<");
        	
			int pos = (Integer)v.getTag(R.id.imageId);

       		// Element 1 of the row is taken as the file path and opened with ACTION_VIEW for any
       		// image type.
       		String[] item = Util.getDataFromString(m_oShownPhotoListData.get(pos));
			
       		Intent intent = new Intent(Intent.ACTION_VIEW); 
       		Uri uri = Uri.fromFile(new File(item[1]));
       		intent.setDataAndType(uri, "image/*");
        	m_oContext.startActivity(intent);   
        }
    };
    

    final View.OnTouchListener poItemOnTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) 
        {
        	int action = event.getAction();
        	
        	switch(action)
        	{
        		//touch - initial
        		case MotionEvent.ACTION_DOWN:
        		{
        			// Pressed look while the finger is down; the cell's click listener still runs
        			// because false is returned below.
        			v.setBackgroundDrawable(m_oDrawPhotoDefaultOn);
        			break;
        		}
        		//untouch
        		case MotionEvent.ACTION_UP:
        		{
        			v.setBackgroundDrawable(m_oDrawPhotoDefault);
        			break;
        		}
        		case MotionEvent.ACTION_CANCEL:
        		{
        			v.setBackgroundDrawable(m_oDrawPhotoDefault);;
        			break;
        		}
        			
        			
        	}
        	return false;
        }
    };

    
    
}
