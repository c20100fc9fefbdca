// Stands in for the device's media scanner service that MediaScannerConnection talks to.
package kr.valnofen.tomplayerfull.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.os.Handler;
import android.os.Looper;

/**
 * Named for every test in src/test/resources/robolectric.properties. connect() stays the
 * framework's own (it calls onMediaScannerConnected at once); scanFile indexes the SD card again
 * and posts onScanCompleted to the main looper, as the device answers later on its own thread.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerShadow {
	@RealObject
	private MediaScannerConnection m_oReal;

	@Implementation
	protected void scanFile(String path, String mimeType) {
		// mimeType is ignored, and onScanCompleted gets a null Uri where a device passes the
		// scanned file's content Uri.
		DeviceHost.index();
		final MediaScannerConnectionClient client = ReflectionHelpers.getField(m_oReal, "mClient");
		if (client != null) {
			new Handler(Looper.getMainLooper()).post(() -> client.onScanCompleted(path, null));
		}
	}
}
