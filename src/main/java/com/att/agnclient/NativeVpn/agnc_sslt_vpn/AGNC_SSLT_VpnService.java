/*
 * Runs a device VPN tunnel whose protocol work is done by native methods, while Java sets up the
 * TCP socket, the TUN interface and the worker threads. connect opens and protects a socket to
 * port 443 and hands its descriptor to the native handshake. It then builds the interface from the
 * assigned addresses, DNS servers, ACL routes and search domains, and starts reader, writer and
 * heartbeat threads that all run this object's run method. When a native loop returns a nonzero
 * code, the worker posts it to mHandler, and handleMessage stops the connection and asks the
 * controller to reconnect. Every stop path goes through stopVPNConnection, which tears down in
 * this order: native phase 1, thread joins, interface close, native phase 2, then socket close.
 */
package com.att.agnclient.NativeVpn.agnc_sslt_vpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.att.agnclient.NativeVpn.NativeVpnService;
import com.att.agnclient.controller.Controller;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.utility.Utils;
import com.att.agnclient.vpnAuthorization.SmxAccessListEntry;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Acts as its own Handler callback and as the Runnable for all three worker threads, which run
 * tells apart by thread name.
 */
public class AGNC_SSLT_VpnService extends VpnService implements Handler.Callback, Runnable {

    protected static String TAG = "AGNC_SSLT_VPNSERVICE";
    private static EventLog eLog = EventLog.getInstance();

    /**
     * Set by the constructor so other classes reach the service through getInstance; it stays null
     * until the first instance is built and then points at the latest one.
     */
    private static AGNC_SSLT_VpnService mInstance = null;

    /**
     * Created in the constructor without an explicit Looper, so its messages are handled on the
     * thread that built the service, not on the worker threads that post them.
     */
    private Handler mHandler;
    private IBinder mBinder = null;

    private Thread mHeartbeatThread;
    private Thread mReaderThread;
    private Thread mWriterThread;

    /**
     * connect treats a return of 0 as success and otherwise returns this value to its own caller
     * unchanged; the shared EventLog instance is passed as the last argument.
     */
    private native int DoHandshake(int socketfd, String VPNUserName, String VPNPassword, String hostname, byte[] domainName, int singleSignon, Object log);
    /**
     * Blocks on the heartbeat thread for the life of the session; a nonzero return is posted to
     * mHandler as a disconnect.
     */
    private native int DoHeartbeats();
    private native String GetVPNClientIPAddress();
    private native String GetVPNClientIPv6Address();
    private native int GetIPv6AddressPrefixLength();
    private native int cleanupVpn();
    private native int GetSocketFD();
    private native int GetIsConnected();
    /**
     * Phase 1 runs before the worker threads are joined and phase 2 after the TUN interface is
     * closed; its argument is 1 in suspend mode, else 0.
     */
    private native int ShutdownVpnConnectionPhase1(int i);
    private native int ShutdownVpnConnectionPhase2();
    private native int TestFunctionFoo(int j);
    /**
     * Both packet loops take the TUN descriptor and block until the tunnel stops; a nonzero return
     * is posted to mHandler.
     */
    private native int ProcessOutboundPackets(int j);
    private native int ProcessInboundPackets(int j);
    private native int SetFDToNonBlockingMode(int j);

    /**
     * TUN interface from establish(); replaced on each successful connect, and closed and set to
     * null by stopVPNConnection.
     */
    private ParcelFileDescriptor mInterface;
    /**
     * Wraps the connected socket; its raw descriptor is stored in mSockFD and handed to
     * DoHandshake, and stopVPNConnection closes it after phase 2.
     */
    private ParcelFileDescriptor mSockPFD;
    private String mPrivateIPAddr;
    private String mPrivateIPv6Addr;
    private Socket mSocket;
    /**
     * Raw descriptor of mInterface, read by both packet loops; set before the threads start and
     * reset to 0 by stopVPNConnection.
     */
    private int mTunnelFD = 0;
    private int mSockFD = 0;

    /**
     * MTU given to the Builder for the TUN interface.
     */
    private static final int SSLT_VPN_MTU_VALUE = 1370;

    /**
     * True only between a successful establish() and the next stopVPNConnection; a failed
     * handshake also sets it false. Always read and written under mConnectedLock.
     */
    private boolean mConnected = false;
    private Object mConnectedLock = new Object();

    /**
     * Set by open and cleared at the end of close; independent of mConnected, so the service can
     * be open but not connected.
     */
    private boolean mIsOpen = false;
    private Object mOpenLock = new Object();

    private static NativeVpnService nativeVpnSvc = null;


    /**
     * Selects both the android.util.Log method and the one-letter prefix that LogToBoth writes to
     * the event log.
     */
    private enum LogLevel
    {
        DEBUG,
        INFO,
        WARN,
        ERROR
    };

    public AGNC_SSLT_VpnService()
    {
        Log.d(TAG, "Constructor");
        mHandler = new Handler(this);
        mInstance = this;
        mBinder = new MyLocalBinder<>(this);
    }

    /**
     * Writes to logcat and to the shared EventLog, prefixing the event log line with D, I, W or E;
     * for example, WARN with message "x" is written as "W: x".
     */
    private void LogToBoth(LogLevel eType, String tag, String message)
    {
        // Remains "X" only if no case below matches.
        String id = "X";

        switch (eType)
        {
        case DEBUG:
            Log.d(tag, message);
            id = "D";
            break;
        case INFO:
            Log.i(TAG, message);
            id = "I";
            break;
        case WARN:
            Log.w(tag, message);
            id = "W";
            break;
        case ERROR:
            Log.e(tag, message);
            id = "E";
            break;
        }

        eLog.writeLn(tag, (id + ": " + message));
    }



    /**
     * Returned by onBind; holds the service through a WeakReference, so getService returns null
     * once the service has been garbage collected.
     */
    public class MyLocalBinder<T> extends Binder {

        private WeakReference<T> mService;

        public MyLocalBinder(T t){
            mService = new WeakReference<T>(t);
        }

        /**
         * A transaction with code 0xFFFFFF runs the outer service's onRevoke, a stop with
         * notification, suspend and reconnect; any other code goes to the standard Binder
         * handling.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 0xFFFFFF) {
                onRevoke();
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }

        }

        public AGNC_SSLT_VpnService getService(){
            return (AGNC_SSLT_VpnService) mService.get();
        }
    }

    public static AGNC_SSLT_VpnService getInstance()
    {
        return mInstance;
    }

    /**
     * Only sets the open flag under mOpenLock; it does not connect and always returns true.
     */
    public boolean open()
    {
        synchronized (mOpenLock)
        {
            Log.d(TAG, "open: Opening");
            mIsOpen = true;
        }

        return true;
    }

    public boolean isOpen()
    {
        synchronized (mOpenLock)
        {
            return mIsOpen;
        }
    }

    /**
     * Stops without notifying the adapter, runs native cleanupVpn, and only then clears the open
     * flag, so isOpen stays true during the whole teardown.
     */
    public void close()
    {
        LogToBoth(LogLevel.DEBUG, TAG, "close: In AGNC_SSLT_VpnService.close");

        // need to stop VPN connection
        stopVPNConnection(false, false, false, 0);

        cleanupVpn();

        synchronized (mOpenLock)
        {
            mIsOpen = false;
        }
    }

    /**
     * Destruction stops the tunnel quietly: no adapter notification, no suspend mode and error
     * code 0.
     */
    @Override
    public void onDestroy()
    {
        stopVPNConnection(false, false, false, 0);
    }

    /**
     * The platform calls this when the VPN permission is taken away. The stop uses suspend mode
     * and tells the adapter to reconnect, with error code 0.
     */
    @Override
    public void onRevoke()
    {
        LogToBoth(LogLevel.INFO, TAG, "onRevoke: * * * * * * onRevoke was called; VPN connection closed.");

        stopVPNConnection(true, true, true, 0);
    }

    /**
     * The superclass result is not used; every bind returns mBinder, through which callers reach
     * the service and the revoke transaction.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        super.onBind(intent);
        return mBinder;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and such a restart
     * delivers a null intent, which is what the log line checks.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        LogToBoth(LogLevel.DEBUG, TAG, "onStartCommand: The AGNC_SSLT_VpnService is " + ((intent == null) ? "restarting" : "starting"));
        return START_STICKY;
    }

    @Override
    public void onRebind(Intent intent)
    {
        super.onRebind(intent);
    }

    /**
     * Dispatches on the current thread's name, so the names given in connect must match these
     * strings exactly; a thread with any other name returns at once.
     */
    @Override
    public void run()
    {
        if(Thread.currentThread().getName().equals("ReaderThread"))
        {
            recvPackets();
        }
        else if(Thread.currentThread().getName().equals("WriterThread"))
        {
            sendPackets();
        }
        else if(Thread.currentThread().getName().equals("HeartbeatThread"))
        {
            // A zero return only logs the exit, so no stop is triggered from this thread in that
            // case.
            int rval = DoHeartbeats();
            if(rval != 0)
            {
                LogToBoth(LogLevel.INFO, TAG, "run: DoHeartbeats returned: " + Integer.toString(rval));
                mHandler.sendEmptyMessage(rval);
            }
            LogToBoth(LogLevel.DEBUG, TAG, "run: Heartbeat thread is exiting...");
        }
    }

    /**
     * Returns 0 on success. Otherwise it returns 7 for a missing server address and 6 for a
     * missing account or user id. A socket that is not connected gives 1, and a null establish()
     * gives 3. A nonzero handshake code is returned as is. An unknown host or illegal argument
     * gives 4, other IO failures give 5, and anything else gives -1. It is synchronized with
     * disconnect and stopVPNConnection, so a stop cannot interleave with setup.
     */
    public synchronized int connect(String serverAddress, boolean allowAutoAuthentication, String acct, String userId, boolean authViaExternalPackage,
                                    SmxAccessListEntry[] aclEntries, byte[] authResponsePacket, String dnsServer1, String dnsServer2, String dnsServer3,
            String dnsServer4, String searchDomain1, String searchDomain2, String searchDomain3, String searchDomain4, String searchDomain5, String searchDomain6)
    {
        // Fixed port; it and the address string form the InetSocketAddress, which does not resolve
        // failures itself but leaves them to connect.
        int tcpPort = 443;
        int rc = 0;

        Log.d(TAG, "connect: Entering connect");

        if ((serverAddress == null) || serverAddress.isEmpty())
        {
            LogToBoth(LogLevel.ERROR, TAG, "connect - Error: server address is null or empty");
            return 7;
        }
        if ((acct == null) || acct.isEmpty() || (userId == null) || userId.isEmpty())
        {
            LogToBoth(LogLevel.ERROR, TAG, "connect - Error: account or userId is null or empty");
            return 6;
        }

        LogToBoth(LogLevel.INFO, TAG, "---> Connecting to VPN Server: " + serverAddress + " ...");

        try
        {
            // create the TCP socket
            mSocket = new Socket();

            // Convert String address and integer port number to InetSocketAddress format
            InetSocketAddress socketAddress = new InetSocketAddress(serverAddress, tcpPort);
            try
            {
                // then connect to the server...
                mSocket.connect(socketAddress, 15000);
            }
            catch (Exception e)
            {
                LogToBoth(LogLevel.ERROR, TAG, "connect: socket.connect exception: " + e.getClass().toString() + ", msg: " + e.getMessage() + "; msg2: " + e.getLocalizedMessage());
                LogToBoth(LogLevel.ERROR, TAG, "connect: stack trace:");

                StackTraceElement[] elements = e.getStackTrace();
                if (elements != null)
                {
                    for (StackTraceElement element : elements)
                    {
                        if (element != null)
                        {
                            LogToBoth(LogLevel.ERROR, TAG, "connect: " + element.getClassName() + "." + element.getMethodName() + " [" + element.getLineNumber() + "]");
                        }
                    }
                }

                // Rethrowing lets the outer catches choose the return code: an unresolvable name
                // surfaces as UnknownHostException and gives 4. The 15000 ms timeout raises
                // SocketTimeoutException, an IOException, and gives 5.
                throw e;
            }

            // protect() keeps this socket's own traffic outside the VPN routes about to be
            // installed, so the tunnel's carrier packets do not loop back into the TUN interface.
            // A false result throws IllegalStateException, which the generic catch turns into -1.
            if(!this.protect(mSocket))
            {
                throw new IllegalStateException("connect: Error: Cannot protect the tunnel");
            }
            else
            {
                LogToBoth(LogLevel.DEBUG, TAG, "connect: Socket is protected from tunnel");

                // Socket is connected
                if (mSocket.isConnected())
                {
                    LogToBoth(LogLevel.INFO, TAG, "connect: TCP socket successfully connected to VPN server.");

                    // get a Parcel File Descriptor for the socket
                    mSockPFD = ParcelFileDescriptor.fromSocket(mSocket);
                    // mSockFD is the raw number used by the native handshake; both mSockPFD and
                    // mSocket are closed later in stopVPNConnection.
                    mSockFD = mSockPFD.getFd();

                    // continue connection setup for client to authenticate and receive private IP address, etc
                    LogToBoth(LogLevel.INFO, TAG, "connect: Calling DoHandshake with Acct: " + acct + ", userId: " + userId + ", DualAccess: " + (authViaExternalPackage ? "yes" : "no"));
                    rc = DoHandshake(mSockFD, acct, userId, "Foo", authResponsePacket, (authViaExternalPackage ? 1 : 0), eLog);
                    LogToBoth(LogLevel.INFO, TAG, "connect: *** ---> SSL-T VPN DoHandshake returned: " + rc);
                    // Only rc 0 goes on to build the tunnel; any other value marks the client
                    // disconnected and is returned without starting threads.
                    if(rc == 0)
                    {
                        // the connection setup with the server was successful - get the private IP addresses
                        mPrivateIPAddr = GetVPNClientIPAddress();
                        mPrivateIPv6Addr = GetVPNClientIPv6Address();

                        // attempt to create a VpnService Builder to establish the tunnel
                        Builder builder = new Builder();

                        builder.setMtu(SSLT_VPN_MTU_VALUE);

                        // These flags tie routing to addressing: a family's default route is only
                        // added when that family received a private address and, with an ACL, when
                        // no route of that family was taken from it.
                        boolean hasVpnServicePrivateIPv4Address = false;
                        boolean hasVpnServicePrivateIPv6Address = false;
                        boolean hasBeenSetToDestinationAllUp = false;
                        boolean hasBeenSetToDestinationIPv6AllUp = false;


                        // Add each type of private address that the VPN Gateway sent, then set tunnel (all routes u/d)
                        if (0 != mPrivateIPAddr.compareTo("none"))
                        {
                            // assign the private IPv4 address to the connection
                            builder.addAddress(mPrivateIPAddr, 32);
                            // An address equal to "none" is skipped; each other address is added
                            // and sets its has...Address flag.
                            hasVpnServicePrivateIPv4Address = true;
                        }

                        if (0 != mPrivateIPv6Addr.compareTo("none"))
                        {
                            // assign the private IPv6 address to the connection
                            int prefixLength = GetIPv6AddressPrefixLength();
                            // A prefix length of -1 from native code is replaced by 0 before
                            // addAddress.
                            if(prefixLength == -1)
                            {
                                prefixLength = 0;
                            }
                            builder.addAddress(mPrivateIPv6Addr, prefixLength);
                            hasVpnServicePrivateIPv6Address = true;
                        }


                        // The four DNS blocks are independent: a null or empty value is skipped,
                        // and an address the Builder rejects is logged and dropped, so one bad
                        // entry never aborts connect and dnsServer3 is used even if dnsServer1 is
                        // empty.
                        if ((dnsServer1 != null) && (dnsServer1.length() > 0))
                        {
                            LogToBoth(LogLevel.DEBUG, TAG, "connect: Using primary DNS server address: " + dnsServer1);
                            try
                            {
                                builder.addDnsServer(dnsServer1);
                            }
                            catch (IllegalArgumentException e)
                            {
                                LogToBoth(LogLevel.WARN, TAG, "connect: Error adding DNS server: " + dnsServer1 + ", " + e.getMessage());
                            }
                        }
                        if ((dnsServer2 != null) && (dnsServer2.length() > 0))
                        {
                            LogToBoth(LogLevel.DEBUG, TAG, "connect: Using secondary DNS server address: " + dnsServer2);
                            try
                            {
                                builder.addDnsServer(dnsServer2);
                            }
                            catch (IllegalArgumentException e)
                            {
                                LogToBoth(LogLevel.WARN, TAG, "connect: Error adding DNS server: " + dnsServer2 + ", " + e.getMessage());
                            }
                        }
                        if ((dnsServer3 != null) && (dnsServer3.length() > 0))
                        {
                            LogToBoth(LogLevel.DEBUG, TAG, "connect: Using DNS server 3 address: " + dnsServer3);
                            try
                            {
                                builder.addDnsServer(dnsServer3);
                            }
                            catch (IllegalArgumentException e)
                            {
                                LogToBoth(LogLevel.WARN, TAG, "connect: Error adding DNS server: " + dnsServer3 + ", " + e.getMessage());
                            }
                        }
                        if ((dnsServer4 != null) && (dnsServer4.length() > 0))
                        {
                            LogToBoth(LogLevel.DEBUG, TAG, "connect: Using DNS server 4 address: " + dnsServer4);
                            try
                            {
                                builder.addDnsServer(dnsServer4);
                            }
                            catch (IllegalArgumentException e)
                            {
                                LogToBoth(LogLevel.WARN, TAG, "connect: Error adding DNS server: " + dnsServer4 + ", " + e.getMessage());
                            }
                        }

                        // if dual-access client and ACL received, then check it and add routes
                        if(authViaExternalPackage == true)
                        {
                            if (hasVpnServicePrivateIPv4Address == true)
                            {
                                boolean isAnyIPv4RouteAdded = false;

                                // process the IPv4 ACL entries
                                if (null != aclEntries)
                                {
                                    for (SmxAccessListEntry aclEntry : aclEntries)
                                    {
                                        // This IPv4 pass skips null and IPv6 entries; the IPv6
                                        // pass below walks the same array and skips the opposite
                                        // kind.
                                        if (aclEntry == null || aclEntry.isIpv6 == true)
                                            continue;

                                        String address = aclEntry.address;
                                        String mask = aclEntry.mask;
                                        // An entry missing its address or mask is ignored and does
                                        // not count as an added route.
                                        if(null != address && null != mask)
                                        {
                                            // check for special "1.0.0.0" address - indicates that all destinations should go through VPN
                                            if(address.compareTo("1.0.0.0") == 0)
                                            {
                                                // default All-Up route should be set
                                                LogToBoth(LogLevel.DEBUG, TAG, "connect: Found IPv4 ACL entry 1.0.0.0 - sending everything down the tunnel");
                                                // The break ends the scan, so routes added from
                                                // earlier entries stay on the builder beside the
                                                // default route, and later entries are never added.
                                                hasBeenSetToDestinationAllUp = true;
                                                break;
                                            }

                                            // tunnel set up only for specified subnet addresses
                                            LogToBoth(LogLevel.DEBUG, TAG, "connect: Adding IPv4 tunnel route: " + address + "/" + mask);
                                            try
                                            {
                                                // The mask string is a prefix length; a non-numeric
                                                // mask throws NumberFormatException, a subclass of
                                                // IllegalArgumentException, and is logged here like
                                                // an address the Builder rejects.
                                                builder.addRoute(address, Integer.parseInt(mask));
                                            }
                                            catch (IllegalArgumentException e)
                                            {
                                                LogToBoth(LogLevel.WARN, TAG, "connect: Error adding IPv4 route: " + address + "/" + mask + " : " + e.getMessage());
                                            }

                                            // Set even when addRoute threw, so an entry whose
                                            // route was rejected still prevents the IPv4 default
                                            // route from being added.
                                            isAnyIPv4RouteAdded = true;
                                        }
                                    }
                                }

                                // no IPv4 routes from the ACL - send everything down the tunnel
                                if (isAnyIPv4RouteAdded == false)
                                {
                                    hasBeenSetToDestinationAllUp = true;
                                }
                            }

                            if (hasVpnServicePrivateIPv6Address == true)
                            {
                                boolean isAnyIPv6RouteAdded = false;

                                // process the IPv6 ACL entries
                                if (null != aclEntries)
                                {
                                    for (SmxAccessListEntry aclEntry : aclEntries)
                                    {
                                        // Unlike the IPv4 pass, no entry here switches to the
                                        // default route; it is used only when no IPv6 entry yields
                                        // a route.
                                        if (aclEntry == null || aclEntry.isIpv6 == false)
                                            continue;

                                        String address = aclEntry.address;
                                        String mask = aclEntry.mask;
                                        if(null != address && null != mask)
                                        {
                                            LogToBoth(LogLevel.DEBUG, TAG, "connect: Adding IPv6 tunnel route: " + address + " [" + mask + "]");
                                            try
                                            {
                                                // Same parsing and rejection handling as the IPv4
                                                // routes.
                                                builder.addRoute(address, Integer.parseInt(mask));
                                            }
                                            catch (IllegalArgumentException e)
                                            {
                                                LogToBoth(LogLevel.WARN, TAG, "connect: Error adding IPv6 route: " + address + "/" + mask + " : " + e.getMessage());
                                            }

                                            // As with IPv4, a rejected route still counts and
                                            // suppresses the IPv6 default route.
                                            isAnyIPv6RouteAdded = true;
                                        }
                                    }
                                }

                                // no IPv6 routes from the ACL - send everything down the tunnel
                                hasBeenSetToDestinationIPv6AllUp = !isAnyIPv6RouteAdded;
                            }
                        }
                        else
                        {
                            // without an ACL, all traffic of each configured address family goes down the tunnel
                            hasBeenSetToDestinationAllUp = hasVpnServicePrivateIPv4Address;
                            hasBeenSetToDestinationIPv6AllUp = hasVpnServicePrivateIPv6Address;
                        }

                        if(hasBeenSetToDestinationAllUp == true)
                        {
                            // send all IPv4 traffic down the tunnel by adding a default route
                            LogToBoth(LogLevel.DEBUG, TAG, "connect: Adding IPv4 tunnel route for EDT");
                            // A zero-length prefix matches every IPv4 destination; the server
                            // socket stays outside because it was protected.
                            builder.addRoute("0.0.0.0", 0);
                        }

                        if(hasBeenSetToDestinationIPv6AllUp == true)
                        {
                            // send all IPv6 traffic down the tunnel also
                            LogToBoth(LogLevel.DEBUG, TAG, "connect: Adding IPv6 tunnel route for EDT");
                            builder.addRoute("0:0:0:0:0:0:0:0", 0);
                        }

                        // Each of the six search domains is optional; a null or empty value is
                        // skipped and the rest are added in order.
                        if ((searchDomain1 != null) && !searchDomain1.isEmpty())
                        {
                            LogToBoth(LogLevel.DEBUG, TAG, "connect: Adding search domain: " + searchDomain1);
                            builder.addSearchDomain(searchDomain1);
                        }
                        if ((searchDomain2 != null) && !searchDomain2.isEmpty())
                        {
                            LogToBoth(LogLevel.DEBUG, TAG, "connect: Adding search domain: " + searchDomain2);
                            builder.addSearchDomain(searchDomain2);
                        }
                        if ((searchDomain3 != null) && !searchDomain3.isEmpty())
                        {
                            LogToBoth(LogLevel.DEBUG, TAG, "connect: Adding search domain: " + searchDomain3);
                            builder.addSearchDomain(searchDomain3);
                        }
                        if ((searchDomain4 != null) && !searchDomain4.isEmpty())
                        {
                            LogToBoth(LogLevel.DEBUG, TAG, "connect: Adding search domain: " + searchDomain4);
                            builder.addSearchDomain(searchDomain4);
                        }
                        if ((searchDomain5 != null) && !searchDomain5.isEmpty())
                        {
                            LogToBoth(LogLevel.DEBUG, TAG, "connect: Adding search domain: " + searchDomain5);
                            builder.addSearchDomain(searchDomain5);
                        }
                        if ((searchDomain6 != null) && !searchDomain6.isEmpty())
                        {
                            LogToBoth(LogLevel.DEBUG, TAG, "connect: Adding search domain: " + searchDomain6);
                            builder.addSearchDomain(searchDomain6);
                        }

                        // close any previous interface, then open the new one - if the app has been "prepare"d,
                        // establish() returns an FD for the TUN interface
                        try
                        {
                            // Errors while closing are ignored, so an old interface that fails to
                            // close does not stop a new one from being established.
                            if (null != mInterface)
                            {
                                mInterface.close();
                                mInterface = null;
                            }
                        }
                        catch (Exception ignore)
                        {
                        }

                        // setSession sets the session name the system shows for this VPN;
                        // establish() applies all the builder settings in one call.
                        mInterface = builder.setSession("AT&T SSL-T VPN").establish();
                        if (null == mInterface)
                        {
                            LogToBoth(LogLevel.ERROR, TAG, "connect: Error: call to establish() returned null - app not prepared?");
                            // stopVPNConnection is synchronized on the same monitor as connect,
                            // and Java monitors are reentrant, so this call does not block. It
                            // closes the socket and ends the native session the handshake set up.
                            stopVPNConnection(false, false, false, 0);
                            return 3;
                        }

                        LogToBoth(LogLevel.INFO, TAG, "connect: Successfully established VPN tunnel.");

                        // all data structures and TUN interface created successfully, mark the client as "connected"
                        synchronized (mConnectedLock)
                        {
                            // Set before the threads start, so isConnected already reads true
                            // while the packet loops begin.
                            mConnected = true;
                        }

                        // Must be assigned before the threads start, because sendPackets and
                        // recvPackets read it once on entry.
                        mTunnelFD = mInterface.getFd();

                        // These names are what run uses to pick each thread's loop; all three
                        // threads share this object.
                        mReaderThread = new Thread(this, "ReaderThread");
                        mWriterThread = new Thread(this, "WriterThread");
                        mHeartbeatThread = new Thread(this, "HeartbeatThread");
                        mWriterThread.start();
                        mReaderThread.start();
                        mHeartbeatThread.start();
                    }
                    // handshake did not return success
                    else
                    {
                        // The socket and native state from the failed handshake remain until a
                        // later stop; only the flag is cleared here.
                        synchronized (mConnectedLock)
                        {
                            mConnected = false;
                        }

                        return rc;
                    }
                }
                else
                {
                    LogToBoth(LogLevel.ERROR, TAG, "connect: Error: Failed to connect TCP socket to VPN server");

                    // socket connect timed out or was unable to connect - clean it up
                    try
                    {
                        // Close errors are ignored; the return code 1 reports the failure.
                        mSocket.close();
                    }
                    catch (Exception e)
                    {
                    }

                    return 1;
                }
            }
        }
        catch (UnknownHostException e)
        {
            LogToBoth(LogLevel.ERROR, TAG, "connect: Error: Caught UnknownHostException : " + e.getMessage());
            return 4;
        }
        catch (IllegalArgumentException e)
        {
            LogToBoth(LogLevel.ERROR, TAG, "connect: Error: Caught IllegalArgumentException : " + e.getMessage());
            return 4;
        }
        catch (IOException e)
        {
            LogToBoth(LogLevel.ERROR, TAG, "connect: Error: Caught IOException : " + e.getMessage());
            return 5;
        }
        catch (Exception e)
        {
            LogToBoth(LogLevel.ERROR, TAG, "connect: Error: Caught an Exception of type: " + e.getClass().getName() + ", message: " + e.getMessage());
            return -1;
        }

        // Reached only after the handshake returned 0 and the threads started, so rc is 0 here.
        return rc;
    }

    /**
     * Stops in suspend mode without notifying the adapter; shouldReconnect is only read when
     * notifying, so it has no effect here. Always returns 0, even if the stop caught an exception.
     */
    public synchronized int disconnect()
    {
        Log.d(TAG, "disconnect: Entering disconnect");

        // initiate the disconnection of the VPN connection
        stopVPNConnection(false, true, true, 0);

        return 0;
    }

    public boolean isConnected()
    {
        synchronized (mConnectedLock)
        {
            return mConnected;
        }
    }

    /**
     * shouldNotifyVpnAdapter decides whether the adapter is told; shouldReconnect and errorCode
     * are only passed on in that case, and suspendMode only changes the phase 1 argument. Thread
     * and interface fields are set to null after use, so a repeated call skips them.
     */
    private synchronized void stopVPNConnection(boolean shouldNotifyVpnAdapter, boolean suspendMode, boolean shouldReconnect, int errorCode)
    {
        LogToBoth(LogLevel.INFO, TAG, "stopVPNConnection: >>> Enter stopVPNConnection");

        try
        {
            // A cancelled connect task (AsyncTask.cancel(true)) arrives here interrupted; the flag is cleared so
            // the joins below wait instead of throwing and skipping the rest of the stop.
            Thread.interrupted();
            // stopping the VPN connection is a 2-phase operation
            ShutdownVpnConnectionPhase1((suspendMode == true ? 1 : 0));

            // allow the reader, writer and heartbeat threads up to 2 more seconds each to shut down
            if(null != mReaderThread)
            {
                // Each join waits at most 2000 ms, so three stuck threads hold the monitor for up
                // to 6 seconds. The field is set to null even if the thread is still alive after
                // the timeout.
                mReaderThread.join(2000);
                mReaderThread = null;
            }
            if(null != mWriterThread)
            {
                mWriterThread.join(2000);
                mWriterThread = null;
            }
            if(null != mHeartbeatThread)
            {
                mHeartbeatThread.join(2000);
                mHeartbeatThread = null;
            }

            // close the old TUN interface file descriptor
            if (null != mInterface)
            {
                // An IOException from this close jumps to the catch below and skips phase 2, the
                // socket close and the flag reset.
                mInterface.close();
                mInterface = null;
            }

            // complete the shutdown of the VPN connection
            ShutdownVpnConnectionPhase2();

            if (null != mSockPFD)
            {
                mSockPFD.close();
            }

            // clean up the socket
            try
            {
                if (null != mSocket)
                {
                    mSocket.close();
                }
            }
            catch (Exception e)
            {
            }

            // mark the client as disconnected
            synchronized (mConnectedLock)
            {
                mConnected = false;
            }

            // Zero marks the descriptors as unset for the next connect.
            mTunnelFD = 0;
            mSockFD = 0;

        }
        catch (IOException e)
        {
            LogToBoth(LogLevel.INFO, TAG, "stopVPNConnection: Closing FD/tunnel - caught exception: " + e.getMessage());
        }
        catch (InterruptedException e)
        {
            LogToBoth(LogLevel.INFO, TAG, "stopVPNConnection: stopVPNConnection - caught InterruptedException");

        }
        catch (Exception e)
        {
            LogToBoth(LogLevel.INFO, TAG, "stopVPNConnection: stopVPNConnection - caught: " + e.getClass().getName() + ", msg: " + e.getMessage());
        }

        // Outside the try, so the adapter is still told when teardown threw part way.
        if(shouldNotifyVpnAdapter == true)
        {
            // inform the adapter of the disconnect so it can notify the platform
            AGNC_SSLT_VpnAdapter vpnAdapter = AGNC_SSLT_VpnAdapter.getInstance();
            if (null != vpnAdapter)
            {
                vpnAdapter.notifyDisconnected(shouldReconnect, errorCode);
            }
        }

        LogToBoth(LogLevel.INFO, TAG, "stopVPNConnection: >>> End of stopVPNConnection.");
    }


    // this thread is started by the 'connect' method, and runs until an error occurs on the
    // data path (e.g. no connection), at which point it kicks off a disconnection from the VPN session
    private void sendPackets()
    {
        LogToBoth(LogLevel.INFO, TAG, "sendPackets: Enter sendPackets (ProcessOutboundPackets)");

        // ProcessOutboundPackets call blocks - won't return unless the tunnel dies
        int rval = ProcessOutboundPackets(mTunnelFD);
        if(rval != 0)
        {
            LogToBoth(LogLevel.INFO, TAG, "sendPackets: ProcessOutboundPackets returned: " + Integer.toString(rval));
            // Posting instead of calling stopVPNConnection keeps the stop off this worker thread,
            // which stopVPNConnection would otherwise join from inside itself; msg.what carries
            // rval as the error code.
            mHandler.sendEmptyMessage(rval);
        }

        LogToBoth(LogLevel.DEBUG, TAG, "sendPackets: sendPackets thread is exiting...");
    }

    private void recvPackets()
    {
        // Logs the current Wi-Fi and cellular signal strength once, at the start of each session's
        // inbound loop.
        Utils.printWifiSignalStrenth("");
        Utils.printCellSignalStrength();

        LogToBoth(LogLevel.INFO, TAG, "recvPackets: Enter recvPackets (ProcessInboundPackets)");

        // ProcessInboundPackets call blocks - won't return unless the tunnel dies
        int rval = ProcessInboundPackets(mTunnelFD);
        if(rval != 0)
        {
            // Any nonzero code from the inbound loop triggers the same stop path as the writer and
            // heartbeat threads.
            LogToBoth(LogLevel.INFO, TAG, "recvPackets: ProcessInboundPackets returned: " + Integer.toString(rval));
            mHandler.sendEmptyMessage(rval);
        }

        LogToBoth(LogLevel.DEBUG, TAG, "recvPackets: recvPackets thread is exiting...");
    }

    /**
     * Runs on mHandler's looper thread for each posted code. It stops with adapter notification,
     * no suspend and no reconnect flag, passing msg.what as errorCode, then asks the Controller to
     * reconnect. If several workers post, each message repeats both steps, and the later stops
     * find threads and interface already cleared.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        LogToBoth(LogLevel.DEBUG, TAG, "handleMessage: * * * * * * Handling disconnect message in handleMessage. msg: " + msg.toString());

        stopVPNConnection(true, false, false, msg.what);

        Log.d(TAG, "handleMessage: Calling Controller.autoReconnect with isForAutoSwitchWifi=FALSE");
        Controller.getInstance().autoReconnect(false);

        // Returning true tells the Handler the message was consumed.
        return true;
    }


}
