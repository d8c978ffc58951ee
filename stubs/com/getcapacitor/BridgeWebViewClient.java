// Stand-in for Capacitor's Android runtime.
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
	public BridgeWebViewClient(Bridge bridge) {
	}
}
