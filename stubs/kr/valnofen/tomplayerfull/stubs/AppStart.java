// Stands in for a launcher on a device: starts the app on the JVM (Robolectric) and shows its front screen.
package kr.valnofen.tomplayerfull.stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kr.valnofen.tomplayerfull.IntroActivity;
import kr.valnofen.tomplayerfull.player.PlaybackServiceHost;
import kr.valnofen.tomplayerfull.service.ServiceDispatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The app's start: the device (DeviceHost, keeping and indexing the files under /mnt/sdcard) and
 * the update server (UpdateServer, latest version from -Dserver.latest, default the app's own)
 * are set up, the launcher intent goes to IntroActivity, the 1 s splash passes, and the screen in
 * front is printed with its visible texts and saved as target/<Activity>.png.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		System.setProperty("sdcard.keep", "true");
		DeviceHost.install();
		PlaybackServiceHost.install();
		Context app = RuntimeEnvironment.getApplication();
		// The network is always a connected Wi-Fi here, whatever the machine's own state, while a
		// device reports its real connection.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		String latest = System.getProperty("server.latest",
				app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
		UpdateServer server = UpdateServer.start(latest);
		try {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(app, IntroActivity.class.getName())
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ActivityController<? extends Activity> front = Robolectric.buildActivity(IntroActivity.class, launcher).create();
			// The version check's answer is read 100 ms after the start.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getClass().getEnclosingClass() == ServiceDispatch.class) {
					t.join(20000);
				}
			}
			// The clock moves only when advanced, so the splash's delay counts from this point,
			// not from real time passing.
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			front.start().postCreate(null).resume().visible();
			// The splash (1 s from the start), then whatever it opens, each screen given a second.
			for (int i = 0; i < 5; i++) {
				// Only five screens are followed, each given its fixed time on the looper, while a
				// device keeps opening screens for as long as the app starts them.
				shadowOf(getMainLooper()).idleFor(Duration.ofMillis(i == 0 ? 900 : 1000));
				Intent next = shadowOf(front.get()).getNextStartedActivity();
				if (next == null || next.getComponent() == null) {
					break;
				}
				ActivityController<? extends Activity> old = front;
				front = Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
				if (old.get().isFinishing()) {
					old.pause().stop().destroy();
				} else {
					old.pause().stop();
				}
				front.setup();
			}
			shadowOf(getMainLooper()).idle();
			show(front.get(), server.requests());
		} finally {
			server.stop();
		}
	}

	private static void show(Activity activity, int checks) throws Exception {
		String name = activity.getClass().getSimpleName();
		View decor = activity.getWindow().getDecorView();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && !dialog.isShowing()) {
			dialog = null;
		}
		System.out.println("Front screen: " + activity.getClass().getName()
				+ " (version checks answered: " + checks + ")");
		System.out.println("  texts: " + texts(decor, new ArrayList<String>()));
		System.out.println("  buttons: " + buttons(decor, new ArrayList<String>()));
		if (dialog != null) {
			System.out.println("  dialog: " + texts(dialog.getWindow().getDecorView(), new ArrayList<String>()));
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		decor.draw(canvas);
		if (dialog != null) {
			View box = dialog.getWindow().getDecorView();
			canvas.translate((bitmap.getWidth() - box.getWidth()) / 2f, (bitmap.getHeight() - box.getHeight()) / 2f);
			box.draw(canvas);
		}
		File png = new File("target", name + ".png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screenshot: " + png.getAbsolutePath());
	}

	private static List<String> texts(View v, List<String> out) {
		if (!v.isShown()) {
			return out;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	private static List<String> buttons(View v, List<String> out) {
		if (!v.isShown()) {
			return out;
		}
		if (v.isClickable() && v.getId() != View.NO_ID && !(v instanceof TextView)) {
			out.add(v.getResources().getResourceEntryName(v.getId()));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				buttons(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}
}
