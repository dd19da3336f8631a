/*
 * Stands in for the online store's JSON API (and the bits of its web site the app opens): a small
 * HTTP server on 127.0.0.1 that answers every JSON POST at /api/json/ from the state in Store,
 * serves the placeholder images under /media/, the CMS pages under /cms/, the store root and the web
 * checkout: the checkout page of a session (/checkout/onepage/?SID=...) with its login and
 * place-order forms, the success page, and the cart and forgot-password pages the checkout leaves
 * at. The web pages keep the session in the "frontend" cookie, as the store does, since the cart
 * and success URLs carry none.
 * While the system property store.down is set (a test's network failure), every request is dropped
 * unanswered; while store.slow is set (a store that does not reply), every request waits unanswered.
 * Data: stubs/store/data/catalogue.json and stubs/store/media/<kind>.png, found relative to the
 * working directory (the project root).
 * Run on its own: java -cp <classes>:<gson.jar> store.StoreServer [port]   (default 8089)
 */
package store;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StoreServer {

	/** Image kinds; /media/<kind>/<name>.png answers with stubs/store/media/<kind>.png. */
	private static final String[] KINDS = {"product", "category", "brand", "banner", "web_banner"};
	private static final Pattern MEDIA = Pattern.compile("/media/([a-z_]+)/[^/]+\\.png");
	/** /cms/<url_key>, with or without a trailing slash (a SID query is ignored). */
	private static final Pattern CMS = Pattern.compile("/cms/([^/]+)/?");
	private static final Pattern CHARSET = Pattern.compile("charset=([^;\\s]+)", Pattern.CASE_INSENSITIVE);

	private final HttpServer http;
	private final Store store;
	private final Map<String, byte[]> media = new HashMap<>();
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	private StoreServer(int port) throws IOException {
		Path home = Paths.get("stubs/store");
		Catalogue catalogue;
		try (Reader in = Files.newBufferedReader(home.resolve("data/catalogue.json"), StandardCharsets.UTF_8)) {
			catalogue = new Gson().fromJson(in, Catalogue.class);
		}
		for (String kind : KINDS) {
			media.put(kind, Files.readAllBytes(home.resolve("media/" + kind + ".png")));
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		store = new Store(catalogue, "http://127.0.0.1:" + http.getAddress().getPort() + "/");
		http.createContext("/", this::handle);
		http.start();
	}

	/** Loads the data and listens on 127.0.0.1:port (0 picks a free port; see port()). */
	public static StoreServer start(int port) {
		try {
			return new StoreServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public static void main(String[] args) {
		StoreServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Store stand-in at http://127.0.0.1:" + server.port() + "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			while (System.getProperty("store.slow") != null) {
				LockSupport.parkNanos(50_000_000L);
			}
			if (System.getProperty("store.down") != null) {
				return;
			}
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			Matcher m = MEDIA.matcher(path);
			Matcher cms = CMS.matcher(path);
			String page = method.equals("GET") && cms.matches() ? store.cmsPage(cms.group(1)) : null;
			if (method.equals("POST") && (path.equals("/api/json/") || path.equals("/api/json"))) {
				api(exchange);
			} else if (method.equals("GET") && m.matches() && media.containsKey(m.group(1))) {
				send(exchange, 200, "image/png", media.get(m.group(1)));
			} else if (page != null) {
				page(exchange, page);
			} else if (method.equals("GET") && path.equals("/")) {
				send(exchange, 200, "text/html; charset=utf-8", root().getBytes(StandardCharsets.UTF_8));
			} else if (method.equals("GET") && path.equals("/checkout/onepage/")) {
				exchange.getResponseHeaders().add("Set-Cookie", "frontend=" + sid(exchange) + "; Path=/");
				page(exchange, store.checkoutPage(sid(exchange), ""));
			} else if (method.equals("POST") && path.equals("/checkout/onepage/login/")) {
				String customerSid = store.webLogin(sid(exchange), form(exchange));
				if (customerSid != null) {
					exchange.getResponseHeaders().add("Set-Cookie", "frontend=" + customerSid + "; Path=/");
				}
				page(exchange, customerSid != null ? store.checkoutPage(customerSid, "") : store.checkoutPage(sid(exchange), "Invalid login or password."));
			} else if (method.equals("POST") && path.equals("/checkout/onepage/saveOrder/")) {
				String error = store.saveOrder(sid(exchange), form(exchange));
				page(exchange, error == null ? store.orderPlacedPage() : store.checkoutPage(sid(exchange), error));
			} else if (method.equals("GET") && path.equals("/checkout/onepage/success/")) {
				page(exchange, store.successPage(sid(exchange)));
			} else if (method.equals("GET") && path.equals("/checkout/cart/")) {
				page(exchange, store.cartPage(sid(exchange)));
			} else if (method.equals("GET") && path.equals("/customer/account/forgotpassword/")) {
				page(exchange, store.forgotPasswordPage());
			} else {
				send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	/**
	 * The JSON endpoint. The body is read in the charset its Content-Type names, else ISO-8859-1 (HTTP's
	 * default); the reply is UTF-8.
	 */
	private void api(HttpExchange exchange) throws IOException {
		Charset charset = StandardCharsets.ISO_8859_1;
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher m = CHARSET.matcher(type == null ? "" : type);
		if (m.find()) {
			charset = Charset.forName(m.group(1).replace("\"", ""));
		}
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), charset);
		}
		JsonObject request;
		try {
			request = JsonParser.parseString(body).getAsJsonObject();
		} catch (RuntimeException e) {
			send(exchange, 400, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String reply = gson.toJson(store.answer(request));
		send(exchange, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
	}

	/** The session of a web page: the SID query parameter, else the "frontend" cookie, else "". */
	private static String sid(HttpExchange exchange) {
		String sid = query(exchange.getRequestURI().getRawQuery()).get("SID");
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		Matcher m = Pattern.compile("(?:^|;\\s*)frontend=([^;]*)").matcher(cookie == null ? "" : cookie);
		return sid != null ? sid : m.find() ? m.group(1) : "";
	}

	/** The fields of a posted form (application/x-www-form-urlencoded). */
	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return query(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private static Map<String, String> query(String text) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return fields;
	}

	private static void page(HttpExchange exchange, String html) throws IOException {
		send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private String root() {
		return Store.page("DrameMex", null).append("<h1>DrameMex</h1><p>Welcome to the DrameMex store.</p></body></html>\n").toString();
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
