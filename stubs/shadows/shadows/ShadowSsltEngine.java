/*
 * Stand-in for the SSL VPN engine in libAGNC_SSL_VPN (can't be had): a Robolectric shadow giving AGNC_SSLT_VpnService's
 * 14 native methods. It runs TLS over the socket the service opened and protected, logs in with account, user id and
 * session token, and runs the gateway-to-tun loop, the tun-to-gateway loop and the heartbeats until the two-phase
 * shutdown, speaking the frame format of the gateway stand-in (stubs/servers/standin/GatewayServer.java). The loops
 * return 0 on a requested shutdown, the drop frame's code when the gateway drops the session, 1 when the gateway
 * closes, and 310 when heartbeats go unanswered. The tun stand-in carries no packets, so the tun-to-gateway loop only
 * waits for the shutdown.
 */
package shadows;

import static standin.GatewayServer.DROP;
import static standin.GatewayServer.LOGIN;
import static standin.GatewayServer.LOGOFF;
import static standin.GatewayServer.PING;
import static standin.GatewayServer.RESULT;

import com.att.agnclient.NativeVpn.agnc_sslt_vpn.AGNC_SSLT_VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import standin.GatewayServer;

@Implements(value = AGNC_SSLT_VpnService.class, isInAndroidSdk = false)
public class ShadowSsltEngine extends ShadowVpnService {
	static final long HEARTBEAT_MS = 1000;

	@RealObject
	private AGNC_SSLT_VpnService service;
	private SSLSocket ssl;
	private DataInputStream in;
	private DataOutputStream out;
	private String ipv4 = "none";
	private String ipv6 = "none";
	private int prefix = -1;
	private volatile boolean stopping;
	private volatile boolean ended;
	private volatile long lastPong;

	@Implementation
	protected int DoHandshake(int socketfd, String account, String userId, String hostname, byte[] token, int dualAccess, Object log) {
		try {
			Socket s = ReflectionHelpers.getField(service, "mSocket");
			ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, s.getInetAddress().getHostAddress(), s.getPort(), true);
			ssl.setSoTimeout(15000);
			ssl.startHandshake();
			in = new DataInputStream(ssl.getInputStream());
			out = new DataOutputStream(ssl.getOutputStream());
			stopping = ended = false;
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream login = new DataOutputStream(b);
			login.writeUTF(account);
			login.writeUTF(userId);
			login.writeShort(token.length);
			login.write(token);
			login.writeByte(dualAccess);
			GatewayServer.write(out, LOGIN, b.toByteArray());
			DataInputStream r = GatewayServer.payload(in, RESULT);
			int code = r.readUnsignedShort();
			ipv4 = r.readUTF();
			ipv6 = r.readUTF();
			prefix = r.readByte();
			ssl.setSoTimeout(0);
			lastPong = System.currentTimeMillis();
			return code;
		} catch (IOException e) {
			return -2;
		}
	}

	@Implementation
	protected String GetVPNClientIPAddress() {
		return ipv4;
	}

	@Implementation
	protected String GetVPNClientIPv6Address() {
		return ipv6;
	}

	@Implementation
	protected int GetIPv6AddressPrefixLength() {
		return prefix;
	}

	/** Gateway to tun: data frames (the tun stand-in takes none), heartbeat answers, and the gateway's drop. */
	@Implementation
	protected int ProcessInboundPackets(int tunFd) {
		try {
			while (true) {
				int type = in.readUnsignedByte();
				byte[] p = new byte[in.readUnsignedShort()];
				in.readFully(p);
				if (type == GatewayServer.PONG) lastPong = System.currentTimeMillis();
				if (type == DROP) return end(((p[0] & 0xff) << 8) | (p[1] & 0xff));
			}
		} catch (IOException e) {
			return end(1);
		}
	}

	@Implementation
	protected int ProcessOutboundPackets(int tunFd) {
		return await(false);
	}

	@Implementation
	protected int DoHeartbeats() {
		return await(true);
	}

	private synchronized int await(boolean heartbeat) {
		try {
			while (!stopping && !ended) {
				if (heartbeat) {
					if (System.currentTimeMillis() - lastPong > 3 * HEARTBEAT_MS) return end(310);
					GatewayServer.write(out, PING, new byte[0]);
				}
				wait(HEARTBEAT_MS);
			}
		} catch (IOException e) {
			return end(1);
		} catch (InterruptedException e) {
			// shutting down
		}
		return 0;
	}

	/** The first loop to see the session end reports the code; after a requested shutdown every loop returns 0. */
	private synchronized int end(int code) {
		boolean report = !stopping && !ended;
		ended = true;
		notifyAll();
		return report ? code : 0;
	}

	@Implementation
	protected int ShutdownVpnConnectionPhase1(int suspend) {
		stopping = true;
		try {
			if (out != null && !ended) GatewayServer.write(out, LOGOFF, new byte[] { (byte) suspend });
		} catch (IOException e) {
			// already gone
		}
		synchronized (this) {
			notifyAll();
		}
		return 0;
	}

	@Implementation
	protected int ShutdownVpnConnectionPhase2() {
		try {
			if (ssl != null) ssl.close();
		} catch (IOException e) {
			// already closed
		}
		return 0;
	}

	@Implementation
	protected int cleanupVpn() {
		ssl = null;
		in = null;
		out = null;
		ipv4 = ipv6 = "none";
		prefix = -1;
		return 0;
	}

	@Implementation
	protected int GetSocketFD() {
		return ReflectionHelpers.getField(service, "mSockFD");
	}

	@Implementation
	protected int GetIsConnected() {
		return ssl != null && !ended && !stopping ? 1 : 0;
	}

	@Implementation
	protected int TestFunctionFoo(int j) {
		return j;
	}

	@Implementation
	protected int SetFDToNonBlockingMode(int fd) {
		return 0;
	}
}
