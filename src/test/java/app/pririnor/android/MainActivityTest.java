/*
 * Robolectric tests drive MainActivity through its WebView client and its new-intent handling,
 * checking what the shadows record. They cover three behaviours: which URLs sign-in hands to
 * another activity, which confirm URL a callback link loads, and the cancel event fired on
 * returning without a callback. Launch.link and Launch.navigate supply the intents and navigation
 * requests.
 */
package app.pririnor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String AUTHORIZE = "https://abc.supabase.co/auth/v1/authorize";
	private static final String CONFIRM = "https://console.example/auth/confirm?flow=oauth";
	/**
	 * JUnit builds a new instance for each test, so every test starts from a freshly set-up
	 * activity launched with no link.
	 */
	private ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
	private WebView webView = app.get().getBridge().getWebView();

	/**
	 * Delivers the link through onNewIntent. The result stays the previous URL when the activity
	 * ignores the link.
	 */
	private String loadedAfter(String link) {
		app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		return shadowOf(webView).getLastLoadedUrl();
	}

	/**
	 * Advances the main looper's clock by ms, so timers posted with a delay fire only once their
	 * time is reached.
	 */
	private String javaScriptAfter(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		return shadowOf(webView).getLastEvaluatedJavascript();
	}

	@Test
	public void launchShowsTheAppAndLoadsNothing() {
		assertEquals(app.get().getString(R.string.app_name), app.get().getTitle());
		assertNull(shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void signInOpensOnlyAnHttpsSupabaseAuthorizePageInACustomTab() {
		assertTrue(Launch.navigate(webView, AUTHORIZE));
		assertEquals(AUTHORIZE, shadowOf(app.get()).getNextStartedActivity().getDataString());
		assertTrue(Launch.navigate(webView, "https://ABC.Supabase.CO/auth/v1/authorize"));
		// A plain http scheme, a host not under .supabase.co, or an extra path segment is each
		// refused, while an upper-case host still matches.
		assertFalse(Launch.navigate(webView, "http://abc.supabase.co/auth/v1/authorize"));
		assertFalse(Launch.navigate(webView, "https://abcsupabase.co/auth/v1/authorize"));
		assertFalse(Launch.navigate(webView, "https://abc.supabase.co/auth/v1/authorize/x"));
	}

	@Test
	public void callbackLinkLoadsTheConfirmPageWithTheListedParametersInOrder() {
		// The fields are replaced because this case needs the activity started by the link itself.
		app = Robolectric.buildActivity(MainActivity.class, Launch.link("pririnor://auth/callback?next=/a%20b&state=s&error=e&code=c")).setup();
		webView = app.get().getBridge().getWebView();
		// Parameters come out as code, error, next, with next's slash encoded and state dropped.
		assertEquals(CONFIRM + "&code=c&error=e&next=%2Fa%20b", shadowOf(webView).getLastLoadedUrl());
		String loaded = loadedAfter("PRIRINOR://AUTH/callback?error_code=1&sb_flow_id=f");
		assertEquals(CONFIRM + "&sb_flow_id=f&error_code=1", loaded);
		// A path differing only in case loads nothing new.
		assertEquals(loaded, loadedAfter("pririnor://auth/Callback?code=x"));
	}

	@Test
	public void returningWithoutACallbackCancelsAfter800Ms() {
		Launch.navigate(webView, AUTHORIZE);
		app.pause().resume();
		loadedAfter("pririnor://auth/callback?code=c");
		// A callback after returning stops the cancel, so nothing runs even after the full 800 ms.
		assertNull(javaScriptAfter(800));
		Launch.navigate(webView, AUTHORIZE);
		app.pause().resume();
		assertNull(javaScriptAfter(799));
		// 799 ms plus 1 ms reaches the 800 ms delay, so the event fires only then.
		assertEquals("window.dispatchEvent(new Event('pririnor:oauth-cancelled'))", javaScriptAfter(1));
	}
}
