// Stand-in for the Graph API at https://graph.facebook.com: /me, posts to me/feed, their comments and likes, pictures, in memory.
package com.dalsano.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphStub {
	/** The account holder: every token not handed to a friend is this user's session. */
	public static final JSONObject me = new JSONObject(Map.of("id", "100001", "name", "Pat Standin",
			"first_name", "Pat", "last_name", "Standin", "link", "https://www.facebook.com/pat.standin"));
	/** Posts by id: the fields sent to me/feed, plus "comments" and "likes" arrays. */
	public static final Map<String, JSONObject> posts = new ConcurrentHashMap<>();
	static final Map<String, JSONObject> friends = new ConcurrentHashMap<>();
	static int ids = 200000;

	public static void start() throws Exception {
		Servers.route("graph.facebook.com", ex -> {
			try {
				handle(ex);
			} catch (JSONException e) {
				throw new IOException(e);
			}
		});
	}

	/** A friend of the account holder; returns the friend's access token. */
	public static String friend(String name) {
		String id = "" + next();
		friends.put("friend-" + id, new JSONObject(Map.of("id", id, "name", name)));
		return "friend-" + id;
	}

	static synchronized int next() {
		return ++ids;
	}

	static void handle(HttpExchange ex) throws IOException, JSONException {
		boolean post = "POST".equals(ex.getRequestMethod());
		Map<String, String> p = Servers.form(post ? Servers.body(ex) : ex.getRequestURI().getRawQuery());
		String[] path = ex.getRequestURI().getPath().substring(1).split("/");
		String token = p.get("access_token");
		// Any id's picture, with or without a token, is a fixed 50×50 blue PNG sent directly; the
		// Graph API answers with a redirect to the real image.
		if (path.length == 2 && path[1].equals("picture")) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			BufferedImage img = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
			Graphics g = img.getGraphics();
			g.setColor(new Color(0x3b5998));
			g.fillRect(0, 0, 50, 50);
			ImageIO.write(img, "png", png);
			Servers.send(ex, 200, "image/png", png.toByteArray());
			return;
		}
		if (token == null || token.isEmpty()) {
			error(ex, 400, "An active access token must be used to query information about the current user.");
			return;
		}
		// Any non-empty token is accepted: one not handed out by friend() is taken as the account
		// holder's, whereas the Graph API rejects unknown tokens.
		JSONObject user = friends.getOrDefault(token, me);
		JSONObject target = path[0].equals("me") ? null : posts.get(path[0]);
		if (path.length == 1 && path[0].equals("me") && !post) {
			json(ex, user);
		} else if (path.length == 2 && path[0].equals("me") && path[1].equals("feed") && post) {
			if (p.get("message") == null && p.get("link") == null) {
				error(ex, 400, "(#100) Missing message or attachment");
				return;
			}
			JSONObject o = new JSONObject().put("from", user).put("comments", new JSONArray()).put("likes", new JSONArray());
			for (String f : new String[] { "message", "link", "name", "caption", "description", "picture" })
				if (p.get(f) != null) o.put(f, p.get(f));
			String id = user.getString("id") + "_" + next();
			posts.put(id, o.put("id", id));
			json(ex, new JSONObject().put("id", id));
		} else if (path.length == 2 && target != null && (path[1].equals("comments") || path[1].equals("likes"))) {
			JSONArray list = target.getJSONArray(path[1]);
			synchronized (list) {
				if (!post) {
					json(ex, new JSONObject().put("data", list));
				} else if (path[1].equals("likes")) {
					list.put(user);
					Servers.send(ex, 200, "text/javascript", "true".getBytes());
				} else if (p.get("message") == null) {
					error(ex, 400, "(#100) A comment may not be empty");
				} else {
					JSONObject c = new JSONObject().put("id", target.getString("id") + "_" + list.length())
							.put("from", user).put("message", p.get("message"));
					list.put(c);
					json(ex, new JSONObject().put("id", c.getString("id")));
				}
			}
		} else {
			error(ex, 404, "Unsupported " + ex.getRequestMethod().toLowerCase() + " request.");
		}
	}

	static void json(HttpExchange ex, JSONObject o) throws IOException, JSONException {
		Servers.send(ex, 200, "text/javascript", o.toString().getBytes("UTF-8"));
	}

	static void error(HttpExchange ex, int status, String message) throws IOException, JSONException {
		// Errors carry only type and message, without the code field the Graph API adds.
		Servers.send(ex, status, "text/javascript", new JSONObject().put("error", new JSONObject()
				.put("type", "OAuthException").put("message", message)).toString().getBytes("UTF-8"));
	}
}
