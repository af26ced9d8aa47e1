/*
 * The host's part of a WebView page load, which Robolectric's WebView does not do: loadUrl of an
 * http(s) page fetches it for real (through the stub backend), counts its bytes as received by the
 * phone, and calls the WebViewClient as a WebView would: onPageStarted once the answer comes, then
 * onPageFinished, or onReceivedError when the page cannot be had. Registered for every run in
 * src/test/resources/robolectric.properties.
 */
package stubs.host;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

	@RealObject
	private WebView realView;

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			return;
		}
		Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(20000);
				connection.setReadTimeout(20000);
				connection.getResponseCode();
				main.post(() -> client().onPageStarted(realView, url, null));
				long bytes = 0;
				try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
					byte[] buffer = new byte[8192];
					for (int n; in != null && (n = in.read(buffer)) != -1; ) {
						bytes += n;
					}
				}
				long received = bytes;
				main.post(() -> {
					ShadowTrafficStats.setTotalRxBytes((int) (TrafficStats.getTotalRxBytes() + received));
					client().onPageFinished(realView, url);
				});
			} catch (Exception e) {
				int error = e instanceof UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP
						: e instanceof SocketTimeoutException ? WebViewClient.ERROR_TIMEOUT : WebViewClient.ERROR_CONNECT;
				main.post(() -> client().onReceivedError(realView, error, e.toString(), url));
			}
		}, "host-webview").start();
	}

	private WebViewClient client() {
		WebViewClient client = getWebViewClient();
		return client != null ? client : new WebViewClient();
	}
}
