package com.solnovio.dasibogi2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import backend.BackendStandIn;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start here (see README): serves the backend folder given in -Dbackend (the shipped
 * stubs/backend/data by default), launches MainActivity from the launcher intent, runs the main
 * looper until the first page has loaded or a dialog shows, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// -Dbackend picks another data folder; the port stays 8093, the one MAIN_URL names.
		BackendStandIn backend = new BackendStandIn(new File(System.getProperty("backend", "stubs/backend/data")), 8093);
		try {
			MainActivity activity = AppTestSupport.launch().get();
			CustomWebView webView = (CustomWebView) activity.findViewById(R.id.webView);
			long end = System.currentTimeMillis() + 10000;
			// Stops at the first dialog, the first page load or ten seconds; a timeout fails
			// nothing, it only prints what is there.
			while (System.currentTimeMillis() < end && ShadowAlertDialog.getLatestAlertDialog() == null
					&& (webView == null || shadowOf(webView).getLastLoadedUrl() == null)) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Tapjoy")) {
				System.out.println("tapjoy: " + log.msg);
			}
			System.out.println("title: " + activity.getTitle());
			System.out.println("web view loaded: " + (webView == null ? null : shadowOf(webView).getLastLoadedUrl()));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
			}
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// An explicit intent prints its class, an implicit one the whole intent.
			System.out.println("started next: " + (next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next));
		} finally {
			// Stopped in every case, so port 8093 is free for the next run.
			backend.stop();
		}
	}
}
