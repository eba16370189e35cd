/*
 * Shared helpers for the app tests. serve builds a per-call copy of the shipped backend data with
 * overrides and serves it on MAIN_URL's port. launch starts MainActivity as the launcher does. The
 * waiting helpers pump the main looper until a page has loaded or a dialog shows, so results
 * posted back from background work get delivered.
 */
package com.solnovio.dasibogi2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import backend.BackendStandIn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Runs the app from its launcher intent against the backend stand-in, as the tests need it. */
final class AppTestSupport {
	/**
	 * Loopback port 8093 is the same port serve binds, so only one served backend can run at a
	 * time and each must be stopped before the next.
	 */
	static final String MAIN_URL = "http://127.0.0.1:8093/";

	/** Serves the shipped backend data with the given files ("path", "body", ...) put over it. */
	static BackendStandIn serve(String... pathsAndBodies) throws IOException {
		Path shipped = Paths.get("stubs/backend/data");
		Path folder = Files.createTempDirectory("backend");
		List<Path> files;
		try (Stream<Path> walk = Files.walk(shipped)) {
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		for (Path file : files) {
			// Rebuilt from the relative path as a string so each file keeps its place below the
			// temp folder.
			Path target = folder.resolve(shipped.relativize(file).toString());
			Files.createDirectories(target.getParent());
			Files.copy(file, target);
		}
		// Arguments come in pairs, path then body. A null body deletes that file, which must then
		// exist, so the app sees it missing; an odd count runs past the array.
		for (int i = 0; i < pathsAndBodies.length; i += 2) {
			Path target = folder.resolve(pathsAndBodies[i]);
			Files.createDirectories(target.getParent());
			if (pathsAndBodies[i + 1] == null) {
				Files.delete(target);
			} else {
				Files.write(target, pathsAndBodies[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return new BackendStandIn(folder.toFile(), 8093);
	}

	static ActivityController<MainActivity> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** Runs the main looper until done holds, as the host would while background tasks finish. */
	static void idleUntil(BooleanSupplier done) {
		// Ten seconds of wall-clock time, after which the assertion fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep lets background threads progress between idles.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static ShadowWebView webView(MainActivity activity) {
		return shadowOf((CustomWebView) activity.findViewById(R.id.webView));
	}

	static void waitForPage(MainActivity activity) {
		idleUntil(() -> webView(activity).getLastLoadedUrl() != null);
	}

	static void waitForDialog() {
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** Clicks a dialog button; the dialog hands the click on through the main looper. */
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pressBack(MainActivity activity, boolean release) {
		// Sent through dispatchKeyEvent so the activity's own key handling runs; with release
		// false only the press arrives.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		if (release) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
	}
}
