/*
 * Checks the two server-described dialogs in MainActivity. The start dialog, read from
 * start/dasibogi2, shows when the app launches; the close dialog, read from close/dasibogi2, shows
 * on back with no history. For each, negative dismisses and keeps the app open, neutral finishes
 * it, and positive opens the dialog's URL and finishes.
 */
package com.solnovio.dasibogi2;

import static com.solnovio.dasibogi2.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;

import backend.BackendStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	/**
	 * The dialog description the app reads: USE turns it on, TITLE and MSG fill the dialog, URL is
	 * what the positive button opens, and PACKAGE names an app whose presence skips the close
	 * dialog.
	 */
	private static final String DIALOG = "<DIALOG><USE>true</USE><TITLE>Notice</TITLE><MSG>Try our other app</MSG>"
			+ "<YTEXT>Go</YTEXT><NTEXT>Quit</NTEXT><CTEXT>Later</CTEXT><URL>market://details?id=other.app</URL>"
			+ "<PACKAGE>other.app</PACKAGE></DIALOG>";

	private BackendStandIn backend;

	@After
	public void stopBackend() {
		if (backend != null) {
			backend.stop();
		}
	}

	private static String nextStartedUrl() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
	}

	@Test
	public void startDialogShowsAtStartAndItsButtonsActAsTold() throws Exception {
		backend = serve("start/dasibogi2", DIALOG);
		MainActivity activity = launch().get();
		waitForDialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Notice", shadowOf(dialog).getTitle());
		assertEquals("Try our other app", shadowOf(dialog).getMessage());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		activity = launch().get();
		// The earlier dialog stays the latest one until this launch's dialog appears, so the wait
		// compares by identity.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=other.app", nextStartedUrl());
		assertTrue(activity.isFinishing());

		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		activity = launch().get();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != second);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startDialogTurnedOffOrMissingShowsNothing() throws Exception {
		backend = serve();
		// The shipped data keeps the start dialog from showing; the next run removes the file,
		// which must show nothing too.
		waitForPage(launch().get());
		// Stopped first, since the next serve binds the same port.
		backend.stop();
		backend = serve("start/dasibogi2", null);
		waitForPage(launch().get());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backWithNoHistoryShowsCloseDialogWhoseButtonsActAsTold() throws Exception {
		backend = serve("close/dasibogi2", DIALOG);
		MainActivity activity = launch().get();
		waitForPage(activity);
		// Only the press is sent; with no web history the close dialog comes up at once instead of
		// the finish toast.
		pressBack(activity, false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Notice", shadowOf(dialog).getTitle());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		pressBack(activity, false);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());

		MainActivity again = launch().get();
		waitForPage(again);
		pressBack(again, false);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=other.app", nextStartedUrl());
		assertTrue(again.isFinishing());
	}

	@Test
	public void closeDialogIsSkippedWhenItsAppIsInstalled() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "other.app";
		// With other.app installed, the close dialog is skipped and back falls through to the
		// finish-app toast.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
		backend = serve("close/dasibogi2", DIALOG);
		MainActivity activity = launch().get();
		waitForPage(activity);
		pressBack(activity, false);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.finish_app), ShadowToast.getTextOfLatestToast());
	}
}
