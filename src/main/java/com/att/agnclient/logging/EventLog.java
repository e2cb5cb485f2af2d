package com.att.agnclient.logging;

import android.text.format.Time;
import android.util.Log;

import com.att.agnclient.vpnAuthorization.SmxUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Singleton class used to provide a general interface to write text messages to an event log file.
 */
public class EventLog {
    public enum Mode {
        READ_ONLY, READ_WRITE
    }

    private static final String TAG = "EventLog";
    private static final String LOG_FILE_PATH = "/data/data/com.att.wificlient/logs/";
    private static final String LOG_FILE_NAME = "EventLog.txt";
    private static final int MAX_LOGFILE_LINES = 5000;
    /**
     * Static, so every caller shares one writer. It stays null if the file could not be opened,
     * and then writes are dropped.
     */
    private static PrintWriter mpw = null;
    /**
     * Only a flag. Writing does not check it.
     */
    private boolean mOpen = false;
    private Mode mMode = Mode.READ_WRITE;

    // SINGLETON CONSTRUCTION
    private static final class EventLogHolder {
        public static final EventLog INSTANCE = new EventLog();
    }

    /**
     * Opens in append mode, so existing log lines are kept across app starts.
     */
    private EventLog() {
        try {
            // Make sure log folder exists
            File logDir = new File(LOG_FILE_PATH);
            logDir.mkdirs();

            // Try to open/create log file
            File logFile = new File(LOG_FILE_PATH + LOG_FILE_NAME);
            FileOutputStream fos = new FileOutputStream(logFile, true);

            // Open file automatically when class instantiated
            mpw = new PrintWriter(fos);
        } catch (IOException _ioe) {
            Log.e(TAG, "ERROR: Unable to create log file!!");
        }
    }

    public static EventLog getInstance() {
        return EventLogHolder.INSTANCE;
    }

    public synchronized boolean isOpen() {
        return mOpen;
    }

    // Get the mode of opened log file, read or read-write
    public Mode getMode() {
        return mMode;
    }

    // Open log file for read/write operations
    public synchronized boolean open() {
        mOpen = true;
        File logFile = new File(LOG_FILE_PATH + LOG_FILE_NAME);
        try {
            // check to see if we need to trim the log file
            if (pruneLogCacheFile(logFile)) {
                // Open file for write operations
                mpw = new PrintWriter(new FileOutputStream(logFile, true));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    // Mark the log file as closed
    public synchronized boolean close() {
        mOpen = false;
        return true;
    }

    // Counts lines in specified file
    private int countLinesInFile(File file) {
        int count = 0;
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(
                                        new FileInputStream(file)));
            // For each line read from file, increment count
            while (br.readLine() != null) {
                count++;
            }
        } catch (IOException _ioe) {
        }

        if  (null != br) {
            try {
                br.close();
            } catch (IOException e) {
            }
        }
        return count;
    }

    // Creates new tmp file containing lines from original file minus lines
    // to be trimmed from top of file, then delete original file and
    // rename tmp file to original name.
    private void chopLinesFromTopOfFile(File logFile, int linesToClip) {
        boolean exception = false;

        Log.d(TAG, "Trim " + linesToClip + " lines from top of log cache file");

        BufferedReader br = null;
        PrintWriter tpw = null;
        String logFileName = logFile.getAbsolutePath();
        File tmpFile = new File(logFileName + ".tmp");

        // Delete old tmp file if it exists
        if ( tmpFile.exists() ) {
            tmpFile.delete();
        }

        int linesWritten = 0;
        try {
            tmpFile.createNewFile();
            tmpFile.setReadable(true);
            tmpFile.setWritable(true);

            // open log file for reading
            br = new BufferedReader(new InputStreamReader(
                                        new FileInputStream(logFile)));

            // Create and open tmp file
            tpw = new PrintWriter(new FileOutputStream(tmpFile));

            String line;
            while ((line = br.readLine()) != null) {
                ++linesWritten;
                // Write line to tmp file only if beyond lines to clip limit
                if (linesWritten > linesToClip) {
                    tpw.println(line);
                }
            }
            tpw.close();
            br.close();

            if ( logFile.delete() ) {
                Log.d(TAG, "Deleted old log cache file");

                // Rename tmp file to original name
                if ( tmpFile.renameTo(logFile) ) {
                    Log.d(TAG, "Renamed temp file to log cache file");
                }
                else {
                    Log.e(TAG, "Failed to rename temp log cache file!");
                }
            }
            else {
                Log.e(TAG, "Failed to delete old log cache file!");
            }

        } catch (IOException ioe) {
            exception = true;
            Log.e(TAG, "IOException in chopLinesFromTopOfFile: " + ioe.getMessage());
        }

        if (exception) {
            if (null != br) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
            if (null != tpw) {
                tpw.close();
            }
        }
    }

    // PRIVATE
    // If max number of lines in log file exceeded, remove
    // oldest lines at top of log file
    private synchronized boolean pruneLogCacheFile(File logFile) {
        Log.d(TAG, "Trimming log file");
        if (mpw != null) {
            mpw.flush();
        }
        // Check to see if the file needs to be trimmed
        int linesInFile = countLinesInFile(logFile);
        Log.d(TAG, "Counted " + linesInFile + " lines in log file");

        if (linesInFile > MAX_LOGFILE_LINES) {
            // write out all current data and close log file
            if (mpw != null ) {
                mpw.flush();
                mpw.close();
                mpw = null; // Set writer to null to avoid any trouble
            }

            // Trim the log file
            chopLinesFromTopOfFile(logFile, linesInFile - MAX_LOGFILE_LINES);
            // return true to reopen file for writing
            return true;
        }
        return false;
    }

    // String Stuff
    public synchronized boolean writeLn(String sMesg) {
        return writeLn(sMesg, true);
    }

    public synchronized boolean writeLn(String sMesg, boolean display_time) {
        return writeLn(null, sMesg, display_time);
    }

    public synchronized boolean writeLn(String sComp, String sMesg) {
        return writeLn(sComp, sMesg, true);
    }

    /**
     * Returns false only for a null or empty message. It returns true even when there is no writer
     * and nothing is written.
     */
    public synchronized boolean writeLn(String sComp, String sMesg, boolean display_time)
    {
        if (sMesg == null || sMesg.isEmpty()) {
            return false;
        }
        //
        if (mpw != null) {
            // set the "Component Name"
            String sComponent = sComp;
            if (sComponent == null) {
                sComponent = "AGNClient";
            } else if (sComponent.trim().isEmpty()) {
                sComponent = "AGNClient";
            }

            // format the time
            if (display_time) {
                Time curtime = new Time();
                curtime.setToNow();
                String sTime = curtime.format("%D %T: ");
                sMesg = sTime + sMesg;
            }
            mpw.println(sComponent + ": " + sMesg);
        }
        return true;
    }

    public synchronized boolean writeLn(String sMesg, byte[] buf, boolean display_time) {
        String hex = new String("");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buf.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // "%2x" on a byte prints the unsigned value, space-padded: 5 becomes " 5" and -1
            // becomes "ff". A null buf throws.
            hex = String.format("%2x", buf[i]);
            sb.append(hex);
        }
        return writeLn(sMesg + sb.toString(), display_time);
    }

    /**
     * start is inclusive and end is exclusive: start 2, end 5 prints bytes 2, 3 and 4.
     */
    public synchronized boolean writeLn(String sMesg, byte[] buf, int start, int end, boolean display_time) {
        String hex = new String("");
        StringBuilder sb = new StringBuilder();
        int i = start;
        while (i < end) {
            if (i > start) {
                sb.append(", ");
            }
            hex = String.format("%2x", buf[i]);
            sb.append(hex);
            ++i;
        }
        return writeLn(sMesg + sb.toString(), display_time);
    }

    /**
     * Unlike writeLn, _end is inclusive. The offset column counts from 0 relative to _start, not
     * from the buffer index.
     */
    public synchronized boolean hexDump(String _message, byte[] _buf, int _start, int _end, boolean _is_ebcdic,
                                        boolean _write_at_start) {
        String sLine = new String("");
        boolean bRet;
        bRet = writeLn(_message, _write_at_start);
        if (bRet) {
            String sAscii = new String("");
            // Padding before the ASCII column. Each byte removes 2 chars, or 3 on every fourth
            // byte. A full 16-byte row removes 16*2+4 = 36, leaving just "[". Short rows keep more
            // padding, so the ASCII column stays aligned.
            String sTabs = new String(("                                    ["));
            int nByte = 0;
            int nOffset = _start;
            while (nOffset <= _end) {
                // Check for start of new line
                if ((nByte % 16) == 0) {
                    // Prefix with offset
                    sLine = String.format("%04X:", nByte);
                    sLine += " ";
                    // Start a new ASCII column
                    sAscii = "";
                }
                // First add Hex
                sLine += String.format(((nByte % 4) == 3) ? "%02X " : "%02X", _buf[nOffset]);
                // Adjust Delta
                sTabs = sTabs.substring(((nByte % 4) == 3) ? 3 : 2);
                // Then ASCII (if in range)
                char c = (char) (_buf[nOffset] & 0xFF);
                // Check if EBCDIC?
                if (_is_ebcdic) {
                    c = (char) SmxUtils.ebc2asc(c);
                }
                // Only codes below 0x20 are replaced with '.'; higher values are printed as they
                // are.
                if (c < (char) 0x20) {
                    c = '.';   // Replace non-printables
                }
                try {
                    sAscii += String.format(("%c"), c);
                } catch (Exception _e) {
                    writeLn("Exception caught in EventLog.hexDump: " + _e.getLocalizedMessage(), true);
                }
                ++nByte;
                // Write the line when it is full or the last byte was added
                if (((nByte % 16) == 0) || nOffset == _end) {
                    // Add ascii to end of string
                    sLine += sTabs;
                    sLine += sAscii;
                    sLine += "]";
                    // Write line
                    bRet = writeLn(sLine, false);
                    if (!bRet) {
                        break;
                    }
                    sTabs = ("                                    [");
                }
                ++nOffset;
            }
        }
        return bRet;
    }


    // READ Stuff
    public synchronized String readContents(File viewInEmailFile) {
        StringBuilder contents = new StringBuilder();
        PrintWriter pw = null;

        if ( viewInEmailFile != null ) {
            // open copy file for writing
            try {
                pw = new PrintWriter(new FileOutputStream(viewInEmailFile));
            } catch (FileNotFoundException e1) {
            }
        }
        // flush any data that is still in the io buffer
        if (mpw != null) {
            // Pending writes would otherwise be missing from the returned contents.
            mpw.flush();
        }

        // start by opening the actual file
        File file = new File(LOG_FILE_PATH + LOG_FILE_NAME);
        // make sure the file exists and can be read
        if (file.exists() && file.canRead()) {
            try {
                // open log file for reading
                BufferedReader br = new BufferedReader(
                            new InputStreamReader(
                                new FileInputStream(file)));
                String line;
                while ((line = br.readLine()) != null) {
                    contents.append(line + "\n");
                    if ( pw != null ) {
                        pw.println(line);
                    }
                }
                br.close();
            } catch (IOException ioe){
                // ignore for now
            }
        }
        else {
            Log.e(TAG, ">>> Cannot read from log file!");
        }
        // close email file
        if ( pw != null ) {
            pw.close();
        }
        // return log file as a string
        return contents.toString();
    }

    // DUMMY CLASS MEMBER FUNCTIONS
    public synchronized boolean clear() {
        return true;
    }

    public String getName() {
        return LOG_FILE_NAME;
    }
}
