/*
 * Replacement for the app's HTTP JSON API server, on a loopback port inside the JVM that runs the
 * app (the start command and the tests). It computes every reply from the catalogue data file
 * (catalogue.txt) and the state it keeps in memory: sessions, accounts, wallets, libraries, push
 * tokens. Billing is a stand-in that answers unpaid: wallets start at 0, the payment page ends in
 * failure, and only a test's own call (credit) puts money in a wallet. Media are small valid MP3s
 * made from the track's data, and images one placeholder PNG.
 */
package com.flipkart.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ApiServer implements HttpHandler {

	public static final int PAGE_SIZE = 5;
	public static final int DOWNLOAD_QUOTA = 5;

	static class Contributor {
		final String role, name;

		Contributor(String role, String name) {
			this.role = role;
			this.name = name;
		}
	}

	static class Album {
		String id, title, language, year, label, genre;
		int price;
		float rating;
		List<Contributor> contributors;
		final List<Track> tracks = new ArrayList<Track>();
	}

	static class Track {
		String id, title;
		Album album;
		int price, duration;
		boolean available;
		List<Contributor> contributors;
	}

	static class Account {
		String email, password, firstName, lastName, accountId;
		int wallet;
		boolean hasAddress;
		final Map<String, Long> owned = new LinkedHashMap<String, Long>();
		final Map<String, Integer> downloads = new ConcurrentHashMap<String, Integer>();
	}

	static class Session {
		String sid, vid;
		Account account;
	}

	private final HttpServer http;
	private final List<String> languages = new ArrayList<String>();
	private final Map<String, Album> albums = new LinkedHashMap<String, Album>();
	private final Map<String, Track> tracks = new LinkedHashMap<String, Track>();
	private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final Map<String, String> signInTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> paymentReturnUrls = new ConcurrentHashMap<String, String>();
	private final Set<String> pushTokens = Collections.synchronizedSet(new LinkedHashSet<String>());
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final AtomicLong sequence = new AtomicLong(1000);
	private final Random random = new Random();
	private String latestVersion;
	private boolean strictVersion;
	private byte[] image;

	private ApiServer() throws IOException {
		loadCatalogue();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this);
		http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		http.start();
	}

	/** Starts a server on a free loopback port. */
	public static ApiServer start() {
		try {
			return new ApiServer();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void stop() {
		http.stop(0);
	}

	public String host() {
		return "localhost:" + http.getAddress().getPort();
	}

	/** The API base, as the account page's API box sets it. */
	public String base() {
		return "http://" + host() + "/mapi";
	}

	// ------------------------------------------------------------------ test and run calls

	/** Puts money in an account's wallet: the only way a paid item gets bought. */
	public void credit(String email, int rupees) {
		accounts.get(email).wallet += rupees;
	}

	public void addAccount(String email, String password, String firstName, String lastName) {
		Account account = new Account();
		account.email = email;
		account.password = password;
		account.firstName = firstName;
		account.lastName = lastName;
		account.accountId = "ACC" + sequence.incrementAndGet();
		accounts.put(email, account);
	}

	/** A sign-in token for the account, as the sign-in provider would issue it. */
	public String issueToken(String email) {
		String token = "TOKEN" + sequence.incrementAndGet() + Long.toHexString(random.nextLong());
		signInTokens.put(token, email);
		return token;
	}

	public void setLatestVersion(String version, boolean strict) {
		latestVersion = version;
		strictVersion = strict;
	}

	public Set<String> owned(String email) {
		return accounts.get(email).owned.keySet();
	}

	public int wallet(String email) {
		return accounts.get(email).wallet;
	}

	public Set<String> pushTokens() {
		return pushTokens;
	}

	/** Completed downloads of the track that the account has reported through the callback. */
	public int downloads(String email, String trackId) {
		return accounts.get(email).downloads.getOrDefault(trackId, 0);
	}

	/** Paths of the requests taken so far, in order. */
	public List<String> requests() {
		return requests;
	}

	// ------------------------------------------------------------------ catalogue

	private void loadCatalogue() throws IOException {
		InputStream in = ApiServer.class.getClassLoader().getResourceAsStream("catalogue.txt");
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] f = line.split("\\|");
			if (f[0].equals("version")) {
				latestVersion = f[1];
				strictVersion = Boolean.parseBoolean(f[2]);
			} else if (f[0].equals("language")) {
				languages.add(f[1]);
			} else if (f[0].equals("album")) {
				Album a = new Album();
				a.id = f[1];
				a.title = f[2];
				a.language = f[3];
				a.price = Integer.parseInt(f[4]);
				a.year = f[5];
				a.label = f[6];
				a.genre = f[7];
				a.rating = Float.parseFloat(f[8]);
				a.contributors = contributors(f[9]);
				albums.put(a.id, a);
			} else if (f[0].equals("track")) {
				Track t = new Track();
				t.id = f[1];
				t.album = albums.get(f[2]);
				t.title = f[3];
				t.price = Integer.parseInt(f[4]);
				t.duration = Integer.parseInt(f[5]);
				t.available = Boolean.parseBoolean(f[6]);
				t.contributors = contributors(f[7]);
				t.album.tracks.add(t);
				tracks.put(t.id, t);
			}
		}
		reader.close();
	}

	private static List<Contributor> contributors(String field) {
		List<Contributor> list = new ArrayList<Contributor>();
		for (String c : field.split(";")) {
			String[] rn = c.split(":", 2);
			list.add(new Contributor(rn[0], rn[1]));
		}
		return list;
	}

	// ------------------------------------------------------------------ HTTP

	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
			if (path.startsWith("/media/")) {
				media(exchange, path.substring("/media/".length()));
			} else if (path.equals("/img")) {
				send(exchange, 200, "image/png", image());
			} else if (path.startsWith("/mapi/payment/page")) {
				String returnUrl = paymentReturnUrls.get(q.get("coid"));
				String target = returnUrl + "?status=failure&coid=" + q.get("coid");
				String page = "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + target
						+ "\"></head><body>Payment declined</body></html>";
				send(exchange, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/push/")) {
				push(exchange, path.substring("/push/".length()));
			} else if (path.startsWith("/mapi/")) {
				String[] parts = path.substring("/mapi/".length()).split("/", 2);
				String route = parts.length > 1 ? parts[1] : "";
				Session session = session(q.get("sid"), q.get("vid"));
				Map<String, Object> reply = api(route, q, session);
				reply.put("SESSION", sessionBlock(session));
				Object response = reply.remove("RESPONSE");
				reply.put("RESPONSE", response);
				send(exchange, 200, "application/json; charset=UTF-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			if (!q.containsKey(key))
				q.put(key, value);
		}
		return q;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private Session session(String sid, String vid) {
		Session session = sid == null ? null : sessions.get(sid);
		if (session == null) {
			session = new Session();
			session.sid = "SID" + sequence.incrementAndGet() + Long.toHexString(random.nextLong());
			session.vid = vid == null || vid.isEmpty() ? "VID" + Long.toHexString(random.nextLong()) : vid;
			sessions.put(session.sid, session);
		}
		return session;
	}

	private static Map<String, Object> sessionBlock(Session session) {
		Map<String, Object> s = new LinkedHashMap<String, Object>();
		Account a = session.account;
		s.put("id", session.sid);
		s.put("nsid", session.sid);
		s.put("vid", session.vid);
		s.put("isLoggedIn", a != null);
		s.put("accountId", a == null ? "" : a.accountId);
		s.put("firstName", a == null ? "" : a.firstName);
		s.put("lastName", a == null ? "" : a.lastName);
		s.put("emailId", a == null ? "" : a.email);
		return s;
	}

	private static Map<String, Object> ok(Object response) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("STATUS_CODE", 200);
		reply.put("STATUS", "OK");
		reply.put("RESPONSE", response);
		return reply;
	}

	private static Map<String, Object> error(int status, String code, String message) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("STATUS_CODE", status);
		reply.put("STATUS", "ERROR");
		reply.put("ERROR_CODE", code);
		reply.put("ERROR_MSG", message);
		reply.put("RESPONSE", new LinkedHashMap<String, Object>());
		return reply;
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private Map<String, Object> api(String route, Map<String, String> q, Session s) {
		if (route.equals("landing/digitalmusic"))
			return landing(q);
		if (route.startsWith("list/"))
			return list(route.substring("list/".length()), q);
		if (route.startsWith("product/"))
			return ok(map("products", List.of(albumJson(albums.get(route.substring("product/".length())), s))));
		if (route.equals("Digital/getRecommendedProducts"))
			return recommendations(q);
		if (route.equals("search/digitalmusic"))
			return searchGroup(q.getOrDefault("query", ""));
		if (route.equals("search/digitalsongs"))
			return searchSongs(q);
		if (route.equals("search/digitalalbums"))
			return searchAlbums(q);
		if (route.equals("search/digitalartists"))
			return searchArtists(q);
		if (route.equals("autosuggest/digitalmusic"))
			return autosuggest(q.getOrDefault("query", ""), Integer.parseInt(q.getOrDefault("rows", "5")));
		if (route.equals("languages/digitalmusic"))
			return ok(map("languages", languages));
		if (route.equals("version/android_mp3"))
			return ok(map("version", latestVersion, "strict", strictVersion));
		if (route.equals("Session/login"))
			return login(q, s);
		if (route.equals("Session/fbLogin") || route.equals("Session/googleLogin"))
			return tokenLogin(q.get("access_token"), s);
		if (route.equals("account/signup"))
			return signup(q);
		if (route.equals("account/getDigitalLibrary"))
			return library(q, s);
		if (route.equals("Checkout/getWalletBalance"))
			return s.account == null ? error(401, "NOT_LOGGED_IN", "Please login")
					: ok(map("balance", String.valueOf(s.account.wallet)));
		if (route.equals("Checkout/placeOrder"))
			return placeOrder(q, s);
		if (route.equals("Checkout/getPaymentOptions"))
			return paymentOptions(q, s);
		if (route.equals("Checkout/pay"))
			return paymentReturnUrls.containsKey(q.getOrDefault("coid", ""))
					? ok(map("url", base() + "/payment/page?coid=" + q.get("coid")))
					: error(400, "INVALID_ORDER", "Unknown order");
		if (route.equals("sample"))
			return ok(map("url", "http://" + host() + "/media/sample/" + q.get("id") + ".mp3"));
		if (route.equals("dl"))
			return download(q, s);
		if (route.equals("dlcallback")) {
			if (s.account != null)
				s.account.downloads.merge(q.get("id"), 1, Integer::sum);
			return ok(map());
		}
		return error(404, "UNKNOWN_API", "Unknown API " + route);
	}

	// ------------------------------------------------------------------ JSON shapes

	private String href(String route, Object... kv) {
		StringBuilder h = new StringBuilder(base()).append("/2/").append(route).append("?");
		for (int i = 0; i < kv.length; i += 2) {
			if (i > 0)
				h.append("&");
			h.append(kv[i]).append("=").append(enc(String.valueOf(kv[i + 1])));
		}
		return h.toString();
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private String imageUrl(String id) {
		return "http://" + host() + "/img?id=" + id;
	}

	private static Map<String, Object> attributes(List<Contributor> contributors, String language, String genre,
			String label, Object rating, Integer duration) {
		List<Object> cs = new ArrayList<Object>();
		for (Contributor c : contributors)
			cs.add(map("qualifier", c.role, "value", c.name));
		Map<String, Object> a = map("label_name", label, "genre", List.of(genre), "language", List.of(language),
				"contributor", cs);
		if (rating != null)
			a.put("song_rating", String.valueOf(rating));
		if (duration != null)
			a.put("duration", String.valueOf(duration));
		return a;
	}

	private Map<String, Object> actions(Track t) {
		return map("sample_href", href("sample", "id", t.id), "download_href", href("dl", "id", t.id));
	}

	private Map<String, Object> trackCard(Track t, boolean withVertical) {
		Map<String, Object> m = map("id", t.id, "title", t.title, "sellingPrice", String.valueOf(t.price),
				"isFree", t.price == 0, "isAvailable", t.available);
		if (withVertical)
			m.put("vertical", "digital_song");
		m.put("album", t.album.title);
		m.put("image", map("url", imageUrl(t.album.id)));
		m.put("actions", actions(t));
		m.put("attributesOriginal", attributes(t.contributors, t.album.language, t.album.genre, t.album.label,
				t.album.rating, t.duration));
		m.put("ugc_rating", t.album.rating);
		return m;
	}

	private Map<String, Object> albumCard(Album a, boolean withVertical) {
		Map<String, Object> m = map("id", a.id, "title", a.title, "sellingPrice", String.valueOf(a.price),
				"isFree", a.price == 0, "isAvailable", true);
		if (withVertical)
			m.put("vertical", "digital_album");
		m.put("image", map("url", imageUrl(a.id)));
		m.put("attributesOriginal", attributes(a.contributors, a.language, a.genre, a.label, a.rating, null));
		return m;
	}

	private Map<String, Object> images(String id) {
		return map("100x100", map("location", imageUrl(id) + "&s=100"), "200x200",
				map("location", imageUrl(id) + "&s=200"));
	}

	private Map<String, Object> fullTrack(Track t, Account account) {
		Map<String, Object> m = map("id", t.id, "title", t.title, "sellingPrice", String.valueOf(t.price),
				"isFree", t.price == 0, "isAvailable", t.available, "album", t.album.title);
		m.put("image", images(t.album.id));
		m.put("actions", actions(t));
		Map<String, Object> attrs = attributes(t.contributors, t.album.language, t.album.genre, t.album.label,
				t.album.rating, t.duration);
		attrs.put("release_date", "Mon Jan 02 00:00:00 IST " + t.album.year);
		m.put("attributesOriginal", attrs);
		m.put("ugc_rating", t.album.rating);
		if (account != null) {
			int done = account.downloads.getOrDefault(t.id, 0);
			m.put("downloads", map("complete", String.valueOf(done), "remaining",
					String.valueOf(Math.max(0, DOWNLOAD_QUOTA - done))));
		}
		return m;
	}

	private Map<String, Object> albumJson(Album a, Session s) {
		Map<String, Object> m = map("id", a.id, "title", a.title, "sellingPrice", String.valueOf(a.price),
				"isFree", a.price == 0, "hasStaticContents", true);
		m.put("image", images(a.id));
		m.put("errorImage", map("100x100", map("location", imageUrl("error") + "&s=100")));
		Map<String, Object> attrs = attributes(a.contributors, a.language, a.genre, a.label, a.rating, null);
		attrs.put("release_date", "Mon Jan 02 00:00:00 IST " + a.year);
		m.put("attributesOriginal", attrs);
		m.put("ugc_rating", a.rating);
		List<Object> ts = new ArrayList<Object>();
		for (Track t : a.tracks)
			ts.add(fullTrack(t, null));
		m.put("tracks", ts);
		return m;
	}

	private static List<Object> resolutions() {
		return List.of(map("r60", map("res", "60x60", "size", "60,60")),
				map("r150", map("res", "150x150", "size", "150,150")));
	}

	// ------------------------------------------------------------------ store

	private List<Track> tracksOf(String language) {
		List<Track> list = new ArrayList<Track>();
		for (Track t : tracks.values())
			if (language.isEmpty() || t.album.language.equalsIgnoreCase(language))
				list.add(t);
		return list;
	}

	private List<Album> albumsOf(String language) {
		List<Album> list = new ArrayList<Album>();
		for (Album a : albums.values())
			if (language.isEmpty() || a.language.equalsIgnoreCase(language))
				list.add(a);
		return list;
	}

	private Map<String, Object> landing(Map<String, String> q) {
		String language = q.getOrDefault("language", "");
		int count = Integer.parseInt(q.getOrDefault("count", "8"));
		List<Object> categories = new ArrayList<Object>();
		List<Track> ts = tracksOf(language);
		List<Album> as = albumsOf(language);
		String suffix = language.isEmpty() ? "all" : language.toLowerCase(Locale.US);
		if (!ts.isEmpty()) {
			List<Object> products = new ArrayList<Object>();
			for (Track t : ts.subList(0, Math.min(count, ts.size())))
				products.add(trackCard(t, true));
			categories.add(map("title", "Top Songs", "vertical", "digital_song", "key", "songs_" + suffix, "href",
					"", "count", ts.size(), "products", products));
		}
		if (!as.isEmpty()) {
			List<Object> products = new ArrayList<Object>();
			for (Album a : as.subList(0, Math.min(count, as.size())))
				products.add(albumCard(a, true));
			categories.add(map("title", "New Albums", "vertical", "digital_album", "key", "albums_" + suffix, "href",
					"", "count", as.size(), "products", products));
		}
		if (categories.isEmpty())
			return error(404, "NO_CONTENT", "Nothing in this language");
		return ok(map("config", map("resolution", resolutions(), "error_image",
				map("150x150", map("location", imageUrl("error") + "&s=150")), "products", categories)));
	}

	private Map<String, Object> list(String key, Map<String, String> q) {
		int start = Integer.parseInt(q.getOrDefault("start", "0"));
		int count = Integer.parseInt(q.getOrDefault("count", "8"));
		String language = key.substring(key.indexOf('_') + 1);
		if (language.equals("all"))
			language = "";
		List<Object> products = new ArrayList<Object>();
		int total;
		if (key.startsWith("songs_")) {
			List<Track> ts = tracksOf(language);
			total = ts.size();
			for (int i = start; i < Math.min(total, start + count); i++)
				products.add(trackCard(ts.get(i), false));
		} else {
			List<Album> as = albumsOf(language);
			total = as.size();
			for (int i = start; i < Math.min(total, start + count); i++)
				products.add(albumCard(as.get(i), false));
		}
		return ok(map("total_count", total, "start", start, "products", products));
	}

	private Map<String, Object> recommendations(Map<String, String> q) {
		Album album = albums.get(q.getOrDefault("ids", ""));
		int count = Integer.parseInt(q.getOrDefault("count", "4"));
		List<Object> products = new ArrayList<Object>();
		if (album != null)
			for (Album a : albums.values()) {
				if (a == album || products.size() >= count)
					continue;
				boolean shared = a.language.equals(album.language);
				for (Contributor c : a.contributors)
					for (Contributor d : album.contributors)
						shared |= c.name.equals(d.name);
				if (shared) {
					List<Object> cs = new ArrayList<Object>();
					for (Contributor c : a.contributors)
						cs.add(map("qualifier", c.role, "value", c.name));
					products.add(map("id", a.id, "title", a.title, "image", images(a.id), "attributesOriginal",
							map("song_rating", String.valueOf(a.rating), "contributor", cs)));
				}
			}
		return ok(map("products", products));
	}

	// ------------------------------------------------------------------ search

	private static boolean matches(String query, String... fields) {
		String needle = query.toLowerCase(Locale.US).trim();
		for (String f : fields)
			if (f.toLowerCase(Locale.US).contains(needle))
				return true;
		return false;
	}

	private static String names(List<Contributor> contributors) {
		StringBuilder s = new StringBuilder();
		for (Contributor c : contributors)
			s.append(c.name).append(' ');
		return s.toString();
	}

	private static boolean hasContributor(List<Contributor> contributors, String name) {
		for (Contributor c : contributors)
			if (c.name.equalsIgnoreCase(name))
				return true;
		return false;
	}

	private List<Track> songsFor(String query, String artist) {
		List<Track> list = new ArrayList<Track>();
		for (Track t : tracks.values())
			if (artist != null ? hasContributor(t.contributors, artist)
					: matches(query, t.title, t.album.title, names(t.contributors)))
				list.add(t);
		return list;
	}

	private List<Album> albumsFor(String query, String artist) {
		List<Album> list = new ArrayList<Album>();
		for (Album a : albums.values())
			if (artist != null ? hasContributor(a.contributors, artist) : matches(query, a.title, names(a.contributors)))
				list.add(a);
		return list;
	}

	/** Artists matching the query, with the roles they have, in catalogue order. */
	private Map<String, Set<String>> artistsFor(String query) {
		Map<String, Set<String>> found = new LinkedHashMap<String, Set<String>>();
		List<Contributor> all = new ArrayList<Contributor>();
		for (Album a : albums.values())
			all.addAll(a.contributors);
		for (Track t : tracks.values())
			all.addAll(t.contributors);
		for (Contributor c : all)
			if (matches(query, c.name)) {
				if (!found.containsKey(c.name))
					found.put(c.name, new LinkedHashSet<String>());
				found.get(c.name).add(c.role);
			}
		return found;
	}

	private Map<String, Object> searchGroup(String query) {
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		counts.put("digitalsongs", songsFor(query, null).size());
		counts.put("digitalalbums", albumsFor(query, null).size());
		counts.put("digitalartists", artistsFor(query).size());
		List<String> order = new ArrayList<String>(counts.keySet());
		order.sort((a, b) -> counts.get(b) - counts.get(a));
		Map<String, Object> classification = new LinkedHashMap<String, Object>();
		String[] ranks = { "primary", "secondary", "tertiary" };
		for (int i = 0; i < order.size(); i++)
			if (counts.get(order.get(i)) > 0)
				classification.put(ranks[classification.size()], List.of(order.get(i)));
		return ok(map("results", map("classification", classification)));
	}

	/**
	 * One page of a search list, with the filter of the given field (counted over all matches) and
	 * the next page's href.
	 */
	private <T> Map<String, Object> searchPage(String route, Map<String, String> q, List<T> all, String filterTitle,
			String filterField, java.util.function.Function<T, Set<String>> values,
			java.util.function.Function<T, Object> json) {
		String chosen = q.get(filterField);
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		List<T> filtered = new ArrayList<T>();
		for (T item : all) {
			Set<String> vs = values.apply(item);
			for (String v : vs)
				counts.merge(v, 1, Integer::sum);
			if (chosen == null || vs.contains(chosen))
				filtered.add(item);
		}
		List<Object> base = new ArrayList<Object>();
		for (String key : new String[] { "query", "artist" })
			if (q.containsKey(key)) {
				base.add(key);
				base.add(q.get(key));
			}
		List<Object> filterValues = new ArrayList<Object>();
		for (Map.Entry<String, Integer> e : counts.entrySet()) {
			List<Object> kv = new ArrayList<Object>(base);
			kv.add(filterField);
			kv.add(e.getKey());
			filterValues.add(map("name", e.getKey(), "value", e.getKey(), "href", href(route, kv.toArray()), "count",
					e.getValue()));
		}
		List<Object> applied = new ArrayList<Object>();
		if (chosen != null)
			applied.add(map("title", filterTitle, "field", filterField, "value", chosen, "remove_filter",
					map("href", href(route, base.toArray()))));
		int start = Integer.parseInt(q.getOrDefault("start", "0"));
		List<Object> products = new ArrayList<Object>();
		for (int i = start; i < Math.min(filtered.size(), start + PAGE_SIZE); i++)
			products.add(json.apply(filtered.get(i)));
		String next = "";
		if (start + PAGE_SIZE < filtered.size()) {
			List<Object> kv = new ArrayList<Object>(base);
			if (chosen != null) {
				kv.add(filterField);
				kv.add(chosen);
			}
			kv.add("start");
			kv.add(start + PAGE_SIZE);
			next = href(route, kv.toArray());
		}
		return ok(map("count", filtered.size(), "next_href", next, "resolution", resolutions(), "filters",
				List.of(map("title", filterTitle, "field", filterField, "values", filterValues)), "applied_filters",
				applied, "products", products));
	}

	private Map<String, Object> searchSongs(Map<String, String> q) {
		return searchPage("search/digitalsongs", q, songsFor(q.getOrDefault("query", ""), q.get("artist")), "Language",
				"language", t -> Set.of(t.album.language), t -> trackCard(t, false));
	}

	private Map<String, Object> searchAlbums(Map<String, String> q) {
		return searchPage("search/digitalalbums", q, albumsFor(q.getOrDefault("query", ""), q.get("artist")),
				"Language", "language", a -> Set.of(a.language), a -> albumCard(a, false));
	}

	private Map<String, Object> searchArtists(Map<String, String> q) {
		Map<String, Set<String>> artists = artistsFor(q.getOrDefault("query", ""));
		return searchPage("search/digitalartists", q, new ArrayList<String>(artists.keySet()), "role", "role",
				artists::get, name -> map("id", "ART" + Math.abs(name.hashCode()), "groupId", "", "name", name, "tracks",
						map("href", href("search/digitalsongs", "artist", name), "count",
								String.valueOf(songsFor("", name).size())),
						"albums", map("href", href("search/digitalalbums", "artist", name), "count",
								String.valueOf(albumsFor("", name).size()))));
	}

	private Map<String, Object> autosuggest(String query, int rows) {
		Set<String> suggestions = new LinkedHashSet<String>();
		List<String> candidates = new ArrayList<String>();
		for (Track t : tracks.values())
			candidates.add(t.title);
		for (Album a : albums.values())
			candidates.add(a.title);
		candidates.addAll(artistsFor("").keySet());
		for (String c : candidates)
			if (suggestions.size() < rows && matches(query, c))
				suggestions.add(c);
		return ok(map("suggestions", new ArrayList<String>(suggestions)));
	}

	// ------------------------------------------------------------------ accounts

	private Map<String, Object> login(Map<String, String> q, Session s) {
		Account a = accounts.get(q.getOrDefault("emailId", ""));
		if (a == null || !a.password.equals(q.get("passwd")))
			return error(401, "INVALID_CREDENTIALS", "Wrong email or password");
		s.account = a;
		return ok(map());
	}

	private Map<String, Object> tokenLogin(String token, Session s) {
		String email = token == null ? null : signInTokens.get(token);
		if (email == null)
			return error(401, "INVALID_TOKEN", "Sign-in token not recognised");
		if (!accounts.containsKey(email))
			addAccount(email, Long.toHexString(random.nextLong()), email.substring(0, email.indexOf('@')), "");
		s.account = accounts.get(email);
		return ok(map("status", true, "sid", s.sid));
	}

	private Map<String, Object> signup(Map<String, String> q) {
		String email = q.getOrDefault("emailId", "");
		String password = q.getOrDefault("passwd", "");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return error(400, "INVALID_EMAIL", "Please enter a valid email address");
		if (password.length() < 4)
			return error(400, "INVALID_PASSWORD", "The password must have at least 4 characters");
		if (accounts.containsKey(email))
			return error(400, "ACCOUNT_EXISTS", "An account with this email already exists");
		addAccount(email, password, email.substring(0, email.indexOf('@')), "");
		return ok(null);
	}

	private Map<String, Object> library(Map<String, String> q, Session s) {
		if (s.account == null)
			return error(401, "NOT_LOGGED_IN", "Please login");
		List<Map.Entry<String, Long>> items = new ArrayList<Map.Entry<String, Long>>(s.account.owned.entrySet());
		long latest = 0;
		for (Map.Entry<String, Long> e : items)
			latest = Math.max(latest, e.getValue());
		List<Map.Entry<String, Long>> page = new ArrayList<Map.Entry<String, Long>>();
		String next = "";
		if (q.containsKey("last_sync")) {
			long since = Long.parseLong(q.get("last_sync"));
			for (Map.Entry<String, Long> e : items)
				if (e.getValue() > since)
					page.add(e);
		} else {
			int start = Integer.parseInt(q.getOrDefault("start", "0"));
			int count = Integer.parseInt(q.getOrDefault("count", "20"));
			page.addAll(items.subList(Math.min(start, items.size()), Math.min(items.size(), start + count)));
			if (start + count < items.size())
				next = href("account/getDigitalLibrary", "start", start + count, "count", count);
		}
		List<Object> products = new ArrayList<Object>();
		for (Map.Entry<String, Long> e : page)
			products.add(fullTrack(tracks.get(e.getKey()), s.account));
		return ok(map("products", products, "next_href", next, "latest_timestamp", String.valueOf(latest)));
	}

	private Map<String, Object> placeOrder(Map<String, String> q, Session s) {
		if (s.account == null)
			return error(401, "NOT_LOGGED_IN", "Please login");
		String id = q.getOrDefault("id", "");
		List<Track> items = new ArrayList<Track>();
		int price;
		if (albums.containsKey(id)) {
			items.addAll(albums.get(id).tracks);
			price = albums.get(id).price;
		} else if (tracks.containsKey(id)) {
			items.add(tracks.get(id));
			price = tracks.get(id).price;
		} else {
			return error(404, "INVALID_PRODUCT", "No such product");
		}
		boolean allOwned = true;
		for (Track t : items)
			allOwned &= s.account.owned.containsKey(t.id);
		if (allOwned)
			return error(400, "ITEM_ALREADY_BOUGHT", "You already own this");
		if (price > 0 && s.account.wallet == 0)
			return error(400, "NO_BALANCE_IN_WALLET", "Your wallet is empty");
		if (s.account.wallet < price)
			return error(400, "INSUFFICIENT_BALANCE_IN_WALLET", "Your wallet balance is too low");
		s.account.wallet -= price;
		long stamp = sequence.incrementAndGet();
		for (Track t : items)
			if (!s.account.owned.containsKey(t.id))
				s.account.owned.put(t.id, stamp);
		return ok(map("orderId", "OD" + stamp));
	}

	private Map<String, Object> paymentOptions(Map<String, String> q, Session s) {
		if (s.account == null)
			return error(401, "NOT_LOGGED_IN", "Please login");
		if ("true".equals(q.get("create_address")) && !q.getOrDefault("name", "").isEmpty())
			s.account.hasAddress = true;
		if (!s.account.hasAddress)
			return error(400, "NEED_ADDRESS", "A billing address is needed");
		String coid = "CO" + sequence.incrementAndGet();
		paymentReturnUrls.put(coid, q.getOrDefault("resp_url", ""));
		return ok(map("coid", coid, "__FKDATA", Long.toHexString(random.nextLong())));
	}

	// ------------------------------------------------------------------ media

	private Map<String, Object> download(Map<String, String> q, Session s) {
		Track t = tracks.get(q.getOrDefault("id", ""));
		if (s.account == null || t == null || !s.account.owned.containsKey(t.id))
			return error(403, "NOT_OWNED", "This track is not in your library");
		int done = s.account.downloads.getOrDefault(t.id, 0);
		if (done >= DOWNLOAD_QUOTA)
			return ok(map("url", "", "callback_href", "", "ERROR_CODE", "DOWNLOAD_QUOTA_EXCEEDED"));
		String url = "http://" + host() + "/media/track/" + t.id + "_" + q.getOrDefault("bit_rate", "128") + ".mp3";
		return ok(map("url", encodeUrl(url), "callback_href", href("dlcallback", "id", t.id), "ERROR_CODE", ""));
	}

	/** The download URL as the app's DownloadJob decodes it: P + Base64(url XOR md5hex(S + P)) + S. */
	String encodeUrl(String url) {
		String p = randomAlphanumeric(16), s = randomAlphanumeric(16);
		byte[] key = md5Hex(s + p).getBytes(StandardCharsets.US_ASCII);
		byte[] data = url.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < data.length; i++)
			data[i] ^= key[i % key.length];
		return p + Base64.getEncoder().encodeToString(data) + s;
	}

	private String randomAlphanumeric(int n) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append(chars.charAt(random.nextInt(chars.length())));
		return b.toString();
	}

	private static String md5Hex(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Serves /media/{sample|track}/<id>[_<bitrate>].mp3, honouring Range. */
	private void media(HttpExchange exchange, String name) throws IOException {
		String id = name.substring(name.indexOf('/') + 1).replace(".mp3", "");
		if (id.contains("_"))
			id = id.substring(0, id.indexOf('_'));
		Track t = tracks.get(id);
		if (t == null) {
			send(exchange, 404, "text/plain", "no such track".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] mp3 = mp3(t, name.startsWith("sample") ? 10 : 120);
		String range = exchange.getRequestHeaders().getFirst("Range");
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range != null && range.startsWith("bytes=")) {
			String[] se = range.substring(6).split("-", -1);
			int from = Integer.parseInt(se[0]);
			int to = se.length > 1 && !se[1].isEmpty() ? Integer.parseInt(se[1]) : mp3.length - 1;
			byte[] part = java.util.Arrays.copyOfRange(mp3, from, to + 1);
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + mp3.length);
			stream(exchange, 206, part);
		} else {
			stream(exchange, 200, mp3);
		}
	}

	/** Sends media at the pace of a slow mobile network, 4 KiB a tenth of a second. */
	private static void stream(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		try {
			for (int off = 0; off < body.length; off += 4096) {
				out.write(body, off, Math.min(4096, body.length - off));
				out.flush();
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			out.close();
		}
	}

	/** An MP3 of silent frames behind an ID3v2.3 tag with the title, artist and album. */
	static byte[] mp3(Track t, int frames) {
		ByteArrayOutputStream tagFrames = new ByteArrayOutputStream();
		frame(tagFrames, "TIT2", t.title);
		frame(tagFrames, "TPE1", t.contributors.get(0).name);
		frame(tagFrames, "TALB", t.album.title);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int size = tagFrames.size();
		out.write('I');
		out.write('D');
		out.write('3');
		out.write(3);
		out.write(0);
		out.write(0);
		out.write((size >> 21) & 0x7f);
		out.write((size >> 14) & 0x7f);
		out.write((size >> 7) & 0x7f);
		out.write(size & 0x7f);
		out.write(tagFrames.toByteArray(), 0, size);
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0x44;
		for (int i = 0; i < frames; i++)
			out.write(frame, 0, frame.length);
		return out.toByteArray();
	}

	private static void frame(ByteArrayOutputStream out, String id, String text) {
		byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
		int size = value.length + 1;
		out.write(id.getBytes(StandardCharsets.US_ASCII), 0, 4);
		out.write(size >>> 24);
		out.write(size >>> 16);
		out.write(size >>> 8);
		out.write(size);
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(value, 0, value.length);
	}

	private synchronized byte[] image() throws IOException {
		if (image == null) {
			java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(16, 16,
					java.awt.image.BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 16; x++)
				for (int y = 0; y < 16; y++)
					img.setRGB(x, y, 0x90A4AE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(img, "png", out);
			image = out.toByteArray();
		}
		return image;
	}

	// ------------------------------------------------------------------ push

	private void push(HttpExchange exchange, String action) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"token\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
		String token = m.find() ? m.group(1) : null;
		if (token == null) {
			send(exchange, 400, "application/json", "{\"error\":\"no token\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (action.equals("register_device_token_universal"))
			pushTokens.add(token);
		else if (action.equals("remove_token_universal"))
			pushTokens.remove(token);
		send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
	}
}
