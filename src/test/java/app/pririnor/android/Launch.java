// Plays Android's part: runs MainActivity under Robolectric through the steps of -Dsteps.
package app.pririnor.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void play() {
		// The steps property holds whitespace-separated steps; url and js keep the last loaded URL
		// and evaluated script, so each step reports only what changed during it.
		String given = System.getProperty("steps", "").trim(), url = null, js = null;
		// Unless the first step is a pririnor: link, "launcher" is put in front, so steps[0] is
		// always the start. For example, "back" becomes ["launcher", "back"], and an empty
		// property gives just ["launcher"].
		String[] steps = (given.startsWith("pririnor:") ? given : "launcher " + given).trim().split("\\s+");
		// A launcher start is a bare ACTION_MAIN intent. A link start must resolve to an activity,
		// or the run prints one line and stops.
		Intent start = steps[0].equals("launcher") ? new Intent(Intent.ACTION_MAIN) : link(steps[0]);
		if (start == null) {
			System.out.println(steps[0] + " -> no activity handles it");
			return;
		}
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, start).setup();
		WebView webView = app.get().getBridge().getWebView();
		for (int i = 0; i < steps.length; i++) {
			String step = steps[i], did = "";
			if (i == 0) {
				did = "started, title \"" + app.get().getTitle() + "\"; ";
			} else if (step.startsWith("pririnor:")) {
				Intent intent = link(step);
				if (intent == null) {
					did = "no activity handles it; ";
				} else {
					app.newIntent(intent);
				}
			} else if (step.startsWith("http")) {
				// A true result from the WebView client means it took the URL away from the
				// WebView.
				did = navigate(webView, step) ? "kept from the WebView; " : "the WebView loads it itself; ";
			} else if (step.equals("back")) {
				// Pausing and resuming stands in for coming back to the app, and idling the main
				// looper 800 ms lets delayed posts run.
				app.pause().resume();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
			}
			Intent started = shadowOf(app.get()).getNextStartedActivity();
			// The assignment inside the test keeps url current. The != compares references, so a
			// change shows only when the shadow returns a different String object.
			if (url != (url = shadowOf(webView).getLastLoadedUrl())) {
				did += "the WebView loads " + url + "; ";
			}
			if (started != null) {
				did += "starts " + started.getAction() + " " + started.getData() + "; ";
			}
			if (js != (js = shadowOf(webView).getLastEvaluatedJavascript())) {
				did += "runs in the page: " + js + "; ";
			}
			// A step with no effect prints "nothing happened". Only the start step can add
			// "nothing loaded", after its title, when no URL was ever loaded.
			System.out.println(step + " -> " + did + (did.isEmpty() ? "nothing happened" : i == 0 && url == null ? "nothing loaded" : ""));
		}
	}

	/**
	 * Builds the intent a browser would send for the link and pins it to the activity the package
	 * manager resolves, or returns null when none matches.
	 */
	static Intent link(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		return intent.setComponent(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager())).getComponent() == null ? null : intent;
	}

	static boolean navigate(WebView webView, String url) {
		// Each method of the proxy returns the parsed Uri, which matches only getUrl's return
		// type.
		WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(Launch.class.getClassLoader(), new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> Uri.parse(url));
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
	}
}
