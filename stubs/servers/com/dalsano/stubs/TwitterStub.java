// Stand-in for https://api.twitter.com: xAuth sign-in (oauth/access_token) and 1.1/statuses/update.json, statuses kept in memory.
package com.dalsano.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterStub {
	/** Accounts by screen name: "password", "id", "token" once signed in. */
	static final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
	/** Every status posted, oldest first: "text" and "user". */
	public static final List<JSONObject> statuses = new CopyOnWriteArrayList<>();
	static long ids = 300000;

	public static void start() throws Exception {
		Servers.route("api.twitter.com", ex -> {
			try {
				handle(ex);
			} catch (JSONException e) {
				throw new IOException(e);
			}
		});
	}

	static synchronized long next() {
		return ++ids;
	}

	public static void account(String screenName, String password) throws Exception {
		accounts.put(screenName, new JSONObject().put("password", password).put("id", next()).put("screen_name", screenName)
				.put("name", screenName));
	}

	static void handle(HttpExchange ex) throws IOException, JSONException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = Servers.form(Servers.body(ex));
		// Only the user name and password are checked; the consumer key and OAuth signature that
		// the real endpoint requires are ignored.
		if (path.equals("/oauth/access_token") && "client_auth".equals(p.get("x_auth_mode"))) {
			JSONObject a = accounts.get(String.valueOf(p.get("x_auth_username")));
			if (a == null || !a.getString("password").equals(p.get("x_auth_password"))) {
				Servers.send(ex, 401, "text/plain", "Invalid user name or password".getBytes());
				return;
			}
			a.put("token", a.getLong("id") + "-" + UUID.randomUUID().toString().replace("-", ""));
			Servers.send(ex, 200, "application/x-www-form-urlencoded", ("oauth_token=" + a.getString("token")
					+ "&oauth_token_secret=" + UUID.randomUUID().toString().replace("-", "") + "&user_id=" + a.getLong("id")
					+ "&screen_name=" + a.getString("screen_name")).getBytes());
		} else if (path.equals("/1.1/statuses/update.json") && "POST".equals(ex.getRequestMethod())) {
			// Only the token value is matched, not its secret or a signature, and any status text
			// is stored without the real API's length or duplicate checks.
			Matcher m = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
			String token = m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : null;
			JSONObject user = null;
			for (JSONObject a : accounts.values())
				if (a.optString("token").equals(token)) user = a;
			if (user == null) {
				Servers.send(ex, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}".getBytes());
				return;
			}
			SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			String now = f.format(new Date());
			JSONObject u = new JSONObject().put("id", user.getLong("id")).put("screen_name", user.getString("screen_name"))
					.put("name", user.getString("name")).put("created_at", now);
			JSONObject s = new JSONObject().put("id", next()).put("created_at", now).put("text", p.get("status")).put("user", u);
			statuses.add(s);
			Servers.send(ex, 200, "application/json;charset=utf-8", s.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			Servers.send(ex, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist\"}]}".getBytes());
		}
	}
}
