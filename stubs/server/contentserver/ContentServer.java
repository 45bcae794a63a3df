// Stand-in for the content server that MDataCollector logs in to and moves media files to and from
// (the real one is not available here). It keeps the files in memory and answers only the requests
// that MDataCollector sends. Start it with:
//   java stubs/server/contentserver/ContentServer.java <port> <user> <password> [maxCapacityBytes]
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {
	private static final Pattern DATA_PATH = Pattern.compile("web/mycontent/datas/(\\d+)(/upload\\.rjson|/download|\\.json)");

	/** A file entry: created by name, holding bytes once uploaded. */
	private static class Entry {
		final String fileName;
		byte[] bytes;

		Entry(String fileName) {
			this.fileName = fileName;
		}
	}

	private final HttpServer server;
	private final String userName;
	private final String password;
	private final long maxCapacity;
	private final Set<String> sessions = new HashSet<String>();
	private final Map<Integer, Entry> entries = new LinkedHashMap<Integer, Entry>();
	private int lastID = 0;

	public ContentServer(int port, String userName, String password, long maxCapacity) throws IOException {
		this.userName = userName;
		this.password = password;
		this.maxCapacity = maxCapacity;
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
	}

	/** Starts serving and returns the port. */
	public int start() {
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The bytes uploaded under that file name, or null. */
	public synchronized byte[] file(String fileName) {
		for (Entry entry : entries.values()) {
			if (entry.fileName.equals(fileName)) {
				return entry.bytes;
			}
		}
		return null;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		boolean post = exchange.getRequestMethod().equals("POST");
		byte[] body = exchange.getRequestBody().readAllBytes();
		int web = path.indexOf("/web/");
		String call = web < 0 ? "" : path.substring(web + 1);
		Matcher data = DATA_PATH.matcher(call);

		if (call.equals("web/login.rjson") && post) {
			String text = new String(body, StandardCharsets.UTF_8);

			if (userName.equals(jsonString(text, "username")) && password.equals(jsonString(text, "password"))) {
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
				send(exchange, 200, "{\"succeed\":true}");
			} else {
				send(exchange, 401, "{\"succeed\":false,\"error\":{\"code\":401,\"errorMsg\":\"Wrong user name or password\"}}");
			}
		} else if (!hasSession(exchange)) {
			error(exchange, 401, "Not logged in");
		} else if (call.equals("web/mycontent/datas.rjson") && !post) {
			String fileName = queryValue(query, "fileName");
			StringBuilder content = new StringBuilder();

			for (Map.Entry<Integer, Entry> entry : entries.entrySet()) {
				if (entry.getValue().fileName.equals(fileName)) {
					byte[] bytes = entry.getValue().bytes;
					content.append(content.length() == 0 ? "" : ",").append("{\"id\":").append(entry.getKey())
							.append(",\"fileName\":\"").append(escape(fileName)).append("\",\"size\":").append(bytes == null ? 0 : bytes.length)
							.append(",\"status\":\"").append(bytes == null ? "CREATED" : "OK").append("\"}");
				}
			}

			send(exchange, 200, "{\"content\":[" + content + "]}");
		} else if (call.equals("web/mycontent/datas.rjson")) {
			String fileName = jsonString(new String(body, StandardCharsets.UTF_8), "fileName");

			if (fileName == null || fileName.isEmpty()) {
				error(exchange, 400, "fileName is missing");
			} else {
				entries.put(++lastID, new Entry(fileName));
				send(exchange, 201, "{\"succeed\":true,\"childID\":\"" + lastID + "\"}");
			}
		} else if (call.equals("web/mycontent/datas/capacity.rjson")) {
			send(exchange, 200, "{\"maxCapacity\":" + maxCapacity + ",\"usedCapacity\":" + usedCapacity() + "}");
		} else if (data.matches() && entries.containsKey(Integer.valueOf(data.group(1)))) {
			int id = Integer.parseInt(data.group(1));
			Entry entry = entries.get(id);

			if (data.group(2).equals("/upload.rjson") && post) {
				byte[] bytes = multipartFile(exchange.getRequestHeaders().getFirst("Content-Type"), body);

				if (bytes == null) {
					error(exchange, 400, "No file part");
				} else if (usedCapacity() + bytes.length > maxCapacity) {
					error(exchange, 413, "Capacity exceeded");
				} else {
					entry.bytes = bytes;
					send(exchange, 200, "{\"succeed\":true,\"childID\":\"" + id + "\"}");
				}
			} else if (data.group(2).equals("/download") && !post && entry.bytes != null) {
				exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
				exchange.sendResponseHeaders(200, entry.bytes.length);
				exchange.getResponseBody().write(entry.bytes);
				exchange.close();
			} else if (data.group(2).equals(".json") && post && "DELETE".equals(queryValue(query, "_method"))) {
				entries.remove(id);
				send(exchange, 200, "{\"succeed\":true}");
			} else {
				error(exchange, 400, "Unsupported request");
			}
		} else {
			error(exchange, 404, "Not found: " + path);
		}
	}

	private long usedCapacity() {
		long used = 0;

		for (Entry entry : entries.values()) {
			used += entry.bytes == null ? 0 : entry.bytes.length;
		}

		return used;
	}

	private boolean hasSession(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";")) {
				String[] pair = cookie.trim().split("=", 2);

				if (pair.length == 2 && pair[0].equals("JSESSIONID") && sessions.contains(pair[1])) {
					return true;
				}
			}
		}

		return false;
	}

	/** The string value of a top-level key in a flat JSON object, or null. */
	private static String jsonString(String json, String key) {
		Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : null;
	}

	private static String queryValue(String query, String name) {
		if (query != null) {
			for (String parameter : query.split("&")) {
				String[] pair = parameter.split("=", 2);

				if (pair[0].equals(name)) {
					return URLDecoder.decode(pair.length == 2 ? pair[1] : "", StandardCharsets.UTF_8);
				}
			}
		}

		return null;
	}

	/** The content of the multipart part named "file", or null. */
	private static byte[] multipartFile(String contentType, byte[] body) {
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");

		if (at < 0) {
			return null;
		}

		String boundary = "--" + contentType.substring(at + 9).split(";")[0].replace("\"", "");
		// ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
		String text = new String(body, StandardCharsets.ISO_8859_1);

		for (String part : text.split(Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");

			if (headersEnd >= 0 && part.substring(0, headersEnd).contains("name=\"file\"") && part.endsWith("\r\n")) {
				return part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			}
		}

		return null;
	}

	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static void error(HttpExchange exchange, int status, String message) throws IOException {
		send(exchange, status, "{\"succeed\":false,\"error\":{\"code\":" + status + ",\"errorMsg\":\"" + escape(message) + "\"}}");
	}

	private static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);

		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: ContentServer <port> <user> <password> [maxCapacityBytes]");
			System.exit(2);
		}

		long maxCapacity = args.length > 3 ? Long.parseLong(args[3]) : 1L << 30;
		int port = new ContentServer(Integer.parseInt(args[0]), args[1], args[2], maxCapacity).start();
		System.out.println("Content server stand-in listening on port " + port);
	}
}
