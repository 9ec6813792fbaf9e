package com.dalsano.livestrong.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * One shared client for the Livestrong API; its pooled connection manager lets several tasks
 * call at once.
 */
public class HttpManager {

	private static final DefaultHttpClient client;

	static {
		HttpParams params = new BasicHttpParams();
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

	private HttpManager() {}

	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}
}
