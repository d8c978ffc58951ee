package app.pririnor.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.util.Locale;

public class MainActivity extends BridgeActivity {
	private static final String APP_HOST = "console.example";
	/**
	 * Only these query parameters are copied from the callback; any others, such as state, are
	 * dropped.
	 */
	private static final String[] CALLBACK_PARAMS = new String[] { "code", "sb_flow_id", "error", "error_code", "next"  };

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Set by startOAuth, and cleared by a callback or by the cancel timer, so at most one of them
	 * reaches the web page.
	 */
	private boolean oauthPending = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getBridge().getWebView().setWebViewClient(new BridgeWebViewClient(getBridge()) {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				Uri url = request.getUrl();
				if (isOAuthAuthorizeUrl(url)) {
					startOAuth(url);
					// Returning true stops the WebView from loading the authorize page itself.
					return true;
				}
				return super.shouldOverrideUrlLoading(view, request);
			}
		});
		// Covers a callback that arrives in the launch intent, for example on a cold start.
		handleCallback(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleCallback(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (oauthPending) {
			// If no callback has arrived shortly after returning from the Custom Tab,
			// tell the web side that sign-in was cancelled.
			handler.postDelayed(() -> {
				if (oauthPending) {
					oauthPending = false;
					getBridge().getWebView().evaluateJavascript("window.dispatchEvent(new Event('pririnor:oauth-cancelled'))", null);
				}
			}, 800);
		}
	}

	static boolean isOAuthAuthorizeUrl(Uri url) {
		String host = url.getHost();
		return "https".equalsIgnoreCase(url.getScheme())
			&& host != null
			&& host.toLowerCase(Locale.ROOT).endsWith(".supabase.co")
			&& "/auth/v1/authorize".equals(url.getPath());
	}

	private void startOAuth(Uri url) {
		oauthPending = true;
		// Open the authorize page in a Custom Tab instead of the WebView.
		CustomTabsIntent customTab = new CustomTabsIntent.Builder().build();
		customTab.launchUrl(this, url);
	}

	static Uri appUrlForCallback(Uri callback) {
		if (callback == null
				|| !"pririnor".equalsIgnoreCase(callback.getScheme())
				|| !"auth".equalsIgnoreCase(callback.getHost())
				|| !"/callback".equals(callback.getPath())) {
			return null;
		}

		Uri.Builder callbackUrl = new Uri.Builder()
			.scheme("https")
			.authority(APP_HOST)
			.path("/auth/confirm")
			.appendQueryParameter("flow", "oauth");

		for (String param : CALLBACK_PARAMS) {
			String value = callback.getQueryParameter(param);
			if (value != null) {
				callbackUrl.appendQueryParameter(param, value);
			}
		}

		return callbackUrl.build();
	}

	private void handleCallback(Intent intent) {
		if (intent == null) {
			return;
		}

		Uri callbackUrl = appUrlForCallback(intent.getData());
		if (callbackUrl != null) {
			oauthPending = false;
			getBridge().getWebView().loadUrl(callbackUrl.toString());
		}
	}
}
