/*
 * Builds the binary packets a client sends to authenticate. A control PU goes at offset 0 of the
 * shared ioBuf, followed by a 1640 request PU whose body is first assembled in a scratch buffer
 * and then copied in plain or replaced by its RSA-encoded form. Most fields are LTs: a length byte
 * that counts itself and the type byte, then the type byte, then the value, with strings passed
 * through SmxUtils.copy_asc2ebc. Segments reserve a zero short for their length and back-patch it
 * once their end is known. The public entry points build the control PU first, hand its random
 * correlator to the request builder through a one-element array, and return the summed lengths, or
 * 0 when a builder reports a length of 0 or less.
 */
package com.att.agnclient.vpnAuthorization;

import android.os.Build;

import com.att.agnclient.databases.DBManager;
import com.att.agnclient.home.ConnectionMode;
import com.att.agnclient.home.NetworkConnectionController;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.logging.Trace;
import com.att.agnclient.mdm.MDMReq;
import com.att.agnclient.mdm.bb54_55.BB54;
import com.att.agnclient.mdm.ee54_55.EE54;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.smrs.AAA0.AAA0Req;
import com.att.wificlient.AGNCApp;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

/**
 *  This class builds a Service Management (SM) Commgr Control PU message and an Authentication request.
 */
public class SmxPuBuilder {

    static final String TAG = "SmxPuBuilder";
    private Trace trace = new Trace(false);
    private Trace debugTrace = new Trace(false);
    /**
     * One EventLog instance shared by all builders, used for error lines and the SM_TEST field
     * dumps below.
     */
    static EventLog eLog = EventLog.getInstance();

    private ByteBuffer mIoBuf = null;    // Buffer For Built LTs
    /**
     * Slot 0 is replaced by EncryptPayload with a fresh buffer the size of the payload before
     * encoding, so the array passed in must have at least one element.
     */
    public RssBuffer[] mAxl_SessionData = null;
    private SmxData mSmxData = null;
    /**
     * Slot 0 receives the encoded output of EncryptPayload; buildHandleEncryptionState then copies
     * its Count bytes into the outgoing buffer.
     */
    private RssBuffer[] mAxl_RsaData = null;
    /**
     * Supplies the CEP type written into the EE0A and EE30 segments; BuildCommgrControlPU replaces
     * it with the route's default service whenever an MDM request is passed.
     */
    private SmxProtocolUnit.SmxServiceType mSvcType = null;
    /**
     * Slot 0 holds a copy of the plain payload during encryption and is freed after a successful
     * encode.
     */
    private RssBuffer[] mAxl_PayloadData = null;
    /**
     * Device type code written into EE30, EE32 and 0080; stays 0 unless setDevice matches a known
     * preference value, and the buffer-only constructor never calls setDevice.
     */
    private byte mDevice = 0;


    /**
     * Keeps only the output buffer and switches encryption off through SmxProtocolUnit, whose
     * isEncryptionOff result chooses both the encryption LT in the control PU and the plain-copy
     * path in buildHandleEncryptionState.
     */
    public SmxPuBuilder(ByteBuffer ioBuf) {
        mIoBuf = ioBuf;
        SmxProtocolUnit.setEncryptionOff();
    }

    /**
     * Stores the session, RSA and payload arrays used by EncryptPayload, the SmxData holding
     * credentials and flags, and the service type, then derives mDevice from shared preferences.
     */
    public SmxPuBuilder(ByteBuffer ioBuf, RssBuffer[] axl_SessionData, SmxData SmxData, RssBuffer[] axl_RsaData, SmxProtocolUnit.SmxServiceType svcType,
                        RssBuffer[] axl_PayloadData) {
        mIoBuf = ioBuf;
        mAxl_SessionData = axl_SessionData;
        mSmxData = SmxData;
        mAxl_RsaData = axl_RsaData;
        mSvcType = svcType;
        mAxl_PayloadData = axl_PayloadData;
        setDevice();
    }

    /**
     * Fills byte array with PU message and request
     *
     * @return pos - total length of message and request
     * @throws UnsupportedEncodingException
     */
    public int BuildAuthRequestPacket() throws UnsupportedEncodingException {
        // With no MDM request the body becomes the EE30 credentials segment plus the 0080 client
        // data segment.
        return BuildAuthRequestPacket(null);
    }

    /**
     * The control PU must be built first: it rewinds ioBuf to 0, chooses the correlator and, for
     * MDM requests, resets mSvcType before the request body is built after it.
     */
    public int BuildAuthRequestPacket(MDMReq mdmReq) throws UnsupportedEncodingException {
        debugTrace.TRACE(TAG, "BuildAuthRequestPacket", true);

        // A one-element array serves as an out parameter so the correlator chosen by the control
        // PU reaches the request builder unchanged.
        int[] correlator = new int[1];
        int Axl_CmLength = 0;
        int Axl_SmLength = 0;

        // Zero-fills the whole backing array so no bytes from an earlier packet remain in the
        // shared buffer.
        Arrays.fill(mIoBuf.array(), (byte) 0);

        // Build the Commgr Control PU
        debugTrace.TRACE(TAG, "Calling BuildCommgrControlPU...", false);
        // Returns the control PU length and leaves ioBuf positioned at its end, which is where the
        // request PU's 1640 header is written.
        Axl_CmLength = BuildCommgrControlPU(mIoBuf, correlator, mdmReq);

        // Verify success
        if (Axl_CmLength <= 0) {
            eLog.writeLn("SMX Error: BuildCommgrControlPU Failed", true);
            return 0;
        }

        trace.TRACE("BuildCommgrControlPU returned correlator = " + correlator[0], false);
        trace.TRACE("Axl_CmLength returned = " + Axl_CmLength, false);
        trace.TRACE("mIoBuf position = " + mIoBuf.position(), false);

        // Build the Authenticate Controller Request
        debugTrace.TRACE(TAG, "Calling BuildAuthenticatePrincipalReq...", false);
        // An MDM request supplies its own PU body; otherwise the standard authenticate-principal
        // body is built.
        if (mdmReq != null) {
            Axl_SmLength = BuildProcessMobileDvc2Req(mIoBuf, correlator, mdmReq);
            if (Axl_SmLength <= 0) {
                eLog.writeLn("SMX Error: BuildProcessMobileDvc2Req Failed", true);
                return 0;
            }
        } else {
            Axl_SmLength = BuildAuthenticatePrincipalReq(mIoBuf, correlator);
            if (Axl_SmLength <= 0) {
                eLog.writeLn("SMX Error: BuildAuthenticatePrincipalReq Failed", true);
                return 0;
            }
        }
        debugTrace.TRACE(TAG, "Axl_SmLength returned = " + Axl_SmLength, false);
        trace.TRACE("mIoBuf position = " + mIoBuf.position(), false);

        // Example: a 65-byte control PU followed by a request section of 120 bytes gives 185, the
        // number of bytes the caller should send from offset 0.
        int Axl_Length = Axl_CmLength + Axl_SmLength;

        debugTrace.TRACE(TAG, "BuildAuthRequestPacket done, length = " + Axl_Length, true);
        return Axl_Length;
    }

    /**
     * Builds the Commgr Control PU
     *
     * @param ioBuf         ByteBUffer holding message and request
     * @param io_correlator receives the generated correlator
     * @throws UnsupportedEncodingException
     */
    int BuildCommgrControlPU(ByteBuffer ioBuf, int io_correlator[]) throws UnsupportedEncodingException {
        // Same as the three-argument form with no MDM request, so the route ID comes from SmxData
        // and the request type is 0xee30.
        return BuildCommgrControlPU(ioBuf, io_correlator, null);
    }

    /**
     * Builds the Commgr Control PU
     *
     * @param ioBuf         ByteBUffer holding message and request
     * @param io_correlator receives the generated correlator
     * @throws UnsupportedEncodingException
     */
    int BuildCommgrControlPU(ByteBuffer ioBuf, int io_correlator[], MDMReq mdmReq) throws UnsupportedEncodingException {
        int Axl_Correlator = 0;

        int SegmentPos = 0;

        int Axl_CmControlLength = 0;
        int Axl_CmLength = 0;

        trace.TRACE("In BuildCommgrControlPU.  Pos = " + ioBuf.position(), false);

        // Always starts writing at offset 0, whatever position the buffer had, so the control PU
        // is the first thing in the packet.
        ioBuf.position(0);
        int bufIdx1640 = ioBuf.position();    /* Position of beginning of COMMGR PU data */

        // The zero short is back-patched at the end with the length of the whole control PU,
        // counted from this header.
        ioBuf.putShort((short) 0x0000); // reserve space for the size for the total number of bytes in this LT
        ioBuf.putShort((short) 0x1640);
        debugTrace.TRACE(TAG, "SM_GDS_ID: 5696", false);

        // Start of the 1100 header segment, needed later to back-patch its length.
        int bufIdx1600 = ioBuf.position();  /* Position of beginning of the 1100 segment */

        // repeat the length and id. These are numeric elements
        ioBuf.putShort((short) 0x0000);  // reserve space for the length
        ioBuf.putShort((short) 0x1100);
        debugTrace.TRACE(TAG, "PU_COMMON_HDR_ID: 4352", false);

        // A 3-byte LT: length 3, then the type byte, then a one-byte version value.
        ioBuf.put((byte) 3);
        ioBuf.put((byte) (0xf1 & 0xff));
        ioBuf.put((byte) 1);
        debugTrace.TRACE(TAG, "SM_VERSION_LTID: 1", false);

        String eyeCatcher = "COMMMGR PU";
        // AAA0Req requests use a different eye-catcher; a null request or any other MDM request
        // keeps the default text.
        if (mdmReq != null && mdmReq instanceof AAA0Req) {
            eyeCatcher = "SERVMGR PU";
        }

        // Length byte is text length plus 2; both eye-catchers are 10 characters, so this writes
        // 12.
        ioBuf.put((byte) (eyeCatcher.length() + 2));
        ioBuf.put((byte) -14);
        byte[] axl_Temp_Buf = new byte[eyeCatcher.length()];
        // The text goes through copy_asc2ebc before it is written, as with every string LT in this
        // builder.
        SmxUtils.copy_asc2ebc(axl_Temp_Buf, eyeCatcher.getBytes(), eyeCatcher.length());
        ioBuf.put(axl_Temp_Buf);
        debugTrace.TRACE(TAG, "SM_EYECATCHER_LTID: " + eyeCatcher, false);

        // Correlator: seed a Random from SecureRandom bytes
        byte[] generator = new byte[4];
        // Each of four SecureRandom draws contributes byte k of that draw, shifted into an int
        // that seeds a java.util.Random, whose first nextInt becomes the correlator.
        int seed = 0;
        SecureRandom sRand = new SecureRandom();
        for (int k = 0; k < 4; k++) {
            sRand.nextBytes(generator);
            seed = (seed << 8) | (generator[k]);
        }
        Random rand = new Random(seed);
        // 6-byte LT: 2 header bytes plus the 4-byte int correlator.
        ioBuf.put((byte) 6);
        ioBuf.put((byte) 0xf3);
        Axl_Correlator = rand.nextInt();
        // The caller receives the same value so the request PU's own 1100 segment repeats it.
        io_correlator[0] = Axl_Correlator;
        ioBuf.putInt(Axl_Correlator);
        debugTrace.TRACE(TAG, "RR_CORR_LTID: " + Axl_Correlator, false);

        int bufIdx1610 = ioBuf.position();    /* Position of the end of the 1100 segment */

        // Save the size of the PU
        SegmentPos = bufIdx1610 - bufIdx1600;
        // Back-patch the 1100 length: 4 header bytes, 3 for the version LT, 12 for the eye-catcher
        // and 6 for the correlator, giving 25.
        ioBuf.putShort(bufIdx1600, (short) SegmentPos); /* Update LT Length */
        debugTrace.TRACE(TAG, "Length of 1100 segment (bytes): " + SegmentPos, false);
        // ************ End 1100 LTS ***********************

        int bufOffset1620 = bufIdx1610;    /* Position of beginning of the EE0A segment */

        // ************ Start of EE0A LTS ***********************
        ioBuf.putShort((short) 0x0000); // reserve space for the size for the total number of bytes in this LT
        // The EE0A segment starts with its own length-and-id header, back-patched below.
        short sEE0A_1620_id = (short) 0xee0a;
        ioBuf.putShort(sEE0A_1620_id);
        debugTrace.TRACE(TAG, "COMM_MGR_CONTROL_ID: " + String.format("%04x", sEE0A_1620_id), false);

        // Confirm-processing flag as a 3-byte LT whose value is one converted character.
        ioBuf.put((byte) 3);
        ioBuf.put((byte) 2);

        byte[] confirm_buf = new byte[1];
        String confirmProcessing = "Y";
        // AAA0Req requests carry "N"; all other cases, including no request, carry "Y".
        if (mdmReq instanceof AAA0Req) {
            confirmProcessing = "N";
        }
        SmxUtils.copy_asc2ebc(confirm_buf, confirmProcessing.getBytes(), 1);
        ioBuf.put(confirm_buf);
        debugTrace.TRACE(TAG, "CONFIRM_PROCESS_LTID: " + confirmProcessing, false);
        // Build the Application Name LT
        String appName = "ANDROIDMDMAGENT";
        // A null request or an AAA0Req uses the shorter name; BB54, EE54 and other MDM requests
        // keep the longer one.
        if (mdmReq == null || mdmReq instanceof AAA0Req) {
            appName = "IPAUTH";
        }
        ioBuf.put((byte) (appName.length() + 2));
        ioBuf.put((byte) 3);
        byte[] tmp_buf = new byte[appName.length()];
        SmxUtils.copy_asc2ebc(tmp_buf, appName.getBytes(), appName.length());
        ioBuf.put(tmp_buf);
        debugTrace.TRACE(TAG, "APPLICATION_NAME_LTID: " + appName, false);
        String routeId = "";
        // Route ID source by case: no request joins SmxData account and user with a dot, AAA0Req
        // joins parameters 7 and 8 with a dot, BB54 uses parameter 4, EE54 uses parameter 3, and
        // any other MDM request leaves it empty.
        if (mdmReq == null) {
            routeId = String.format("%s.%s", mSmxData.mAxl_UserAccount, mSmxData.mAxl_UserId);
        } else if (mdmReq instanceof AAA0Req) {
            AAA0Req aReq = ((AAA0Req) mdmReq);
            routeId = aReq.getParameter((byte) 7) + "." + aReq.getParameter((byte) 8);
        } else if (mdmReq instanceof BB54) {
            routeId = (String) mdmReq.getParameter((byte) 4);
        } else if (mdmReq instanceof EE54) {
            routeId = (String) mdmReq.getParameter((byte) 3);
        }

        if(mdmReq != null) {
            // Only MDM requests override the service type, looked up by route ID, before the CEP
            // type is read from it.
            mSvcType = AppSettings.getUserDefaultServiceEaV6(routeId);
        }
        // Build the Requested CEP Type LT
        ioBuf.put((byte) 3);
        ioBuf.put((byte) 4);
        // Reads mSvcType, so for a null request it must already have been set through the full
        // constructor.
        byte cepType = mSvcType.getCepType();
        ioBuf.put(cepType);
        debugTrace.TRACE(TAG, "REQ_CEP_TYPE_LTID: " + String.format("%02x", cepType), false);

        // The requested type defaults to 0xee30 and is overridden only by the three recognised MDM
        // request classes.
        short sReqType = (short) 0xee30;
        if (mdmReq != null) {
            if (mdmReq instanceof BB54) {
                sReqType = (short) 0xbb54;
            } else if (mdmReq instanceof EE54) {
                sReqType = (short) 0xee54;
            } else if (mdmReq instanceof AAA0Req) {
                sReqType = (short) 0xaaa0;
            }
        }
        // Build the Requested Authenticate Server / Controller Request LT
        ioBuf.put((byte) 4);
        // A 4-byte LT whose value is the 2-byte request type.
        ioBuf.put((byte) 14);
        ioBuf.putShort(sReqType);
        debugTrace.TRACE(TAG, "REQ_TYPE_LTID: " + String.format("%04x", sReqType), false);

        // Build the Destination Route ID LT
        byte routeIdLtLength = (byte) (routeId.length() + 2);
        ioBuf.put(routeIdLtLength);
        ioBuf.put((byte) 5);
        // Recovers the route ID length from the LT length byte so the copy size and the header
        // agree.
        int routeId_length = routeIdLtLength - 2;
        tmp_buf = new byte[routeId_length];
        SmxUtils.copy_asc2ebc(tmp_buf, routeId.getBytes(), routeId_length);
        ioBuf.put(tmp_buf);
        debugTrace.TRACE(TAG, "ROUTE_ID_LTID: " + routeId, false);

        ioBuf.put((byte) 3);
        ioBuf.put((byte) 7);
        // With encryption off a single 3-byte LT carries value 0; otherwise it carries value 6 and
        // is followed by a second 3-byte LT of type 8 with value 1.
        if (SmxProtocolUnit.isEncryptionOff()) {
            ioBuf.put((byte) 0); // no encryption
            debugTrace.TRACE(TAG, "ENCR_TYPE_LTID: 0", false);
        } else {
            ioBuf.put((byte) 6); // RSS_ENCRYPT_2WAY
            ioBuf.put((byte) 3);
            ioBuf.put((byte) 8);
            ioBuf.put((byte) 1);
            debugTrace.TRACE(TAG, "ENCR_TYPE_LTID: RSS_ENCRYPT_2WAY, ENCR_KEY_NUM_LTID", false);
        }

        // End of the COMM_MGR_CONTROL PU

        int bufIdxEnd = ioBuf.position();
        // Save the size of the EE0A segment
        Axl_CmControlLength = bufIdxEnd - bufOffset1620;
        // Back-patch the EE0A length, measured from its header. Example with no request: 4 + 3 + 8
        // + 3 + 4 + 11 + 3 = 36 bytes for a 9-character route ID.
        ioBuf.putShort(bufOffset1620, (short) Axl_CmControlLength); /* Update EE0A Length */
        debugTrace.TRACE(TAG, "End of Commgr_Control PU EE0A: " + Axl_CmControlLength + " bytes", false);

        Axl_CmLength = bufIdxEnd - bufIdx1640;
        // The overall control PU length covers the 4-byte outer header, the 1100 segment and the
        // EE0A segment, for example 4 + 25 + 36 = 65.
        ioBuf.putShort(bufIdx1640, (short) Axl_CmLength); /* Update COMMGR PU 1640 Length */

        debugTrace.TRACE_DUMP("BuildCommgrControlPU done, ioBuf = ",
                ioBuf.array(), bufIdx1640, bufIdx1640 + Axl_CmLength - 1, true, false);
        // Always positive on return, since at least the fixed headers are written.
        return Axl_CmLength;
    }

    /**
     * Builds the Authenticate Controller Request
     *
     * @param ioBuf         ByteBUffer holding message and request
     * @param io_correlator correlator of the Commgr Control PU
     * @throws UnsupportedEncodingException
     */
    int BuildAuthenticatePrincipalReq(ByteBuffer ioBuf, int[] io_correlator) throws UnsupportedEncodingException {
        // The request body is built in a separate scratch buffer of MAX_SVM_PU_LEN bytes so it can
        // be encrypted as one block; only the 4-byte 1640 header is written straight into ioBuf.
        debugTrace.TRACE("In BuildAuthenticatePrincipalReq.  Pos = " + ioBuf.position(), false);
        debugTrace.TRACE("BuildAuthenticatePrincipalReq.  correlator = " + io_correlator[0], false);

        byte[] encryptBuf = new byte[SmxProtocolUnit.MAX_SVM_PU_LEN];
        ByteBuffer encryptBB = ByteBuffer.wrap(encryptBuf);
        encryptBB.position(0);

        int EncryptionBufLength = 0;

        // The 1640 header starts where the control PU ended; its length is back-patched in
        // buildHandleEncryptionState.
        int bufIdx1640 = ioBuf.position();

        trace.TRACE("BuildAuthenticatePrincipalReq: bufIdx1640 = " + bufIdx1640, false);

        // ************** Start Build 1640 LT  ********************
        ioBuf.putShort((short) 0x0000); // reserve space for the total number of bytes in this LT
        ioBuf.putShort((short) 0x1640);

        // Offset in ioBuf right after the 1640 header, where a plain payload will be copied.
        int bufIdx1600 = ioBuf.position();

        int SegmentPos = encryptBB.position();

        // ************** Start Build 1100  ********************
        // repeat the length and id. These are numeric elements
        encryptBB.putShort((short) 0x0000);
        encryptBB.putShort((short) 0x1100);
        trace.TRACE(TAG, "PU_COMMON_HDR_ID: 0x1100", false);

        encryptBB.put((byte) 3);
        encryptBB.put((byte) (0xf1 & 0xff));
        encryptBB.put((byte) 1);
        trace.TRACE(TAG, "SM_VERSION_LTID: 0x01", false);

        // This section always uses the SERVMGR eye-catcher, whatever the control PU used.
        String EyeCatcher = "SERVMGR PU";
        int eyeCatcherLen = EyeCatcher.length();
        encryptBB.put((byte) (eyeCatcherLen + 2));
        encryptBB.put((byte) -14);
        byte[] axl_Temp_Buf = new byte[eyeCatcherLen];
        SmxUtils.copy_asc2ebc(axl_Temp_Buf, EyeCatcher.getBytes(), eyeCatcherLen);
        encryptBB.put(axl_Temp_Buf);

        trace.TRACE(TAG, "SM_EYECATCHER_LTID: " + EyeCatcher, false);

        encryptBB.put((byte) 6);
        encryptBB.put((byte) 0xf3);
        // Writes the correlator chosen by BuildCommgrControlPU so both PUs match.
        encryptBB.putInt(io_correlator[0]);
        trace.TRACE(TAG, "RR_CORR_LTID: " + io_correlator[0], false);

        // The 1100 segment starts at offset 0 of the scratch buffer, so its length is the current
        // position, 25 bytes.
        short len1100 = (short) (encryptBB.position() - SegmentPos);
        encryptBB.putShort(SegmentPos, len1100);
        debugTrace.TRACE(TAG, "1100 segment length (bytes): " + len1100, false);

        // ************** Start Build EE30 LT ********************
        debugTrace.TRACE(TAG, "Calling BuildEE30...", false);
        // EE30 and then 0080 are appended in that order to the scratch buffer; a zero or negative
        // length from either aborts with 0.
        int EE30Length = BuildEE30(encryptBB);
        if (EE30Length > 0) {
            debugTrace.TRACE("BuildAuthenticatePrincipalReq BuildEE30 returned:\n  ee30Length  = " + EE30Length, false);
        } else {
            eLog.writeLn("BuildAuthenticatePrincipalReq Error: EE30 Build Failed", false);
            return 0;
        }

        // ************** Start Build 0080 Segment ********************
        int OO80Length = Build0080(encryptBB);
        if (OO80Length > 0) {
            debugTrace.TRACE("BuildAuthenticatePrincipalReq Build0080 returned:\n  OO80Length  = " + OO80Length, false);
        } else {
            eLog.writeLn("BuildAuthenticatePrincipalReq Error: 0080 Build Failed", false);
            return 0;
        }

        // Calculate and save the total size of the encryption buffer
        EncryptionBufLength = len1100 + EE30Length + OO80Length;
        debugTrace.TRACE("BuildAuthenticatePrincipalReq EncryptionBufLength: \n  (1100 + EE30 + 0080) = " + EncryptionBufLength, false);

        // Special code to handle the case when the encryption flag has been switched
        return buildHandleEncryptionState(encryptBuf, ioBuf, bufIdx1600, EncryptionBufLength, bufIdx1640, encryptBB);
    }

    /**
     * Finishes a request section. With encryption off it copies the plain scratch bytes into
     * ioBuf's backing array after the 1640 header; otherwise it encrypts them and appends the
     * encoded bytes. In both cases it back-patches the 1640 length and returns it.
     */
    int buildHandleEncryptionState(byte[] in_Buf, ByteBuffer ioBuf, int SegmentPos, int EncryptionBufLength, int bufIdx1640, ByteBuffer encryptBB) {
        if (SmxProtocolUnit.isEncryptionOff()) {

            // Move in the payload data
            System.arraycopy(in_Buf, 0, ioBuf.array(), SegmentPos, EncryptionBufLength);

            // Save the size of the section
            int sectionLength = EncryptionBufLength + 4;   // to account for LT header
            // The section length adds the 4-byte 1640 header. Example: a query-user body of 25
            // bytes gives 29.
            ioBuf.putShort(bufIdx1640, (short) sectionLength); // save length of the 1640

            debugTrace.TRACE_DUMP("BuildAuthenticatePrincipalReq (No Encrypt), ioBuf = ",
                    ioBuf.array(), bufIdx1640, bufIdx1640 + EncryptionBufLength - 1, true, true);

            // return the size of the request
            return sectionLength;

        } else {
            // ****************** Perform ENCRYPTION *********************
            // EncryptPayload fills mAxl_RsaData[0], which the length below depends on, so this
            // call must stay ahead of that read.
            int EncryptPayloadRC = EncryptPayload(encryptBB, EncryptionBufLength);
            // Per the existing note this code means success; any other result aborts the whole
            // packet with 0.
            if (EncryptPayloadRC != AxlDec.AXLDEC_RC_TUNNEL_BEING_ESTABLISHED) {   // success
                eLog.writeLn("BuildAuthenticatePrincipalReq Error: Encryption of Payload Failed", false);
                return 0;
            }

            // Copy to output buffer
            ioBuf.put(mAxl_RsaData[0].Data, 0, mAxl_RsaData[0].Count);
            // The encoded length, not the plain length, goes into the 1640 header, again adding 4
            // for the header itself.
            short axl_1640_length = (short) (mAxl_RsaData[0].Count + 4);
            ioBuf.putShort(bufIdx1640, axl_1640_length);

            debugTrace.TRACE_DUMP("BuildAuthenticatePrincipalReq (With Encrypt), ioBuf = ",
                    ioBuf.array(), bufIdx1640, bufIdx1640 + axl_1640_length - 1, true, true);
            // Returns the same value just written into the header.
            return mAxl_RsaData[0].Count + 4;
        }
    }


    /**
     * Same framing as BuildAuthenticatePrincipalReq, but the body after the 1100 segment is
     * produced by the MDM request's own buildPU, and the trace text reuses the authenticate names.
     */
    int BuildProcessMobileDvc2Req(ByteBuffer ioBuf, int[] io_correlator, MDMReq mdmReq) throws UnsupportedEncodingException {
        debugTrace.TRACE("In BuildAuthenticatePrincipalReq.  Pos = " + ioBuf.position(), false);
        debugTrace.TRACE("BuildAuthenticatePrincipalReq.  correlator = " + io_correlator[0], false);

        byte[] encryptBuf = new byte[SmxProtocolUnit.MAX_SVM_PU_LEN];
        ByteBuffer encryptBB = ByteBuffer.wrap(encryptBuf);
        encryptBB.position(0);

        int EncryptionBufLength = 0;

        int bufIdx1640 = ioBuf.position();

        trace.TRACE("BuildAuthenticatePrincipalReq: bufIdx1640 = " + bufIdx1640, false);

        // ************** Start Build 1640 LT  ********************
        ioBuf.putShort((short) 0x0000); // reserve space for the total number of bytes in this LT
        ioBuf.putShort((short) 0x1640);

        int bufIdx1600 = ioBuf.position();

        int SegmentPos = encryptBB.position();

        // ************** Start Build 1100  ********************
        // repeat the length and id. These are numeric elements
        encryptBB.putShort((short) 0x0000);
        encryptBB.putShort((short) 0x1100);
        trace.TRACE(TAG, "PU_COMMON_HDR_ID: 0x1100", false);

        encryptBB.put((byte) 3);
        encryptBB.put((byte) (0xf1 & 0xff));
        encryptBB.put((byte) 1);
        trace.TRACE(TAG, "SM_VERSION_LTID: 0x01", false);

        String EyeCatcher = "SERVMGR PU";
        int eyeCatcherLen = EyeCatcher.length();
        encryptBB.put((byte) (eyeCatcherLen + 2));
        encryptBB.put((byte) -14);
        byte[] axl_Temp_Buf = new byte[eyeCatcherLen];
        SmxUtils.copy_asc2ebc(axl_Temp_Buf, EyeCatcher.getBytes(), eyeCatcherLen);
        encryptBB.put(axl_Temp_Buf);

        trace.TRACE(TAG, "SM_EYECATCHER_LTID: " + EyeCatcher, false);

        encryptBB.put((byte) 6);
        encryptBB.put((byte) 0xf3);
        encryptBB.putInt(io_correlator[0]);
        trace.TRACE(TAG, "RR_CORR_LTID: " + io_correlator[0], false);

        short len1100 = (short) (encryptBB.position() - SegmentPos);
        encryptBB.putShort(SegmentPos, len1100);
        debugTrace.TRACE(TAG, "1100 segment length (bytes): " + len1100, false);

        // ************** Start Build EE54/BB54 LT ********************
        String reqTag = mdmReq.getReqTag();
        debugTrace.TRACE(TAG, "Calling Build" + reqTag + "...", false);
        // buildPU appends to the scratch buffer and must return its byte count; zero or negative
        // fails the packet.
        int reqLen = mdmReq.buildPU(encryptBB);
        if (reqLen > 0) {
            debugTrace.TRACE("BuildAuthenticatePrincipalReq Build" + reqTag + " returned:\n  " + reqTag + "Length  = " + reqLen, false);
        } else {
            eLog.writeLn("BuildAuthenticatePrincipalReq Error: " + reqTag + " Build Failed", false);
            return 0;
        }

        // Calculate and save the total size of the encryption buffer
        EncryptionBufLength = len1100 + reqLen;
        // The copied or encrypted length is the 25-byte 1100 segment plus the MDM PU length.
        debugTrace.TRACE("BuildAuthenticatePrincipalReq EncryptionBufLength: \n  (1100 + " + reqTag + ") = " + EncryptionBufLength, false);

        // Special code to handle the case when the encryption flag has been switched
        return buildHandleEncryptionState(encryptBuf, ioBuf, bufIdx1600, EncryptionBufLength, bufIdx1640, encryptBB);
    }


    /**
     * Builds the request
     *
     * @param ioBuf ByteBuffer holding message and request
     * @throws UnsupportedEncodingException
     */
    int BuildEE30(ByteBuffer ioBuf) throws UnsupportedEncodingException {

        // Writes into the scratch buffer passed in, not the packet buffer, and returns the EE30
        // length including its 4-byte header.
        int Axl_BufIdx = 0;
        int Axl_EA30Length = 0;

        byte[] tmp_buf;
        trace.TRACE("In BuildEE30.  Pos = " + ioBuf.position(), false);

        // Start of the EE30 header, needed to back-patch its length at the end.
        Axl_BufIdx = ioBuf.position();
        int Axl_EA30Pos = Axl_BufIdx;

        ioBuf.putShort((short) 0x0000); // reserve space for the
        // length
        ioBuf.putShort((short) 0xee30);
        debugTrace.TRACE("BuildEE30", "AUTH_NAME_REQ_ID: 0xEE30", false);

        // CEP type LT, taken from mSvcType like the control PU's requested CEP type.
        ioBuf.put((byte) 3);
        ioBuf.put((byte) 1);

        byte Axl_ParmCepType = mSvcType.getCepType();

        ioBuf.put(Axl_ParmCepType);
        debugTrace.TRACE("BuildEE30", "CEP_TYPE_LTID: " + String.format("%02x", Axl_ParmCepType), false);
        eLog.writeLn("SM_TEST:CEP_TYPE(0x01) =" + String.format("%02x", Axl_ParmCepType), false);


        // POE type and POE ID type are fixed 3-byte LTs with constant values.
        ioBuf.put((byte) (3));
        ioBuf.put((byte) 17);
        ioBuf.put((byte) (3));
        debugTrace.TRACE("BuildEE30", "POE_TYPE: " + 3, false);

        ioBuf.put((byte) (3));
        ioBuf.put((byte) 18);
        ioBuf.put((byte) (4));
        debugTrace.TRACE("BuildEE30", "POE_ID_TYPE: " + 4, false);

        //Get the ipaddress of the device
        NetworkConnectionController networkController = new NetworkConnectionController();
        // The device IP string is written as-is; an empty string still produces a 2-byte LT.
        String ipAddress = networkController.getIpAddress();

        ioBuf.put((byte) (ipAddress.length() + 2));
        ioBuf.put((byte) 19);
        tmp_buf = new byte[ipAddress.length()];
        SmxUtils.copy_asc2ebc(tmp_buf, ipAddress.getBytes(), ipAddress.length());
        ioBuf.put(tmp_buf);
        debugTrace.TRACE("BuildEE30", "POE_ID: " + ipAddress, false);

        //if connection mode is cellular then set the value to 1  mobile else leave as is
        int mobile = 0;
        // Cellular mode takes precedence: it selects 0x23 even when the wifi flag is set;
        // otherwise the wifi flag selects 0x22; otherwise 0x20 is kept.
        if(networkController.getCurrentMode().getMode() == ConnectionMode.Mode._cellular_mode){
            mobile = 1;
        }
        boolean iswifi = mSmxData.misWifi;
        ioBuf.put((byte) 3);
        ioBuf.put((byte) 21);
        byte linetype = 0X20; //broadband
        if(mobile == 1) {
            linetype = 0x23;
        } else if(iswifi)
        {
            linetype = 0x22;
        }
        ioBuf.put(linetype);
        debugTrace.TRACE("BuildEE30", "LINE_TYPE: " + (mobile==1 ? "x'23'(wireless)" : (iswifi ? "x'22'(wifi)" : "x'20'(broadband)")), false);

        // The wifi entry type LT carries 1 when SmxData marks the entry type, else 0.
        int iswifiAtt = mSmxData.mWifiEntryType ? 1 : 0;
        ioBuf.put((byte) 3);
        ioBuf.put((byte) 49);
        ioBuf.put((byte) iswifiAtt);
        debugTrace.TRACE("BuildEE30", "WIFI_ENTRY_TYPE: " + (iswifiAtt==1 ? "1(att)" : "0(other)"), false);

        //Get the IMEI of the device
        String imei = networkController.getIMEI();
        // IMEI, phone number, device ID, MAC address, Android ID and serial number are each
        // optional: an empty value omits the whole LT, though the value is still logged.
        if (!imei.isEmpty()) {
            ioBuf.put((byte) (imei.length() + 2));
            ioBuf.put((byte) (106));
            tmp_buf = new byte[imei.length()];
            SmxUtils.copy_asc2ebc(tmp_buf, imei.getBytes(), imei.length());
            ioBuf.put(tmp_buf);
        }
        eLog.writeLn("SM_TEST:MOBILE_IMEI_(0x6A) =" + imei, false);
        debugTrace.TRACE("BuildEE30", "MOBILE_IMEI_INFO: " + imei, false);

        ioBuf.put((byte) (6));
        ioBuf.put((byte) (105));
        // Time LT of 6 bytes holding the current time as whole seconds since the epoch, truncated
        // to a 4-byte int.
        ioBuf.putInt((int)(System.currentTimeMillis()/1000));
        eLog.writeLn("SM_TEST:UC_TIME(0x69) =" + System.currentTimeMillis()/1000, false);

        //Get the Phone number of the device
        String phoneNumber = networkController.getPhoneNumber();
        // Phone number LT is omitted when the controller returns an empty string.
        if (!phoneNumber.isEmpty()) {
            ioBuf.put((byte) (phoneNumber.length() + 2));
            ioBuf.put((byte) (107));
            tmp_buf = new byte[phoneNumber.length()];
            SmxUtils.copy_asc2ebc(tmp_buf, phoneNumber.getBytes(), phoneNumber.length());
            ioBuf.put(tmp_buf);
        }
        eLog.writeLn("SM_TEST:MBL_PHONE_NUMBER(0x6B) =" + phoneNumber, false);


        //Get the deviceId of the device
        String deviceId = AppSettings.getMDMDeviceId();
        if(deviceId.compareTo("UNKNOWN") == 0) {
            deviceId = networkController.getAndroidId();
        }   //if AppSettings has no saved MDM device id, fall back to the android id
        // Written only when neither the saved MDM ID nor the Android ID fallback is empty.
        if (!deviceId.isEmpty()) {
            ioBuf.put((byte) (deviceId.length() + 2));
            ioBuf.put((byte) (109));
            tmp_buf = new byte[deviceId.length()];
            SmxUtils.copy_asc2ebc(tmp_buf, deviceId.getBytes(), deviceId.length());
            ioBuf.put(tmp_buf);
        }
        eLog.writeLn("SM_TEST:MOBILE_DEVICE_ID(0x6D) =" + deviceId, false);


        //Get the MacAddress of the device
        String macAddress = networkController.getMacAddress();
        // MAC address LT is omitted when empty.
        if (!macAddress.isEmpty()) {
            ioBuf.put((byte) (macAddress.length() + 2));
            ioBuf.put((byte) (113));
            tmp_buf = new byte[macAddress.length()];
            SmxUtils.copy_asc2ebc(tmp_buf, macAddress.getBytes(), macAddress.length());
            ioBuf.put(tmp_buf);
        }
        eLog.writeLn("SM_TEST:MBL_MAC_ADDRESS(0x71) =" + macAddress, false);

        ioBuf.put((byte)3);
        // Integrated-client LT with a fixed value of 1.
        ioBuf.put((byte)114);
        ioBuf.put((byte)1);
        eLog.writeLn("SM_TEST:MBL_INTEGRATED_CLIENT(0x72) = 0x01", false);

        //Get the AndroidId of the device
        String androidId = networkController.getAndroidId();
        // Android ID LT is written again here under its own type even if it already served as the
        // device ID above.
        if (!androidId.isEmpty()) {
            ioBuf.put((byte) (androidId.length() + 2));
            ioBuf.put((byte) (115));
            tmp_buf = new byte[androidId.length()];
            SmxUtils.copy_asc2ebc(tmp_buf, androidId.getBytes(), androidId.length());
            ioBuf.put(tmp_buf);
        }
        eLog.writeLn("SM_TEST:MBL_ANDROID_ID(0x73) =" + androidId, false);

        //Get the SerialNumber of the device
        String serialNumber = networkController.getSerialNumber();
        // Serial number LT is omitted when empty.
        if (!serialNumber.isEmpty()) {
            ioBuf.put((byte) (serialNumber.length() + 2));
            ioBuf.put((byte) (116));
            tmp_buf = new byte[serialNumber.length()];
            SmxUtils.copy_asc2ebc(tmp_buf, serialNumber.getBytes(), serialNumber.length());
            ioBuf.put(tmp_buf);
        }
        eLog.writeLn("SM_TEST:MBL_SERIAL_NUMBER(0x74) =" + serialNumber, false);

        // Build Authentication Credentials LTs

        ioBuf.put((byte) 3);
        // Authentication ID type LT, fixed value 1, announcing the account.user form written next.
        ioBuf.put((byte) 33);
        ioBuf.put((byte) 1);
        debugTrace.TRACE("BuildEE30", "AUTH_ID_TYPE_LTID", false);
        debugTrace.TRACE("BuildEE30", "AUTH_ACCT_UID", false);

        // Build the Authentication Id
        String authId = String.format("%s.%s", mSmxData.mAxl_UserAccount, mSmxData.mAxl_UserId);
        // Example: account "ACCT" and user "USER" give "ACCT.USER", 9 characters, so the length
        // byte is 11.
        ioBuf.put((byte) (authId.length() + 2));
        ioBuf.put((byte) 34);

        tmp_buf = new byte[authId.length()];
        SmxUtils.copy_asc2ebc(tmp_buf, authId.getBytes(), authId.length());
        ioBuf.put(tmp_buf);
        debugTrace.TRACE("BuildEE30", "AUTH_ID_LTID: " + authId, false);
        eLog.writeLn("SM_TEST:AUTH_ID(0x22) =" + authId, false);

        byte[] axl_UserPassword;
        int axl_UserPasswordLength;

        // A non-empty new PIN takes the place of the password, and its length sizes the LT.
        axl_UserPasswordLength = mSmxData.mAxl_UserPassword.length();
        if (!mSmxData.mAxl_UserNewPin.isEmpty()) {
            axl_UserPasswordLength = mSmxData.mAxl_UserNewPin.length();
        }

        // Build the Authentication Password
        ioBuf.put((byte) (axl_UserPasswordLength + 2));
        ioBuf.put((byte) 35);

        axl_UserPassword = new byte[axl_UserPasswordLength];
        // Records in AppSettings whether a session token was sent: "N" for a new PIN or a plain
        // password, "Y" for a session token.
        if (!mSmxData.mAxl_UserNewPin.isEmpty()) {
            SmxUtils.copy_asc2ebc(axl_UserPassword, mSmxData.mAxl_UserNewPin.getBytes(), axl_UserPasswordLength);
            AppSettings.setIsSessionTokenUsed("N");
        } else {
             //if a session token is used as the password
             //save flag as 'Y'
            if (mSmxData.isSessionToken) {
                // A session token is written with its raw getBytes and not passed through
                // copy_asc2ebc, unlike the other two cases.
                axl_UserPassword = mSmxData.mAxl_UserPassword.getBytes();
                AppSettings.setIsSessionTokenUsed("Y");
            } else {
                SmxUtils.copy_asc2ebc(axl_UserPassword, mSmxData.mAxl_UserPassword.getBytes(),
                        axl_UserPasswordLength);
                AppSettings.setIsSessionTokenUsed("N");
            }
        }

        ioBuf.put(axl_UserPassword);

        // Build the New Authentication Password

        if(mSmxData.mAxl_UserNewPassword != null)
        {
            // The new password LT is added only when the value is non-null and non-empty.
            int axl_UserNewPasswordLength = mSmxData.mAxl_UserNewPassword.length();
            if (axl_UserNewPasswordLength > 0) {
                ioBuf.put((byte) (axl_UserNewPasswordLength + 2));
                ioBuf.put((byte) 36);

                byte[] axl_UserNewPassword = new byte[axl_UserNewPasswordLength];
                SmxUtils.copy_asc2ebc(axl_UserNewPassword, mSmxData.mAxl_UserNewPassword.getBytes(),
                        axl_UserNewPasswordLength);
                ioBuf.put(axl_UserNewPassword);
            }
        }
        ioBuf.put((byte)(3));
        ioBuf.put((byte) (38));
        // Authentication type LT: 1 when a session token is the credential, otherwise 0.
        ioBuf.put(mSmxData.isSessionToken?(byte)1:0);     // RSS_AUTH_SESSION
        eLog.writeLn("SM_TEST:AUTH_TYPE(0x26) =" + (mSmxData.isSessionToken?1:0), false);

        // Set some indicators to ON

        byte[] axl_Ind_Temp_Buf = new byte[1];
        // One converted "Y" byte is reused as the value of every indicator LT that follows.
        SmxUtils.copy_asc2ebc(axl_Ind_Temp_Buf, ("Y").getBytes(), 1);

        // The session token indicator asks for a token only when one is not already being used.
        if(!mSmxData.isSessionToken ) {
            ioBuf.put((byte) 3);
            ioBuf.put((byte) (54));
            ioBuf.put(axl_Ind_Temp_Buf);
            debugTrace.TRACE("BuildEE30", "SESSTOKN_IND_LTID: Y (" + axl_Ind_Temp_Buf + ")", false);
        }

        ioBuf.put((byte)(3));
        ioBuf.put((byte) (110));
        ioBuf.put((byte) 1);
        debugTrace.TRACE("BuildEE30", "SESSTOKN_TYPE_LTID: " + "0x1", false);

        ioBuf.put((byte) (3));
        ioBuf.put((byte) (65));
        ioBuf.put(axl_Ind_Temp_Buf);
        debugTrace.TRACE("BuildEE30", "ACCESS_LIST_IND_LTID: Y (" + axl_Ind_Temp_Buf + ")", false);

        ioBuf.put((byte) (3));
        ioBuf.put((byte) (55));
        ioBuf.put(axl_Ind_Temp_Buf);
        debugTrace.TRACE("BuildEE30", "SERVICE_DATA_IND_LTID: Y" + " (" + axl_Ind_Temp_Buf + ")", false);

        ioBuf.put((byte) (6));
        ioBuf.put((byte) (97));
        // Return list LT: 6 bytes carrying a 4-byte mask.
        ioBuf.putInt(0xc0000000);
        debugTrace.TRACE("BuildEE30", "RETURN_SMIX_LIST_LTID: " + "0xC0000000", false);

        ioBuf.putShort((short) 876); // length 3, LT 0x6C
        ioBuf.put(mDevice);
        debugTrace.TRACE("BuildEE30", "MOBILE_DEVICE_TYPE_LTID: " + String.format("%02x", mDevice), false);

        ioBuf.put((byte)(3));
        // EA version LT with fixed value 6; the trace line above it repeats the device type text.
        ioBuf.put((byte) (112));
        ioBuf.put((byte) 6);
        debugTrace.TRACE("BuildEE30", "MOBILE_DEVICE_TYPE_LTID: " + String.format("%02x", mDevice), false);
        eLog.writeLn("SM_TEST:EA_VERSION(0x70) = 6", false);

        ioBuf.put((byte) (4));
        ioBuf.put((byte) (102));
        ioBuf.putShort((short) -2);

        //
        // Save the length of the PU
        //
        Axl_EA30Length = ioBuf.position() - Axl_EA30Pos;
        // Back-patch the EE30 length, measured from its own header to the current position.
        ioBuf.putShort(Axl_EA30Pos, (short) Axl_EA30Length);   // Save length of
        // the EA30

        debugTrace.TRACE("Leaving BuildEE30.  Pos = " + ioBuf.position(), false);
        return Axl_EA30Length;
    }

    /**
     * Builds an EE32 query PU from constants in SmxProtocolUnit.EE32 and SmxData account values,
     * using buildUnit for each LT and back-patching the length; it returns the length including
     * its 4-byte header.
     */
    int BuildEE32(ByteBuffer ioBuf) throws UnsupportedEncodingException {
        eLog.writeLn("ee32", "In BuildEE32.  Pos = " + ioBuf.position());
        SmxProtocolUnit.EE32 pu = new SmxProtocolUnit.EE32();

        int posStart = ioBuf.position();
        ioBuf.putShort((short) 0x0000); // reserve space for the
        // length
        ioBuf.putShort(pu.PU_ID);

        // Requester credentials come from the EE32 constants; the queried account and user come
        // from SmxData.
        buildUnit(ioBuf, pu.REQUESTER_ACCOUNT_ID_LT, pu.REQUESTER_ACCOUNT_ID);
        buildUnit(ioBuf, pu.REQUESTER_USER_ID_LT, pu.REQUESTER_USER_ID);
        buildUnit(ioBuf, pu.REQUESTER_USER_PSWD_LT, pu.REQUESTER_USER_PSWD);
        buildUnit(ioBuf, pu.QUERY_ACCOUNT_ID_LT, mSmxData.mAxl_UserAccount);
        buildUnit(ioBuf, pu.QUERY_USER_ID_LT, mSmxData.mAxl_UserId);

        buildUnit(ioBuf, pu.POE_TYPE_LT, pu.POE_TYPE);
        buildUnit(ioBuf, pu.POE_ID_LT, pu.POE_ID);
        buildUnit(ioBuf, pu.MPN_IPHOST_LT, "N");    //TODO: need to determine if MPN
        buildUnit(ioBuf, pu.SNA_APPL_LIST_LT, "N"); //TODO: need to collect sna appl list (optional)
        // The byte overload of buildUnit writes a fixed 3-byte LT.
        buildUnit(ioBuf, pu.SERVICE_TYPE_LT,mSvcType.getCepType());

        //if connection mode is cellular then set the value to 1 = mobile else leave as is
        NetworkConnectionController networkController = new NetworkConnectionController();
        int mobile = 0;
        // Same line type choice as BuildEE30: cellular gives 0x23, else the wifi flag gives 0x22,
        // else 0x20.
        if(networkController.getCurrentMode().getMode() == ConnectionMode.Mode._cellular_mode){
            mobile = 1;
        }
        boolean iswifi = mSmxData.misWifi;
        byte linetype = (byte) 0x20; //broadband
        if(mobile == 1) {
            linetype = (byte) 0x23;
        }
        else if(iswifi)
        {
            linetype = (byte) 0x22;
        }
        buildUnit(ioBuf, pu.LINE_TYPE_LT, linetype);

        // The session token indicator is always "N" in this PU.
        buildUnit(ioBuf, pu.SESSTOKN_LT, "N");
        buildUnit(ioBuf, pu.IP_ACL_FMT_LT, pu.IP_ACL_FMT);

        buildUnit(ioBuf, pu.MOBILE_DEVICE_TYPE_LT, mDevice);

        // Save the length of the PU positions
        int len = ioBuf.position() - posStart;
        // Back-patch the EE32 length, counted from its header.
        ioBuf.putShort(posStart, (short) len);

        eLog.writeLn("ee32", "Leaving BuildEE32.  Pos = " + ioBuf.position());

        return len;
    }


    /**
     * Maps the trimmed, lower-cased "pref_mobile_device_type" preference to a device code; any
     * other value, including the empty default, leaves mDevice unchanged.
     */
    private void setDevice() {
        // Get and Set Device Type
        String mDeviceType = AppSettings.getSharedPreferences().getString(
                "pref_mobile_device_type", "").toLowerCase().trim();

        // Matching is exact after lower-casing, so "Tablet " with a trailing space still maps to
        // 0x05.
        if(mDeviceType.equals("handset")) {
            mDevice = (byte) 0X04;
        } else if(mDeviceType.equals("tablet")) {
            mDevice = (byte) 0X05;
        } else if(mDeviceType.equals("reserved")) {
            mDevice = (byte) 0X06;
        } else if(mDeviceType.equals("unknown")) {
            mDevice = (byte) 0X08;
        }
    }

    /**
     * Building the 0080 segment
     *
     * @param ioBuf ByteBuffer holding message and request
     * @throws UnsupportedEncodingException
     */
    int Build0080(ByteBuffer ioBuf) throws UnsupportedEncodingException {

        // Builds the 0080 client data segment with two nested subsegments, FF80 static items and
        // FF81 dynamic items. Each has a header back-patched once its end is known, and FF81 may
        // hold a copied FF83 block and an FF90 block.
        debugTrace.TRACE(TAG, "In Build0080.  Pos = " + ioBuf.position(), false);
        // Start of the outer 0080 header, back-patched last so its length covers both subsegments.
        int bufIdx0080 = ioBuf.position();

        // ********************* Start 0080 LT ****************************
        ioBuf.putShort((short) 0x0000); // reserve space for the total number
        // of bytes in this LT
        short ClientSmData_0080 = 0x0080;
        ioBuf.putShort(ClientSmData_0080);
        debugTrace.TRACE("Build0080", "CLIENT_SM_DATA_ID: " + String.format("%02x", ClientSmData_0080), false);

        // FF80 starts here; its length is measured from this header, not from the 0080 header.
        int bufIdx_f002 = ioBuf.position();

        // save an offset into the PU for the ID of the length of this PU
        ioBuf.putShort((short) 0x0000); // reserve space for the total number
        // of bytes in this LT
        short StaticItems_f002 = (short) 0xff80;
        ioBuf.putShort(StaticItems_f002);
        debugTrace.TRACE("Build0080", "STATIC_ITEMS: " + String.format("%04x", StaticItems_f002), false);

        // Capability flags are a fixed 4-byte value in a 6-byte LT.
        int mLongVal = 0xCE000000;

        // Build the Capability Flags LT
        ioBuf.put((byte) (6));
        ioBuf.put((byte) 0x80);
        ioBuf.putInt(mLongVal);
        debugTrace.TRACE("Build0080", String.format("CAPABILITY_FLAGS: %X", mLongVal), false);

        // Build the Product ID LT
        String product = Build.BRAND;
        // Product ID comes from Build.BRAND, falling back to "ANDROID" when it is null or empty.
        if (product == null || product.isEmpty()) {
            product = "ANDROID";
        }
        int productLen = product.length();
        ioBuf.put((byte) (productLen + 2));
        ioBuf.put((byte) 1);
        byte[] tmp_buf = new byte[productLen];
        SmxUtils.copy_asc2ebc(tmp_buf, product.getBytes(), productLen);
        ioBuf.put(tmp_buf);
        debugTrace.TRACE("Build0080", "PRODUCT_ID: " + product, false);

        // Get the app version and break out parts
        String appVersion = AGNCApp.getAppVersion();
        debugTrace.TRACE("Build0080", "APP VERSION: " + appVersion, false);
        // The app version must have at least three numeric dot-separated parts, otherwise parsing
        // throws; "3.2.15" gives version 3, release 2 and modification 15.
        String[] vers = appVersion.split("\\.");
        short val1 = (short) Integer.parseInt(vers[0]);
        short val2 = (short) Integer.parseInt(vers[1]);
        short val3 = (short) Integer.parseInt(vers[2]);

        // Build the Product Version LT
        ioBuf.put((byte) (4));
        // Version, release and modification are each a 4-byte LT holding a short.
        ioBuf.put((byte) 0x81);
        ioBuf.putShort(val1);
        debugTrace.TRACE("Build0080", "PRODUCT_VERSION: " + val1, false);

        // Build the Product Release LT
        ioBuf.put((byte) (4));
        ioBuf.put((byte) 0x82);
        ioBuf.putShort(val2);
        debugTrace.TRACE("Build0080", "PRODUCT_RELEASE: " + val2, false);

        // Build the Product Modification LT
        ioBuf.put((byte) (4));
        ioBuf.put((byte) 0x83);
        ioBuf.putShort(val3);
        debugTrace.TRACE("Build0080", "PRODUCT_MODIFICATION: " + val3, false);

        // Save the size of the LT beginning at the ID
        int bufIdx_f00fLen = ioBuf.position() - bufIdx_f002;
        // Example: 4 header + 6 flags + 9 for "ANDROID" + 3 × 4 version LTs = 31 bytes for FF80.
        ioBuf.putShort(bufIdx_f002, (short) bufIdx_f00fLen);

        debugTrace.TRACE("Build0080", "Length of FF80_LT: " + bufIdx_f00fLen + " bytes", false);

        // ************** Start FF81 Dynamic Items Segment ****************
        int bufIdx_f102 = ioBuf.position();

        // save an offset into the PU for the ID of the length of this PU
        ioBuf.putShort((short) 0x0000); // reserve space for the total number
        // of bytes in this LT
        short DynamicItems_f102 = (short) 0xff81;
        // FF81 dynamic items start here; its length covers everything up to the end of the
        // segment, including any FF83 and FF90 blocks.
        ioBuf.putShort(DynamicItems_f102);
        debugTrace.TRACE("Build0080", "DYNAMIC_ITEMS_ID: " + "0xFF81", false);

        // *********************  Authentication Dynamic Items ****************************************************
        // Authentication Request Indicator LT
        byte enteredNextCardCode = 0;
        // The request indicator is 0x11 when a next card code was entered; otherwise 0x12 when a
        // new PIN is set and isPinLast is false; otherwise 0.
        if (mSmxData.mAxl_UserNextCardCode.length() > 0)
            enteredNextCardCode = 0x11; // INDCTR_CC
        else if ((mSmxData.mAxl_UserNewPin.length() > 0) && !mSmxData.isPinLast)
            enteredNextCardCode = 0x12;//INDCTR_PN
        ioBuf.put((byte) 0x03);
        ioBuf.put((byte) 0x90);
        ioBuf.put(enteredNextCardCode);
        debugTrace.TRACE("Build0080", "REQUEST_INDICATOR_LTID: 0", false);

        // Principal and Password

        // principal
        String principal = String.format("%s.%s", mSmxData.mAxl_UserAccount, mSmxData.mAxl_UserId);
        // The principal uses the same account.user form as EE30, with a length byte of its length
        // plus 2.
        ioBuf.put((byte) (principal.length() + 2));
        ioBuf.put((byte) 0x10);
        byte[] axl_Temp_Buf = new byte[principal.length()];
        SmxUtils.copy_asc2ebc(axl_Temp_Buf, principal.getBytes(), principal.length());
        ioBuf.put(axl_Temp_Buf);
        debugTrace.TRACE("Build0080", "PRINCIPAL_ID: " + principal, false);

        int axl_UserPasswordLength;
        // As in EE30, a non-empty new PIN replaces the password and sizes the LT; here both values
        // always go through copy_asc2ebc.
        axl_UserPasswordLength = mSmxData.mAxl_UserPassword.length();
        if (!mSmxData.mAxl_UserNewPin.isEmpty())
            axl_UserPasswordLength = mSmxData.mAxl_UserNewPin.length();

        ioBuf.put((byte) (axl_UserPasswordLength + 2));
        ioBuf.put((byte) 0x11);  //CPAS_PWD_LTID is 0x11
        byte[] axl_UserPassword = new byte[axl_UserPasswordLength];

        // Put in either the new pin or the user password
        if (!mSmxData.mAxl_UserNewPin.isEmpty())
            SmxUtils.copy_asc2ebc(axl_UserPassword, mSmxData.mAxl_UserNewPin.getBytes(),
                    axl_UserPasswordLength);

        else {
            SmxUtils.copy_asc2ebc(axl_UserPassword, mSmxData.mAxl_UserPassword.getBytes(),
                    axl_UserPasswordLength);
        }
        ioBuf.put(axl_UserPassword);

        //******** Translation Codes ********
        StringBuilder transCode = new StringBuilder();
        // Builds the comma-separated cfg_data text FWV=,KIT=…,NCV=…,PKG=,PLV=…,ZFW=, where FWV,
        // PKG and ZFW stay empty.
        transCode.append("");
        // Add FWV ***********
        transCode.append("FWV=");
        transCode.append(",");
        // Add KIT
        transCode.append("KIT=");
        // KIT uses the configured package name, or "default" when it is blank after trimming.
        transCode.append(AppSettings.getCfgDataPKG().trim().isEmpty() ? "default" : AppSettings.getCfgDataPKG());
        transCode.append(",");
        // Add NCV ***********
        transCode.append("NCV=");
        // NCV is the full app version string, unsplit.
        transCode.append(AGNCApp.getAppVersion());
        transCode.append(",");
        // Add PKG ***********
        transCode.append("PKG=");
        transCode.append(",");
        // Add PLV ***********
        transCode.append("PLV=");
        //Convert to cfg_data format
        String plvTimeStamp = "";
        // PLV reformats the ACCESS database version from "yyyy-MM-dd HH:mm:ss" to
        // "yyyyMMdd-HHmmss"; any exception, including a parse failure, leaves PLV empty and only
        // logs.
        try {
            String plv = AGNCApp.getInstance().getDBManager().getVersion(DBManager.DBLabel.ACCESS, true);
            SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date sDate = fromUser.parse(plv);
            SimpleDateFormat myFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
            plvTimeStamp = myFormat.format(sDate);
        } catch (Exception e) {
            eLog.writeLn(TAG, "cannot get PLV for cfg_data");
        }
        // The LT length byte is the cfg_data text length plus 2, so its text must stay within what
        // one byte can count.
        transCode.append(plvTimeStamp == null ? "" : plvTimeStamp);
        transCode.append(",");
        // Add ZFW ***********
        transCode.append("ZFW=");
        if (transCode.toString().length() > 0) {
            ioBuf.put((byte) (transCode.toString().length() + 2));
            ioBuf.put((byte) 0x14);
            byte[] tmp3_buf = new byte[transCode.toString().length()];
            SmxUtils.copy_asc2ebc(tmp3_buf, transCode.toString().getBytes(), transCode
                    .toString().length());
            ioBuf.put(tmp3_buf);
        }
        eLog.writeLn("cfg_data", "CFG_DATA_LTID: "  + transCode);

        //put the access list data lt-f094
        ioBuf.put((byte) 0x06);
        // Access list data LT: 6 bytes with a 4-byte mask.
        ioBuf.put((byte) 0x94);
        //add ffff0000 to access list data lt
        ioBuf.putInt(0xffff0000);
        debugTrace.TRACE("Build0080", "ACCESS_LIST_DATA_LTID: " + "0xFFFF0000", false);
        //add 0695 for service data lt
        ioBuf.putShort((short)0x0695);
        // The short just before emits bytes 06 95 in big-endian order, which reads as an LT header
        // of length 6 and type 0x95, so this int completes that LT.
        ioBuf.putInt(0x7fffffff);
        debugTrace.TRACE("Build0080", "USER_SERVICE_DATA: " + String.format("%08x", 0x7fffffff), false);


        //add f096 session token indicator unless a session token is used
        if (!mSmxData.isSessionToken) {
            // The session token indicator LT is added only when no session token is the
            // credential, matching EE30.
            byte[] axl_Ind_Temp_Buf = new byte[1];
            ioBuf.put((byte) 0x03);
            ioBuf.put((byte) (0x96));
            SmxUtils.copy_asc2ebc(axl_Ind_Temp_Buf, ("Y").getBytes(), 1);
            ioBuf.put(axl_Ind_Temp_Buf);
            debugTrace.TRACE("Build0080", "SESTKN_INDICATOR_LTID: Y", false);
        }

        //f099 lt for user return list of addresses either public or private
        ioBuf.put((byte) (6));
        // Return address list LT: 6 bytes with a 4-byte mask.
        ioBuf.put((byte) 0x99);
        ioBuf.putInt(0xffff0000);
        debugTrace.TRACE("Build0080", "RETURN_ADDRESS_LIST_LTID: " + "0xFFFF0000", false);

        // f0A0 use base64 session token
        ioBuf.put((byte) 0x03);
        // Fixed 3-byte LT with value 1, labelled in the trace as using a base64 session token.
        ioBuf.put((byte) 0xa0);
        ioBuf.put((byte) 0x01);
        debugTrace.TRACE("Build0080", "USE_BASE64_SESSION_TOKEN: " + "0x1", false);

        //0x3A1 = 929
        ioBuf.putShort((short) 929);
        // The short before this emits bytes 03 A1, an LT header of length 3 and type 0xA1, so this
        // device byte completes a 3-byte LT.
        ioBuf.put(mDevice);
        debugTrace.TRACE("Build0080", "MBL_DVC_TYPE: " + mDevice, false);

        // *********************  FF83 Segment ***************************

        if (!mSmxData.mAxl_UserNextCardCode.isEmpty() || !mSmxData.mAxl_UserNewPin.isEmpty()) {
            // FF83 and FF90 are built only when a next card code or a new PIN is present; the FF83
            // copy also needs a marked length above 0.
            if (mSmxData.mAxl_MarkFf83Len > 0) {
                debugTrace.TRACE("Build0080", String.format("Preparing FF83 (%d bytes) ...",
                        mSmxData.mAxl_MarkFf83Len));

                int ff83Offset = ioBuf.position();
                // Copies the marked FF83 bytes verbatim from an earlier server response held in
                // SmxData, using the stored offset and length.
                ioBuf.put(mSmxData.mSMResponse.response_buffer, mSmxData.mAxl_MarkFf83, mSmxData.mAxl_MarkFf83Len);

                debugTrace.TRACE("Build0080", String.format("...copied %d bytes from marked FF83 to ioBuff.",
                        mSmxData.mAxl_MarkFf83Len));

                int ff83OffsetWrap = ioBuf.position();
                debugTrace.TRACE_DUMP("Retrieve FF83 Dump (" + mSmxData.mAxl_MarkFf83Len + " bytes):",
                        ioBuf.array(), ff83Offset, ff83OffsetWrap - 1, true, true);
            }

            // *************** ff90 **************************************************
            int ff90Offset = ioBuf.position();
            // FF90 gets its own reserved length, back-patched once its optional LTs are written.
            ioBuf.putShort((short)0x0000); // reserve space for LT term's length
            ioBuf.putShort((short) 0xff90);

            debugTrace.TRACE("Build0080", "Preparing FF90...");

            // Next card code LT, type 0x23, written only when a code was entered.
            if (!mSmxData.mAxl_UserNextCardCode.isEmpty()) {
                ioBuf.put((byte) (mSmxData.mAxl_UserNextCardCode.length() + 2));
                ioBuf.put((byte) 0x23);

                axl_Temp_Buf = new byte[mSmxData.mAxl_UserNextCardCode.length()];
                SmxUtils.copy_asc2ebc(axl_Temp_Buf,
                        mSmxData.mAxl_UserNextCardCode.getBytes(), mSmxData.mAxl_UserNextCardCode.length());
                ioBuf.put(axl_Temp_Buf);

                debugTrace.TRACE("Build0080", "SD_NEXT_CARDCODE_LTID: ****", false);
            }

            // New PIN LT, type 0x24, written only when a new PIN is set.
            if (!mSmxData.mAxl_UserNewPin.isEmpty()) {
                ioBuf.put((byte) (mSmxData.mAxl_UserNewPin.length() + 2));
                ioBuf.put((byte) 0x24);

                axl_Temp_Buf = new byte[ mSmxData.mAxl_UserNewPin.length()];
                SmxUtils.copy_asc2ebc(axl_Temp_Buf,  mSmxData.mAxl_UserNewPin.getBytes(),
                        mSmxData.mAxl_UserNewPin.length());
                ioBuf.put(axl_Temp_Buf);

                debugTrace.TRACE("Build0080", "SD_NEW_PIN_LTID: ****", false);
            }

            // Now put correct dynamic length in the ff90
            int ff90AdjLen = ioBuf.position() - ff90Offset;
            // Example: a 6-digit card code alone gives 4 + 8 = 12 for FF90.
            ioBuf.putShort(ff90Offset, (short)ff90AdjLen);

            debugTrace.TRACE("Build0080", String.format("...updated LT FF90 length to %d.", ff90AdjLen));

        } // END FF83/FF90 Processing

        // ********* END OF 0080 SEGMENT *********

        // Save the size of the FF81 LT
        int bufIdx_0080Len = ioBuf.position() - bufIdx_f102;
        // The FF81 length is back-patched after FF83 and FF90 so it includes them.
        ioBuf.putShort(bufIdx_f102, (short) bufIdx_0080Len);

        bufIdx_0080Len = ioBuf.position() - bufIdx0080;
        // The 0080 length spans its 4-byte header plus FF80 and FF81.
        ioBuf.putShort(bufIdx0080, (short) bufIdx_0080Len); // save length of
        // 0080
        debugTrace.TRACE("Build0080", "Length of 0080 LT: " + bufIdx_0080Len + " bytes", false);

        trace.TRACE("Leaving Build0080.  Pos = " + ioBuf.position(), false);
        // Returns the full 0080 length so BuildAuthenticatePrincipalReq can add it to the scratch
        // buffer total.
        return bufIdx_0080Len;
    }

    // Encrypts the payload with the RSS RSA key.
    // Returns 1002 on success and 2006 on failure.
    int EncryptPayload(ByteBuffer ioBuf, int Len) {
        // Copies the first Len bytes of the scratch buffer into a fresh payload buffer, allocates
        // a session buffer of the same size and an output buffer 2048 bytes larger, then
        // RSA-encodes with the key file. Success is reported with the tunnel-being-established
        // code.
        int PayloadLen = Len;

        int RC = AxlDec.AXLDEC_RC_TUNNEL_BEING_ESTABLISHED;

        // A failed allocation returns the processing-error code at once, before the session and
        // RSA slots are replaced.
        mAxl_PayloadData[0] = RssApi.RssBufferAlloc(PayloadLen);
        if (mAxl_PayloadData[0] == null) {
            eLog.writeLn("Error allocating RSS buffer.\n", false);
            RC = AxlDec.AXLDEC_RC_PROCESSING_ERROR;
            return RC;
        }

        // Copies from index 0 of the backing array, so the payload must start at the front of the
        // buffer, as the scratch buffers here do.
        System.arraycopy(ioBuf.array(), 0, mAxl_PayloadData[0].Data, 0, Len);

        mAxl_SessionData[0] = RssApi.RssBufferAlloc(PayloadLen);

        // The output buffer is sized to the payload count plus 2048, leaving room for growth
        // during encoding.
        mAxl_RsaData[0] = RssApi.RssBufferAlloc(mAxl_PayloadData[0].Count + 2048);

        String keyfile = "/opt/agns/data/smx.key";
        // Any nonzero result from RssEncodeRsa is mapped to the processing-error code; only a zero
        // result leads to success.
        RC = RssApi.RssEncodeRsa(keyfile, mAxl_PayloadData, mAxl_SessionData, mAxl_RsaData);
        if (RC != 0) {
            eLog.writeLn("Error encoding request, error code = " + RC, false);
            RC = AxlDec.AXLDEC_RC_PROCESSING_ERROR;
        } else {
            RC = AxlDec.AXLDEC_RC_TUNNEL_BEING_ESTABLISHED;
            // The plain payload copy is freed only on success; the encoded bytes stay in
            // mAxl_RsaData[0] for the caller.
            RssApi.RssBufferFree(mAxl_PayloadData[0]);
        }

        return RC;
    }

    // Helper Function
    private void buildUnit(ByteBuffer in_buf, byte in_f1_Number, String in_Value) {
        // Writes a string LT: a length byte of value length plus 2, the type byte, then the value
        // passed through copy_asc2ebc.
        int value_Length = in_Value.length();    /* LT length */

        byte[] tmp_Hold_Buf;
        // Example: "N" gives the bytes 03, type, converted "N".
        in_buf.put((byte) (value_Length + 2));        /* LT length */
        in_buf.put(in_f1_Number);  /* LT number */

        tmp_Hold_Buf = new byte[(byte) value_Length];

        SmxUtils.copy_asc2ebc(tmp_Hold_Buf, in_Value.getBytes(), value_Length);

        in_buf.put(tmp_Hold_Buf);
    }


    // Helper Function
    private void buildUnit(ByteBuffer in_buf, byte in_f1_Number, byte in_Value) {
        // Writes a one-byte value as a fixed 3-byte LT.
        in_buf.put((byte) 3);       /* LT length */
        in_buf.put(in_f1_Number);   /* LT number */

        in_buf.put(in_Value);
    }

    /* Builds a query-user packet: the Commgr Control PU followed by a request holding only the 1100 segment */
    public int buildQueryUserPacket() throws UnsupportedEncodingException {

        // Same flow as BuildAuthRequestPacket with no MDM request, but the request section carries
        // only the 1100 header; trace texts reuse the authenticate names.
        debugTrace.TRACE(TAG, "BuildAuthRequestPacket", true);

        int[] correlator = new int[1];
        int Axl_CmLength = 0;
        int Axl_SmLength = 0;

        // Clears the shared buffer before building, as in BuildAuthRequestPacket.
        Arrays.fill(mIoBuf.array(), (byte) 0);

        // Build the Commgr Control PU
        debugTrace.TRACE(TAG, "Calling BuildCommgrControlPU...", false);
        // The control PU is built without an MDM request, so it uses SmxData's account.user route
        // ID and request type 0xee30.
        Axl_CmLength = BuildCommgrControlPU(mIoBuf, correlator);

        // Verify success
        if (Axl_CmLength <= 0) {
            eLog.writeLn("SMX Error: BuildCommgrControlPU Failed", true);
            return 0;
        }

        trace.TRACE("BuildCommgrControlPU returned correlator = " + correlator[0], false);
        trace.TRACE("Axl_CmLength returned = " + Axl_CmLength, false);
        trace.TRACE("mIoBuf position = " + mIoBuf.position(), false);

        // Build the query user request
        debugTrace.TRACE(TAG, "Calling BuildAuthenticatePrincipalReq...", false);
        // Receives the correlator chosen by the control PU through the shared array.
        Axl_SmLength = buildQueryUserReq(mIoBuf, correlator);

        // Verify success
        if (Axl_SmLength <= 0) {
            eLog.writeLn("SMX Error: BuildAuthenticatePrincipalReq Failed", true);
            return 0;
        }

        debugTrace.TRACE(TAG, "Axl_SmLength returned = " + Axl_SmLength, false);
        trace.TRACE("mIoBuf position = " + mIoBuf.position(), false);

        // Example: a 65-byte control PU plus a 29-byte plain query section gives 94.
        int Axl_Length = Axl_CmLength + Axl_SmLength;

        debugTrace.TRACE(TAG, "BuildAuthRequestPacket done, length = " + Axl_Length, true);

        return Axl_Length;

    }

    /**
     * Builds the 1640 section with only the 1100 segment in its body and then finishes it through
     * buildHandleEncryptionState, the same path used by the other request builders.
     */
    private int buildQueryUserReq(ByteBuffer ioBuf, int[] io_correlator) throws UnsupportedEncodingException {

        debugTrace.TRACE("In BuildQueryUserReq.  Pos = " + ioBuf.position(), false);
        debugTrace.TRACE("BuildQueryUserReq.  correlator = " + io_correlator[0], false);

        // A scratch buffer is still used so the shared finishing step can copy or encrypt the body
        // the same way.
        byte[] encryptBuf = new byte[SmxProtocolUnit.MAX_SVM_PU_LEN];
        ByteBuffer encryptBB = ByteBuffer.wrap(encryptBuf);
        encryptBB.position(0);

        int EncryptionBufLength = 0;

        int bufIdx1640 = ioBuf.position();

        trace.TRACE("BuildAuthenticatePrincipalReq: bufIdx1640 = " + bufIdx1640, false);

        // ************** Start Build 1640 LT  ********************
        ioBuf.putShort((short) 0x0000); // reserve space for the total number of bytes in this LT
        ioBuf.putShort((short) 0x1640);

        int bufIdx1600 = ioBuf.position();

        int SegmentPos = encryptBB.position();

        // ************** Start Build 1100  ********************
        // repeat the length and id. These are numeric elements
        encryptBB.putShort((short) 0x0000);
        encryptBB.putShort((short) 0x1100);
        trace.TRACE(TAG, "PU_COMMON_HDR_ID: 0x1100", false);

        encryptBB.put((byte) 3);
        encryptBB.put((byte) (0xf1 & 0xff));
        encryptBB.put((byte) 1);
        trace.TRACE(TAG, "SM_VERSION_LTID: 0x01", false);

        String EyeCatcher = "SERVMGR PU";
        int eyeCatcherLen = EyeCatcher.length();
        encryptBB.put((byte) (eyeCatcherLen + 2));
        encryptBB.put((byte) -14);
        byte[] axl_Temp_Buf = new byte[eyeCatcherLen];
        SmxUtils.copy_asc2ebc(axl_Temp_Buf, EyeCatcher.getBytes(), eyeCatcherLen);
        encryptBB.put(axl_Temp_Buf);

        trace.TRACE(TAG, "SM_EYECATCHER_LTID: " + EyeCatcher, false);

        encryptBB.put((byte) 6);
        encryptBB.put((byte) 0xf3);
        encryptBB.putInt(io_correlator[0]);
        trace.TRACE(TAG, "RR_CORR_LTID: " + io_correlator[0], false);

        short len1100 = (short) (encryptBB.position() - SegmentPos);
        encryptBB.putShort(SegmentPos, len1100);
        debugTrace.TRACE(TAG, "1100 segment length (bytes): " + len1100, false);

        // The EE32 segment is not built; only the 1100 segment is sent
        debugTrace.TRACE(TAG, "Calling BuildEE32...", false);
        // The body length after the 1100 segment is 0, so the copied or encrypted length is just
        // the 25-byte 1100 segment.
        int EE30Length = 0;
        // Calculate and save the total size of the encryption buffer
        EncryptionBufLength = len1100 + EE30Length;
        // The trace label mentions EE32, but the sum logged is the 1100 length alone.
        debugTrace.TRACE("BuildQueryUserReq EncryptionBufLength: \n  (1100 + EE32) = " + EncryptionBufLength, false);

        // Special code to handle the case when the encryption flag has been switched
        return buildHandleEncryptionState(encryptBuf, ioBuf, bufIdx1600, EncryptionBufLength, bufIdx1640, encryptBB);
    }
}
