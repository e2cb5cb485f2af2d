package com.att.agnclient.databases;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.att.agnclient.logging.EventLog;
import com.att.agnclient.preferences.AppSettings;
import com.att.wificlient.AGNCApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CancellationException;
import java.util.zip.GZIPInputStream;

/**
 * Fetches hotspot directory databases from the publication server. For every {@link DBManager.DBLabel}
 * the server holds &lt;BASE_URL&gt;&lt;db_version&gt; (text, publication date "yyyy-MM-dd HH:mm:ss") and
 * &lt;BASE_URL&gt;&lt;db_name&gt;.gz (the gzipped SQLite file).
 * <p>
 * All methods block and are meant for worker threads. Progress goes to the caller's Handler:
 * obj = Object[]{DBLabel, Exception or null}, for progress arg1 = bytes done and arg2 = total bytes;
 * 201 download progress, 202 downloaded, 203 download failed, 204 delete started, 205 deleted,
 * 206 delete failed, 207 cancelled (no obj), 208 update progress, 209 updated, 210 update failed.
 * Interrupting the worker thread cancels a download.
 */
public class DBDownloadManager {

    private static final String TAG = "DBDownloadManager";

    /**
     * Publication directory, with a trailing "/"; a test points it at its own server.
     */
    public static String BASE_URL = "http://cdn.example/files/apd/";

    private static final String GZ = ".gz";
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private static final int DOWNLOAD_PROGRESS = 201;
    private static final int DOWNLOADED = 202;
    private static final int DOWNLOAD_FAILED = 203;
    private static final int DELETE_STARTED = 204;
    private static final int DELETED = 205;
    private static final int DELETE_FAILED = 206;
    private static final int CANCELLED = 207;
    private static final int UPDATE_PROGRESS = 208;
    private static final int UPDATED = 209;
    private static final int UPDATE_FAILED = 210;

    private static EventLog eLog = EventLog.getInstance();

    private final DBManager mDBManager;

    /**
     * @param context the caller's context; the databases handled are those of the application's
     *                DBManager
     */
    public DBDownloadManager(Context context) {
        mDBManager = AGNCApp.getInstance().getDBManager();
    }

    private HttpURLConnection open(String file, String method) throws IOException {
        // The override wins whenever it is non-empty. The file name is appended to it as is, so it
        // needs the same trailing "/" as BASE_URL.
        String base = AppSettings.getHotspotDirUrlOverride().isEmpty() ? BASE_URL : AppSettings.getHotspotDirUrlOverride();
        HttpURLConnection conn = (HttpURLConnection) new URL(base + file).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        // getResponseCode sends the request. Any status other than 200 becomes an IOException, so
        // callers only ever receive a connection with a 200 body.
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("Server answered " + code + " for " + file);
        }
        return conn;
    }

    /**
     * Publication date of the database on the server (at most 19 characters), null on any failure.
     */
    public String getVersionFromServer(DBManager.DBLabel label) {
        HttpURLConnection conn = null;
        try {
            conn = open(label.db_version, "GET");
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            // Lines are joined without separators. The 19-character cap is the length of
            // "yyyy-MM-dd HH:mm:ss", so anything after the seconds is dropped.
            String version = sb.toString().trim();
            if (version.length() > 19) {
                version = version.substring(0, 19);
            }
            // An empty version file counts as a failure, just like an unreachable server.
            return version.isEmpty() ? null : version;
        } catch (IOException e) {
            eLog.writeLn(TAG, "getVersionFromServer " + label.db_version + ": " + e.getLocalizedMessage(), false);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Size in bytes of the gzipped database on the server, -1 when unknown.
     */
    public int getContentLength(DBManager.DBLabel label) {
        HttpURLConnection conn = null;
        try {
            conn = open(label.db_name + GZ, "HEAD");
            // HttpURLConnection gives -1 when the server sends no usable Content-Length.
            return conn.getContentLength();
        } catch (IOException e) {
            eLog.writeLn(TAG, "getContentLength " + label.db_name + ": " + e.getLocalizedMessage(), false);
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Replaces every installed database for which the server has a newer publication date.
     *
     * @return true when none failed, including when nothing needed updating
     */
    public boolean updateDB(Handler handler) {
        boolean ok = true;
        for (DBManager.DBLabel label : mDBManager.getInstalledDBs()) {
            String serverDate = getVersionFromServer(label);
            if (serverDate == null) {
                send(handler, UPDATE_FAILED, label, new IOException("Cannot read the publication date of " + label.db_name), 0, 0);
                ok = false;
                continue;
            }
            String localDate = mDBManager.getVersionFromLocal(label);
            // Every field of this format is zero-padded from year to second, so string order is
            // time order. A null local date, meaning an unreadable database, always leads to a
            // reinstall.
            if (localDate != null && serverDate.compareToIgnoreCase(localDate) <= 0) {
                continue;
            }
            try {
                install(label, handler, UPDATE_PROGRESS);
                send(handler, UPDATED, label, null, 0, 0);
            } catch (CancellationException e) {
                send(handler, CANCELLED, null, null, 0, 0);
                return false;
            } catch (Exception e) {
                send(handler, UPDATE_FAILED, label, e, 0, 0);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Downloads and installs the given databases.
     *
     * @return true when all were installed
     */
    public boolean download(DBManager.DBLabel[] labels, Handler handler) {
        boolean ok = true;
        for (DBManager.DBLabel label : labels) {
            try {
                install(label, handler, DOWNLOAD_PROGRESS);
                send(handler, DOWNLOADED, label, null, 0, 0);
            } catch (CancellationException e) {
                send(handler, CANCELLED, null, null, 0, 0);
                return false;
            } catch (Exception e) {
                send(handler, DOWNLOAD_FAILED, label, e, 0, 0);
                ok = false;
            }
        }
        return ok;
    }

    public void delete(DBManager.DBLabel label, Handler handler) {
        send(handler, DELETE_STARTED, label, null, 0, 0);
        File file = DBManager.getDBFile(label);
        // A file that is already gone counts as deleted.
        if (!file.exists() || file.delete()) {
            eLog.writeLn(TAG, "deleted " + label.db_name, false);
            send(handler, DELETED, label, null, 0, 0);
        } else {
            send(handler, DELETE_FAILED, label, new IOException("Cannot delete " + label.db_name), 0, 0);
        }
    }

    /**
     * Downloads the gzipped database, unpacks it, checks that it is a hotspot database and only
     * then puts it in place of the installed one.
     */
    private void install(DBManager.DBLabel label, Handler handler, int progressCode) throws IOException {
        File target = DBManager.getDBFile(label);
        // Both temporary names end in TMP_SUFFIX, so DBManager.cleanUpOldDB removes them if the
        // process dies mid-install.
        File gz = new File(target.getPath() + GZ + DBManager.TMP_SUFFIX);
        File db = new File(target.getPath() + DBManager.TMP_SUFFIX);
        HttpURLConnection conn = open(label.db_name + GZ, "GET");
        try {
            copy(conn.getInputStream(), gz, handler, label, progressCode, conn.getContentLength());
            // Releases the network before the unpacking. The finally disconnects again, which
            // covers the failure paths.
            conn.disconnect();
            // Unpacking passes a null handler, so progress messages cover only the download.
            copy(new GZIPInputStream(new FileInputStream(gz)), db, null, label, progressCode, -1);

            // Querying both tables makes a truncated or foreign file fail here, before it can
            // replace the installed database. COUNT throws if Hotspot is missing, and MAX is null
            // when Version is empty.
            SQLiteDatabase check = SQLiteDatabase.openDatabase(db.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            try {
                DatabaseUtils.longForQuery(check, "SELECT COUNT(*) FROM Hotspot", null);
                if (DatabaseUtils.stringForQuery(check, "SELECT MAX(publicationDate) FROM Version", null) == null) {
                    throw new IOException(label.db_name + " has no publication date");
                }
            } finally {
                check.close();
            }
            // Only a file that passed the check ever reaches the target name. If the rename fails,
            // the installed database is left as it was.
            if (!db.renameTo(target)) {
                throw new IOException("Cannot install " + label.db_name);
            }
            eLog.writeLn(TAG, "installed " + label.db_name + " " + mDBManager.getVersionFromLocal(label), false);
        } finally {
            // Runs on every outcome. After a successful rename, deleting db finds nothing.
            conn.disconnect();
            gz.delete();
            db.delete();
        }
    }

    /**
     * Copies a stream into a file, reporting progress when a handler is given.
     *
     * @throws CancellationException when the thread is interrupted
     */
    private void copy(InputStream in, File out, Handler handler, DBManager.DBLabel label, int progressCode, int total)
            throws IOException {
        OutputStream os = new FileOutputStream(out);
        try {
            byte[] buffer = new byte[16384];
            int done = 0;
            int n;
            // read returns -1 at the end of the stream. The interrupt flag is tested once per 16
            // KB block and is not cleared.
            while ((n = in.read(buffer)) > 0) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new CancellationException(label.db_name);
                }
                os.write(buffer, 0, n);
                done += n;
                if (handler != null) {
                    // One message per block, with arg1 rising towards arg2. arg2 is -1 when the
                    // size is unknown.
                    send(handler, progressCode, label, null, done, total);
                }
            }
        } finally {
            os.close();
            in.close();
        }
    }

    private void send(Handler handler, int what, DBManager.DBLabel label, Exception error, int arg1, int arg2) {
        // A null label gives a null obj, which is what CANCELLED sends.
        Object obj = (label == null) ? null : new Object[]{label, error};
        handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
    }
}
