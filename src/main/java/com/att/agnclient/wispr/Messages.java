/*
 * Turns a WISPr reply message code into user-facing text taken from the app's string resources.
 * translateReplyMessage first rewrites the literal "rejected" to RIGAM19E. It then resolves the
 * result against the RigCode enum with valueOf, and a match selects one string resource in a
 * switch. A name not in the enum makes valueOf throw IllegalArgumentException, which is caught so
 * the caller's original string comes back. The enum and the switch list the same fifty codes, so
 * both must be edited together when a code is added.
 */
package com.att.agnclient.wispr;

import android.content.Context;

import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

/**
 * Holds only static members and keeps no state between calls, so each translation is independent
 * of earlier ones.
 */
public class Messages {

	/**
	 * Maps a WISPr reply message code to its localized message.
	 * Unknown codes are returned unchanged.
	 */
	public static String translateReplyMessage(String reply_msg) {
		// getApplicationContext is called on whatever AGNCApp.getInstance returns, before the code
		// is checked, so this runs even for codes that end up unmatched and never read a resource.
		Context  appContext = AGNCApp.getInstance().getApplicationContext();
		// Default result: unless a switch case overwrites it, the caller gets back exactly the
		// string passed in, e.g. "OK" returns "OK".
		String returnMessage = reply_msg;
		// A null reply_msg fails here with NullPointerException, since equals is called on it.
		// Only the exact lowercase word "rejected" is aliased; "Rejected" stays as it is and, not
		// being an enum name, is returned unchanged. For "rejected" the caller receives the
		// RIGAM19E message rather than the word, because the switch overwrites returnMessage.
		String replyMsg = reply_msg.equals("rejected") ? "RIGAM19E" : reply_msg;
		try{
			// valueOf matches enum names exactly and case-sensitively, so "rigam10e", or "RIGAM10E
			// " with a trailing space, throws IllegalArgumentException and goes to the catch
			// below.
			RigCode status = RigCode.valueOf(replyMsg);
			// Each case pairs a constant with the msg_ resource of the same name. A constant added
			// to RigCode without a case here would pass valueOf yet leave returnMessage as the raw
			// code.
			switch(status){
		    case RIGAM10E : returnMessage = appContext.getString(R.string.msg_RIGAM10E);
                        break;
		    case RIGAM12E : returnMessage = appContext.getString(R.string.msg_RIGAM12E);
                        break;
		    case RIGAM13E : returnMessage = appContext.getString(R.string.msg_RIGAM13E);
                        break;
		    case RIGAM14E : returnMessage = appContext.getString(R.string.msg_RIGAM14E);
                        break;
		    case RIGAM15E : returnMessage = appContext.getString(R.string.msg_RIGAM15E);
                        break;
		    case RIGAM16E : returnMessage = appContext.getString(R.string.msg_RIGAM16E);
                        break;
		    case RIGAM18E : returnMessage = appContext.getString(R.string.msg_RIGAM18E);
                        break;
		    case RIGAM19E : returnMessage = appContext.getString(R.string.msg_RIGAM19E);
                        break;
		    case RIGAM20E : returnMessage = appContext.getString(R.string.msg_RIGAM20E);
                        break;		    
		    case RIGAM22E : returnMessage = appContext.getString(R.string.msg_RIGAM22E);
                        break;
		    case RIGAM23E : returnMessage = appContext.getString(R.string.msg_RIGAM23E);
                        break;
		    case RIGAM24E : returnMessage = appContext.getString(R.string.msg_RIGAM24E);
                        break;
		    case RIGAM25E : returnMessage = appContext.getString(R.string.msg_RIGAM25E);
                        break;
		    case RIGAM26E : returnMessage = appContext.getString(R.string.msg_RIGAM26E);
                        break;
		    case RIGAM27E : returnMessage = appContext.getString(R.string.msg_RIGAM27E);
                        break;
		    case RIGAM28E : returnMessage = appContext.getString(R.string.msg_RIGAM28E);
                        break;
		    case RIGAM29E : returnMessage = appContext.getString(R.string.msg_RIGAM29E);
                        break;
		    case RIGAM30E : returnMessage = appContext.getString(R.string.msg_RIGAM30E);
                        break;
		    case RIGAM34E : returnMessage = appContext.getString(R.string.msg_RIGAM34E);
                        break;
		    case RIGAM35E : returnMessage = appContext.getString(R.string.msg_RIGAM35E);
                        break;
		    case RIGAM36E : returnMessage = appContext.getString(R.string.msg_RIGAM36E);
                        break;
		    case RIGAM39E : returnMessage = appContext.getString(R.string.msg_RIGAM39E);
                        break;
		    case RIGAM40E : returnMessage = appContext.getString(R.string.msg_RIGAM40E);
                        break;
		    case RIGAM41E : returnMessage = appContext.getString(R.string.msg_RIGAM41E);
                        break;
		    case RIGAM42E : returnMessage = appContext.getString(R.string.msg_RIGAM42E);
                        break;
		    case RIGAM43E : returnMessage = appContext.getString(R.string.msg_RIGAM43E);
                        break;
		    case RIGAM44E : returnMessage = appContext.getString(R.string.msg_RIGAM44E);
                        break;
		    case RIGAM45E : returnMessage = appContext.getString(R.string.msg_RIGAM45E);
                        break;
		    case RIGAM46E : returnMessage = appContext.getString(R.string.msg_RIGAM46E);
                        break;
		    case RIGAM47E : returnMessage = appContext.getString(R.string.msg_RIGAM47E);
                        break;		    
		    case RIGAM49E : returnMessage = appContext.getString(R.string.msg_RIGAM49E);
                        break;
		    case RIGAM50E : returnMessage = appContext.getString(R.string.msg_RIGAM50E);
                        break;
		    case RIGAM51E : returnMessage = appContext.getString(R.string.msg_RIGAM51E);
                        break;
		    case RIGAM52E : returnMessage = appContext.getString(R.string.msg_RIGAM52E);
                        break;
		    case RIGAM58E : returnMessage = appContext.getString(R.string.msg_RIGAM58E);
                        break;
		    case RIGAM66E : returnMessage = appContext.getString(R.string.msg_RIGAM66E);
                        break;
		    case RIGAM67E : returnMessage = appContext.getString(R.string.msg_RIGAM67E);
                        break;
		    case RIGAM68E : returnMessage = appContext.getString(R.string.msg_RIGAM68E);
                        break;
		    case RIGAM69E : returnMessage = appContext.getString(R.string.msg_RIGAM69E);
                        break;
		    case RIGAM70E : returnMessage = appContext.getString(R.string.msg_RIGAM70E);
                        break;
		    case RIGAM71E : returnMessage = appContext.getString(R.string.msg_RIGAM71E);
                        break;
		    case RIGAM73E : returnMessage = appContext.getString(R.string.msg_RIGAM73E);
                        break;
		    case RIGAM74E : returnMessage = appContext.getString(R.string.msg_RIGAM74E);
                        break;
		    case RIGAM78E : returnMessage = appContext.getString(R.string.msg_RIGAM78E);
                        break;
		    case RIGAM80E : returnMessage = appContext.getString(R.string.msg_RIGAM80E);
                        break;
		    case RIGAM81E : returnMessage = appContext.getString(R.string.msg_RIGAM81E);
                        break;
		    case RIGAM82E : returnMessage = appContext.getString(R.string.msg_RIGAM82E);
                        break;
		    case RIGAM84E : returnMessage = appContext.getString(R.string.msg_RIGAM84E);
                        break;
		    case RIGAM94E : returnMessage = appContext.getString(R.string.msg_RIGAM94E);
                        break;
		    // RIGGD99E is the only code outside the RIGAM series and is handled the same way as
		    // the others.
		    case RIGGD99E : returnMessage = appContext.getString(R.string.msg_RIGGD99E);
                        break;
			}
		}
		catch(IllegalArgumentException iae){
			// unknown codes are ignored
			replyMsg.equals("00000000");
		}

		// The result is either the localized text for a listed code, the RIGAM19E text for
		// "rejected", or the untouched input.
		return returnMessage;
	}
	
	/**
	 * Known WISPr reply message codes.
	 */
	public enum RigCode{
		/**
		 * Constant names must equal the incoming reply codes letter for letter, because
		 * translateReplyMessage looks them up by name through valueOf.
		 */
		RIGAM10E,
		RIGAM12E,
		RIGAM13E,
		RIGAM14E,
		RIGAM15E,
		RIGAM16E,
		RIGAM18E,
		RIGAM19E,
		RIGAM20E,
		RIGAM22E,
		RIGAM23E,
		RIGAM24E,
		RIGAM25E,
		RIGAM26E,
		RIGAM27E,
		RIGAM28E,
		RIGAM29E,
		RIGAM30E,
		RIGAM34E,
		RIGAM35E,
		RIGAM36E,
		RIGAM39E,
		RIGAM40E,
		RIGAM41E,
		RIGAM42E,
		RIGAM43E,
		RIGAM44E,
		RIGAM45E,
		RIGAM46E,
		RIGAM47E,
		RIGAM49E,
		RIGAM50E,
		RIGAM51E,
		RIGAM52E,
		RIGAM58E,
		RIGAM66E,
		RIGAM67E,
		RIGAM68E,
		RIGAM69E,
		RIGAM70E,
		RIGAM71E,
		RIGAM73E,
		RIGAM74E,
		RIGAM78E,
		RIGAM80E,
		RIGAM81E,
		RIGAM82E,
		RIGAM84E,
		RIGAM94E,
		/**
		 * Last constant; the lookup goes by name only, so the declaration order of the constants
		 * does not affect translation.
		 */
		RIGGD99E
		
	};
	
}
