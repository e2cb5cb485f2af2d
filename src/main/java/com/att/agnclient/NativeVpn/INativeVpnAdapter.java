/*
 * Declares the contract that each native VPN adapter fulfils, plus the enums that describe
 * adapters and their state. The low-level group opens, queries, restarts and closes the native
 * adapter and reports its last error. The high-level group turns a VpnConfiguration into an
 * untyped native connection object, which is the same type acceptConfiguration takes, and then
 * connects or disconnects. Operations report through NativeVpnService.ResultCode, and getLastError
 * and getLastErrorMessage give details afterwards.
 */
package com.att.agnclient.NativeVpn;

import com.att.agnclient.logging.EventLog;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit;
import com.att.agnclient.vpnConfiguration.VpnConfiguration;

public interface INativeVpnAdapter {
    /**
     * As an interface field this is implicitly public static final, so every implementing adapter
     * shares one EventLog instance.
     */
    EventLog eLog = EventLog.getInstance();
    public enum VpnProtocol {IPSEC,SSLT,NONE};
    /**
     * Pairs each provider with a readable name and the protocol it speaks; UNKNOWN and NONE both
     * map to VpnProtocol.NONE.
     */
    public enum VpnProvider {
        // VPN providers
        AUTHENTEC_1_0 ("AuthenTec version: 1.0",VpnProtocol.IPSEC),
        AUTHENTEC_2_0 ("AuthenTec version: 2.0",VpnProtocol.IPSEC),
        AUTHENTEC_2_5 ("AuthenTec version: 2.5",VpnProtocol.IPSEC),
        AUTHENTEC_2_6 ("AuthenTec version: 2.6",VpnProtocol.IPSEC),
        SSLT_VPN      ("AT&T SSL-T",VpnProtocol.SSLT),
        MOCANA_2_3    ("Mocana KeyVPN version: 2.3",VpnProtocol.IPSEC),
        UNKNOWN       ("Adapter is not known", VpnProtocol.NONE),
        NONE          ("Vpn is not supported", VpnProtocol.NONE);

        /**
         * Field initializers run before the constructor body, so these defaults are always
         * replaced by the constructor arguments.
         */
        private VpnProtocol mVpnProtocol = VpnProtocol.IPSEC;
        private String mName = "";

        VpnProvider(String name, VpnProtocol protocol)
        {
            mName = name;
            mVpnProtocol = protocol;
        }

        public VpnProtocol getVpnProtocol() { return mVpnProtocol; }
        public String getName() { return mName; }
    };

    public static enum NativeVpnState {
        NOT_READY,
        PREPARING,
        READY,
        CREATING_CONNECTION,
        DESTROYING_CONNECTION
    }

    public static final String NATIVE_VPN_CONNECTION_NAME = "VPN Connection";

    //************************************************************************************
    // LOW LEVEL NATIVE DEVICE API
    //************************************************************************************
    String getLastErrorMessage();
    NativeVpnService.ResultCode getLastError();
    //---------------------------------------------------------------------
    boolean openAdapter();
    boolean isAdapterOpen();
    boolean queryVpnAdapter();
    void closeAdapter();
    NativeVpnService.ResultCode restartVpn();
    VpnProvider getProvider();

    //************************************************************************************
    // NEW NATIVE INTERFACE WITH HIGH LEVEL API
    //************************************************************************************
    SmxProtocolUnit.SmxServiceType getServiceType();
    NativeVpnService.ResultCode getVpnStatus();
    String getVpnGateway();

    /**
     * Declared to throw any Exception, so callers must handle failures while building the native
     * connection.
     */
    Object configuration2NativeConnection(String connectionName, VpnConfiguration config) throws Exception;
    NativeVpnService.ResultCode acceptConfiguration(Object connection);

    NativeVpnService.ResultCode connectVpn();
    NativeVpnService.ResultCode disconnectVpn();
}
