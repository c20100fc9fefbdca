// Stands in for the device's service manager: creates the playback service and hands its binder to bindService.
package kr.valnofen.tomplayerfull.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does for tests what the device does for the app: Robolectric neither creates a started service
 * nor hands a bound one its binder. install() creates MediaPlaybackService and makes every
 * bindService for it connect to that instance (call it in @Before, after DeviceHost.install()).
 */
public final class PlaybackServiceHost {
	private PlaybackServiceHost() {}

	public static MediaPlaybackService install() {
		Application app = RuntimeEnvironment.getApplication();
		// a binder left over from an earlier test in this JVM
		AudioPlayHandler.m_oService = null;
		MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MediaPlaybackService.class),
				service.onBind(new Intent(app, MediaPlaybackService.class)));
		return service;
	}
}
