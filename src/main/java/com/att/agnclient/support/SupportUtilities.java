/*
 * Converts the kernel's hexadecimal address fields into readable IPv4 and IPv6 addresses and uses
 * them to write the routing tables into a caller's StringBuilder. Each table method runs cat on
 * the matching /proc file and splits every line on whitespace. It converts the address columns
 * with the helpers, appends one formatted row per route and returns the gateway of the default
 * route on the named interface. IPv4 fields are byte-reversed, so they are decoded from hex and
 * then reversed. IPv6 fields are 32 hex digits regrouped into colon form. Read errors are
 * swallowed, which leaves the fallback result.
 */
package com.att.agnclient.support;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class SupportUtilities {

	/**
	 * Each pair of hex digits becomes one byte, so the length must be even: an odd length throws
	 * StringIndexOutOfBoundsException on the last pair, and a non-hex digit throws
	 * NumberFormatException. Values above 7F wrap negative, so "C0A8" gives {-64, -88}.
	 */
	public static byte[] convertHexStringToByteArray(String instring) {
		// Convert HEX formatted string to array of bytes
		byte[] outbytes;
		outbytes = new byte[instring.length() / 2];

		int length = instring.length(); // in chars of hex string
		for (int i = 0; i < length; i += 2) {
			String piece = ""; // String of HEX pair of chars
			piece += instring.charAt(i); // high byte
			piece += instring.charAt(i + 1); // low byte
			int hex = Integer.parseInt(piece, 16);
			byte b = (byte) hex;
			outbytes[i / 2] = b;
		}

		return outbytes;
	}

	/**
	 * Swaps bytes from both ends toward the middle; with an odd length the middle byte stays where
	 * it is.
	 */
	private static void reverseByteArray(byte[] bytes) {
		int len = bytes.length;

		for (int i = 0; i < len / 2; i++) {
			byte b = bytes[i];
			bytes[i] = bytes[len - i - 1];
			bytes[len - i - 1] = b;
		}
	}

	public static String convertReversedHexToIPAddrString(String hexaddr) {
		String addrstr = "error";
		byte[] bytearray;
		// Note assumes IPv4...
		if (hexaddr.length() == 8) {
			
			bytearray = SupportUtilities.convertHexStringToByteArray(hexaddr);
			reverseByteArray(bytearray); // reverse from little endian

			InetAddress ipaddr;
			try {
				ipaddr = InetAddress.getByAddress(bytearray);
				addrstr = ipaddr.toString();
			} catch (UnknownHostException e) {
				addrstr = "error";
			}
		}

		// InetAddress.toString puts a slash before the literal when there is no host name, so the
		// slash is stripped here. "error" has no slash and passes through unchanged.
		if (addrstr.charAt(0) == '/')
			addrstr = addrstr.substring(1);
		return addrstr;
	}

	public static String PrintRoutingTableAndGetDefaultGW(StringBuilder sb,
			String ifname) {

		String defgw = "error";	
		Process s;
		// -1 marks that no default route has been seen yet, so the first match always wins.
		int lowestmetric = -1;
		
		try {
			s = Runtime.getRuntime().exec("cat /proc/net/route");
			InputStream is = s.getInputStream();
			InputStreamReader ir = new InputStreamReader(is);
			BufferedReader buf = new BufferedReader(ir);

			sb.append("IPv4 Routing Table:\n");
			sb.append("Interface   Destination     Gateway         Flags  Metric  Mask\n");
			String iface = "", dstaddr = "", gwaddr = "", flags = "", metric = "", mask = "";
			String strLine;
			int nlines = 0;
			while ((strLine = buf.readLine()) != null) {
	
				strLine = strLine.trim();
				if (strLine.isEmpty())
					continue;
				
				nlines++;
				// Only the first non-empty line is checked for the header. Columns are taken by
				// position: 1 interface, 2 destination, 3 gateway, 4 flags, 7 metric, 8 mask.
				if (nlines == 1
						&& strLine.toLowerCase().startsWith("iface"))
					continue; // skip over column headers first line
				int nelem = 0;
				for (String elem : strLine.split("\\s+")) {
					nelem++;
					if (nelem == 1) {
						iface = elem;
					}
					if (nelem == 2) {
						dstaddr = SupportUtilities.convertReversedHexToIPAddrString(elem);
					} else if (nelem == 3) {
						gwaddr = SupportUtilities.convertReversedHexToIPAddrString(elem);
					} else if (nelem == 4) {
						flags = elem;
					} else if (nelem == 7) {
						metric = elem;
					} else if (nelem == 8) {
						mask = SupportUtilities.convertReversedHexToIPAddrString(elem);
						break;
					}
				}

				// default route on the requested interface with the lowest metric
				if ((dstaddr.compareTo("0.0.0.0") == 0)
						&& (iface.compareToIgnoreCase(ifname) == 0)) {
					// Among default routes on the interface, the gateway with the smallest metric
					// is kept: metrics 10 and then 0 leave the gateway of the 0 route.
					int metricint = Integer.parseInt(metric);
					if ((lowestmetric == -1)
							|| (metricint < lowestmetric)) {
						lowestmetric = metricint;
						defgw = gwaddr;
					}
				}
				sb.append( String.format(
						"%-10s  %-15s %-15s %5s  %6s  %s\n", iface,
						dstaddr, gwaddr, flags, metric, mask) );
			}
			sb.append("\nEnd of IPv4 Routing Table\n");
		} catch (IOException e) {
		}

		return defgw;
	}

	public static String convertIPv6HexStringToAddress(String hexstr) {
		String ipv6str = "error";

		// Example: "fe800000000000000000000000000001" becomes
		// "fe80:0000:0000:0000:0000:0000:0000:0001" before parsing. Any length other than 32
		// returns "error".
		if (hexstr.length() == 32) {
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < 8; i++) {
				sb.append(hexstr.substring(i * 4, (i * 4) + 4));
				if (i != 7)
					sb.append(":");
			}
			hexstr = sb.toString();
			InetAddress addr;
			try {
				// The input is a numeric literal, so getByName parses it instead of doing a name
				// lookup, and getHostAddress returns its standard text form.
				addr = InetAddress.getByName(hexstr);
				ipv6str = addr.getHostAddress();
						
			} catch (UnknownHostException e) {
			}
		}
		return ipv6str;
	}

	public static String PrintIPv6RoutingTable(StringBuilder sb,
			String interfacename) {

		Process s;
		BufferedReader buf;
		String destNet = "";
		String srcNet = "";
		String nextHop = "";
		String metric = "";
		String devName = "";
		// Stays "None" when no route matches, unlike the IPv4 method, which returns "error".
		String defgw = "None";
		int destPL = 0;
		int srcPL = 0;
			
		try {
			
			s = Runtime.getRuntime().exec("cat /proc/net/ipv6_route");
			InputStream is = s.getInputStream();
			InputStreamReader ir = new InputStreamReader(is);
			buf = new BufferedReader(ir);

			
			sb.append("IPv6 Routing Table:\n");
			sb.append("DestNet                                  DestPL SrcNet                                   SrcPL NextHop                                   Metric    DevName\n");
			
			String strLine;
			while ((strLine = buf.readLine()) != null) {
				
				strLine = strLine.trim();
				if (strLine.isEmpty())
					continue;
				int nelem = 0;
				// Columns by position: 1 destination, 2 its prefix length, 3 source, 4 its prefix
				// length, 5 next hop, 6 metric, 10 device name.
				for (String elem : strLine.split("\\s+")) {
					nelem++;

					if (nelem == 1) {
						destNet = convertIPv6HexStringToAddress(elem);
					}
					else if (nelem == 2) {
						// Prefix lengths are hex, so "40" is 64.
						destPL = Integer.parseInt( elem, 16 );	
					}
					else if (nelem == 3) {
						srcNet = convertIPv6HexStringToAddress(elem);
					}
					else if (nelem == 4) {
						srcPL = Integer.parseInt( elem, 16 );	
					}
					else if (nelem == 5) {
						nextHop = convertIPv6HexStringToAddress(elem);
					}
					else if (nelem == 6) {
						metric = elem;
					}
					else if (nelem == 10) {
						devName = elem;
					}
				}

				// default route (::/0) on the requested interface
				if ((destNet.compareTo("::") == 0) && (destPL == 0)
						&& (devName.compareToIgnoreCase( interfacename) == 0)) {		
					// Unlike the IPv4 method, a later matching route replaces an earlier one
					// whatever its metric.
					defgw = nextHop;								
				}
				
				sb.append(String.format("%-39s  %6d %-39s %6d %-39s   %6s  %7s\n", 
						destNet, destPL, srcNet, srcPL, nextHop, metric, devName));
			}
			sb.append("\nEnd of IPv6 Routing Table\n");
		} catch (IOException e) {
		}
		
		return defgw;
	}
}
