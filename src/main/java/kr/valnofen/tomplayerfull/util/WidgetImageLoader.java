/*
 * Loads album artwork off the UI thread and hands it to a caller's callback. A caller first sets a
 * fallback image with setDefaultImage and then calls getImageDrawableAsync once per album id. The
 * background step parses the id and asks UtilAlbumArtHandler's cached-artwork lookup, passing the
 * fallback along. The result is delivered back on the UI thread.
 */
package kr.valnofen.tomplayerfull.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

public class WidgetImageLoader {
	private static final String CLASS_TAG = "AsyncImageLoaderFromFile";
	
	private BitmapDrawable m_oDefaultDrawable = null;
	
	public void setDefaultImage(Resources r, int nId){
		Bitmap b = BitmapFactory.decodeResource(r, nId);
		m_oDefaultDrawable = new BitmapDrawable(r, b);
		// Filtering and dithering are turned off, so the fallback bitmap is drawn as decoded.
		m_oDefaultDrawable.setFilterBitmap(false);
		m_oDefaultDrawable.setDither(false);
	}

	public void getImageDrawableAsync(final Context context, final String strAlbumId, final getBitmapCallback callback) {	
		new AsyncTask<String, Void, Drawable>() {
			// The raw id string is passed back to the callback as its url argument.
			String url = strAlbumId;

			@Override
			protected Drawable doInBackground(String... params) {

				// An id that does not parse as a long, such as "abc", is logged and looked up as
				// 0.
				long lAlbumId = 0;
				UtilAlbumArtHandler oAlbumArtHandler = UtilAlbumArtHandler.getInstance();
				try {
					lAlbumId = Long.valueOf(strAlbumId);
				}catch(Exception e) {
					Util.dLog(CLASS_TAG, "[>>>>>>>>>>>>>>> getImageDrawableAsync [strAlbumId] : " + strAlbumId);
					e.printStackTrace();
				}
				// If setDefaultImage was never called, null is passed as the fallback.
				return oAlbumArtHandler.getCachedArtwork(context, lAlbumId, m_oDefaultDrawable);
			}

			@Override
			protected void onPostExecute(Drawable thumbnail) {
				// A null result produces no callback at all.
				if (thumbnail != null) {
					callback.onBitmapLoaded(thumbnail, url);
				}
			}
		}.execute(strAlbumId);
	}

	public interface getBitmapCallback {
		public void onBitmapLoaded(Drawable d, String url);
	}
	
	
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
