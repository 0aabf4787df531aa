/*
 * Stand-in for android.net.http.AndroidHttpClient, which the Android SDK no longer holds: called members only,
 * handed on to Apache HttpClient 4.5. Like Android's, it follows no redirects itself. It speaks plain HTTP only:
 * Apache's TLS socket factory can't load beside the older org.apache.http.conn.ssl classes that android-all holds.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

public final class AndroidHttpClient {

	private final CloseableHttpClient delegate;

	private AndroidHttpClient(CloseableHttpClient delegate) {
		this.delegate = delegate;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		BasicHttpClientConnectionManager connections = new BasicHttpClientConnectionManager(RegistryBuilder
				.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		return new AndroidHttpClient(HttpClientBuilder.create().setUserAgent(userAgent).setConnectionManager(connections)
				.disableRedirectHandling().build());
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		// Requests run on any thread here, whereas Android's AndroidHttpClient throws a
		// RuntimeException for a request sent on the main looper thread.
		return delegate.execute(request);
	}

	public void close() {
		try {
			delegate.close();
		} catch (IOException e) {
			// nothing is left open to report
		}
	}
}
