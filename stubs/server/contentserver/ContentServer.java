/*
 * Stand-in for the app's content server, which is not part of this project: a small HTTP server
 * on this machine that serves the sample feeds, images, audio, vCards and pages in ../data.
 * Tests and the README's start command use it; it is not packaged into the app.
 *
 * GET /<name>.xml answers with that RSS file, worked on by the query that the app appends:
 * q keeps the items whose text contains it (any case), id keeps the item with that guid, m with p
 * cuts page p of m items and appends <totalitems> (the count before cutting) to the channel.
 * Any other path is a file of the data folder. "{base}" in a data file stands for the server's
 * own base URL. Each request line is logged.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class ContentServer {

	protected static final File DATA = new File("stubs/server/data");

	protected final String baseUrl;
	public final List<String> requests;

	/**
	 * Starts serving at the given base URL, e.g. "http://localhost:8086". A JVM runs one server:
	 * a later call (e.g. from another Robolectric sandbox) shares its request log.
	 */
	@SuppressWarnings("unchecked")
	public ContentServer(String baseUrl) throws IOException {
		this.baseUrl = baseUrl;
		synchronized (System.getProperties()) {
			Object running = System.getProperties().get(ContentServer.class.getName());
			if (running != null) {
				requests = (List<String>)running;
			} else {
				requests = new ArrayList<String>();
				URI uri = URI.create(baseUrl);
				HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
				server.createContext("/", this::handle);
				server.start();
				System.getProperties().put(ContentServer.class.getName(), requests);
			}
		}
	}

	public String baseUrl() {
		return baseUrl;
	}

	protected void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
		synchronized (requests) {
			requests.add(line);
		}
		System.out.println("[content server] " + line);
		File file = new File(DATA, path.substring(1));
		byte[] body;
		int status = 200;
		try {
			body = Files.readAllBytes(file.toPath());
			if (path.endsWith(".xml") || path.endsWith(".html") || path.endsWith(".vcf")) {
				String text = new String(body, StandardCharsets.UTF_8).replace("{base}", baseUrl);
				if (path.endsWith(".xml")) {
					text = filterFeed(text, query(exchange.getRequestURI().getRawQuery()));
				}
				body = text.getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 404;
			body = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", contentType(path));
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	protected static Map<String, String> query(String rawQuery) {
		Map<String, String> params = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	/**
	 * Applies q, id, m and p to the items of an RSS file; files without a channel pass unchanged.
	 */
	protected static String filterFeed(String xml, Map<String, String> params) throws Exception {
		Document document = new SAXBuilder().build(new StringReader(xml));
		Element channel = document.getRootElement().getChild("channel");
		if (channel == null) {
			return xml;
		}
		String q = params.getOrDefault("q", "").toLowerCase();
		String id = params.get("id");
		List<Element> kept = new ArrayList<Element>();
		for (Object child : new ArrayList<Object>(channel.getChildren("item"))) {
			Element item = (Element)child;
			boolean matches = item.getValue().toLowerCase().contains(q)
				&& (id == null || id.equals(item.getChildTextTrim("guid")));
			if (matches) {
				kept.add(item);
			}
			item.detach();
		}
		int total = kept.size();
		int perPage = parseInt(params.get("m"));
		if (perPage > 0) {
			int page = Math.max(1, parseInt(params.get("p")));
			kept = kept.subList(Math.min(total, (page - 1) * perPage), Math.min(total, page * perPage));
		}
		for (Element item : kept) {
			channel.addContent(item);
		}
		if (perPage > 0) {
			channel.addContent(new Element("totalitems").setText(String.valueOf(total)));
		}
		return new XMLOutputter().outputString(document);
	}

	protected static int parseInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return -1;
		}
	}

	protected static String contentType(String path) {
		String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		switch (extension) {
			case "xml": return "text/xml; charset=utf-8";
			case "html": return "text/html; charset=utf-8";
			case "vcf": return "text/vcard; charset=utf-8";
			case "png": return "image/png";
			case "jpg": return "image/jpeg";
			case "mp3": return "audio/mpeg";
			case "wav": return "audio/wav";
			default: return "application/octet-stream";
		}
	}
}
