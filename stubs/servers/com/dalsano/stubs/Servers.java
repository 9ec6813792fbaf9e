// Stand-in network: one HTTP server on port 80 and one HTTPS server on 443 of the hosts file's address, routed by host name.
package com.dalsano.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Servers {
	// Kept in the system properties: each Robolectric sandbox (e.g. one per graphics mode) loads this class anew.
	@SuppressWarnings("unchecked")
	static final Map<String, HttpHandler> routes = (Map<String, HttpHandler>) System.getProperties()
			.computeIfAbsent("stubs.routes", k -> new ConcurrentHashMap<String, HttpHandler>());
	static HttpServer http;
	static HttpsServer https;

	/** Answers requests for the host name with the handler, starting the servers on first use. */
	public static synchronized void route(String host, HttpHandler handler) throws Exception {
		routes.put(host, handler);
		if (http != null || System.getProperties().putIfAbsent("stubs.started", "true") != null) return;
		HttpHandler byHost = ex -> {
			try {
				String h = ex.getRequestHeaders().getFirst("Host");
				HttpHandler to = h == null ? null : routes.get(h.replaceFirst(":\\d+$", ""));
				// A name with no route gets a 404 from this one shared server, where on the real
				// network it would reach that host's own server.
				if (to == null) send(ex, 404, "text/plain", "no such host".getBytes());
				else to.handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain", String.valueOf(e).getBytes());
			} finally {
				ex.close();
			}
		};
		// The address the hosts file gives the app's names (127.0.0.1 in stubs/hosts).
		java.net.InetAddress at = java.net.InetAddress.getByName(host);
		http = HttpServer.create(new InetSocketAddress(at, 80), 0);
		http.createContext("/", byHost);
		http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		http.start();
		KeyStore ks = KeyStore.getInstance("JKS");
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stubs.jks"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress(at, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", byHost);
		https.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		https.start();
	}

	public static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Decodes a query string or form body into its fields. */
	public static Map<String, String> form(String s) {
		Map<String, String> m = new java.util.LinkedHashMap<>();
		if (s == null) return m;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			m.put(java.net.URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : java.net.URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}
}
