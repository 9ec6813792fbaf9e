// Stand-in for the platform class that android-all 35 no longer carries: hands on to httpclient's DefaultHttpClient.
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

/**
 * Sets only the user agent, unlike Android's class, which also sets connection and socket
 * timeouts.
 */
public final class AndroidHttpClient {
	private final DefaultHttpClient delegate = new DefaultHttpClient();

	private AndroidHttpClient(String userAgent) {
		HttpProtocolParams.setUserAgent(delegate.getParams(), userAgent);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	public void close() {
		delegate.getConnectionManager().shutdown();
	}
}
