/*
 * Checks what the page can reach in MainActivity: the object registered as "Android" in the web
 * view, the web view client's link and page handling, and the chrome client's full-screen video.
 * Each test waits for the first page, calls the bridge or client directly, and reads Robolectric's
 * records of toasts, dialogs, started activities and logs.
 */
package com.solnovio.dasibogi2;

import static com.solnovio.dasibogi2.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import backend.BackendStandIn;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	private BackendStandIn backend;
	private MainActivity activity;

	@Before
	public void startApp() throws Exception {
		// q1 holds the string "null", not a JSON null, so a quality reading "null" has to be
		// passed over in favour of q2.
		backend = serve("dm/video", "{\"q1\":\"null\",\"q2\":\"http://video.test/q2.mp4\"}");
		activity = launch().get();
		waitForPage(activity);
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	private static ShadowApplication app() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	private JavaScriptInterface bridge() {
		return (JavaScriptInterface) webView(activity).getJavascriptInterface("Android");
	}

	@Test
	public void pageBridgeShowsToastDialogAndPlayers() {
		bridge().showToast("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());

		bridge().showAlertDialog("Title", "Message");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Message", shadowOf(dialog).getMessage());
		assertEquals(activity.getString(R.string.ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());

		bridge().showMP4Movie("http://video.test/a.mp4");
		Intent viewer = app().getNextStartedActivity();
		assertEquals("http://video.test/a.mp4", viewer.getDataString());
		assertEquals("video/*", viewer.getType());

		bridge().showCastPlayer("Episode 1", "http://video.test/b.mp4");
		assertCastPlayer("Episode 1", "http://video.test/b.mp4", app().getNextStartedActivity());
	}

	private static void assertCastPlayer(String title, String url, Intent intent) {
		// Builds the player from the very intent the bridge started, then reads back the title and
		// the VideoView's address.
		CastPlayerActivity player = Robolectric.buildActivity(CastPlayerActivity.class, intent).setup().get();
		assertEquals(title, player.getTitle());
		VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url, shadowOf(video).getVideoURIString());
	}

	@Test
	public void dmMovieTakesTheFirstQualityThatIsNotNull() {
		// Qualities are split on '|' and tried in order; q1 holds "null", so q2's address is used.
		// "normal" opens it in a viewer, and "cast" opens it in CastPlayerActivity with the
		// episode title.
		bridge().showDMMovie(MAIN_URL + "dm/video", "q1|q2", "normal", "Episode 2");
		// The reply is fetched off the main thread, so the test waits. peek leaves the intent for
		// getNextStartedActivity to take.
		idleUntil(() -> app().peekNextStartedActivity() != null);
		Intent viewer = app().getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("http://video.test/q2.mp4", viewer.getDataString());

		bridge().showDMMovie(MAIN_URL + "dm/video", "q1|q2", "cast", "Episode 2");
		idleUntil(() -> app().peekNextStartedActivity() != null);
		assertCastPlayer("Episode 2", "http://video.test/q2.mp4", app().getNextStartedActivity());

		// dm/missing is not served, so the reply is 404 and the app shows the load-failed toast.
		bridge().showDMMovie(MAIN_URL + "dm/missing", "q1|q2", "normal", "Episode 3");
		String failed = activity.getString(R.string.error_load_media_failed);
		idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void dmMovieReadsAReplyThatIsNotGzipEncoded() throws Exception {
		// A bare server on a free loopback port that never gzips, unlike BackendStandIn, which
		// gzips whenever the request accepts it; the app must read both kinds of reply.
		HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		plain.createContext("/", exchange -> {
			byte[] body = "{\"q1\":\"http://video.test/plain.mp4\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		plain.start();
		try {
			bridge().showDMMovie("http://127.0.0.1:" + plain.getAddress().getPort() + "/video", "q1", "normal", "Episode 4");
			idleUntil(() -> app().peekNextStartedActivity() != null);
			assertEquals("http://video.test/plain.mp4", app().getNextStartedActivity().getDataString());
		} finally {
			plain.stop(0);
		}
	}

	@Test
	public void intentLinksStartTheirAppOrItsStorePage() throws Exception {
		WebViewClient client = webView(activity).getWebViewClient();
		CustomWebView view = (CustomWebView) activity.findViewById(R.id.webView);
		// An intent: link naming a package; whether that package's app can be found decides
		// between starting it and its store page.
		String link = "intent://scan/#Intent;package=com.example.scanner;end;";
		app().checkActivities(true);
		ComponentName store = new ComponentName("com.android.vending", "Store");
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addDataScheme("market");
		market.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, market);
		assertTrue(client.shouldOverrideUrlLoading(view, link));
		assertEquals("market://details?id=com.example.scanner", app().getNextStartedActivity().getDataString());

		// With checking off, every start succeeds, so the intent parsed from the link is started
		// itself, carrying "//scan/" as its data.
		app().checkActivities(false);
		assertTrue(client.shouldOverrideUrlLoading(view, link));
		assertEquals("//scan/", app().getNextStartedActivity().getDataString());
		// Without the #Intent;...;end part the link is not taken over, and the web view loads it.
		assertFalse(client.shouldOverrideUrlLoading(view, "intent://scan/"));
	}

	@Test
	public void pageStartShowsProgressAndTracksTheUrl() {
		View progress = activity.findViewById(R.id.loaderProgressBar);
		// Finishing a page hides the progress bar. Starting the next one shows it again and logs
		// the new address under the tag "Tapjoy".
		webView(activity).getWebViewClient().onPageFinished(null, MAIN_URL + "index.html");
		assertEquals(View.INVISIBLE, progress.getVisibility());
		webView(activity).getWebViewClient().onPageStarted(null, MAIN_URL + "list.html", null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertTrue(ShadowLog.getLogsForTag("Tapjoy").stream().anyMatch(log -> log.msg.contains(MAIN_URL + "list.html")));
	}

	@Test
	public void fullScreenVideoCoversTheActivityUntilThePageHidesIt() {
		WebChromeClient client = webView(activity).getWebChromeClient();
		View video = new View(activity);
		final boolean[] hidden = { false };
		client.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
			@Override
			public void onCustomViewHidden() {
				hidden[0] = true;
			}
		});
		// The video sits directly on the window's decor view, with the full-screen flag set.
		assertSame(activity.getWindow().getDecorView(), video.getParent());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		client.onHideCustomView();
		assertNull(video.getParent());
		assertTrue(hidden[0]);
	}
}
