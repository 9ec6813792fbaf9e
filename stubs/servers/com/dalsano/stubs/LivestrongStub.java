// Stand-in for the fundraising API (secure.livestrong.org/site/CRConsAPI, CRTeamraiserAPI): accounts, shortcuts, goals, photos, page text in memory; gifts from <folder>/<user_name>.json.
package com.dalsano.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LivestrongStub {
	static final String SITE = "https://secure.livestrong.org/site/";
	/**
	 * Everything is held in memory only, so accounts, tokens, shortcuts and photos are gone when
	 * the JVM exits, unlike the service, which keeps them.
	 */
	static final Map<String, Account> accounts = new HashMap<>(), tokens = new HashMap<>(), shortcuts = new HashMap<>();
	static final Map<String, byte[]> photos = new HashMap<>();
	static volatile File folder;
	static int ids = 1000;

	static class Account {
		int id, goal;
		String user, password, first, last, email, shortcut, photo, richText = "";
	}

	/** Serves the API, reading gift files from the folder. */
	public static void start(File data) throws Exception {
		folder = data;
		Servers.route("secure.livestrong.org", ex -> {
			try {
				handle(ex);
			} catch (java.io.IOException e) {
				throw e;
			} catch (Exception e) {
				throw new java.io.IOException(e);
			}
		});
	}

	static synchronized void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/site/photos/")) {
			byte[] jpeg = photos.get(path.substring(6));
			Servers.send(ex, jpeg == null ? 404 : 200, "image/jpeg", jpeg == null ? new byte[0] : jpeg);
			return;
		}
		Map<String, String> p = Servers.form(ex.getRequestURI().getRawQuery());
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, String> b = type.startsWith("multipart/") ? multipart(type, body)
				: Servers.form(new String(body, StandardCharsets.ISO_8859_1));
		b.forEach(p::putIfAbsent);
		Object r = answer(p.get("method"), p);
		boolean xml = r instanceof String;
		Servers.send(ex, 200, xml ? "text/xml" : "application/json", r.toString().getBytes(StandardCharsets.UTF_8));
	}

	static Object answer(String method, Map<String, String> p) throws Exception {
		method = String.valueOf(method);
		String user = p.get("user_name");
		Account a;
		switch (method) {
		case "create":
			if (empty(user) || empty(p.get("password")) || empty(p.get("email.primary_address"))) return error(2, "Missing a required field");
			if (accounts.containsKey(user)) return error(11, "User name already exists");
			a = new Account();
			a.id = ++ids;
			a.user = user;
			a.password = p.get("password");
			a.first = p.get("name.first");
			a.last = p.get("name.last");
			a.email = p.get("email.primary_address");
			accounts.put(user, a);
			return wrap("createConsResponse", new JSONObject().put("cons_id", a.id).put("token", token(a)));
		case "login":
			a = accounts.get(user);
			if (a == null || !a.password.equals(p.get("password"))) return error(202, "Invalid user name or password");
			return wrap("loginResponse", new JSONObject().put("cons_id", a.id).put("token", token(a)));
		// The token stays in tokens, so it keeps working after logout; the service ends the
		// session.
		case "logout":
			return wrap("loginResponse", new JSONObject().put("message", "User logged out."));
		case "getRegistrationDocument":
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><getRegistrationDocumentResponse xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
					+ "<registrationDocument><frId>" + p.get("fr_id") + "</frId><participationId>" + p.get("participation_id") + "</participationId>"
					+ "<consId xsi:nil=\"true\"/><username xsi:nil=\"true\"/><email required=\"true\"/><firstName required=\"true\"/>"
					+ "<lastName required=\"true\"/><fundraisingGoal xsi:nil=\"true\"/></registrationDocument></getRegistrationDocumentResponse>";
		case "processRegistration":
			String doc = String.valueOf(p.get("registration_document"));
			a = accounts.get(field(doc, "username"));
			String goal = field(doc, "fundraisingGoal");
			if (a == null || !String.valueOf(a.id).equals(field(doc, "consId")) || goal == null || !goal.matches("\\d+"))
				return error(4, "Invalid registration document");
			a.goal = Integer.parseInt(goal) * 100;
			return wrap("processRegistrationResponse", new JSONObject().put("consId", a.id).put("frId", p.get("fr_id")));
		}
		// Tokens here never expire, though the error text below speaks of expired ones as the
		// service does.
		a = tokens.get(p.get("sso_auth_token"));
		if (a == null) return error(5, "Invalid or expired session token");
		switch (method) {
		case "getUser":
			return wrap("getConsResponse", new JSONObject().put("cons_id", a.id).put("user_name", a.user)
					.put("name", new JSONObject().put("first", a.first).put("last", a.last))
					.put("email", new JSONObject().put("primary_address", a.email)));
		case "changePassword":
			if (!a.password.equals(p.get("old_password"))) return error(6, "Old password is wrong");
			if (empty(p.get("user_password")) || !p.get("user_password").equals(p.get("retype_password")))
				return error(4, "Passwords do not match");
			a.password = p.get("user_password");
			return wrap("updateConsResponse", new JSONObject().put("cons_id", a.id).put("message", "Password changed."));
		case "getShortcut":
			return wrap("getShortcutResponse", a.shortcut == null ? new JSONObject() : new JSONObject().put("shortcutItem", shortcut(a)));
		case "updateShortcut":
			String text = p.get("text");
			if (empty(text)) return error(2, "Missing text");
			if (shortcuts.containsKey(text) && shortcuts.get(text) != a) return error(2613, "Shortcut already taken");
			shortcuts.remove(a.shortcut);
			shortcuts.put(a.shortcut = text, a);
			return wrap("updateShortcutResponse", new JSONObject().put("shortcutItem", shortcut(a)));
		case "getParticipantProgress":
			int raised = 0;
			JSONArray all = gifts(a);
			for (int i = 0; i < all.length(); i++) raised += all.getJSONObject(i).getInt("amount") * 100;
			return wrap("getParticipantProgressResponse", new JSONObject().put("personalProgress", new JSONObject()
					.put("raised", String.valueOf(raised)).put("goal", String.valueOf(a.goal))
					.put("percent", String.valueOf(a.goal > 0 ? raised * 100 / a.goal : 0))));
		case "getPersonalPhotos":
			JSONObject item = new JSONObject().put("id", "1");
			if (a.photo != null) item.put("customUrl", a.photo).put("thumbnailUrl", a.photo);
			return wrap("getPersonalPhotosResponse", new JSONObject().put("photoItem", new JSONArray().put(item)));
		case "uploadPersonalPhoto":
			byte[] jpeg = String.valueOf(p.get("graphic_upload_file")).getBytes(StandardCharsets.ISO_8859_1);
			if (jpeg.length < 3 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) return error(4, "Not a JPEG image");
			a.photo = "photos/" + a.id + "-" + (++ids) + ".jpg";
			photos.put(a.photo, jpeg);
			return wrap("uploadPersonalPhotoResponse", new JSONObject().put("photoItem",
					new JSONObject().put("id", "1").put("customUrl", SITE + a.photo).put("thumbnailUrl", SITE + a.photo)));
		case "getPersonalPageInfo":
			return wrap("getPersonalPageResponse", new JSONObject().put("personalPage", new JSONObject().put("richText", a.richText)));
		case "updatePersonalPageInfo":
			a.richText = String.valueOf(p.get("rich_text"));
			return wrap("updatePersonalPageResponse", new JSONObject().put("success", "true"));
		case "getGifts":
			JSONArray gifts = gifts(a);
			JSONObject res = new JSONObject().put("totalNumberResults", String.valueOf(gifts.length()));
			if (gifts.length() > 0) res.put("gift", gifts.length() == 1 ? gifts.get(0) : gifts);
			return wrap("getGiftsResponse", res);
		}
		return error(1, "Unknown method");
	}

	static String token(Account a) {
		String t = UUID.randomUUID().toString();
		tokens.put(t, a);
		return t;
	}

	static JSONObject shortcut(Account a) throws Exception {
		return new JSONObject().put("text", a.shortcut).put("url", "http://laf.livestrong.org/goto/" + a.shortcut);
	}

	/** The user's gifts: a JSON array of {id, amount (dollars), name {first, last}, date yyyy-MM-dd}. */
	static JSONArray gifts(Account a) throws Exception {
		File f = new File(folder, a.user + ".json");
		return f.exists() ? new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONArray();
	}

	static String field(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&") : null;
	}

	static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	static JSONObject wrap(String name, JSONObject o) throws Exception {
		return new JSONObject().put(name, o);
	}

	static JSONObject error(int code, String message) throws Exception {
		return wrap("errorResponse", new JSONObject().put("code", String.valueOf(code)).put("message", message));
	}

	/** The parts of a multipart/form-data body, each as ISO-8859-1 text (so bytes survive). */
	static Map<String, String> multipart(String type, byte[] body) {
		Map<String, String> m = new HashMap<>();
		String bound = "--" + type.replaceFirst(".*boundary=", "");
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(bound))) {
			int i = part.indexOf("\r\n\r\n");
			Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (i > 0 && n.find() && n.start() < i && part.endsWith("\r\n")) m.put(n.group(1), part.substring(i + 4, part.length() - 2));
		}
		return m;
	}
}
