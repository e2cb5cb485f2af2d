package com.att.agnclient.vpnConfiguration;

import com.att.agnclient.NativeVpn.INativeVpnAdapter;
import com.att.agnclient.NativeVpn.INativeVpnAdapter.VpnProvider;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.logging.Trace;
import com.att.agnclient.vpnAuthorization.SmxAccessListEntry;
import com.att.agnclient.vpnAuthorization.SmxAuthorize.SmxServerType;
import com.att.agnclient.vpnAuthorization.SmxData;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit.SmxServiceType;

import java.util.Vector;

/** The VPN configuration class
 *
 */
public class VpnConfiguration {
	// The tag used when calling logging methods.
	private static final String TAG = "VpnConfiguration";

	private static EventLog eLog = EventLog.getInstance();
	private static Trace t = new Trace( false );
	
	// The gateway type
	public int mGatewayType = -1;
	
	// A readable name for the gateway type.
	public String mGatewayTypeName;
	
	// The configuration's name (an arbitrary name for the generated configuration; not necessarily unique or even informative).
	public String mName;
	
	// The address of the VPN gateway represented in this configuration.
	public String mGatewayAddress;
	
       // The IP address version to be used for the call..4 or 6(default 4)
        public String mIPVersion ="ipv4";

	// The domain name server's IP address.
	public String mDNSServerIPAddress;	
	
	// The secondary domain name server's IP address.
	public String mDNSServer2IPAddress;
	public String mDNS3;    // 2nd level primary dns
	public String mDNS4;   // 2nd level secondary dns
	// The IPSec configuration's preshared key type (for pre-shared key authentication).
	public String mPresharedKeyType;
	
	// The IPSec configuration's preshared key (for pre-shared key authentication).
	public String mPresharedKey;
	
	// The IPSec VPN's Certificate Authority Identity Type
	public String mCAIdentityType;
	
	// The IPSec VPN's Certificate Authority Identity Value
	public String mCAIdentityValue;
	
	// The IPSec VPN's own identity type.
	public String mOwnIdentityType;
	
	// The IPSec VPN's own identity.
	public String mOwnIdentityValue;
	
	// The username for an XAuth login request (for XAuth user authentication).
	public String mAccount;
	
	// The IPSec VPN's Domain name server base domain (DNS Server attribute).
	public String mDomainName;	
	
	// The IPSec VPN's Suffix1 in DNS Server Attribute block.
	public String mDomainSuffix1;
	
	// The IPSec VPN's Suffix2 in DNS Server Attribute block.
	public String mDomainSuffix2;
	
	// The IPSec VPN's Suffix3 in DNS Server Attribute block.
	public String mDomainSuffix3;
	
	// The IPSec VPN's Suffix4 in DNS Server Attribute block.
	public String mDomainSuffix4;
	
	// The IPSec VPN's Suffix5 in DNS Server Attribute block.
	public String mDomainSuffix5;
	
	// The IPSec VPN's associated username.
	public String mUserName;
	
	// The IPSec VPN's associated password.
	public String mPassword;
    
    // The raw session token bytes.
    public byte [] mRawSessionToken;
	
	// The IPSec VPN's internal subnet.
	public String mInternalSubnet;
	
	// The network's tunnel mode (ipsec or tunnel).
	public String mTunnelMode;
	
	// The IP address's authentication mode (i.e. pre-shared key, RSA signature, or hybrid RSA).
	public String mHostAuthenticationMode;
	
	// True if user authentication is to be used.
	public boolean mUserAuthenticationMode;
	
	// The IKE version being used (1 or 2).
	public int mIkeVersion;
	
	// The IKE configuration's encryption method (AES-CBC-128, AES-CBC-256, 3DES-CBC, DES-CBC, or ANY).
	public String mIkeEncryption;
	
	// The IKE configuration's hash method (HMAC-SHA1-96, HMAC-SHA1-128, HMAC-MD5-96, HMAC-MD5-128, or ANY).
	public String mIkeIntegrity;
	
	// The IKE configuration's Diffie-Hellman group (e.g. modp-1024, or ANY).
	public String mIkeGroup;
	
	// The IKE configuration's lifetime type (specified in either seconds or kbytes).
	public String mIkeLifeType;
	
	// The IKE configuration's lifetime value (specified in either seconds or kbytes).
	public int mIkeLifeValue;
	
	// True if IKE phase 1 uses aggressive mode.
	public boolean mIkePhase1AggresssiveMode;

	// True if IKE-v2 should implement the "MOBIKE" protocol; not used for IKE-v1, and not supported by all gateways.
	public boolean mMobike;
	
	// The IPsec configuration's encryption method	(AES-CBC-128, AES-CBC-256, 3DES-CBC, DES-CBC, or ANY).
	public String mIpsecEncryption;

	// The IPSec configuration's hash method (HMAC-SHA1-96, HMAC-SHA1-128, HMAC-MD5-96, HMAC-MD5-128, or ANY).
	public String mIpsecIntegrity;

	// True if perfect forward secrecy should be used (generates a separate session key for data encryption).
	public boolean mPerfectForwardSecrecy;

	// True if the IPSec anti-replay feature is to be enabled.
	public boolean mAntiReplay;

	// The IPSec configuration's lifetime type (specified in either seconds or kbytes).
	public String mIpsecLifeType = "seconds";
	
	// The IPSec configuration's lifetime value (specified in either seconds or kbytes).
	public int mIpsecLifeValue = 28800;
	
	// true if the address is IPV6
	public boolean mIsIpv6 = false;

    // The SMX service type this configuration was created for.
    public SmxProtocolUnit.SmxServiceType mServiceType;
    
	// Access control list's constraints on access (allow,deny,ipsec)
	// Holds both the IPv4 and the IPv6 entries.
	private SmxAccessListEntry[] mAxl_TunnelFilter = null;
	
	// The "dual access" flag from the S-SMX.
	private boolean mDualAccess = false;
	
	/**
	 * Held in mConfigError. toString() returns the message, not the constant name.
	 */
	public enum ConfigError {
	    NO_ERROR("Configuraiton succeeded."),
	    NO_TUNNEL_SERVERS("No tunnel servers were returned by SMX."),
	    MISSING_GROUP_CREDENTIALS("No ACL group credentials were present in the SMX data."),
	    MISSING_SMX_DATA("Missing or incomplete SMX data was returned.");
	    
	    private String mErrMsg = null;
	    
	    ConfigError(String errMsg) { mErrMsg = errMsg; }
	    public String toString() { return mErrMsg; };
	    public String getErrMsg() { return mErrMsg; }
	}
	
	/**
	 * create() selects only the SIG_VIG_*, CISCO_ASA_* and QA_TEST_IPSEC templates. The others are
	 * reached only by calling populateFromTemplate directly.
	 */
	public enum TemplateType {
	    DEBUG,
	    QA_TEST_IPSEC,
	    QA_TEST_IPSEC_DA,
	    QA_TEST_IPSEC_DES,
	    CISCO_ASA_DEV_IPSEC,
	    CISCO_ASA_QA_IPSEC,
	    CISCO_ASA_PROD_IPSEC,
	    SIG_VIG_DEV,
	    SIG_VIG_QA,
	    SIG_VIG_PROD,
	    IPSEC_PSK_V1_AES_SHA1_AG_G2_XAUTH,
	    IPSEC_PSK_V1_AES_SHA1_AG_G2
	}
	
	public ConfigError mConfigError = null;
	
	// Singleton instance.
	private static VpnConfiguration INSTANCE = null;
	
	/**
	 * Lazily creates one shared instance on first call. The configurations returned by create()
	 * are separate objects.
	 */
	public static VpnConfiguration getInstance() {
		if( INSTANCE == null ) {
			INSTANCE = new VpnConfiguration();
		}
		return( INSTANCE );
	}
	
	private VpnConfiguration() {
		mConfigError = null;
	}	
	
	/**
	 * Retrieve the array of access permissions (access lists).
	 * @return the tunnel filter entries
	 */
	public SmxAccessListEntry[] getmAxl_TunnelFilter() {
		return mAxl_TunnelFilter;
	}

	public boolean isDualAccess() {
		return mDualAccess;
	}

	public ConfigError getLastError() {
	    return( mConfigError );
	}
	
	/**
	 * @return The gateway type - an SMX vendor type we use to specify which DMC to use
	 */
	public int getGatewayType() {
		// -1 until create() copies the tunnel server's gwType.
		return mGatewayType;
	}
	
	// Create a string representation of the configuration.
	public String toString(){
		// Lines are joined with CR LF. DNS servers other than the primary, domain suffixes,
		// filters and the session token are not included.
		final String NL = "\r\n";

		return "Template Name: " + mName + NL +
				"GatewayType: " + mGatewayType + " (" + mGatewayTypeName + ")" + NL +
				"GatewayAddress: " + mGatewayAddress + NL + 
				"IPVersion: " + mIPVersion + NL + 
				"InternalSubnet: " + mInternalSubnet + NL +
				"DNS_Server: " + mDNSServerIPAddress+NL+
				"HostAuthenticationMode: " + mHostAuthenticationMode + NL +
				"UserAuthenticationMode: " + mUserAuthenticationMode + NL +
				"OwnIdentityType: " + mOwnIdentityType + NL +
				"OwnIdentityValue: '" + mOwnIdentityValue + "'" + NL +
				"PreSharedKeyType: " + mPresharedKeyType + NL +
				"PreSharedKey: '" + mPresharedKey + "'" + NL +
				"CAIdentityType: " + mCAIdentityType + NL +
				"CAIdentity: " + mCAIdentityValue + NL +
				"Account: '" + mAccount + "'" + NL +
				"UserName: '" + mUserName + "'" + NL + 
				"Password: '" + mPassword + "'" + NL + 
				"TunnelMode: " + mTunnelMode + NL +
				"IkeVersion: " + mIkeVersion + NL +
				"IkePhase1AggresssiveMode: " + mIkePhase1AggresssiveMode + NL +
				"IkeEncryption: " + mIkeEncryption + NL +
				"IkeIntegrity: " + mIkeIntegrity + NL +
				"IkeGroup: " + mIkeGroup + NL +
				"IkeLifeType: " + mIkeLifeType + NL +
				"IkeLifeValue: " + mIkeLifeValue + NL +
				"Mobike: " + mMobike + NL +				
				"IpSecEncryption: " + mIpsecEncryption + NL +
				"IpSecIntegrity: " + mIpsecIntegrity + NL +
				"PerfectForwardSecrecy: " + mPerfectForwardSecrecy + NL +
				"AntiReplay: " + mAntiReplay + NL +
				"IpSecLifeType: " + mIpsecLifeType + NL +
				"IpSecLifeValue: " + mIpsecLifeValue;
	}
	
	/** Create a VPN configuration instance based on an S-SMX response.
	 * 
	 *	The response contains configuration data for both
	 *  SSL and IPSec VPNs.  The desired type is specified 
	 *  in the request.
	 * @param nativeAdapter The native VPN adapter
	 * @param smxResponse The S-SMX response
	 * @param tunnelServerIndex - the index into the tunnel server list in the smxResponse
	 * @param gwResponseType - indicates the environment that the request will be made to DEV/QA/PROD
	 * @param gwServiceType - specified when calling account/authenticate. VPN_SSL, VPN_SSL_DA(DA=dual access)  , VPN_IPSEC
	 * @return the new configuration, or null if no tunnel server remains at the index
	 */
	public VpnConfiguration create(
	        INativeVpnAdapter nativeAdapter,
			SmxData smxResponse, 
			int tunnelServerIndex, 
			SmxServerType gwResponseType,
			SmxServiceType gwServiceType){
	    // The error is reset on the instance this is called on, not on the returned configuration,
	    // so getLastError() must be asked of the caller's instance.
	    mConfigError = ConfigError.NO_ERROR;
		VpnConfiguration gatewayConfiguration = null;
		eLog.writeLn(TAG, "Getting configuration for tunnel server " + tunnelServerIndex );
		// Only the upper bound is checked, so tunnelServerIndex must not be negative or Vector.get
		// throws. A null list or an index past the end returns null.
		if( smxResponse.mAxl_TunnelServer != null && 
			tunnelServerIndex < smxResponse.mAxl_TunnelServer.size()  ) {
			
			String criteria = smxResponse.mAxl_TunnelServer.get(tunnelServerIndex).address;
			SmxAccessListEntry cred = smxResponse.mAxl_TunnelServer.get(tunnelServerIndex);

			// Each call builds a fresh instance, separate from the shared one from getInstance().
			// Fields no template sets keep their declared defaults.
			gatewayConfiguration = new VpnConfiguration();		
			gatewayConfiguration.mServiceType = gwServiceType;
			gatewayConfiguration.mGatewayAddress = criteria;

			
			gatewayConfiguration.mIsIpv6 = cred.isIpv6;
			// mIsIpv6 and mIPVersion are set together and must agree. IPv6 also selects the IPv6
			// DNS servers further down.
			gatewayConfiguration.mIPVersion = cred.isIpv6 ? "ipv6" : "ipv4";
			gatewayConfiguration.mGatewayType = smxResponse.mAxl_TunnelServer.get(tunnelServerIndex).gwType;

			eLog.writeLn(TAG, "Configuring for gateway type " + gatewayConfiguration.mGatewayType + ", address: " + criteria);
			

			// --------------------------------------------------------
			// Retrieve the IKE credentials (identifier and preshared 
			// key) from the access-control group of the tunnel server
			// entry in the S-SMX account/authenticate response.
			String ikeCredential = "";
			String ikeIdentifier = "";
			// Both group_name and group_pw must be non-empty. If either is missing, both stay "",
			// and the preshared key and own identity below keep whatever the template set.
			if( cred.group_name != null && cred.group_name.length() != 0 &&
				cred.group_pw != null && cred.group_pw.length() != 0 ) {
				// The group credentials override any credentials in the template.
			    eLog.writeLn(TAG, "Using IKE credentials returned by SMX for "+cred);
				ikeIdentifier = cred.group_name;
				ikeCredential = cred.group_pw;
			} else {
			    eLog.writeLn(TAG, "Error: ACL group credentials not present for "+cred);
			}

			if( mConfigError == ConfigError.NO_ERROR ) {
			    
			    // Pre-process the IKE credential
			    // The group_name and group_pw must be converted to 
			    // lowercase strings.
			    ikeCredential = ikeCredential.toLowerCase();
			    ikeIdentifier = ikeIdentifier.toLowerCase();
			    
			    // The template runs before the DNS, user name and password steps below. Any user
			    // name or password it sets wins, because those steps only fill null fields.
			    switch( gatewayConfiguration.mGatewayType ) {
	               case 20:   // VIG
	               case 16:   // SIG
	               case 6:    // Linux SIG
	                   if( gatewayConfiguration.mGatewayType == 16 )
	                       gatewayConfiguration.mGatewayTypeName = "SIG";
	                   else if( gatewayConfiguration.mGatewayType == 6 )
	                       gatewayConfiguration.mGatewayTypeName = "Linux SIG";
	                   else
	                       // This is for 20 = VIG
	                       gatewayConfiguration.mGatewayTypeName = "VIG";
	                   // Any server type other than DEV_SMX or QA_SMX, including null, gets the
	                   // production template.
	                   if( gwResponseType == SmxServerType.DEV_SMX )
	                       gatewayConfiguration.populateFromTemplate(
	                               nativeAdapter, 
	                               smxResponse, 
	                               TemplateType.SIG_VIG_DEV );
	                   else if( gwResponseType == SmxServerType.QA_SMX )
	                       gatewayConfiguration.populateFromTemplate(
	                               nativeAdapter, 
	                               smxResponse, 
	                               TemplateType.SIG_VIG_QA );
	                   else
	                       gatewayConfiguration.populateFromTemplate(
	                               nativeAdapter, 
	                               smxResponse, 
	                               TemplateType.SIG_VIG_PROD );
	                   break;
	               case 9: //ECA upgraded to IOS devices
	                   gatewayConfiguration.mGatewayTypeName = "Cisco";
	                   if( gwResponseType == SmxServerType.DEV_SMX ) 
	                       gatewayConfiguration.populateFromTemplate(
	                               nativeAdapter,
	                               smxResponse, 
	                               TemplateType.CISCO_ASA_DEV_IPSEC );
	                   else if( gwResponseType == SmxServerType.QA_SMX )
	                       gatewayConfiguration.populateFromTemplate(
	                               nativeAdapter,
	                               smxResponse, 
	                               TemplateType.CISCO_ASA_QA_IPSEC );
	                   else
	                       gatewayConfiguration.populateFromTemplate(
	                               nativeAdapter, 
	                               smxResponse, 
	                               TemplateType.CISCO_ASA_PROD_IPSEC );
	                   break;
	               // QA_TEST_IPSEC sets mPassword, so for unknown gateway types the session-token
	               // step below is skipped and the user name gets no prefix. The name is set after
	               // the template so the template cannot overwrite it.
	               default:
	                   gatewayConfiguration.populateFromTemplate(
	                           nativeAdapter,
	                           smxResponse, 
	                           TemplateType.QA_TEST_IPSEC);
	                   gatewayConfiguration.mGatewayTypeName = "Unknown";
	           }
			}

			// Only the SSL service types take DNS servers and domain suffixes from SMX. All other
			// types leave these fields null.
			if( gwServiceType == SmxServiceType.VPN_SSL ||
			    gwServiceType == SmxServiceType.VPN_SSL_DA ){
				// This credential (userName and password) should have been provided by S-SMX.
	            if( gatewayConfiguration.mIsIpv6 ) {
	                gatewayConfiguration.mDNSServerIPAddress = smxResponse.mAxl_PrimaryDNS_Ipv6;
	                gatewayConfiguration.mDNSServer2IPAddress = smxResponse.mAxl_SecondaryDNS_Ipv6;
	                gatewayConfiguration.mDNS3 = smxResponse.mAxl_Non_Nic_PrimaryDNS_Ipv6;
	                gatewayConfiguration.mDNS4 = smxResponse.mAxl_Non_Nic_SecondaryDNS_Ipv6;
	                gatewayConfiguration.mDomainName = smxResponse.mAxl_Domain_Name;              
	                gatewayConfiguration.mDomainSuffix1 = smxResponse.mAxl_Suffix1;
	                gatewayConfiguration.mDomainSuffix2 = smxResponse.mAxl_Suffix2;
	                gatewayConfiguration.mDomainSuffix3 = smxResponse.mAxl_Suffix3;
	                gatewayConfiguration.mDomainSuffix4 = smxResponse.mAxl_Suffix4;
	                gatewayConfiguration.mDomainSuffix5 = smxResponse.mAxl_Suffix5;
	            } else {
	                gatewayConfiguration.mDNSServerIPAddress = smxResponse.mAxl_PrimaryDNS;
	                gatewayConfiguration.mDNSServer2IPAddress = smxResponse.mAxl_SecondaryDNS;
	                gatewayConfiguration.mDNS3 = smxResponse.mAxl_Non_Nic_PrimaryDNS;
	                gatewayConfiguration.mDNS4 = smxResponse.mAxl_Non_Nic_SecondaryDNS;
	                gatewayConfiguration.mDomainName = smxResponse.mAxl_Domain_Name;              
	                gatewayConfiguration.mDomainSuffix1 = smxResponse.mAxl_Suffix1;
	                gatewayConfiguration.mDomainSuffix2 = smxResponse.mAxl_Suffix2;
	                gatewayConfiguration.mDomainSuffix3 = smxResponse.mAxl_Suffix3;
	                gatewayConfiguration.mDomainSuffix4 = smxResponse.mAxl_Suffix4;
	                gatewayConfiguration.mDomainSuffix5 = smxResponse.mAxl_Suffix5;
	            }
				// Only filled when the template left it null.
				if( gatewayConfiguration.mUserName == null ) {
					gatewayConfiguration.mUserName = smxResponse.mAxl_UserId;		
				}
			} else { 
			    // All other service types, e.g. VPN_IPSEC and VPN_IPSEC_DA (DA = dual access)
			    if (gatewayConfiguration.mUserName == null)
			    {
			        // The account and user id are joined with a dot, e.g. "acct" and "jdoe" give
			        // "acct.jdoe". The prefix added further down then gives
			        // "login4.1.VS.acct.jdoe" for VPN_IPSEC.
			        gatewayConfiguration.mUserName = smxResponse.mAxl_UserAccount + "." + smxResponse.mAxl_UserId;
			    }
				
			}
			
			// The group credentials from SMX become the preshared key
			// and the own identity.
			if( ( ikeCredential.length() > 0  ) ){					
				// Replaces the template's preshared key and own identity only when SMX supplied
				// group credentials. Otherwise the Cisco and SIG/VIG templates leave both null.
				gatewayConfiguration.mPresharedKey = ikeCredential;
				gatewayConfiguration.mOwnIdentityValue = ikeIdentifier;
				// The values are masked so the credentials never reach the event log.
				eLog.writeLn( TAG,
						String.format( "SMIX psk and own_identity: %s, %s",
								"************",
								"************" ));
			}
			
			// Perfect Forward Secrecy as given by SMX.
			gatewayConfiguration.mPerfectForwardSecrecy = smxResponse.m_bPerfectForwardSecrecy;
			eLog.writeLn( TAG, 
					String.format( "Setting PFS in VPN config to %b from FF84", 
					gatewayConfiguration.mPerfectForwardSecrecy ));
			
			// The PFS setting of the tunnel server entry takes precedence.
			if(  cred.pfsenabled != null ) {
					if(cred.pfsenabled.equalsIgnoreCase("n") ) {
						gatewayConfiguration.mPerfectForwardSecrecy = false;
						eLog.writeLn( TAG, 
									  String.format( "Overiding PFS in VPN config to %b from FF92", 
													 gatewayConfiguration.mPerfectForwardSecrecy ));
					}
					if(cred.pfsenabled.equalsIgnoreCase("y") ) {
						gatewayConfiguration.mPerfectForwardSecrecy = true;
						eLog.writeLn( TAG, 
									  String.format( "Overiding PFS in VPN config to %b from FF92", 
													 gatewayConfiguration.mPerfectForwardSecrecy ));
					}	
			}
			
			// Templates that set a password (the QA_TEST and DEBUG ones) skip this block, keeping
			// their password and an undecorated user name. The Cisco and SIG/VIG templates set it
			// to null so the session token is used.
			if( gatewayConfiguration.mPassword == null ) {
			    // Prefix the user name with the AOID of the service type;
			    // the session token becomes the password.
			    if( gwServiceType == SmxServiceType.DUAL_ACCESS ) {
			        gatewayConfiguration.mUserName = "login4.1.DA." + gatewayConfiguration.mUserName;
			    } else if( gwServiceType == SmxServiceType.VPN_IPSEC ){
			        gatewayConfiguration.mUserName = "login4.1.VS." + gatewayConfiguration.mUserName;
			    } else if( gwServiceType == SmxServiceType.VPN_IPSEC_DA ) {
			        gatewayConfiguration.mUserName = "login4.1.V+." + gatewayConfiguration.mUserName;
			    } else if( gwServiceType == SmxServiceType.VPN_SSL || 
			               gwServiceType == SmxServiceType.VPN_SSL_DA) {
			        // No change to what we are sending
			    } else {
			        // Any other service type uses "login4.1.S.".
			        gatewayConfiguration.mUserName = "login4.1.S." + gatewayConfiguration.mUserName;
			    }
			    eLog.writeLn(String.format("VPN gtwy UserName decorated to " +
			            "session token pw: %s\n", gatewayConfiguration.mUserName));
	              
			    // The stated token length is bounded by the bytes actually received.
			    int sessionTokenLength = smxResponse.mAxl_SessionTokenLength.intValue();
			    int availableTokenBytes = ( smxResponse.mAxl_SessionToken == null ) ?
			            0 : smxResponse.mAxl_SessionToken.length;
			    // Clamped to [0, bytes received]. For example, a stated 40 with 32 bytes received
			    // copies 32; a negative length or a null token gives 0 and an empty password.
			    sessionTokenLength = Math.max( 0, Math.min( sessionTokenLength, availableTokenBytes ) );
			    
			    byte [] emtSessionTokenBytes = 
			            new byte[sessionTokenLength];
			    
			    // Make a copy of the token bytes.
			    if( sessionTokenLength > 0 ) {
			        System.arraycopy(smxResponse.mAxl_SessionToken, 
			                0, 
			                emtSessionTokenBytes, 
			                0, 
			                sessionTokenLength);
			    }
			    
			    // Save the raw bytes in case we need them.
			    gatewayConfiguration.mRawSessionToken = emtSessionTokenBytes.clone();
			    
			    // generate a string and use in the config
			    // (decoded with the platform default charset).
			    String sessTokenStr = new String( emtSessionTokenBytes );
			    
			    // An empty token yields "" here, not null.
			    gatewayConfiguration.mPassword = sessTokenStr;
	            
	            t.TRACE( TAG, "Using session token (" + 
	                        emtSessionTokenBytes.length + 
	                        " bytes) which is Base64 encoded." );					
	        }	
		}else {
		    eLog.writeLn( TAG, "No tunnel servers remain in configuration." );
		    gatewayConfiguration = null;
		}
		
		// Store the access control list in the VPN configuration
		if( gatewayConfiguration != null ) {
		    // A copy, so that the IPv6 entries are not appended to SmxData's IPv4 list again for every gateway tried.
		    Vector<SmxAccessListEntry> axl = new Vector<SmxAccessListEntry>( smxResponse.mAxl_TunnelFilter );
		    // The IPv6 entries are appended to the IPv4 list.
		    axl.addAll( smxResponse.mAxl_TunnelFilter_Ipv6 );
		    // The array is sized exactly to the list, so toArray fills this array instead of
		    // allocating a new one. Entries are in order: IPv4 first, then IPv6.
		    gatewayConfiguration.mAxl_TunnelFilter = new SmxAccessListEntry[ axl.size() ];
		    axl.toArray( gatewayConfiguration.mAxl_TunnelFilter );
	        // Only set when a configuration was built; with no tunnel server, null is returned and
	        // no filters are stored.
	        gatewayConfiguration.mDualAccess = smxResponse.mAxl_Daul_Access_Mode;
		}
		
		return( gatewayConfiguration );
	}
	
    /**
     * Fills the IKE/IPsec settings for one template onto this instance. Each case overwrites only
     * the fields it names. Anything else keeps its earlier value, so calling this twice on one
     * instance can mix templates.
     */
    public void populateFromTemplate(
            INativeVpnAdapter nativeAdapter,
            SmxData smxResponse, 
            TemplateType template ) {

		// The provider decides between a fixed cipher suite and "any" in the Cisco and SIG/VIG
		// templates.
		VpnProvider vpnProvider = nativeAdapter.getProvider();
		// These common values are set before the switch, so every template, including the default
		// case, gets them. IKE lasts 86400 s (24 × 3600, one day) and IPsec 28800 s (8 × 3600,
		// eight hours).
		mIkeLifeType = "seconds";
	    mIkeLifeValue = 86400;  
	    
	    mMobike = false;
	    mAntiReplay = true;
	    mIpsecLifeType = "seconds";
	    mIpsecLifeValue = 28800;

	    switch( template ) {

	        case QA_TEST_IPSEC:
	        {
	            mName = "QA_TEST_IPSEC";
	            mPassword = "<PASSWORD>"; 
	            mPresharedKeyType = "string";
	            mPresharedKey = "<PRESHARED_KEY>";
	            mOwnIdentityType = "key-identifier";
	            mOwnIdentityValue = "iphone_user";
	            mTunnelMode = "ipsec";
	            mHostAuthenticationMode = "pre-shared";
	            mIkeVersion=1;
	            mIkeEncryption = "aes-cbc-128";
	            mIpsecEncryption = "aes-cbc-128";
	            mIkeIntegrity = "hmac-sha1-96";
	            mIpsecIntegrity = "hmac-sha1-96";
	            mIkePhase1AggresssiveMode = true;
	            mIkeGroup = "modp-1024";
	            mUserAuthenticationMode = true;
			}
			break;

	        case QA_TEST_IPSEC_DES:
	        {
	            mName = "QA_TEST_DES";
	            mTunnelMode = "ipsec";
	            mHostAuthenticationMode = "pre-shared";
	            mPresharedKeyType = "string";
	            mPresharedKey = "<PRESHARED_KEY>";
	            mOwnIdentityType = "key-identifier";
	            mOwnIdentityValue = "iphone_user";
	            mPassword = "<PASSWORD>"; 
	            mIkeVersion=1;
	            mIkeEncryption = "3des-cbc";
	            mIpsecEncryption = "3des-cbc";
	            mIkeIntegrity = "hmac-sha1-96";
	            mIpsecIntegrity = "hmac-sha1-96";
	            mIkePhase1AggresssiveMode = true;
	            mIkeGroup = "modp-1024";
	            mUserAuthenticationMode = true;
	        }
	        break;
	        
	        case QA_TEST_IPSEC_DA:
	        {
	            mName = "QA_TEST_DA";
	            mTunnelMode = "ipsec";
	            mPresharedKeyType = "string";
	            mPresharedKey = "<PRESHARED_KEY>";
	            mOwnIdentityType = "key-identifier";
	            mOwnIdentityValue = "iphone_user";
	            mHostAuthenticationMode = "pre-shared";
	            mIkeVersion=1;
	            mIkeEncryption = "aes-cbc-128";
	            mIpsecEncryption = "aes-cbc-128";
	            mIkeIntegrity = "hmac-sha1-96";
	            mIpsecIntegrity = "hmac-sha1-96";
	            mIkePhase1AggresssiveMode = true;
	            mIkeGroup = "modp-1024";
	            mUserAuthenticationMode = true;
			}
			break;

	        case DEBUG:
	        {
	            mName = "VIG84-PSK";
	            mGatewayAddress = "203.0.113.6";
	            mPresharedKeyType = "string";
	            mPresharedKey = "<PRESHARED_KEY>";
	            mOwnIdentityType = "key-identifier";
	            mOwnIdentityValue = "iphone_user";
	            mUserName = "demo.account";
	            mInternalSubnet = "192.168.64.0/24";
	            mTunnelMode = "ipsec";
	            mHostAuthenticationMode = "pre-shared";
	            mIkeVersion=1;
	            mIkeEncryption = "aes-cbc-128";
	            mIpsecEncryption = "aes-cbc-128";
	            mIkeIntegrity = "hmac-sha1-96";
	            mIpsecIntegrity = "hmac-sha1-96";
	            mIkePhase1AggresssiveMode = true;
	            mIkeGroup = "modp-1024";
	            mUserAuthenticationMode = true;
			}
			break;

	        case CISCO_ASA_QA_IPSEC:
	        {
	            mName = "CISCO_QA_IPSEC";
	            // Cleared so create() replaces it with the session token.
	            mPassword = null;
	            mTunnelMode = "ipsec";
	            mHostAuthenticationMode = "pre-shared";
	            mPresharedKeyType = "string";
	            mOwnIdentityType = "key-identifier";
	            mIkeVersion = 1;
	            // The AuthenTec 1.0 stack gets a fixed suite; other
	            // stacks negotiate any suite.
	            if( vpnProvider == VpnProvider.AUTHENTEC_1_0 ) {
	                mIkeEncryption = "3des-cbc";
	                mIpsecEncryption = "3des-cbc";
	                mIkeIntegrity = "hmac-sha1-96";
	                mIpsecIntegrity = "hmac-sha1-96";
	                mIkeGroup = "modp-1024";
	            } else {
	                mIkeEncryption = "any";
	                mIpsecEncryption = "any";
	                mIkeIntegrity = "any";
	                mIpsecIntegrity = "any";
	                mIkeGroup = "any";
	            }
	            mIkePhase1AggresssiveMode = true;
	            mUserAuthenticationMode = true;
			}
			break;

	        case CISCO_ASA_DEV_IPSEC:
	        {
	            mName = "CISCO_DEV_IPSEC";
	            mPassword = null;
	            mTunnelMode = "ipsec";
	            mHostAuthenticationMode = "pre-shared";
	            mPresharedKeyType = "string";
	            mOwnIdentityType = "key-identifier";
	            mIkeVersion = 1;
	            // The AuthenTec 1.0 stack gets a fixed suite; other
	            // stacks negotiate any suite.
	            if( vpnProvider == VpnProvider.AUTHENTEC_1_0 ) {
	                mIkeEncryption = "3des-cbc";
	                mIpsecEncryption = "3des-cbc";
	                mIkeIntegrity = "hmac-sha1-96";
	                mIpsecIntegrity = "hmac-sha1-96";
	                mIkeGroup = "modp-1024";
	            } else {
	                mIkeEncryption = "any";
	                mIpsecEncryption = "any";
	                mIkeIntegrity = "any";
	                mIpsecIntegrity = "any";
	                mIkeGroup = "any";
	            }
	            mIkePhase1AggresssiveMode = true;
	            mUserAuthenticationMode = true;
			}
			break;

	        case CISCO_ASA_PROD_IPSEC:
	        {
	            mName = "CISCO_PROD_IPSEC";
	            mPassword = null;
	            mTunnelMode = "ipsec";
	            mHostAuthenticationMode = "pre-shared";
	            mPresharedKeyType = "string";
	            mOwnIdentityType = "key-identifier";
	            mIkeVersion = 1;
	            // The AuthenTec 1.0 stack gets a fixed suite; other
	            // stacks negotiate any suite.
	            if( vpnProvider == VpnProvider.AUTHENTEC_1_0 ) {
	                mIkeEncryption = "3des-cbc";
	                mIpsecEncryption = "3des-cbc";
	                mIkeIntegrity = "hmac-sha1-96";
	                mIpsecIntegrity = "hmac-sha1-96";
	                mIkeGroup = "modp-1024";
	            } else {
	                mIkeEncryption = "any";
	                mIpsecEncryption = "any";
	                mIkeIntegrity = "any";
	                mIpsecIntegrity = "any";
	                mIkeGroup = "any";
	            }
	            mIkePhase1AggresssiveMode = true;
	            mUserAuthenticationMode = true;
			}
			break;

	        // The three environments share one configuration and differ only in mName. The inner
	        // switch chooses the name.
	        case SIG_VIG_DEV:
	        case SIG_VIG_QA:
	        case SIG_VIG_PROD: {
	        	switch( template ) {
	        	case SIG_VIG_DEV:
	        		mName = "SIG_VIG_DEV";
	        		break;
	        	case SIG_VIG_QA:
	        		mName = "SIG_VIG_QA";
	        		break;
	        	case SIG_VIG_PROD:
	        		mName = "SIG_VIG_PROD";
	        		break;
	        	default:
	        		break;
	        	}
	            // No preshared key or own identity is set here. They come only from the SMX group
	            // credentials in create().
	            mTunnelMode = "ipsec";
	            mHostAuthenticationMode = "pre-shared";
	            mPresharedKeyType = "string";
	            mOwnIdentityType = "key-identifier";
	            mIkeVersion=1;
	            // The AuthenTec 1.0 stack gets a fixed suite; other
	            // stacks negotiate any suite.
	            if( vpnProvider == VpnProvider.AUTHENTEC_1_0 ) {
	                mIkeEncryption = "3des-cbc";
	                mIpsecEncryption = "3des-cbc";
	                mIkeIntegrity = "hmac-sha1-96";
	                mIpsecIntegrity = "hmac-sha1-96";
	                mIkeGroup = "modp-1024";
			       } else {
			    	   mIkeEncryption = "any";
			           mIpsecEncryption = "any";
			           mIkeIntegrity = "any";
			           mIpsecIntegrity = "any";
			           mIkeGroup = "any";
			       }
	            mIkePhase1AggresssiveMode = true;
	            mUserAuthenticationMode = true;
			}
			break;

	        case IPSEC_PSK_V1_AES_SHA1_AG_G2_XAUTH: 
	        {
	            mName = "IPSEC_PSK_V1_AES_SHA1_AG_G2_XAUTH";
	            mTunnelMode = "ipsec";
	            mHostAuthenticationMode = "pre-shared";
	            mIkeVersion=1;
	            mIkeEncryption = "aes-cbc-128";
	            mIpsecEncryption = "aes-cbc-128";
	            mIkeIntegrity = "hmac-sha1-96";
	            mIpsecIntegrity = "hmac-sha1-96";
	            mIkePhase1AggresssiveMode = true;
	            mIkeGroup = "modp-1024";
	            mUserAuthenticationMode = true;
			}
			break;

	        case IPSEC_PSK_V1_AES_SHA1_AG_G2: 
	        {
	            mName = "IPSEC_PSK_V1_AES_SHA1_AG_G2";
	            mTunnelMode = "ipsec";
	            mHostAuthenticationMode = "pre-shared";
	            mIkeVersion=1;
	            mIkeEncryption = "aes-cbc-128";
	            mIpsecEncryption = "aes-cbc-128";
	            mIkeIntegrity = "hmac-sha1-96";
	            mIpsecIntegrity = "hmac-sha1-96";
	            mIkePhase1AggresssiveMode = true;
	            mIkeGroup = "modp-1024";
	            // The same suite as the XAUTH template above, but with user authentication off.
	            mUserAuthenticationMode = false;
			}
			break;

	        // Unknown templates get only the common lifetime, MOBIKE and anti-replay values set
	        // above.
	        default:
	            break;
		}
	}
}
