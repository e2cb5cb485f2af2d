/*
 * Walks binary Service Manager response buffers built from nested length/identifier items and
 * copies what it finds into a shared SmxData object, into AppSettings, into the MDM table and into
 * the focus database. A top-level item has a 2-byte big-endian length that includes its 4-byte
 * header, followed by a 2-byte identifier. Most leaf items have a 1-byte length that includes
 * their 2-byte header, followed by a 1-byte identifier. Three packet walks (ParsePesponsePacket
 * with an MDMRsp, ParseResponsePacket and parserQueryUserResponsePacket) loop over top-level
 * items, give each known identifier to a reader that consumes exactly that item, and skip the
 * rest. Container headers such as EE31, EE33 and 1640 are consumed without their bodies, so their
 * children come up in the same loop. Parsing continues while the status is
 * TUNNEL_BEING_ESTABLISHED or PROCESSING_ERROR and ends on any other status.
 */
package com.att.agnclient.vpnAuthorization;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.att.agnclient.focus.FocusDatabaseHelper;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.logging.Trace;
import com.att.agnclient.mdm.MDMListEntry;
import com.att.agnclient.mdm.MDMRsp;
import com.att.agnclient.mdm.bb54_55.BB55;
import com.att.agnclient.mdm.ee54_55.EE55;
import com.att.agnclient.mdm.ffd0.FFD0;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.smrs.SMRSUtilities;
import com.att.agnclient.utility.Ref;
import com.att.wificlient.AGNCApp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * This class parses the Service Manager protocol unit responses and fills the
 * list structures and sublists into the main SMX data structure.
 */
public class SmxPuParser {
    private static final String TAG = "SmxPuParser";
    /**
     * Three separate Trace channels. generalTrace carries decoded field values and item dumps,
     * traceBuffer carries only the dump of the whole response at the start of each packet walk,
     * and traceDetail carries per-item position, length and identifier lines.
     */
    private Trace generalTrace = new Trace(false);
    private Trace traceBuffer = new Trace(false);
    private Trace traceDetail = new Trace(false);
    /**
     * The EventLog singleton receives errors and selected decoded values. The field is static, so
     * every parser instance writes to the same log.
     */
    static EventLog eLog = EventLog.getInstance();
    /**
     * Gates the extra per-item and SM_TEST lines in ReadFF98, ReadFF9A, ParseFF81 and ParseFF84.
     * Nothing in this class sets it, so those lines are skipped while it keeps its initial false.
     */
    static boolean mLogIt = false;


    /**
     * DecryptPayload puts a fresh RSS buffer, sized to the encrypted bytes, into slot 0 each time
     * it runs, then passes the whole array to RssApi.RssDecodeAes as session data. The array
     * itself must be supplied by the five-argument constructor.
     */
    public RssBuffer[] mAxl_SessionData;

    /**
     * Slot 0 receives the decoded payload. After a successful decrypt the packet walks wrap its
     * Data and bound the walk by its Count, so this array must be non-null and have at least one
     * slot whenever encryption is on.
     */
    private RssBuffer[] mAxl_PayloadData;
    private final boolean IGNORE_00B0 = true;  // 00B0 access list items are skipped
    private final boolean IGNORE_FF92 = false;  // FF92 access list items are parsed

    /**
     * Shared target of almost every step. Lists, DNS strings, session info and flags are written
     * here, and some steps read values that earlier steps stored. Examples: ReadSmxList needs the
     * slots created for the RIG count, and per-user settings need mAxl_UserAccount and
     * mAxl_UserId.
     */
    private SmxData mSmxData;


    /**
     * Builds a parser with no session buffers, payload buffers or SmxData, and turns off
     * SmxProtocolUnit's static encryption flag, which every parser shares. Only
     * ParsePesponsePacket(MDMRsp, ...) suits such an instance. It calls only Axl_ParseEE09, which
     * checks mSmxData for null, and p.parsePU, and its 1640 case never decrypts.
     */
    public SmxPuParser() {
        mAxl_SessionData = null;
        mSmxData = null;
        mAxl_PayloadData = null;
        SmxProtocolUnit.setEncryptionOff();

    }

    /**
     * Keeps session_buffer, smxData and payload for the packet walks and for DecryptPayload. The
     * static encryption flag is left as it is, so whether the second 1640 item triggers decryption
     * depends on its current global value.
     */
    public SmxPuParser(RssBuffer[] session_buffer, SmxData smxData,
                       RssBuffer[] cgw_buffer, SmxProtocolUnit.SmxServiceType type, RssBuffer[] payload) {
        mAxl_SessionData = session_buffer;

        mSmxData = smxData;

        mAxl_PayloadData = payload;
    }

    /**
     * Walks ltBufLen bytes of top-level items from the current position and lets the MDM response
     * object p decode its own EE55 or BB55 body. It returns the last status, which starts at
     * TUNNEL_BEING_ESTABLISHED. An EE09 item with any other result returns at once. A p.parsePU
     * result replaces the running status, and a terminal status stops the loop after that item.
     */
    public int ParsePesponsePacket(MDMRsp p, ByteBuffer ltBuf, int ltBufLen) {
        short lenId;
        int ltLen;
        int ltBuf_end;
        boolean continue_processing = true;
        // Starts with the continuable success value, so a buffer that holds only skipped or header
        // items returns TUNNEL_BEING_ESTABLISHED.
        int smx_status_code = AxlDec.AXLDEC_RC_TUNNEL_BEING_ESTABLISHED;
        boolean gdsSeen = false;

        // The end is an absolute index into the backing array: position 16 with length 100 gives
        // 116. The dump below starts at array index 0 and stops at that end, so it also shows any
        // bytes before the current position.
        ltBuf_end = ltBuf.position() + ltBufLen;

        traceBuffer.TRACE_DUMP("ResponseBuffer(params) (" + ltBufLen + " bytes):", ltBuf.array(),
                0, ltBuf_end, true, true);

        // Each pass consumes one 4-byte header. The body is then consumed by the case that handles
        // it, or left in place for header-only items so that its children become the next passes.
        while (continue_processing && (ltBuf.position() < ltBuf_end)) {
            int position = ltBuf.position();
            // Masked to 0..65535. The length covers the 4-byte header, so the body is ltLen - 4
            // bytes: 0x000C means 8 data bytes.
            ltLen = (0xffff & (ltBuf.getShort()));
            // Kept as a signed short, which is why the case labels cast to short. The int literal
            // 0xEE09 would never equal the negative short that getShort returns for those bytes.
            lenId = ltBuf.getShort();

            traceDetail.TRACE("ParseResponsePacket(params): pos = " + position + " len = " + ltLen
                    + ", id = " + String.format("%04X", (0xffff & lenId)), true);
            Log.d(TAG, "ParsePesponsePacket(params): Processing packet at position: " + ltBuf.position() + " and length: " + ltLen + " ltLen: " + (ltLen - 4));
            switch (lenId) {
                case (short) 0x1100: // PU common header
                    // The common header body is skipped whole by its length. Its contents are
                    // neither decoded nor checked against ltBuf_end.
                    Log.d(TAG, "ParsePesponsePacket(params): SmxProtocolUnit.PU_COMMON_HDR_ID");
                    traceDetail.TRACE("PU_COMMON_HDR_ID: Advance past 1100 header", false);

                    //We don't care about the header.
                    ltBuf.position((ltBuf.position() + ltLen - 4));
                    break;

                case (short) 0xEE09: // Comm Mgr return code
                    Log.d(TAG, "ParsePesponsePacket(params): SmxProtocolUnit.COMM_MGR_RETURN_CODE_ID");
                    traceDetail.TRACE("COMM_MGR_RETURN_CODE_ID: Calling Axl_ParseEE09() at pos = "
                            + ltBuf.position(), true);
                    // Axl_ParseEE09 reads this item's length back from the header the loop has
                    // already consumed, and walks to the item end. When mSmxData is null it only
                    // computes the status.
                    smx_status_code = Axl_ParseEE09(ltBuf);
                    // Only TUNNEL_BEING_ESTABLISHED lets the walk continue. A non-zero Comm Mgr
                    // return word, or a missing encryption type while encryption is on, returns
                    // PROCESSING_ERROR immediately. Parse errors from EE55 or BB55 below are
                    // tolerated instead.
                    if (smx_status_code == AxlDec.AXLDEC_RC_TUNNEL_BEING_ESTABLISHED) {
                        traceDetail
                                .TRACE("COMM_MGR_RETURN_CODE_ID: Axl_ParseEE09() returned at at pos = "
                                        + ltBuf.position(), true);
                    } else {
                        Log.d(TAG, "ParsePesponsePacket(params): Returning " + AxlDec.getConstantName(smx_status_code) + " in SmxProtocolUnit.COMM_MGR_RETURN_CODE_ID");
                        return smx_status_code;
                    }
                    break;

                case (short) 0x1640: // SM GDS
                    Log.d(TAG, "ParsePesponsePacket(params): SmxProtocolUnit.SM_GDS_ID");
                    // Both branches consume only the 1640 header, so the bytes after it are read
                    // as more top-level items. This walk never decrypts, even when the encryption
                    // flag is on.
                    if (gdsSeen) {
                        traceDetail.TRACE("SM_GDS_ID: Second 1640- Processing Payload", false);
                        if (SmxProtocolUnit.isEncryptionOff()) {
                            generalTrace.TRACE("SM_GDS_ID: Processing non-encrypted payload", false);
                        }
                    } else {
                        traceDetail.TRACE("SM_GDS_ID: First 1640- continuing...", false);
                        gdsSeen = true;
                    }
                    break;
                case (short) 0xEE55:
                    Log.d(TAG, "ParsePesponsePacket(params): EE55.header");
                    traceDetail.TRACE("EE55: Calling ParseEE55() at pos = " + ltBuf.position(), true);
                    // Delegates only when p really is an EE55. parsePU gets the body length,
                    // consumes the body itself, and its return value becomes the running status.
                    if (p instanceof EE55) {
                        try {
                            smx_status_code = p.parsePU(ltBuf, ltLen - 4);
                            Log.d(TAG, "ParsePesponsePacket(params)(EE55.header): rsp is now: " + p.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            smx_status_code = AxlDec.AXLDEC_RC_PROCESSING_ERROR;
                        }
                    }
                    break;
                case (short) 0xBB55:
                    Log.d(TAG, "ParsePesponsePacket(params): BB55.HEADER");
                    traceDetail.TRACE("BB55: Calling ParseBB55() at pos = " + ltBuf.position(), true);
                    // Same contract as the EE55 case, applied when p is a BB55 response.
                    if (p instanceof BB55) {
                        try {
                            smx_status_code = p.parsePU(ltBuf, ltLen - 4);
                        } catch (Exception e) {
                            e.printStackTrace();
                            smx_status_code = AxlDec.AXLDEC_RC_PROCESSING_ERROR;
                        }
                    }
                    break;
                default:
                    Log.d(TAG, "ParsePesponsePacket(params): Default case.");
                    generalTrace.TRACE("Axl_ParseResponsePacket ignored LT ID: "
                            + String.format("%04X", lenId), true);
                    // Advance past this LT
                    if ((ltLen - 4 <= 0) || (ltBuf_end < ltBuf.position() + ltLen - 4)) {
                        // A body length of zero or less, or one that runs past ltBuf_end, cannot
                        // be trusted, so the position jumps to the end and the loop stops.
                        // Example: end 116, position 100 and ltLen 24 need 120 > 116, so the rest
                        // is dropped.
                        eLog.writeLn("Corrupt len value in Axl_ParseResponsePacket: " + ltLen, false);
                        ltBuf.position(ltBuf_end);
                    } else {
                        ltBuf.position((ltBuf.position() + ltLen - 4));
                    }
                    break;

            } // End switch (lenId)


            // PROCESSING_ERROR keeps the walk going on purpose: a failure in one item does not
            // abort the walk. Any other status, such as an authorization error from a delegated
            // parser, ends the loop after the current item.
            if (continue_processing
                    && ((smx_status_code == AxlDec.AXLDEC_RC_TUNNEL_BEING_ESTABLISHED) || (smx_status_code == AxlDec.AXLDEC_RC_PROCESSING_ERROR))) /* Just ignore parsing errors */
            {
                continue_processing = true;
            } else {
                //Request has either already been denied or we are finished
                continue_processing = false;
            }
        } // End while (continue_processing && (ltBuf.position() < ltBuf_end))
        Log.d(TAG, "ParsePesponsePacket(params): Returning " + AxlDec.getConstantName(smx_status_code));
        return smx_status_code;
    }


    /**
     * Walks the stored response in mSmxData.mSMResponse from offset 0 for response_length bytes.
     * It handles authorization containers, RIG lists, client data, response items and Comm Mgr
     * codes, and after the second 1640 it switches to the decrypted payload when encryption is on.
     * It returns the final status and stores the session token length in mSmxData.
     */
    public int ParseResponsePacket() {

        int ltLen;
        short id;
        boolean continue_processing = true;
        // The Ref holders and single-slot arrays let the helpers update the status, session token
        // length, access list count, GDS flag and walk end, and this loop reads them back after
        // each call.
        Ref<Integer> status = Ref.Integer(AxlDec.AXLDEC_RC_TUNNEL_BEING_ESTABLISHED);
        // Wraps the stored response array directly, so all position arithmetic and offsets, such
        // as the FF83 mark, are indexes into that array until a decrypt switches buffers.
        ByteBuffer ltBuf = ByteBuffer.wrap(mSmxData.mSMResponse.response_buffer);
        int response_length = mSmxData.mSMResponse.response_length;
        // mSmxData owns this token array. Axl_ParseEE31ResponseItems writes into it in place and
        // never copies past its length.
        byte[] sessionToken = mSmxData.mAxl_SessionToken;
        Integer[] sessionTokenLength = new Integer[1];
        sessionTokenLength[0] = 0;
        Ref<Boolean> gdsSeen = Ref.Boolean(false);
        Integer[] accessListCount = {0};
        // A Ref because parseSM_GDS_ID replaces the end with the decoded payload's Count when the
        // walk moves into the decrypted buffer.
        Ref<Integer> ltBuf_end = Ref.Integer(ltBuf.position() + response_length);

        traceBuffer.TRACE_DUMP("ResponseBuffer (" + response_length + " bytes):", ltBuf.array(), 0, ltBuf_end.get(), true, true);

        // The previous response status is cleared and the FF83 mark length zeroed before anything
        // is parsed, so a response without FF83 leaves no stale mark from an earlier exchange.
        mSmxData.mSMResponse.clear_status();
        mSmxData.mAxl_MarkFf83Len = 0;  // Reset to 0 for EMM journaling

        int position;
        if (ltBuf == null) {
            return AxlDec.AXLDEC_RC_PROCESSING_ERROR;
        }
        // Same loop shape as the MDM walk. One top-level header is consumed per pass, and the loop
        // ends at ltBuf_end or when the status becomes terminal.
        while (continue_processing && (ltBuf.position() < ltBuf_end.get())) {
            position = ltBuf.position();
            // Unsigned 16-bit length that includes the 4-byte header.
            ltLen = ltBuf.getShort() & 0xffff;
            id = ltBuf.getShort();

            traceDetail.TRACE("ParseResponsePacket: pos = " + position + " len = " + ltLen
                    + ", id = " + String.format("%04X", (0xffff & id)), true);
            Log.d(TAG, "ParsePesponsePacket(noparams): Processing packet at position: " + ltBuf.position() + " and length: " + ltLen + " ltLen: " + (ltLen - 4));
            switch (id) {
                // EE31 is a container. Only its header is consumed, so its nested items (response
                // items, RIG list, client data and others) are read by the following passes.
                case (short) 0xEE31: // auth principal response
                    Log.d(TAG, "ParsePesponsePacket(noparams): SmxProtocolUnit.AUTH_PRINCIPAL_RSP_ID");
                    traceDetail.TRACE("AUTH_PRINCIPAL_RSP_ID: Advance past EE31 header", false);
                    break;
                // The 00B0 body is skipped whole by its length and not decoded in this walk.
                case (short) 0x00B0: // access list item
                    Log.d(TAG, "ParsePesponsePacket(noparams): SmxProtocolUnit.ACCESS_LIST_ITEM_ID");
                    traceDetail.TRACE("ACCESS_LIST_ITEM_ID: Ignoring all 00B0 list items.", true);
                    ltBuf.position((ltBuf.position() + ltLen - 4));
                    break;
                case (short) 0x0090: // RIG list 1
                    Log.d(TAG, "ParsePesponsePacket(noparams): SmxProtocolUnit.RIG_LIST1_ID");
                    traceDetail.TRACE("RIG_LIST1_ID: Calling ReadSmxList()", false);
                    // ReadSmxList stores only into mAxl_Smx slots that already exist. Those slots
                    // are created when a 0x0010 response item carries the RIG count (0x60), so
                    // that item has to come before this list for any address, network or type to
                    // be kept.
                    ReadSmxList(ltBuf, mSmxData, ltLen - 4);
                    break;
                // Parse0081 walks the FF sub-items in the body, which have 2-byte lengths, and
                // sends each to its reader. When the lengths agree it leaves the position at the
                // body end.
                case (short) 0x0081: // SM client data
                    Log.d(TAG, "ParsePesponsePacket(noparams): SmxProtocolUnit.SM_CLIENT_DATA_ID");
                    traceDetail.TRACE("SM_CLIENT_DATA_ID: Calling Parse0081() at pos = "
                            + ltBuf.position(), true);
                    // Process all "FF" list items contained in Client Data List Item (0081)
                    Parse0081(ltBuf, ltLen - 4);
                    break;
                case (short) 0x0010: // response items
                    Log.d(TAG, "ParsePesponsePacket(noparams): SmxProtocolUnit.RESPONSE_ITEMS_ID");
                    // Response items set the status through the Ref. A non-zero status code with a
                    // mapped return code ends the walk after this item.
                    parseRESPONSE_ITEMS_ID(ltBuf, ltLen - 4, accessListCount, sessionToken, sessionTokenLength, status);
                    break;
                // As in the MDM walk, the common header is skipped by its body length without any
                // check.
                case (short) 0x1100: // PU common header
                    Log.d(TAG, "ParsePesponsePacket(noparams): SmxProtocolUnit.PU_COMMON_HDR_ID");
                    traceDetail.TRACE("PU_COMMON_HDR_ID: Advance past 1100 header", false);
                    //We don't care about the header.
                    ltBuf.position((ltBuf.position() + ltLen - 4));
                    break;
                case (short) 0x1640: // SM GDS
                    Log.d(TAG, "ParsePesponsePacket(noparams): SmxProtocolUnit.SM_GDS_ID");
                    // Read before the call, because parseSM_GDS_ID sets gdsSeen. True here means
                    // this is a later 1640 and the bytes after it are encrypted.
                    boolean decrypting = gdsSeen.get() && !SmxProtocolUnit.isEncryptionOff();
                    parseSM_GDS_ID(gdsSeen, ltBuf, ltBuf_end, status);
                    if (status.get() == AxlDec.AXLDEC_RC_PROCESSING_ERROR) {
                        // A failed decode returns at once, so the buffer switch below happens only
                        // after RssDecodeAes succeeds.
                        return status.get();
                    }
                    if (decrypting) {
                        // Java passes the buffer reference by value, so the switch to the decoded
                        // payload has to happen here in the caller. The new buffer starts at
                        // position 0, and the loop bound is the Count that parseSM_GDS_ID put into
                        // ltBuf_end.
                        ltBuf = ByteBuffer.wrap(mAxl_PayloadData[0].Data);
                    }
                    break;
                case (short) 0xEE09: // Comm Mgr return code
                    Log.d(TAG, "ParsePesponsePacket(noparams): SmxProtocolUnit.COMM_MGR_RETURN_CODE_ID");
                    traceDetail.TRACE("COMM_MGR_RETURN_CODE_ID: Calling Axl_ParseEE09() at pos = "
                            + ltBuf.position(), true);
                    // Same EE09 handling as the MDM walk: any result other than
                    // TUNNEL_BEING_ESTABLISHED returns immediately and skips the final token
                    // length copy.
                    status.set(Axl_ParseEE09(ltBuf));
                    if (status.get() != AxlDec.AXLDEC_RC_TUNNEL_BEING_ESTABLISHED) {
                        return status.get();
                    }
                    traceDetail.TRACE("COMM_MGR_RETURN_CODE_ID: Axl_ParseEE09() returned at at pos = "
                            + ltBuf.position(), true);
                    break;
                default:
                    Log.d(TAG, "ParsePesponsePacket(noparams): default");
                    generalTrace.TRACE("Axl_ParseResponsePacket ignored LT ID: "
                            + String.format("%04X", id), true);
                    // Advance past this LT
                    if ((ltLen - 4 <= 0) || (ltBuf_end.get() < (ltBuf.position() + ltLen - 4))) {
                        // Same guard as the MDM walk. An impossible length moves the position to
                        // ltBuf_end, which ends the loop instead of misaligning every later item.
                        eLog.writeLn("Corrupt len value in Axl_ParseResponsePacket: " + ltLen, false);
                        ltBuf.position(ltBuf_end.get());
                    } else {
                        ltBuf.position((ltBuf.position() + ltLen - 4));
                    }
                    break;

            } // End switch (id)

            // PROCESSING_ERROR from response items keeps the walk going. The authorization errors
            // mapped in Axl_ParseEE31ResponseItems stop it.
            if (continue_processing
                    && ((status.get() == AxlDec.AXLDEC_RC_TUNNEL_BEING_ESTABLISHED) || (status.get() == AxlDec.AXLDEC_RC_PROCESSING_ERROR))) /* Just ignore parsing errors */
            {
                continue_processing = true;
            } else {
                //Request has either already been denied or we are finished
                continue_processing = false;
            }
        }

        // Axl_ParseEE09 sets status_code to -1 and back to 0 only after it confirms encryption,
        // and an EE31 status item may overwrite it. A non-zero value here is only traced; it does
        // not change the result.
        if (mSmxData.mSMResponse.status_code != 0) {
            // Some serious problem
            generalTrace.TRACE("SmxResponse status_code: " + status.get(), false);
        }
        // Copied again at the end so the stored length matches the last token, even when
        // parseRESPONSE_ITEMS_ID took its terminal-status branch, which skips its own copy.
        mSmxData.mAxl_SessionTokenLength = sessionTokenLength[0];
        Log.d(TAG, "ParsePesponsePacket(no-params): mSmxData AFTER: " + mSmxData.toString());

        Log.d(TAG, "ParsePesponsePacket(no-params): Returning " + status.toString());
        return status.get();
    }



    /**
     * Reads the RIG list body, a run of items with 2-byte lengths. Each 0x91 entry fills the next
     * mAxl_Smx slot from its 1-byte-length sub-items: address, network and type. The slot index
     * advances once per entry whether or not anything was stored, so entry order maps to slot
     * order. It always returns 0.
     */
    public int ReadSmxList(ByteBuffer ltBuf, SmxData smxData, int ltBufLen) {
        short lenId;
        String IPAddress;
        short SmxBufLen;

        // Absolute end of the list body; every loop pass starts at or before it.
        int SmxBuf_end = ltBuf.position() + ltBufLen;

        traceDetail.TRACE("ReadSmxList: SmxListLength = " + ltBufLen, true);

        int smxlist1_count = 0;
        while (ltBuf.position() < SmxBuf_end) {
            int position = ltBuf.position();
            // Read as a signed short, unlike the unsigned top-level lengths. It includes the
            // 4-byte header of this item.
            SmxBufLen = ltBuf.getShort();
            lenId = ltBuf.getShort();
            traceDetail.TRACE("ReadSmxList: pos = " + position + " length = " + SmxBufLen
                    + ", ident = " + String.format("%02X", (short) (0xff & lenId)), true);
            switch (lenId) {
                case 0x91: // RIG list 1 entry
                    // Measured from the header start, so the length covers header and sub-items:
                    // an entry at 40 with length 20 ends at 60 and holds 16 sub-item bytes.
                    int list_end = position + SmxBufLen;
                    traceDetail.TRACE("RIG_LIST1_ENTRY_ID: SmxBuf_end = " + list_end, true);
                    while (ltBuf.position() < list_end) {
                        // The sub-item length counts its own 2 header bytes, so dataLen is the
                        // value size; len 6 carries a 4-byte address.
                        byte len = ltBuf.get();
                        int dataLen = len - 2;
                        byte entryId = ltBuf.get();
                        traceDetail.TRACE("RIG_LIST1_ENTRY_ID: len = " + len + "  id = "
                                + String.format("%02X", entryId), false);
                        // Ends the entry before any allocation or read when the value cannot fit
                        // in what is left of the buffer.
                        if (dataLen < 0 || dataLen > ltBuf.remaining()) {
                            eLog.writeLn("ReadSmxList", "ERROR:  Invalid length in LT", true);
                            break;
                        }
                        // validIndex stops writes when there are more entries than the RIG count
                        // or the array allows, and when a slot was never created. Values for such
                        // entries are still consumed so the walk stays aligned.
                        boolean validIndex = smxlist1_count >= 0
                                && smxlist1_count < smxData.mAxl_SmxListCount
                                && smxlist1_count < smxData.mAxl_Smx.length
                                && smxData.mAxl_Smx[smxlist1_count] != null;
                        switch (entryId) {
                            case 0x01: // address
                                generalTrace.TRACE("RIG_LIST1_ADDR", false);
                                // Needs at least four bytes for the dotted form.
                                // BuildIPAddressString reads exactly four, then the position is
                                // moved to the declared end so that any longer value is skipped
                                // instead of being read as the next sub-item.
                                if (validIndex && dataLen >= 4) {
                                    int addrEnd = ltBuf.position() + dataLen;
                                    IPAddress = BuildIPAddressString(ltBuf);
                                    generalTrace.TRACE("     IPAddress = " + IPAddress, false);
                                    smxData.mAxl_Smx[smxlist1_count].address = IPAddress;
                                    ltBuf.position(addrEnd);
                                } else {
                                    ltBuf.position(ltBuf.position() + dataLen);
                                }
                                break;
                            case 0x02: { // network
                                generalTrace.TRACE("RIG_LIST1_NET", false);
                                byte[] buf = new byte[dataLen];
                                ltBuf.get(buf, 0, dataLen);
                                if (validIndex && dataLen > 0) {
                                    // Only the first value byte is kept, converted to one
                                    // character by SmxUtils.ebc2asc; type uses the same rule
                                    // below.
                                    smxData.mAxl_Smx[smxlist1_count].network = (char) SmxUtils.ebc2asc((char) (buf[0] & 0xff));
                                    generalTrace.TRACE("     smxData.mAxl_Smx[" + smxlist1_count + "].network = " +
                                            String.format("'%c'", smxData.mAxl_Smx[smxlist1_count].network), false);
                                }
                                break;
                            }
                            case 0x03: { // type
                                generalTrace.TRACE("RIG_LIST1_TYPE", false);
                                byte[] buf = new byte[dataLen];
                                ltBuf.get(buf, 0, dataLen);
                                if (validIndex && dataLen > 0) {
                                    smxData.mAxl_Smx[smxlist1_count].type = (char) SmxUtils.ebc2asc((char) (buf[0] & 0xff));
                                    generalTrace.TRACE("     smxData.mAxl_Smx[" + smxlist1_count + "].type = "
                                            + String.format("'%c'", smxData.mAxl_Smx[smxlist1_count].type), false);
                                }
                                break;
                            }

                            default:
                                // Unknown sub-items are skipped by their value length.
                                ltBuf.position((ltBuf.position() + dataLen));
                                generalTrace.TRACE("Unknown LT: " + String.format("%02X", entryId), false);
                                break;
                        }
                    }
                    // Incremented once per 0x91 entry, so the nth entry always targets slot n-1.
                    smxlist1_count++;
                    break;
                default:
                    //Ignore this length id and move to next.
                    generalTrace.TRACE(
                            "ReadSmxList ignored LLID: " + String.format("%02X", lenId), true);
                    // Items other than 0x91 are skipped by SmxBufLen minus the 4-byte header.
                    ltBuf.position((ltBuf.position() + (SmxBufLen - 4)));
                    break;
            }
        }
        return 0;
    }


    /**
     * Decodes response items, each a 1-byte length including the 2-byte header plus a 1-byte id,
     * within ltBufLen bytes. The values go into the SmxResponse, mSmxData, the session token array
     * and the count arrays. It then maps the status and return codes to a general status. It
     * throws on a length below 2, and the caller turns that into PROCESSING_ERROR.
     */
    int Axl_ParseEE31ResponseItems(ByteBuffer ltBuf, int ltBufLen, SmxResponse response,
                                   Integer[] accessListCount, byte[] sessionToken, Integer[] sessionTokenLength) throws Exception {
        int len;
        byte id;
        int iByte;
        int smx_general_status;
        int lpBuf_end;
        int ltBuf_position;
        // Absolute end of the items; reading stops once the position reaches it.
        lpBuf_end = ltBuf.position() + ltBufLen;

        generalTrace.TRACE("Axl_ParseEE31ResponseItems:  lpBuf_len = " + ltBufLen
                + ", lpBuf_end = " + lpBuf_end, true);


        while (ltBuf.position() < lpBuf_end) {
            ltBuf_position = ltBuf.position();
            // Masked to 0..255. The value includes the length and id bytes, so len is the value
            // size.
            iByte = ltBuf.get() & 0xff;
            id = ltBuf.get();

            traceDetail.TRACE("ParseResponseItems: pos = " + ltBuf_position + " len = " + iByte
                    + ", id = " + String.format("%02X", (short) (0xff & id)), false);

            len = iByte - 2;

            // A length of 0 or 1 cannot even hold its own header, so the data is treated as
            // corrupt and parsing is abandoned through the exception.
            if (len < 0) {
                /* Report structure corruption error */
                eLog.writeLn(
                        "Axl_ParseEE31ResponseItems: Length too small (" + iByte + ").", true);
                throw new Exception("Corrupt SMX data encountered");
            }

            // A length of exactly 2 means an empty value. Both header bytes are already consumed,
            // so moving on keeps alignment.
            if (len == 0) {
                continue;
            }
            switch (id) {

                case 0x02: { // return code
                    byte[] buf = new byte[len];
                    ltBuf.get(buf);
                    // Only the first value byte is kept. It selects the error mapping after the
                    // loop.
                    response.return_code = buf[0];
                    generalTrace.TRACE("RETURN_CODE = " + buf[0], false);
                    break;
                }

                case 0x03: { // reason code
                    byte[] buf = new byte[len];
                    ltBuf.get(buf);
                    byte[] reason = new byte[len];
                    // At most the first 10 bytes are converted. The rest of the len-byte array
                    // keeps its zero bytes, and they stay in the string.
                    SmxUtils.copy_ebc2asc(reason, buf, Math.min(10, len));
                    response.reason_code = new String(reason);
                    generalTrace.TRACE("REASON_CODE = " + response.reason_code, false);
                    break;
                }

                case 0x01: { // status code
                    byte[] buf = new byte[len];
                    ltBuf.get(buf);
                    // A non-zero first byte switches on the error mapping after the loop; zero
                    // means success whatever the return code is.
                    response.status_code = buf[0];
                    generalTrace.TRACE("STATUS_CODE = " + buf[0], false);
                    break;
                }

                case 0x22: { // principal description
                    byte[] desc = new byte[len];
                    ltBuf.get(desc);
                    byte[] descString = new byte[len];
                    // Up to 30 bytes are converted for the trace only; the description is not
                    // stored.
                    SmxUtils.copy_ebc2asc(descString, desc, Math.min(30, len));
                    String desc_string = new String(descString);
                    generalTrace.TRACE("PRN_DESC (Principal Description) = " + desc_string, false);
                    break;
                }

                case 0x60: // RIG count
                    // Reads exactly two bytes as a signed big-endian short, so this item should
                    // carry a 2-byte value. The count is then clamped to 0..min(32, array length).
                    // Example: 40 with a 32-slot array becomes 32, and -1 becomes 0.
                    mSmxData.mAxl_SmxListCount = (int) ltBuf.getShort();
                    if (mSmxData.mAxl_SmxListCount > 32) {
                        mSmxData.mAxl_SmxListCount = 32;
                    }
                    if (mSmxData.mAxl_SmxListCount > mSmxData.mAxl_Smx.length) {
                        mSmxData.mAxl_SmxListCount = mSmxData.mAxl_Smx.length;
                    }
                    if (mSmxData.mAxl_SmxListCount < 0) {
                        mSmxData.mAxl_SmxListCount = 0;
                    }

                    // Every counted slot gets a new SmxEntry, which drops entries from any earlier
                    // response. ReadSmxList depends on these slots being non-null.
                    for (int i = 0; i < mSmxData.mAxl_SmxListCount; i++) {
                        SmxEntry entry = new SmxEntry();
                        mSmxData.mAxl_Smx[i] = entry;
                    }
                    generalTrace.TRACE("RIG_LIST_COUNT = " + mSmxData.mAxl_SmxListCount, false);
                    break;

                case (byte) 0xAF: // access list count
                    // An unsigned 2-byte count, so 0xFFFF gives 65535. The caller only traces it.
                    int accessListCountInteger = 0xffff & (ltBuf.getShort());
                    accessListCount[0] = Integer.valueOf(accessListCountInteger);
                    generalTrace.TRACE("ACCESS_LIST_COUNT = " + accessListCount[0], false);
                    break;

                case 0x0A: { // session token
                    eLog.writeLn("IC", "get session token length is " + len);
                    byte[] buf = new byte[len];
                    ltBuf.get(buf);
                    // The copy is capped at 256 bytes and at the destination length, so a longer
                    // token is cut short in mAxl_SessionToken while sessionTokenLength records the
                    // cut size. Example: a 300-byte value into a 512-byte array stores 256.
                    int tokenLen = Math.min(Math.min(256, len), sessionToken.length);
                    System.arraycopy(buf, 0, sessionToken, 0, tokenLen);
                    sessionTokenLength[0] = Integer.valueOf(tokenLen);
                    generalTrace.TRACE_DUMP("SESSION_TOKEN = " + sessionTokenLength[0] +
                            " bytes:", sessionToken, 0, tokenLen - 1, true, false);
                    eLog.writeLn(String.format("SM_TEST:Stored Session Token (Text): %s",
                            "<hidden>"), false);
                    eLog.writeLn("IC", "get session token is <hidden>");
                    // Session info gets the user as account.userId, the full uncut token bytes as
                    // a string, and the current access type from AppSettings.
                    mSmxData.mSessionInfo.user = mSmxData.mAxl_UserAccount + "." + mSmxData.mAxl_UserId;
                    mSmxData.mSessionInfo.setSessionToken(new String(buf));
                    mSmxData.mSessionInfo.access_type = AppSettings.getAccessTypeString();
                    break;
                }

                case 0x25: { // expiring password
                    byte[] tempArr = new byte[len];
                    ltBuf.get(tempArr);
                    byte[] tempArr_asc = new byte[len];
                    SmxUtils.copy_ebc2asc(tempArr_asc, tempArr, Math.min(30, len));
                    String tempArr_asc_String = new String(tempArr_asc);
                    generalTrace.TRACE("EXPIRING_PSWD = " + tempArr_asc_String, true);
                    break;
                }

                case 0x58: { // authentication method
                    byte[] buf = new byte[len];
                    ltBuf.get(buf);
                    eLog.writeLn("auto", "method is " + buf[0]);
                    // Maps the first value byte to auth_protocol: 1→8, 2→2, 4→1, 5→5, 9→9, 10→10.
                    // Any other byte leaves auth_protocol unchanged.
                    switch (buf[0]) {
                        case 1:
                            mSmxData.auth_protocol = 8;
                            break;
                        case 2:
                            mSmxData.auth_protocol = 2;
                            break;
                        case 4:
                            mSmxData.auth_protocol = 1;
                            break;
                        case 5:
                            mSmxData.auth_protocol = 5;
                            break;
                        case 9:
                            mSmxData.auth_protocol = 9;
                            break;
                        case 10:
                            mSmxData.auth_protocol = 10;
                            break;
                        default:
                            break;
                    }
                    break;
                }

                default:
                    // Unknown items are skipped by their value length so the later items stay
                    // aligned.
                    ltBuf.position(ltBuf.position() + len);
                    generalTrace.TRACE("ParseEE31ResponseItems ignored Response Item ID: "
                            + String.format("%02X", id), false);
                    break;

            } // End switch (id)
        }
        // A non-zero status code maps return codes 4, 8 and 20 to specific authorization results
        // and anything else to PROCESSING_ERROR. Example: status 1 with return code 8 gives
        // PASSWORD_NOT_VALID, which ends the caller's walk. A zero status code gives
        // TUNNEL_BEING_ESTABLISHED.
        if (response.status_code != 0) {
            switch (response.return_code) {
                case 4:
                    smx_general_status = AxlDec.AXLDEC_RC_AUTH_ID_NOT_DEFINED;
                    break;
                case 8:
                    smx_general_status = AxlDec.AXLDEC_RC_PASSWORD_NOT_VALID;
                    break;
                case 20:
                    smx_general_status = AxlDec.AXLDEC_RC_SERVICE_NOT_AUTHORIZED;
                    break;

                default:
                    smx_general_status = AxlDec.AXLDEC_RC_PROCESSING_ERROR;
                    break;
            }
        } else {
            smx_general_status = AxlDec.AXLDEC_RC_TUNNEL_BEING_ESTABLISHED;
        }
        return smx_general_status;
    }

    /**
     * Parses a Comm Mgr return code item whose 4-byte header the caller has already consumed. It
     * reads the length back from that header, skips three 16-bit words, reads two 32-bit return
     * words and walks the 1-byte-length sub-items to the item end. It returns PROCESSING_ERROR
     * when either word is non-zero, or when encryption is on and no 0x07 encryption type item
     * exists; otherwise TUNNEL_BEING_ESTABLISHED.
     */
    int Axl_ParseEE09(ByteBuffer ltBuf) {
        int len;
        byte id;
        int iByte;
        int smx_general_status;
        int ltBuf_end;
        int encryption_type_found = 0;
        int comm_mgr_return_code_word1;
        int comm_mgr_return_code_word2;
        boolean error = false;

        // status_code starts at -1 and returns to 0 only after encryption is confirmed, so callers
        // can read it as a confirmation flag. The null check lets parsers built without SmxData
        // use this method.
        if (mSmxData != null) {
            mSmxData.mSMResponse.status_code = (byte) -1;
        }

        int ltBuf_position = ltBuf.position();
        // Absolute reads at position - 4 reach back into the header without moving the position.
        // The end is position + length - 4: a body at 204 with length 30 ends at 230.
        short ltLen = ltBuf.getShort(ltBuf_position - 4);
        ltBuf_end = ltLen - 4 + ltBuf_position;
        ltBuf.getShort(ltBuf_position - 2);
        // Skip three header words
        ltBuf.getShort();
        ltBuf.getShort();
        ltBuf.getShort();

        // Two big-endian 32-bit words follow the three skipped words. Both must be zero before the
        // sub-items are walked.
        comm_mgr_return_code_word1 = ltBuf.getInt();
        comm_mgr_return_code_word2 = ltBuf.getInt();
        generalTrace.TRACE_DUMP("ParseEE09 lpBuf Dump (" +
                ltLen + " bytes):", ltBuf.array(), ltBuf_position, ltBuf_end, true, true);

        if ((comm_mgr_return_code_word1 != 0) || (comm_mgr_return_code_word2 != 0)) {
            eLog.writeLn("SMX Error: Comm Mgr return code 0: " + comm_mgr_return_code_word1,
                    false);
            eLog.writeLn("ParseEE09",
                    "SMX Error: Comm Mgr return code 0: " + comm_mgr_return_code_word1);
            eLog.writeLn("SMX Error: Comm Mgr return code 1: " + comm_mgr_return_code_word2,
                    false);
            eLog.writeLn("ParseEE09",
                    "SMX Error: Comm Mgr return code 1: " + comm_mgr_return_code_word2);

            smx_general_status = AxlDec.AXLDEC_RC_PROCESSING_ERROR;
        } else {
            smx_general_status = AxlDec.AXLDEC_RC_TUNNEL_BEING_ESTABLISHED;
            // Sub-item values are read and thrown away; only whether a 0x07 item appears matters.
            // A bad length stops the walk through the error flag.
            while (!error && ltBuf.position() < ltBuf_end) {
                iByte = 0xff & ltBuf.get();
                len = iByte - 2;

                // A length of 2 or less is refused before the id is read. The status is not
                // changed by this, only the later encryption check decides it.
                if (len <= 0) {
                    error = true;
                } else {
                    error = false;
                }
                if (error) {
                    eLog.writeLn("Parse0081", "ERROR:  Zero or negative length in LT", true);
                } else {
                    id = ltBuf.get();
                    short idValue = (short) (0xff & id);
                    traceDetail.TRACE("ParseEE09 len = " + iByte + ",  id = "
                            + String.format("%02X", idValue), true);

                    if (len > 0) {
                        ltBuf.get(new byte[len]);
                    } else {
                        eLog.writeLn("ParseEE09 lenId < 0: " + len);
                    }
                    switch (id) {
                        case 0x07: // encryption type
                            generalTrace.TRACE("ParseEE09 ENCR_TYPE_LTID: Getting encryption type",
                                    true);
                            encryption_type_found = 1;
                            break;
                        default:
                            generalTrace.TRACE("ParseEE09 ignored LT = " + String.format("%02X", idValue)
                                    + ", " + len + " byte(s) of data", false);
                            break;
                    }
                }
            }
            // Either a 0x07 item or the global encryption-off flag confirms the exchange. With
            // encryption off, a response without 0x07 still succeeds and resets status_code to 0.
            if (encryption_type_found != 0 || SmxProtocolUnit.isEncryptionOff()) {
                generalTrace.TRACE(
                        "ParseEE09 encryption_type_found or ENCRYPTION_OFF", false);
                if (mSmxData != null) {
                    mSmxData.mSMResponse.status_code = (byte) 0;
                }
            } else {
                eLog.writeLn("ParseEE09 SMX Error: Encryption Type Not Found", false);
                smx_general_status = AxlDec.AXLDEC_RC_PROCESSING_ERROR;
            }
        }

        return smx_general_status;
    }

    /**
     * Reads exactly four bytes and writes them as unsigned dotted decimal: 0x0A 0x00 0xFF 0x01
     * becomes 10.0.255.1. Callers must make sure four bytes remain.
     */
    private static String BuildIPAddressString(ByteBuffer ltBuf) {
        Log.d(TAG, "BuildIPAddressString: Entering BuildIPAddressString");
        int ltBuflat;
        StringBuilder IPAddressBuilder = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            ltBuflat = 0xFF & ltBuf.get();
            if (i < 3) {
                IPAddressBuilder.append(String.format("%d.", ltBuflat));
            } else {
                IPAddressBuilder.append(String.format("%d", ltBuflat));
            }
        }
        Log.d(TAG, "BuildIPAddressString: Returning " + IPAddressBuilder.toString());
        return IPAddressBuilder.toString();
    }


    /**
     * Walks client data sub-items whose 2-byte lengths include the 4-byte header, and passes each
     * body to the reader for its identifier. Unknown identifiers are skipped. The walk stops at
     * the first length of 4 or less, because such an item could not be skipped reliably. It always
     * returns 0.
     */
    public int Parse0081(ByteBuffer ltBuf, int ltBufLen) {
        Trace parse0081Trace = new Trace(false);
        short len;
        short lenId;
        int ltBuf_position;
        int ltBuf_end;
        boolean error;

        ltBuf_end = ltBuf.position() + ltBufLen;

        parse0081Trace.TRACE("Parse0081: ltBufLen = " + ltBufLen, true);
        // Cleared first, so mAxl_MarkFf83 is 0 unless this client data holds an FF83 item for
        // MarkFF83 to record.
        mSmxData.mAxl_MarkFf83 = 0;
        error = false;

        /* Process "FF" Length Items contained in 0081 */
        /* ------------------------------------------- */
        while (!error && (ltBuf.position() < ltBuf_end)) {
            ltBuf_position = ltBuf.position();
            // A signed short. Each reader receives len - 4 and has to leave the position at the
            // end of its sub-item, or the next header is read from the wrong place.
            len = ltBuf.getShort();
            lenId = ltBuf.getShort();

            if ((len - 4) <= 0) {
                error = true;
                eLog.writeLn("Parse0081", "ERROR:  Zero or negative length in LT", true);
            } else {
                error = false;
            }
            if (!error) {
                parse0081Trace.TRACE("Parse0081: pos = " + ltBuf_position + " length = " + len
                        + ", ident = " + String.format("%04X", lenId), true);

                switch (lenId) {
                    // FF80 holds product and capability values, which ParseFF80 only traces.
                    case (short) 0xFF80:
                        parse0081Trace.TRACE("SM_CLIENT_DATA_ID: Calling ParseFF80() at pos = "
                                + ltBuf.position(), true);
                        ParseFF80(ltBuf, len - 4);
                        break;
                    // FF81 client data sets the request indicator, challenge text, default
                    // services and several AppSettings values.
                    case (short) 0xFF81:
                        parse0081Trace.TRACE("SM_CLIENT_DATA_ID: Calling ParseFF81() at pos = "
                                + ltBuf.position(), true);
                        ParseFF81(ltBuf, len - 4);
                        break;
                    // MarkFF83 records where this item sits and skips it without decoding.
                    case (short) 0xFF83:
                        parse0081Trace.TRACE("SM_CLIENT_DATA_ID: Calling MarkFF83() at pos = "
                                + ltBuf.position(), true);
                        MarkFF83(ltBuf, len - 4);
                        break;
                    // FF84 holds the domain name and suffixes, session token and auto-reconnect
                    // settings, Wi-Fi switch defaults and failover options.
                    case (short) 0xFF84:
                        parse0081Trace.TRACE("SM_CLIENT_DATA_ID: Calling ParseFF84() at pos = "
                                + ltBuf.position(), true);
                        ParseFF84(ltBuf, len - 4);
                        break;
                    // IPv4 access list entry. Each FF92 item adds at most one public host, tunnel
                    // server, filter or DNS address, and may also fill a non-NIC DNS slot.
                    case (short) 0xFF92: // ACL2 list
                        parse0081Trace.TRACE("ACL2_LIST_ID: Calling ParseFF92() at pos = "
                                + ltBuf.position(), true);
                        ReadFF92AccessListItem(ltBuf, len - 4);
                        break;
                    // IPv6 version of FF92, with binary addresses and prefix lengths instead of
                    // dotted text.
                    case (short) 0xFF95: // ACL2 list, IPv6
                        eLog.writeLn("ff95", "ACL2_LIST_V6_ID");
                        ReadFF95AccessListItem(ltBuf, len - 4);
                        break;
                    // FF97 replaces the whole stored MDM list with the entries it contains.
                    case (short) 0xFF97:
                        parse0081Trace.TRACE("Calling ParseFF97() at pos = " + ltBuf.position(),
                                true);
                        ParseFF97(ltBuf, len - 4);
                        break;
                    // FF99 rebuilds the SMRS address list from its entries.
                    case (short) 0xFF99:
                        parse0081Trace.TRACE("Calling ParseFF99() at pos = " + ltBuf.position(),
                                true);
                        ParseFF99(ltBuf, len - 4);
                        break;
                    case (short) 0xFFD0: // MDM settings
                        parse0081Trace.TRACE("FFD0_DYNAMIC_ITEMS: Calling ParseFFD0() at pos = "
                                + ltBuf.position(), true);
                        // A new FFD0 replaces the earlier MDM settings before parsing. If parsePU
                        // throws, the partly filled object stays in mSmxData and the walk
                        // continues from wherever parsing stopped.
                        mSmxData.mMDMSettings = new FFD0();

                        try {
                            mSmxData.mMDMSettings.parsePU(ltBuf, len - 4);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    // IPv6 focus address, written to the HostV6 table unless it is already there.
                    case (short) 0xFFA1: // IPv6 focus address
                        eLog.writeLn("ffa1", "found ffa1 in 0081");
                        ReadFFA1(ltBuf, len - 4);
                        break;
                    default:
                        parse0081Trace
                                .TRACE(String.format(
                                                "Parse0081 ignored LLID %04X and skipped %d bytes.",
                                                lenId, (len - 4)), true);
                        // Skipped by the body length that the length check above has already shown
                        // to be positive.
                        ltBuf.position((ltBuf.position() + len - 4));
                        break;
                }
            }

        }
        return 0;
    }

    /**
     * Walks the 1-byte-length sub-items inside FF80 and traces product id, version, release,
     * modification and capability values. Nothing is stored, so its only effect is moving the
     * position past the item. It stops at the first length of 2 or less.
     */
    public int ParseFF80(ByteBuffer ltBuf, int ltBufLen) {
        short len;
        byte lenId;

        int ltBuf_position;
        int ltBuf_end;
        boolean error;
        int dword;

        ltBuf_end = ltBuf.position() + ltBufLen;

        generalTrace.TRACE("ParseFF80: ltBufLen = " + ltBufLen, true);
        error = false;
        /* Process "FF" Length Items contained in 80 */
        /* ---------------------------------------- */
        while (!error && (ltBuf.position() < ltBuf_end)) {
            ltBuf_position = ltBuf.position();
            // Masked so lengths 128..255 stay positive; the length includes the 2 header bytes.
            len = (short) (ltBuf.get() & 0xff);
            lenId = ltBuf.get();

            if ((len - 2) <= 0) {
                error = true;
                eLog.writeLn("ParseFF80", "ERROR:  Zero or negative length in LT", true);
            } else {
                error = false;
            }
            if (!error) {
                // Reads four bytes at the value start without moving the position, for the numeric
                // items 0x80 to 0x83. The value itself is then consumed by the get below.
                dword = ltBuf.getInt(ltBuf.position());
                byte[] buf = new byte[len - 2];
                ltBuf.get(buf);
                short idValue = (short) (0xff & lenId);
                traceDetail.TRACE("ParseFF80: pos = " + ltBuf_position + " length = " + len
                        + ", id = " + String.format("%02X", idValue), true);
                switch (lenId) {
                    case 0x01: { // product id text
                        byte[] tempArr = new byte[len - 2];
                        // At most 8 bytes are converted for the product id trace.
                        SmxUtils.copy_ebc2asc(tempArr, buf, Math.min(8, len - 2));
                        generalTrace.TRACE("PRODUCT_ID = " + new String(tempArr), false);
                        break;
                    }
                    case (byte) 0x81:
                        generalTrace.TRACE(
                                String.format("PRODUCT_VERSION = %04X", dword), false);
                        break;
                    case (byte) 0x82:
                        generalTrace.TRACE(
                                String.format("PRODUCT_RELEASE = %04X", dword), false);
                        break;
                    case (byte) 0x83:
                        generalTrace.TRACE(
                                String.format("PRODUCT_MODIFICATION = %04X", dword), false);
                        break;
                    case (byte) 0x80:
                        generalTrace.TRACE(
                                String.format("CAPABILITY_FLAGS = %04X", dword), false);
                        break;
                    default:
                        generalTrace.TRACE(String.format(
                                "(ParseFF80 Ignored %d bytes for LTID: %02X)", len - 2,
                                idValue), false);
                        break;
                }
            }
        }
        generalTrace.TRACE("ParseFF80 finished.", true);
        return 0;
    }

    /**
     * Clears the stored MDM entries, then walks items with 2-byte lengths and stores one entry per
     * FF98 item; other items are skipped. A length below 4 stops the walk, and exactly 4 means an
     * empty item.
     */
    public void ParseFF97(ByteBuffer ltBuf, int ltBufLen) {

        int len;
        short lenId;

        int lpBuf_end = ltBuf.position() + ltBufLen;
        generalTrace.TRACE("ParseFF97:  lpBuf_len = " + ltBufLen +
                ", lpBuf_end = " + lpBuf_end, true);
        int ltBuf_position;
        // New settings received, clear the old MDM entries
        if (AGNCApp.getInstance() != null) {
            // The table is renewed before reading, so entries from an earlier response never mix
            // with these. Without an application instance nothing is cleared, and ReadFF98 stores
            // nothing either.
            AGNCApp.getInstance().getDBManager().renewMDMTable();
        }
        while (ltBuf.position() < lpBuf_end) {
            ltBuf_position = ltBuf.position();
            len = ltBuf.getShort() & 0xffff;
            lenId = ltBuf.getShort();
            traceDetail.TRACE("ParseFF97: pos = " + ltBuf_position + " len = " + len + ", id = "
                    + String.format("%04X", (short) (lenId & 0xffff)), false);
            if ((len - 4) < 0) {
                eLog.writeLn("ParseFF97: Length too small (" + len + ").", true);
                break;
            } else if ((len - 4) == 0) {
                // Empty item: its header is already consumed, so continuing keeps alignment.
                continue;
            }
            switch (lenId) {
                case (short) 0xFF98: // MDM list entry
                    ReadFF98(ltBuf, len - 4);
                    break;
                default:
                    ltBuf.position((ltBuf.position() + len - 4));
                    generalTrace.TRACE("ParseFF97: " + String.format("%02X", lenId), false);
                    break;
            }
        }
        return;
    }

    /**
     * Collects the order, IP address, type and network indicator sub-items of one MDM list entry,
     * and stores the entry through the application's DB manager once the body is read. A repeated
     * sub-item overwrites the earlier one.
     */
    public void ReadFF98(ByteBuffer ltBuf, int ltBufLen) {
        MDMListEntry lpEntry = new MDMListEntry();
        int len;
        byte id;
        String Address;

        int ltBuf_position;
        int ltBuf_end;

        ltBuf_end = ltBuf.position() + ltBufLen;

        generalTrace.TRACE("ReadFF98:  lpBuf_len = " + ltBufLen + ", lpBuf_end = " + ltBuf_end,
                true);

        while (ltBuf.position() < ltBuf_end) {
            ltBuf_position = ltBuf.position();
            len = ltBuf.get() & 0xff;
            id = ltBuf.get();
            if (mLogIt)
                eLog.writeLn("ReadFF98: " + "pos = " + ltBuf_position + " len = " + len +
                        ", id = " + String.format("%02X", (short) (0xff & id)), false);

            // A length below 2 ends the sub-item walk, but the entry is still stored with what was
            // read so far. Length 2 is an empty value and is skipped.
            if ((len - 2) < 0) {
                eLog.writeLn("ReadFF98: Length too small (" + len + ").");
                break;
            } else if ((len - 2) == 0) {
                continue;
            }

            byte[] edcBuf = new byte[len - 2];
            ltBuf.get(edcBuf);

            switch (id) {
                case 0x02: { // MDM order
                    byte[] ascBuffer = new byte[len - 2];
                    // Order, type and network values are converted whole, with no length cap,
                    // before the setters are called.
                    SmxUtils.copy_ebc2asc(ascBuffer, edcBuf, len - 2);
                    String mXorderNumber_string = new String(ascBuffer);
                    lpEntry.setOrder(mXorderNumber_string);
                    eLog.writeLn("FF98", "ReadFF98() MDM_ORDER : " + mXorderNumber_string);
                    break;
                }
                case 0x01: // MDM IP address
                    // Writes the first four value bytes as unsigned dotted decimal, as
                    // BuildIPAddressString does.
                    Address = (edcBuf[0] & 0xff) + "." + (edcBuf[1] & 0xff) + "."
                            + (edcBuf[2] & 0xff) + "." + (edcBuf[3] & 0xff);
                    lpEntry.setIPAddr(Address);
                    eLog.writeLn("FF98", "ReadFF98() MDM_IPADDRESS : " + Address);

                    break;
                case 0x04: { // MDM type indicator
                    byte[] ascBuffer_type = new byte[len - 2];
                    SmxUtils.copy_ebc2asc(ascBuffer_type, edcBuf, len - 2);
                    String mXtype_string = new String(ascBuffer_type);
                    lpEntry.setType(mXtype_string);
                    eLog.writeLn("FF98", "ReadFF98() MDM_TYPE_IND : " + mXtype_string);
                    break;
                }
                case 0x03: { // MDM network indicator
                    byte[] ascBuffer_network = new byte[len - 2];
                    SmxUtils.copy_ebc2asc(ascBuffer_network, edcBuf, len - 2);
                    String mXnet_string = new String(ascBuffer_network);
                    lpEntry.setNetworkInd(mXnet_string);
                    eLog.writeLn("FF98", "ReadFF98() MDM_NETWORK_IND : " + mXnet_string);

                    break;
                }

                default:
                    eLog.writeLn("FF98", "ReadFF98: " + String.format("%02X", id));
                    break;
            }

        }

        // Stored only when an application instance exists, so parsing without one leaves the MDM
        // table untouched.
        if (AGNCApp.getInstance() != null)
            AGNCApp.getInstance().getDBManager().putMDMEntry(lpEntry);
    }

    public void ParseFF99(ByteBuffer ltBuf, int ltBufLen) {

        int len;
        short lenId;

        int lpBuf_end = ltBuf.position() + ltBufLen;
        generalTrace.TRACE("ParseFF99:  lpBuf_len = " + ltBufLen +
                ", lpBuf_end = " + lpBuf_end, true);
        int ltBuf_position;
        String addrTable = "";
        while (ltBuf.position() < lpBuf_end) {
            ltBuf_position = ltBuf.position();
            len = ltBuf.getShort() & 0xffff;
            lenId = ltBuf.getShort();
            traceDetail.TRACE("ParseFF99: pos = " + ltBuf_position + " len = " + len + ", id = "
                    + String.format("%04X", (short) (lenId & 0xffff)), false);
            // Same length rules as ParseFF97: below 4 stops the walk, exactly 4 is an empty item.
            if ((len - 4) < 0) {
                eLog.writeLn("ParseFF99: Length too small (" + len + ").", true);
                break;
            } else if ((len - 4) == 0) {
                continue;
            }
            switch (lenId) {
                case (short) 0xFF9A: // SMRS address entry
                    if (addrTable.isEmpty())
                    {
                        addrTable = ReadFF9A(ltBuf, len - 4);
                    }
                    else
                    {
                        addrTable += ReadFF9A(ltBuf, len - 4);
                    }
                    break;
                default:
                    ltBuf.position((ltBuf.position() + len - 4));
                    generalTrace.TRACE("ParseFF99: " + String.format("%02X", lenId), false);
                    break;
            }
        }
        eLog.writeLn("ParseFF99: SMRS Address List = " + addrTable, false);
        // Called once per FF99 item, with the full list built from that item.
        SMRSUtilities.SortSMRSAddressList(addrTable);
        return;
    }

    /**
     * Reads the IP address, description and network indicator of one SMRS address entry and
     * returns description,address; (the network indicator is only logged). A missing description
     * becomes one space and a missing address an empty string, so an entry with neither gives "
     * ,;".
     */
    public String ReadFF9A(ByteBuffer ltBuf, int ltBufLen) {
        int len;
        byte id;
        String Address = "";
        String addrDecription = "";

        int ltBuf_position;
        int ltBuf_end;

        ltBuf_end = ltBuf.position() + ltBufLen;

        generalTrace.TRACE("ReadFF9A:  lpBuf_len = " + ltBufLen + ", lpBuf_end = " + ltBuf_end,
                true);

        while (ltBuf.position() < ltBuf_end) {
            ltBuf_position = ltBuf.position();
            len = ltBuf.get() & 0xff;
            id = ltBuf.get();
            if (mLogIt)
                eLog.writeLn("ReadFF9A: " + "pos = " + ltBuf_position + " len = " + len +
                        ", id = " + String.format("%02X", (short) (0xff & id)), false);

            // A length below 2 ends the walk, and the fragment is built from what was read so far.
            if ((len - 2) < 0) {
                eLog.writeLn("ReadFF9A: Length too small (" + len + ").");
                break;
            } else if ((len - 2) == 0) {
                continue;
            }

            byte[] edcBuf = new byte[len - 2];
            ltBuf.get(edcBuf);

            switch (id) {
                case 0x01: // SMRS IP address
                    // Writes the first four value bytes as unsigned dotted decimal; a later
                    // address sub-item replaces it.
                    Address = (edcBuf[0] & 0xff) + "." + (edcBuf[1] & 0xff) + "."
                            + (edcBuf[2] & 0xff) + "." + (edcBuf[3] & 0xff);
                    eLog.writeLn("FF99", "ReadFF9A() SMRS_IPADDRESS : " + Address);

                    break;
                case 0x02: { // SMRS description
                    byte[] ascBuffer_desc = new byte[len - 2];
                    // The description is converted whole; a later description sub-item replaces
                    // it.
                    SmxUtils.copy_ebc2asc(ascBuffer_desc, edcBuf, len - 2);
                    addrDecription = new String(ascBuffer_desc);
                    eLog.writeLn("FF99", "ReadFF9A() SMRS_DESCRIPTION : " + addrDecription);
                    break;
                }
                case 0x03: { // SMRS network indicator
                    byte[] ascBuffer_network = new byte[len - 2];
                    SmxUtils.copy_ebc2asc(ascBuffer_network, edcBuf, len - 2);
                    String mXnet_string = new String(ascBuffer_network);
                    eLog.writeLn("FF99", "ReadFF9A() SMRS_NETWORK_IND : " + mXnet_string);

                    break;
                }

                default:
                    eLog.writeLn("FF99", "ReadFF9A: " + String.format("%02X", id));
                    break;
            }

        }

        if (addrDecription.isEmpty())
        {
            return " ," + Address + ";";
        }
        return addrDecription + "," + Address + ";";
    }

    /**
     * Decodes one IPv6 access list item from 1-byte-length sub-items, then files it by its flag
     * into the IPv6 public host, tunnel server, tunnel filter or DNS fields of mSmxData. A text
     * group type can also fill the non-NIC DNS fields. A sub-item length of 2 or less marks the
     * item bad and nothing is stored. It always returns 0.
     */
    public int ReadFF95AccessListItem(ByteBuffer ltBuf, int ltBufLen)
    {
        int len;

        int id;

        String address = null;
        String mask = null;
        String group_name = null;
        String group_pw = null;
        String grouptype = null;

        byte host_type = 0;
        byte gwtype = 0;

        int ltBuf_position;
        int ltBuf_end;
        boolean error;

        // Steps back over the 4-byte header that Parse0081 has already read, so the dump shows the
        // whole item; ltLen includes that header.
        int ltBuf_begin = ltBuf.position() - 4;
        short ltLen = ltBuf.getShort(ltBuf_begin);
        generalTrace.TRACE_DUMP("Parse FF95 Dump (" + ltLen + " bytes):", ltBuf.array(),
                ltBuf_begin, ltBuf_begin + ltLen, true, true);

        ltBuf_end = ltBuf.position() + ltBufLen;

        generalTrace.TRACE("ReadFF95AccessListItem: EntryLength = " + ltBufLen, true);

        error = false;
        while (!error && (ltBuf.position() < ltBuf_end)) {
            ltBuf_position = ltBuf.position();

            // Unsigned, so values up to 255 are valid. The length counts the 2 header bytes.
            len = ltBuf.get() & 0xff; // unsigned
            if ((len - 2) <= 0) {
                error = true;
                eLog.writeLn("ReadFF95AccessListItem", "ERROR:  Zero or negative length in LT", true);
            } else {
                error = false;
            }

            if (!error) {
                id = ltBuf.get() & 0xff;

                byte[] buf = new byte[len - 2];
                ltBuf.get(buf);

                traceDetail.TRACE("ReadFF95AccessListItem pos = " + ltBuf_position + " len = "
                        + len + " id = " + String.format("%02X", id), false);
                switch (id) {
                    case 0x04: {
                        byte[] asc = new byte[len - 2];
                        SmxUtils.copy_ebc2asc(asc, buf, len - 2);
                        generalTrace.TRACE("ACL2_V6_HOST_TYPE = " + new String(asc, 0, len - 2), false);
                        break;
                    }
                    case 0x05: {
                        byte[] asc = new byte[len - 2];
                        SmxUtils.copy_ebc2asc(asc, buf, len - 2);
                        generalTrace.TRACE("ACL2_V6_PROTOCOL_TYPE = " + new String(asc, 0, len - 2), false);
                        break;
                    }
                    case 0x0C: {
                        // The raw first byte, not converted, is stored on the tunnel server entry
                        // as gwType.
                        gwtype = buf[0];
                        generalTrace.TRACE("ACL2_V6_ACL_CAPABILITY = " + String.format("%1X", gwtype), false);
                        break;
                    }
                    case 0x08: {
                        byte[] asc = new byte[len - 2];
                        SmxUtils.copy_ebc2asc(asc, buf, len - 2);
                        generalTrace.TRACE("ACL2_V6_HOSTNAME = " + new String(asc, 0, len - 2), false);
                        break;
                    }
                    case 0x0D: {
                        // The first value byte, converted to a character, becomes the flag that
                        // picks the target list below.
                        host_type = SmxUtils.ebc2asc((char) (buf[0] & 0xff));
                        generalTrace.TRACE("ACL2_V6_ACL_FLAG = " + (char) host_type, false);
                        break;
                    }
                    case 0x11: {
                        byte[] asc = new byte[len - 2];
                        SmxUtils.copy_ebc2asc(asc, buf, len - 2);
                        // Group name and password are kept at full converted length, with no cap
                        // as in FF92; both are required for tunnel servers.
                        group_name = new String(asc, 0, len - 2);
                        break;
                    }
                    case 0x03: {
                        byte[] asc = new byte[len - 2];
                        SmxUtils.copy_ebc2asc(asc, buf, len - 2);
                        grouptype = new String(asc, 0, len - 2);
                        generalTrace.TRACE("ACL2_V6_GROUP_TYPE = " + grouptype, false);
                        break;
                    }
                    case 0x12: {
                        byte[] asc = new byte[len - 2];
                        SmxUtils.copy_ebc2asc(asc, buf, len - 2);
                        group_pw = new String(asc, 0, len - 2);
                        break;
                    }
                    case 0x15: {
                        byte[] asc = new byte[len - 2];
                        SmxUtils.copy_ebc2asc(asc, buf, len - 2);
                        generalTrace.TRACE("FF95 PFS ENABLED = " + new String(asc, 0, len - 2), false);
                        break;
                    }
                    case 0x02: {
                        try {
                            // getByAddress accepts 4- or 16-byte values. Any other length throws
                            // UnknownHostException, which is printed, and address stays null.
                            address = InetAddress.getByAddress(buf).getHostAddress();
                        } catch (UnknownHostException exc) {
                            exc.printStackTrace();
                        }
                        generalTrace.TRACE("ACL2_V6_IP_ADDR IPAddress = " + address, false);
                        break;
                    }
                    case 0x01: {
                        // The first byte is the prefix length, written with at least two digits:
                        // 64 stays 64 and 8 becomes 08.
                        mask = String.format("%02d", buf[0] & 0xff);
                        generalTrace.TRACE("ACL2_V6_PREFIX = " + mask, false);
                        break;
                    }
                    default: {
                        generalTrace.TRACE("ReadFF95AccessListItem ignored LT: " + String.format("%02X", id), false);
                        break;
                    }
                }
            }
        }

        // Filing happens only when every sub-item had a valid length. One bad length discards the
        // whole item, including fields read before it.
        if (!error) {

            int type = 0;

            // Text group types map to numbers: D1→10, D2→11, DP→5, DS→6, TP→1, TS→2, TL→3,
            // anything else 0. Only 10 and 11 are used here, and the number is also stored on
            // tunnel server entries.
            if (grouptype != null && grouptype.compareTo("D1") == 0) {
                type = 10;
            } else if (grouptype != null && grouptype.compareTo("D2") == 0) {
                type = 11;
            } else if (grouptype != null && grouptype.compareTo("DP") == 0) {
                type = 5;
            } else if (grouptype != null && grouptype.compareTo("DS") == 0) {
                type = 6;
            } else if (grouptype != null && grouptype.compareTo("TP") == 0) {
                type = 1;
            } else if (grouptype != null && grouptype.compareTo("TS") == 0) {
                type = 2;
            } else if (grouptype != null && grouptype.compareTo("TL") == 0) {
                type = 3;
            }
            // Group types 10 and 11 fill the non-NIC primary and secondary IPv6 DNS fields only
            // when the address is not already one of the four IPv6 DNS strings and the field is
            // still empty, so the first such address wins.
            if (type == 10) {
                if (!isDuplicateHostGroupType(address, type, true)) {
                    generalTrace.TRACE("Primary DNS", false);

                    if (mSmxData.mAxl_Non_Nic_PrimaryDNS_Ipv6.length() == 0) {
                        mSmxData.mAxl_Non_Nic_PrimaryDNS_Ipv6 = address;
                        generalTrace.TRACE(
                                "Non-Nic Primary DNS IP address = " + mSmxData.mAxl_Non_Nic_PrimaryDNS_Ipv6, false);
                    }

                }
            } else if (type == 11) {
                if (!isDuplicateHostGroupType(address, type, true)) {
                    if (mSmxData.mAxl_Non_Nic_SecondaryDNS_Ipv6.length() == 0) {
                        mSmxData.mAxl_Non_Nic_SecondaryDNS_Ipv6 = address;

                        generalTrace.TRACE("Non-Nic Secondary DNS IP address = "
                                + mSmxData.mAxl_Non_Nic_SecondaryDNS_Ipv6, false);
                    }

                }
            }

            // host_type holds one converted byte, so the cast gives the flag character. An item
            // without a 0x0D sub-item keeps 0 and falls to the default case.
            char hostType = (char) host_type;
            switch (hostType) {
                case 'P': // public host
                    if (!isDuplicateHost(address, hostType, true)) {
                        // Public hosts are capped at 1024 entries, so any address past that is
                        // silently dropped, though the count is still traced.
                        if (1024 > mSmxData.mAxl_PublicHost_Ipv6.size()) {
                            SmxAccessListEntry smx = new SmxAccessListEntry();
                            smx.address = address;
                            smx.isIpv6 = true;
                            smx.mask = mask;
                            smx.type = hostType;
                            mSmxData.mAxl_PublicHost_Ipv6.add(smx);
                        }

                        generalTrace.TRACE(
                                "Public Host Count: " + mSmxData.mAxl_PublicHost_Ipv6.size(), false);
                    }
                    break;
                case 'T': // TunnelServer Primary or Secondary
                case 'U': {
                    if (!isDuplicateHost(address, hostType, true)) {
                        // At most 32 tunnel servers, and each needs both group name and password.
                        // The list is sorted again with mSmxData.comparator after every insert, so
                        // its order follows the comparator, not arrival.
                        if (mSmxData.mAxl_TunnelServer_Ipv6.size() < 32) {
                            if (group_name != null && group_pw != null) {
                                String hostTypeName = (hostType == 'T') ? "Primary" : "Secondary";
                                eLog.writeLn("ff95", hostTypeName + " Tunnel Host");
                                SmxAccessListEntry smx = new SmxAccessListEntry();
                                smx.address = address;
                                smx.mask = mask;
                                smx.type = hostType;
                                smx.grouptype = type;
                                smx.gwType = gwtype;
                                smx.group_name = group_name;
                                smx.group_pw = group_pw;
                                smx.isIpv6 = true;
                                mSmxData.mAxl_TunnelServer_Ipv6.add(smx);
                                Collections.sort(
                                        mSmxData.mAxl_TunnelServer_Ipv6,
                                        mSmxData.comparator);
                            } else {
                                generalTrace
                                        .TRACE(
                                                "Tunnel server rejected because of missing ACL data",
                                                false);
                            }
                        }

                        generalTrace.TRACE("Tunnel Server Count: "
                                + mSmxData.mAxl_TunnelServer_Ipv6.size(), false);
                    }
                    break;
                }
                case '2': // tunnel filter
                case 'F':
                    if (!isDuplicateHost(address, hostType, true)) {
                        // Both filter flags share the 1024-entry cap and are stored with their own
                        // flag character.
                        if (1024 > mSmxData.mAxl_TunnelFilter_Ipv6.size()) {
                            SmxAccessListEntry smx = new SmxAccessListEntry();
                            smx.address = address;
                            smx.isIpv6 = true;
                            smx.mask = mask;
                            smx.type = hostType;
                            mSmxData.mAxl_TunnelFilter_Ipv6.add(smx);
                        }
                    }
                    generalTrace.TRACE(
                            "Tunnel Filter Count: " + mSmxData.mAxl_TunnelFilter_Ipv6.size(), false);
                    break;
                case 'D': // Primary domain server
                case 'E': // Secondary domain server
                    // D and E are handled the same way: the address goes to the primary field if
                    // it is empty, else to the secondary, else it is dropped. So the first E item
                    // that arrives lands in primary.
                    if (!isDuplicateHost(address, hostType, true)) {
                        String hostTypeName = (hostType == 'D') ? "Primary" : "Secondary";
                        generalTrace.TRACE(hostTypeName + " DNS", false);

                        if (mSmxData.mAxl_PrimaryDNS_Ipv6.length() == 0) {
                            mSmxData.mAxl_PrimaryDNS_Ipv6 = address;

                            generalTrace.TRACE(
                                    "Primary DNS IP address = " + mSmxData.mAxl_PrimaryDNS_Ipv6, false);
                        } else if (mSmxData.mAxl_SecondaryDNS_Ipv6.length() == 0) {
                            mSmxData.mAxl_SecondaryDNS_Ipv6 = address;

                            generalTrace.TRACE("Secondary DNS IP address = "
                                    + mSmxData.mAxl_SecondaryDNS_Ipv6, false);
                        }

                    }
                    break;

                default:
                    generalTrace.TRACE("Default case: " + String.format("'%c'", hostType), false);
                    break;
            }

        }
        return 0;
    }

    /**
     * Decodes one IPv4 access list item from 1-byte-length sub-items, mostly text values cut to
     * fixed sizes. It then files the item into the non-NIC DNS fields by numeric group type, and
     * into the public host, tunnel server, tunnel filter or DNS fields by flag. A sub-item length
     * of 2 or less discards the item. It always returns 0.
     */
    public int ReadFF92AccessListItem(ByteBuffer ltBuf, int ltBufLen) {

        int len;

        int id;

        String address = null;
        String mask = null;
        String group_name = null;
        String group_pw = null;
        String pfsenabled = null;

        byte host_type = 0;
        byte gwtype = 0;
        byte grouptype = 0;
        int dword;

        int ltBuf_position;
        int ltBuf_end;
        boolean error;

        // Steps back over the 4-byte header that Parse0081 consumed so the dump covers the whole
        // item.
        int ltBuf_begin = ltBuf.position() - 4;
        short ltLen = ltBuf.getShort(ltBuf_begin);
        generalTrace.TRACE_DUMP("Parse FF92 Dump (" + ltLen + " bytes):", ltBuf.array(),
                ltBuf_begin, ltBuf_begin + ltLen, true, true);

        ltBuf_end = ltBuf.position() + ltBufLen;

        generalTrace.TRACE("ReadFF92AccessListItem: EntryLength = " + ltBufLen, true);

        error = false;
        // Runs until the body end or the first bad length; later sub-items overwrite earlier ones
        // with the same id.
        while (!error && (ltBuf.position() < ltBuf_end)) {
            ltBuf_position = ltBuf.position();

            len = ltBuf.get() & 0xff; // unsigned
            if ((len - 2) <= 0) {
                error = true;
                eLog.writeLn("ReadFF92AccessListItem", "ERROR:  Zero or negative length in LT", true);
            } else {
                error = false;
            }

            if (!error) {
                id = ltBuf.get() & 0xff;
                // Reads four bytes at the value start without moving the position, for the numeric
                // address, mask and gateway items that are only traced.
                dword = ltBuf.getInt(ltBuf.position());

                byte[] buf = new byte[len - 2];
                ltBuf.get(buf);

                traceDetail.TRACE("ReadFF92AccessListItem pos = " + ltBuf_position + " len = "
                        + len + " id = " + String.format("%02X", id), false);
                switch (id) {
                    case 0x07: {
                        // asciiString converts the whole value and keeps at most 8 characters of
                        // the account.
                        String account = asciiString(buf, len - 2, 8);
                        generalTrace.TRACE("ACL2_ACCOUNT_LTID = " + account, false);
                        break;
                    }
                    case 0x09: {
                        String description = asciiString(buf, len - 2, 20);
                        generalTrace.TRACE("ACL2_DESCRIPTION = " + description, false);
                        break;
                    }
                    case 0x0D: {
                        String protocol = asciiString(buf, len - 2, 2);
                        generalTrace.TRACE("ACL2_PROTOCOL = " + protocol, false);
                        break;
                    }
                    case 0x0B: {
                        String port = asciiString(buf, len - 2, 4);
                        generalTrace.TRACE("ACL2_PORT_ID = " + port, false);
                        break;
                    }
                    case 0x08: {
                        // The converted first byte becomes the flag that picks the target list
                        // below.
                        host_type = SmxUtils.ebc2asc((char) (buf[0] & 0xff));
                        generalTrace.TRACE("ACL2_HOST_TYPE_LTID = " + String.format("'%c'", host_type), false);
                        break;
                    }
                    case 0x01: {
                        generalTrace.TRACE("ACL2_HOST_ADDRESS_LTID = " + dword, false);
                        break;
                    }
                    case 0x02: {
                        // The address is taken from its text form, cut to 16 characters; the
                        // numeric 0x01 form is only traced.
                        address = asciiString(buf, len - 2, 16);
                        generalTrace.TRACE("ACL2_HOST_ADDR_CHAR IPAddress = " + address, false);
                        break;
                    }
                    case 0x03: {
                        generalTrace.TRACE("ACL2_SUBNET_MASK = " + dword, false);
                        break;
                    }
                    case 0x04: {
                        // The mask is also kept as text, cut to 16 characters; filter entries turn
                        // it into CIDR form later.
                        mask = asciiString(buf, len - 2, 16);
                        generalTrace.TRACE("ACL2_SUB_MASK_CHAR = " + mask, false);
                        break;
                    }
                    case 0x0A: {
                        String menuName = asciiString(buf, len - 2, 16);
                        generalTrace.TRACE("ACL2_MENU_NAME = " + menuName, false);
                        break;
                    }
                    case 0x05: {
                        generalTrace.TRACE("ACL2_NETGW_ADDR = " + dword, false);
                        break;
                    }
                    case 0x06: {
                        String NetworkGateway = asciiString(buf, len - 2, 16);
                        generalTrace.TRACE("ACL2_NETGW_ADDR_CHAR = " + NetworkGateway, false);
                        break;
                    }
                    case 0x0F: {
                        String groupName = asciiString(buf, len - 2, 17);
                        generalTrace.TRACE("ACL2_GROUP_NAME = " + groupName, false);
                        break;
                    }
                    case 0x10: {
                        // Unlike FF95, the group type here is a raw numeric byte, not text. Values
                        // 10 and 11 send the address to the non-NIC DNS fields below.
                        grouptype = buf[0];
                        generalTrace.TRACE("ACL2_GROUP_TYPE = " + String.format("%1X", grouptype), false);
                        break;
                    }
                    case 0x12: {
                        gwtype = buf[0];
                        generalTrace.TRACE("ACL2_HOST_CAPABILITY = " + String.format("%1X", gwtype), false);
                        break;
                    }
                    case 0x1F:
                        // Group id and password are cut to 33 characters each. Tunnel servers need
                        // both unless the capability byte allows them to be missing.
                        group_name = asciiString(buf, len - 2, 33);
                        generalTrace.TRACE("ACL2_ANDROID_GROUP_ID = " + group_name, false);
                        break;
                    case 0x20:
                        group_pw = asciiString(buf, len - 2, 33);
                        generalTrace.TRACE("ACL2_ANDROID_GROUP_PW = <hidden>", false);
                        break;
                    case 0x23:
                        pfsenabled = asciiString(buf, len - 2, 6);
                        generalTrace.TRACE("FF92 PFS ENABLED = " + pfsenabled, false);
                        break;

                    default:
                        generalTrace.TRACE("ReadFF92AccessListItem ignored LT: "
                                + String.format("%02X", id), false);
                        break;
                }
            }
        }

        if (!error) {

            traceDetail.TRACE("ReadFF92AccessListItem: Checking host type " + String.format("'%c'", host_type), true);
            traceDetail.TRACE("ReadFF92AccessListItem: Checking group type " + String.format("'%d'", grouptype), true);

            char hostType = (char) host_type;

            // The group type check runs before, and apart from, the flag switch, so one item can
            // fill a non-NIC DNS field and also be filed by its flag.
            if (grouptype == 10) {
                if (!isDuplicateHostGroupType(address, grouptype, false)) {
                    generalTrace.TRACE("Primary DNS", false);

                    if (mSmxData.mAxl_Non_Nic_PrimaryDNS.length() == 0) {
                        mSmxData.mAxl_Non_Nic_PrimaryDNS = address;
                        generalTrace.TRACE(
                                "Non-Nic Primary DNS IP address = " + mSmxData.mAxl_Non_Nic_PrimaryDNS,
                                false);
                    }

                }
            } else if (grouptype == 11) {
                if (!isDuplicateHostGroupType(address, grouptype, false)) {
                    if (mSmxData.mAxl_Non_Nic_SecondaryDNS.length() == 0) {
                        mSmxData.mAxl_Non_Nic_SecondaryDNS = address;

                        generalTrace.TRACE("Non-Nic Secondary DNS IP address = "
                                + mSmxData.mAxl_Non_Nic_SecondaryDNS, false);

                    }

                }
            }

            switch (hostType) {
                case 'P': // public host
                    if (!isDuplicateHost(address, hostType, false)) {
                        if (1024 > mSmxData.mAxl_PublicHost.size()) {
                            SmxAccessListEntry smx = new SmxAccessListEntry();
                            smx.address = address;
                            smx.mask = mask;
                            smx.type = hostType;
                            mSmxData.mAxl_PublicHost.add(smx);
                        }

                        generalTrace.TRACE("Public Host Count: " + mSmxData.mAxl_PublicHost.size(), false);
                    }
                    break;
                case 'T': // TunnelServer Primary or Secondary
                case 'U': {

                    // Tunnel servers are checked for duplicates by address and group type, not by
                    // flag. isDuplicateHostGroupType searches the tunnel server list only for
                    // group types 1 and 2 and the DNS strings for 5, 6, 10 and 11, so under any
                    // other group type the same address is never reported as a duplicate.
                    boolean isDup = isDuplicateHostGroupType(address, grouptype, false);

                    String msg = String.format("TunnelServer  %s, grouptype: %d  capability: %d GroupName: %s " +
                            "GroupPasswd: %s, Dup: %b", address, (int) grouptype, gwtype, group_name,
                            group_pw == null ? null : "<hidden>", isDup);
                    generalTrace.TRACE("ReadFF92", msg, false);

                    if (!isDup) {
                        if (mSmxData.mAxl_TunnelServer.size() < 32) {
                            boolean hasUserInfo = (group_name != null && group_pw != null);
                            // These gateway capabilities are accepted without group id and password
                            boolean noGroupInfoNeeded = gwtype == 4 || gwtype == 6 || gwtype == 16 || gwtype == 20;

                            // Entries are accepted when both group id and password are present, or
                            // without them when the capability byte is 4, 6, 16 or 20. Such
                            // entries are logged and stored with a null name or password.
                            if (hasUserInfo || noGroupInfoNeeded) {
                                String hostTypeName = (hostType == 'T') ? "Primary" : "Secondary";
                                generalTrace.TRACE(hostTypeName + " Tunnel Host", false);

                                if (group_name == null || group_pw == null) {
                                    EventLog.getInstance().writeLn("Configuration issue: group id or group password is null, " +
                                            "but it's a " + (gwtype == 20 ? "VIG" : "SIG") + ", put in list", false);
                                }

                                SmxAccessListEntry smx = new SmxAccessListEntry();
                                smx.address = address;
                                smx.mask = mask;
                                smx.type = hostType;
                                smx.grouptype = grouptype;
                                smx.gwType = gwtype;
                                smx.group_name = group_name;
                                smx.group_pw = group_pw;
                                // The PFS text from sub-item 0x23 goes with this server; it stays
                                // null when the item lacks it.
                                smx.pfsenabled = pfsenabled;
                                mSmxData.mAxl_TunnelServer.add(smx);
                                Collections.sort(
                                        mSmxData.mAxl_TunnelServer,
                                        mSmxData.comparator);
                            } else {
                                EventLog.getInstance().writeLn("Tunnel server rejected because of missing group id and password", false);
                            }
                        }
                        generalTrace.TRACE("Tunnel Server Count: " + mSmxData.mAxl_TunnelServer.size(), false);
                    }
                    break;
                }
                case '2': // tunnel filter
                case 'F':
                    if ("0.0.0.0".equals(mask)) {
                        mSmxData.mAxl_TunnelFilter.clear();
                        generalTrace.TRACE("0.0.0.0 found in subnet, ignore the list, send everything down to tunnel", false);
                    } else {
                        if (!isDuplicateHost(address, hostType, false)
                                && 1024 > mSmxData.mAxl_TunnelFilter.size()) {
                            SmxAccessListEntry smx = new SmxAccessListEntry();
                            smx.address = address;
                            smx.mask = mask;
                            // convertToCIDR runs after address and mask are set and before the
                            // entry is stored, so stored filters are always in CIDR form.
                            smx.convertToCIDR();
                            smx.type = hostType;
                            mSmxData.mAxl_TunnelFilter.add(smx);
                        }

                        generalTrace.TRACE("Tunnel Filter Count: " + mSmxData.mAxl_TunnelFilter.size(), false);
                    }
                    break;
                case 'D': // Primary domain server
                case 'E': // Secondary domain server
                    // Same first-free-field rule as FF95, on the IPv4 DNS strings: primary first,
                    // then secondary, then dropped.
                    if (!isDuplicateHost(address, hostType, false)) {
                        String hostTypeName = (hostType == 'D') ? "Primary" : "Secondary";
                        generalTrace.TRACE(hostTypeName + " DNS", false);

                        if (mSmxData.mAxl_PrimaryDNS.length() == 0) {
                            mSmxData.mAxl_PrimaryDNS = address;

                            generalTrace.TRACE(
                                    "Primary DNS IP address = " + mSmxData.mAxl_PrimaryDNS, false);
                        } else if (mSmxData.mAxl_SecondaryDNS.length() == 0) {
                            mSmxData.mAxl_SecondaryDNS = address;

                            generalTrace.TRACE("Secondary DNS IP address = "
                                    + mSmxData.mAxl_SecondaryDNS, false);
                        }

                    }
                    break;

                default:
                    generalTrace.TRACE("Default case: " + String.format("'%c'", hostType), false);
                    break;
            }

        }


        return 0;
    }  // End ReadFF92AccessListItem

    // Converts EBCDIC bytes to an ASCII string of at most maxLen characters
    private static String asciiString(byte[] ebcdic, int len, int maxLen) {
        // Converts all len bytes, then keeps only the first min(len, maxLen) characters: 20 bytes
        // with maxLen 16 give 16 characters.
        byte[] asc = new byte[len];
        SmxUtils.copy_ebc2asc(asc, ebcdic, len);
        return new String(asc, 0, Math.min(len, maxLen));
    }

    // Check duplicate if the host IP exists in the list
    // Notes: DNS servers may have same IP address for both primary
    // and secondary which is duplicated here with host IPs. So for primary/secondry DNS servers,
    // we query their IP address on all the lists
    private boolean isDuplicateHost(String host, char type, boolean isIpv6) {
        // Returns true only when a stored entry of the same address family matches both address
        // and flag. P, T/U and F each search their own list. D and E compare against all four DNS
        // strings of the family. Any other flag, including the filter flag 2, is never reported as
        // a duplicate.
        boolean bDup = false;

        if (type == 'P') { // Public Host
            if (isIpv6) {
                for (int i = 0; i < mSmxData.mAxl_PublicHost_Ipv6.size(); i++) {
                    bDup = (mSmxData.mAxl_PublicHost_Ipv6.get(i).address.equals(host))
                            && (mSmxData.mAxl_PublicHost_Ipv6.get(i).type == type);
                    if (bDup) {
                        break;
                    }
                }
            } else {
                for (int i = 0; i < mSmxData.mAxl_PublicHost.size(); i++) {
                    bDup = (mSmxData.mAxl_PublicHost.get(i).address.equals(host))
                            && (mSmxData.mAxl_PublicHost.get(i).type == type);
                    if (bDup) {
                        break;
                    }
                }
            }
        } else if (type == 'T' || type == 'U') { // Tunnel Server
            if (isIpv6) {
                for (SmxAccessListEntry item : mSmxData.mAxl_TunnelServer_Ipv6) {
                    bDup = item.address.equals(host) && item.type == type;
                    if (bDup) {
                        break;
                    }
                }
            } else {
                for (SmxAccessListEntry item : mSmxData.mAxl_TunnelServer) {
                    bDup = item.address.equals(host) && item.type == type;
                    if (bDup) {
                        break;
                    }
                }
            }
        } else {
            switch (type) {
                case 'F': // Tunnel Filter
                    if (isIpv6) {
                        for (int i = 0; i < mSmxData.mAxl_TunnelFilter_Ipv6.size(); i++) {
                            bDup = (mSmxData.mAxl_TunnelFilter_Ipv6.get(i).address.equals(host))
                                    && (mSmxData.mAxl_TunnelFilter_Ipv6.get(i).type == type);
                            if (bDup) {
                                break;
                            }
                        }
                    } else {
                        for (int i = 0; i < mSmxData.mAxl_TunnelFilter.size(); i++) {
                            bDup = (mSmxData.mAxl_TunnelFilter.get(i).address.equals(host))
                                    && (mSmxData.mAxl_TunnelFilter.get(i).type == type);
                            if (bDup) {
                                break;
                            }
                        }
                    }
                    break;
                case 'D': // Primary DNS
                case 'E': // Secondary DNS
                    if (isIpv6) {
                        // Compares against primary, secondary and both non-NIC DNS strings, so an
                        // address already used in any DNS role is not stored twice.
                        bDup = (mSmxData.mAxl_PrimaryDNS_Ipv6.equals(host)) || (mSmxData.mAxl_SecondaryDNS_Ipv6.equals(host));
                        bDup = bDup || (mSmxData.mAxl_Non_Nic_PrimaryDNS_Ipv6.equals(host) || (mSmxData.mAxl_Non_Nic_SecondaryDNS_Ipv6.equals(host)));
                    } else {
                        bDup = (mSmxData.mAxl_PrimaryDNS.equals(host)) || (mSmxData.mAxl_SecondaryDNS.equals(host));
                        bDup = bDup || (mSmxData.mAxl_Non_Nic_PrimaryDNS.equals(host) || (mSmxData.mAxl_Non_Nic_SecondaryDNS.equals(host)));
                    }
                    break;
                default:
                    break;
            }
        }

        return bDup;

    }

    private boolean isDuplicateHostGroupType(String host, int type, boolean isIpv6) {
        // Variant keyed by numeric group type. Types 1 and 2 search the family's tunnel server
        // list for the same address and group type, 5, 6, 10 and 11 compare the address with the
        // family's four DNS strings, and any other value returns false.
        boolean bDup = false;

        if (type == 1 || type == 2) { // Tunnel Server
            if (isIpv6) {
                for (SmxAccessListEntry item : mSmxData.mAxl_TunnelServer_Ipv6) {
                    bDup = (item.address.equals(host)) && (item.grouptype == type);
                    if (bDup) {
                        break;
                    }
                }
            } else {
                for (SmxAccessListEntry item : mSmxData.mAxl_TunnelServer) {
                    bDup = (item.address.equals(host)) && (item.grouptype == type);
                    if (bDup) {
                        break;
                    }
                }
            }
        } else {
            switch (type) {
                case 5: // Primary DNS
                case 6: // Secondary DNS
                case 10:
                case 11:
                    if (isIpv6) {
                        bDup = (mSmxData.mAxl_PrimaryDNS_Ipv6.equals(host)) || (mSmxData.mAxl_SecondaryDNS_Ipv6.equals(host));
                        bDup = bDup || (mSmxData.mAxl_Non_Nic_PrimaryDNS_Ipv6.equals(host) || (mSmxData.mAxl_Non_Nic_SecondaryDNS_Ipv6.equals(host)));
                    } else {
                        bDup = (mSmxData.mAxl_PrimaryDNS.equals(host)) || (mSmxData.mAxl_SecondaryDNS.equals(host));
                        bDup = bDup || (mSmxData.mAxl_Non_Nic_PrimaryDNS.equals(host) || (mSmxData.mAxl_Non_Nic_SecondaryDNS.equals(host)));
                    }
                    break;
                default:
                    break;
            }
        }

        return bDup;

    }

    /**
     * Decodes one 00B0 access list item, whose 1-byte-length sub-items are identified by
     * SmxProtocolUnit ACL constants, then files it by flag into the IPv4 public host, tunnel
     * server, tunnel filter or DNS fields. Unlike FF92 there is no duplicate check, so a repeated
     * item adds repeated entries. It always returns 0.
     */
    public int Read00B0AccessListItem(ByteBuffer ltBuf, int ltBufLen)
    {
        int len;
        int id;

        String address = null;
        String mask = null;
        String group_name = null;
        String group_pw = null;
        int tmp;
        short stmp;
        byte host_type = 0;
        byte gwtype = 0;
        boolean error;

        int ltBuf_position;
        int ltBuf_end;

        generalTrace.TRACE("Read00B0AccessListItem: EntryLength = " + ltBufLen, true);

        // Absolute end of the item body; sub-items are read until the position reaches it.
        ltBuf_end = ltBuf.position() + ltBufLen;

        /* Process "FF" Length Items contained in 00B0 */
        /* ------------------------------------------- */
        error = false;
        while (!error && ltBuf.position() < ltBuf_end) {
            ltBuf_position = ltBuf.position();

            len = ltBuf.get() & 0xff; // unsigned
            if ((len - 2) <= 0) {
                error = true;
                eLog.writeLn("Read00B0AccessListItem", "ERROR:  Zero or negative length in LT", true);
            } else {
                error = false;
            }
            if (!error) {
                id = ltBuf.get() & 0xff;
                // Four-byte and two-byte reads at the value start, without moving the position,
                // feed the numeric items (idle wait, retransmit interval, NAT port, max
                // retransmits), which are only traced.
                tmp = ltBuf.getInt(ltBuf.position());
                stmp = ltBuf.getShort(ltBuf.position());
                byte[] buf = new byte[len - 2];
                ltBuf.get(buf);
                traceDetail.TRACE("Read00B0AccessListItem pos = " + ltBuf_position + " len = "
                        + len + " id = " + String.format("%02X", id), true);
                switch (id) {
                    case SmxProtocolUnit.ACL_ADDR_LTID:
                        address = asciiString(buf, len - 2, 16);
                        generalTrace.TRACE("ACL_ADDR IP = " + address, false);

                        break;
                    case SmxProtocolUnit.ACL_ADDR_MASK_LTID:
                        mask = asciiString(buf, len - 2, 16);
                        generalTrace.TRACE("ACL_ADDR_MASK IP = " + mask, false);
                        break;
                    case SmxProtocolUnit.ACL_FLAG_LTID:
                        // The converted first byte becomes the flag for filing below.
                        host_type = SmxUtils.ebc2asc((char) (buf[0] & 0xff));
                        generalTrace.TRACE("ACL_FLAG = " + String.format("'%c'", host_type), false);
                        break;
                    case SmxProtocolUnit.ACL_SERVER_ID_LTID: {
                        String serverId = asciiString(buf, len - 2, 17);
                        generalTrace.TRACE("ACL_SERVER_ID (groupName) = " + serverId, false);
                        break;
                    }
                    case SmxProtocolUnit.ACL_SERVER_PASSWORD_LTID:
                        generalTrace.TRACE("ACL_SERVER_PASSWORD (groupPassword) = <hidden>", false);
                        break;
                    case SmxProtocolUnit.ACL_IDLE_WAIT_TIME_LTID:
                        generalTrace.TRACE("ACL_IDLE_WAIT_TIME = " + String.format("%d", tmp),
                                false);
                        break;
                    case SmxProtocolUnit.ACL_RETRANSMIT_INT_LTID:
                        generalTrace.TRACE("ACL_RETRANSMIT_INT = " + String.format("%d", tmp),
                                false);
                        break;
                    case SmxProtocolUnit.ACL_HOST_CAPABILITY_LTID:
                        gwtype = buf[0];
                        generalTrace.TRACE("ACL_HOST_CAPABILITY = " + String.format("0x%X", gwtype), false);
                        break;
                    case SmxProtocolUnit.ACL_MOBILE_SERVER_ID_LTID:
                        // The mobile server id and password become the tunnel server's group name
                        // and password; ACL_SERVER_ID and ACL_SERVER_PASSWORD are only traced.
                        group_name = asciiString(buf, len - 2, 17);
                        generalTrace.TRACE("Read00B0",
                                "ACL_MOBILE_SERVER_ID (mobileGroupName) = " + group_name, false);
                        break;
                    case SmxProtocolUnit.ACL_MOBILE_SERVER_PWD_LTID:
                        group_pw = asciiString(buf, len - 2, 33);
                        generalTrace.TRACE("ACL_MOBILE_SERVER_PASSWORD (mobileGroupPassword) = <hidden>", false);
                        break;
                    case SmxProtocolUnit.ACL_NETWORK_LOCATION_LTID: {
                        byte location = SmxUtils.ebc2asc((char) (buf[0] & 0xff));
                        generalTrace.TRACE("ACL_NETWORK_LOCATION = " + String.format("%c", (int) location),
                                false);
                        break;
                    }
                    case SmxProtocolUnit.ACL_NAT_PORT_INT_LTID:
                        generalTrace.TRACE("ACL_NAT_PORT_INT = " + String.format("%d", tmp),
                                false);
                        break;
                    case SmxProtocolUnit.ACL_MAX_RETRANS_LTID:
                        generalTrace.TRACE("ACL_MAX_RETRANS = " + String.format("%d", stmp),
                                false);
                        break;
                    default:
                        generalTrace.TRACE("Read00B0AccessListItem ignored LT: "
                                + String.format("%02X", id), false);
                        break;
                }
            }
        }

        if (!error) {
            traceDetail
                    .TRACE("Read00B0AccessListItem: Checking type " + String.format("'%c'", host_type), true);

            char hostType = (char) host_type;
            switch (hostType) {
                case 'P': // Public Host
                    if (1024 > mSmxData.mAxl_PublicHost.size()) {
                        SmxAccessListEntry smx = new SmxAccessListEntry();
                        smx.address = address;
                        smx.mask = mask;
                        smx.type = hostType;
                        mSmxData.mAxl_PublicHost.add(smx);
                    }

                    generalTrace.TRACE("Public Host Count: " + mSmxData.mAxl_PublicHost.size(), false);
                    break;
                case 'T': // TunnelServer Primary or Secondary
                case 'U': {
                    String msg = String.format("TunnelServer  %s, type: %c  capability: %d mobileGroupName: %s mobileGroupPasswd: %s",
                            address, hostType, gwtype, group_name, group_pw == null ? null : "<hidden>");
                    generalTrace.TRACE("Read00B0", msg, false);
                    // Limited to 32 servers. Both the mobile id and the password are required, and
                    // the list is sorted again after every insert.
                    if (mSmxData.mAxl_TunnelServer.size() < 32) {
                        String hostTypeName = (hostType == 'T') ? "Primary" : "Secondary";
                        generalTrace.TRACE(hostTypeName + " Tunnel Host", false);
                        if (group_name != null && group_pw != null) {
                            SmxAccessListEntry smx = new SmxAccessListEntry();
                            smx.address = address;
                            smx.mask = mask;
                            smx.type = hostType;
                            smx.gwType = gwtype;
                            smx.group_name = group_name;
                            smx.group_pw = group_pw;
                            mSmxData.mAxl_TunnelServer.add(smx);
                            Collections.sort(
                                    mSmxData.mAxl_TunnelServer,
                                    mSmxData.comparator);
                        } else {
                            generalTrace
                                    .TRACE(
                                            "Tunnel server rejected because of missing ACL data",
                                            false);
                        }
                    }

                    generalTrace.TRACE(
                            "Tunnel Server Count: " + mSmxData.mAxl_TunnelServer.size(), false);
                    break;
                }
                case 'F': // tunnel filter
                    // Only flag F is filed as a filter here, capped at 1024. Its mask is stored as
                    // given, with no CIDR conversion.
                    if (1024 > mSmxData.mAxl_TunnelFilter.size()) {
                        SmxAccessListEntry smx = new SmxAccessListEntry();
                        smx.address = address;
                        smx.mask = mask;
                        smx.type = hostType;
                        mSmxData.mAxl_TunnelFilter.add(smx);
                    }

                    generalTrace.TRACE(
                            "Tunnel Filter Count: "
                                    + mSmxData.mAxl_TunnelFilter.size(), false);
                    break;
                case 'D': // Primary domain server
                case 'E': // Secondary domain server
                    String hostTypeName = (hostType == 'D') ? "Primary" : "Secondary";
                    generalTrace.TRACE(hostTypeName + " DNS", false);

                    // Same first-free-field rule for D and E as the other access list readers, but
                    // with no duplicate check.
                    if (mSmxData.mAxl_PrimaryDNS.length() == 0) {
                        mSmxData.mAxl_PrimaryDNS = address;

                        generalTrace.TRACE(
                                "Primary DNS IP address = " + mSmxData.mAxl_PrimaryDNS, false);

                    } else if (mSmxData.mAxl_SecondaryDNS.length() == 0) {
                        mSmxData.mAxl_SecondaryDNS = address;

                        generalTrace.TRACE("Secondary DNS IP address = "
                                + mSmxData.mAxl_SecondaryDNS, false);
                    }
                    break;
                default:
                    generalTrace.TRACE("Read00B0",
                            "Unknown tunnel host type: "
                                    + String.format("'%c'", hostType), false);
                    break;
            }


        }
        return 0;
    }

    /**
     * Takes the last 0x01 sub-item of an FFA1 item as a binary address and inserts its text into
     * the focus database's HostV6 table unless that text is already there. Nothing is written when
     * a sub-item length is 2 or less or when no address could be built.
     */
    public void ReadFFA1(ByteBuffer ltBuf, int ltBufLen) {
        int ltBuf_begin = ltBuf.position() - 4;
        short ltLen = ltBuf.getShort(ltBuf_begin);
        generalTrace.TRACE_DUMP("Parse FFA1 Dump (" + ltLen + " bytes):", ltBuf.array(),
                ltBuf_begin, ltBuf_begin + ltLen, true, true);
        int ltBuf_end = ltBuf.position() + ltBufLen;
        generalTrace.TRACE("ReadFFA1FocusV6Item: EntryLength = " + ltBufLen, true);
        Cursor cursor = null;
        String address = null;
        boolean error = false;
        while (!error && ltBuf.position() < ltBuf_end) {
            int ltBuf_position = ltBuf.position();
            int len = ltBuf.get() & 0xff;
            if ((len - 2) <= 0) {
                error = true;
                eLog.writeLn("ReadFFA1FocusV6Item", "ERROR:  Zero or negative length in LT", true);
            } else {
                error = false;
            }
            if (!error) {
                int id = ltBuf.get() & 0xff;
                byte[] buf = new byte[len - 2];
                ltBuf.get(buf);
                traceDetail.TRACE("ReadFFA1FocusV6Item pos = " + ltBuf_position + " len = " + len
                        + " id = " + String.format("%02X", id), false);
                if (id != 0x01) {
                    generalTrace.TRACE("ReadFFA1FocusV6Item ignored LT: " + String.format("%02X", id), false);
                } else {
                    try {
                        // InetAddress.toString gives hostname/literal, with an empty hostname for
                        // an address built from bytes. The slash is removed below to keep only the
                        // literal: /fe80:0:0:0:0:0:0:1 becomes fe80:0:0:0:0:0:0:1.
                        address = InetAddress.getByAddress(buf).toString();
                    } catch (Exception e) {
                        eLog.writeLn("ffa1", "format exception: " + e);
                    }
                    if (address != null && address.contains("/")) {
                        eLog.writeLn("ffa1", "contains /");
                        address = address.replaceAll("/", "");
                    }
                    eLog.writeLn("ffa1", address == null ? "null" : address);
                }
            }
        }
        if (!error && address != null) {
            FocusDatabaseHelper helper = null;
            SQLiteDatabase database = null;
            try {
                helper = new FocusDatabaseHelper();
                database = helper.openDb();
                // Lookup and insert use bound parameters. A row with the exact same text skips the
                // insert, so repeated responses add no duplicate rows.
                cursor = database.rawQuery("select IP from HostV6 where IP=?;", new String[] {address});
                if (cursor != null && cursor.moveToNext()) {
                    eLog.writeLn("ffa1", "already have this focus ipv6 address " + address);
                } else {
                    eLog.writeLn("ffa1", "not have this focus ipv6 address, insert " + address);
                    database.execSQL("INSERT INTO HostV6 (IP) VALUES (?);", new Object[] {address});
                }
            } catch (Exception e) {
                eLog.writeLn("ffa1", e.toString());
            } finally {
                // Closes cursor, helper and database in that order, each only if it was opened;
                // errors while closing are logged and swallowed.
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (helper != null) {
                        helper.close();
                    }
                    if (database != null) {
                        database.close();
                    }
                } catch (Exception e) {
                    eLog.writeLn("ffa1", e.toString());
                }
            }
        }
    }

    /**
     * Decrypts ltBufLen bytes from the current position into mAxl_PayloadData with
     * RssApi.RssDecodeAes, using a new session buffer placed in mAxl_SessionData[0]. It returns
     * TUNNEL_BEING_ESTABLISHED on success, and PROCESSING_ERROR when the input buffer cannot be
     * allocated or the decode returns non-zero. The position of ltBuf does not move.
     */
    int DecryptPayload(ByteBuffer ltBuf, int ltBufLen) {

        mAxl_SessionData[0] = RssApi.RssBufferAlloc(ltBufLen);
        generalTrace.TRACE("DecryptPayload " + ltBufLen + " bytes...", false);
        RssBuffer Data = RssApi.RssBufferAlloc(ltBufLen);
        if (Data == null) {
            eLog.writeLn("DecryptPayload: Error allocating RSS buffer", false);
            return AxlDec.AXLDEC_RC_PROCESSING_ERROR;
        }
        // Copies from the backing array starting at the current position, so ltBuf must be
        // array-backed and hold ltBufLen bytes from there. parseSM_GDS_ID passes everything up to
        // the end of the response.
        System.arraycopy(ltBuf.array(), ltBuf.position(), Data.Data, 0, ltBufLen);
        int returnCode = RssApi.RssDecodeAes(Data, mAxl_SessionData, mAxl_PayloadData);
        if (returnCode != 0) {
            eLog.writeLn("DecryptPayload: Error decoding response, error code = " + returnCode, false);
            return AxlDec.AXLDEC_RC_PROCESSING_ERROR;
        }
        // The input copy is freed once the decode has succeeded; the decoded output stays in
        // mAxl_PayloadData.
        RssApi.RssBufferFree(Data);
        return AxlDec.AXLDEC_RC_TUNNEL_BEING_ESTABLISHED;
    }


    /**
     * Records where the FF83 item starts (its header offset) and its full length in mSmxData, then
     * moves past it without decoding. Example: a header at 120 with length 64 sets mAxl_MarkFf83
     * to 120, mAxl_MarkFf83Len to 64 and the position to 184. The offset is an index into
     * whichever buffer ltBuf wraps at that moment.
     */
    public int MarkFF83(ByteBuffer ltBuf, int ltBufLen) {
        Trace markFF83Trace = new Trace(false);
        short len;
        int ltBuf_begin;
        int ltBuf_end;

        ltBuf_begin = ltBuf.position() - 4; // back to the LT header
        len = ltBuf.getShort(ltBuf_begin);
        // The stored length includes the 4-byte header, so the end is begin + len, not position +
        // ltBufLen; the two agree when Parse0081 passed len - 4.
        ltBuf_end = ltBuf_begin + len;

        markFF83Trace.TRACE_DUMP("Mark FF83 Dump (" + len + " bytes):", ltBuf.array(),
                ltBuf_begin, ltBuf_end - 1, true, true);

        markFF83Trace.TRACE("MarkFF83: bufLen = " + ltBufLen, true);
        ltBuf.position(ltBuf_end);

        markFF83Trace.TRACE("MarkFF83 finished.", true);
        mSmxData.mAxl_MarkFf83 = ltBuf_begin;
        mSmxData.mAxl_MarkFf83Len = (int) len;
        return 0;
    }

    /**
     * Walks the 1-byte-length sub-items of FF84. Each value is converted to text, and a 4-byte int
     * and, where needed, a 2-byte short are read from the raw value start. Domain and suffix
     * names, session token validity, auto-reconnect, password saving, Wi-Fi switch defaults and
     * failover and PFS flags go into mSmxData or AppSettings. It stops at the first length of 2 or
     * less and always returns 0.
     */
    public int ParseFF84(ByteBuffer ltBuf, int ltBufLen) {
        int intval;

        Trace parseFF84Trace = new Trace(false);
        short len;
        byte id;
        int ltBuf_begin;
        int ltBuf_end;
        int ltBuf_position;
        boolean error;

        ltBuf_begin = ltBuf.position() - 4; // back to the LT header
        // Reads the 2-byte length back from the header that Parse0081 consumed, for the dump only;
        // the walk below uses ltBufLen.
        len = ltBuf.getShort(ltBuf_begin);

        parseFF84Trace.TRACE_DUMP("Parse FF84 Dump (" + len + " bytes):", ltBuf.array(),
                ltBuf_begin, ltBuf_begin + len, true, true);

        ltBuf_end = ltBuf.position() + ltBufLen;

        parseFF84Trace.TRACE("ParseFF84: ltBufLen = " + ltBufLen, true);
        error = false;
        /* Process "FF" Length Items contained in 84 */
        /* ---------------------------------------- */
        while (!error && (ltBuf.position() < ltBuf_end)) {
            ltBuf_position = ltBuf.position();
            // Reuses len for the 1-byte sub-item length, masked to 0..255 and including the 2
            // header bytes.
            len = (short) (ltBuf.get() & 0xff);
            id = ltBuf.get();

            if ((len - 2) <= 0) {
                error = true;
                eLog.writeLn("ParseFF84", "ERROR:  Zero or negative length in LT", true);
            } else {
                error = false;
            }

            if (!error) {
                int dataPos = ltBuf.position();
                byte[] inbytes = new byte[len - 2];
                byte[] outbytes = new byte[len - 2];
                // Reads a big-endian int at the value start for the validity interval. The same
                // value bytes are also converted to text, at most 128 of them.
                intval = ltBuf.getInt(dataPos);
                ltBuf.get(inbytes);
                SmxUtils.copy_ebc2asc(outbytes, inbytes, Math.min(128, len - 2));

                short idValue = (short) (id & 0xff);
                parseFF84Trace.TRACE("ParseFF84: pos = " + ltBuf_position +
                        " length = " + len + ", id = " + String.format("%02X", idValue), true);

                switch (id) {
                    case 0x0D: {
                        // Domain name and suffixes 1 to 5 take the converted text, so a later
                        // sub-item with the same id replaces the earlier value.
                        String dName = new String(outbytes);
                        mSmxData.mAxl_Domain_Name = dName;
                        eLog.writeLn("domain", "name: " + dName);
                        break;
                    }
                    case 0x0E: {
                        String suf1 = new String(outbytes);
                        mSmxData.mAxl_Suffix1 = suf1;
                        eLog.writeLn("domain", "suf1: " + suf1);
                        break;
                    }
                    case 0x0F: {
                        String suf2 = new String(outbytes);
                        mSmxData.mAxl_Suffix2 = suf2;
                        eLog.writeLn("domain", "suf2: " + suf2);
                        break;
                    }
                    case 0x10: {
                        String suf3 = new String(outbytes);
                        mSmxData.mAxl_Suffix3 = suf3;
                        eLog.writeLn("domain", "suf3: " + suf3);
                        break;
                    }
                    case 0x11: {
                        String suf4 = new String(outbytes);
                        mSmxData.mAxl_Suffix4 = suf4;
                        eLog.writeLn("domain", "suf4: " + suf4);
                        break;
                    }
                    case 0x12: {
                        String suf5 = new String(outbytes);
                        mSmxData.mAxl_Suffix5 = suf5;
                        eLog.writeLn("domain", "suf5: " + suf5);
                        break;
                    }
                    case 0x34: // session token validity interval
                        eLog.writeLn("IC", "ST_VALIDITY_INTERVAL is " + intval);
                        // A four-byte interval: bytes 00 00 00 1E give 30. The unit comes from
                        // item 0x35.
                        mSmxData.mSessionInfo.st_life = intval;
                        if (mLogIt) {
                            eLog.writeLn("SM_TEST:ST_VALIDITY_INTERVAL" + String.format(
                                            "(LTID: %02X)", idValue) + " = " + intval,
                                    false);
                        }
                        break;
                    case 0x35: { // session token validity units
                        // The unit is the first converted character only.
                        char validityByte = (char) SmxUtils.ebc2asc((char) (inbytes[0] & 0xff));
                        eLog.writeLn("IC", "ST_VALIDITY_UNITS = " + validityByte);
                        mSmxData.mSessionInfo.st_units = validityByte;
                        if (mLogIt) {
                            eLog.writeLn("SM_TEST:ST_VALIDITY_UNITS" + String.format(
                                            "(LTID: %02X)", idValue) + " = " + validityByte, false);
                        }
                        break;
                    }
                    case 0x36: { // clear session token on user disconnect
                        byte flag = SmxUtils.ebc2asc((char) (inbytes[0] & 0xff));
                        char validityByte = (char) flag;
                        eLog.writeLn("IC", "ST_CLEAR_ON_USER_DISC = " + validityByte);
                        // Only a converted Y turns clear-on-disconnect on; any other value turns
                        // it off.
                        mSmxData.mSessionInfo.clear_st_on_disconnect = flag == 'Y';

                        if (mLogIt) {
                            eLog.writeLn("SM_TEST:ST_CLEAR_ON_USER_DISC" + String.format(
                                            "(LTID: %02X)", idValue) + " = " + validityByte,
                                    false);
                        }
                        break;
                    }
                    case 0x37: { // auto reconnect
                        byte flag = SmxUtils.ebc2asc((char) (inbytes[0] & 0xff));
                        char validityByte = (char) flag;
                        eLog.writeLn("IC", "AUTO_RECONNECT_IND = " + validityByte);

                        boolean autoReconnect = false;
                        if (flag == 'Y') {
                            autoReconnect = true;
                        }

                        // Stored both in the session info and as the AppSettings default. When it
                        // is off, any saved session info is deleted, so no saved token stays for
                        // reconnecting.
                        mSmxData.mSessionInfo.setAutoReconnect(autoReconnect);
                        AppSettings.setAutoReconnectDefault(autoReconnect);
                        if (!autoReconnect) {
                            if (AppSettings.getSessionInfo() != null) {
                                eLog.writeLn(TAG,
                                        "deleting session token because autorecon (from SM) is false");
                                AppSettings.setSessionInfo(null);
                            }
                        }
                        if (mLogIt) {
                            eLog.writeLn("SM_TEST:AUTO_RECONNECT_IND" + String.format(
                                            "(LTID: %02X)", idValue) + " = " + validityByte,
                                    false);
                        }
                        break;
                    }

                    case 0x38: { // auto reconnect retries
                        // A single unsigned byte, 0..255; the retry interval below uses the same
                        // encoding.
                        short shortVal = (short) (inbytes[0] & 0xff);
                        eLog.writeLn("IC", "AR_RETRIES_NUM = " + shortVal);
                        mSmxData.mSessionInfo.ar_retry_times = shortVal;
                        if (mLogIt) {
                            eLog.writeLn("SM_TEST:AR_RETRIES_NUM" + String.format(
                                            "(LTID: %02X)", idValue) + " = " + shortVal,
                                    false);
                        }
                        break;
                    }
                    case 0x39: { // auto reconnect retry interval
                        short shortVal = (short) (inbytes[0] & 0xff);
                        eLog.writeLn("IC", "AR_RETRY_INTERVAL = " + shortVal);
                        mSmxData.mSessionInfo.ar_retry_interval = shortVal;
                        if (mLogIt) {
                            eLog.writeLn("SM_TEST:AR_RETRY_INTERVAL" + String.format(
                                            "(LTID: %02X)", idValue) + " = " + shortVal,
                                    false);
                        }
                        break;
                    }

                    case 0x3A: { // save password
                        char validityByte = (char) SmxUtils.ebc2asc((char) (inbytes[0] & 0xff));
                        eLog.writeLn("IC", "ANDROID_SAVE_PSWD_IND = " + validityByte);
                        // Stored per user under account.userId, so mAxl_UserAccount and
                        // mAxl_UserId must already be set when FF84 is parsed.
                        AppSettings.setSavePSWD(
                                mSmxData.mAxl_UserAccount + "." + mSmxData.mAxl_UserId,
                                validityByte == 'Y');
                        if (mLogIt) {
                            eLog.writeLn("SM_TEST:ANDROID_SAVE_PSWD_IND" + String.format(
                                            "(LTID: %02X)", idValue) + " = " + validityByte,
                                    false);
                        }

                        break;
                    }
                    case 0x3B: { // auto switch to WiFi
                        char validityByte = (char) SmxUtils.ebc2asc((char) (inbytes[0] & 0xff));
                        // The Wi-Fi switch, prompt and override items each set an AppSettings
                        // default from a converted Y test.
                        AppSettings.setAutoSwitchWiFiEnabledDefault(validityByte == 'Y');
                        eLog.writeLn(TAG, "ANDROID_AUTOSWITCH_WIFI_LT = " + validityByte);
                        eLog.writeLn(TAG, "ANDROID_AUTOSWITCH_WIFI_LT " + String.format(
                                "(LTID: %02X)", idValue) + " = " + validityByte, false);
                        break;
                    }
                    case 0x3C: { // auto switch WiFi prompt
                        char validityByte = (char) SmxUtils.ebc2asc((char) (inbytes[0] & 0xff));
                        AppSettings.setAutoSwitchWiFiUserPromptDefault(validityByte == 'Y');
                        eLog.writeLn(TAG, "ANDROID_AUTOSWITCHWIFI_PROMPT = " + validityByte);
                        eLog.writeLn(TAG, "ANDROID_AUTOSWITCHWIFI_PROMPT " + String.format(
                                "(LTID: %02X)", idValue) + " = " + validityByte, false);
                        break;
                    }
                    case 0x3D: { // auto switch WiFi user override
                        char validityByte = (char) SmxUtils.ebc2asc((char) (inbytes[0] & 0xff));
                        AppSettings.setAutoSwitchWiFiAllowUserOverride(validityByte == 'Y');
                        eLog.writeLn(TAG, "ANDROID_AUTOSWITCHWIFI_USER_OVERRIDE = " + validityByte);
                        eLog.writeLn(TAG, "ANDROID_AUTOSWITCHWIFI_USER_OVERRIDE " + String.format(
                                "(LTID: %02X)", idValue) + " = " + validityByte, false);
                        break;
                    }
                    case 0x3E: { // auto switch WiFi signal level
                        short shortVal = (short) (inbytes[0] & 0xff);
                        // The signal level is the unsigned first byte, 0..255, not converted text.
                        AppSettings.setAutoSwitchWiFiSignalLevelDefault(shortVal);
                        eLog.writeLn(TAG,
                                "ANDROID_AUTOSWITCHWIFI_SIGNAL_LEVEL = " + shortVal);
                        eLog.writeLn(TAG, "ANDROID_AUTOSWITCHWIFI_SIGNAL_LEVEL " + String.format(
                                "(LTID: %02X)", idValue) + " = " + shortVal, false);
                        break;
                    }
                    case 0x3F: { // auto switch WiFi interval
                        // Unlike the other Wi-Fi items, the interval is a raw big-endian 2-byte
                        // value read at the value start: 00 3C gives 60.
                        short shortVal = ltBuf.getShort(dataPos);
                        AppSettings.setAutoSwitchWiFiIntervalDefault(shortVal);
                        eLog.writeLn(TAG,
                                "ANDROID_AUTOSWITCHWIFI_INTERVAL = " + shortVal);
                        eLog.writeLn(TAG, "ANDROID_AUTOSWITCHWIFI_INTERVAL " + String.format(
                                "(LTID: %02X)", idValue) + " = " + shortVal, false);
                        break;
                    }
                    case 0x27: {
                        String sslOnlyServer = new String(outbytes);
                        // y or Y sets the SSL-only flag, and any other text clears it; failover
                        // and proxy below follow the same rule.
                        mSmxData.mAxl_ServerIsSslOnly = (sslOnlyServer
                                .equalsIgnoreCase("y"));
                        parseFF84Trace.TRACE(String.format(
                                "PSV_SSL_ONLY_SERVER_LTID = '%s'", sslOnlyServer),
                                false);
                        break;
                    }
                    case 0x1A: {
                        String sslFailover = new String(outbytes);
                        mSmxData.mAxl_Failover_Authorized = sslFailover.equalsIgnoreCase("y");
                        eLog.writeLn(String.format("PSV_SSLT_FAILOVER_LTID = '%s'",
                                sslFailover), false);
                        break;
                    }
                    case 0x19: {
                        String sslProxyString = new String(outbytes);
                        mSmxData.mAxl_UseSsltWhenProxy = sslProxyString.equalsIgnoreCase("y");
                        parseFF84Trace.TRACE(String.format(
                                "PSV_SSLT_PROXY_LTID = '%s'", sslProxyString),
                                false);
                        break;
                    }
                    case 0x28: {
                        String ipsecTries = new String(outbytes);
                        eLog.writeLn(String.format("PSV_NUM_IPSEC_TRIES_LTID = '%s'",
                                ipsecTries), false);
                        try {
                            // The converted text must be a plain decimal integer. Anything else,
                            // including padding, falls back to 1 try.
                            mSmxData.mAxl_IpsecTriesBeforeFailover = Integer.valueOf(ipsecTries);
                        } catch (NumberFormatException e) {
                            eLog.writeLn(String
                                    .format(
                                            "ERROR:  Invalid integer value returned by Service Manager: '%s'",
                                            ipsecTries), false);
                            mSmxData.mAxl_IpsecTriesBeforeFailover = 1;
                        }
                        break;
                    }
                    case 0x2F:
                        parseFF84Trace.TRACE(String.format("PSV_MOBIKE_IND_LTID = '%s'",
                                new String(outbytes)), false);
                        break;

                    case 0x33: { // perfect forward secrecy
                        String pfsEnabled = new String(outbytes);
                        // Only y or n change the PFS flag; any other value keeps the previous
                        // setting.
                        if (pfsEnabled.equalsIgnoreCase("y"))
                            mSmxData.m_bPerfectForwardSecrecy = true;
                        if (pfsEnabled.equalsIgnoreCase("n"))
                            mSmxData.m_bPerfectForwardSecrecy = false;
                        parseFF84Trace.TRACE("PFS Enabled = " + pfsEnabled, false);
                        break;
                    }

                    default: {
                        byte[] ignored = new byte[len - 2];
                        SmxUtils.copy_ebc2asc(ignored, inbytes, len - 2);
                        String strDefault = new String(ignored, 0, len - 2);
                        parseFF84Trace.TRACE(String.format(
                                        "(Parse FF84 Ignored %d bytes for LTID: %02X: %s)",
                                        len - 2, idValue, strDefault),
                                false);

                        break;
                    }

                }// switch

            }// if
        }

        parseFF84Trace.TRACE("ParseFF84 finished.", true);
        return 0;

    }

    /**
     * Walks the 1-byte-length sub-items of FF81 client data. Most values are traced, and the rest
     * set the request indicator, challenge text, default and mobile default service, configuration
     * failure data, IPv6 preference, project and auth ids, MDM and registration flags, plus
     * several AppSettings values. It stops at the first length of 2 or less and always returns 0.
     */
    public int ParseFF81(ByteBuffer ltBuf, int ltBufLen) {
        short len;
        byte id;
        int dword;
        short word;
        byte schar;

        int ltBuf_end;
        int ltBuf_position;
        boolean error;

        ltBuf_end = ltBuf.position() + ltBufLen;

        generalTrace.TRACE("ParseFF81: ltBufLen = " + ltBufLen, true);
        error = false;
        // Reset before the walk, so a response without 0x90 or 0x93 leaves indicator 0 and empty
        // challenge text, not values from an earlier response.
        mSmxData.mAxl_RequestIndicator = 0;
        mSmxData.mAxl_ChallengeText = "";

        while (!error && (ltBuf.position() < ltBuf_end)) {
            ltBuf_position = ltBuf.position();
            // Unsigned 0..255, including the 2 header bytes.
            len = (short) (ltBuf.get() & 0xff); // unsigned
            id = ltBuf.get();

            if ((len - 2) <= 0) {
                error = true;
                eLog.writeLn("ParseFF81", "ERROR:  Zero or negative length in LT", true);
            } else {
                error = false;
            }

            if (!error) {
                int dataPos = ltBuf.position();
                // Reads an int and a short at the value start without moving the position. They
                // feed the numeric items that are only traced.
                dword = ltBuf.getInt(dataPos);
                word = ltBuf.getShort(dataPos);

                byte[] buf = new byte[len - 2];
                ltBuf.get(buf);
                short idValue = (short) (id & 0xff);
                traceDetail.TRACE("ParseFF81: pos = " + ltBuf_position + " length = " + len
                        + ", id = " + String.format("%02X", idValue), true);
                if (mLogIt) {
                    eLog.writeLn("IC", "ParseFF81: " + "pos = " + ltBuf_position + " length = " + len
                            + ", id = " + String.format("%02X", idValue));
                }
                byte[] larger_buf;
                switch (id) {
                    case 0x10:
                        larger_buf = new byte[len - 2];
                        // Text items convert up to a per-item limit (128 for the principal id, 80,
                        // 100, 8, 9, 32 and so on) and are only traced.
                        SmxUtils.copy_ebc2asc(larger_buf, buf, Math.min(128, len - 2));
                        generalTrace.TRACE("PRINCIPAL_ID = " + new String(larger_buf), false);
                        break;
                    case 0x13:
                        larger_buf = new byte[len - 2];
                        SmxUtils.copy_ebc2asc(larger_buf, buf, Math.min(80, len - 2));
                        generalTrace.TRACE("AUTH_SYSTEM = " + new String(larger_buf), false);
                        break;
                    case 0x11:
                        larger_buf = new byte[len - 2];
                        SmxUtils.copy_ebc2asc(larger_buf, buf, Math.min(100, len - 2));
                        generalTrace.TRACE("AAUTH_ID = " + new String(larger_buf), false);
                        break;
                    case 0x12:
                        generalTrace.TRACE(String.format("AUTH_METHOD = %02X", word), false);
                        break;
                    case 0x14:
                        larger_buf = new byte[len - 2];
                        SmxUtils.copy_ebc2asc(larger_buf, buf, Math.min(8, len - 2));
                        generalTrace.TRACE("MODEL_ID = " + new String(larger_buf), false);
                        break;
                    case (byte) 0xA9:
                        larger_buf = new byte[len - 2];
                        SmxUtils.copy_ebc2asc(larger_buf, buf, Math.min(9, len - 2));
                        generalTrace.TRACE("DEFAULT_CLIENT_ID = " + new String(larger_buf), false);
                        break;
                    case (byte) 0xAA:
                        schar = SmxUtils.ebc2asc((char) (buf[0] & 0xff));
                        generalTrace.TRACE("XP_SWITCH_IND = "
                                + String.format("'%c'", (int) schar), false);
                        break;
                    case (byte) 0xAB:
                        larger_buf = new byte[len - 2];
                        SmxUtils.copy_ebc2asc(larger_buf, buf, Math.min(32, len - 2));
                        generalTrace.TRACE("PW_RULES_MATRIX = " + new String(larger_buf), false);
                        break;
                    case (byte) 0xAC:
                        generalTrace.TRACE(String.format("DYNAMIC_FREQUENCY = %02X", word), false);
                        break;
                    case (byte) 0xAD:
                        generalTrace.TRACE(String.format("DYNAMIC_OVERRIDE = %02X", word), false);
                        break;
                    case (byte) 0x90:
                        generalTrace.TRACE("REQUEST_INDICATOR = " + String.format(
                                "1X", buf[0]), false);
                        // The raw first byte is kept, not converted.
                        mSmxData.mAxl_RequestIndicator = buf[0];
                        break;
                    case (byte) 0x91:
                        generalTrace.TRACE("RESULT_INDICATOR = " + String.format(
                                "1X", buf[0]), false);
                        break;
                    case (byte) 0x92:
                        generalTrace.TRACE("RESULT_REASON = " + String.format(
                                "1X", buf[0]), false);
                        break;
                    case (byte) 0x93:
                        larger_buf = new byte[len - 2];
                        SmxUtils.copy_ebc2asc(larger_buf, buf, Math.min(255, len - 2));
                        // Up to 255 converted bytes become the challenge text kept in mSmxData.
                        mSmxData.mAxl_ChallengeText = new String(larger_buf);
                        generalTrace.TRACE("RESULT_TEXT_LTID:  Challenge text = '"
                                + mSmxData.mAxl_ChallengeText + "'", false);
                        break;
                    case (byte) 0x96: {
                        byte[] token = new byte[len - 2];
                        System.arraycopy(buf, 0, token, 0, Math.min(256, len - 2));
                        if (len - 2 == 64) {
                            generalTrace.TRACE_DUMP("SESTKN_INDICATOR: ltLen = " + (len - 2), token,
                                    0, len - 3, true, false);
                        } else {
                            generalTrace.TRACE("SESTKN_INDICATOR: ltLen = " + (len - 2)
                                    + "\r\n" + new String(buf), false);
                        }
                        break;
                    }
                    case (byte) 0x97:
                        generalTrace.TRACE("SM_CL_LINETYPE = " + String.format(
                                "1X", buf[0]), false);
                        break;
                    case (byte) 0x98: { // default service type
                        short svcType = (short) (buf[0] & 0xff);
                        // Reset to UNDEFINED first, then set to the service type whose getCepType
                        // value equals the unsigned first byte. If nothing matches it stays
                        // UNDEFINED and a warning is logged.
                        mSmxData.mDefaultService = SmxProtocolUnit.SmxServiceType.UNDEFINED;
                        for (SmxProtocolUnit.SmxServiceType type : SmxProtocolUnit.SmxServiceType.values()) {
                            if (type.getCepType() == svcType) {
                                mSmxData.mDefaultService = type;
                                generalTrace.TRACE("DEFAULT_SVC_TYPE_LTID: default_svc_type = "
                                        + mSmxData.mDefaultService, false);
                                break;
                            }
                        }
                        if (mSmxData.mDefaultService == SmxProtocolUnit.SmxServiceType.UNDEFINED) {
                            EventLog.getInstance().writeLn("SMX_PU_PARSER",
                                    "***WARNING*** UNDEFINED service type encountered in LT 98");
                        }
                        break;
                    }
                    case (byte) 0x87:
                        larger_buf = new byte[len - 2];
                        SmxUtils.copy_ebc2asc(larger_buf, buf, Math.min(15, len - 2));
                        generalTrace.TRACE("NET_CLIENT_FTP_SERVER = " + new String(larger_buf), false);
                        break;
                    case (byte) 0x88:
                        larger_buf = new byte[len - 2];
                        SmxUtils.copy_ebc2asc(larger_buf, buf, Math.min(15, len - 2));
                        generalTrace.TRACE("NET_CLIENT_FTP_PATH = " + new String(larger_buf), false);
                        break;
                    case (byte) 0x89: { // configuration failure data
                        larger_buf = new byte[len - 2];
                        SmxUtils.copy_ebc2asc(larger_buf, buf, len - 2);
                        String strTmp = new String(larger_buf);
                        // Only the text before the first = is stored: ABC=123 stores ABC, and text
                        // without = is stored whole.
                        mSmxData.mSMResponse.cfg_failure_data = strTmp.split("=")[0];
                        eLog.writeLn("cfg_data", "CFG_FAILURE_DATA = " + strTmp);
                        break;
                    }
                    case 0x72:
                        schar = SmxUtils.ebc2asc((char) (buf[0] & 0xff));
                        generalTrace.TRACE("NET_AWARE_81_IND = "
                                + String.format("'%c'", (int) schar), false);

                        break;
                    case 0x70:
                        schar = SmxUtils.ebc2asc((char) (buf[0] & 0xff));
                        generalTrace.TRACE("PERSIST_81_IND = "
                                + String.format("'%c'", (int) schar), false);

                        break;
                    case 0x73:
                        generalTrace.TRACE("NET_PSWD_81_INT = " + dword, false);
                        break;
                    case 0x75:
                        generalTrace.TRACE("MOBILITY_DUR_81_INT = " + dword, false);

                        break;
                    case 0x74:
                        schar = SmxUtils.ebc2asc((char) (buf[0] & 0xff));
                        generalTrace.TRACE("MOBILITY_81_IND = "
                                + String.format("'%c'", (int) schar), false);

                        break;
                    case 0x41:
                        generalTrace.TRACE(String.format("ADDRESS_COUNT = %d", word), false);
                        break;
                    case 0x42:
                        generalTrace.TRACE(String.format("SMIX_LIST2_COUNT = %d", word), false);
                        break;
                    case 0x46: { // prefer IPv6
                        larger_buf = new byte[len - 2];
                        SmxUtils.copy_ebc2asc(larger_buf, buf, len - 2);
                        String strUseIpV6 = new String(larger_buf);
                        // Only a converted Y sets the preference. Other values leave it unchanged,
                        // so this item never clears it.
                        if (strUseIpV6.compareToIgnoreCase("Y") == 0)
                            mSmxData.mAxl_Prefer_Ipv6 = true;
                        eLog.writeLn("ff95", "prefer ipv6 = " + strUseIpV6);
                        break;
                    }
                    case 0x47:
                        schar = SmxUtils.ebc2asc((char) (buf[0] & 0xff));
                        generalTrace.TRACE("TRY_OTHER_IP_VERSION = "
                                + String.format("'%c'", (int) schar), false);
                        break;
                    case (byte) 0xB0:
                        larger_buf = new byte[len - 2];
                        SmxUtils.copy_ebc2asc(larger_buf, buf, Math.min(64, len - 2));
                        generalTrace.TRACE("PROXY = " + new String(larger_buf), false);
                        break;
                    case (byte) 0xB1:
                        larger_buf = new byte[len - 2];
                        SmxUtils.copy_ebc2asc(larger_buf, buf, Math.min(64, len - 2));
                        generalTrace.TRACE("AUTH_PROXY = " + new String(larger_buf), false);
                        break;
                    case (byte) 0xB2:
                        schar = SmxUtils.ebc2asc((char) (buf[0] & 0xff));
                        generalTrace.TRACE("MOBILE_DEVICE_AUTH = "
                                + String.format("'%c'", (int) schar), false);
                        break;
                    case (byte) 0xB3:
                        schar = SmxUtils.ebc2asc((char) (buf[0] & 0xff));
                        generalTrace.TRACE("MOBILE_ENFORCE_SS_PW = "
                                + String.format("'%c'", (int) schar), false);
                        break;
                    case (byte) 0xBC: { // mobile default service type
                        short svcType = (short) (buf[0] & 0xff);
                        for (SmxProtocolUnit.SmxServiceType type : SmxProtocolUnit.SmxServiceType.values()) {
                            // Unlike 0x98, no match leaves mMBLDefaultService unchanged. A match
                            // is also saved per user (account.userId) by type name.
                            if (type.getCepType() == svcType) {
                                mSmxData.mMBLDefaultService = type;
                                AppSettings.setUserDefaultServiceEaV6(mSmxData.mAxl_UserAccount
                                        + "." + mSmxData.mAxl_UserId, type.name());
                                generalTrace.TRACE("MBL_DEFAULT_SVC_TYPE_LT:MBL_DEFAULT_SVC_TYPE = "
                                        + type, false);
                                if (mLogIt) {
                                    eLog.writeLn("SM_TEST:MBL_DEFAULT_SVC_TYPE_LT"
                                            + String.format("(LTID: %02X)", idValue) + " = " + type, false);
                                }
                                break;
                            }
                        }
                        eLog.writeLn("v6", "default mbl svc is " + Integer.toHexString(svcType));
                        break;
                    }
                    case (byte) 0xBD: // device registration required
                        // The raw first byte is stored, not converted.
                        mSmxData.isRegRequired = buf[0];
                        eLog.writeLn("IC", "DVC_REG_REQ_IND = " + buf[0]);
                        if (mLogIt) {
                            eLog.writeLn("SM_TEST:DVC_REG_REQ_IND"
                                    + String.format("(LTID: %02X)", idValue) + " = " + buf[0], false);
                        }
                        break;
                    case (byte) 0xBE: { // service selectable
                        schar = SmxUtils.ebc2asc((char) (buf[0] & 0xff));
                        // The converted first byte is stored as the selectable indicator.
                        AppSettings.setSelectableInd(schar);
                        char c = (char) schar;
                        eLog.writeLn("IC", "SVC_SELECTABLE_IND= " + c);
                        if (mLogIt) {
                            eLog.writeLn("SM_TEST:SVC_SELECTABLE_IND"
                                    + String.format("(LTID: %02X)", idValue) + "= " + c, false);
                        }
                        break;
                    }
                    case (byte) 0xBF: // authorized services matrix
                        larger_buf = new byte[len - 2];
                        SmxUtils.copy_ebc2asc(larger_buf, buf, len - 2);
                        // The whole value is converted and stored as the authorized services
                        // matrix.
                        AppSettings.setAuthSvcsMatrix(larger_buf);
                        generalTrace.TRACE("AUTH_SVCS_MATRIX = " + new String(larger_buf), false);
                        if (mLogIt) {
                            eLog.writeLn("SM_TEST:AUTH_SVCS_MATRIX"
                                    + String.format("(LTID: %02X)", idValue) + " = "
                                    + new String(larger_buf), false);
                        }
                        break;
                    case (byte) 0xC1: // project id
                        larger_buf = new byte[len - 2];
                        SmxUtils.copy_ebc2asc(larger_buf, buf, len - 2);
                        // Project id and SM auth id take the whole converted value; the auth id is
                        // also saved in AppSettings.
                        mSmxData.mProjectId = new String(larger_buf);
                        if (mLogIt) {
                            eLog.writeLn("SM_TEST:SVC_SELECTABLE_IND"
                                    + String.format("(LTID: %02X)", idValue) + "= "
                                    + mSmxData.mProjectId, false);
                        }
                        break;
                    case (byte) 0xC2: // SM auth principal id
                        larger_buf = new byte[len - 2];
                        SmxUtils.copy_ebc2asc(larger_buf, buf, len - 2);
                        mSmxData.mSMAuthId = new String(larger_buf);
                        AppSettings.setSMAuthId(mSmxData.mSMAuthId);
                        eLog.writeLn("IC_TEST", "SM_AUTH_PRN_ID = " + mSmxData.mSMAuthId);
                        break;
                    case (byte) 0xC3: { // MDM enabled
                        char c = (char) SmxUtils.ebc2asc((char) (buf[0] & 0xff));
                        // Only a converted Y enables MDM; any other value disables it.
                        mSmxData.isMDMEnabled = c == 'Y';
                        generalTrace.TRACE("AND_MDM_ENABLED_IND = " + c, false);
                        break;
                    }
                    case (byte) 0xC4: { // SMRS count
                        // Reads a big-endian short at the value start. Zero or a negative count
                        // clears the stored SMRS address list; a positive count leaves it for
                        // ParseFF99 to rebuild.
                        short smrsCount = ltBuf.getShort(dataPos);
                        if (smrsCount <= 0) {
                            AppSettings.setSMRSAddressList("");
                        }
                        if (mLogIt) {
                            eLog.writeLn("SM_TEST:SMRS_COUNT_LT"
                                    + String.format("(LTID: %02X)", idValue) + " = " + smrsCount, false);
                        }
                        break;
                    }
                    default:
                        generalTrace.TRACE(String.format("(ParseFF81 Ignored %d bytes for LTID: %02X)",
                                len - 2, idValue), false);
                        break;
                }
            }
        }

        generalTrace.TRACE("ParseFF81 finished.", true);
        return 0;
    }


    /**
     * Walks the stored response for a query-user exchange, with the same buffer setup, status
     * handling and 1640 decrypt switch as ParseResponsePacket. It handles only the common header,
     * EE09, response items and EE33; client data and RIG lists are skipped by length. It returns
     * the final status and stores the session token length, without the debug logging of the other
     * walk.
     */
    public int parserQueryUserResponsePacket() {
        int ltLen;
        short id;
        boolean continue_processing = true;
        Ref<Integer> status = Ref.Integer(AxlDec.AXLDEC_RC_TUNNEL_BEING_ESTABLISHED);
        ByteBuffer ltBuf = ByteBuffer.wrap(mSmxData.mSMResponse.response_buffer);
        int response_length = mSmxData.mSMResponse.response_length;
        byte[] sessionToken = mSmxData.mAxl_SessionToken;
        Integer[] sessionTokenLength = new Integer[1];
        sessionTokenLength[0] = 0;
        Ref<Boolean> gdsSeen = Ref.Boolean(false);
        Integer[] accessListCount = {0};
        // A Ref so the decrypt step can replace the end with the decoded payload's Count.
        Ref<Integer> ltBuf_end = Ref.Integer(ltBuf.position() + response_length);

        traceBuffer.TRACE_DUMP("ResponseBuffer (" + response_length + " bytes):", ltBuf.array(), 0, ltBuf_end.get(), true, true);

        // Clears the previous status and FF83 mark length before parsing, as ParseResponsePacket
        // does.
        mSmxData.mSMResponse.clear_status();
        mSmxData.mAxl_MarkFf83Len = 0;  // Reset to 0 for EMM journaling

        int position;
        if (ltBuf == null) {
            return AxlDec.AXLDEC_RC_PROCESSING_ERROR;
        }
        while (continue_processing && (ltBuf.position() < ltBuf_end.get())) {
            position = ltBuf.position();
            ltLen = ltBuf.getShort() & 0xffff;
            id = ltBuf.getShort();

            traceDetail.TRACE("ParseResponsePacket: pos = " + position + " len = " + ltLen
                    + ", id = " + String.format("%04X", (0xffff & id)), true);
            switch (id) {
                case (short) 0x1640: // SM GDS
                    // Read before the call: true means a later 1640 with encryption on, which
                    // needs the buffer switch below.
                    boolean decrypting = gdsSeen.get() && !SmxProtocolUnit.isEncryptionOff();
                    parseSM_GDS_ID(gdsSeen, ltBuf, ltBuf_end, status);
                    if (status.get() == AxlDec.AXLDEC_RC_PROCESSING_ERROR) {
                        return status.get();
                    }
                    if (decrypting) {
                        // The decoded payload is wrapped here because the callee cannot replace
                        // this method's buffer reference; it is read from position 0 up to the
                        // stored Count.
                        ltBuf = ByteBuffer.wrap(mAxl_PayloadData[0].Data);
                    }
                    break;
                case (short) 0x1100: // PU common header
                    traceDetail.TRACE("PU_COMMON_HDR_ID: Advance past 1100 header", false);
                    //We don't care about the header.
                    ltBuf.position((ltBuf.position() + ltLen - 4));
                    break;
                case (short) 0xEE09: // Comm Mgr return code
                    traceDetail.TRACE("COMM_MGR_RETURN_CODE_ID: Calling Axl_ParseEE09() at pos = "
                            + ltBuf.position(), true);
                    // Any result other than TUNNEL_BEING_ESTABLISHED returns immediately and skips
                    // the token length copy at the end.
                    status.set(Axl_ParseEE09(ltBuf));
                    if (status.get() != AxlDec.AXLDEC_RC_TUNNEL_BEING_ESTABLISHED) {
                        return status.get();
                    }
                    traceDetail.TRACE("COMM_MGR_RETURN_CODE_ID: Axl_ParseEE09() returned at at pos = "
                            + ltBuf.position(), true);
                    break;
                case (short) 0x0010: // response items
                    // Response items may set a terminal authorization status, which ends the walk
                    // after this item.
                    parseRESPONSE_ITEMS_ID(ltBuf, ltLen - 4, accessListCount, sessionToken, sessionTokenLength, status);
                    break;

                // EE33 is a container header, like EE31 in ParseResponsePacket. Only its header is
                // consumed, and the items inside are read as top-level items.
                case (short) 0xEE33:
                    eLog.writeLn("ee32", "get ee33 header");
                    break;
                default:
                    generalTrace.TRACE("Axl_ParseResponsePacket ignored LT ID: "
                            + String.format("%04X", id), true);
                    // Advance past this LT
                    if ((ltLen - 4 <= 0) || (ltBuf_end.get() < (ltBuf.position() + ltLen - 4))) {
                        // An impossible length jumps to ltBuf_end, which ends the loop.
                        eLog.writeLn("Corrupt len value in Axl_ParseResponsePacket: " + ltLen, false);
                        ltBuf.position(ltBuf_end.get());
                    } else {
                        ltBuf.position((ltBuf.position() + ltLen - 4));
                    }
                    break;
            }
            // Continues on success or PROCESSING_ERROR only, as in the other walks.
            if (continue_processing
                    && ((status.get() == AxlDec.AXLDEC_RC_TUNNEL_BEING_ESTABLISHED) || (status.get() == AxlDec.AXLDEC_RC_PROCESSING_ERROR))) {
                continue_processing = true;
            } else {
                continue_processing = false;
            }
        }

        if (mSmxData.mSMResponse.status_code != 0) {
            // Some serious problem
            generalTrace.TRACE("SmxResponse status_code: " + status.get(), false);
        }
        // Copied at the end so the stored length matches the last token even after a terminal
        // status.
        mSmxData.mAxl_SessionTokenLength = sessionTokenLength[0];

        return status.get();
    }

    /**
     * Handles one 1640 item. The first only sets gdsSeen. A later one lets parsing go on in place
     * when encryption is off. When encryption is on, it decrypts everything from the current
     * position to ltBuf_end, puts the decoded Count into ltBuf_end, and sets status to
     * PROCESSING_ERROR if decryption fails. The caller must then switch its own buffer to
     * mAxl_PayloadData[0].Data.
     */
    void parseSM_GDS_ID(Ref<Boolean> gdsSeen, ByteBuffer ltBuf, Ref<Integer> ltBuf_end, Ref<Integer> status) {
        if (gdsSeen.get()) {
            traceDetail.TRACE("SM_GDS_ID: Second 1640- Processing Payload",
                    false);
            if (SmxProtocolUnit.isEncryptionOff()) {
                generalTrace.TRACE(
                        "SM_GDS_ID: Processing non-encrypted payload", false);
            } else {
                // The encrypted part is taken to run to the end of the response: ltBuf_end 500 at
                // position 120 decrypts 380 bytes.
                if (DecryptPayload(ltBuf, ltBuf_end.get()
                        - ltBuf.position()) != AxlDec.AXLDEC_RC_TUNNEL_BEING_ESTABLISHED) {
                    eLog.writeLn("SMX Error: Decoding of Payload Failed", false);
                    status.set(AxlDec.AXLDEC_RC_PROCESSING_ERROR);
                }
                ltBuf = ByteBuffer.wrap(mAxl_PayloadData[0].Data);
                // The walk end becomes the decoded byte count, so the caller's loop covers only
                // the decrypted payload.
                ltBuf_end.set(mAxl_PayloadData[0].Count);
            }
        } else {
            traceDetail.TRACE("SM_GDS_ID: First 1640- continuing...", false);
            gdsSeen.set(true);
        }
    }


    /**
     * Runs Axl_ParseEE31ResponseItems on ltLen body bytes and puts its result into the status Ref.
     * An exception from a bad length or a short buffer becomes PROCESSING_ERROR, which the callers
     * treat as continuable. For continuable statuses the session token length is copied into
     * mSmxData; otherwise the response's status, return and reason codes are traced.
     */
    void parseRESPONSE_ITEMS_ID(ByteBuffer ltBuf, int ltLen, Integer[] accessListCount, byte[] sessionToken, Integer[] sessionTokenLength, Ref<Integer> status) {
        traceDetail.TRACE(
                "RESPONSE_ITEMS_ID: Calling Axl_ParseResponseItems()", false);
        try {
            status.set(Axl_ParseEE31ResponseItems(ltBuf,
                    ltLen, mSmxData.mSMResponse, accessListCount, sessionToken,
                    sessionTokenLength));

            traceDetail.TRACE("Axl_ParseEE31ResponseItems returned value = " + String.valueOf(status.get()), false);
            // Success and PROCESSING_ERROR both copy the token length, so a token read before a
            // later bad item is still recorded.
            if ((status.get() == AxlDec.AXLDEC_RC_TUNNEL_BEING_ESTABLISHED)
                    || (status.get() == AxlDec.AXLDEC_RC_PROCESSING_ERROR)) {
                mSmxData.mAxl_SessionTokenLength = sessionTokenLength[0];
                generalTrace.TRACE("ParseEE31ResponseItems AccessListCount = "
                        + accessListCount[0], false);
                generalTrace.TRACE(
                        "ParseEE31ResponseItems returned Session Token Length = "
                                + mSmxData.mAxl_SessionTokenLength, false);

            } else {
                //Something is wrong with the response.
                generalTrace.TRACE("Srv Mgr status code "
                        + mSmxData.mSMResponse.status_code, false);
                generalTrace.TRACE("Srv Mgr return code "
                        + mSmxData.mSMResponse.return_code, false);
                generalTrace.TRACE("Srv Mgr reason code "
                        + mSmxData.mSMResponse.reason_code, false);
            }

        } catch (Exception e) {
            eLog.writeLn("Exception in Axl_ParseResponsePacket ResponseItems: "
                    + e.getLocalizedMessage(), false);
            status.set(AxlDec.AXLDEC_RC_PROCESSING_ERROR);
        }
    }

}
