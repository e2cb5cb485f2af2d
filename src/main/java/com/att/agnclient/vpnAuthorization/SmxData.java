/*
 * Holds the settings and lists gathered for a VPN authorization session: user credentials, a
 * session token, SMX server entries, IPv4 and IPv6 tunnel server, filter and public host lists,
 * DNS servers, domain suffixes and service flags. The fields are public and mutable, and the two
 * helper methods work on them in place. randomizeTunnelServerList reorders a tunnel server list,
 * keeping group 1 entries ahead of the rest. hasNoGroupIdPw reports whether any tunnel server
 * carries group credentials. toString renders the whole state as text, with group credentials
 * masked.
 */
package com.att.agnclient.vpnAuthorization;

import com.att.agnclient.mdm.MDMRsp;
import com.att.agnclient.preferences.AppSettings;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

public class SmxData {


    /**
     * Fixes the length of mAxl_Smx, so mAxl_SmxListCount must stay at or below 32 for toString to
     * index it.
     */
    public static final int SMX_MAX_ACCESS_LIST_ENTRY_COUNT = 32;
    /**
     * 65535 is the largest value an unsigned 16-bit length can hold.
     */
    public static final int SMX_MAX_RESPOSE_BUFFER_LEN = 65535;
    /**
     * One SecureRandom shared by all instances supplies the shuffles in randomizeTunnelServerList.
     */
    private static Random rndGen = new SecureRandom();
    /**
     * When false, toString prints only the counts of the filter and public host lists, not their
     * entries; tunnel servers are listed either way.
     */
    private boolean showHostDetail = true;

    public String mAxl_UserAccount = "";
    public String mAxl_UserId = "";
    public String mAxl_UserPassword = "";
    public String mAxl_UserNewPassword;
    public boolean isSessionToken = false;
    public Integer mAxl_SessionTokenLength = 0;
    /**
     * Fixed 257-byte buffer; only the first mAxl_SessionTokenLength bytes count, and toString
     * copies exactly that many, so the length must lie between 0 and 257.
     */
    public byte[] mAxl_SessionToken = new byte[257];
    /**
     * Number of filled slots at the front of mAxl_Smx; toString reads slots 0 through count minus
     * 1 and expects each to be non-null.
     */
    public Integer mAxl_SmxListCount = 0;
    public SmxEntry[] mAxl_Smx = new SmxEntry[SMX_MAX_ACCESS_LIST_ENTRY_COUNT];
    public boolean  mAxl_Prefer_Ipv6 = false;
    public Vector<SmxAccessListEntry> mAxl_TunnelServer = new Vector<SmxAccessListEntry>();
    public Vector<SmxAccessListEntry> mAxl_TunnelServer_Ipv6 = new Vector<SmxAccessListEntry>();
    public Vector<SmxAccessListEntry> mAxl_TunnelFilter = new Vector<SmxAccessListEntry>();
    public Vector<SmxAccessListEntry> mAxl_TunnelFilter_Ipv6 = new Vector<SmxAccessListEntry>();
    public Vector<SmxAccessListEntry> mAxl_PublicHost = new Vector<SmxAccessListEntry>();
    public Vector<SmxAccessListEntry> mAxl_PublicHost_Ipv6 = new Vector<SmxAccessListEntry>();
    public String mAxl_PrimaryDNS = "";
    public String mAxl_PrimaryDNS_Ipv6 = "";
    public String mAxl_SecondaryDNS = "";
    public String mAxl_SecondaryDNS_Ipv6 = "";
    public String mAxl_Non_Nic_PrimaryDNS = "";
    public String mAxl_Non_Nic_PrimaryDNS_Ipv6 = "";
    public String mAxl_Non_Nic_SecondaryDNS = "";
    public String mAxl_Non_Nic_SecondaryDNS_Ipv6 = "";
    public String mAxl_PrimarySmxServer = "";
    public String mAxl_SecondarySmxServer = "";
    public String mAxl_Domain_Name = "";
    public String mAxl_Suffix1 = "";
    public String mAxl_Suffix2 = "";
    public String mAxl_Suffix3 = "";
    public String mAxl_Suffix4 = "";
    public String mAxl_Suffix5 = "";
    public String mAxl_UserNextCardCode = "";
    public String mAxl_UserNewPin = "";
    public boolean isPinLast = true;
    public String mAxl_ChallengeText = "";
    public byte mAxl_RequestIndicator = 0;
    public Integer mAxl_MarkFf83 = 0;
    public Integer mAxl_MarkFf83Len = 0;
    public Boolean mAxl_Failover_Authorized = true;
    public Boolean mAxl_Daul_Access_Mode = false;
    public Integer mAxl_IpsecTriesBeforeFailover = 1;
    public Boolean mAxl_ServerIsSslOnly = false;
    public Boolean mAxl_UseSsltWhenProxy = false;
    public Boolean m_bPerfectForwardSecrecy = false;
    public SmxProtocolUnit.SmxServiceType mDefaultService = SmxProtocolUnit.SmxServiceType.UNDEFINED;
    public SmxResponse mSMResponse = new SmxResponse();
    public Boolean mWifiEntryType = false;
    public Boolean misWifi = false;
    SessionInfo mSessionInfo = new SessionInfo();

    public byte isRegRequired = 0;
    public boolean isMDMEnabled = false;
    public String mProjectId = "YOUR_PROJECT_ID";
    public MDMRsp mMDMSettings = null;
    public SmxProtocolUnit.SmxServiceType mMBLDefaultService = SmxProtocolUnit.SmxServiceType.UNDEFINED;
    public String mSMAuthId= "";

    /**
     * Orders entries by ascending grouptype; for grouptype 1 against 3 it returns -2, so the group
     * 1 entry sorts first.
     */
    public Comparator<SmxAccessListEntry> comparator = new Comparator<SmxAccessListEntry>() {
        @Override
        public int compare(SmxAccessListEntry smxAccessListEntry1, SmxAccessListEntry smxAccessListEntry2) {
            return smxAccessListEntry1.grouptype - smxAccessListEntry2.grouptype;
        }
    };
    public int auth_protocol = 0;

    /**
     * Reorders the IPv4 list, or the IPv6 list when bIpv6 is true, in place: entries with
     * grouptype 1 are shuffled and placed first, and all others are shuffled and placed after
     * them. For [A(2), B(1), C(1), D(3)] the result is B and C in random order followed by A and D
     * in random order. Lists of zero or one entry are left untouched and the method returns true;
     * it returns false only when the rebuilt list's size differs from the size recorded before the
     * split.
     */
    public boolean randomizeTunnelServerList(boolean bIpv6) {
        int len = 0;


        Vector<SmxAccessListEntry> tmplist1 = new Vector<SmxAccessListEntry>();
        Vector<SmxAccessListEntry> tmplist2 = new Vector<SmxAccessListEntry>();

        // The size is taken before the list is cleared so that the rebuilt list can be checked
        // against it.
        if(bIpv6 == false) {
            len = mAxl_TunnelServer.size();
        } else {
            len = mAxl_TunnelServer_Ipv6.size();
        }

        if (bIpv6 == false) {
            if(mAxl_TunnelServer.size() > 1) {
                // group type 1 entries are shuffled and kept ahead of the rest
                for (SmxAccessListEntry s : mAxl_TunnelServer) {
                    if (s.grouptype == 1) {
                        tmplist1.add(s);
                    } else {
                        tmplist2.add(s);
                    }
                }

                Collections.shuffle(tmplist1, rndGen);
                Collections.shuffle(tmplist2, rndGen);

                // Clearing and refilling the same Vector keeps the object itself, so any holder of
                // this list sees the new order.
                mAxl_TunnelServer.clear();
                mAxl_TunnelServer.addAll(tmplist1);
                mAxl_TunnelServer.addAll(tmplist2);
                if(mAxl_TunnelServer.size() != len)  // sanity check
                    return false;
            }
        } else {
            if(mAxl_TunnelServer_Ipv6.size() > 1) {
                for (SmxAccessListEntry s : mAxl_TunnelServer_Ipv6) {
                    if (s.grouptype == 1) {
                        tmplist1.add(s);
                    } else {
                        tmplist2.add(s);
                    }
                }

                Collections.shuffle(tmplist1, rndGen);
                Collections.shuffle(tmplist2, rndGen);

                mAxl_TunnelServer_Ipv6.clear();
                mAxl_TunnelServer_Ipv6.addAll(tmplist1);
                mAxl_TunnelServer_Ipv6.addAll(tmplist2);
                if(mAxl_TunnelServer_Ipv6.size() != len) // sanity check
                    return false;
            }
        }
        return true;  //success
    }

    /**
     * Returns true when no IPv4 tunnel server has both group_name and group_pw non-null, meaning
     * only user credentials apply. An entry with just one of the two fields set does not count.
     */
    public boolean hasNoGroupIdPw() {
        boolean isOnlyUserPassword = true;
        if(mAxl_TunnelServer != null) {
            for(SmxAccessListEntry entry : mAxl_TunnelServer) {
                if(entry.group_pw != null && entry.group_name != null) {
                    isOnlyUserPassword = false;
                    break;
                }
            }
        }

        // The IPv6 list is scanned only when IPv6 is preferred and the IPv4 scan found nothing.
        // For example, with IPv6 preferred, IPv4 entries lacking group fields and one IPv6 entry
        // holding both, the result is false; with IPv6 not preferred, the same data gives true.
        if(mAxl_Prefer_Ipv6 && isOnlyUserPassword) {
            if(mAxl_TunnelServer_Ipv6 != null) {
                for(SmxAccessListEntry entry : mAxl_TunnelServer_Ipv6) {
                    if(entry.group_pw != null && entry.group_name != null) {
                        isOnlyUserPassword = false;
                        break;
                    }
                }
            }
        }

        return isOnlyUserPassword;

    }

    /**
     * Builds a multi-line report headed by the identity hash. Each section prints a count and
     * then, for most lists, one aligned row per entry. Only counts above 1 take the plural noun,
     * so 0 and 1 both print the singular, as in "0 Tunnel Server".
     */
    @Override
    public String toString() {
        // Display values of new SmxData object
        StringBuilder sb = new StringBuilder("SmxData(" + this.hashCode() + "):\n");

        sb.append(
                String.format("UserAccount: %s\r\n", mAxl_UserAccount)
        );

        sb.append(
                String.format("UserName: %s\r\n", mAxl_UserId)
        );

        sb.append(
                String.format("SessionTokenLength: %d\r\n", mAxl_SessionTokenLength)
        );

        // System.arraycopy throws if mAxl_SessionTokenLength is negative or larger than the
        // 257-byte buffer.
        byte[] tmp = new byte[mAxl_SessionTokenLength];
        System.arraycopy(mAxl_SessionToken, 0, tmp, 0, mAxl_SessionTokenLength);

        sb.append(
                String.format("%d Smx List %s\r\n", mAxl_SmxListCount, (mAxl_SmxListCount > 1) ? "Entries" : "Entry")
        );

        for (int i = 0; i < mAxl_SmxListCount; i++) {
            SmxEntry e = mAxl_Smx[i];

            sb.append(
                    String.format("     %15s  '%c'  '%c'\r\n", e.address, e.network, e.type)
            );
        }


        // Appends a fixed IPv6 SMX list chosen by the configured server type; any type other than
        // these two cases adds nothing.
        switch (AppSettings.getSmxServerType()) {
            case PROD_US_SMX:
                sb.append("2 IPv6 SMX List Entries:\r\n");
                sb.append("\t2001:db8:0:1::18\r\n");
                sb.append("\t2001:db8:0:2::18\r\n");
                break;
            case QA_SMX:
                sb.append("1 IPv6 SMX List Entry:\r\n");
                sb.append("\t2001:db8:0:3::207\r\n");
                break;
        }

        sb.append(
                String.format("%d Tunnel %s\r\n",
                        mAxl_TunnelServer.size(),
                        (mAxl_TunnelServer.size() > 1) ? "Servers" : "Server")
        );

        for (SmxAccessListEntry e : mAxl_TunnelServer) {
            // The group name and password columns are always printed as asterisks, so the group
            // credentials are not written out; gwType prints as two uppercase hex digits.
            sb.append(
                    String.format("     %15s  %15s  '%c' %d '%02X'x  %s  %s\r\n",
                            e.address, e.mask, e.type, e.grouptype, e.gwType,
                            "************",
                            "************")
            );
        }

        sb.append(
                String.format("%d Tunnel Ipv6 %s\r\n",
                        mAxl_TunnelServer_Ipv6.size(),
                        (mAxl_TunnelServer_Ipv6.size() > 1) ? "Servers" : "Server")
        );

        for (SmxAccessListEntry e : mAxl_TunnelServer_Ipv6) {
            sb.append(
                    String.format("     %15s  %15s  '%c' %d '%02X'x  %s  %s\r\n",
                            e.address, e.mask, e.type, e.grouptype, e.gwType,
                            "************",
                            "************")
            );
        }

        sb.append(
                String.format("%d Tunnel %s\r\n",
                        mAxl_TunnelFilter.size(),
                        (mAxl_TunnelFilter.size() > 1) ? "Filters" : "Filter")
        );
        // This loop and the other filter and public host loops run only while showHostDetail is
        // true; their counts print regardless.
        if (showHostDetail)
            for (int i = 0; i < mAxl_TunnelFilter.size(); i++) {
                SmxAccessListEntry e = mAxl_TunnelFilter.get(i);
                sb.append(
                        String.format("     %15s  %15s  '%c'\r\n", e.address, e.mask, e.type)
                );
            }

        sb.append(
                String.format("%d Tunnel Ipv6 %s\r\n",
                        mAxl_TunnelFilter_Ipv6.size(),
                        (mAxl_TunnelFilter_Ipv6.size() > 1) ? "Filters" : "Filter")
        );
        if (showHostDetail)
            for (int i = 0; i < mAxl_TunnelFilter_Ipv6.size(); i++) {
                SmxAccessListEntry e = mAxl_TunnelFilter_Ipv6.get(i);
                sb.append(
                        String.format("     %15s  %15s  '%c'\r\n", e.address, e.mask, e.type)
                );
            }

        sb.append(
                String.format("%d Public %s\r\n",
                        mAxl_PublicHost.size(),
                        (mAxl_PublicHost.size() > 1) ? "Hosts" : "Host")
        );
        if (showHostDetail)
            for (int i = 0; i < mAxl_PublicHost.size(); i++) {
                SmxAccessListEntry e = mAxl_PublicHost.get(i);
                sb.append(
                        String.format("     %15s  %15s  '%c'\r\n", e.address, e.mask, e.type)
                );
            }

        sb.append(
                String.format("%d Public Ipv6 %s\r\n",
                        mAxl_PublicHost_Ipv6.size(),
                        (mAxl_PublicHost_Ipv6.size() > 1) ? "Hosts" : "Host")
        );
        if (showHostDetail)
            for (int i = 0; i < mAxl_PublicHost_Ipv6.size(); i++) {
                SmxAccessListEntry e = mAxl_PublicHost_Ipv6.get(i);
                sb.append(
                        String.format("     %15s  %15s  '%c'\r\n", e.address, e.mask, e.type)
                );
            }

        // %15s right-aligns each value in at least 15 columns; longer values print in full.
        sb.append(
                String.format("Primary DNS: %15s\r\n", mAxl_PrimaryDNS)
        );

        sb.append(
                String.format("Primary DNS Ipv6: %15s\r\n", mAxl_PrimaryDNS_Ipv6)
        );

        sb.append(
                String.format("Secondary DNS: %15s\r\n", mAxl_SecondaryDNS)
        );

        sb.append(
                String.format("Secondary DNS Ipv6: %15s\r\n", mAxl_SecondaryDNS_Ipv6)
        );

        sb.append(
                String.format("Non-Nic Primary DNS: %15s\r\n", mAxl_Non_Nic_PrimaryDNS)
        );

        sb.append(
                String.format("Non-Nic Primary DNS Ipv6: %15s\r\n", mAxl_Non_Nic_PrimaryDNS_Ipv6)
        );

        sb.append(
                String.format("Non-Nic Secondary DNS: %15s\r\n", mAxl_Non_Nic_SecondaryDNS)
        );

        sb.append(
                String.format("Non-Nic Secondary DNS Ipv6: %15s\r\n", mAxl_Non_Nic_SecondaryDNS_Ipv6)
        );

        sb.append(
                String.format("Domain Name: %15s\r\n", mAxl_Domain_Name)
        );

        sb.append(
                String.format("Domain suffix1: %15s\r\n", mAxl_Suffix1)
        );

        sb.append(
                String.format("Domain suffix2: %15s\r\n", mAxl_Suffix2)
        );

        sb.append(
                String.format("Domain suffix3: %15s\r\n", mAxl_Suffix3)
        );

        sb.append(
                String.format("Domain suffix4: %15s\r\n", mAxl_Suffix4)
        );

        sb.append(
                String.format("Domain suffix5: %15s\r\n", mAxl_Suffix5)
        );

        sb.append(
                String.format("Primary Smx Server: %15s\r\n", mAxl_PrimarySmxServer)
        );

        sb.append(
                String.format("Secondary Smx Server: %15s\r\n", mAxl_SecondarySmxServer)
        );

        // Enum and flag values are appended through their string form, and these lines end with \n
        // rather than the \r\n used above.
        sb.append("Default Service Type: ");
        sb.append(mDefaultService + "\n");

        sb.append("MBL Default Service Type: ");
        sb.append(mMBLDefaultService + "\n");

        sb.append("Dual access is: ");
        sb.append(mAxl_Daul_Access_Mode + "\n");

        sb.append("Prefer Ipv6 is: ");
        sb.append(mAxl_Prefer_Ipv6 + "\n");

        sb.append("dvc_reg_req_ind is: ");
        sb.append(isRegRequired + "\n");

        sb.append("and_mdm_enabled_ind is: ");
        sb.append(isMDMEnabled + "\n");

        sb.append("project id is: ");
        sb.append(mProjectId + "\n");

        sb.append("mSMResponse is: ");
        // The nested response supplies its own text for the final section.
        sb.append(mSMResponse.toString());

        return sb.toString();
    }

}
