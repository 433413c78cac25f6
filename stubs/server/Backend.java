/*
 * STAND-IN for the app's backend. The real backend is the app maker's server, which can't be had; this one file
 * replaces it for local runs and tests. It serves the sample data under its data folder and does the work of each
 * endpoint the app calls (see the README): the /json/get and /url/get proxy with the md5 rule, RSS to feed JSON
 * (/feed/convert, also filtered by a filter form), form definitions and their multipart submissions, the user's apps,
 * the apps' accounts, device and push registration, push messages, ads and static files.
 *
 * Run: java stubs/server/Backend.java [port] [data folder]      (defaults 8080 and stubs/server/data; JDK 17 only)
 *
 * Data folder: apps/N/{infos.json, styles.json, accounts.json, adv.html, push.txt}, forms/N.json, kml/N.kml,
 * users.json, files/** (images, feeds, pages, media, KML); written here: submissions/**, devices.txt,
 * push-registrations.txt.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each request runs through handle: read builds a Request, log prints it, and route answers by
 * path; any exception becomes an empty 500. Named endpoints have their own methods. Every other
 * path is served as a file through local(), with the same md5 rule as the proxy: a request whose
 * md5 field equals the digest of the body gets an empty 200 instead of the body.
 */
public class Backend {

	static final String TEXT = "text/plain; charset=UTF-8";
	static final String JSON = "application/json; charset=UTF-8";
	/**
	 * Namespace URIs that rssToFeed uses to find the content:encoded and media:thumbnail children.
	 */
	static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";
	static final String MEDIA_NS = "http://search.yahoo.com/mrss/";
	// the "css" of every converted feed (the news reader puts it into a <style> around the item's content)
	static final String CSS = "body{font-family:sans-serif;font-size:15px;color:#212121;margin:8px}img{max-width:100%}h1,h2,h3{color:#1565C0}";

	/**
	 * The absolute, normalized data root set by main. local() refuses any path that resolves
	 * outside it.
	 */
	static Path data;
	/**
	 * Kept for the Host fallback in read(), used when a request carries no Host header.
	 */
	static int port;
	/**
	 * A counter appended to submission folder names, so two posts in the same second still get
	 * separate folders.
	 */
	static final AtomicInteger submissions = new AtomicInteger();

	public static void main(String[] args) throws IOException {
		port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		// Without arguments, the server uses port 8080 and a data folder relative to the working
		// directory.
		data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data").toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", Backend::handle);
		// Up to 16 requests run at once, which is why register() is synchronized.
		server.setExecutor(Executors.newFixedThreadPool(16));
		server.start();
		System.out.println("Backend stand-in listening on port " + port + ", data folder " + data);
	}

	/**
	 * fields holds the form fields from the query and then the body, and for multipart the text
	 * parts; a later value for the same name replaces the earlier one. Parts with a filename go to
	 * files.
	 */
	static class Request {
		String method, path, host;
		boolean multipart;
		Map<String, String> fields = new LinkedHashMap<>();
		List<Part> files = new ArrayList<>();
	}

	static class Part {
		String name, filename, contentType;
		byte[] body;
	}

	static class Response {
		int status;
		String type;
		byte[] body;

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	static void handle(HttpExchange ex) throws IOException {
		Response r;
		try {
			Request q = read(ex);
			log(q);
			r = route(q);
		} catch (Exception e) {
			e.printStackTrace();
			r = text(500, "");
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		// HttpExchange takes -1 as no body at all; 0 would instead start a chunked body of unknown
		// length.
		ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		if (r.body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(r.body);
			}
		}
		ex.close();
	}

	static Response route(Request q) throws Exception {
		String p = q.path;
		// Splitting on / leaves an empty first element, so /form/post/7 gives s[3] = 7 and
		// /auth/login gives s[2] = login.
		String[] s = p.split("/");
		if (p.equals("/json/get") || p.equals("/url/get")) {
			return proxy(q);
		} else if (p.equals("/feed/convert")) {
			return convert(q);
		} else if (p.equals("/user/apps")) {
			return userApps(q);
		} else if (p.matches("/form/post/\\d+")) {
			return formPost(q, s[3]);
		} else if (p.matches("/auth/(login|check|logout)")) {
			return auth(q, s[2]);
		} else if (p.equals("/device/register")) {
			// The keys name the fields written to each line of the register file, in this order.
			return register(q, "devices.txt", "deviceid", "id", "model", "version");
		} else if (p.equals("/push/register")) {
			return register(q, "push-registrations.txt", "regid", "deviceid", "id");
		} else if (p.matches("/push/get/\\d+")) {
			return pushGet(q, s[3]);
		}
		// app definitions, form definitions, generated KML, ads, submissions and the files under data/files
		Path file = local(p);
		if (file == null || !Files.isRegularFile(file)) {
			return text(404, "");
		}
		byte[] body = Files.readAllBytes(file);
		// Static files keep the md5 rule too, so an unchanged cached copy on the app is answered
		// with an empty 200.
		if (md5Matches(q, body)) {
			return text(200, "");
		}
		return new Response(200, contentType(file.getFileName().toString()), body);
	}

	/** The file a path of this server stands for (the same routing for a direct request and a proxied target). */
	static Path local(String path) {
		// Slashes are collapsed first, so //demo/1/infos still matches the patterns below.
		path = path.replaceAll("/{2,}", "/");
		Matcher m;
		String rel;
		// Worked examples: /demo/1/infos and /app/1/infos both give apps/1/infos.json, /adv/3
		// gives apps/3/adv.html, and an unmatched /img/a.png gives files/img/a.png.
		if ((m = Pattern.compile("/(?:app|demo)/(\\d+)/(infos|styles)").matcher(path)).matches()) {
			rel = "apps/" + m.group(1) + "/" + m.group(2) + ".json";
		} else if ((m = Pattern.compile("/feed/generate/kml/(\\d+)").matcher(path)).matches()) {
			rel = "kml/" + m.group(1) + ".kml";
		} else if ((m = Pattern.compile("/form/(\\d+)").matcher(path)).matches()) {
			rel = "forms/" + m.group(1) + ".json";
		} else if ((m = Pattern.compile("/adv/(\\d+)").matcher(path)).matches()) {
			rel = "apps/" + m.group(1) + "/adv.html";
		} else if (path.startsWith("/submissions/")) {
			rel = path.substring(1);
		} else {
			rel = "files" + path;
		}
		Path f = data.resolve(rel).normalize();
		// After normalize, a path that climbs out gives null and so a 404; for example, /../../x
		// resolves above the data folder.
		return f.startsWith(data) ? f : null;
	}

	// ---- /json/get, /url/get: fetch the target; "" when the app's cached copy (md5) is the same

	static Response proxy(Request q) throws Exception {
		String target = targetUrl(q.fields.get("url"));
		// A missing url gives a 400, a target that cannot be read gives a 404, and an md5 match
		// gives an empty 200. Otherwise the body is sent as plain text whatever its kind.
		if (target == null) {
			return text(400, "");
		}
		byte[] body = fetch(target);
		if (body == null) {
			return text(404, "");
		}
		if (md5Matches(q, body)) {
			return text(200, "");
		}
		return new Response(200, TEXT, body);
	}

	/** The app sends url = Uri.encode(target): after the form decoding one more percent-decoding gives the URL. */
	static String targetUrl(String url) {
		if (url == null || url.isEmpty()) {
			return null;
		}
		return url.contains("://") ? url : URLDecoder.decode(url, StandardCharsets.UTF_8);
	}

	/** The body of a URL: a target on this server (localhost or 127.0.0.1, any port) is read from the data folder. */
	static byte[] fetch(String target) {
		try {
			URI u = new URI(target);
			String h = u.getHost();
			// A URI without a host is also read locally, and any port is accepted. The path goes
			// through the same local() routing as a direct request.
			if (h == null || h.equalsIgnoreCase("localhost") || h.equals("127.0.0.1")) {
				Path f = local(u.getPath());
				return f != null && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
			}
			HttpURLConnection c = (HttpURLConnection) u.toURL().openConnection();
			// Allows 10 s to connect and 20 s to read. A status of 400 or more, or any exception,
			// gives null, which the callers turn into a 404.
			c.setConnectTimeout(10000);
			c.setReadTimeout(20000);
			if (c.getResponseCode() >= 400) {
				return null;
			}
			try (InputStream in = c.getInputStream()) {
				return in.readAllBytes();
			}
		} catch (Exception e) {
			System.out.println("  could not fetch " + target + ": " + e);
			return null;
		}
	}

	// ---- /feed/convert: RSS 2.0 -> {"infos":{"title","css"},"items":[...]}; with formdatas: the matching items

	static Response convert(Request q) throws Exception {
		String target = targetUrl(q.fields.get("url"));
		if (target == null) {
			return text(400, "");
		}
		byte[] rss = fetch(target);
		if (rss == null) {
			return text(404, "");
		}
		Map<String, Object> feed = rssToFeed(rss, q.fields.getOrDefault("thumb", ""));
		// With formdatas, every value of that object, flattened and lowercased, must occur in the
		// item's title, description, content and date text. For example,
		// {"city":"Rome","tags":["Jazz",""]} keeps only the items containing both rome and jazz.
		// An object with only blank values keeps every item, because allMatch over no values is
		// true.
		if (q.fields.containsKey("formdatas")) {
			List<String> wanted = new ArrayList<>();
			for (Object v : ((Map<?, ?>) Json.parse(q.fields.get("formdatas"))).values()) {
				addValues(v, wanted);
			}
			List<Object> kept = new ArrayList<>();
			for (Object o : (List<?>) feed.get("items")) {
				Map<?, ?> item = (Map<?, ?>) o;
				String text = (item.get("title") + "\n" + item.get("description") + "\n" + item.get("content") + "\n"
						+ item.get("data")).toLowerCase(Locale.ROOT);
				if (wanted.stream().allMatch(text::contains)) {
					kept.add(item);
				}
			}
			// The filtered answer is sent without the md5 check.
			feed.put("items", kept);
			return json(feed);
		}
		byte[] body = Json.write(feed).getBytes(StandardCharsets.UTF_8);
		if (md5Matches(q, body)) {
			return text(200, "");
		}
		return new Response(200, JSON, body);
	}

	/**
	 * Lists are flattened recursively, and null and blank values are dropped so they exclude no
	 * items.
	 */
	static void addValues(Object v, List<String> out) {
		if (v instanceof List) {
			for (Object x : (List<?>) v) {
				addValues(x, out);
			}
		} else if (v != null && !String.valueOf(v).trim().isEmpty()) {
			out.add(String.valueOf(v).trim().toLowerCase(Locale.ROOT));
		}
	}

	static Map<String, Object> rssToFeed(byte[] rss, String defaultThumb) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(rss));
		// A document without a channel child gives an empty title and no items rather than an
		// error.
		Element channel = child(doc.getDocumentElement(), null, "channel");
		Map<String, Object> infos = new LinkedHashMap<>();
		infos.put("title", channel == null ? "" : childText(channel, null, "title"));
		infos.put("css", CSS);
		List<Object> items = new ArrayList<>();
		// Only direct item children of the channel that have no namespace are read.
		for (Node n = channel == null ? null : channel.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!is(n, null, "item")) {
				continue;
			}
			Element item = (Element) n;
			String title = childText(item, null, "title");
			String description = childText(item, null, "description");
			String link = childText(item, null, "link");
			String encoded = childText(item, CONTENT_NS, "encoded");
			Element thumbnail = child(item, MEDIA_NS, "thumbnail");
			Element enclosure = child(item, null, "enclosure");
			String thumb = "";
			// The thumbnail comes from media:thumbnail first, then from an enclosure whose type
			// starts with image/, then from the request's thumb field ("" when absent).
			if (thumbnail != null) {
				thumb = thumbnail.getAttribute("url");
			} else if (enclosure != null && enclosure.getAttribute("type").startsWith("image/")) {
				thumb = enclosure.getAttribute("url");
			}
			if (thumb.isEmpty()) {
				thumb = defaultThumb;
			}
			Map<String, Object> it = new LinkedHashMap<>();
			it.put("title", title);
			it.put("description", description);
			it.put("link", link);
			it.put("thumb", thumb);
			// Content falls back to the description. show is content only when encoded text exists
			// and differs from the description; otherwise it is insidelink.
			it.put("content", encoded.isEmpty() ? description : encoded);
			it.put("data", date(childText(item, null, "pubDate")));
			it.put("show", !encoded.isEmpty() && !encoded.equals(description) ? "content" : "insidelink");
			// the same item as a category, for a feed-backed category list (option.urltype "feeds"): a web page of its link
			Map<String, Object> option = new LinkedHashMap<>();
			option.put("type", "site");
			option.put("url", link);
			it.put("nome", title);
			it.put("descrizione", description);
			it.put("img", thumb);
			it.put("imgsize", 60);
			it.put("layout", "list");
			it.put("option", option);
			it.put("layoutoption", new LinkedHashMap<>());
			it.put("pageoption", new LinkedHashMap<>());
			items.add(it);
		}
		Map<String, Object> feed = new LinkedHashMap<>();
		feed.put("infos", infos);
		feed.put("items", items);
		return feed;
	}

	static boolean is(Node n, String ns, String name) {
		// ns null matches only an element with no namespace at all, so an item in a default
		// namespace is not matched.
		return n instanceof Element && name.equals(n.getLocalName()) && (ns == null ? n.getNamespaceURI() == null : ns.equals(n.getNamespaceURI()));
	}

	/**
	 * Returns the first direct child only; deeper descendants are not searched.
	 */
	static Element child(Element e, String ns, String name) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (is(n, ns, name)) {
				return (Element) n;
			}
		}
		return null;
	}

	static String childText(Element e, String ns, String name) {
		Element c = child(e, ns, name);
		// A missing element gives "" and text is trimmed, so callers never get null.
		return c == null ? "" : c.getTextContent().trim();
	}

	/** pubDate (RFC 1123) as "yyyy-MM-dd HH:mm:ss", its own time of day; "" when there is none. */
	static String date(String pubDate) {
		try {
			// The time is formatted in the pubDate's own zone, not converted. An empty, missing or
			// unparsable value throws inside the try and gives "".
			return ZonedDateTime.parse(pubDate, DateTimeFormatter.RFC_1123_DATE_TIME).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		} catch (Exception e) {
			return "";
		}
	}

	// ---- /user/apps: username, password (users.json) -> [{id, titolo, app_icon}]

	static Response userApps(Request q) throws Exception {
		for (Object o : (List<?>) readJson("users.json")) {
			Map<?, ?> user = (Map<?, ?>) o;
			// The first user whose username and password both equal the form fields wins. For each
			// listed app id, apps/<id>/infos.json gives the title (nome) and the icon ("" if
			// absent).
			if (user.get("username").equals(q.fields.get("username")) && user.get("password").equals(q.fields.get("password"))) {
				List<Object> apps = new ArrayList<>();
				for (Object id : (List<?>) user.get("apps")) {
					Map<?, ?> infos = (Map<?, ?>) readJson("apps/" + id + "/infos.json");
					Map<String, Object> app = new LinkedHashMap<>();
					app.put("id", id);
					app.put("titolo", infos.get("nome"));
					app.put("app_icon", infos.containsKey("icon") ? infos.get("icon") : "");
					apps.add(app);
				}
				return json(apps);
			}
		}
		// No match, including missing username or password fields, gives {"error":"login"} with
		// status 200.
		return json(Map.of("error", "login"));
	}

	// ---- /form/post/N: multipart formdatas + file parts; the required fields of forms/N.json must be filled; a success
	// answers the definition's "message" (the form's own thank-you text), or a standard one when it has none

	static Response formPost(Request q, String id) throws Exception {
		Path definition = data.resolve("forms/" + id + ".json");
		if (!Files.isRegularFile(definition)) {
			// A missing definition is the only case here with a status other than 200, and its
			// body still has the error and message shape.
			return new Response(404, JSON, Json.write(answer(true, "No form " + id, null)).getBytes(StandardCharsets.UTF_8));
		}
		Map<?, ?> form = (Map<?, ?>) readJson("forms/" + id + ".json");
		@SuppressWarnings("unchecked")
		Map<String, Object> formdatas = q.fields.containsKey("formdatas") ? (Map<String, Object>) Json.parse(q.fields.get("formdatas")) : new LinkedHashMap<>();
		List<String> missing = new ArrayList<>();
		Object fields = form.get("form_datas");
		for (Object o : fields instanceof List ? (List<?>) fields : List.of()) {
			Map<?, ?> field = (Map<?, ?>) o;
			String name = String.valueOf(field.get("name"));
			// A field is missing only when required is the JSON value true, its formdatas value is
			// empty by isEmpty, and no non-empty file part has its name. The message lists the
			// field's title, or its name when there is no title.
			if (Boolean.TRUE.equals(field.get("required")) && isEmpty(formdatas.get(name)) && file(q, name) == null) {
				missing.add(String.valueOf(field.containsKey("title") ? field.get("title") : name));
			}
		}
		if (!missing.isEmpty()) {
			return json(answer(true, "Please fill in: " + String.join(", ", missing), null));
		}
		// The stamp is the local time as yyyyMMdd-HHmmss followed by the counter, so the third
		// post since start ends in -3.
		String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + "-" + submissions.incrementAndGet();
		Path dir = data.resolve("submissions/" + id + "/" + stamp);
		Files.createDirectories(dir);
		Map<String, Object> saved = new LinkedHashMap<>(formdatas);
		for (Part p : q.files) {
			String base = p.filename.substring(p.filename.lastIndexOf('/') + 1);
			// Only the base name after the last / is kept, and every other character outside
			// letters, digits, dot, underscore and hyphen becomes _. A part named photo with the
			// file my pic.jpg is saved as photo-my_pic.jpg.
			String name = (p.name + "-" + base).replaceAll("[^A-Za-z0-9._-]", "_");
			Files.write(dir.resolve(name), p.body);
			// The saved value is a URL on the Host the app used, and local() serves it back
			// through its /submissions/ route.
			saved.put(p.name, "http://" + q.host + "/submissions/" + id + "/" + stamp + "/" + name);
		}
		// The remaining fields, without formdatas, are stored separately in fields.json.
		Map<String, Object> other = new LinkedHashMap<>(q.fields);
		other.remove("formdatas");
		String text = Json.write(saved);
		Files.writeString(dir.resolve("formdatas.json"), text + "\n");
		Files.writeString(dir.resolve("fields.json"), Json.write(other) + "\n");
		// "data" is a string: the app caches it and parses it as the form's values when the form opens again
		Object message = form.containsKey("message") ? form.get("message") : "Thank you! Your data has been received.";
		return json(answer(false, String.valueOf(message), text));
	}

	static Part file(Request q, String name) {
		for (Part p : q.files) {
			// A part with an empty body does not count, so an empty upload does not fill a
			// required field.
			if (p.name.equals(name) && p.body.length > 0) {
				return p;
			}
		}
		return null;
	}

	static boolean isEmpty(Object v) {
		// Null, an empty list, or a value whose text is blank counts as empty, while 0 and false
		// count as filled.
		return v == null || (v instanceof List ? ((List<?>) v).isEmpty() : String.valueOf(v).trim().isEmpty());
	}

	static Map<String, Object> answer(boolean error, String message, String data) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("error", error);
		m.put("message", message);
		// data is added only on success, where it carries the saved values as JSON text.
		if (data != null) {
			m.put("data", data);
		}
		return m;
	}

	// ---- /auth/login|check|logout: username, password, id -> {"auth":true|false} (apps/N/accounts.json)

	static Response auth(Request q, String action) throws Exception {
		boolean ok = false;
		String id = q.fields.getOrDefault("id", "");
		// logout never checks anything and always answers false. login and check answer true only
		// for a numeric id whose accounts.json lists a matching username and password pair.
		if (!action.equals("logout") && id.matches("\\d+") && Files.isRegularFile(data.resolve("apps/" + id + "/accounts.json"))) {
			for (Object o : (List<?>) readJson("apps/" + id + "/accounts.json")) {
				Map<?, ?> account = (Map<?, ?>) o;
				if (account.get("username").equals(q.fields.get("username")) && account.get("password").equals(q.fields.get("password"))) {
					ok = true;
				}
			}
		}
		return json(Map.of("auth", ok));
	}

	// ---- /device/register, /push/register: one line per registration

	static synchronized Response register(Request q, String file, String... keys) throws IOException {
		// Each line is the local time, then key=value for each key in order, separated by tabs,
		// with missing fields left empty; for example, a push line reads
		// ...\tregid=abc\tdeviceid=\tid=1.
		StringBuilder line = new StringBuilder(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		for (String k : keys) {
			line.append('\t').append(k).append('=').append(q.fields.getOrDefault(k, ""));
		}
		Files.writeString(data.resolve(file), line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return json(Map.of("error", false));
	}

	// ---- /push/get/N: last -> "date###message" of the newest line of apps/N/push.txt when newer than last, else ""

	static Response pushGet(Request q, String id) throws IOException {
		Path f = data.resolve("apps/" + id + "/push.txt");
		String newestDate = null, newest = null;
		if (Files.isRegularFile(f)) {
			for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
				int i = line.indexOf("###");
				// A line counts only with a non-empty date before ###. The greatest date as text
				// wins, and of two equal dates the first is kept. Text order matches time order
				// only for fixed-width dates such as yyyy-MM-dd HH:mm:ss.
				if (i > 0 && (newestDate == null || line.substring(0, i).trim().compareTo(newestDate) > 0)) {
					newestDate = line.substring(0, i).trim();
					newest = newestDate + line.substring(i);
				}
			}
		}
		// A missing last counts as "", so any newest line is sent. The answer is the trimmed date,
		// then ###, then the rest of the line.
		if (newest != null && newestDate.compareTo(q.fields.getOrDefault("last", "").trim()) > 0) {
			return text(200, newest);
		}
		return text(200, "");
	}

	// ---- requests

	static Request read(HttpExchange ex) throws IOException {
		Request q = new Request();
		q.method = ex.getRequestMethod();
		// split the request target by hand: URI would read a path starting with "//" as a host
		String target = ex.getRequestURI().toString();
		int mark = target.indexOf('?');
		// + is turned into %2B first so that a literal + in the path survives; URLDecoder would
		// otherwise make it a space. Repeated slashes are then collapsed.
		q.path = URLDecoder.decode((mark < 0 ? target : target.substring(0, mark)).replace("+", "%2B"), StandardCharsets.UTF_8)
				.replaceAll("/{2,}", "/");
		String host = ex.getRequestHeaders().getFirst("Host");
		q.host = host != null ? host : "localhost:" + port;
		// Query fields are parsed before the body, so a body field with the same name replaces the
		// query one.
		parseForm(mark < 0 ? null : target.substring(mark + 1), q.fields);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		// Multipart needs a boundary parameter; without one, parseMultipart adds nothing.
		if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
			q.multipart = true;
			parseMultipart(body, param(type, "boundary"), q);
		} else if (body.length > 0) {
			parseForm(new String(body, StandardCharsets.UTF_8), q.fields);
		}
		return q;
	}

	static void parseForm(String s, Map<String, String> fields) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			// A pair without = gets an empty value, and empty names are skipped.
			String v = i < 0 ? "" : pair.substring(i + 1);
			if (!k.isEmpty()) {
				fields.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}
	}

	/**
	 * Splits the body at each "--boundary". A part is what lies between the line break ending a delimiter line and
	 * the line break before the next delimiter; an empty part before the closing delimiter is skipped. A delimiter
	 * line right after another one is refused, as strict parsers refuse it (they read it as a malformed header).
	 */
	static void parseMultipart(byte[] body, String boundary, Request q) throws IOException {
		if (boundary == null) {
			return;
		}
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			// The closing delimiter is --boundary followed by --, and it ends parsing even if more
			// bytes follow.
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int next = indexOf(body, delimiter, start);
			int end = next < 0 ? body.length : next;
			// Worked example: --B CRLF head CRLF CRLF v CRLF --B-- leaves head CRLF CRLF v after
			// the two CRLF trims, and the closing --B-- then stops the loop.
			if (start + 1 < end && body[start] == '\r' && body[start + 1] == '\n') {
				start += 2;
			}
			if (end - 2 >= start && body[end - 2] == '\r' && body[end - 1] == '\n') {
				end -= 2;
			}
			if (end > start) {
				addPart(Arrays.copyOfRange(body, start, end), q);
			} else if (next >= 0 && !(next + delimiter.length + 1 < body.length && body[next + delimiter.length] == '-')) {
				throw new IOException("malformed multipart body: a delimiter line right after another one");
			}
			pos = next;
		}
	}

	static void addPart(byte[] part, Request q) {
		// The headers end at the first blank line. A part without one, or without a name, is
		// dropped.
		int split = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
		if (split < 0) {
			return;
		}
		Part p = new Part();
		for (String line : new String(part, 0, split, StandardCharsets.UTF_8).split("\r\n")) {
			String lower = line.toLowerCase(Locale.ROOT);
			if (lower.startsWith("content-disposition:")) {
				p.name = param(line, "name");
				p.filename = param(line, "filename");
			} else if (lower.startsWith("content-type:")) {
				p.contentType = line.substring("content-type:".length()).trim();
			}
		}
		p.body = Arrays.copyOfRange(part, split + 4, part.length);
		if (p.name == null) {
			return;
		}
		// A part without a filename becomes a text field and can replace a query field of the same
		// name.
		if (p.filename == null) {
			q.fields.put(p.name, new String(p.body, StandardCharsets.UTF_8));
		} else {
			q.files.add(p);
		}
	}

	/** A parameter of a header value: name="value" or name=value. */
	static String param(String header, String name) {
		// The name must follow the start of the text, a ; or whitespace, so a lookup of name does
		// not match inside filename=.
		Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + name + "=(?:\"([^\"]*)\"|([^;\\s]*))").matcher(header);
		return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static void log(Request q) {
		StringBuilder b = new StringBuilder(q.method).append(' ').append(q.path);
		for (Map.Entry<String, String> e : q.fields.entrySet()) {
			// Newlines become spaces so that each request is one log line, and values over 150
			// characters are cut and end in ...
			String v = e.getValue().replace("\n", " ");
			b.append(' ').append(e.getKey()).append('=').append(v.length() > 150 ? v.substring(0, 150) + "..." : v);
		}
		for (Part p : q.files) {
			b.append(" file:").append(p.name).append('=').append(p.filename).append(" (").append(p.contentType).append(", ")
					.append(p.body.length).append(" bytes)");
		}
		System.out.println(b);
	}

	// ---- answers

	static boolean md5Matches(Request q, byte[] body) throws Exception {
		String md5 = q.fields.get("md5");
		if (md5 == null || md5.isEmpty()) {
			return false;
		}
		StringBuilder hex = new StringBuilder();
		// Two lowercase hex digits are written per byte and the comparison ignores case; an absent
		// or empty md5 never matches.
		for (byte x : MessageDigest.getInstance("MD5").digest(body)) {
			hex.append(String.format("%02x", x));
		}
		return md5.equalsIgnoreCase(hex.toString());
	}

	static Response text(int status, String s) {
		return new Response(status, TEXT, s.getBytes(StandardCharsets.UTF_8));
	}

	static Response json(Object o) {
		return new Response(200, JSON, Json.write(o).getBytes(StandardCharsets.UTF_8));
	}

	static Object readJson(String rel) throws IOException {
		return Json.parse(Files.readString(data.resolve(rel), StandardCharsets.UTF_8));
	}

	static String contentType(String name) {
		// The extension is what follows the last dot, lowercased. A name without a dot is compared
		// whole, and anything unlisted is application/octet-stream.
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (ext) {
		case "json": return JSON;
		case "xml": case "rss": return "text/xml; charset=UTF-8";
		case "kml": return "application/vnd.google-earth.kml+xml; charset=UTF-8";
		case "html": case "htm": return "text/html; charset=UTF-8";
		case "css": return "text/css; charset=UTF-8";
		case "js": return "application/javascript; charset=UTF-8";
		case "txt": return TEXT;
		case "png": return "image/png";
		case "jpg": case "jpeg": return "image/jpeg";
		case "gif": return "image/gif";
		case "wav": return "audio/x-wav";
		case "mp3": return "audio/mpeg";
		case "m4a": return "audio/mp4";
		case "3gp": return "video/3gpp";
		case "mp4": return "video/mp4";
		case "pdf": return "application/pdf";
		default: return "application/octet-stream";
		}
	}

	/** A small JSON reader (objects keep their key order) and writer. */
	static class Json {
		/**
		 * Parse state: the text and the read position i, which each reader method advances.
		 */
		final String s;
		int i;

		Json(String s) {
			this.s = s;
		}

		static Object parse(String s) {
			return new Json(s).value();
		}

		void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		Object value() {
			ws();
			// The first non-blank character picks the kind of value. Colons and closing brackets
			// are skipped by position, not checked, so the input must be well-formed. Malformed
			// input ends in an exception such as StringIndexOutOfBoundsException.
			char c = s.charAt(i);
			if (c == '{') {
				i++;
				Map<String, Object> m = new LinkedHashMap<>();
				ws();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				do {
					ws();
					String k = string();
					ws();
					i++; // ':'
					m.put(k, value());
					ws();
				} while (s.charAt(i++) == ',');
				return m;
			}
			if (c == '[') {
				i++;
				List<Object> l = new ArrayList<>();
				ws();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				do {
					l.add(value());
					ws();
				} while (s.charAt(i++) == ',');
				return l;
			}
			if (c == '"') {
				return string();
			}
			for (String w : new String[] {"true", "false", "null"}) {
				if (s.startsWith(w, i)) {
					i += w.length();
					return w.equals("null") ? null : Boolean.valueOf(w);
				}
			}
			int start = i;
			// A number is a run of sign, digit, dot and exponent characters. -12 becomes a Long,
			// while 1.5 or 1e3 becomes a Double.
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String n = s.substring(start, i);
			if (n.isEmpty()) {
				throw new IllegalArgumentException("bad JSON at " + start);
			}
			return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}

		String string() {
			StringBuilder b = new StringBuilder();
			i++; // '"'
			char c;
			while ((c = s.charAt(i++)) != '"') {
				if (c == '\\') {
					c = s.charAt(i++);
					switch (c) {
					case 'n': b.append('\n'); break;
					case 'r': b.append('\r'); break;
					case 't': b.append('\t'); break;
					case 'b': b.append('\b'); break;
					case 'f': b.append('\f'); break;
					case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: b.append(c);
					}
				} else {
					b.append(c);
				}
			}
			return b.toString();
		}

		static String write(Object v) {
			StringBuilder b = new StringBuilder();
			write(v, b);
			return b.toString();
		}

		static void write(Object v, StringBuilder b) {
			if (v instanceof Map) {
				b.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					if (!first) {
						b.append(',');
					}
					first = false;
					// Keys go through String.valueOf, so keys that are not strings are written as
					// JSON strings.
					write(String.valueOf(e.getKey()), b);
					b.append(':');
					write(e.getValue(), b);
				}
				b.append('}');
			} else if (v instanceof List) {
				b.append('[');
				boolean first = true;
				for (Object x : (List<?>) v) {
					if (!first) {
						b.append(',');
					}
					first = false;
					write(x, b);
				}
				b.append(']');
			} else if (v instanceof String) {
				b.append('"');
				for (char c : ((String) v).toCharArray()) {
					switch (c) {
					case '"': b.append("\\\""); break;
					case '\\': b.append("\\\\"); break;
					case '\n': b.append("\\n"); break;
					case '\r': b.append("\\r"); break;
					case '\t': b.append("\\t"); break;
					default:
						if (c < 0x20) {
							b.append(String.format("\\u%04x", (int) c));
						} else {
							b.append(c);
						}
					}
				}
				b.append('"');
			} else {
				// Numbers and booleans are appended in their toString form, and null is written as
				// null.
				b.append(v);
			}
		}
	}
}
