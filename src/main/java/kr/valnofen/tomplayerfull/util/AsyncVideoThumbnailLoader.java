/*
 * Loads video thumbnails into list ImageViews on an AsyncTask and skips any result that reaches a
 * view now bound to another video id. setImageDrawableAsyncRaw records the view's current id in
 * iv_itemlist, then getImageDrawableAsync starts a new task on every call that asks
 * UtilAlbumArtHandler for the thumbnail. Unlike the artwork loader, it keeps no cache of its own
 * and relies on the handler's.
 */
package kr.valnofen.tomplayerfull.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AsyncVideoThumbnailLoader {
		private ImageView_ItemList iv_itemlist = new ImageView_ItemList();

		public static abstract interface getBitmapCallback {
			public abstract void onBitmapLoaded(Drawable bitmap, String url);
		}

		public static abstract interface ImageCallback {
			public abstract void imageLoaded(Drawable imageDrawable, String imageUrl);
		}

		public void setImageDrawableAsync(final Context context, final ImageView v, final String strVideoId) {
			setImageDrawableAsyncRaw(context, v, strVideoId);
		}

		public void setImageDrawableAsyncRaw(final Context context, ImageView iv, final String strVideoId) {
			final WeakReference<ImageView> weak_iv = new WeakReference<ImageView>(iv);
			// Registered before the task starts, so the view's latest id is known when the result
			// arrives on the main thread.
			iv_itemlist.Reset(iv, strVideoId);
			try {
				getImageDrawableAsync(context, strVideoId, new getBitmapCallback() {
					public void onBitmapLoaded(Drawable bm, String strVideoId) {
						ImageView iv = null;

						if (weak_iv != null)
							iv = weak_iv.get();
						// A result for an earlier id, or for a view that has been collected, is
						// logged and not drawn.
						if ((iv != null) && (iv_itemlist.Contains(iv, strVideoId))) {
							if (bm != null) {
								iv.setImageDrawable(bm);
							}
						} else {
							Util.iLog("AsyncImageLoader.setImageDrawableAsync", "drawing skip");
						}
					}
				});
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		public void getImageDrawableAsync(final Context context, final String strVideoId, final getBitmapCallback callback) {
			new AsyncTask<String, Void, Drawable>() {
				String url = strVideoId;

				protected Drawable doInBackground(String[] params) {
						final UtilAlbumArtHandler oAlbumArtHandler = UtilAlbumArtHandler.getInstance();
						long lVideoId = 0L;
						try {
							// An id that is not a number leaves lVideoId at 0, so the thumbnail
							// for video 0 is requested.
							lVideoId = Long.valueOf(strVideoId);
						} catch(Exception oEx) {
							oEx.printStackTrace();
						}
						// The handler returns its default video thumbnail when the provider has
						// none, so onPostExecute normally receives a drawable and calls back.
						return oAlbumArtHandler.getCachedDrawableThumbnail(context, lVideoId);
				}

				protected void onPostExecute(Drawable bitmap) {
					if (bitmap != null) {
						callback.onBitmapLoaded(bitmap, url);
					}
				}
			}
			.execute(new String[] { strVideoId });
		}

		private static class ImageView_Item {
			public String url = null;
			public WeakReference<ImageView> weak_iv = null;

			public ImageView_Item(ImageView iv, String url) {
				this.url = url;
				this.weak_iv = new WeakReference(iv);
			}
		}

		private static class ImageView_ItemList extends ArrayList<AsyncVideoThumbnailLoader.ImageView_Item> {
			private static final long serialVersionUID = 1L;

			private void Remove(ImageView iv) {
				int index = IndexOf(iv);
				if (index >= 0)
					remove(index);
			}

			public void Reset(ImageView iv, String url) {
				Remove(iv);
				// A null or empty id unregisters the view, so any pending result for it is
				// dropped.
				if ((url != null) && (url.length() != 0))
					add(new AsyncVideoThumbnailLoader.ImageView_Item(iv, url));
			}

			private int IndexOf(ImageView iv) {
				for (int i = 0; i < size(); i++) {
					AsyncVideoThumbnailLoader.ImageView_Item item = get(i);
					if ((item.weak_iv != null) && (item.weak_iv.get() == iv)) {
						return i;
					}
				}
				return -1;
			}

			public boolean Contains(ImageView iv, String url) {
				Cleaning();
				for (int i = 0; i < size(); i++) {
					AsyncVideoThumbnailLoader.ImageView_Item item = get(i);
					// Cleaning first purges entries for collected views; string equality on the id
					// then decides the match.
					if ((item.weak_iv != null) && (item.weak_iv.get() == iv) && (item.url.equals(url))) {
						return true;
					}
				}
				return false;
			}

			private void Cleaning() {
				for (int i = 0; i < size(); i++) {
					AsyncVideoThumbnailLoader.ImageView_Item item = get(i);
					if ((item.weak_iv == null) || (item.weak_iv.get() == null)) {
						remove(i--);
					}
				}
			}
		}
	}
