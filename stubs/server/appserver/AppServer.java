/*
 * A stand-in for the app's server, not the real server: a small plain-JDK HTTP server to run the
 * app and its tests on this machine. The JVM proxy setting (http.proxyHost / http.proxyPort) brings
 * every plain-http request of the app here, whatever address it names; this server answers by the
 * last part of the request path and computes every answer from its data folder:
 *
 *   videos/<name>             the video catalogue, one file a video (names without ':'). The app
 *                             shows and saves it as <name>; the words of <name> without its
 *                             extension are its search terms; its id is the hex hash of <name>.
 *   thumbs/<name>.png         the thumbnail of videos/<name> (optional)
 *   featured.txt              the names of the featured videos, one a line (optional)
 *   banner.png + sponsor.txt  the sponsor banner and the address it opens (no banner without both)
 *   feed.xml                  the RSS news feed
 *   version.txt               the version X.Y.Z that the market page gives
 *   demographics.txt          written here: the last profile form posted
 *
 * Paths: vs.php?q=Q (search: videos whose terms hold every word of Q), vs.php?action=getFeatured,
 * videoSearch.php?id=ID&action=getVid (bytes) or getThumb (image), adServe.php, banner.png,
 * demographics.php (POST, answers 1), details (market page), news.rss (feed). Anything else: 404.
 * Start: java -cp target/classes appserver.AppServer <folder> <port>
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class AppServer {

	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ex -> answer(folder, ex));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), Integer.parseInt(args[1]));
	}

	private static void answer(File folder, HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> query = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		byte[] body = null;
		if (name.equals("vs.php")) {
			boolean featured = "getFeatured".equals(query.get("action"));
			List<String> names = featured ? lines(new File(folder, "featured.txt")) : null;
			String[] words = words(query.getOrDefault("q", ""));
			StringBuilder hits = new StringBuilder();
			int count = 0;
			for (File video : videos(folder)) {
				String terms = String.join(" ", words(video.getName().replaceFirst("\\.[^.]*$", "")));
				if (featured ? names.contains(video.getName()) : Arrays.stream(words).allMatch(terms::contains)) {
					count++;
					hits.append("(" + id(video) + ":" + video.getName() + (featured ? "" : ":" + terms) + ":" + video.length() + ")");
				}
			}
			body = ("1-" + count + ":" + hits).getBytes(StandardCharsets.UTF_8);
		} else if (name.equals("videoSearch.php")) {
			for (File video : videos(folder)) {
				if (id(video).equals(query.get("id")))
					body = read("getVid".equals(query.get("action")) ? video : new File(folder, "thumbs/" + video.getName() + ".png"));
			}
		} else if (name.equals("adServe.php")) {
			byte[] sponsor = read(new File(folder, "sponsor.txt"));
			String line = sponsor != null && new File(folder, "banner.png").isFile()
					? new String(sponsor, StandardCharsets.UTF_8).trim() + ":http://" + ex.getRequestHeaders().getFirst("Host") + "/banner.png"
					: "0";
			body = line.getBytes(StandardCharsets.UTF_8);
		} else if (name.equals("banner.png")) {
			body = read(new File(folder, "banner.png"));
		} else if (name.equals("demographics.php") && ex.getRequestMethod().equals("POST")) {
			Files.write(new File(folder, "demographics.txt").toPath(), ex.getRequestBody().readAllBytes());
			body = "1".getBytes(StandardCharsets.UTF_8);
		} else if (name.equals("details")) {
			byte[] version = read(new File(folder, "version.txt"));
			if (version != null)
				body = ("<html><body><dl><dt>Current Version</dt><dd itemprop=\"softwareVersion\">"
						+ new String(version, StandardCharsets.UTF_8).trim() + "</dd></dl></body></html>").getBytes(StandardCharsets.UTF_8);
		} else if (name.equals("news.rss")) {
			body = read(new File(folder, "feed.xml"));
		}
		ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			if (body != null) out.write(body);
		}
	}

	private static File[] videos(File folder) {
		File[] files = new File(folder, "videos").listFiles(File::isFile);
		if (files == null) return new File[0];
		Arrays.sort(files);
		return files;
	}

	private static String id(File video) {
		return Integer.toHexString(video.getName().hashCode());
	}

	private static String[] words(String text) {
		return Arrays.stream(text.toLowerCase().split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty()).toArray(String[]::new);
	}

	private static List<String> lines(File file) throws IOException {
		return file.isFile() ? Files.readAllLines(file.toPath()).stream().map(String::trim).toList() : List.of();
	}

	private static byte[] read(File file) throws IOException {
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}
}
