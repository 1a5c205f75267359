// Stand-in for the app's HTTP and HTTPS hosts (app.example, upload.example, service.example, chat-server.example,
// chatserver.example, chat-api.example, chat.stores.example, stores.example, terms.example), all served by path:
// phone registration and password reset, uploads and downloads, avatars, sticker files, terms, nearest stores.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class WebServer implements HttpHandler {
	static final int STICKER_PACKS = 3, STICKERS = 6, MAX_UPLOAD = 20 * 1024 * 1024;
	static final String[] SALTS = { "UPLOAD_HASH_SALT", "UPLOAD_SALT_PLACEHOLDER", "YOUR_UPLOAD_HASH" };

	final StubServer srv;
	final HttpServer server;
	final ExecutorService pool = Executors.newCachedThreadPool(StubServer.daemon("stub-http"));

	WebServer(StubServer srv, InetAddress addr, int port, boolean tls) throws IOException {
		this.srv = srv;
		InetSocketAddress at = new InetSocketAddress(addr, port);
		if (tls) {
			HttpsServer s = HttpsServer.create(at, 50);
			s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			server = s;
		} else {
			server = HttpServer.create(at, 50);
		}
		server.createContext("/", this);
		server.setExecutor(pool);
		server.start();
	}

	int port() {
		return server.getAddress().getPort();
	}

	void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** The self-signed key in stubs/server/keystore.p12 (or -Dstubserver.keystore), password changeit. */
	static SSLContext sslContext() throws IOException {
		String path = System.getProperty("stubserver.keystore", "stubs/server/keystore.p12");
		char[] pass = System.getProperty("stubserver.keystorePassword", "changeit").toCharArray();
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(path);
			try {
				ks.load(in, pass);
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			route(ex);
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", "error".getBytes(StubServer.UTF8));
		} finally {
			ex.close();
		}
	}

	void route(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		byte[] body = readAll(ex.getRequestBody());
		Map<String, String> p = new HashMap<String, String>();
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		Map<String, String> names = new HashMap<String, String>();
		form(ex.getRequestURI().getRawQuery(), p);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			multipart(body, type, p, parts, names);
		} else if (body.length > 0) {
			form(new String(body, StubServer.UTF8), p);
		}
		if (srv.verbose) {
			System.out.println("[stub] " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path
					+ " " + p.keySet() + (parts.isEmpty() ? "" : " files " + names.values()));
		}
		String host = ex.getRequestHeaders().getFirst("Host");
		host = (server instanceof HttpsServer ? "https://" : "http://") + (host == null ? "app.example" : host);
		if (path.equals("/registerviaphone")) {
			json(ex, srv.httpRegister(p));
		} else if (path.equals("/registerviaphone/active") || path.equals("/forgotpassviaphone")
				|| path.equals("/forgotpassviaphone/active")) {
			json(ex, srv.httpActivate(p));
		} else if (path.equals("/forgotpassviaphone/changepass")) {
			json(ex, srv.httpChangePass(p));
		} else if (path.equals("/user/forgotpassword")) {
			json(ex, srv.httpForgot(p));
		} else if (path.startsWith("/registerviafacebook/saveavatar/")) {
			// .../user/<uid>/pass/<phoneToken>/fbid/<id>: no sign-in service here, so only the account is checked
			String[] s = path.split("/");
			boolean ok = s.length >= 7 && srv.tokenMatches((int) StubServer.l(s[4]), s[6]);
			json(ex, Json.map("r", ok ? 0 : 1));
		} else if (path.startsWith("/api/upload")) {
			upload(ex, path, host, p, parts, names);
		} else if (path.equals("/getNearestStores")) {
			json(ex, stores(p));
		} else if (path.equals("/dieukhoan")) {
			reply(ex, 200, "text/html; charset=utf-8", ("<html><head><title>Terms</title></head><body><h1>Terms and "
					+ "conditions</h1><p>By using this service you agree to use it lawfully and to respect other "
					+ "users.</p></body></html>").getBytes(StubServer.UTF8));
		} else if (path.startsWith("/files/")) {
			byte[] b = srv.files.get(path);
			reply(ex, b == null ? 404 : 200, mime(path), b == null ? new byte[0] : b);
		} else if (path.startsWith("/avatar/")) {
			avatar(ex, path);
		} else if (path.startsWith("/sticker/")) {
			sticker(ex, path);
		} else {
			reply(ex, 404, "text/plain", "not found".getBytes(StubServer.UTF8));
		}
	}

	// ------------------------------------------------------------------ uploads and avatars

	void upload(HttpExchange ex, String path, String host, Map<String, String> p, Map<String, byte[]> parts,
			Map<String, String> names) throws IOException {
		String field = parts.containsKey("fileToUpload") ? "fileToUpload" : parts.containsKey("imgToUpload")
				? "imgToUpload" : parts.isEmpty() ? null : parts.keySet().iterator().next();
		byte[] data = field == null ? null : parts.get(field);
		String uid = p.get("uid"), msgId = p.get("msgId"), hash = p.get("hash");
		boolean avatar = path.equals("/api/uploadavatar")
				|| path.equals("/api/uploadimg") && (p.containsKey("width") || p.containsKey("x"));
		if (data == null || data.length == 0) {
			json(ex, Json.map("status", -1, "data", ""));
			return;
		}
		if (data.length > MAX_UPLOAD) {
			json(ex, Json.map("status", -1003, "data", ""));
			return;
		}
		if ((hash != null || !avatar) && !hashOk(hash, avatar && msgId == null ? uid : msgId, uid)) {
			json(ex, Json.map("status", -2, "data", ""));
			return;
		}
		int n = srv.fileCounter.incrementAndGet();
		if (avatar) {
			byte[] img = crop(data, (int) StubServer.l(p.get("x")), (int) StubServer.l(p.get("y")),
					(int) StubServer.l(p.get("width")), (int) StubServer.l(p.get("height")));
			String url = host + "/avatar/" + n;
			if (!srv.setAvatar((int) StubServer.l(uid), url)) {
				json(ex, Json.map("status", -1, "data", ""));
				return;
			}
			srv.files.put("/avatar/" + n, img);
			json(ex, Json.map("status", 1, "data", url));
			return;
		}
		String name = names.get(field) == null ? "file" : names.get(field).replaceAll("[^A-Za-z0-9._-]", "_");
		srv.files.put("/files/" + n + "/" + name, data);
		json(ex, Json.map("status", 1, "data", host + "/files/" + n + "/" + name));
	}

	static boolean hashOk(String hash, String msgId, String uid) {
		for (String salt : SALTS) {
			if (hash != null && hash.equalsIgnoreCase(StubServer.md5((msgId == null ? "" : msgId) + salt + uid))) {
				return true;
			}
		}
		return false;
	}

	/** The cropped picture as JPEG; what is not a picture is kept as it came. */
	static byte[] crop(byte[] data, int x, int y, int w, int h) throws IOException {
		BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
		if (src == null) {
			return data;
		}
		x = Math.max(0, Math.min(x, src.getWidth() - 1));
		y = Math.max(0, Math.min(y, src.getHeight() - 1));
		w = w <= 0 ? src.getWidth() - x : Math.min(w, src.getWidth() - x);
		h = h <= 0 ? src.getHeight() - y : Math.min(h, src.getHeight() - y);
		return jpeg(scale(src, x, y, w, h, w, h));
	}

	/** /avatar/<n>, /avatar/<n>.150.jpg, /avatar/<n>.1280.jpg: the picture fitted into the asked size. */
	void avatar(HttpExchange ex, String path) throws IOException {
		Matcher m = Pattern.compile("(/avatar/\\d+)(?:\\.(\\d+)\\.jpg)?").matcher(path);
		byte[] b = m.matches() ? srv.files.get(m.group(1)) : null;
		if (b == null) {
			reply(ex, 404, "text/plain", new byte[0]);
			return;
		}
		BufferedImage src = ImageIO.read(new ByteArrayInputStream(b));
		if (src != null && m.group(2) != null) {
			int size = Integer.parseInt(m.group(2));
			double f = Math.min(1.0, (double) size / Math.max(src.getWidth(), src.getHeight()));
			b = jpeg(scale(src, 0, 0, src.getWidth(), src.getHeight(), Math.max(1, (int) (src.getWidth() * f)),
					Math.max(1, (int) (src.getHeight() * f))));
		}
		reply(ex, 200, "image/jpeg", b);
	}

	/** Nearest-neighbour copy of a rectangle into a w x h RGB picture (no AWT toolkit needed). */
	static BufferedImage scale(BufferedImage src, int x, int y, int sw, int sh, int w, int h) {
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				out.setRGB(i, j, src.getRGB(x + i * sw / w, y + j * sh / h));
			}
		}
		return out;
	}

	static byte[] jpeg(BufferedImage img) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", o);
		return o.toByteArray();
	}

	// ------------------------------------------------------------------ stickers

	/** /sticker/<pack>.zip (folder <pack>/ with icon.png and 1.png..), /sticker/<pack>/<name>.png. */
	void sticker(HttpExchange ex, String path) throws IOException {
		Matcher zip = Pattern.compile("/sticker/(\\d+)\\.zip").matcher(path);
		Matcher png = Pattern.compile("/sticker/(\\d+)/([^/]+)\\.png").matcher(path);
		if (zip.matches() && pack(zip.group(1)) > 1) {
			int id = pack(zip.group(1));
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			ZipOutputStream z = new ZipOutputStream(o);
			z.putNextEntry(new ZipEntry(id + "/"));
			List<String> entries = new ArrayList<String>(Arrays.asList("icon"));
			for (int k = 1; k <= STICKERS; k++) {
				entries.add(String.valueOf(k));
			}
			for (String e : entries) {
				z.putNextEntry(new ZipEntry(id + "/" + e + ".png"));
				z.write(picture(id, e, 96, 96));
			}
			z.close();
			reply(ex, 200, "application/zip", o.toByteArray());
		} else if (png.matches() && pack(png.group(1)) > 0 && (pack(png.group(1)) == 1
				|| png.group(2).matches("icon|mini_cover|full_cover|[1-" + STICKERS + "]"))) {
			boolean full = png.group(2).equals("full_cover");
			reply(ex, 200, "image/png", picture(pack(png.group(1)), png.group(2), full ? 320 : 96, full ? 160 : 96));
		} else {
			reply(ex, 404, "text/plain", new byte[0]);
		}
	}

	static int pack(String s) {
		int id = (int) StubServer.l(s);
		return id >= 1 && id <= STICKER_PACKS ? id : 0;
	}

	/** A plain coloured disc on white, its colour from the pack and name. */
	static byte[] picture(int pack, String name, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int rgb = java.awt.Color.HSBtoRGB(((pack * 31 + name.hashCode()) & 0xff) / 255f, 0.6f, 0.9f);
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				double dx = (i - w / 2.0) / (w / 2.0), dy = (j - h / 2.0) / (h / 2.0);
				img.setRGB(i, j, dx * dx + dy * dy <= 0.8 ? rgb : 0xffffffff);
			}
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}

	// ------------------------------------------------------------------ nearest stores

	/** The five entries of the stores file nearest to the posted lat/lon. */
	static Map<String, Object> stores(Map<String, String> p) throws IOException {
		if (p.get("lat") == null || p.get("lon") == null) {
			return Json.map("errCode", 1, "errMessage", "No position", "data", new ArrayList<Object>());
		}
		final double lat = Double.parseDouble(p.get("lat")), lon = Double.parseDouble(p.get("lon"));
		File f = new File(System.getProperty("stubserver.stores", "stubs/server/stores.tsv"));
		if (!f.exists()) {
			return Json.map("errCode", 2, "errMessage", "No store list", "data", new ArrayList<Object>());
		}
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(f.toPath(), StubServer.UTF8)) {
			String[] r = line.split("\t");
			if (r.length == 6 && !line.startsWith("#")) {
				rows.add(r);
			}
		}
		Collections.sort(rows, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				return Double.compare(d(a), d(b));
			}

			double d(String[] r) {
				return StubServer.distance(lat, lon, Double.parseDouble(r[4]), Double.parseDouble(r[5]));
			}
		});
		List<Object> data = new ArrayList<Object>();
		for (String[] r : rows.subList(0, Math.min(5, rows.size()))) {
			data.add(Json.map("store_name", r[0], "store_phone", r[1], "store_address", r[2], "store_timeopen", r[3],
					"store_lat", Double.parseDouble(r[4]), "store_lon", Double.parseDouble(r[5])));
		}
		return Json.map("errCode", 0, "errMessage", "", "data", data);
	}

	// ------------------------------------------------------------------ plumbing

	static void json(HttpExchange ex, Object o) throws IOException {
		reply(ex, 200, "application/json; charset=utf-8", Json.write(o).getBytes(StubServer.UTF8));
	}

	static void reply(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			OutputStream o = ex.getResponseBody();
			o.write(b);
			o.close();
		}
	}

	static String mime(String path) {
		String p = path.toLowerCase();
		return p.endsWith(".jpg") || p.endsWith(".jpeg") ? "image/jpeg" : p.endsWith(".png") ? "image/png"
				: p.endsWith(".amr") ? "audio/amr" : p.endsWith(".3gp") ? "audio/3gpp" : "application/octet-stream";
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) {
			o.write(b, 0, n);
		}
		return o.toByteArray();
	}

	static void form(String s, Map<String, String> p) throws IOException {
		if (s == null) {
			return;
		}
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			}
		}
	}

	static void multipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> files,
			Map<String, String> names) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (!bm.find()) {
			return;
		}
		byte[] delim = ("--" + bm.group(1)).getBytes(StubServer.UTF8);
		byte[] blank = "\r\n\r\n".getBytes(StubServer.UTF8);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2;
			int next = indexOf(body, delim, start);
			int head = indexOf(body, blank, start);
			if (next < 0 || head < 0 || head > next) {
				break;
			}
			String headers = new String(body, start, head - start, StubServer.UTF8);
			byte[] content = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
			Matcher n = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(headers);
			Matcher f = Pattern.compile(";\\s*filename=\"([^\"]*)\"").matcher(headers);
			if (n.find()) {
				if (f.find()) {
					files.put(n.group(1), content);
					names.put(n.group(1), f.group(1));
				} else {
					p.put(n.group(1), new String(content, StubServer.UTF8));
				}
			}
			pos = next;
		}
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
			for (int k = 0; k < b.length; k++) {
				if (a[i + k] != b[k]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
