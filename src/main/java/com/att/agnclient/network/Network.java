package com.att.agnclient.network;

import com.att.agnclient.support.SupportUtilities;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Local address and default gateway of the device's physical network interface, for the Focus
 * records. family is "ipv4" or "ipv6"; an empty string means none was found.
 */
public class Network {

    /**
     * First address of the family on an interface that is up and is neither loopback nor a
     * point-to-point (tunnel) link; IPv6 link-local addresses are skipped.
     */
    public static String getLocalIpAddress(String family) {
        InetAddress address = findAddress(family);
        if (address == null) {
            return "";
        }
        // The zone suffix is dropped: "fe80::1%wlan0" → "fe80::1".
        return address.getHostAddress().split("%")[0];
    }

    /**
     * Default route of the interface that holds the local address, read from the kernel routing
     * tables.
     */
    public static String getDefaultGateway(String family) {
        InetAddress address = findAddress(family);
        if (address == null) {
            return "";
        }
        String gateway;
        try {
            // A null interface or a failing routing helper ends in the catch and gives "".
            String ifname = NetworkInterface.getByInetAddress(address).getName();
            gateway = "ipv6".equalsIgnoreCase(family)
                    ? SupportUtilities.PrintIPv6RoutingTable(new StringBuilder(), ifname)
                    : SupportUtilities.PrintRoutingTableAndGetDefaultGW(new StringBuilder(), ifname);
        } catch (Exception e) {
            return "";
        }
        // The routing helpers answer "error" or "None" when there is no default route
        return (gateway.equals("error") || gateway.equals("None")) ? "" : gateway;
    }

    /**
     * Every call scans again, so two calls may see different addresses if the network changes in
     * between.
     */
    private static InetAddress findAddress(String family) {
        boolean ipv6 = "ipv6".equalsIgnoreCase(family);
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Point-to-point links are skipped so a tunnel's address is never reported as the
                // physical one.
                if (!nif.isUp() || nif.isLoopback() || nif.isPointToPoint()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // Any family text other than "ipv6" (any case) means IPv4. The first match in
                    // interface order wins.
                    if (ipv6 ? (address instanceof Inet6Address && !address.isLinkLocalAddress())
                            : (address instanceof Inet4Address)) {
                        return address;
                    }
                }
            }
        } catch (Exception e) {
            // no interface list: no address
        }
        return null;
    }
}
