/*
 * Stand-in for the SSL VPN gateway (the real one can't be had here): TLS on ADDRESS:443, the port the app fixes, with
 * stubs/servers/server.p12. It speaks the small frame format of the native-library stand-in
 * (stubs/shadows/shadows/ShadowSsltEngine.java): type u8, length u16, payload. A login carries account, user id and
 * session token; the gateway checks the token against those the service-manager stand-in issued and answers success
 * (tunnel address 10.8.0.2) or a gateway code (301-345, e.g. 345 bad session token), answers heartbeats, takes a logoff,
 * and can drop its sessions with a code.
 * Run on its own: java -cp target/test-classes standin.GatewayServer SMXPORT [acct.user:password ...]
 * (starts the service-manager stand-in on SMXPORT too, and the gateway on 127.0.0.1:443).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;

public class GatewayServer {
	public static final int PORT = 443;
	public static final int LOGIN = 1, RESULT = 2, DATA = 3, PING = 4, PONG = 5, LOGOFF = 6, DROP = 7;

	/** Session tokens issued by the service manager: token -> account.user */
	public volatile Map<String, String> tokens;
	/** When not 0, every login is answered with this gateway code. */
	public volatile int refuse;
	/** When set, logins are answered only once it is counted down. */
	public volatile CountDownLatch hold;
	/** One line per login: "address account.user code". */
	public final List<String> logins = new CopyOnWriteArrayList<>();
	private final List<ServerSocket> servers = new CopyOnWriteArrayList<>();
	private final Map<Socket, DataOutputStream> sessions = new ConcurrentHashMap<>();

	public GatewayServer(Map<String, String> tokens, String... addresses) throws Exception {
		this.tokens = tokens;
		SSLContext ctx = SmxServer.tls();
		for (String a : addresses) {
			ServerSocket ss = ctx.getServerSocketFactory().createServerSocket(PORT, 8, InetAddress.getByName(a));
			servers.add(ss);
			Thread t = new Thread(() -> accept(ss), "gateway " + a);
			t.setDaemon(true);
			t.start();
		}
	}

	private void accept(ServerSocket ss) {
		try {
			while (true) {
				Socket s = ss.accept();
				new Thread(() -> session(s), "gateway session").start();
			}
		} catch (IOException e) {
			// stopped
		}
	}

	private void session(Socket s) {
		try (Socket c = s) {
			DataInputStream in = new DataInputStream(c.getInputStream());
			DataOutputStream out = new DataOutputStream(c.getOutputStream());
			DataInputStream login = payload(in, LOGIN);
			String user = login.readUTF() + "." + login.readUTF();
			byte[] token = new byte[login.readUnsignedShort()];
			login.readFully(token);
			int code = refuse != 0 ? refuse : user.equals(tokens.get(new String(token))) ? 0 : 345;
			logins.add(c.getLocalAddress().getHostAddress() + " " + user + " " + code);
			CountDownLatch h = hold;
			if (h != null) h.await(30, TimeUnit.SECONDS);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream r = new DataOutputStream(b);
			r.writeShort(code);
			r.writeUTF(code == 0 ? "10.8.0.2" : "none");
			r.writeUTF("none");
			r.writeByte(-1);
			write(out, RESULT, b.toByteArray());
			if (code != 0) return;
			sessions.put(c, out);
			while (true) {
				int type = in.readUnsignedByte();
				in.readFully(new byte[in.readUnsignedShort()]);
				if (type == PING) write(out, PONG, new byte[0]);
				if (type == LOGOFF) break;
			}
		} catch (IOException | InterruptedException e) {
			// session ended
		} finally {
			sessions.remove(s);
		}
	}

	/** Sessions logged in and not yet logged off or dropped. */
	public int sessions() {
		return sessions.size();
	}

	/** Drops every open session: with a code (sent in a drop frame) or, for 0, by closing the connection. */
	public void drop(int code) throws IOException {
		for (Map.Entry<Socket, DataOutputStream> s : sessions.entrySet()) {
			if (code != 0) write(s.getValue(), DROP, new byte[] { (byte) (code >> 8), (byte) code });
			s.getKey().close();
		}
	}

	public void stop() throws IOException {
		for (ServerSocket ss : servers) ss.close();
		drop(0);
	}

	public static void write(DataOutputStream out, int type, byte[] payload) throws IOException {
		synchronized (out) {
			out.writeByte(type);
			out.writeShort(payload.length);
			out.write(payload);
			out.flush();
		}
	}

	/** Reads one frame, which must be of this type, and returns its payload. */
	public static DataInputStream payload(DataInputStream in, int type) throws IOException {
		int t = in.readUnsignedByte();
		byte[] p = new byte[in.readUnsignedShort()];
		in.readFully(p);
		if (t != type) throw new IOException("frame " + t + " where " + type + " was expected");
		return new DataInputStream(new java.io.ByteArrayInputStream(p));
	}

	public static void main(String[] args) throws Exception {
		SmxServer smx = new SmxServer(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			String[] kv = args[i].split(":", 2);
			smx.add(kv[0], kv[1]);
		}
		new GatewayServer(smx.tokens, "127.0.0.1");
		System.out.println("service manager stand-in on https://127.0.0.1:" + smx.port() + ", gateway on 127.0.0.1:443");
	}
}
