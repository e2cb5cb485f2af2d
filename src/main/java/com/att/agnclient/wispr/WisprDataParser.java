package com.att.agnclient.wispr;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.att.agnclient.logging.EventLog;
import com.att.wificlient.AGNCApp;

import java.io.CharArrayReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class used to parse XML embedded in HTML (note that this data is not typically
 * well-formed XML).
 */
public class WisprDataParser {
    private static final String TAG = WisprDataParser.class.getSimpleName();
    
    // FIXME-- assuming the first XML found is the WISPr element.
    private static final String XML_WISP_ACCESS_GATEWAY_PARAM = 
        "<WISPAccessGatewayParam.*?>.*?</WISPAccessGatewayParam.*?>";

    private EventLog sLog = EventLog.getInstance();
    
    private String mDocument = null;
    private WisprData data = null;
    private boolean mValid = false;
    private boolean mVerbose = false;

    /**
     * Creates a WISPr parser for the HTML document contained in the specified string.
     * 
     * @param response a string containing the entire HTTP response to parse
     */
    public WisprDataParser(final String response) {
        this.mDocument = response;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(
                AGNCApp.getInstance().getApplicationContext());
        
        if (settings.getBoolean("pref_unpublished_wifi_enabled", false))
            mVerbose = true;
    }
    
    public WisprData getWisprFromHtml() throws Exception {
        sLog.writeLn(TAG, "Looking for WISPr XML data embedded in HTML markup...");
        
        // Compile and compare the regex to the HTML content that was passed
        Pattern pattern = Pattern.compile(XML_WISP_ACCESS_GATEWAY_PARAM,
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        // Debug stuff... 
        if (mVerbose)
            sLog.writeLn(TAG, "* * * >>> Parsing Doc:\n" +
                mDocument);
        
        // The pattern is lazy between the tags, so with several WISPAccessGatewayParam blocks
        // the match is the first block. DOTALL lets it span
        // line breaks and CASE_INSENSITIVE accepts any tag casing.
        Matcher matcher = pattern.matcher(mDocument);
        if((matcher != null) && (matcher.find()))
        {
            /* Found it.  Typically in the format:
             * 
             * <WISPAccessGatewayParam
                xmlns="http://www.wballiance.net/wispr_2_0/">
                <Redirect>
                <MessageType>120</MessageType>
                <ResponseCode>102</ResponseCode>
                <VersionLow>2.0</VersionLow>
                <VersionHigh>2.0</VersionHigh>
                <AccessProcedure>1.0</AccessProcedure>
                <AccessLocation>...</AccessLocation>
                <LocationName>...</LocationName>
                <LoginURL>...</LoginURL>
                <AbortLoginURL>...</AbortLoginURL>
                <MessageType>100</MessageType>
                <ResponseCode>0</ResponseCode>
                <Delay>0</Delay>
                <LoginResultsURL>...</LoginResultsURL>
                </Redirect>
                </WISPAccessGatewayParam>
             * 
             */
            String xml = matcher.group();
            sLog.writeLn(TAG, "* * * >>> Parsing XML:\n" + xml);

            // Escaping must run before the SAX parse: a bare '&' in a URL query such as "a=1&b=2"
            // would otherwise make the parser throw.
            xml = preProcessDocument(xml);
            if(mVerbose)
                sLog.writeLn(TAG, "* * * >>> XML after escaping:\n" + xml);

            // A fresh WisprData is made only when XML is found; with no match this returns
            // whatever data already holds, which is null on the first call.
            data = new WisprData();
            parseDocument(xml);
            sLog.writeLn(TAG, "WISPr data found and XML parsed.");
        }
        else {
            sLog.writeLn(TAG, "Response contains no XML data");
        }
        return data;
    }

    /**
     * Prepares the XML data for parsing
     * 
     * Encodes all embedded ampersands to safely handle poorly formed XML.
     */
    private String preProcessDocument(String doc)
    {
        String xml = doc;
        // Decoding first keeps already-escaped input from being double-encoded: "a&amp;b" becomes
        // "a&b" and then "a&amp;b", not "a&amp;amp;b". Other entities such as "&lt;" also become
        // "&amp;lt;", so they reach the data as literal text.
        xml = xml.replaceAll("&amp;", "&");// All existing ampersands
        xml = xml.replaceAll("&", "&amp;");// Find ampersand: replace with enc equivalent
        
        return xml;
    }

    /**
     * Parses the extracted WISPr XML into the WISPr data.
     */
    private boolean parseDocument(final String docTree) throws Exception {
        // A new handler per parse starts mTag at NONE, so no element state carries over from an
        // earlier document.
        contentHandler = new WisprContentHandler();

        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Namespace-aware, so startElement gets the local name (also under a WISPr 2.0 xmlns)
        spf.setNamespaceAware(true);

        mValid = false;
        try {
            SAXParser parser = spf.newSAXParser();

            CharArrayReader caReader = new CharArrayReader(docTree.toCharArray());

            parser.parse(new InputSource(caReader), contentHandler);
            
            // The SAX parser already turns "&amp;" into '&' in character data, so these
            // replacements only affect text that held a doubly escaped ampersand.
            if(data.mLoginURL != null) {
                data.mLoginURL = data.mLoginURL.replaceAll("&amp;", "&");// Unencode URL
            }

            if(data.mLogoffURL != null) {   
                data.mLogoffURL = data.mLogoffURL.replaceAll("&amp;", "&");// Unencode URL
            }

            if(data.mAbortLoginURL != null) {   
                data.mAbortLoginURL = data.mAbortLoginURL.replaceAll("&amp;", "&");// Unencode URL
            }

            if(data.mNextURL != null) {
                data.mNextURL = data.mNextURL.replaceAll("&amp;", "&"); // Unencode URL
            }

            if(data.mLoginResultsURL != null) {
                data.mLoginResultsURL = data.mLoginResultsURL.replaceAll("&amp;", "&");// Unencode URL
            }

            // mValid becomes true only after a parse that did not throw; any parser or I/O
            // exception leaves it false and goes to the caller.
            mValid = true;
        } catch (Exception e) {
            throw e;
        }
        return mValid;
    }

    private enum TAGS {
        NONE,
        ACCESS_PROCEDURE,
        ACCESS_LOCATION,
        LOCATION_NAME,
        AUTHENTICATION_SEED,
        LOGIN_URL,
        LOGOFF_URL,
        MESSAGE_TYPE,
        RESPONSE_CODE,
        DELAY,
        WISPR_ACCESS_GATEWAY_PARAM,
        NEXT_URL,
        LOGIN_RESULTS_URL,
        ABORT_LOGIN_URL,
        EAP_MSG,
        VERSION_LOW,
        VERSION_HIGH,
        REPLY_MESSAGE,
        AUTHENTICATION_REPLY,
        LOGOFF_REPLY
    }

    
    private WisprContentHandler contentHandler = null;
    
    /**
     * Text is routed by the most recently opened element. Only the local name is compared, and
     * case matters here even though the outer pattern match ignores case.
     */
    private class WisprContentHandler extends DefaultHandler {
        private TAGS mTag = TAGS.NONE;


        public void startDocument() throws SAXException {}
        public void endDocument() throws SAXException {}

        public void startElement (String uri, String name, String qname, Attributes atts) throws SAXException {
            // Redirect does not reset mTag, so text between it and its first child is still routed
            // by whatever tag was last set.
            if(name.equals("Redirect")) { 
                // Ignore this element
            }
            else if(name.equals("AccessProcedure")) {
                mTag = TAGS.ACCESS_PROCEDURE;
            }
            else if(name.equals("AccessLocation")) {   
                mTag = TAGS.ACCESS_LOCATION;
            }
            else if(name.equals("LocationName")) {   
                mTag = TAGS.LOCATION_NAME;
            }
            else if(name.equals("AuthenticationSeed")) {
                mTag = TAGS.AUTHENTICATION_SEED;
            }
            else if(name.equals("AuthenticationReply")) {
                mTag = TAGS.AUTHENTICATION_REPLY;
            }
            else if(name.equals("LoginURL")) {
                mTag = TAGS.LOGIN_URL;
            }
            else if(name.equals("LoginResultsURL")) {
                mTag = TAGS.LOGIN_RESULTS_URL;
            }

            else if(name.equals("LogoffURL")) {
                mTag = TAGS.LOGOFF_URL;
            }
            else if(name.equals("LogoffReply")) {
                mTag = TAGS.LOGOFF_REPLY;
            }

            else if(name.equals("AbortLoginURL")) {   
                mTag = TAGS.ABORT_LOGIN_URL;
            }
            else if(name.equals("EAPMsg"))
            {
                mTag = TAGS.EAP_MSG;
            }
            else if(name.equals("VersionLow")) {
                mTag = TAGS.VERSION_LOW;
            }
            else if(name.equals("VersionHigh")) {
                mTag = TAGS.VERSION_HIGH;
            }
            else if(name.equals("ReplyMessage")) {
                mTag = TAGS.REPLY_MESSAGE;
            }
            else if(name.equals("NextURL")) {
                mTag = TAGS.NEXT_URL;
            }
            else if(name.equals("MessageType")) {
                mTag = TAGS.MESSAGE_TYPE;
            }
            else if(name.equals("ResponseCode")) {
                mTag = TAGS.RESPONSE_CODE;
            }
            else if(name.equals("Delay")) {
                mTag = TAGS.DELAY;
            }
            else if(name.equals("WISPAccessGatewayParam")) {
                mTag = TAGS.WISPR_ACCESS_GATEWAY_PARAM;
            }			
            else {
                // Unknown element: log it and ignore its content
                sLog.writeLn(TAG, TAG + "Unknown XML element encountered: \"" + name + "\"");
                mTag = TAGS.NONE;
            }
        }

        /**
         * Resetting on every end tag drops whitespace and text after a child closes, so it is not
         * appended to the previous field.
         */
        public void endElement (String uri, String name, String qname) throws SAXException {
            // Nothing doing here, so reset tag
            mTag = TAGS.NONE;
        }

        /**
         * SAX may deliver one element's text in several chunks, so string fields are appended to
         * rather than assigned.
         */
        public void characters (char ch[], int start, int length) throws SAXException {
            String thisString = new String(ch, start, length);

            switch(mTag) {
            case NONE:
                break;
            case EAP_MSG:
                data.mEAPMsg += thisString;
                break;
            case VERSION_LOW:
                data.mVersionLow += thisString;
                break;
            case VERSION_HIGH:
                data.mVersionHigh += thisString;
                break;
            case REPLY_MESSAGE:
                data.mReplyMessage += thisString;
                break;
            case ACCESS_PROCEDURE:
                data.mAccessProcedure += thisString;
                break;
            case ACCESS_LOCATION:
                data.mAccessLocation += thisString;
                break;
            case LOCATION_NAME:
                data.mLocationName += thisString;
                break;
            case AUTHENTICATION_SEED:
                data.mAuthenticationSeed += thisString;
                break;
            case LOGIN_URL:
                data.mLoginURL += thisString;
                break;
            case LOGIN_RESULTS_URL:
                data.mLoginResultsURL += thisString;
                break;
            case LOGOFF_URL:
                data.mLogoffURL += thisString;
                break;
            case ABORT_LOGIN_URL:
                data.mAbortLoginURL += thisString;
                break;
            case NEXT_URL:
                data.mNextURL += thisString; 
                break;
                
            case MESSAGE_TYPE:
                // Only take the first occurrence
                if(data.mMessageType != -1)
                    return;
                try {
                // Newlines become spaces so that trim() strips them. Text that is not a number, or
                // a number split across chunks, is only logged and the field keeps its previous
                // value.
                data.mMessageType = Integer.valueOf(thisString.replace('\n', ' ').trim());
                } catch (NumberFormatException e) {
                    sLog.writeLn(TAG, e.toString());
                }
                break;
            case RESPONSE_CODE:
                // Only take the first occurrence
                if(data.mResponseCode != -1)
                    return;
                try {
                data.mResponseCode = Integer.valueOf(thisString.replace('\n', ' ').trim());
                } catch (NumberFormatException e) {
                    sLog.writeLn(TAG, e.toString());
                }
                break;
                
            case DELAY:
                try {
                // Unlike MessageType and ResponseCode, Delay has no first-occurrence guard, so the
                // last Delay element seen wins.
                data.mDelay = Integer.valueOf(thisString.replace('\n', ' ').trim());
                } catch (NumberFormatException e) {
                    sLog.writeLn(TAG, e.toString());
                }
                break;
            default:
                break;
            }
        }
    }    
}
