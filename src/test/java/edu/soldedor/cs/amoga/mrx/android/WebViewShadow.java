package edu.soldedor.cs.amoga.mrx.android;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Remembers whether the app opened its web pages to a debugger.
 */
@Implements(WebView.class)
public class WebViewShadow extends ShadowWebView {

	public static boolean debugging;

	@Implementation
	public static void setWebContentsDebuggingEnabled(boolean enabled) {
		debugging = enabled;
	}
}
