/*
 * Stand-in for ParcelFileDescriptor.fromSocket, which gives null on the host (the socket's descriptor is hidden): it
 * hands the VPN service a descriptor (/dev/null) for the socket; the engine stand-in works on the socket itself.
 */
package shadows;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

@Implements(ParcelFileDescriptor.class)
public class ShadowSocketPfd extends ShadowParcelFileDescriptor {
	@Implementation
	protected static ParcelFileDescriptor fromSocket(Socket socket) throws IOException {
		// Ignores the socket and opens /dev/null, unlike Android, which duplicates the socket's
		// own descriptor.
		return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
	}
}
