/*
 * Runs AdActivity with an address in its "ad_url" extra and checks its behaviour. It raises the
 * splash, loads the address and closes the splash once the page finishes. It keeps same-site links
 * in the web view and sends other links out. It closes by its close view, by back, or half a
 * second after starting without an address.
 */
package com.solnovio.dasibogi2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.solnovio.dasibogi2.ad.AdActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {
	private static final String AD_URL = AppTestSupport.MAIN_URL + "ad.html";

	private AdActivity startAd() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class).putExtra("ad_url", AD_URL);
		return Robolectric.buildActivity(AdActivity.class, intent).setup().get();
	}

	private static ViewGroup page(AdActivity ad) {
		// Child 0 of the content frame is the ad layout: its child 0 is the web view and child 1
		// the view that closes the ad.
		return (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void adPageComesUpUnderTheSplashWhichClosesOnceItHasLoaded() {
		AdActivity ad = startAd();
		// The ad raises the splash first; the test builds that activity from the recorded intent.
		Intent splashIntent = nextStarted();
		assertEquals(AppSplashActivity.class.getName(), splashIntent.getComponent().getClassName());
		AppSplashActivity splash = Robolectric.buildActivity(AppSplashActivity.class, splashIntent).setup().get();

		ShadowWebView web = shadowOf((CustomWebView) page(ad).getChildAt(0));
		assertEquals(AD_URL, web.getLastLoadedUrl());
		web.getWebViewClient().onPageFinished(null, AD_URL);
		// 100 ms after onPageFinished is enough for the splash to be told to finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(splash.isFinishing());
		assertFalse(ad.isFinishing());

		page(ad).getChildAt(1).performClick();
		assertTrue(ad.isFinishing());

		AdActivity backed = startAd();
		backed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(backed.isFinishing());
	}

	@Test
	public void linkLeavingTheSiteOpensInBrowserAndClosesTheAd() {
		AdActivity ad = startAd();
		WebViewClient client = shadowOf((CustomWebView) page(ad).getChildAt(0)).getWebViewClient();
		// Drains the splash intent so the next one read is the browser's.
		nextStarted();
		assertFalse(client.shouldOverrideUrlLoading(null, AppTestSupport.MAIN_URL + "more.html"));
		assertFalse(ad.isFinishing());
		assertTrue(client.shouldOverrideUrlLoading(null, "http://shop.test/item"));
		assertEquals("http://shop.test/item", nextStarted().getDataString());
		assertTrue(ad.isFinishing());

		// From here a start with no matching activity throws, so the market link below checks that
		// the ad still consumes the link and finishes when nothing can open it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		AdActivity unhandled = startAd();
		WebViewClient unhandledClient = shadowOf((CustomWebView) page(unhandled).getChildAt(0)).getWebViewClient();
		assertTrue(unhandledClient.shouldOverrideUrlLoading(null, "market://details?id=com.example.app"));
		assertTrue(unhandled.isFinishing());
	}

	@Test
	public void withoutAdUrlItClosesAfterHalfASecond() {
		AdActivity ad = Robolectric.buildActivity(AdActivity.class).setup().get();
		// 400 ms in, the ad is still open; by 500 ms it has finished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertFalse(ad.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(ad.isFinishing());
	}
}
