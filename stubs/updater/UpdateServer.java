// Stand-in for the app's update server (UpdaterChecker asks http://app.updater.example/checkUpdate.aspx),
// which can't be had here: a small working replacement on the JDK's HTTP server.
// Started with a folder of releases named app-VERSION.apk and theme-VERSION.zip (an optional
// app-VERSION.txt or theme-VERSION.txt beside one holds its description), it answers
// checkUpdate.aspx?applicationVersion=..&themeVersion=.. with {"app": ..} when a newer app is there,
// else {"theme": ..} when a newer theme is there, else {}; mustUpdate is set when the caller's app is
// below the minimum version the server was started with. The url points at /files/NAME, served
// with its length.
// Run: java -cp target/classes updater.UpdateServer FOLDER [MIN_APP_VERSION] [PORT]
package updater;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {
	private final File _folder;
	private final String _minAppVersion;
	private final HttpServer _server;

	public UpdateServer(File folder, String minAppVersion, int port) throws IOException {
		_folder = folder;
		_minAppVersion = minAppVersion;
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/checkUpdate.aspx", this::check);
		_server.createContext("/files/", this::file);
	}

	public void start() {
		_server.start();
	}

	public void stop() {
		_server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new UpdateServer(new File(args[0]), args.length > 1 ? args[1] : "0",
				args.length > 2 ? Integer.parseInt(args[2]) : 80).start();
		System.out.println("update server: releases in " + args[0]);
	}

	/** Dotted numbers part by part; with equal shared parts the longer wins; non-numbers give 0. */
	static int compare(String a, String b) {
		try {
			String[] x = a.split("\\."), y = b.split("\\.");
			for (int i = 0; i < Math.min(x.length, y.length); i++) {
				int c = Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i]));
				if (c != 0) return c;
			}
			return x.length - y.length;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The newest release of the kind ("app" or "theme") above the given version, or null. */
	private String newest(String kind, String above) {
		String best = null, bestVersion = above;
		String[] names = _folder.list();
		for (String name : names == null ? new String[0] : names) {
			String ext = kind.equals("app") ? ".apk" : ".zip";
			if (!name.startsWith(kind + "-") || !name.endsWith(ext)) continue;
			String version = name.substring(kind.length() + 1, name.length() - ext.length());
			if (compare(version, bestVersion) > 0) {
				best = name;
				bestVersion = version;
			}
		}
		return best;
	}

	private void check(HttpExchange ex) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String app = query.getOrDefault("applicationVersion", "");
		String kind = "app", name = newest(kind, app);
		if (name == null) {
			kind = "theme";
			name = newest(kind, query.getOrDefault("themeVersion", ""));
		}
		String body = "{}";
		if (name != null) {
			String version = name.substring(kind.length() + 1, name.lastIndexOf('.'));
			File descFile = new File(_folder, kind + "-" + version + ".txt");
			String desc = descFile.isFile() ? new String(Files.readAllBytes(descFile.toPath()), StandardCharsets.UTF_8)
					: kind + " " + version;
			boolean must = kind.equals("app") && compare(app, _minAppVersion) < 0;
			body = "{\"" + kind + "\":{\"desc\":\"" + desc.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
					+ "\",\"needUpdate\":true,\"mustUpdate\":" + must + ",\"url\":\"http://"
					+ ex.getRequestHeaders().getFirst("Host") + "/files/" + name + "\"}}";
		}
		send(ex, 200, body.getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange ex) throws IOException {
		File f = new File(_folder, ex.getRequestURI().getPath().substring("/files/".length()));
		if (f.isFile() && f.getParentFile().equals(_folder)) send(ex, 200, Files.readAllBytes(f.toPath()));
		else send(ex, 404, new byte[0]);
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
