/*
 * Stand-in support code (not part of the app): reads and writes the service manager's protocol units
 * (LL units: u16 length incl. header, u16 id; LT items: u8 length incl. header, u8 id), big-endian,
 * text in EBCDIC (IBM037), as the app's SmxPuBuilder writes and SmxPuParser reads them.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public class Pu {
	public static final Charset EBCDIC = Charset.forName("IBM037");

	/** LT items of one unit body, by id (the last one wins). */
	public static Map<Integer, byte[]> items(byte[] body) {
		Map<Integer, byte[]> m = new LinkedHashMap<>();
		int p = 0;
		while (p + 2 <= body.length) {
			int len = body[p] & 0xff;
			if (len < 2 || p + len > body.length) break;
			byte[] v = new byte[len - 2];
			System.arraycopy(body, p + 2, v, 0, v.length);
			m.put(body[p + 1] & 0xff, v);
			p += len;
		}
		return m;
	}

	/** Finds the first LL unit with this id anywhere in buf (containers are searched too); its body, or null. */
	public static byte[] find(byte[] buf, int from, int to, int id) {
		int p = from;
		while (p + 4 <= to) {
			int len = ((buf[p] & 0xff) << 8) | (buf[p + 1] & 0xff);
			int uid = ((buf[p + 2] & 0xff) << 8) | (buf[p + 3] & 0xff);
			if (len < 4 || p + len > to) return null;
			if (uid == id) {
				byte[] b = new byte[len - 4];
				System.arraycopy(buf, p + 4, b, 0, b.length);
				return b;
			}
			if (uid == 0x1640 || uid == 0x0080 || uid == 0xEE31 || uid == 0x0081) {
				byte[] inner = find(buf, p + 4, p + len, id);
				if (inner != null) return inner;
			}
			p += len;
		}
		return null;
	}

	/** The LL units nested in an FF81 body, after its LT items: searched from the first LL header with this id. */
	public static byte[] findAfterItems(byte[] body, int id) {
		for (int p = 0; p + 4 <= body.length; p++) {
			if ((((body[p + 2] & 0xff) << 8) | (body[p + 3] & 0xff)) == id) {
				int len = ((body[p] & 0xff) << 8) | (body[p + 1] & 0xff);
				if (len >= 4 && p + len <= body.length) {
					byte[] b = new byte[len - 4];
					System.arraycopy(body, p + 4, b, 0, b.length);
					return b;
				}
			}
		}
		return null;
	}

	public static String text(byte[] v) {
		return v == null ? null : new String(v, EBCDIC);
	}

	public static int num(byte[] v) {
		int n = 0;
		if (v != null) for (byte b : v) n = (n << 8) | (b & 0xff);
		return n;
	}

	/** Writer of units and items. */
	public static class Out {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		public Out item(int id, byte... v) {
			out.write(v.length + 2);
			out.write(id);
			out.write(v, 0, v.length);
			return this;
		}

		public Out text(int id, String s) {
			return item(id, s.getBytes(EBCDIC));
		}

		public Out unit(int id, Out body) {
			byte[] b = body.bytes();
			out.write(((b.length + 4) >> 8) & 0xff);
			out.write((b.length + 4) & 0xff);
			out.write((id >> 8) & 0xff);
			out.write(id & 0xff);
			out.write(b, 0, b.length);
			return this;
		}

		public Out raw(byte[] b) {
			out.write(b, 0, b.length);
			return this;
		}

		public byte[] bytes() {
			return out.toByteArray();
		}
	}

	public static byte[] int32(int v) {
		return ByteBuffer.allocate(4).putInt(v).array();
	}
}
