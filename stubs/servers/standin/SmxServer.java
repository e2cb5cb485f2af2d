/*
 * Stand-in for the service manager (the real one can't be had here): HTTPS on loopback with its own certificate
 * (stubs/servers/server.p12; clients trust stubs/servers/trust.p12). It answers POST /EE30 from a small account
 * table: login for a service (with the account's default service, a session token and a tunnel server at 127.0.0.1),
 * bad password, expired password, password change, next-card-code and new-PIN challenges; GET /probe.html answers
 * the password change's reachability probe. A challenge reply must echo the FF83 unit of the challenge.
 * Run on its own: java -cp target/test-classes standin.SmxServer PORT [acct.user:password ...]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SmxServer {
	public static final String DIR = System.getProperty("standin.dir", "stubs/servers");

	/**
	 * One account of the table. challenge: null, "card" (next card code) or "pin" (new PIN). service: the CEP type of the
	 * account's default service (0x14 SSL VPN, 0x06 Internet); selectable: whether the user may choose another.
	 */
	public static class Account {
		public String password;
		public int service = 0x14;
		public boolean selectable;
		public boolean expired;
		public String challenge;
		public String cardCode = "123456";
		String pendingPin;
	}

	public final Map<String, Account> accounts = new ConcurrentHashMap<>();
	public final Map<String, String> tokens = new ConcurrentHashMap<>();
	/** The fields the last EE30 request carried, as decoded here: user, password or token, new password, challenge reply. */
	public volatile String lastUser, lastPassword, lastNewPassword, lastReply;
	public volatile boolean lastUsedToken;
	/** LT items a run adds to the settings unit (FF84) of success replies, e.g. the auto-switch ones (3B-3F). */
	public final Pu.Out settings = new Pu.Out();
	protected final HttpsServer server;

	public SmxServer(int port) throws Exception {
		SSLContext ctx = tls();
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext("/EE30", this::ee30);
		server.createContext("/probe.html", ex -> reply(ex, 200, "<html><body>OK</body></html>".getBytes()));
		server.start();
	}

	/** The stand-ins' TLS context, with the certificate the test JVM trusts. */
	public static SSLContext tls() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(DIR + "/server.p12")) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public Account add(String acctDotUser, String password) {
		Account a = new Account();
		a.password = password;
		accounts.put(acctDotUser, a);
		return a;
	}

	static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		reply(ex, code, "application/octet-stream", body);
	}

	/** The stand-ins' HTTP answer: status, content type and body. */
	static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	private void ee30(HttpExchange ex) throws IOException {
		byte[] req = ex.getRequestBody().readAllBytes();
		reply(ex, 200, answer(req));
	}

	/** Decodes an EE30 request and computes the reply from the account table. */
	public synchronized byte[] answer(byte[] req) {
		Map<Integer, byte[]> ee30 = Pu.items(nonNull(Pu.find(req, 0, req.length, 0xEE30)));
		byte[] ff81body = nonNull(Pu.find(req, 0, req.length, 0xFF81));
		Map<Integer, byte[]> ff81 = Pu.items(ff81body);
		byte[] ff90 = Pu.findAfterItems(ff81body, 0xFF90);
		Map<Integer, byte[]> reply = ff90 == null ? new HashMap<>() : Pu.items(ff90);

		String user = Pu.text(ee30.get(0x22));
		int cep = Pu.num(ee30.get(0x01));
		boolean usesToken = Pu.num(ee30.get(0x26)) == 1;
		byte[] secret = ee30.get(0x23);
		String password = secret == null ? "" : usesToken ? new String(secret) : Pu.text(secret);
		String newPassword = Pu.text(ee30.get(0x24));
		int indicator = Pu.num(ff81.get(0x90));
		boolean wantsToken = ee30.containsKey(0x36);
		lastUser = user;
		lastPassword = password;
		lastNewPassword = newPassword;
		lastUsedToken = usesToken;
		lastReply = Pu.text(reply.get(indicator == 0x11 ? 0x23 : 0x24));
		boolean echoed = Pu.findAfterItems(ff81body, 0xFF83) != null;

		Account a = user == null ? null : accounts.get(user);
		if (a == null) return failure(0x04, "RIGAM10E");
		if (usesToken) {
			return user.equals(tokens.get(password)) ? success(user, cep, false) : failure(0x5D, "RIGAM70E");
		}
		if ((indicator != 0 || a.pendingPin != null) && !echoed) return failure(0x0D, "RIGAM13E");
		if (indicator == 0x11) {
			return a.cardCode.equals(Pu.text(reply.get(0x23))) ? success(user, cep, wantsToken) : failure(0x08, "RIGAM10E");
		}
		if (indicator == 0x12) {
			a.pendingPin = Pu.text(reply.get(0x24));
			return challenge(0x12, "PIN Accepted. Enter the passcode with your new PIN");
		}
		if (a.pendingPin != null && indicator == 0 && "pin".equals(a.challenge)) {
			if (!a.pendingPin.equals(password)) return failure(0x08, "RIGAM10E");
			a.password = a.pendingPin;
			a.pendingPin = null;
			a.challenge = null;
			return success(user, cep, wantsToken);
		}
		if (!a.password.equals(password)) return failure(0x08, "RIGAM10E");
		if (newPassword != null) {
			a.password = newPassword;
			a.expired = false;
		} else if (a.expired) {
			return failure(0x0C, "RIGAM12E");
		}
		if ("card".equals(a.challenge)) return challenge(0x11, "Enter the next card code");
		if ("pin".equals(a.challenge)) return challenge(0x12, "Enter a new PIN");
		return success(user, cep, wantsToken);
	}

	private static byte[] nonNull(byte[] b) {
		return b == null ? new byte[0] : b;
	}

	private static Pu.Out status(int status, int returnCode, String reason) {
		Pu.Out items = new Pu.Out().item(0x01, (byte) status).item(0x02, (byte) returnCode);
		return reason == null ? items : items.text(0x03, reason);
	}

	private static byte[] failure(int returnCode, String reason) {
		return new Pu.Out().unit(0x0010, status(0xFF, returnCode, reason)).bytes();
	}

	private static byte[] challenge(int indicator, String prompt) {
		Pu.Out ff81 = new Pu.Out().item(0x90, (byte) indicator).text(0x93, prompt);
		return new Pu.Out().unit(0x0010, status(0xFF, 0x0D, null))
				.unit(0x0081, new Pu.Out().unit(0xFF81, ff81).unit(0xFF83, new Pu.Out().item(0x01, (byte) 0xAB, (byte) 0xCD))).bytes();
	}

	/** Success: a session token when asked for, settings, and for every service a tunnel server and DNS at 127.0.0.1. */
	protected byte[] success(String user, int cep, boolean issueToken) {
		Pu.Out items = status(0, 0, null);
		if (issueToken) {
			byte[] t = new byte[36];
			new SecureRandom().nextBytes(t);
			String token = Base64.getEncoder().encodeToString(t);
			tokens.put(token, user);
			items.item(0x0A, token.getBytes());
		}
		items.item(0x58, (byte) 1);
		Pu.Out ff84 = new Pu.Out().text(0x0D, "CORP.EXAMPLE").item(0x34, Pu.int32(5)).text(0x35, "D")
				.text(0x37, "Y").item(0x38, (byte) 3).item(0x39, (byte) 1).text(0x3A, "Y").raw(settings.bytes());
		Account a = accounts.get(user);
		Pu.Out data = new Pu.Out().unit(0xFF81, new Pu.Out().item(0xBC, (byte) a.service).text(0xBE, a.selectable ? "Y" : "N").item(0xBD, (byte) 0))
				.unit(0xFF84, ff84)
				.unit(0xFF92, new Pu.Out().text(0x02, "127.0.0.1").text(0x08, "T").item(0x10, (byte) 1).item(0x12, (byte) 0x14))
				.unit(0xFF92, new Pu.Out().text(0x02, "127.0.0.1").text(0x08, "D"));
		extra(user, data);
		Pu.Out gds1 = new Pu.Out().unit(0x1100, new Pu.Out().item(0xF1, (byte) 1))
				.unit(0xEE09, new Pu.Out().raw(new byte[14]).item(0x07, (byte) 0));
		Pu.Out gds2 = new Pu.Out().unit(0x1100, new Pu.Out().item(0xF1, (byte) 1))
				.unit(0xEE31, new Pu.Out().unit(0x0010, items).unit(0x0081, data));
		return new Pu.Out().unit(0x1640, gds1).unit(0x1640, gds2).bytes();
	}

	/** Hook for the management and collector lists that other stand-ins add to a success reply. */
	protected void extra(String user, Pu.Out data) {
	}

	public static void main(String[] args) throws Exception {
		SmxServer s = new SmxServer(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			String[] kv = args[i].split(":", 2);
			s.add(kv[0], kv[1]);
		}
		System.out.println("service manager stand-in on https://127.0.0.1:" + s.port());
	}
}
