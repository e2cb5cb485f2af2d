/*
 * Holds the numeric identifiers used to encode and decode the protocol units of this exchange, and
 * wraps one exchange's buffers around a builder and a parser. The constructor clears the list
 * count and default service in the caller's SmxData. It then hands the same SmxData, service type
 * and single-slot RssBuffer arrays to both an SmxPuBuilder and an SmxPuParser, so a buffer put in
 * a slot by one is visible to the other. The public build and parse methods only forward to those
 * two objects and return their int results. The encryption flag is static, so every instance
 * shares it and each construction resets it.
 */
package com.att.agnclient.vpnAuthorization;

import com.att.agnclient.logging.EventLog;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Constants written with a (byte) or (short) cast that have their top bit set are stored as
 * negative numbers. Bytes or shorts read from a buffer must therefore be compared in the same
 * type, or both sides must be masked.
 */
public class SmxProtocolUnit {
    /**
     * Public, static and not final, so a change made anywhere applies to every user of the class
     * at once.
     */
    public static int MAX_SVM_PU_LEN = 1024;
	private static final String TAG = SmxProtocolUnit.class.getSimpleName();
	/**
	 * Fetched once when the class is initialized and shared by all instances.
	 */
	static EventLog eLog = EventLog.getInstance();


	static class FFA1
	{
		//Focus v6 message
		//----------------
		static final short FOCUSV6_LIST_ENTRY  = (short) 0xFFA1;
		static final short FOCUSV6_IP_ADDRES_LT  = (short) 0x0001;
	}

	/**
	 * Unlike FFA1, these are instance fields that are neither static nor final, so each EE32
	 * object carries its own copy of the defaults and a change to one object does not affect
	 * another.
	 */
	static class EE32
	{
		/**
		 * 0xEE32 exceeds 0x7FFF, so the cast stores it as the negative short -4558.
		 */
		short PU_ID = (short) 0xEE32;
		byte  REQUESTER_ACCOUNT_ID_LT = (byte) 0x11;
		String REQUESTER_ACCOUNT_ID = "USLIG";
		byte  REQUESTER_USER_ID_LT = (byte) 0x12;
		String REQUESTER_USER_ID = "LIG_USR";
		byte  REQUESTER_USER_PSWD_LT = (byte) 0x13;
		String REQUESTER_USER_PSWD = "DUMMY";
		byte  QUERY_ACCOUNT_ID_LT = (byte) 0x21;
		byte  QUERY_USER_ID_LT = (byte) 0x22;
		byte POE_TYPE_LT = (byte) 0x29;
		byte POE_TYPE = (byte) 0x03;
		byte POE_ID_LT = (byte) 0x2A;
		byte POE_ID = (byte) 0x04;
		byte MPN_IPHOST_LT =(byte) 0x31;
		byte SNA_APPL_LIST_LT =(byte) 0x32;
		byte SERVICE_TYPE_LT =(byte) 0x33;
		byte LINE_TYPE_LT =(byte) 0x34;
		byte SESSTOKN_LT =(byte) 0x36;
		byte PRIVATE_LINE_IND_LT =(byte) 0x37;
		//IpAclFormatType
		byte IP_ACL_FMT_LT = 0x54;
		byte IP_ACL_FMT = 0x00;

		byte RSP_BUFFER_SIZE_LT = 0x55;

		//User or client ip v6 address
		byte CLIENT_IPV6_ADDR_LT = 0x56;
		byte USER_IPV6_ADDR_LT = 0x57;

		//Mobile device data.
		byte MOBILE_IMEI_INFO_LT = 0x58;
		byte MOBILE_PHONE_NUMBER_LT = 0x59;
		byte MOBILE_DEVICE_TYPE_LT = 0x5A;
		byte MOBILE_DEVICE_ID_LT = 0x5B;
	}

	/**
	 * Each constant carries a CEP type byte, an optional dual-access partner, a login string and a
	 * gateway decoration, all fixed at construction and exposed through read-only getters.
	 */
	public enum SmxServiceType
	{
		/**
		 * 255 does not fit in a signed byte, so the constructor's cast stores UNDEFINED's CEP type
		 * as -1; getCepType therefore returns -1 here, not 255.
		 */
		UNDEFINED(255, null, "0", "0"),
		VPN_DEFAULT(0, null, "0", "0"),
		LAN_DIAL(3, null, "0", "0"),
		IP_DIAL(5, null, "0", "0"),
		INTERNET(6, null, "6", "0"),
		ATS_DIAL(7, null, "0", "0"),
		DUAL_ACCESS(9, null, "9", "0"),
		MAIL_ACCESS(10, null, "0", "0"),
		LAN_DIAL_V2(11, null, "0", "0"),
		FIXED_IP(12, null, "0", "0"),
		TUNNEL_PPTP_IP_ONLY(13, null, "0", "0"),
		TUNNEL_PPTP_MULTI_PROTOCOL(14, null, "0", "0"),
		TCP_TUNNELING(15, null, "0", "0"),
		VPN_IPDIAL_3D(17, null, "H", "IDA"),
		VPN_IPSEC_DA(18, null, "I", "V+"),
		/**
		 * Names VPN_IPSEC_DA as its partner, so it must stay declared after that constant: enum
		 * constants are created in declaration order, and an earlier one cannot refer to a later
		 * one in its arguments.
		 */
		VPN_IPSEC(16, VPN_IPSEC_DA, "G", "VS"),
		VPN_SSL_DA(21, null, "L", "VSDA"),
		/**
		 * As with VPN_IPSEC, the partner VPN_SSL_DA is declared first; getDualAccess on VPN_SSL
		 * returns VPN_SSL_DA, whose CEP type is 21.
		 */
		VPN_SSL(20, VPN_SSL_DA, "K", "SSL"),
		SSL_BROWSER(22, null, "0", "0"),
		MBL_DEFAULT_SVC(26, null, "Z", "0");

		/**
		 * These initial values are always replaced, because the constructor assigns all four
		 * fields.
		 */
		private byte mCepType = 0;
		private String mLoginString = "0";
		private String mGatewayDecoration = "0";
		private SmxServiceType mDualAccess;

		public String loginString() {
			return mLoginString;
		}
		public String gatewayDecoration() {
			return mGatewayDecoration;
		}
		public byte getCepType() {
			return mCepType;
		}

		/*	Cep Types
		 * 	CEP_INTERNET                 0x06  attws-ip
		 *  CEP_SSL                      0x14  ssl only
		 *  CEP_SSL_DUAL                 0x15  dual access 3rd party
		 *  CEP_TUNNEL_IPSEC             0x10  remote access (dual access)
		 */
		SmxServiceType(int cepType, SmxServiceType dualAccess, String loginString, String gatewayDecoration ) {
			// The narrowing cast keeps only the low eight bits of cepType; values 0 to 127 pass
			// through unchanged, while 255 becomes -1.
			mCepType = (byte) cepType;
			mDualAccess = dualAccess;
			mLoginString = loginString;
			mGatewayDecoration = gatewayDecoration;
		}

		/**
		 * Falls back to the constant itself when no partner was given, so the result is never
		 * null: INTERNET.getDualAccess() returns INTERNET, while VPN_IPSEC.getDualAccess() returns
		 * VPN_IPSEC_DA.
		 */
		public SmxServiceType getDualAccess() {
			return mDualAccess == null ? this : mDualAccess;
		}
	}

	public static enum MobileDeviceType {
		/**
		 * The leading zero in 04 and 05 makes them octal literals; they equal 4 and 5, but a digit
		 * 8 or 9 written this way would not compile.
		 */
		HANDSET((byte) 04),
		TABLET((byte)05),
		/**
		 * RESERVED and UNKNOWN share the byte code -1, so getByteCode alone cannot tell them
		 * apart.
		 */
		RESERVED((byte)-1),
		UNKNOWN((byte)-1);

		/**
		 * Package-private and not final, so code in this package can change a constant's code for
		 * the whole program.
		 */
		byte byte_code;

		MobileDeviceType(byte byte_code) {
			this.byte_code = byte_code;
		}

		public byte getByteCode() {
			return byte_code;
		}

	}


	// constants
	static final int LLIDSIZE = 4; //  Size of an LLID

	static final byte SMIX_LIST2_COUNT_LTID=0x42;

	/**
	 * 0x0695 is 1685, which needs two bytes, unlike the single-byte LT values around it; the cast
	 * is not needed for it to fit in a short.
	 */
	static final short USER_SERVICE_DATA_LT = ((short)0x0695);

	static final byte MDM_LIST_LLID= (byte) 0x97;
	static final byte MDM_LIST_ENTRY_LLID=((byte)0x98);
	static final byte MDM_IP_ADDRESS_LT=((byte)0x01);
	static final byte MDM_ORDER_LT=((byte)0x02);
	static final byte MDM_NETWORK_IND_LT=((byte)0x03);
	static final byte MDM_TYPE_IND_LT =((byte)0x04);
	static final byte EA_VERSION_LTID=0x70;
	/**
	 * The int literals 0x0004 to 0x0006 fit in a byte, so they are stored as 4, 5 and 6 without a
	 * cast.
	 */
	static final byte RSS_ENCRYPT_REQ=0x0004;
	static final byte RSS_ENCRYPT_RSP=0x0005;
	static final byte RSS_ENCRYPT_2WAY=0x0006;
	static final byte ENCR_TOKEN_LTID=0x06;
	static final byte ENCR_TYPE_LTID=0x07;
	static final byte ENCR_KEY_NUM_LTID=0x08;
	static final byte MOBILE_IMEI_INFO=(byte)0x6A;
	/**
	 * 0x7FFFFFFF equals Integer.MAX_VALUE, 2147483647; adding 1 to it as an int wraps to
	 * Integer.MIN_VALUE.
	 */
	static final int USER_SERVICE_DATA=0x7FFFFFFF;

	/**
	 * Static, so one value is shared by every instance; each constructor call sets it from
	 * ENCRYPTION_OFF, replacing any earlier setEncryptionOn or setEncryptionOff.
	 */
	private static boolean mEncryptionOff = false;

	static final String PROD_ID = "ANDROID";
	static final short PROD_VERSION = 1;
	static final short PROD_RELEASE = 0;
	static final short PROD_MOD = 0;

// Communication Management PU ID's
	static final short CS_DATA_HDR_ID = (short)0x1000;
	static final short PU_COMMON_HDR_ID = (short)0x1100;

	/**
	 * 0xEE0A and 0xEE09 exceed 0x7FFF, so the casts make them the negative shorts -4598 and -4599.
	 */
	static final short COMM_MGR_CONTROL_ID = (short)0xEE0A;		// Communication Manager Control PU ID
	static final short COMM_MGR_RETURN_CODE_ID = (short)0xEE09;		// Communication Manager Return Code PU ID

// Service Manager PU ID's
	static final short CLIENT_SM_DATA_ID = (short)0x80;		// Client to Service Manager Data PU ID
	static final short SM_CLIENT_DATA_ID = (short)0x81;		// Service Manager Client Data PU ID

// SM Macro ID's
	static final short SM_GDS_ID = (short)0x1640;		// GDS / SM Client Data Macro ID

// Generic Data Service Client PU ID's
	static final short REQUEST_ITEMS_ID = (short)0x11;					//  Request Data PU ID
	static final short RESPONSE_ITEMS_ID = (short)0x10;					//  Item List PU ID (Response)
	static final short STATIC_ITEMS_ID = (short)0xFF80;					//  Static Item List
	static final short DYNAMIC_ITEMS_ID = (short)0xFF81;					//  Dynamic Item List
	static final short RIG_ITEMS_ID = (short)0xC0;					// Request Item Group
	static final short ECHO_TO_SERVER_ID = (short)0xFF83;					//ECHO_TO_SERVER
    static final short ECHO_TO_CLIENT_ID = (short)0xFF82;					//ECHO_TO_CLIENT
	static final short SRV2_DATA_ID= (short)0xFF84;
	static final short SD_EXCEPT_ITEMS_ID = (short)0xFF90;
    
//NET-ASSIST GDS PU LTID's

	static final byte RIG_LIST_COUNT_LTID = 0x60;					//RIG List Count of LLid's
	static final byte REQ_TYPE_LTID = 0x0E;					//REQ Type  for  POE's Internet/Mail Access
	/**
	 * (byte)0xFF is -1; a byte read from a buffer equals this constant directly, but (b & 0xFF)
	 * gives 255 and would not.
	 */
	static final byte REQ_IND_NONE = (byte) 0xFF;					//Request Processing Indicator

    static final short RIG_LIST1_ID = (short)0x90;					//RIG List1 (RIG_ITEMGRP_ADDRESSLIST)
	static final byte RIG_LIST1_ADDR_LTID = 0x01;					//IP IPV4 Addresslist
	static final byte RIG_LIST1_NET_LTID = 0x02;					//Network Type
	static final byte RIG_LIST1_TYPE_LTID = 0x03;					//IP address type.
    static final short RIG_LIST1_ENTRY_ID = (short)0x91;					//RIG List entry(PU_RIG_ITEM_LIST)


    //Mobility GW LTID's

    static final short MPN_SERVICE_LIST_ID = (short)0x60;  	//MPN Service List  Id
	static final short MPN_IPHOST_LIST_ID = (short)0x70;  	//MPN IP host List  Id

	static final byte SESSTOKN_TYPE_LTID = 0x6E;				//Session Token type and validity interval

	/**
	 * Private and final, this is the only value the constructor ever copies into mEncryptionOff.
	 */
	private static final boolean ENCRYPTION_OFF = true;
	static final boolean USE_BASE64_SESSION_TOKEN = true;

	/**
	 * The UNDEFINED default is replaced by the constructor's serviceType argument, which is also
	 * passed to the builder and parser. A later reassignment of this field would not reach them,
	 * since they already hold the value.
	 */
	private SmxServiceType mSvcType = SmxServiceType.UNDEFINED;

	static final byte SM_CL_LINETYPE_LTID= (byte)0x97;				//line type LTID

	//SM PU ID's
	static final byte SM_EYECATCHER_LTID=(byte)0xF2;				//eyecatcher
	static final byte SM_VERSION_LTID=(byte)0xF1;    				//SM Version

	//SM Client PU LT's
	static final byte RR_CORR_LTID=(byte)0xF3;  			//returned rr_corr as Bin4
	static final byte RETURN_ADDRESS_LIST_LTID =(byte)0x99;    		//Return address list
	static final byte SMRS_LIST_LLID =(byte)0x99;			//SMRS list LLid
	static final byte SMRS_LIST_ENTRY_LLID=(byte)0x9A;           //SMRS entry LLid
	static final byte SMRS_IP_ADDRESS_LTID=(byte)0x01;         //IP host address as ASC
	static final byte SMRS_DESC_LTID=(byte)0x02;				//SMRS host description
	static final byte SMRS_NETWORK_IND_LTID=(byte)0x03;		//network indicator:byte-1 MPN

	//Client-SM PU ID's
	static final byte CFG_DATA= (byte)0x14;					//sent configuration to client
	//LTID's
	static final byte APPLICATION_NAME_LTID = (byte)0x03;				//Signon application name
	static final byte PRODUCT_ID_LTID = (byte)0x01;
	static final byte PRODUCT_VERSION_LTID =(byte)0x81;
	static final byte PRODUCT_RELEASE_LTID = (byte)0x82;
	static final byte PRODUCT_MODIFICATION_LTID = (byte)0x83;
	static final byte PRINCIPAL_ID_LTID = (byte)0x10;
	static final byte AUTH_SYSTEM_ID_LTID=(byte)0x13;
	static final byte CEP_TYPE_LTID=(byte)0x01;
	static final byte CONFIRM_PROCESS_LTID = (byte)0x02;
	static final byte REASON_CODE_LTID =(byte)0x03;
	static final byte STATUS_CODE_LTID =(byte)0x01;
	static final byte RETURN_CODE_LTID =(byte)0x02;
	/**
	 * These match getCepType values in SmxServiceType. 0x06 is INTERNET's 6. 0x14 and 0x15 are
	 * VPN_SSL's 20 and VPN_SSL_DA's 21. 0x10 and 0x12 are VPN_IPSEC's 16 and VPN_IPSEC_DA's 18.
	 * Editing one side without the other breaks the match.
	 */
	static final byte CEP_TYPE_INTERNET =(byte)0x06;
	static final byte CEP_TYPE_SSL =(byte)0x14;
	static final byte CEP_TYPE_SSL_DUAL =(byte)0x15;
	static final byte CEP_TYPE_TNL_IPSEC =(byte)0x10;
	static final byte CEP_TYPE_TNL_IPSEC_DUAL =(byte)0x12;

	SmxServiceType foo;

    /**
     * Handed only to the builder; the parser does not receive it.
     */
    private ByteBuffer mIoBuf = null;

	//directly mapped to the Bufs passed to constructor
	RssBuffer mAxl_SessionData[] = new RssBuffer[1];

    /**
     * A null smxData makes the constructor throw NullPointerException, since it writes two of its
     * fields before creating the builder or parser.
     */
    private SmxData mSmxData = null;
    /**
     * The constructor leaves element 0 of this array and of the RSA array null; only the session
     * slot is filled before the builder and parser are created.
     */
    private RssBuffer mAxl_PayloadData[] = new RssBuffer[1];
    private RssBuffer mAxl_RsaData[] = new RssBuffer[1];


    private SmxPuParser mPuParser = null;

    private SmxPuBuilder mPuBuilder = null;

    //Constructor for the general Client Management PU's
    public SmxProtocolUnit(SmxServiceType serviceType, RssBuffer pu, ByteBuffer ioBuf, SmxData smxData) {

        this.mSmxData = smxData;
		mIoBuf = ioBuf;

		// Puts the caller's buffer in the session slot before the builder and parser exist, so
		// both start out seeing it.
		mAxl_SessionData[0] = pu;
        // Resets the list count and default service in the caller's SmxData, so values left from
        // an earlier exchange with the same object are cleared before building starts.
        mSmxData.mAxl_SmxListCount = 0;
        mSmxData.mDefaultService = SmxServiceType.UNDEFINED;

		// Overwrites the static flag for all instances, not only this one.
		mEncryptionOff = ENCRYPTION_OFF;
        mSvcType = serviceType;

        // Created only after the fields above are set, because it receives their current values
        // and array references.
        mPuBuilder = new SmxPuBuilder(mIoBuf,
        						      mAxl_SessionData,
        						      mSmxData,
        						      mAxl_RsaData,
        						      mSvcType,
        						      mAxl_PayloadData);
        // Gets the same arrays, SmxData and service type as the builder, but no ioBuf.
        mPuParser = new SmxPuParser(mAxl_SessionData,
        						      mSmxData,
        						      mAxl_RsaData,
        						      mSvcType,
        						      mAxl_PayloadData);

	}

	/**
	 * Package-private static accessors for the shared flag; a change made through them lasts only
	 * until the next instance is constructed.
	 */
	static boolean isEncryptionOff() { return mEncryptionOff; }
	static void setEncryptionOn() { mEncryptionOff = false; }
	static void setEncryptionOff() { mEncryptionOff = true; }

    /**
     * Forwards to the builder and returns its result unchanged; an UnsupportedEncodingException
     * from the builder propagates to the caller.
     */
    public int BuildAuthRequestPacket() throws UnsupportedEncodingException {
        return mPuBuilder.BuildAuthRequestPacket();
    }

    public int buildQueryUserPacket() throws UnsupportedEncodingException {
        return mPuBuilder.buildQueryUserPacket();
    }

    /**
     * Forwards to the parser, which holds the same session, payload and RSA slots the builder
     * uses.
     */
    public int ParseResponsePacket() {
        return mPuParser.ParseResponsePacket();
    }
    /**
     * Calls the parser's parserQueryUserResponsePacket; the public name here differs from the one
     * it calls.
     */
    public int ParseQueryUserResponsePacket() {
        return mPuParser.parserQueryUserResponsePacket();
    }

	// Preliminary Authorization PU ID's
	static final byte MD5_ENCRYPT_REQ =(byte)0x1;					//MD5 Encryption request
	static final byte MD5_ENCRYPT_RSP =(byte)0x2;					//MD5 Encryption response
	static final byte MD5_ENCRYPT_2WAY = (byte)0x3;					//MD5 2 way MD5 hash
	static final byte NO_ENCRYPT = 0x00;

	//auth/ svc LTID's
	static final byte AUTH_SVCS_MATRIX_LT=(byte)0xBF;
	static final byte PW_RULES_MATRIX_LTID = (byte)0xAB;

	static final byte XP_SWITCH_IND_LTID=(byte)0xAA;					//encr indicator
 	static final byte MOBILE_ENFORCE_SS_PW_LTID = (byte)0xB3;
	static final byte AUTH_PROXY_LTID = (byte)0xB1;
	static final byte PROXY_LTID = (byte)0xB0;

	static final byte ACCESS_LIST_COUNT_LTID=(byte)0xAF;
	static final short ACCESS_LIST_ITEM_ID=(short)0xB0;
	static final byte ACCESS_LIST_IND_LTID=0x41;
	static final byte ACCESS_LIST_DATA_LTID=(byte)0x94;


	static final byte REQ_IND_NEXT_CODE_CORRECTION = 0x11;				//input next code to ACE
	static final byte REQ_IND_SECURE_ID_CERT = 0x02;				//input secure id pasw to ACE
	static final byte REQ_IND_PASSWORD_CERT =0x01;				//autheticate password
	static final byte REQ_IND_PASSWORD_CORRECTION= 0x10;				//input new pasw
	/**
	 * 0x000 is simply 0.
	 */
	static final byte REQ_IND_INTRODUCTION= 0x000;				//invoke the intriduction
	/**
	 * Written in decimal: 18 is 0x12, just after the 0x10 and 0x11 correction indicators above.
	 */
	static final byte REQ_IND_NEW_PIN_CORRECTION = (byte)18;

	//Request / Result Indicator
	static final byte REQUEST_INDICATOR_LTID = (byte)0x90;
	static final byte RESULT_INDICATOR_LTID = (byte)0x91;
	static final byte RESULT_REASON_LTID = (byte)0x92;
	static final byte RESULT_TEXT_LTID = (byte)0x93;
	static final byte RESPONSE_AREA_CTR_LTID = 0x02;

	//NET auth info
	static final byte AUTH_ID_TYPE_LTID=(byte)0x21;
	/**
	 * Several values in this group repeat: 0x22, 0x23 and 0x24 each appear under two names, so the
	 * number alone cannot tell which of these names a field belongs to.
	 */
	static final byte AUTH_ID_LTID=0x22;
	static final byte AAUTH_ID_LTID=0x11;
	static final byte PRN_DESC_LTID=0x22;
	static final byte SD_NEXT_CARDCODE_LTID=0x23;
	static final byte SD_NEW_PIN_LTID=0x24;
	static final byte AUTH_TOKEN_LTID=0x23;
	static final byte NEW_AUTH_TOKEN_LTID=0x24;
	static final byte EXPIRING_PSWD_LTID=0x25;
	static final byte CAPABILITY_FLAGS_LTID = (byte) 0x80;

	static final byte AUTH_TYPE_LTID=0x26;
	static final byte AUTH_METHOD_LTID=0x12;
	static final byte SERVICE_DATA_IND_LTID=0x37;
	static final byte PFS_ENABLED_LTID=0x33;
	static final byte SESSTOKN_IND_LTID=0x36;
	static final byte AUTO_RECONNECT_IND_LT =(byte)0x37;
	static final byte PREFER_IPV6 = (byte)0x46;
	static final byte TRY_OTHER_IP_VERSION_LTID = (byte)0x47;

	//auth menagement Functions
	static final byte AUTH_METHOD_RACF=1;
	static final byte AUTH_METHOD_SECUREID=2;
	static final byte AUTH_METHOD_LDAP=5;
	static final byte AUTH_METHOD_RADIUS=4;
	static final byte AUTH_METHOD_SAFEWORD_RAD=9;
    static final byte AUTH_METHOD_INTERNAL=10;
    static final byte ST_CLEAR_ON_USER_DISC_LT = (byte)0x36; //- security and token validity interval
	static final byte ST_VALIDITY_UNITS_LT = (byte)0x35; //- security and token validity interval
	static final byte ST_VALIDITY_INTERVAL_LT = (byte)0x34; //- security and token validity interval
	static final byte FF92_PFS_ENABLED_LTID = (byte)0x23; //- PFS enabled LTID within the FF92 list

	//auth type defaults
	static final byte AUTH_METHOD=(byte)0x58;

	//auth svc_dat LTID's
	static final byte DYNAMIC_OVERRIDE_LTID=(byte)0xAD;
	static final byte DYNAMIC_FREQUENCY_LTID=(byte)0xAC;
	static final byte USER_SERVICE_DATA_LTID=(byte)0x95;
	
	//static constants for PSV access
	static final short PSV_TNL_DUAL_ACCESS=0x06;
	static final short PSV_DOMAIN_NAME=0x0D;
	static final short PSV_DOMAIN_SUFFIX1=0x0E;
	static final short PSV_DOMAIN_SUFFIX2=0x0F;
	static final short PSV_DOMAIN_SUFFIX3=0x10;
	static final short PSV_DOMAIN_SUFFIX4=0x11;
	static final short PSV_DOMAIN_SUFFIX5=0x12;
	
	static final short PSV_SSL_ONLY_SERVER_LTID=0x27;
	static final short PSV_SSLT_PROXY_LTID =0x19;
	static final short PSV_SSLT_FAILOVER_LTID =0x1A;
	static final short PSV_NUM_IPSEC_TRIES_LTID =0x28;
	static final short PSV_MOBIKE_IND_LTID =0x2F;

	//DEFAULT SERVICE LOCATION GROUP
	static final int ACL_NETWORK_LOCATION_LTID=0xC1; //enum
	/**
	 * This group and the ACL address group are int, not byte. A byte holding 0xC2 reads as -62, so
	 * a test against these constants must use (b & 0xFF) or it never matches.
	 */
	static final int ACL_SERVER_ID_LTID=0xC2; //text
	static final int ACL_SERVER_PASSWORD_LTID=0xC3; //text
	static final int ACL_IDLE_WAIT_TIME_LTID=0xCE; //int
	static final int ACL_RETRANSMIT_INT_LTID=0xCF;
	static final int ACL_MAX_RETRANS_LTID=0xD0;
	static final int ACL_NAT_PORT_INT_LTID=0xD1;
	static final int ACL_MOBILE_SERVER_ID_LTID=0xD5;
	static final int ACL_MOBILE_SERVER_PWD_LTID=0xD6;

	//ACL address LTIDs
	static final int ACL_ADDR_LTID=0xB6;
	static final int ACL_ALT_ADDR_LIST_LTID=0xB7;
	static final int ACL_ALT_ADDR_LTID=0xB8;
	static final int ACL_ADDR_MASK_LTID=0xB9;
	static final int ACL_FLAG_LTID=0xBA;
	static final int ACL_RMTSERV_ADDR_LTID=0xBB;
	static final int ACL_AUTHSERV_ADDR_LTID=0xBD;

	//DEFAULT SERVICE HOST CAPABILITY
	static final byte ACL_HOST_CAPABILITY_ASA=(byte)0x09;
	static final byte ACL_HOST_CAPABILITY_SIG =(byte)0x10;
	static final byte ACL_HOST_CAPABILITY_VIG =(byte)0x14;
	static final int ACL_HOST_CAPABILITY_LTID=0xBD;

	//ACL2 list LTIDs
	static final short ACL2_LIST_ID=(short)0xFF92;
	static final byte ACL2_HOST_ADDRESS_LTID=0x01;
	static final byte ACL2_HOST_ADDR_CHAR_LTID=0x02;
	static final byte ACL2_SUBNET_MASK_LTID=0x03;
	static final byte ACL2_SUB_MASK_CHAR_LTID=0x04;
	static final byte ACL2_NETGW_ADDR_LTID=0x05;
	static final byte ACL2_NETGW_ADDR_CHAR_LTID=0x06;
	static final byte ACL2_ACCOUNT_LTID=0x07;
	static final byte ACL2_HOST_TYPE_LTID=0x08;
	static final byte ACL2_DESCRIPTION_LTID=0x09;
	static final byte ACL2_MENU_NAME_LTID=0x0A;
	static final byte ACL2_PORT_ID_LTID=0x0B;
	static final byte ACL2_NETWORK_ID_LTID=0x0C;
	static final byte ACL2_PROTOCOL_LTID=0x0D;
	static final byte ACL2_MULTIHOST_TIMEOUT_LTID=0x0E;
	static final byte ACL2_GROUP_NAME_LTID=0x0F;
	static final byte ACL2_GROUP_TYPE_LTID=0x10;
	static final byte ACL2_SERVICE_NAME_LTID=0x11;
	static final byte ACL2_HOST_CAPABILITY_LTID=0x12;
	static final byte ACL2_SERVER_ID_LTID=0x13;
	static final byte ACL2_SERVER_PASSWORD_LTID=0x14;
	static final byte ACL2_IKE_UDP_PORT_LTID=0x15;
	static final byte ACL2_ANDROID_GROUP_ID_LTID=0x1F;
	static final byte ACL2_ANDROID_GROUP_PW_LTID=0x20;

	//ACL2 IPv6 list LTIDs
	static final short ACL2_LIST_V6_ID=(short)0xFF95;
	static final byte ACL2_V6_PREFIX_LT=0x01;
	static final byte ACL2_V6_IP_ADDR_LTID=0x02;
	static final byte ACL2_V6_GROUP_TYPE_LTID=0x03;
	static final byte ACL2_V6_HOST_TYPE_LTID=0x04;
	static final byte ACL2_V6_PROTOCOL_TYPE_LTID=0x05;
	static final byte ACL2_V6_NW_LOCATION_LTID=0x06;
	static final byte ACL2_V6_IDLE_ACT_TIM_LTID=0x07;
	static final byte ACL2_V6_HOSTNAME_LTID=0x08;
	static final byte ACL2_V6_HOST_CAPABILITY_LTID=0x0C;
	static final byte ACL2_V6_ACL_FLAG_LTID=0x0D;
	static final byte ACL2_V6_ANDROID_GROUP_ID_LTID=0x11;
	static final byte ACL2_V6_ANDROID_GROUP_PW_LTID=0x12;
	static final byte ACL2_V6_PFS_ENABLED_LTID=0x15;

	//session token LTIDs
	static final byte SESTKN_TYPE_IND_LTID=(byte)0xA0;

	static final byte SESTKN_INDICATOR_LTID=(byte)0x96;

	static final byte SESSION_TOKEN_LTID=0x0A;

	static final byte GCM_PROJECT_ID_LT = (byte)0xC1;

	static final byte SMRS_COUNT_LT = (byte)0xC4;

	static final byte AND_MDM_ENABLED_IND = (byte)0xC3;

	//Authentication app LTID's

	static final byte CFG_FAILURE_DATA_LT= (byte)0x89;
	
	//NET-AUTH-ACCT-GDS
	
	static final byte AUTH_ACCT_UID = 0x01;	

	//NEW GDS Application PUs

	static final short AUTH_NAME_REQ_ID = (short)0xEE30;	// authentication request.
	
	static final short CHANGE_PSWD_REQ_ID = (short)0xEE18;	// change password request.
	static final short DSC_DEVICE_IND_ID = (short)0xEE12;	// disconnect device indicator.
	static final short UPDATE_SEC_INFO_REQ_ID = (short)0xEE28;	// update security info request.
	static final short UPDATE_PIN_USER_REQ_ID = (short)0xEE26;	// update pin user request.

	static final short ACCT_DATA_REQ_ID = (short)0xEE14;  // acct-data request

	static final short UPDATE_USER_REQ_ID = (short)0xEE24;	// update user request.
	static final short DEL_USER_REQ_ID = (short)0xEE22;
	static final short ADD_USER_REQ_ID = (short)0xEE20;         // Add USER-Request
	
	/**
	 * Each response ID in this block is its request ID plus one. For example, AUTH_NAME_REQ_ID
	 * 0xEE30 pairs with AUTH_PRINCIPAL_RSP_ID 0xEE31, and CHANGE_PSWD_REQ_ID 0xEE18 with
	 * CHANGE_PSWD_RSP_ID 0xEE19.
	 */
	static final short AUTH_PRINCIPAL_RSP_ID = (short)0xEE31;
// response PU's	
	static final short DSC_DEVICE_RSP_ID = (short)0xEE13;
	static final short CHANGE_PSWD_RSP_ID = (short)0xEE19; 
	static final short UPDATE_SEC_INFO_RSP_ID = (short)0xEE29;
	static final short UPDATE_PIN_USER_RSP_ID = (short)0xEE27;
	static final short ACCT_DATA_RSP_ID = (short)0xEE15;
	static final short UPDATE_USER_RSP_ID = (short)0xEE25;
	static final short DEL_USER_RSP_ID = (short)0xEE23;
	static final short ADD_USER_RSP_ID = (short) 0xEE21;        // Add User RSP

	//GDS TYPES OF LTIDS
	
	static final byte    ADDRESS_COUNT_LTID = 0x41;
	
	//COMMON LLID
	static final byte  RETURN_SMIX_LIST_LTID= (byte)0x61;

	//POE and request LTIDs
	static final byte POE_TYPE = 0x11;
	static final byte POE_ID_TYPE = 0x12;
	/**
	 * POE_TYPE (0x11) and POE_ID (0x13) here differ in value from EE32's instance fields of the
	 * same names (0x03 and 0x04). Inside EE32 the simple names refer to those fields, so this
	 * class's constants must be qualified there.
	 */
	static final byte POE_ID = 0x13;
	static final byte REQ_CEP_TYPE_LTID = 0x04;
	static final byte ROUTE_ID_LTID = 0x05;
	static final byte MODEL_ID_LTID = 0x14;
	static final byte IP_ACL_IND_LTID = 0x39;
	static final byte IP_ACL_IND_LTIDf = 0x39;

	static final byte SM_AUTH_PRN_ID_LT = (byte)0xC2;	// Authorization Principal ID LT

	static final byte DEFAULT_CLIENT_ID_LTID = (byte)0xA9;

	//pass/auth key matrix
	static final byte   DVC_REG_REQ_IND_LT= (byte)0xBD;
	static final byte   SVC_SELECTABLE_IND_LT= (byte)0xBE;

	//network client download
	static final byte   NET_CLIENT_FTP_SERVER_LTID= (byte)0x87;
	static final byte   NET_CLIENT_FTP_PATH_LTID= (byte)0x88;

	//perferences matrix
	static final byte   AR_RETRIES_NUM_LT= (byte)0x38;
	//new preferences
	static final byte    WIFI_ENTRY_TYPE = (byte) 0x31;
	static final byte    LINE_TYPE = 0x15;

	static final byte    ANDROID_SAVE_PSWD_LT = (byte)0x3a;
	static final byte    AR_RETRY_INTERVAL_LT= (byte)0x39;
	static final byte    ANDROID_AUTOSWITCHWIFI_LT = (byte)0x3b;
	static final byte    ANDROID_AUTOSWITCHWIFI_PROMPT = (byte)0x3c;
	static final byte    ANDROID_AUTOSWITCHWIFI_USER_OVERRIDE = (byte)0x3d;
	static final byte    ANDROID_AUTOSWITCHWIFI_SIGNAL_LEVEL = (byte)0x3e;
	static final byte    ANDROID_AUTOSWITCHWIFI_INTERVAL = (byte)0x3f;

	//8.1 preferences
	static final byte    PERSIST_81_IND_LTID = (byte)0x70;
	static final byte    NET_AWARE_81_IND_LTID = (byte)0x72;
	static final byte    NET_PSWD_81_INT_LTID = (byte)0x73;
	static final byte    MOBILITY_81_IND_LTID = (byte)0x74;
	static final byte    MOBILITY_DUR_81_INT_LTID = (byte)0x75;

	static final byte    DEFAULT_SVC_TYPE_LTID= (byte)0x98;
	static final byte    MBL_DEFAULT_SVC_TYPE_LT= (byte)0xBC;
	
	static final byte    MOBILE_DEVICE_AUTH_LTID = (byte)0xB2;
	static final byte    RSP_BUFFER_LEN_LT= (byte)0x66;
	static final byte    UC_TIME_LT=(byte)0x69;
	static final byte    MBL_PHONE_NUMBER_LT=(byte)0x6B;
	static final byte    MOBILE_DEVICE_ID=(byte)0x6D;
	static final byte    MBL_MAC_ADDRESS_LT=(byte)0x71;
	static final byte    MBL_INTEGRATED_CLIENT_LT=(byte)0x72;
	static final byte    MBL_ANDROID_ID_LT=(byte)0x73;
	static final byte    MBL_SERIAL_NUMBER_LT=(byte)0x74;
    /**
     * 0x3A1 (929) and 0x36C (876) do not fit in a byte, so these two are shorts while the
     * neighbouring identifiers are bytes.
     */
    static final short   MBL_DVC_TYPE_LTID=(short)0x3A1;
    static final short   MOBILE_DEVICE_TYPE_LTID=(short)0x36C;

}
