/*
 * Stand-in for the tun device behind VpnService.Builder: the host's Builder can't take string addresses (the JVM lacks
 * InetAddress.parseNumericAddress) and its establish() gives nothing. This shadow records the addresses, routes and DNS
 * servers the app sets ("address 10.8.0.2/32", "route 0.0.0.0/0", "dns 10.0.0.1") and establishes a tun that carries
 * no packets (/dev/null).
 */
package shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
	/** What the last established tun was set up with. */
	public static final List<String> tun = new CopyOnWriteArrayList<>();
	private final List<String> calls = new CopyOnWriteArrayList<>();

	@RealObject
	private VpnService.Builder builder;

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		calls.add("address " + address + "/" + prefixLength);
		return builder;
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		calls.add("route " + address + "/" + prefixLength);
		return builder;
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		calls.add("dns " + address);
		return builder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		tun.clear();
		tun.addAll(calls);
		// Gives /dev/null, unlike Android, which gives the new tun interface's descriptor.
		return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
	}

	@Resetter
	public static void reset() {
		tun.clear();
	}
}
