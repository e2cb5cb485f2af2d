/*
 * Stand-in for a Wi-Fi hotspot's access gateway (captive portal speaking WISPr): HTTP on loopback.
 * Captive until a login: every URL but its own (the app's Internet probe) gets the portal page with the WISPr
 * Redirect block, given for WISPr 1.0 and 2.0 clients; online after a login: the probe page the app recognises.
 * POST /wispr/login checks UserName and Password as the app builds them from the hotspot's login template and
 * the account (template prefix, EA user name of acct.user, "@" domain; EA-encoded password) and replies 50 with
 * a LogoffURL, 100 (rejected) for an unknown account or a malformed login, or the code set for the account
 * (e.g. 102, RADIUS error); GET /wispr/logoff logs off (130/150).
 * Run on its own: java -cp target/test-classes standin.HotspotServer PORT [acct.user[:code] ...]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HotspotServer {
	/** The probe page as the app's probe site serves it (title and text the app looks for). */
	static final String PROBE_PAGE = "<html><head><title>Global Network Client Probe Page</title></head>"
			+ "<body>Global Network Client Probe Page</body></html>";

	/** Text of the hotspot's login template before %ACCOUNT%, and the domain of the user name. */
	public String prefix = "ATT/";
	public String domain = "a.net";
	/** Accounts "acct.user" and the WISPr reply code their login gets (50: logged in). */
	public final Map<String, Integer> accounts = new ConcurrentHashMap<>();
	/**
	 * One flag serves every client: a login from any client puts all of them online, and a logoff
	 * takes all of them offline, unlike a real access gateway, which admits only the client that
	 * logged in.
	 */
	public volatile boolean online;
	private final HttpServer server;

	public HotspotServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> reply(ex, online ? PROBE_PAGE : redirectPage(base())));
		server.createContext("/wispr/login", ex -> reply(ex, login(form(ex))));
		server.createContext("/wispr/logoff", ex -> {
			online = false;
			reply(ex, LOGOFF_REPLY);
		});
		server.start();
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static String redirectPage(String base) {
		String redirect = "<AccessProcedure>1.0</AccessProcedure><AccessLocation>LOOPBACK</AccessLocation>"
				+ "<LocationName>Loopback hotspot</LocationName><LoginURL>" + base + "/wispr/login?res=login&amp;lang=en</LoginURL>"
				+ "<MessageType>100</MessageType><ResponseCode>0</ResponseCode></Redirect>";
		return "<html><head><title>Hotspot login</title></head><body>Please log in." + block("", "<Redirect>" + redirect)
				+ block(" xmlns=\"http://www.wballiance.net/wispr_2_0/\"",
						"<Redirect><VersionLow>2.0</VersionLow><VersionHigh>2.0</VersionHigh>" + redirect) + "</body></html>";
	}

	public static String authReply(int code, String message, String logoffUrl) {
		return page("<AuthenticationReply><MessageType>120</MessageType><ResponseCode>" + code + "</ResponseCode>"
				+ (message == null ? "" : "<ReplyMessage>" + message + "</ReplyMessage>")
				+ (logoffUrl == null ? "" : "<LogoffURL>" + logoffUrl + "</LogoffURL>") + "</AuthenticationReply>");
	}

	private static String block(String xmlns, String content) {
		return "\n<!--\n<WISPAccessGatewayParam" + xmlns + ">\n" + content + "\n</WISPAccessGatewayParam>\n-->\n";
	}

	private static String page(String content) {
		return "<html><body>" + block("", content) + "</body></html>";
	}

	public static final String LOGOFF_REPLY = page("<LogoffReply><MessageType>130</MessageType><ResponseCode>150</ResponseCode></LogoffReply>");

	private String login(Map<String, String> form) {
		String acct = account(form.get("UserName"), form.get("Password"));
		Integer code = acct == null ? null : accounts.get(acct);
		if (code == null) return authReply(100, "RIGAM19E", null);
		if (code == 50) online = true;
		return authReply(code, null, code == 50 ? base() + "/wispr/logoff" : null);
	}

	/**
	 * "acct.user" of a well-formed login, else null. UserName: prefix, the EA header (version, service, line type
	 * 'W', device type, password length in 2 digits, password index), acct.user, "@" domain. Password: Base64 of
	 * salt (8), the password masked with SHA-1(salt | block number), SHA-1(SHA-1(salt | password)).
	 */
	String account(String user, String password) {
		try {
			if (!user.startsWith(prefix) || !user.endsWith("@" + domain)) return null;
			String ea = user.substring(prefix.length(), user.length() - domain.length() - 1);
			byte[] p = Base64.getDecoder().decode(password);
			int n = p.length - 28;
			if (ea.charAt(2) != 'W' || n < 1 || Integer.parseInt(ea.substring(4, 6)) != n) return null;
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			byte[] pwd = new byte[n];
			byte[] key = null;
			for (int i = 0; i < n; i++) {
				if (i % 20 == 0) {
					sha.update(p, 0, 8);
					sha.update((byte) (i / 20));
					key = sha.digest();
				}
				pwd[i] = (byte) (p[8 + i] ^ key[i % 20]);
			}
			sha.update(p, 0, 8);
			sha.update(pwd);
			return Arrays.equals(sha.digest(sha.digest()), Arrays.copyOfRange(p, 8 + n, p.length)) ? ea.substring(7) : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] p = kv.split("=", 2);
			if (p.length == 2) form.put(p[0], URLDecoder.decode(p[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void reply(HttpExchange ex, String page) throws IOException {
		SmxServer.reply(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception {
		HotspotServer s = new HotspotServer(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			String[] kv = args[i].split(":", 2);
			s.accounts.put(kv[0], kv.length > 1 ? Integer.parseInt(kv[1]) : 50);
		}
		System.out.println("hotspot gateway stand-in on " + s.base());
	}
}
