/*
 * Collects device diagnostics from a support form and uploads them to a log server as one zip
 * archive. Tapping upload makes onClickUpload write a system-info log and a network-info log into
 * the app's external Downloads directory, check the required form fields, and start
 * UploadZipFileTask with eight strings in a fixed order. The task adds logcat output and the
 * EventLog contents, rewrites each log with CRLF line endings, zips them, and posts the archive
 * with the form fields as a multipart request. It maps the outcome to an integer code, which
 * onPostExecute turns into a dialog and a toast.
 */
package com.att.agnclient.support;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.att.agnclient.NativeVpn.NativeVpnService;
import com.att.agnclient.databases.DBManager;
import com.att.agnclient.home.NetworkConnectionController;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.preferences.AppSettings;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Form fragment whose host must be a PDToolsActivity, since getNetworkInfo casts getActivity() to
 * that type to read the VPN state.
 */
public class UploadPDArchiveFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Shared EventLog singleton; the LogToBoth helpers below write through it, adding a level
	 * suffix to the "PDTools" tag.
	 */
	private static EventLog eLog = EventLog.getInstance();
	private Button				upload;
	private ProgressBar			pbar;
	private EditText 			first_name, last_name, email, ticket, desc, ref_code;
	/**
	 * Tag for android.util.Log calls, which go to logcat rather than to the EventLog.
	 */
	private static final String TAG = "PDTools";

	/**
	 * A single watcher instance is registered on all six input fields, so an edit to any of them
	 * re-enables the upload button.
	 */
	private MyTxtWatcher mtw = new MyTxtWatcher();
	
	/**
	 * Writes an info-level "PDTools/I" entry; only the EventLog receives it.
	 */
	private void LogToBoth(String msg) {
		eLog.writeLn("PDTools/I", msg);
	}

	/**
	 * Debug-level variant, tagged "PDTools/D".
	 */
	private void LogToBothD(String msg) {
		eLog.writeLn("PDTools/D", msg);
	}

	/**
	 * Error-level variant, tagged "PDTools/E".
	 */
	private void LogToBothE(String msg) {
		eLog.writeLn("PDTools/E", msg);
	}

	/**
	 * Create a new instance of UploadPDArchiveFragment
	 */
	public static UploadPDArchiveFragment newInstance() {
		UploadPDArchiveFragment f = new UploadPDArchiveFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Caches every form view in fields; onViewCreated, onClickUpload, getSystemInfo and the
		// task's callbacks all dereference them, so they must be set before any of those run.
		View view = inflater.inflate(R.layout.pd_upload_fragment, container, false);
		upload = (Button) view.findViewById(R.id.btnUpload);
		first_name = (EditText) view.findViewById(R.id.txtFirstName);
		last_name = (EditText) view.findViewById(R.id.txtLastName);
		email = (EditText) view.findViewById(R.id.txtUserEmail);
		ticket = (EditText) view.findViewById(R.id.txtTicketNumber);
		ref_code = (EditText) view.findViewById(R.id.txtReferenceCode);
		desc = (EditText) view.findViewById(R.id.txtProblemDesc);
		pbar = (ProgressBar) view.findViewById(R.id.pbUploadProgress);
		// Stays hidden until onPreExecute shows it for the length of an upload.
		pbar.setVisibility(View.INVISIBLE);
		
		upload.setOnClickListener(this);

		return view;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		// Puts focus on the first-name field and asks the input method to show the soft keyboard
		// for it.
		if(first_name!=null) {
			first_name.setFocusableInTouchMode(true);
			first_name.requestFocus();
			InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(keyboard!=null) {
				keyboard.showSoftInput(first_name, 0);
			}
		}
		// The watcher only ever enables the button, so before the first edit the button keeps
		// whatever state the layout gives it.
		first_name.addTextChangedListener(mtw);
		last_name.addTextChangedListener(mtw);
		email.addTextChangedListener(mtw);
		ticket.addTextChangedListener(mtw);
		ref_code.addTextChangedListener(mtw);
		desc.addTextChangedListener(mtw);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Called when some Button is clicked.
	 */
	@Override
	public void onClick(View v) {

		// Only the upload button is routed here; clicks from any other view id fall through with
		// no effect.
		switch (v.getId()) {
		case R.id.btnUpload:
			LogToBoth("User clicked UPLOAD button");
			onClickUpload();
			break;
		}
	}
	
	public void onClickUpload() {
		LogToBothD("Enter onClickUpload");

		// Fails fast when there is no connected active network: no log files are written and no
		// task is started.
		if (!isNetworkAvailable()) {
			// Internet not available, we know upload can't work
			LogToBoth("User clicked Upload button, but Internet connection is not available!");
			Toast.makeText(getActivity(), "Unable to contact the log server, please verify Internet connectivity using your web browser.", Toast.LENGTH_LONG).show();
			return;

		}

		// Both info files are rewritten before validation, so they are refreshed even when the
		// form is then rejected. The task later requires the sysinfo file to be readable and
		// returns 2 without it.
		getSystemInfo();
		getNetworkInfo();
		String account = "", userid = "";

		// Unset preferences read as "none"; if no preferences object is returned both stay empty,
		// and the task then writes "unknown" into the zip file name.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance());
		if (sp != null) {
			account = sp.getString("pref_account", "none");
			userid = sp.getString("pref_user", "none");
		}

		String fnStr = first_name.getText().toString().trim();
		String lnStr = last_name.getText().toString().trim();

		String tktStr = ticket.getText().toString().trim();
		String emailStr = email.getText().toString().trim();
		String probDescStr = desc.getText().toString().trim();
		String refCodeStr = ref_code.getText().toString().trim();

		// Only first name, last name and ticket number are required; email, description and
		// reference code may be blank and are sent as empty strings.
		if (fnStr == null || fnStr.trim().isEmpty() || lnStr == null || lnStr.trim().isEmpty() || 
			tktStr == null || tktStr.trim().isEmpty()) {
				
			Toast.makeText(getActivity(), "First name, last name and ticket number are required!", Toast.LENGTH_LONG).show();
			
		} else {
			// The argument order is a contract with doInBackground: params[0] email, [1] account,
			// [2] user id, [3] first name, [4] last name, [5] description, [6] ticket, [7]
			// reference code.
			new UploadZipFileTask().execute(emailStr, account, userid, fnStr, lnStr, probDescStr, tktStr, refCodeStr);
		}
	}

	/**
	 * Returns a copy without element 0, e.g. {0x00,0xC0,0xA8,0x00,0x01} becomes
	 * {0xC0,0xA8,0x00,0x01}. An empty input gives a length of -1 and throws
	 * NegativeArraySizeException.
	 */
	public byte[] RemoveFirstByte(byte[] inBytes) {
		byte[] outbytes;
		outbytes = new byte[inBytes.length - 1];
		// get bytes from original array, leaving out first byte
		for (int i = 1; i < inBytes.length; i++) {
			outbytes[i - 1] = inBytes[i];
		}
		return outbytes;
	}

	public String intToIp(int i) {
		byte[] bytes = BigInteger.valueOf(i).toByteArray();
		// Drops a leading byte when the array is one longer than an IPv4 (4) or IPv6 (16) address.
		if ((bytes.length == 5) || (bytes.length == 17)) {
			bytes = RemoveFirstByte(bytes);
		}
		InetAddress addr = null;
		try {
			addr = InetAddress.getByAddress(bytes);
		} catch (UnknownHostException e) {
		}

		if (addr != null) {
			return addr.toString();
		} else {
			return "error";
		}
	}

	/**
	 * Formats each byte as two uppercase hex digits joined by colons, e.g.
	 * {0x0A,0x1B,0x2C,0x3D,0x4E,0x5F} gives "0A:1B:2C:3D:4E:5F". Callers compare the result
	 * case-insensitively, and a null array gives "(null)".
	 */
	public String convertMACToString(final byte[] mac) {
        if (mac == null) {
            return("(null)");
        }
        final StringBuilder buf = new StringBuilder(18);
        for (byte b : mac) {
            if (buf.length() > 0) {
                buf.append(':');
            }
            buf.append(String.format("%02X", b));
        }
        return buf.toString();
    }

	/**
	 * Lookup from an IPv4 prefix length to a dotted mask, covering 8 through 30 and 32. For 20,
	 * the bits are 8+8+4, so the third octet is 11110000 = 240, giving 255.255.240.0. Any other
	 * value, including 31 and 0, returns text such as "prefixLen=31".
	 */
	public String convertPrefixLengthToSubnetMask(short prefixLen) {
		String subnetMask = "unknown";
		switch (prefixLen) {
		case 8:
			subnetMask = "255.0.0.0";
			break;
		case 9:
			subnetMask = "255.128.0.0";
			break;
		case 10:
			subnetMask = "255.192.0.0";
			break;
		case 11:
			subnetMask = "255.224.0.0";
			break;
		case 12:
			subnetMask = "255.240.0.0";
			break;
		case 13:
			subnetMask = "255.248.0.0";
			break;
		case 14:
			subnetMask = "255.252.0.0";
			break;
		case 15:
			subnetMask = "255.254.0.0";
			break;
		case 16:
			subnetMask = "255.255.0.0";
			break;
		case 17:
			subnetMask = "255.255.128.0";
			break;
		case 18:
			subnetMask = "255.255.192.0";
			break;
		case 19:
			subnetMask = "255.255.224.0";
			break;
		case 20:
			subnetMask = "255.255.240.0";
			break;
		case 21:
			subnetMask = "255.255.248.0";
			break;
		case 22:
			subnetMask = "255.255.252.0";
			break;
		case 23:
			subnetMask = "255.255.254.0";
			break;
		case 24:
			subnetMask = "255.255.255.0";
			break;
		case 25:
			subnetMask = "255.255.255.128";
			break;
		case 26:
			subnetMask = "255.255.255.192";
			break;
		case 27:
			subnetMask = "255.255.255.224";
			break;
		case 28:
			subnetMask = "255.255.255.240";
			break;
		case 29:
			subnetMask = "255.255.255.248";
			break;
		case 30:
			subnetMask = "255.255.255.252";
			break;
		case 32:
			subnetMask = "255.255.255.255";
			break;
		default:
			subnetMask = "prefixLen=" + (int) prefixLen;
			break;
		}
		return subnetMask;

	}

	/**
	 * Picks the interface name carrying the active connection by one of two strategies. It returns
	 * "none" when nothing qualifies or when an IOException occurs.
	 */
	public String getDefaultNetInterface(boolean wifiActive, String wifiMAC) {
		
		String retNetInterface = "none";
				
		try {

			// get active network interface for the Android device
			if ((wifiActive) && (wifiMAC != null) && !wifiMAC.isEmpty()) { // method A

				Log.d(TAG, "getDefaultNetInterface - method A");

				// 1. use MAC of active Wi-Fi device to get ifname
				Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
				
				if(interfaces != null) {
					while (interfaces.hasMoreElements()) {
						NetworkInterface nif = interfaces.nextElement();
						// Skips null, down and loopback interfaces. An interface with no hardware
						// address converts to "(null)" and so fails the MAC match.
						if ((nif != null) && nif.isUp() && !nif.isLoopback()) {
							byte[] macb = nif.getHardwareAddress();
							String macStr = convertMACToString(macb);
							// wifiMAC was lowercased by getNetworkInfo while convertMACToString
							// emits uppercase, so only an ignore-case comparison can match.
							if (macStr.equalsIgnoreCase(wifiMAC)) {
	
								// make sure the network interface has no wildcard or loopback address
								boolean hasActiveAddress = false;
								// Any wildcard or loopback address disqualifies the interface;
								// otherwise a non-null address enumeration marks it active. The
								// first interface that qualifies wins through the break.
								Enumeration<InetAddress> inetAddresses = nif.getInetAddresses();
								if (inetAddresses != null) {
									hasActiveAddress = true;
									while (inetAddresses.hasMoreElements()) {
										InetAddress ia = inetAddresses.nextElement();
										if (ia.isAnyLocalAddress() || ia.isLoopbackAddress()) {
											hasActiveAddress = false;
											break;
										}
									}
	
								}
	
								if (hasActiveAddress) {
									retNetInterface = nif.getName();
									break;
								}
	
							}
						}
					}
				}

			} else {

				// we were not able to get the Wi-Fi device MAC, so use method B

				Log.d(TAG, "getDefaultNetInterface - method B");

				// 1. get routing, MAC, flags info
				Process procNetCfg = null;
				// Method B runs the "netcfg" command and parses its text. If exec fails it throws
				// IOException, which the outer catch turns into "none".
				procNetCfg = Runtime.getRuntime().exec("netcfg");
				BufferedReader reader = new BufferedReader(new InputStreamReader(procNetCfg.getInputStream()));
				String line = "";

				boolean done = false;
				// MAC state carries over to following lines that have no MAC column
				boolean macIsZeros = false;

				while (!done) {
					line = reader.readLine();
					if (line == null) {
						// no more lines to read
						done = true;
						break;
					}
					line = line.trim();
					if (line.isEmpty()) {
						continue;
					}
					String[] parts = line.split("\\s+");
					// netcfg output columns: ifname, UP/DOWN, IP address/prefix length, flags, MAC address

					String curIfName = "";
					boolean isUp = false, hasActiveAddress = false;

					int ilen = parts.length;
					int ctr = 0;
					// ctr always equals i+1, so each column keeps its position. Extra columns are
					// ignored. A line with fewer than three columns leaves hasActiveAddress false
					// and can never be chosen.
					for (int i = 0; i < ilen; i++) {
						String entry = parts[i];
						ctr++;
						switch (ctr) {
						case 1: // ifname
							curIfName = entry;
							break;
						case 2: // UP or DOWN
							isUp = (entry.compareToIgnoreCase("UP") == 0) ? true : false;
							break;
						case 3: // IP address and prefix length
							String ipStr = entry;
							if (ipStr.contains("/")) { // remove prefix length if present
								ipStr = ipStr.substring(0, ipStr.indexOf('/'));
							}
							if (ipStr.contains("%")) { // remove scope id if present
								ipStr = ipStr.substring(0, ipStr.indexOf('%'));
							}
							InetAddress ia;
							try {
								ia = InetAddress.getByName(ipStr);
								hasActiveAddress = !ia.isLoopbackAddress() && !ia.isAnyLocalAddress();
							} catch (UnknownHostException e) {
							}
							break;
						case 4: // flags
							break;
						case 5: // MAC address of the interface
							String macStr = entry;
							macStr = macStr.trim();
							macIsZeros = (macStr.compareTo("00:00:00:00:00:00") == 0) ? true : false;
							break;						
						default:
							break;
						}
					}

					// Interfaces whose names contain "p2p" are always skipped. While Wi-Fi is
					// active, so is any line whose MAC is all zeros. The first remaining line that
					// is UP with an active address wins, so the example line above returns
					// "wlan0".
					if ((!macIsZeros || !wifiActive) && !curIfName.toLowerCase().contains("p2p")) {

						if (isUp && hasActiveAddress) {
							retNetInterface = curIfName;
							break;
						}
					}
				}

			}

		} catch (IOException e) {
			retNetInterface = "none";
		}

		return retNetInterface;
	}

    /**
     * Appends VPN details to the netinfo file. The gateway comes from NativeVpnService when it
     * exists and reports one; then tun0 and vip0 are tried in that order.
     */
    private void printVpnDetails(PrintWriter writer) {

        boolean hasActiveAddress;
        NetworkInterface nif;
        InetAddress ia;
        String ipStr;
        String[] vpnNetInterfaces = {"tun0", "vip0"};
        NativeVpnService service = NativeVpnService.getInstance();
        Enumeration<InetAddress> inetAddresses = null;

        //Gateway IP address
        if (service != null) {
            String vpnGw = service.getVpnGateway();
            if ((vpnGw != null) && !vpnGw.isEmpty()) {
                writer.println("VPN Gateway   :  " + vpnGw);
            }
        }
        try {
            //active network interface, ip addr and mtu if VPN is enabled
            for (String vpnNetInterface : vpnNetInterfaces) {
                nif = NetworkInterface.getByName(vpnNetInterface);
                // Prints each candidate's name and every address that is not wildcard, loopback or
                // link-local. The first candidate with at least one such address also gets its MTU
                // printed and ends the loop. A candidate with none still leaves its name line, and
                // the next one is tried.
                if ((nif != null) && nif.isUp() && !nif.isLoopback()) {
                    inetAddresses = nif.getInetAddresses();
                    hasActiveAddress = false;
                    if (inetAddresses != null) {
                        writer.println("VPN Interface :  " + vpnNetInterface);
                        while (inetAddresses.hasMoreElements()) {
                            ia = inetAddresses.nextElement();
                            if ((ia != null) && !ia.isAnyLocalAddress() && !ia.isLoopbackAddress() && !ia.isLinkLocalAddress()) {
                                ipStr = ia.getHostAddress();
                                writer.println("VPN IP Address:  " + ipStr);
                                hasActiveAddress = true;
                            }
                        }
                    }

                    if (hasActiveAddress) {
                        int mtu = nif.getMTU();
                        writer.println("VPN MTU       :  " + mtu + "\n");
                        break;
                    }
                }
            }
        } catch (SocketException ex) {
        }
    }

	/**
	 * True only when there is an active network that reports itself connected. It needs an
	 * attached fragment, because the context comes from getActivity().
	 */
	private boolean isNetworkAvailable() {

		Context context = getActivity();

		// Check to ensure we have a connection to the network
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Writes AGNC_netinfo.log, which covers the VPN state, the network type, the chosen
	 * interface's addresses, mask, MTU and MAC, the DNS server and the IPv4/IPv6 routing tables
	 * with their default gateways.
	 */
	private void getNetworkInfo() {
	
		File netInfoFile;
		File externalFilesDir;
		
		PrintWriter writer = null;
		boolean wifiActive = false;
		String wifiMAC = "";
		String actNetType = "";
		String defaultNetInterface = "none";
		
		StringBuilder sb = new StringBuilder();
		String defaultIPv4GW = "none";
		String defaultIPv6GW = "none";
		String dns_result = "none";
		String ipv4Addr = "none";
		String subnetMask = "none";
		String ipv6Addr = "none";
		short prefixLen = 0;
		
		
		try {
	
			// Deletes and recreates the file so each run starts from empty; the task later picks
			// it up from the same directory.
			externalFilesDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			netInfoFile = new File(externalFilesDir, "AGNC_netinfo.log");
			if(netInfoFile.exists()) {
				netInfoFile.delete();
			}
			netInfoFile.createNewFile();
			FileOutputStream niosDebug = new FileOutputStream(netInfoFile);
			writer = new PrintWriter(niosDebug);
			
			writer.println("Network Information:\n");
						
			// VPN status (on or off)
			boolean vpnOn = false;
			// VPN details are printed only when the host activity reports a connected VPN.
			vpnOn = ((PDToolsActivity) getActivity()).isVpnConnected();
			writer.println("VPN status    :  " + (vpnOn ? "Connected\n" : "Not connected\n"));
			if (vpnOn) {
				printVpnDetails(writer);
			}
						
			
			// Available connection (Wifi, Cellular, other, none)
			ConnectivityManager connectMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			// The early return still runs the finally block, which closes the writer and leaves
			// the lines written so far.
			if (connectMgr == null) {
				return;
			}
				
			NetworkInfo netInfo = connectMgr.getActiveNetworkInfo();
			// Only a connected network writes a type line. wifiActive becomes true only for
			// TYPE_WIFI, and that flag is what selects method A in getDefaultNetInterface.
			if (netInfo.isAvailable() && netInfo.isConnected()) {
				int type = netInfo.getType();
				switch (type) {
				case ConnectivityManager.TYPE_MOBILE:
					actNetType = "Cellular";
					break;
				case ConnectivityManager.TYPE_WIFI:
					actNetType = "Wi-Fi";
					wifiActive = true;
					break;
				default:
					actNetType = "other";
					break;
				}

				// get network type details
				writer.println("Current Network Type:  " + actNetType);
			}
	
			if (wifiActive) {
				WifiManager wifiMgr = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
				// Lowercased and trimmed so that it compares as a plain colon-separated MAC
				// string.
				wifiMAC = wifiInfo.getMacAddress();
				wifiMAC = wifiMAC.toLowerCase();
				wifiMAC = wifiMAC.trim();
			}	
			
			// get active network interface for the Android device
			defaultNetInterface = getDefaultNetInterface(wifiActive, wifiMAC);
	
			writer.println("\n");
	
			// IPv4 Address, IPv4 prefix length, IPv4 subnet mask, IPv6 Address, network interface name, network interface MTU,
			//  DNS server
			NetworkInterface nif = NetworkInterface.getByName(defaultNetInterface);
			if ((nif == null) || nif.isLoopback() || !nif.isUp()) {
				writer.println("Error: unable to get information on active network interface, or there is no network connection");
				writer.close();
				return;
			}
							
			// get IPv4 and IPv6 Addresses, and IPv4 prefix length and IPv4 subnet mask
			List<InterfaceAddress> interfaceAddresses = nif.getInterfaceAddresses();
			if (interfaceAddresses != null) {
				// Four-byte addresses count as IPv4 and 16-byte ones as IPv6; the last of each
				// kind wins. With no IPv4 address, prefixLen stays 0 and the mask stays "none".
				for (InterfaceAddress interfaceAddress : interfaceAddresses) {
					if (interfaceAddress != null) {
						InetAddress ia = interfaceAddress.getAddress();
						byte[] ipb = ia.getAddress();
						if (ipb.length >= 16) { // IPv6 address, 16 byte array
							ipv6Addr = ia.getHostAddress();
						} else {
							ipv4Addr = ia.getHostAddress();
							prefixLen = interfaceAddress.getNetworkPrefixLength();
							subnetMask = convertPrefixLengthToSubnetMask(prefixLen);
						}
					}
				}
			}
			
			// get interface MAC address
			byte[] macb = nif.getHardwareAddress();
	
			// get interface MTU
			int mtu = nif.getMTU();
	
			writer.println("IPv4 Address                 : " + ipv4Addr);
			writer.println("IPv4 Prefix Length           : " + prefixLen);
			writer.println("IPv4 Subnet Mask             : " + subnetMask);
			writer.println("IPv6 Address                 : [ " + ipv6Addr + " ]");
			writer.println("Network interface name       : " + defaultNetInterface);
			writer.println("Network interface MTU        : " + mtu);
			// The MAC line is written only for a standard 6-byte hardware address.
			if ((macb != null) && (macb.length == 6)) {
				writer.println("Network interface MAC address: " + convertMACToString(macb));
			}
	
			// get static DNS server
	        Process processDNS = Runtime.getRuntime().exec("getprop net.dns1");
	        InputStream dnsinputStream = processDNS.getInputStream();
	        InputStreamReader dnsread = new InputStreamReader(dnsinputStream);
	        BufferedReader bufferedReader = new BufferedReader(dnsread);

	        String dns0 = "";
	        String dnsline = bufferedReader.readLine();
	        if (dnsline != null) {
	            dnsline.trim();
	            if (!dnsline.isEmpty()) {
	                dns0 = dnsline;
	                dns_result = dns0;
	            }
	        }
	        processDNS.waitFor();
	        processDNS.destroy();
			bufferedReader.close();
	
			writer.println("DNS server                   : " + dns_result + "\n");
	
			// print routing info for this interface
			
			defaultIPv4GW = SupportUtilities.PrintRoutingTableAndGetDefaultGW(sb, defaultNetInterface);
			writer.print(sb.toString() + "\n");
			writer.println("Default IPv4 Gateway         : " + defaultIPv4GW + "\n");
			sb.setLength(0);
			defaultIPv6GW = SupportUtilities.PrintIPv6RoutingTable(sb, defaultNetInterface);
			writer.print(sb.toString() + "\n");
			sb.setLength(0);
			writer.println("Default IPv6 Gateway         : " + defaultIPv6GW);
	
		} catch (FileNotFoundException fe) {
			LogToBothE("getNetworkInfo - FileNotFoundException: " + fe.getMessage());
		} catch (IOException ie) {
			LogToBothE("getNetworkInfo - IOException: " + ie.getMessage());
		}
		catch (InterruptedException ie) {
			LogToBothE("getNetworkInfo - InterruptedException: " + ie.getMessage());
		}
		catch (Exception e) {
			// Unexpected exceptions are logged, and their stack trace goes into the netinfo file
			// itself, so it travels in the archive.
			LogToBothE(">>>>>>>> ---> * * * * * * * * !!! getNetworkInfo - Exception, type: " + e.getClass().toString() + ", msg: " + e.getMessage());	
			e.printStackTrace(writer);
		}
		finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
	
	/**
	 * Writes AGNC_sysinfo.log: the current time formatted with "%F %T" (year-month-day and
	 * hours:minutes:seconds), the OS and device build fields, component versions, device id,
	 * account, user id and every form field.
	 */
	private void getSystemInfo() {

		try {

            File externalFilesDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File sysInfoFile = new File(externalFilesDir, "AGNC_sysinfo.log");
            if (sysInfoFile.exists()) {
                sysInfoFile.delete();
            }
            sysInfoFile.createNewFile();
            FileOutputStream siosDebug = new FileOutputStream(sysInfoFile);
            PrintWriter writer = new PrintWriter(siosDebug);

            writer.println("System Information:");

            Time now = new Time();
            now.setToNow();

            String curDateAndTime = now.format("%F %T");
            writer.println("Current Date/Time:     " + curDateAndTime);

            String account = "(none)";
            String userid = "(none)";
            String clientVersion = "";
            String hotspotDirVersion = "";
            String ipsecVersion = "(unknown)";
            String deviceId = "";
            // Unset preferences read as "(none)" here, while onClickUpload uses "none".
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance());
            if (sp != null) {
                account = sp.getString("pref_account", "(none)");
                userid = sp.getString("pref_user", "(none)");
            }

            clientVersion = AGNCApp.getAppVersion();
            hotspotDirVersion = AGNCApp.getInstance().getDBManager().getVersionFromLocal(DBManager.DBLabel.ACCESS);
            ipsecVersion = NativeVpnService.getVersionName();
            deviceId = AppSettings.getMDMDeviceId();
            // When AppSettings reports "UNKNOWN", the Android ID is used instead, with a suffix
            // that records which source produced the id.
            if (deviceId.compareTo("UNKNOWN") == 0) {
                String andId;
                NetworkConnectionController ncCtrl = new NetworkConnectionController();
                andId = ncCtrl.getAndroidId();
                deviceId = andId + " (Android ID)";
            } else {
                deviceId += " (SM generated)";
            }

            // The form fields are read again here so the archive carries the same values that the
            // task posts as multipart fields.
            String fnStr = first_name.getText().toString().trim();
            String lnStr = last_name.getText().toString().trim();

            String tktStr = ticket.getText().toString().trim();
            String emailStr = email.getText().toString().trim();
            String probDescStr = desc.getText().toString().trim();
            String refCodeStr = ref_code.getText().toString().trim();

            // Android version n.m.x
            writer.println("Android version:       " + android.os.Build.VERSION.RELEASE);
            // device brand or carrier
            writer.println("Device Brand/Carrier:  " + android.os.Build.BRAND);
            // device manufacturer
            writer.println("Device Manufacturer:   " + android.os.Build.MANUFACTURER);
            // device model name
            writer.println("Device Model:          " + android.os.Build.MODEL);
            writer.println("AGN Client version:    " + clientVersion);
            writer.println("Hotspot Dir version:   " + hotspotDirVersion);
            writer.println("IPSEC VPN version:     " + ipsecVersion);
            writer.println("Device ID (MDM):       " + deviceId);
            writer.println("Account:               " + account);
            writer.println("User ID:               " + userid);
            writer.println("User First Name:       " + fnStr);
            writer.println("User Last Name:        " + lnStr);
            writer.println("User Email:            " + emailStr);
            writer.println("Problem Description:   " + probDescStr);
            writer.println("Ticket Number:         " + tktStr);
            writer.println("Reference Code:        " + refCodeStr);

            writer.flush();
            writer.close();
            siosDebug.close();

		} catch (FileNotFoundException fe) {
			LogToBothE("getSystemInfo - FileNotFoundException: " + fe.getMessage());
		} catch (IOException ie) {
			LogToBothE("IOException - FileNotFoundException: " + ie.getMessage());
		}

	}

	/**
	 * Re-enables the upload button after any edit. Programmatic setText calls, such as the field
	 * clearing in onPostExecute, trigger it as well.
	 */
	private class MyTxtWatcher implements TextWatcher{

		@Override
		public void afterTextChanged(Editable arg0) {
			upload.setEnabled(true);
			upload.setClickable(true);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
		
	/**
	 * Stores each file as an entry named by its last path component and copies it in 1 KB chunks.
	 * Any IOException, such as a missing input file, a write failure or a duplicate entry name, is
	 * logged and makes the method return false.
	 */
	private boolean generateZipFile(ArrayList<String> fnames, String zfname) {
		
		ArrayList<String> inputs = fnames;

		byte[] buffer = new byte[1024];

		try {

			FileOutputStream fos = new FileOutputStream(zfname);
			ZipOutputStream zos = new ZipOutputStream(fos);

			for (String fname : inputs) {

				FileInputStream in = new FileInputStream(fname);
				File f = new File(fname);
				ZipEntry ze = new ZipEntry(f.getName());
				zos.putNextEntry(ze);

				int len;
				while ((len = in.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}
				
				zos.closeEntry();
				in.close();
			}

			zos.close();

		} catch (IOException ex) {
			LogToBothE("Error creating zip file: " + ex.getMessage());
			return(false);
		}

		return(true);
	}
	/**
	 * Runs the upload off the UI thread. onPreExecute and onPostExecute touch the fragment's views
	 * on the UI thread, while doInBackground builds the archive, posts it and returns a result
	 * code.
	 */
	class UploadZipFileTask extends AsyncTask<String, Void, Integer> {

		public String getContent(HttpEntity ent, int maxlines) throws IOException {

			int numLines = 0;

			BufferedReader rd = new BufferedReader(new InputStreamReader(ent.getContent()));

			StringBuilder resultStr = new StringBuilder();	
			String line = "";
			boolean done = false;

			while (!done) {
				line = rd.readLine();
				if (line == null) {
					// no more text to read
					done = true;
					break;
				}
				resultStr.append(line).append("\n");
				numLines++;
				if (numLines >= maxlines) {
					done = true;
				}
			}
			
			rd.close();

			return resultStr.toString().trim();
		}

		// rewrites textFile in place with lines terminated by CRLF
		public void convertLineEndings(File textFile) {
			File tmpNormalFile = null;
			BufferedReader input = null;
			BufferedWriter output = null;
			String line = null;
			DataInputStream in = null;
			DataOutputStream out = null;

			try {

				// A missing file is logged and left alone, so callers can pass optional files.
				if (!textFile.exists()) {
					Log.e(TAG, "Could not find file to open: " + textFile.getAbsolutePath());
					return;
				}

				// newfile and tmpNormalFile name the same sibling path, the original path plus
				// ".normalized".
				File newfile = new File(textFile.getAbsolutePath() + ".normalized");
				newfile.createNewFile();
				tmpNormalFile = new File(textFile.getAbsolutePath() + ".normalized");
				in = new DataInputStream(new FileInputStream(textFile));
				input = new BufferedReader(new InputStreamReader(in));

				out = new DataOutputStream(new FileOutputStream(newfile));
				output = new BufferedWriter(new OutputStreamWriter(out));

				while (true) {
					line = input.readLine();
					if (line == null) {
						break;
					}
					output.write(line + "\r\n");
				}

				input.close();
				output.close();

				// The original is replaced by the CRLF copy. The finally block deletes the temp
				// path, which no longer exists after a successful rename, so it only cleans up
				// when copying or renaming failed.
				textFile.delete();
				newfile.renameTo(textFile);

			} catch (Exception e) {

				Log.e(TAG, "Caught Exception: " + e.getMessage());

			} finally {
				try {
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
				} catch (IOException e) {
				}
				if (tmpNormalFile != null) {
					tmpNormalFile.delete();
				}
			}

		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabling the button stops a second task from starting while this one runs; the
			// button is re-enabled in onPostExecute, in onCancelled or by the watcher.
			upload.setEnabled(false);
			upload.setClickable(false);
			pbar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(String...params) {
			
			// Result codes: 0 success, 1 required field missing, 2 sysinfo file unreadable, 3 temp
			// log file not created, 4 zip failed, 5 response without body, 6 request did not
			// complete, 7 server return code missing or non-zero, 8 non-200 status, 9 protocol
			// error, 99 other failure.
			int result = 99;
			
			// A non-empty upload URL override from AppSettings takes precedence over the built-in
			// default.
			final String UPLOAD_URL = AppSettings.getUploadUrlOverride().isEmpty() ? "https://upload.example/MRAS/upload" : AppSettings.getUploadUrlOverride();
			// use to POST file to server
			
			String emailStr = params[0].trim();
			String acct = params[1].trim();
			String userid = params[2].trim();
			String fnStr = params[3].trim();
			String lnStr = params[4].trim();
			String probDescStr = params[5].trim();
			String tktStr = params[6].trim();
			String refCodeStr = params[7].trim();
	
			// Repeats the form check so the task also rejects direct calls with blank fields; this
			// guard is the only source of code 1.
			if ((fnStr == null) || fnStr.isEmpty() || (lnStr == null) || lnStr.isEmpty() || (tktStr == null) || tktStr.isEmpty()) {
				LogToBothE("Error: first name, last name, and ticket number are required fields.");
				return(1);
			}

	
			// The app's context is used, since the fragment may be detached while the task runs.
			File externalFilesDir = AGNCApp.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			File sysinfoFile = new File(externalFilesDir, "AGNC_sysinfo.log");
	
			// canRead is false for a missing file as well, so skipping getSystemInfo makes the
			// task return 2.
			if (!sysinfoFile.canRead()) {
				LogToBothE("Failed to find sysinfo file!");
				return(2);
			}
	
			LogToBoth("Found sysinfo file...");
	
		
			File netinfoFile = new File(externalFilesDir, "AGNC_netinfo.log");
			// The support tools write this log to public Downloads.
			File dataFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AGNC_diagnostics.log");

			Time now = new Time();
			now.setToNow();
			// The archive is named after the account, the user id and the local time, e.g. account
			// "A1" and user "u2" give pd_a_A1_u2_YYYYMMDD_HHMMSS.zip. Empty values become
			// "unknown".
			String zfname = externalFilesDir.getPath() + "/pd_a_";
			String acctstr = (acct.isEmpty()) ? "unknown" : acct;
			zfname += acctstr + "_";
			String useridStr = (userid.isEmpty()) ? "unknown" : userid;
			zfname += useridStr + "_";
			zfname += now.format("%Y%m%d_%H%M%S");
			zfname += ".zip";
			File zipFile = new File(zfname);
			// An archive left with the same name, from the same second, is removed before a new
			// one is written.
			if ((zipFile != null) && zipFile.exists()) {
				boolean res = zipFile.delete();
			}
			LogToBoth("Creating and uploading PD archive file: " + zipFile.getName());
	
			// populate the event log (write a file): logcat, then internal AppGo log
			File logcatFile = new File(externalFilesDir, "logcat.log");
			if (logcatFile.exists()) {
				logcatFile.delete();
			}
			try {
				logcatFile.createNewFile();
				logcatFile.setReadable(true);
				logcatFile.setWritable(true);
			}
			catch(IOException ie) {
				Log.e(TAG, "Failed to create logcat temp file!");
				return(3);
			}
	
			// write logcat info
			PrintWriter logcatWriter = null;
			try {
				
				logcatWriter = new PrintWriter(new FileOutputStream(logcatFile));
	
				// "logcat -d" dumps the current buffer and exits, so the read loop ends. Any
				// failure is swallowed, which leaves logcat.log empty or partial.
				ArrayList<String> commandLine = new ArrayList<String>();
				commandLine.add("logcat");
				commandLine.add("-d");
				Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
	
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					logcatWriter.println(line);
				}
				bufferedReader.close();
			} catch (Exception e) {
			}
			finally {
				if (logcatWriter != null) {
					logcatWriter.close();
				}
			}
	
			// get AppGo (internal) event log (written to file)
			File eventFile = new File(externalFilesDir, "AGNC_event.log");
			// Recreated empty so the EventLog contents start from an empty file on each run.
			if (eventFile.exists()) {
				eventFile.delete();
			}
			try {
				eventFile.createNewFile();
				eventFile.setReadable(true);
				eventFile.setWritable(true);
			}
			catch(IOException ie) {
				Log.e(TAG, "Failed to create app event log temp file!");
				return(3);
			}
			
			Log.d(TAG, "extracting logcat data...");
			EventLog eLog = EventLog.getInstance();
			eLog.readContents(eventFile);
			
	
			// convert file to text file with line endings as: carriage return and line feed (CRLF)
			convertLineEndings(sysinfoFile);
			convertLineEndings(dataFile);
			convertLineEndings(netinfoFile);
			convertLineEndings(eventFile);
			convertLineEndings(logcatFile);		
	
			// now create the ZIP file
			ArrayList<String> fnames = new ArrayList<String>(4);
			String fn;
			// Only the diagnostics and netinfo files are optional. Sysinfo, event and logcat are
			// always listed, and if any of them cannot be opened the zip fails and the task
			// returns 4.
			if (dataFile.canRead()) {				
				fn = dataFile.getAbsolutePath();
				fnames.add(fn);
			} else {
				LogToBothE("onClickUpload - cannot read data file");
			}
	
			if (netinfoFile.canRead()) {
				fn = netinfoFile.getAbsolutePath();
				fnames.add(fn);
			}
			fn = sysinfoFile.getAbsolutePath();
			fnames.add(fn);
			fn = eventFile.getAbsolutePath();
			fnames.add(fn);
			fn = logcatFile.getAbsolutePath();
			fnames.add(fn);
			boolean success = generateZipFile(fnames, zfname);
	
			if (success) {
	
				Log.d(TAG, ">> Successfully created PDTools ZIP file.");
	
				LogToBoth("Uploading PD archive file to server, URL: " + UPLOAD_URL + " ...");
	
				try {
					
					HttpClient cli;
					cli = new DefaultHttpClient();
					HttpPost post = new HttpPost(UPLOAD_URL);
					MultipartEntityBuilder mpEntBuilder = MultipartEntityBuilder.create();
	
					// A fixed user-agent header is sent with every upload request.
					post.setHeader("USER-AGENT", "ATT_Client-load-uploader-KEY_PLACEHOLDER");
	
					// These part names are what the server receives; "type" always carries the
					// constant "AGNCU".
					mpEntBuilder.addTextBody("type", "AGNCU");
					mpEntBuilder.addTextBody("ticketnum", tktStr);
					mpEntBuilder.addTextBody("useremail", emailStr);
					mpEntBuilder.addTextBody("firstname", fnStr);
					mpEntBuilder.addTextBody("lastname", lnStr);
					mpEntBuilder.addTextBody("acct", acct);
					mpEntBuilder.addTextBody("userid", userid);
					mpEntBuilder.addTextBody("probdesc", probDescStr);
					mpEntBuilder.addTextBody("refcode", refCodeStr);
	
					// BROWSER_COMPATIBLE mode writes the multipart headers in the style that web
					// browsers use.
					mpEntBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
	
					File upload = new File(zfname);
					
					/* now attach the file */
					ContentType cType = ContentType.APPLICATION_OCTET_STREAM;
					// The archive goes in the part "zipfile" as an octet stream under its own file
					// name.
					mpEntBuilder.addBinaryBody("zipfile", upload, cType, upload.getName());
	
					HttpEntity postEntity = mpEntBuilder.build();
					LogToBothD("HTTP POST request length: " + postEntity.getContentLength());
					post.setEntity(postEntity);
		       
					LogToBothD("content type: " + postEntity.getContentType().getValue());
					
					// a failing request means the log server could not be reached
					result = 6;
	
		            HttpResponse resp = cli.execute(post);
		            // Once execute returns, the code goes back to 99, so a later exception is not
		            // reported as an unreachable server.
		            result = 99;
		            LogToBothD("After HTTP POST");
		            int statusCode = resp.getStatusLine().getStatusCode();
		            LogToBothD("HTTP response status code: " + statusCode);
	
		            // examine HTTP response text, to see if upload succeeded
	
		            HttpEntity respEnt = resp.getEntity();
						
					// A response with no body ends the task with 5 before any status check.
					if(respEnt == null) {
	                	result = 5;
						return(5);
					}
						
					String content = getContent(respEnt, 50); // get first 50 lines and try to find $$RETURNCODE string
					long conLen = respEnt.getContentLength();
					LogToBothD("response content length: " + conLen);
					LogToBothD("response: " + content);
						
			        // A 200 status alone is not success; the body must also carry a zero return
			        // code.
			        if (statusCode == 200) { // HTTP response code indicates success
			        	
			        	boolean foundRC = false;
			        	int retCode = 0; // non-zero indicates failure
			        	String retCodeStr = "";
			        	BufferedReader br = new BufferedReader(new StringReader(content));
			        	String line = "";
			        	while( (line = br.readLine()) != null) {
			        		// Takes the eight characters after the 13-character marker.
			        		// "$$RETURNCODE=00000000" parses to 0, and "$$RETURNCODE=00000003"
			        		// parses to 3, giving result 7. Fewer than eight characters, or
			        		// non-digits, are ignored, and a later matching line overwrites an
			        		// earlier one. Only the first 50 lines are searched.
			        		if (line.contains("$$RETURNCODE=")) {
			        			int startPos = line.indexOf("$$RETURNCODE=") + 13;
			        			int endPos = startPos + 8;
			        			try {
			        				retCodeStr = line.substring(startPos, endPos);
			        				LogToBothD("*** parsed out RC string: " + retCodeStr);
			        				retCode = Integer.parseInt(retCodeStr);
			        				foundRC = true;
			        			} catch (IndexOutOfBoundsException ie) {
			        			} catch (NumberFormatException nfe) {
			        			}
			        		}
			        	}

			        	if (foundRC &&(retCode == 0)) {
			        		LogToBoth("PD archive file successfully uploaded. [HTTP status code: " + statusCode + "]");
		                	result = 0;
			        	} else {
			                LogToBoth("PD archive file upload failed! " + retCodeStr);
			                result = 7;
			        	}
			        	
			        } else {
			        	LogToBothE("Failed to upload PD archive file! [HTTP status code: " + statusCode + "]");
		                result = 8;
			        }
			        
		            // Drains whatever remains of the response body.
		            respEnt.consumeContent();
		            		            
		            // need to delete the zip file when done with it
		            if(upload.exists() && upload.isFile()) {
		            	if (upload.delete()) {
	            			LogToBothD("successfully deleted PD archive file (after upload attempt)");
		            	} else {
	            			LogToBothD("Failed to delete PD archive file (after upload attempt)");	            		
		            	}
		            }
	
				} catch (ClientProtocolException ce) {
					LogToBothE("Error: caught ClientProtocolException: " + ce.getMessage());
					result = 9;
				} catch (IOException ie) {
					// An IOException thrown by execute leaves code 6; one thrown after the
					// response leaves 99.
					LogToBothE("Error: caught IOException: " + ie.getMessage());
				} catch (Exception e) {
					LogToBothE("Error: caught: " + e.getClass().toString() + ": " + e.getMessage());
	
				}
	
			} else { // failure creating file
				LogToBothE("Failed to create ZIP file!");
				return(4);
			}
			
			return result;

		}

		/**
		 * Only codes 0, 1 and 6 get specific text; every other code shows the generic retry
		 * message.
		 */
		protected String getErrorMsg(Integer result) {
			int res = result.intValue();
			String errStr = ("An error occurred when attempting to upload the log, please try again. Contact the helpdesk if the problem persists.");
			switch (res) {
			case 0: // success
				errStr = "The log was uploaded successfully.";
				break;
			case 1: // required field missing
				errStr = "A required field was not populated. Be sure to populate all required fields.";
				break;
			case 6:
				errStr = "Unable to contact the log server, please verify Internet connectivity using your web browser.";
				break;
			default:
				break;
			}
			return errStr;
		}


		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		
			// The progress bar is hidden whether or not the fragment is still attached.
			pbar.setVisibility(View.INVISIBLE);

			// implement Alert
			// The dialog builder is only built once getActivity() is known to be non-null.
			if(getActivity()!=null) {
				AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
				adb.setTitle("Upload PD Archive");
				
				// On success the fields are cleared; each setText fires MyTxtWatcher, which
				// re-enables the button. On failure the button is re-enabled directly.
				if (result.intValue() == 0) {
					
					// success, clear the entry fields as a convenience for the user
					first_name.setText("");	
					last_name.setText("");
					email.setText("");
					ticket.setText("");
					ref_code.setText("");
					desc.setText("");
					
					adb.setMessage("The log was uploaded successfully.");
					Toast.makeText(getActivity(), "The log was uploaded successfully.", Toast.LENGTH_LONG).show();
					
				} else {
					
					upload.setEnabled(true);
					upload.setClickable(true);
	
					String errMsg = getErrorMsg(result);
					adb.setMessage("Uploading archive failed: " + errMsg);
					
					Toast.makeText(getActivity(), "Uploading archive failed: " + errMsg, Toast.LENGTH_LONG).show();
				}
			
				adb.setNegativeButton("OK", null);
				adb.show();
			}
		}

		@Override
		protected void onCancelled(Integer result) {
			// On cancellation, restores the button and hides the progress bar, as onPostExecute
			// would.
			upload.setEnabled(true);
			upload.setClickable(true);
			
			pbar.setVisibility(View.INVISIBLE);
		}
	}

}
