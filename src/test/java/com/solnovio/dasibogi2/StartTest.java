/*
 * Checks how MainActivity starts against served data. The list and version replies decide between
 * loading the listed page, a bad-network dialog and an update dialog, and an ad_url in the list
 * also starts AdActivity. A push payload opens its address and closes the app, and back walks the
 * web history before needing two presses to close.
 */
package com.solnovio.dasibogi2;

import static com.solnovio.dasibogi2.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import backend.BackendStandIn;

import com.solnovio.dasibogi2.ad.AdActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private BackendStandIn backend;

	@After
	public void stopBackend() {
		if (backend != null) {
			backend.stop();
		}
	}

	private static ShadowApplication app() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void startLoadsTheListedWebUrlOnceTheVersionPasses() throws Exception {
		backend = serve();
		MainActivity activity = launch().get();
		waitForPage(activity);
		// The shipped list's web_url is index.html on the served site, and nothing else is shown
		// or started.
		assertEquals(MAIN_URL + "index.html", webView(activity).getLastLoadedUrl());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(app().getNextStartedActivity());
	}

	@Test
	public void unreachableListOrVersionShowsBadNetworkDialogWhoseOkCloses() throws Exception {
		// No backend is serving at all, so the fetches fail.
		MainActivity activity = launch().get();
		waitForDialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.network_dialog_bad_network_text), shadowOf(dialog).getMessage());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());

		// Without the version file the list alone is not enough, and the same dialog shows.
		backend = serve("ver/dasibogi2", null);
		launch();
		waitForDialog();
		assertEquals(string(R.string.network_dialog_bad_network_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Dismissed so that waitForDialog, which waits for a showing dialog, waits for the next
		// launch's one.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		backend.stop();
		// A list cut off mid-JSON counts as a failed fetch too.
		backend = serve("json/dasibogi2", "{\"web_url\":");
		launch();
		waitForDialog();
		assertEquals(string(R.string.network_dialog_bad_network_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void anotherVersionShowsUpdateDialogWhoseButtonOpensTheStore() throws Exception {
		// With ON true and VER 2.0 the update dialog comes up and no page is loaded. Its positive
		// button opens URL and finishes the app.
		backend = serve("ver/dasibogi2", "<V><ON>true</ON><URL>market://details?id=x</URL><VER>2.0</VER></V>");
		MainActivity activity = launch().get();
		waitForDialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.should_update_text), shadowOf(dialog).getMessage());
		assertNull(webView(activity).getLastLoadedUrl());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=x", app().getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void versionCheckTurnedOffLoadsThePage() throws Exception {
		// ON false skips the version comparison, so the same VER 2.0 still lets the page load.
		backend = serve("ver/dasibogi2", "<V><ON>false</ON><VER>2.0</VER></V>");
		MainActivity activity = launch().get();
		waitForPage(activity);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void listWithAdUrlStartsTheAdPage() throws Exception {
		// The list's ad_url makes the app start AdActivity with the same address in its "ad_url"
		// extra, alongside loading web_url.
		backend = serve("json/dasibogi2", "{\"web_url\":\"" + MAIN_URL + "index.html\",\"ad_url\":\"" + MAIN_URL + "ad.html\"}");
		MainActivity activity = launch().get();
		waitForPage(activity);
		Intent started = app().getNextStartedActivity();
		assertEquals(AdActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(MAIN_URL + "ad.html", started.getStringExtra("ad_url"));
	}

	@Test
	public void pushPayloadOpensItsUrlAndCloses() throws Exception {
		backend = serve();
		ActivityController<MainActivity> controller = launch();
		waitForPage(controller.get());
		// The payload arrives on a new intent to the running activity, under the extra
		// com.tapjoy.PUSH_PAYLOAD.
		controller.newIntent(new Intent().putExtra("com.tapjoy.PUSH_PAYLOAD", "http://example.com/news"));
		assertEquals("http://example.com/news", app().getNextStartedActivity().getDataString());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void backGoesBackInHistoryThenNeedsTwoPressesToClose() throws Exception {
		backend = serve();
		MainActivity activity = launch().get();
		waitForPage(activity);
		// While the web view can go back, back goes back once in its history and does not close
		// the app.
		webView(activity).setCanGoBack(true);
		pressBack(activity, true);
		assertEquals(1, webView(activity).getGoBackInvocations());
		webView(activity).setCanGoBack(false);

		// With no history left, the first full press only shows the finish-app toast, and the
		// second press finishes the app.
		pressBack(activity, true);
		assertEquals(string(R.string.finish_app), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		pressBack(activity, true);
		assertTrue(activity.isFinishing());
	}
}
