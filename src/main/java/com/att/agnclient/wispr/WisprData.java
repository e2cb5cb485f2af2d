/*
 * Plain holder for values parsed from a hotspot's WISPr XML replies like the samples above, such
 * as message type, response code, URLs and version bounds. The fields are package-private, so
 * classes in this package set and read them directly, and toString renders them for logging.
 */
package com.att.agnclient.wispr;

/* 
  WISPr PHASE 1 POST PARAMS 	============================================= 
     <AuthenticationPollReply> 
     <MessageType>140</MessageType> 
     <ResponseCode>0</ResponseCode> 
     <LoginResultsURL>http://www.google.com</LoginResultsURL> 
     </AuthenticationPollReply> 
  
  WISPr PHASE 2 POST PARAMS 	============================================= 
     <AuthenticationNotification> 
     <MessageType>120</MessageType> 
     <ResponseCode>50</ResponseCode> 
     <LocationName>Wispr Transparent Redirect</LocationName> 
     <VersionLow>1.0</VersionLow> 
     <VersionHigh>2.0</VersionHigh> 
     <AccessProcedure>1.0</AccessProcedure> 
     </AuthenticationNotification> 
 
 PROBING_WISPy LOGIN PHASE 2 =====================================================
	<!--[attml]-->
	<AuthenticationPollReply>
	<MessageType>140</MessageType>
	<ResponseCode>0</ResponseCode>
	<Delay>2</Delay>
	<AuthenticationPollRetryMethod>1</AuthenticationPollRetryMethod>
	<EAPMsg>AgAGAQP+</EAPMsg>
	</AuthenticationPollReply>
	<!--[/attml]-->
   */

public class WisprData {
   
   /**
    * An empty string marks a text field that no reply has filled.
    */
   String mAccessProcedure      = "";
   String mAccessLocation       = "";
   String mLocationName         = "";
   String mAuthenticationSeed   = "";
   String mLoginURL             = "";
   String mLogoffURL            = "";
   String mAbortLoginURL        = "";
   
   /**
    * -1 marks a numeric field that no reply has set, since 0 is a meaningful response code in the
    * samples above.
    */
   int mMessageType     = -1;
   int mResponseCode    = -1;
   int mDelay           = -1;
   String mNextURL            = "";
   String mLoginResultsURL    = "";
   String mEAPMsg             = "";
   String mVersionLow         = "";
   String mVersionHigh        = "";
   String mReplyMessage       = "";
   
   @Override
   public String toString() 
   {
      // Builds one bracketed line per field, joined by newlines; mAuthenticationSeed and mDelay
      // are left out.
      return   ("[access procedure: " + mAccessProcedure + "]")+
               ("\n[access location: " + mAccessLocation + "]")+
               ("\n[location name: " + mLocationName + "]")+
               ("\n[login URL: " + mLoginURL + "]")+
               ("\n[logoff URL: " + mLogoffURL + "]")+
               ("\n[abort login URL: " + mAbortLoginURL + "]")+
               ("\n[message type: " + mMessageType + "]")+
               ("\n[response code: " + mResponseCode + "]")+
               ("\n[next URL: " + mNextURL + "]")+
               ("\n[login result URL: " + mLoginResultsURL + "]")+
               ("\n[eap msg: " + mEAPMsg + "]")+
               ("\n[version low: " + mVersionLow + "]")+
               ("\n[version high: " + mVersionHigh + "]")+
               ("\n[reply msg: " + mReplyMessage + "]");
        
    }

}
