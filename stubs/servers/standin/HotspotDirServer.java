/*
 * Stand-in for the hotspot directory download server (the real one can't be had here): HTTP on loopback.
 * For the main directory and each region it serves NAME.ver (the publication date) and NAME.db.gz (the gzipped
 * SQLite database), with Content-Length, under any path prefix; GET /probe.html is a page titled "Probe Page"
 * for the app's Internet probe. The databases are written here from the few hotspots below, with the JDK alone
 * (no SQLite library runs outside the Android host): each table fits one leaf page of the SQLite file format.
 * Run on its own: java -cp target/test-classes standin.HotspotDirServer PORT [PUBLICATION_DATE]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

public class HotspotDirServer {
	/** Hotspot rows per database: ssid, venue, venue type, address, city, region, postal code, country, lat, lon. */
	public static final Map<String, Object[][]> DATA = new LinkedHashMap<>();
	static {
		DATA.put("lapd-access", new Object[][]{
				{"attwifi", "Commerce Street Coffee House", "Coffee Shop", "1520 Commerce St", "Dallas", "TX", "75201", "US", 32.7799, -96.7990}});
		DATA.put("lapd-na", new Object[][]{
				{"attwifi", "Bryant Park Cafe", "Coffee Shop", "40 W 40th St", "New York", "NY", "10018", "US", 40.7536, -73.9832},
				{"AT&T Wi-Fi", "Union Station Hotel", "Hotel", "65 Front St W", "Toronto", "ON", "M5J 1E6", "CA", 43.6453, -79.3806}});
		DATA.put("lapd-la", new Object[][]{
				{"attwifi", "Zocalo Cafe", "Coffee Shop", "Plaza de la Constitucion 1", "Mexico City", "CDMX", "06000", "MX", 19.4326, -99.1332},
				{"CityLink Free WiFi", "Paulista Library", "Library", "Av. Paulista 1000", "Sao Paulo", "SP", "01310-100", "BR", -23.5640, -46.6527}});
		DATA.put("lapd-emea", new Object[][]{
				{"attwifi", "Strand Coffee", "Coffee Shop", "10 Strand", "London", "", "WC2N 5HR", "GB", 51.5094, -0.1226},
				{"AT&T Wi-Fi", "Covent Garden Hotel", "Hotel", "10 Monmouth St", "London", "", "WC2H 9HB", "GB", 51.5141, -0.1270},
				{"CityLink Free WiFi", "Loughton Tea Room", "Restaurant", "1 High Rd", "Loughton", "", "IG10 1BB", "GB", 51.6250, 0.0590},
				{"attwifi", "Piccadilly Station Cafe", "Coffee Shop", "Piccadilly Station", "Manchester", "", "M1 2BN", "GB", 53.4774, -2.2309}});
		DATA.put("lapd-ap", new Object[][]{
				{"attwifi", "Marunouchi Cafe", "Coffee Shop", "1-9-1 Marunouchi", "Tokyo", "13", "100-0005", "JP", 35.6812, 139.7671},
				{"AT&T Wi-Fi", "Circular Quay Hotel", "Hotel", "1 Alfred St", "Sydney", "NSW", "2000", "AU", -33.8615, 151.2110}});
	}
	static final String[][] TEMPLATES = {{"attwifi", "ATT/%ACCOUNT%.%USERID%"}, {"AT&T Wi-Fi", "ATT/%ACCOUNT%.%USERID%"}};
	static final int PAGE = 4096;

	/** Publication date of every database served, "yyyy-MM-dd HH:mm:ss"; a run sets a newer one to offer an update. */
	public volatile String date = "2024-01-15 00:00:00";
	private final HttpServer server;

	public HotspotDirServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		String file = ex.getRequestURI().getPath().replaceAll(".*/", "");
		String name = file.replaceAll("\\.(ver|db\\.gz)$", "");
		byte[] body = null;
		if (file.equals("probe.html")) body = "<html><head><title>Probe Page</title></head><body>OK</body></html>".getBytes();
		else if (DATA.containsKey(name)) body = file.endsWith(".ver") ? (date + "\n").getBytes() : file.endsWith(".db.gz") ? gzip(database(name)) : null;
		ex.getResponseHeaders().set("Content-Length", Integer.toString(body == null ? 0 : body.length));
		ex.sendResponseHeaders(body == null ? 404 : 200, ex.getRequestMethod().equals("HEAD") || body == null ? -1 : body.length);
		try (OutputStream o = ex.getResponseBody()) {
			if (body != null && !ex.getRequestMethod().equals("HEAD")) o.write(body);
		}
	}

	/** Stored without compression, so the size the app shows is that of the database. */
	static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(out) {{ def.setLevel(Deflater.NO_COMPRESSION); }}) {
			gz.write(data);
		}
		return out.toByteArray();
	}

	/** SQLite 3 file: page 1 holds the schema, pages 2-4 the tables Version, Hotspot and LoginTemplate. */
	byte[] database(String name) {
		String[] sql = {"CREATE TABLE Version (version TEXT, publicationDate TEXT)",
				"CREATE TABLE Hotspot (_id INTEGER PRIMARY KEY, ssid TEXT, venueName TEXT, venueDescription TEXT, venueAddress TEXT,"
						+ " cityName TEXT, regionCode TEXT, postalCode TEXT, countryCode TEXT, latitude REAL, longitude REAL)",
				"CREATE TABLE LoginTemplate (ssid TEXT, template TEXT)"};
		List<List<byte[]>> pages = new ArrayList<>();
		pages.add(new ArrayList<>());
		for (int t = 0; t < sql.length; t++) {
			String table = sql[t].split(" ")[2];
			pages.get(0).add(cell(t + 1, record("table", table, table, t + 2, sql[t])));
			pages.add(new ArrayList<>());
		}
		pages.get(1).add(cell(1, record("1.0", date)));
		Object[][] rows = DATA.get(name);
		for (int i = 0; i < rows.length; i++) {
			Object[] r = new Object[11];
			System.arraycopy(rows[i], 0, r, 1, 10); // _id is the rowid: stored as NULL
			pages.get(2).add(cell(i + 1, record(r)));
		}
		if (name.equals("lapd-access")) {
			for (int i = 0; i < TEMPLATES.length; i++) pages.get(3).add(cell(i + 1, record((Object[]) TEMPLATES[i])));
		}
		byte[] f = new byte[PAGE * pages.size()];
		System.arraycopy("SQLite format 3\0".getBytes(), 0, f, 0, 16);
		put(f, 16, 2, PAGE);
		f[18] = f[19] = 1; // legacy journal
		f[21] = 64;
		f[22] = f[23] = 32;
		put(f, 24, 4, 1); // change counter
		put(f, 28, 4, pages.size());
		put(f, 40, 4, 1); // schema cookie
		put(f, 44, 4, 4); // schema format
		put(f, 56, 4, 1); // UTF-8
		put(f, 92, 4, 1); // = change counter: page count valid
		put(f, 96, 4, 3037002);
		for (int p = 0; p < pages.size(); p++) {
			int base = p * PAGE, hdr = base + (p == 0 ? 100 : 0), ptr = hdr + 8, end = base + PAGE;
			f[hdr] = 0x0D; // table b-tree leaf
			put(f, hdr + 3, 2, pages.get(p).size());
			for (byte[] c : pages.get(p)) {
				end -= c.length;
				System.arraycopy(c, 0, f, end, c.length);
				put(f, ptr, 2, end - base);
				ptr += 2;
			}
			put(f, hdr + 5, 2, end - base);
		}
		return f;
	}

	static void put(byte[] f, int at, int len, int v) {
		for (int i = len - 1; i >= 0; i--, v >>= 8) f[at + i] = (byte) v;
	}

	static void varint(ByteArrayOutputStream o, long v) {
		int n = 1;
		while (v >> (7 * n) != 0) n++;
		for (int i = n - 1; i > 0; i--) o.write((int) (v >> (7 * i)) & 0x7f | 0x80);
		o.write((int) v & 0x7f);
	}

	static byte[] cell(long rowid, byte[] payload) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		varint(o, payload.length);
		varint(o, rowid);
		o.writeBytes(payload);
		return o.toByteArray();
	}

	/** Record: header of serial types (NULL 0, 1-byte int 1, double 7, text 2n+13), then the values. */
	static byte[] record(Object... values) {
		ByteArrayOutputStream head = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
		for (Object v : values) {
			if (v == null) {
				varint(head, 0);
			} else if (v instanceof Integer) {
				varint(head, 1);
				body.write((Integer) v);
			} else if (v instanceof Double) {
				varint(head, 7);
				long bits = Double.doubleToLongBits((Double) v);
				for (int i = 56; i >= 0; i -= 8) body.write((int) (bits >> i));
			} else {
				byte[] b = ((String) v).getBytes(StandardCharsets.UTF_8);
				varint(head, 2L * b.length + 13);
				body.writeBytes(b);
			}
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		varint(o, head.size() + 1);
		o.writeBytes(head.toByteArray());
		o.writeBytes(body.toByteArray());
		return o.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		HotspotDirServer s = new HotspotDirServer(Integer.parseInt(args[0]));
		if (args.length > 1) s.date = args[1];
		System.out.println("hotspot directory stand-in on http://127.0.0.1:" + s.port() + "/ (published " + s.date + ")");
	}
}
