// Stand-in for the asset server http://assets.example/: an S3-style bucket listing of a folder's files, and each file by its key.
package com.dalsano.stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Stream;

public class AssetStub {
	static final DateTimeFormatter S3DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	/** Serves the files under the folder (laid out Sport/Type/Coach-Name_Type.mp3, Sport/Coach-Name.png). */
	public static void start(File folder) throws Exception {
		Path root = folder.toPath().toAbsolutePath();
		Servers.route("assets.example", ex -> {
			String key = ex.getRequestURI().getPath().substring(1);
			// Query parameters such as prefix and max-keys are ignored, and every file comes back
			// in one reply; S3 pages at 1000 keys and marks more with IsTruncated.
			if (key.isEmpty()) {
				StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult><Name>assets</Name>");
				List<Path> files;
				try (Stream<Path> s = Files.walk(root)) {
					files = s.filter(Files::isRegularFile).sorted().toList();
				}
				for (Path p : files)
					sb.append("<Contents><Key>").append(root.relativize(p).toString().replace(File.separatorChar, '/'))
							.append("</Key><LastModified>").append(S3DATE.format(Instant.ofEpochMilli(p.toFile().lastModified())))
							.append("</LastModified><Size>").append(Files.size(p)).append("</Size></Contents>");
				Servers.send(ex, 200, "application/xml", sb.append("</ListBucketResult>").toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			Path f = root.resolve(key).normalize();
			if (f.startsWith(root) && Files.isRegularFile(f)) Servers.send(ex, 200, "application/octet-stream", Files.readAllBytes(f));
			else Servers.send(ex, 404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>".getBytes(StandardCharsets.UTF_8));
		});
	}
}
