/*
 * Stand-in for the problem-report upload server (the real one can't be had here): HTTPS on loopback with
 * stubs/servers/server.p12. POST /MRAS/upload takes the multipart form UploadPDArchiveFragment sends, stores the
 * zipfile part, checks the required fields and answers "$$RETURNCODE=00000000" (00000001: a field is missing).
 * Run on its own: java -cp target/test-classes standin.UploadServer PORT [DIR]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLContext;

public class UploadServer {
	private static final String[] REQUIRED = { "type", "ticketnum", "firstname", "lastname", "zipfile" };
	/** The fields of the last upload, and the stored zip of the last upload. */
	public final Map<String, String> fields = new ConcurrentHashMap<>();
	public volatile File zip;
	/** When set, the status and body answered instead of the checked reply. */
	public volatile int status = 200;
	public volatile String answer;
	private final File dir;
	private final HttpsServer server;

	public UploadServer(int port, File dir) throws Exception {
		this.dir = dir;
		dir.mkdirs();
		SSLContext ctx = SmxServer.tls();
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext("/MRAS/upload", this::upload);
		server.start();
	}

	public String url() {
		return "https://127.0.0.1:" + server.getAddress().getPort() + "/MRAS/upload";
	}

	public void stop() {
		server.stop(0);
	}

	private void upload(HttpExchange ex) throws IOException {
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		fields.clear();
		if (ct.contains("boundary=")) {
			for (String part : body.split("--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""))) {
				int end = part.indexOf("\r\n\r\n");
				int n = part.indexOf("name=\"");
				if (end < 0 || n < 0 || n > end) continue;
				String name = part.substring(n + 6, part.indexOf('"', n + 6));
				String value = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
				if (name.equals("zipfile") && !value.isEmpty()) {
					int f = part.indexOf("filename=\"");
					zip = new File(dir, f < 0 ? "upload.zip" : new File(part.substring(f + 10, part.indexOf('"', f + 10))).getName());
					Files.write(zip.toPath(), value.getBytes(StandardCharsets.ISO_8859_1));
				}
				fields.put(name, value);
			}
		}
		String code = "00000000";
		for (String r : REQUIRED) {
			if (fields.getOrDefault(r, "").trim().isEmpty()) code = "00000001";
		}
		byte[] out = (answer != null ? answer : "Upload received\n$$RETURNCODE=" + code + "\n").getBytes(StandardCharsets.ISO_8859_1);
		SmxServer.reply(ex, status, "text/plain", out);
	}

	public static void main(String[] args) throws Exception {
		UploadServer s = new UploadServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "uploads"));
		System.out.println("upload stand-in on " + s.url() + ", zips stored in " + s.dir);
	}
}
