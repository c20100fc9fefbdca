// Stands in for the device's guard on protected system broadcasts: since Android 4.4 an app that
// sends ACTION_MEDIA_MOUNTED gets a SecurityException.
package kr.valnofen.tomplayerfull.stubs;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** Named for every test in src/test/resources/robolectric.properties. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ContextImplShadow extends ShadowContextImpl {
	@Implementation
	@Override
	protected void sendBroadcast(Intent intent) {
		// Only this action is refused here, while a device refuses any protected broadcast sent by
		// an app.
		if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
			throw new SecurityException("Permission Denial: not allowed to send broadcast " + intent.getAction());
		}
		super.sendBroadcast(intent);
	}
}
