package example;

import android.webkit.WebView;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The device's WebView, as far as the SDK reads it: a javascript: URL runs in the page that is
 * shown and leaves getUrl() at that page (Robolectric's own WebView would report the javascript:
 * URL). Registered in robolectric.properties.
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
	private String mPageUrl;

	@Override
	@Implementation
	protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		if (url != null && !url.startsWith("javascript:")) {
			mPageUrl = url;
		}
		super.loadUrl(url, additionalHttpHeaders);
	}

	@Override
	@Implementation
	protected String getUrl() {
		return mPageUrl;
	}
}
