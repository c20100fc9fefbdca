/*
 * Robolectric tests of the launcher start and the app version check. They fake the device network,
 * start a local UpdateServer that answers with a given version, and wait for the check's HTTP
 * thread by joining ServiceDispatch's nested threads. The main looper is then advanced in steps to
 * cover the splash timing. The tests check the splash delay, the service start, the update prompt
 * and market link on the Home screen, and that no request is sent without a network.
 */
package kr.valnofen.tomplayerfull;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import kr.valnofen.tomplayerfull.player.MediaPlaybackService;
import kr.valnofen.tomplayerfull.service.IServiceDispatch;
import kr.valnofen.tomplayerfull.service.ServiceDispatch;
import kr.valnofen.tomplayerfull.stubs.UpdateServer;
import kr.valnofen.tomplayerfull.util.NetworkServiceStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

/** The launcher start and the version check. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
	/**
	 * Started by the tests that need it; tearDown stops it so the next test begins without a
	 * server.
	 */
	private UpdateServer m_oServer = null;

	@After
	public void tearDown() {
		if (m_oServer != null) {
			m_oServer.stop();
		}
	}

	/** Sets the device's network; the app's cached state is cleared so it asks again. */
	static void setNetwork(boolean connected) {
		// The cached flags are cleared so the app reads the shadowed ConnectivityManager again
		// rather than a result left by an earlier test.
		NetworkServiceStatus status = NetworkServiceStatus.getInstance();
		status.setConnectedWifi(false);
		status.setConnectedMobile(false);
		status.setConnectedWiMax(false);
		Context app = RuntimeEnvironment.getApplication();
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo wifi = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
		// Mobile is always absent; Wi-Fi is both the only network and the active one when
		// connected, and absent otherwise.
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		cm.setActiveNetworkInfo(wifi);
	}

	static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), IntroActivity.class.getName());
	}

	/** Waits until the version check's HTTP thread has finished and posted its answer. */
	static void awaitVersionCheck() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Matches threads whose class is nested in ServiceDispatch, and waits up to 20 s for
			// each.
			if (t.getClass().getEnclosingClass() == ServiceDispatch.class) {
				t.join(20000);
			}
		}
	}

	/** Launcher start up to Home; the answer is read 100 ms after the start, the splash ends at 1 s. */
	private MainActivity launchToHome() throws Exception {
		ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class, launcherIntent()).create();
		// The check's thread starts during create, so it is awaited before the activity goes
		// further and its answer is posted by then.
		awaitVersionCheck();
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		intro.start().postCreate(null).resume().visible();
		// Another 900 ms of looper time completes the 1 s splash, after which the Home intent has
		// been started.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
		Intent next = shadowOf(intro.get()).getNextStartedActivity();
		intro.pause().stop().destroy();
		// Home is built from the intent the splash started, so whatever that intent carries
		// reaches it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		return main;
	}

	@Test
	public void launcherShowsSplashStartsServiceThenHome() {
		setNetwork(false);
		ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class, launcherIntent()).setup();
		assertTrue(((ViewGroup) intro.get().findViewById(android.R.id.content)).getChildCount() > 0);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MediaPlaybackService.class.getName(), service.getComponent().getClassName());

		// At 900 ms the splash is still open and nothing has been started; the next 100 ms reaches
		// 1 s and hands over to Home.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
		assertFalse(intro.get().isFinishing());
		assertNull(shadowOf(intro.get()).getNextStartedActivity());

		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(intro.get().isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(intro.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newerVersionPromptsOnHomeAndOkOpensMarket() throws Exception {
		setNetwork(true);
		m_oServer = UpdateServer.start("9.9");
		MainActivity main = launchToHome();
		// The app sends its own version, 1.0, with the request.
		assertEquals("1.0", m_oServer.lastVersion());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The dialog's context wraps Home, so the prompt appears on Home rather than on the closed
		// splash.
		assertSame(main, ((ContextWrapper) dialog.getContext()).getBaseContext());
		assertEquals("An Update is Available", shadowOf(dialog).getTitle().toString());
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=kr.valnofen.tomplayerfull", market.getDataString());
	}

	@Test
	public void sameVersionGivesNoPrompt() throws Exception {
		setNetwork(true);
		m_oServer = UpdateServer.start("1.0");
		launchToHome();
		// Exactly one request: the check runs once per launch even when no prompt follows.
		assertEquals(1, m_oServer.requests());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The version check's dispatch: each async request carries the version; one that fails leaves no answer. */
	@Test
	public void dispatchCarriesTheVersionAndAFailureLeavesNoAnswer() throws Exception {
		IServiceDispatch d = new ServiceDispatch(100);
		d.setURLParam("version", "1.0");
		final Object[] answer = new Object[1];
		// Records either the parsed response or the exception, so the assertion shows which of the
		// two happened.
		ServiceDispatch.OnResponseListener l = sd -> {
			try {
				answer[0] = sd.patchResponse();
			} catch (Exception e) {
				answer[0] = e;
			}
		};
		for (int i = 0; i < 3; i++) {
			for (boolean up : new boolean[] { true, false }) {
				// In the down pass the server from the up pass has been stopped, so the same
				// request fails.
				if (up) m_oServer = UpdateServer.start("9.9");
				// The "none" sentinel tells a listener that was never called apart from one called
				// with a null answer.
				answer[0] = "none";
				if (i == 0) d.doAsyncExecute(l);
				else if (i == 1) d.doAsyncExecutePost(l);
				else d.doAsyncCompactExecute(l);
				awaitVersionCheck();
				shadowOf(getMainLooper()).idle();
				assertEquals(up ? "{\"update\":\"YES\"}" : null, answer[0]);
				if (up) {
					assertEquals("1.0", m_oServer.lastVersion());
					m_oServer.stop();
				}
			}
		}
		// Already stopped in the loop, so tearDown must not stop it again.
		m_oServer = null;
	}

	@Test
	public void noNetworkSendsNothing() throws Exception {
		setNetwork(false);
		m_oServer = UpdateServer.start("9.9");
		launchToHome();
		// Offline, the version check sends nothing and no prompt appears.
		assertEquals(0, m_oServer.requests());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
