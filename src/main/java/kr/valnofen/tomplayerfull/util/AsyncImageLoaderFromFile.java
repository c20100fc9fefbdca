/*
 * Loads album artwork into list ImageViews off the main thread and drops any result that arrives
 * after its view has been rebound to another key. setImageDrawableAsyncRaw records the view's
 * current key in iv_itemlist, then getImageDrawableAsync looks in a strong map, then a
 * soft-reference map, and only on a miss in both starts an AsyncTask that asks UtilAlbumArtHandler
 * for the drawable. Both maps are static, so every loader instance shares them. setDefaultImage
 * must run before any load, because its drawable is passed to the handler, which reads its
 * bitmap's width and height as the target size.
 */
package kr.valnofen.tomplayerfull.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class AsyncImageLoaderFromFile {
		private static final String CLASS_TAG = "AsyncImageLoaderFromFile";
		/**
		 * Strong cache keyed by album id string; every non-null result is added, including the
		 * default drawable the handler returns when an album has no art.
		 */
		private static HashMap<String, Drawable> url_rawdata = new HashMap();
		private static HashMap<String, SoftReference<Drawable>> static_url_rawdata = new HashMap();
		/**
		 * Fallback drawable; stays null until setDefaultImage runs.
		 */
		private BitmapDrawable m_oDefaultDrawable = null;
		/**
		 * Holds at most one pending key per ImageView, so a reused list row accepts only the image
		 * for its latest key.
		 */
		private ImageView_ItemList iv_itemlist = new ImageView_ItemList();

		public static abstract interface getBitmapCallback {
			public abstract void onBitmapLoaded(Drawable bitmap, String url);
		}

		public static abstract interface ImageCallback {
			public abstract void imageLoaded(Drawable imageDrawable, String imageUrl);
		}

		public void setDefaultImage(Context context, int nId) {
			Resources r = context.getResources();
			Bitmap b = BitmapFactory.decodeResource(r, nId);
			m_oDefaultDrawable = new BitmapDrawable(context.getResources(), b);
			m_oDefaultDrawable.setFilterBitmap(false);
			m_oDefaultDrawable.setDither(false);
		}

		/**
		 * Forwards unchanged to setImageDrawableAsyncRaw.
		 */
		public void setImageDrawableAsync(final Context context, final ImageView v, final String strAlbumId) {
			setImageDrawableAsyncRaw(context, v, strAlbumId);
		}

		public void setImageDrawableAsyncRaw(final Context context, ImageView iv, final String strAlbumId) {
			final WeakReference<ImageView> weak_iv = new WeakReference<ImageView>(iv);
			// Recorded before the lookup because a cache hit calls back synchronously, and
			// Contains must already see this key at that point.
			iv_itemlist.Reset(iv, strAlbumId);
			try {
				getImageDrawableAsync(context, strAlbumId, new getBitmapCallback() {
					public void onBitmapLoaded(Drawable bm, String album_artwork_key) {
						ImageView iv = null;

						if (weak_iv != null)
							iv = weak_iv.get();
						// Draws only if the view still exists and its latest key equals the
						// delivered one; for example, a row bound to "12" and then rebound to "34"
						// ignores the late "12" result.
						if ((iv != null) && (iv_itemlist.Contains(iv, album_artwork_key))) {
							if (bm != null) {
								iv.setImageDrawable(bm);
							}
						} else {
							Util.iLog("AsyncImageLoader.setImageDrawableAsync", "drawing skip");
							if(iv != null)
								Util.dLog(CLASS_TAG,"[>>>>>>>>>>>>>>> bm.recycle <<<<<<<<<<<<<<<<]");
						}
					}
				});
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		public void getImageDrawableAsync(final Context context, final String strAlbumId, final getBitmapCallback callback) {
			Drawable rawdata = url_rawdata.get(strAlbumId);
			if (rawdata != null) {
				callback.onBitmapLoaded(rawdata, strAlbumId);
			} else {
				url_rawdata.remove(strAlbumId);

				// Second tier: a soft-referenced copy that lives only until the garbage collector
				// clears it; a live hit is promoted back into the strong map.
				SoftReference<Drawable> ref_rawdata = static_url_rawdata.get(strAlbumId);
				if (ref_rawdata != null)
					rawdata = ref_rawdata.get();
				else
					rawdata = null;
				if (rawdata != null) {
					url_rawdata.put(strAlbumId, rawdata);
					callback.onBitmapLoaded(rawdata, strAlbumId);
				} else {
					static_url_rawdata.remove(strAlbumId);
					new AsyncTask<String, Void, Drawable>() {
						String url = strAlbumId;

						protected Drawable doInBackground(String[] params) {
								final UtilAlbumArtHandler oAlbumArtHandler = UtilAlbumArtHandler.getInstance();
								long lAlbumId = 0L;
								try {
									// A non-numeric key throws, is logged, and leaves lAlbumId at
									// 0, so album 0 is looked up instead.
									lAlbumId = Long.valueOf(strAlbumId);
								} catch(Exception oEx) {
									Util.dLog(CLASS_TAG, "[>>>>>>>>>>>>>>> getImageDrawableAsync [strAlbumId] : " + strAlbumId);
									oEx.printStackTrace();
								}
								return oAlbumArtHandler.getCachedArtwork(context, lAlbumId, m_oDefaultDrawable);
						}

						protected void onPostExecute(Drawable bitmap) {
							// onPostExecute runs on the main thread, so the cache update and the
							// callback happen there; a null result leaves both maps untouched and
							// the callback is never called.
							if (bitmap != null) {
								url_rawdata.put(url, bitmap);
								static_url_rawdata.put(url, new SoftReference(bitmap));
								callback.onBitmapLoaded(bitmap, url);
							}
						}
					}
					.execute(new String[] { strAlbumId });
				}
			}
		}

		private static class ImageView_Item {
			public String url = null;
			public WeakReference<ImageView> weak_iv = null;

			public ImageView_Item(ImageView iv, String url) {
				this.url = url;
				this.weak_iv = new WeakReference(iv);
			}
		}

		private static class ImageView_ItemList extends ArrayList<AsyncImageLoaderFromFile.ImageView_Item> {
			private static final long serialVersionUID = 1L;

			private void Remove(ImageView iv) {
				int index = IndexOf(iv);
				if (index >= 0)
					remove(index);
			}

			public void Reset(ImageView iv, String url) {
				Remove(iv);
				// A null or empty key clears the view's entry without adding a new one, so any
				// result still in flight for that view is skipped.
				if ((url != null) && (url.length() != 0))
					add(new AsyncImageLoaderFromFile.ImageView_Item(iv, url));
			}

			private int IndexOf(ImageView iv) {
				for (int i = 0; i < size(); i++) {
					AsyncImageLoaderFromFile.ImageView_Item item = get(i);
					if ((item.weak_iv != null) && (item.weak_iv.get() == iv)) {
						return i;
					}
				}
				return -1;
			}

			public boolean Contains(ImageView iv, String url) {
				Cleaning();
				for (int i = 0; i < size(); i++) {
					AsyncImageLoaderFromFile.ImageView_Item item = get(i);
					if ((item.weak_iv != null) && (item.weak_iv.get() == iv) && (item.url.equals(url))) {
						return true;
					}
				}
				return false;
			}

			private void Cleaning() {
				for (int i = 0; i < size(); i++) {
					AsyncImageLoaderFromFile.ImageView_Item item = get(i);
					if ((item.weak_iv == null) || (item.weak_iv.get() == null)) {
						// The decrement keeps i on the element that shifted into the removed slot.
						remove(i--);
					}
				}
			}
		}
	}
