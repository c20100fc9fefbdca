/*
 * Decodes album art and video thumbnails from the Android media provider and keeps the results in
 * a singleton's in-memory maps, keyed by album or video id. getCachedArtwork and
 * getCachedDrawableThumbnail check their map, decode on a miss, and fall back to a default
 * drawable when nothing could be read. The default is never cached, so a later call retries the
 * decode. Each map is locked only for lookup and insert, never during the decode. getArtworkQuick
 * decodes at a reduced sample size chosen for a target size, while getArtwork decodes at full size
 * and falls back to getArtworkFromFile on failure.
 */
package kr.valnofen.tomplayerfull.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.util.HashMap;

import kr.valnofen.tomplayerfull.R;

public class UtilAlbumArtHandler
{
	private static final Uri CONSTANTS_URI_ALBUMART = Uri.parse("content://media/external/audio/albumart");
	
	// for the cache
	private static UtilAlbumArtHandler m_oAlbumArtHandler = new UtilAlbumArtHandler();
	/**
	 * Default video thumbnail, built from a resource on the first getCachedDrawableThumbnail call
	 * and shared after that.
	 */
	private static BitmapDrawable defaultArtwork = null;
	/**
	 * Unbounded maps; clear empties only the artwork map, never the video one.
	 */
	private final HashMap<Long, Drawable> m_oArtCache = new HashMap<Long, Drawable>();
	private final HashMap<Long, Drawable> sVideoCache = new HashMap<Long, Drawable>();
	/**
	 * Reused by every getArtworkQuick call, which overwrites its decode-bounds flag and sample
	 * size each time; the constructor fixes RGB_565 without dithering.
	 */
	private final BitmapFactory.Options m_oBitmapOptionsCache = new BitmapFactory.Options();

	private Bitmap m_oCachedBit = null;
	
	public static UtilAlbumArtHandler getInstance()
	{
		return m_oAlbumArtHandler;
	}

	private UtilAlbumArtHandler()
	{
		m_oBitmapOptionsCache.inPreferredConfig = Bitmap.Config.RGB_565;
		m_oBitmapOptionsCache.inDither = false;
	}
	
	public void clear()
	{
		m_oArtCache.clear();
	}
	
	public Drawable getCachedArtwork(Context context, long artIndex, BitmapDrawable defaultArtwork) {
		Drawable d = null;
		synchronized (m_oArtCache) {
			d = m_oArtCache.get(artIndex);
		}
		// defaultArtwork must be non-null here, because its bitmap's width and height set the
		// decode target.
		if (d == null) {
			d = defaultArtwork;
			final Bitmap icon = defaultArtwork.getBitmap();
			int w = icon.getWidth();
			int h = icon.getHeight();
			Bitmap b = getArtworkQuick(context, artIndex, w, h);
			if (b != null) {
				d = new BitmapDrawable(b);
				synchronized (m_oArtCache) {
					// Checked again under the lock: if another thread cached this id during the
					// decode, that drawable is returned and the new one is dropped, so each id
					// maps to a single drawable.
					Drawable value = m_oArtCache.get(artIndex);
					if (value == null) {
						m_oArtCache.put(artIndex, d);
					} else {
						d = value;
					}
				}
			}
		}
		return d;
	}

	public Drawable getCachedDrawableThumbnail(Context context, long artIndex) {
		if (defaultArtwork == null) {
			Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_list_video_thumb);
			defaultArtwork = new BitmapDrawable(context.getResources(), bm);
			defaultArtwork.setFilterBitmap(false);
			defaultArtwork.setDither(false);
		}
		Drawable d = null;
		synchronized (sVideoCache) {
			d = sVideoCache.get(artIndex);
		}
		if (d == null) {
			d = defaultArtwork;
			ContentResolver res = context.getContentResolver();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// MINI_KIND asks the provider for its small thumbnail; a null bitmap leaves the
			// default in d.
			Bitmap b = MediaStore.Video.Thumbnails.getThumbnail(res, artIndex, MediaStore.Video.Thumbnails.MINI_KIND, options);
			if (b != null) {
				d = new BitmapDrawable(b);
				synchronized (sVideoCache) {
					Drawable value = sVideoCache.get(artIndex);
					if (value == null) {
						sVideoCache.put(artIndex, d);
					} else {
						d = value;
					}
				}
			}
		}
		return d;
	}
	
	public Bitmap getArtworkQuick(Context context, long album_id, int w, int h) {
		// Negative ids are rejected here; every failure below also returns null, since exceptions
		// are swallowed.
		if (album_id < 0) {
			return null;
		}
		// Example with a 100 by 100 default and a 500 by 500 image: w becomes 99, the halved sizes
		// 250 and then 125 both exceed the target, so sampleSize reaches 4, the decode yields 125
		// by 125, and that is scaled to 99 by 100.
		w -= 1;
		ContentResolver res = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(CONSTANTS_URI_ALBUMART, album_id);
		if (uri != null) {
			ParcelFileDescriptor fd = null;
			try {
				fd = res.openFileDescriptor(uri, "r");
				// The first pass reads only the stored dimensions into outWidth and outHeight,
				// without allocating pixels.
				m_oBitmapOptionsCache.inJustDecodeBounds = true;
				BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, m_oBitmapOptionsCache);
				int nextWidth = m_oBitmapOptionsCache.outWidth >> 1;
				int nextHeight = m_oBitmapOptionsCache.outHeight >> 1;
				int sampleSize = 1;
				// The sample size doubles only while both sides, halved once more, stay above the
				// target, so a down-sampled decode is still larger than the target before the
				// final scale.
				while (nextWidth > w && nextHeight > h) {
					sampleSize <<= 1;
					nextWidth >>= 1;
					nextHeight >>= 1;
				}
				m_oBitmapOptionsCache.inSampleSize = sampleSize;
				m_oBitmapOptionsCache.inJustDecodeBounds = false;
				Bitmap b = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, m_oBitmapOptionsCache);
				if (b != null) {
					if (m_oBitmapOptionsCache.outWidth != w || m_oBitmapOptionsCache.outHeight != h) {
						Bitmap tmp = Bitmap.createScaledBitmap(b, w, h, true);
						// createScaledBitmap may return the same bitmap, so the original is
						// recycled only when a new one was made.
						if (tmp != b)
							b.recycle();
						b = tmp;
					}
				}
				return b;
			} catch (Exception e) {
			} finally {
				try {
					if (fd != null)
						fd.close();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the decoded album art bitmap if available, otherwise null.
	 *
	 */
	@SuppressWarnings("resource")
	public Bitmap getArtwork(Context context, long song_id, long album_id)
	{
		// With a negative album id, the result is null unless a non-negative song id yields art
		// through getArtworkFromFile.
		if (album_id < 0) {
			// This is something that is not in the database, so get the album art directly from the file.
			if (song_id >= 0) {
				Bitmap bm = getArtworkFromFile(context, song_id, -1);
				if (bm != null) {
					return bm;
				}
			}
			return null;
		}

		ContentResolver res = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(CONSTANTS_URI_ALBUMART, album_id);
		if (uri != null) {
			InputStream in = null;
			try {
				BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
				sBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
				sBitmapOptions.inDither = false;
				in = res.openInputStream(uri);
				// Full-size decode in RGB_565; the stream is closed in finally on every path.
				return BitmapFactory.decodeStream(in, null, sBitmapOptions);
			} catch (Exception e) {
				// The album art thumbnail could not be opened or decoded.
				Bitmap bm = getArtworkFromFile(context, song_id, album_id);
				if (bm != null) {
					// A bitmap with a null config is copied to RGB_565; if the copy fails, null is
					// returned.
					if (bm.getConfig() == null) {
						bm = bm.copy(Bitmap.Config.RGB_565, false);
						if (bm == null) {
							return null;
						}
					}
				}
				return bm;
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	/**
	 * Returns the album art bitmap read from the media provider, or null if none could be read.
	 *
	 */
	private Bitmap getArtworkFromFile(Context context, long songid, long albumid)
	{
		Bitmap bm = null;

		try {
			// Thrown and caught right here, so passing two negative ids just returns null.
			if (albumid < 0 && songid < 0) {
				throw new IllegalArgumentException("Must specify an album or a song id");
			}

			if(albumid < 0) {
				// Per-song art URI under the audio media table, used only when no album id is
				// given.
				Uri uri = Uri.parse("content://media/external/audio/media/" + songid + "/albumart");
				ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
				if (pfd != null) {
					FileDescriptor fd = pfd.getFileDescriptor();
					bm = BitmapFactory.decodeFileDescriptor(fd);
					pfd.close();
				}
			} else {
				Uri uri = ContentUris.withAppendedId(CONSTANTS_URI_ALBUMART, albumid);
				ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
				if (pfd != null) {
					FileDescriptor fd = pfd.getFileDescriptor();
					bm = BitmapFactory.decodeFileDescriptor(fd);
					pfd.close();
				}
			}
		} catch(Exception e) {
		}

		if(bm != null) {
			// The last successfully decoded bitmap is kept in this field as well as returned.
			m_oCachedBit = bm;
		}
		return bm;
	}
}
