/*
 * Keeps a read-only SQLite copy of a help desk phone directory in the app's database folder and
 * serves cursors over its Country and Helpdesk tables. On first use, openDataBase finds no usable
 * file at the live path. It lets SQLiteOpenHelper run onCreate and then overwrites the live file
 * with a previously downloaded copy if there is one, or with the bundled asset otherwise. Opening,
 * copying and closing run under one static lock shared by every instance. The open database and
 * the single current cursor live in instance fields that closeDatabase releases. An update path
 * compares the local publication date with one fetched over HTTP; when the server's is later, it
 * downloads a gzipped database to the path getSourceDb reads first and copies it over the live
 * file.
 */
package com.att.agnclient.database;

import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.StrictMode;
import android.text.format.Time;
import android.util.Log;

import com.att.agnclient.logging.EventLog;
import com.att.agnclient.utility.Utils;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Helpdesk class for getting Help Desk data from the source database. This
 * class also handles database creation, copy it and opens it.
 */
public class HelpDeskData extends SQLiteOpenHelper{

    /**
     * Prefix padded with spaces, prepended to the Logcat and event-log messages from the cursor
     * queries.
     */
    private static final String LOCAL_TAG = "HelpDeskData" + "    ";

    /**
     * This name is used twice: for the bundled asset and for the downloaded file under
     * DATABASE_PATH. getSourceDb prefers the downloaded file, and downloadLatestHelpDeskDB writes
     * it.
     */
    private static final String SOURCE_NAME = "lapd-helpdesk.db";
    /**
     * The live file that openDataBase opens read-only and doCopyDatabase overwrites. It differs
     * from the file the SQLiteOpenHelper manages, which is named after this class.
     */
    private static final String DATABASE_NAME = "helpdesk.db";
    private static final String DATABASE_BACKUP = "lapd-helpdesk.bak";

    /**
     * Column names that callers read from the returned cursors; only COUNTRYCODE_COLUMN is used
     * here, as an alias in getCountriesForSupport.
     */
    public static final String PHONENUMBER_COLUMN = "phoneNumber";
    public static final String COUNTRYCODE_COLUMN = "countryCode";
    public static final String DESCRIPTION_COLUMN = "description";
    public static final String COMMENTS_COLUMN = "comments";


    /**
     * A fixed absolute directory joined to file names by plain concatenation, so it must keep its
     * trailing slash.
     */
    private static String DATABASE_PATH = "/data/data/com.att.wificlient/databases/";

    /**
     * Static, so every instance serializes opening, copying and closing on the same monitor.
     */
    private static Object mDBLock = new Object();

    private static final int SCHEMA_VERSION = 1;

    /**
     * Read-only handle opened lazily by openDataBase and cleared by closeDatabase; null means
     * closed.
     */
    private SQLiteDatabase mHelpDeskDatabase = null;

    /**
     * Single slot for the latest query result; a new query replaces it and closeDatabase closes
     * it.
     */
    private Cursor mHelpDeskCursor = null;
    private static EventLog eLog = EventLog.getInstance();

    private final static String TAG = "AGNClient";

    /**
     * An inner (non-static) class, so it can only be created through an instance of the outer
     * class.
     */
    public class HelpDeskDataException extends Exception{
        private static final long serialVersionUID = 22L;

        public HelpDeskDataException(String msg){
            super(msg);
        }
    }

    /**
     * Passes the class's simple name as the helper database name, so getReadableDatabase works on
     * a file called HelpDeskData rather than DATABASE_NAME.
     */
    public HelpDeskData(){
        super( AGNCApp.getInstance().getApplicationContext(), HelpDeskData.class.getSimpleName(), (SQLiteDatabase.CursorFactory)null, SCHEMA_VERSION );
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Failures are logged and swallowed, so the helper finishes creation even if a statement
        // fails. Helpdesk.countryCode references Country with deferred cascading deletes and
        // updates, and a country can list a given phone number only once.
        try {
            db.execSQL("CREATE TABLE Country (code TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, idd TEXT NOT NULL, ndd TEXT NOT NULL, ccitt TEXT NOT NULL, flatDial INTEGER DEFAULT 0, nanp INTEGER DEFAULT 0);");
            db.execSQL("CREATE TABLE Helpdesk (countryCode TEXT NOT NULL REFERENCES Country(code) ON DELETE CASCADE ON UPDATE CASCADE DEFERRABLE INITIALLY DEFERRED, phoneNumber TEXT NOT NULL, description TEXT, comments TEXT, UNIQUE ( countryCode, phoneNumber ) );");
            db.execSQL("CREATE TABLE Version (version TEXT NOT NULL PRIMARY KEY DEFAULT '1.2', publicationDate TEXT NOT NULL);");
        } catch( Exception e) {
            eLog.writeLn("onCreate caught exception: " + e.getLocalizedMessage(), true);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The schema version is fixed at 1, so this only logs; the data is replaced by file
        // copies, not by migrations.
        eLog.writeLn("HelpDeskData.onUpgrade() called", true);
    }

    /**
     * Return the current database path
     * @return DATABASE_PATH
     */
    public static String getDatabasePath() {
        return DATABASE_PATH;
    }

    /**
     *  Initializes the database if not already initialized.<br><br>
     *  Does nothing if it has been initialized; initializes the database if it hasn't been initialized.
     */
    public void initDatabase() throws HelpDeskDataException{
        // Opening installs the file when it is missing, and closing right after leaves no handle
        // or cursor held.
        synchronized(mDBLock){
            Log.d(TAG, "HelpDeskData::initDatabase was called");
            openDataBase();
            closeDatabase();
        }
    }

    /**
     * Return a reference to the current database
     * @return mHelpDeskDatabase
     */
    public SQLiteDatabase getDatabase() throws HelpDeskDataException{
        // The returned handle is shared: a later closeDatabase, close or initDatabase closes it
        // and clears the field.
        synchronized(mDBLock){
            openDataBase();
            return mHelpDeskDatabase;
        }
    }

    /**
     * Returns a cursor pointing to a list of countries that have helpdesk support
     *
     * @return Cursor....cursor to the list of countries
     * @exception HelpDeskDataException....the error message
     */


    public Cursor getCountriesForSupport () throws HelpDeskDataException{

        // Only one cursor is tracked, so the previous one is closed before its slot is reused; any
        // cursor returned earlier becomes unusable.
        if (mHelpDeskCursor != null) {
            mHelpDeskCursor.close();
            mHelpDeskCursor = null;
        }

        try{
            // Make sure database is open and initialized
            openDataBase();

            // Query helpdesk database
            String query = "SELECT c.ROWID AS _id, c.code AS "+COUNTRYCODE_COLUMN+", c.name AS Country FROM Country c ORDER BY UPPER(Country)";
            // ROWID is aliased to _id, the column name Android cursor adapters require. Sorting
            // uses the upper-cased name so that letter case does not affect the order.
            mHelpDeskCursor = mHelpDeskDatabase.rawQuery(query, null);

        }catch(Exception e){
            String errMsg =".getCountriesForSupport() query error = "+e.getLocalizedMessage()+".";
            eLog.writeLn(LOCAL_TAG + errMsg, true);
            Log.e(TAG, LOCAL_TAG + errMsg);
            // Every failure, including a failed install, reaches the caller as
            // HelpDeskDataException carrying this message.
            throw new HelpDeskDataException(errMsg);
        }

        return mHelpDeskCursor;

    }


    /**
     * Returns a cursor pointing to a list of helpdesk phone numbers associated with a country
     *
     * @param  countryCode.....the country code
     * @return Cursor......cursor to the list helpdesk phone numbers for a country
     * @exception HelpDeskDataException....the error message
     */
    public Cursor getHelpdeskNumbersByCountry(String countryCode) throws HelpDeskDataException {
        try{
            // Make sure database is open and initialized
            openDataBase();
            // String.valueOf turns a null code into the text "null", so the query then matches
            // only a country whose code is that text.
            mHelpDeskCursor = mHelpDeskDatabase.rawQuery("SELECT h.ROWID AS _id, h.phoneNumber AS Phone, h.description AS Description FROM Helpdesk h WHERE h.countryCode = ?", new String[] { String.valueOf(countryCode) });
        }catch(Exception e){
            String errMsg="getHelpdeskNumbersByCountry() exception: "+e.getLocalizedMessage()+".";
            Log.e(TAG, LOCAL_TAG + errMsg);
            throw new HelpDeskDataException(errMsg);
        }
        return mHelpDeskCursor;
    }

    /**
     * Opens the database, installing it first if it is not there yet.
     */
    public void openDataBase() throws HelpDeskDataException {
        synchronized (mDBLock) {
            // Check if the database exists
            if (!isDatabaseInstalled()) {
                try {
                    // Database does not exist so copy it from assets
                    createDatabase();
                } catch (Exception e) {
                    eLog.writeLn("Exception in openDatabase(): "+e.getLocalizedMessage()+".", true);
                    // Any install failure becomes a HelpDeskDataException with a localized message
                    // from string resources; the original cause goes only to the event log.
                    throw new HelpDeskDataException(AGNCApp.getInstance().getApplicationContext().getString(R.string.err_unable_to_create_hotspot_database));
                }
            }

            // Open the database
            if ( mHelpDeskDatabase == null ) {
                mHelpDeskDatabase = SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS );
            }
        }
    }

    /**
     * Creates a empty database on the system and rewrites it with application's provided database.
     */
    public void createDatabase() throws Exception {
        synchronized (mDBLock) {
            // Try opening the database. Create an empty database. "SQLiteOpenHelper.getReadableDatabase" will call "onCreate"
            //which will create the tables for us. The tables are used to test negative or positive validation. If we copy first
            //the tables that we need won't be there.
            SQLiteDatabase db = null;
            try {
                // Errors are ignored here because the copy that follows rewrites DATABASE_NAME
                // directly, whether or not the helper managed to create its own file.
                db = this.getReadableDatabase();
            } catch(Exception e) {
            }

         /*
          * CLose that new database just created. It is empty and invalid. You need to over write this
          * database with the provided database in the assets. So close and overwrite.
          */
            if( db != null){
                // Closing before the copy keeps the helper's handle from holding a file open while
                // the data is written.
                db.close();
            }

            try{
            /*
            * - IF the .db file is already In DownLoaded, copy it to default database.
            * - ELSE copy it from assets
            */
                doCopyDatabase();
            }catch(Exception e){
                Log.e(TAG, LOCAL_TAG+"Exception in createDatabase(): "+e.getLocalizedMessage()+".");
                eLog.writeLn("Exception in createDatabase(): "+e.getLocalizedMessage()+".", true);
                throw new HelpDeskDataException(AGNCApp.getInstance().getApplicationContext().getString(R.string.err_unable_to_copy_hotspot_database));
            }
        } // mDBLock
    }

    /**
     * Checks if the database already exist to prevent re-copying the database file
     * @return true/false......Database found in the database path
     */
    public boolean isDatabaseInstalled(){
        SQLiteDatabase checkDB = null;
        // Path name to database is same as that where the application writes its database to
        String dbName = DATABASE_PATH + DATABASE_NAME;
        synchronized (mDBLock) {
            try {
                // A missing file makes the read-only open throw SQLiteException, which is the "not
                // installed" signal. Any file that opens counts as installed, even if its tables
                // are absent.
                checkDB = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS );
            } catch (SQLiteException e) {
                eLog.writeLn("checkDataBase(): Hotspot database does not exist at: "+dbName+".", true);
                Log.d(TAG, "checkDataBase(): Hotspot database does not exist at: "+dbName);
            }

            // The handle is only a probe and is closed at once; the result rests solely on whether
            // it was obtained.
            if( checkDB != null ){
                //Database exists
                checkDB.close();
            }
        } // mDBLock

        return checkDB != null ? true : false;
    }

    /**
     * Copies database to the system folder from the downloaded database, or from the one in the assets folder
     */
    public void doCopyDatabase() {
        synchronized (mDBLock) {
            Log.d( TAG, "* * * doCopyDatabase was called !!!");
            try {
                /*
                 * - IF the .db file is already In DownLoaded, copy it to default database.
                 * - ELSE copy it from assets
                 */

                //Open your local db as the input stream
                InputStream inStream = getSourceDb();
                eLog.writeLn( "doCopyDataBase(): [HelpDesk] Opening source: " + SOURCE_NAME + ".", true);
                // Path to the just created empty local databases
                String outFileName = DATABASE_PATH + DATABASE_NAME;
                //Open the empty database as the output stream
                OutputStream outStream = new FileOutputStream(outFileName);
                //transfer bytes from the input file to the output file
                int length = 0;
                byte[] buffer = new byte[1024];
                // Copies in 1 KB chunks until read returns -1 at end of stream; for example, a
                // 2,500-byte source takes three reads of 1024, 1024 and 452 bytes.
                while ((length = inStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, length);
                }
                //Close the streams
                outStream.flush();
                outStream.close();
                inStream.close();
                eLog.writeLn( "doCopyDataBase(): [HelpDesk] ...done copying database file.", true);
                Log.d( TAG, "* * * * doCopyDatabase [HelpDesk] " + "--> Done copying database file ! ! !");
            } catch (IOException e) {
                String msg = "IOException in doCopyDatabase: "+e.getLocalizedMessage();
                eLog.writeLn( msg, true );
            } catch (SQLException e) {
                String msg = "SQLException in doCopyDatabase: "+e.getLocalizedMessage();
                eLog.writeLn( msg, true );
            } catch (Exception e) {
                String msg = "Exception in doCopyDatabase: "+e.getLocalizedMessage();
                eLog.writeLn( msg, true );
            }
        }
        Log.d( TAG, "* * * * doCopyDatabase is returning (done).");
    }

    /**
     * If a downloaded HelpDesk DB exists use it, otherwise use the default one from the assets
     * @return an InputStream for a HelpDesk DB
     * @throws IOException
     */
    private static InputStream getSourceDb() throws IOException {
        InputStream inStream;
        try
        {
            // Check if there is a downloaded HelpDesk DB
            String outFileName = DATABASE_PATH + SOURCE_NAME;
            // Throws when nothing has been downloaded, which sends control to the asset fallback
            // below.
            inStream = new FileInputStream(outFileName);
        } catch (Exception e) {
            //no downloaded db, use default one
            eLog.writeLn("Downloaded HelpDesk DB does not exist.", true);
            eLog.writeLn("Getting inStream [HelpDesk] from Assets: " + SOURCE_NAME, true);
            AssetManager assetFile = AGNCApp.getInstance().getApplicationContext().getAssets();
            // The asset has the same name, SOURCE_NAME; if it cannot be opened, the IOException
            // goes to the caller.
            inStream = assetFile.open(SOURCE_NAME);
        }

        return inStream;
    }


    @Override
    public void close() {
        // The helper's own database and mHelpDeskDatabase are separate handles opened by different
        // means, so both must be closed.
        super.close();
        closeDatabase();
    }

    public void closeDatabase() {
        synchronized (mDBLock) {
            // When nothing is open this does nothing, so it can be called repeatedly. The cursor
            // is closed before the database it reads from.
            try {
                if( mHelpDeskDatabase != null ){
                    if( mHelpDeskCursor != null){
                        mHelpDeskCursor.close();
                        mHelpDeskCursor = null;
                    }
                    mHelpDeskDatabase.close();
                    mHelpDeskDatabase = null;
                }
            } catch (Exception e) {
                // Failures while closing are only logged; if the database close throws, the field
                // keeps its reference.
                eLog.writeLn("Exception in closeDatabase(): "+e.getMessage(), true);
            }
        } // mDBLock
    }


    /**
     * Probes the downloaded copy at SOURCE_NAME rather than the live file, opening it read-only
     * without NO_LOCALIZED_COLLATORS; any SQLiteException just means false.
     */
    boolean checkDataBase(){
        SQLiteDatabase checkDB = null;
        // Path name to database is same as that where the application writes its database to
        String dbName = DATABASE_PATH+SOURCE_NAME;
        try{
            checkDB = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY);
        }catch(SQLiteException e){

        }
        if( checkDB != null ){
            //Database exists
            checkDB.close();
        }
        return checkDB != null ? true : false;
    }

/**
 * Updater code for HelpDeskData
 */

   /**
    * Gets publication date of the current HelpDesk database
    *
    * @return Sring......The publication date
    */

    private String getPublicationDate() {
        // Returns "none" when the database is not open, when there is no Version row, or when the
        // read fails; doCheckForUpdate's length check rejects that value.
        String date = "none";
        if ( mHelpDeskDatabase != null) {
            // Takes the publication date from the row whose version equals the largest version
            // value, and reads only the first row.
            Cursor c = mHelpDeskDatabase.rawQuery("SELECT publicationDate FROM Version V WHERE V.version = (SELECT MAX(version) FROM Version)", null);
            if (c != null ) {
                try {
                    if (c.moveToFirst()) {
                        date = c.getString(0);
                        eLog.writeLn("[HelpDeskData] raw publicationDate string from DB: " + date);
                        if (date != null) {
                            // Keeps at most the first 19 characters, the same cut applied to the
                            // server's value, so both strings reach the comparison in the same
                            // shape; a 24-character value keeps its first 19.
                            if (date.length() > 19) {
                                date = date.substring(0, 19);
                                eLog.writeLn("[HelpDeskData] truncated publicationDate string: " + date);
                            }
                        }
                    }
                } catch (Exception e) {
                    eLog.writeLn("[HelpDeskData] caught exception in getPublicationDate: " + e.getLocalizedMessage());
                }
            }

        }

        return date;
    }

    /**
     * Gets publication date of HelpDesk database on the server
     *
     * @return String......The date
     */

    private String getPublicationDateOnServer() {
        String date = "";
        URL serverVersionFile;
        try {
            serverVersionFile = new URL("http://203.0.113.10/files/apd/lapd-helpdesk.ver");
            // Replaces the calling thread's StrictMode policy with one that permits everything, so
            // the network read below is not flagged on that thread. The new policy stays in place
            // after the method returns.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            BufferedReader dateReader = new BufferedReader(new InputStreamReader(serverVersionFile.openStream()));
            StringBuilder s = new StringBuilder();
            String input = null;
            // All lines are joined with no separator, so a two-line body of "a" and "b" becomes
            // "ab".
            while ((input = dateReader.readLine()) != null) {
                s.append(input);
            }
            dateReader.close();
            date = s.toString();
            eLog.writeLn("[HelpDeskData] pub date on server: " + date);
            if (date.length() > 19) {
                date = date.substring(0, 19);
                eLog.writeLn("[HelpDeskData] truncated pub date (server): " + date);
            }
        } catch (MalformedURLException e) {
            eLog.writeLn("[HelpDeskData] caught MalformedURLException: " + e.getLocalizedMessage());
        } catch (IOException e) {
            eLog.writeLn("[HelpDeskData] caught IOException: " + e.getLocalizedMessage());
        }
        // On any failure this is the empty string, which doCheckForUpdate treats as no update.
        return date;
    }


    /**
     * Compares the publication date of the local HelpDesk database with the one on the server.
     * @return true if the server has a newer database, otherwise false.
     */
    public boolean doCheckForUpdate() {
        boolean shouldUpdate = false;
        String date, dateOnServer;

        try {
            // Opening may install the database first, so the local date always comes from a real
            // file; if that fails, no update is reported.
            openDataBase();
        } catch (HelpDeskDataException e) {
            eLog.writeLn("[HelpDeskData] caught HelpDeskDataException: " + e.getLocalizedMessage());
            return shouldUpdate;
        }
        date = getPublicationDate();
        // The handle is closed before the network request so that it is not held during the server
        // call.
        closeDatabase();
        dateOnServer = getPublicationDateOnServer();
        // Both strings need more than nine characters. The failure values "none" (4 characters)
        // and "" (0 characters) both fail this check and leave the result false.
        if ( date != null && date.length() > 9 && dateOnServer != null && dateOnServer.length() > 9){
            eLog.writeLn("[HelpDeskData] comparing local pub date with server pub date");
            Time t1 = Utils.date2Time(date);
            Time t2 = Utils.date2Time(dateOnServer);
            // after means strictly later, so equal dates give false; a null from date2Time also
            // leaves the result false.
            if ( t1 != null && t2 != null && t2.after(t1)) {
                shouldUpdate = true;
                eLog.writeLn("[HelpDeskData] server pub date is after local pub date");
            } else {
                eLog.writeLn("[HelpDeskData] server pub date is NOT after local pub date");
            }
        }
        return shouldUpdate;
    }

    /**
     * downloads the latest HelpDesk database for the application
     */
    private boolean downloadLatestHelpDeskDB() {
        boolean ok = false;
        String url = "http://203.0.113.10/files/apd/lapd-helpdesk.db.gz";
        // The download is written to the path getSourceDb reads first, so it becomes the source
        // for every later copy.
        String path = DATABASE_PATH + SOURCE_NAME;

        eLog.writeLn("[HelpDeskData] downloading DB to local path: " + path);
        try {
            URL connectURL = new URL(url);
            OutputStream os = new FileOutputStream(path);
            HttpURLConnection conn = (HttpURLConnection) connectURL.openConnection();

            conn.setRequestMethod("GET");
            // Only the connect timeout is set, at 10,000 ms.
            conn.setConnectTimeout(10000);
            eLog.writeLn("[HelpDeskData] trying to connect to: " + url);
            conn.connect();
            int response = conn.getResponseCode();
            // Only HTTP 200 is accepted; any other code leaves ok false.
            if (response == HttpURLConnection.HTTP_OK) {
                eLog.writeLn("[HelpDeskData] successfully sent request to retrieve DB from server");
                // The body is gzip-compressed and is decompressed while streaming, so the file on
                // disk is the plain database.
                InputStream is = new GZIPInputStream(conn.getInputStream());
                int length = 0;
                byte[] buffer = new byte[1024];
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                eLog.writeLn("[HelpDeskData] done downloading DB from server");
                is.close();
                os.close();
                // ok becomes true only after the whole body has been written and both streams
                // closed.
                ok = true;
                conn.disconnect();
            } else {
                eLog.writeLn("[HelpDeskData] Error - received HTTP response code: " + response);
            }
        } catch (Exception e) {
            eLog.writeLn("[HelpDeskData] caught exception: " + e.getLocalizedMessage());
        }
        return ok;
    }

    /**
     * updates HelpDeskData from server
     */
    public boolean doUpdateHelpDeskData() {
        boolean ok = false;
        // doCopyDatabase then reads the file just downloaded, through getSourceDb, and overwrites
        // DATABASE_NAME. ok reflects only the download, since the copy reports failures by
        // logging.
        if (downloadLatestHelpDeskDB()) {
            eLog.writeLn("[HelpDeskData] copying downloaded DB file");
            doCopyDatabase();
            ok = true;
        }
        return ok;
    }


    /**
     * Lets other code locate the downloaded copy under getDatabasePath().
     */
    public static String getSourceName() {
        return SOURCE_NAME;
    }
}
