/*
 * Stand-in for the usage-record collectors (the real ones can't be had here): plain HTTP on loopback.
 * POST /AAA0 takes one SMRS connection record, the app's AAA0 request, kept as its items by tag; POST /focus takes
 * focus records, one CSV line each, kept split into fields. It answers 200 when it takes what it got; with refuse
 * set it answers that code and keeps nothing.
 * Smx is the service manager stand-in whose authorization replies list the collectors: 127.0.0.1 as SMRS collector
 * (FF99/FF9A) and ::1 as IPv6 focus collector (FFA1).
 * Run on its own: java -cp target/test-classes standin.CollectorServer PORT
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class CollectorServer {
	/** SMRS records received: item tag -> value (text as sent; the one-byte items 1 and 10 as their number). */
	public final List<Map<Integer, String>> records = new CopyOnWriteArrayList<>();
	/** Focus records received, one CSV line each, split into fields (quotes removed). */
	public final List<List<String>> lines = new CopyOnWriteArrayList<>();
	/** 0: records are taken; otherwise the HTTP code answered instead. */
	public volatile int refuse;
	private final HttpServer server;

	public CollectorServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/AAA0", ex -> take(ex, b -> records.add(aaa0(b))));
		server.createContext("/focus", ex -> take(ex, b -> {
			for (String line : new String(b, StandardCharsets.UTF_8).split("\r\n")) {
				if (!line.isEmpty()) lines.add(csv(line));
			}
		}));
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void take(HttpExchange ex, Consumer<byte[]> keep) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		int code = refuse == 0 ? 200 : refuse;
		if (code == 200) keep.accept(body);
		System.out.println("collector " + ex.getRequestURI() + " " + body.length + " bytes -> " + code);
		SmxServer.reply(ex, code, new byte[0]);
	}

	/** Items of an AAA0 request (unit AAA0 in the service-manager PU: [len][1000] then the items). */
	public static Map<Integer, String> aaa0(byte[] req) {
		byte[] pu = Pu.find(req, 0, req.length, 0xAAA0);
		Map<Integer, String> m = new TreeMap<>();
		Pu.items(Arrays.copyOfRange(pu, 4, pu.length)).forEach((tag, v) ->
				m.put(tag, tag == 1 || tag == 10 ? String.valueOf(v[0]) : new String(v, StandardCharsets.US_ASCII)));
		return m;
	}

	/** Fields of a CSV line; a quoted field may hold commas. */
	public static List<String> csv(String line) {
		List<String> fields = new ArrayList<>();
		StringBuilder f = new StringBuilder();
		boolean quoted = false;
		for (char c : line.toCharArray()) {
			if (c == '"') quoted = !quoted;
			else if (c == ',' && !quoted) {
				fields.add(f.toString());
				f.setLength(0);
			} else f.append(c);
		}
		fields.add(f.toString());
		return fields;
	}

	/** The service manager stand-in naming the collectors in its authorization replies. */
	public static class Smx extends SmxServer {
		public Smx(int port) throws Exception {
			super(port);
		}

		@Override
		protected void extra(String user, Pu.Out data) {
			byte[] v6 = new byte[16];
			v6[15] = 1;
			data.unit(0xFF99, new Pu.Out().unit(0xFF9A, new Pu.Out().item(0x01, (byte) 127, (byte) 0, (byte) 0, (byte) 1).text(0x02, "1")))
					.unit(0xFFA1, new Pu.Out().item(0x01, v6));
		}
	}

	public static void main(String[] args) throws Exception {
		CollectorServer c = new CollectorServer(Integer.parseInt(args[0]));
		System.out.println("collector stand-in on http://127.0.0.1:" + c.port());
	}
}
