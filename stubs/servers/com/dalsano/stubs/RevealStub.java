// Stand-in for the reveal servers: /Reveal/RevealData.plist (Last-Modified from the file's mtime) and the reveal images, from one folder.
package com.dalsano.stubs;

import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class RevealStub {
	static volatile File folder;

	/** Serves the folder's files under /Reveal/ for the reveal hosts; every answer carries a Date header. */
	public static void start(File dir) throws Exception {
		folder = dir;
		HttpHandler h = ex -> {
			String p = ex.getRequestURI().getPath();
			File f = new File(folder, p.replaceFirst("^/Reveal/", ""));
			if (!p.startsWith("/Reveal/") || !f.isFile()) {
				Servers.send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
					.format(Instant.ofEpochMilli(f.lastModified()).atZone(ZoneOffset.UTC)));
			Servers.send(ex, 200, p.endsWith(".plist") ? "text/xml" : "image/png", Files.readAllBytes(f.toPath()));
		};
		for (String host : new String[] { "reveal-data.example", "reveal-assets.example", "nike-blast-iphone.s3.amazonaws.com" })
			Servers.route(host, h);
	}
}
