/*
 * Wraps the Android TextToSpeech engine behind one static enable flag that every instance shares.
 * The constructor starts the engine asynchronously. When its init callback fires and the instance
 * is active, a ready broadcast tells listeners that open() can now set US English. speak replaces
 * anything queued. The variant with an utterance id registers this object for completion callbacks
 * and rebroadcasts completion of the "scan" utterance. close and finalize shut the engine down.
 */
package com.att.agnclient.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

/** Tts is a class for general text-to-speech processing.
 */

public class Tts implements TextToSpeech.OnUtteranceCompletedListener {
    private static final String LOCAL_TAG = "Tts\t";

    /**
     * Static and false by default, so no instance speaks until setEnabled(true) is called.
     */
    private static boolean sEnabled = false;
    private int mRate = 100;

    public static int TTS_DATA_CHECK = 111;
    
    protected SharedPreferences mPrefs = null;

	private static final String TAG = "AGNClient";
	// intent filter for broadcasting utterance complete actions intent
	public static final String TTS_UTTERANCE_COMPLETE_ACTION = "com.wifi.att.scan_utterance_complete_action";

	// key values and bundle
	public static final String	UTTERANCE_ID			= "com.wifi.att.utterance_id";
	public static final String	UTTERANCE_SCAN			= "scan";

	// parameters passed to the TTS engine with an utterance
	public HashMap<String, String> params = null;
	// intent for sending the utterance complete broadcast
	public Intent mScanUtteranceCompleteIntent = new Intent(TTS_UTTERANCE_COMPLETE_ACTION);

	// for broadcasting
	public Intent mTtsReadyIntent = new Intent(TTS_READY_ACTION);
	/**
	 * Although declared below mTtsReadyIntent, this is a compile-time constant, so that intent
	 * already carries the right action.
	 */
	public static final String TTS_READY_ACTION = "com.wifi.att.tts_ready_action";

    private TextToSpeech mTts = null;
    private TtsListener mListener = new TtsListener();
    private Context mHome = null;

    /** Inner class for TextToSpeech engine callback implementation */
    public class TtsListener implements TextToSpeech.OnInitListener {
        /**
         * The status value is not read; whether the ready broadcast is sent depends only on
         * isActive().
         */
        public void onInit(int status) {
        	if (isActive()) {
        		// Let the view know TTS is ready for use
        		mHome.sendBroadcast(mTtsReadyIntent);
        	}
        }
    }

    public boolean isActive() {

        // True only when TTS is enabled and a context is held; finalize clears mHome, so
        // afterwards this is false.
        return (sEnabled & (mHome != null));

    }

    public Tts(Context home, String voice) {
        mHome = home;

        // Engine start-up is asynchronous; mListener.onInit is called later, and open() is meant
        // to follow that readiness broadcast.
        mTts = new TextToSpeech(mHome, mListener);
        
    }
    
    /** Sets the TTS playback rate */
    public void setRate(int newRate) {
        mRate = newRate;
    }
    
    /** Returns the TTS playback rate */
    public int getRate() {
        return mRate;
    }

    /** Returns the static setting of the TTS engine. */
    public static boolean isEnabled() {
        return Tts.sEnabled;
    }

    /** Enables or disables the TTS engine. Can be used to toggle
     * the TTS function.
     */
    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }


    /** Sets the TTS voice to be used */
    public boolean setVoice(String voice) {

    	// Voice selection is not applied; only reports whether TTS is enabled.
        return sEnabled;
    }

    /** Check if the TTS engine supports the language. 
     * 
     *  @return Code indicating whether or not language is supported. 
     */
    public int isLanguageAvailable(Locale loc) {
    	
        // mTts becomes null only in finalize.
        if(mTts == null)
            return TextToSpeech.LANG_NOT_SUPPORTED;
    
        return mTts.isLanguageAvailable(loc);
    
    }
    
    /** Sets the TTS language to be used */
    public boolean setLanguage(String lang) {
    	
    	// The language is set in open(); only reports whether TTS is enabled.
        return sEnabled;
    }
    
    /** Opens the TTS engine connection. */
    public boolean open() {

        boolean ret = sEnabled;

        // LANG_AVAILABLE is the lowest non-negative result, so country and variant matches also
        // pass, while missing data or an unsupported language fails. Example: enabled with a
        // successful call returns true; disabled returns false even when the language is set.
        if (mTts.setLanguage(Locale.US) >= TextToSpeech.LANG_AVAILABLE) {
        	Log.d(TAG, LOCAL_TAG + "open() has been called successfully.");
        } else {
        	Log.e(TAG, LOCAL_TAG + "Call to open() failed.");
        	ret = false;
        }
      
        return ret;
    }

    /** Closes the TTS engine connection. */
    public void close() {

    	// shutdown releases the engine's resources; the reference itself is kept.
    	if (mTts != null) {
        
    		Log.d(TAG, LOCAL_TAG + "close() has been called.");
    		mTts.shutdown();
    	}

    }

    /** Asks the TTS engine to speak the text, replacing anything queued.
     * @see #open()
     * @see #close()
     */
    public void speak(String str) {

        if(sEnabled) {

        	if (mTts != null) {
        		// QUEUE_FLUSH drops pending utterances; with no params, no utterance id is
        		// attached and no completion callback follows.
        		mTts.speak(str, TextToSpeech.QUEUE_FLUSH, null);
        	} else {
        		Log.e(TAG, LOCAL_TAG + "Speak method called when TTS is not available.");
        	}

    	} else {
    		Log.e(TAG, LOCAL_TAG + "Speak method called while TTS was disabled.");
    	}

    }

    /**
     * Asks the TTS engine to speak the text with the given utteranceId,
     * so that an utterance complete callback is received
     * 
     * @param str what you want to speak
     * @param uttId utterance complete ID
     */
    public void speak(String str, String uttId) {

        if(sEnabled) {
        	// A new map is built on each call, so the public params field always holds the last id
        	// passed.
        	params = new HashMap<String,String>();
        	// "utteranceId" is the key the engine reads to report completion of this utterance.
        	params.put("utteranceId", uttId);
        	if (mTts != null) {
        		// The listener is registered again on each call so completions reach
        		// onUtteranceCompleted.
        		mTts.setOnUtteranceCompletedListener(this);
        		mTts.speak(str, TextToSpeech.QUEUE_FLUSH, params);
        	} else {
        		Log.e(TAG, LOCAL_TAG + "Speak method called when is not available.");
        	}

    	} else {
    		Log.e(TAG, LOCAL_TAG + "Speak method called while TTS was disabled.");
    	}

    }

    @Override
    public void onUtteranceCompleted(String uttId) {
		// Only the "scan" id triggers a broadcast; all other completed ids are ignored.
		if (uttId.equals(UTTERANCE_SCAN)) {
			Log.d(TAG, LOCAL_TAG + "onUtteranceCompleted:  sending SCAN_UTTERANCE_COMPLETE_ACTION.");
			// send scan utterance complete intent
			mScanUtteranceCompleteIntent.putExtra(UTTERANCE_ID, UTTERANCE_SCAN);
			mHome.sendBroadcast(mScanUtteranceCompleteIntent);
		}
	}
    
    /** Cleans up when object is going to be garbage collected. */
    public void finalize() {
        // Dropping the context makes isActive() false before the engine is shut down.
        mHome = null;
        if (mTts != null) {
        	mTts.shutdown();
        	mTts = null;
        }
    }
}
