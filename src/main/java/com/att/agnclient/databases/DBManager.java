package com.att.agnclient.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.att.agnclient.hotspot.Hotspot;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.mdm.MDMListEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns the hotspot directory databases and the app's own table of MDM servers.
 * <p>
 * Every hotspot directory database is an SQLite file named {@link DBLabel#db_name} in
 * {@link #db_path} with the tables
 * <ul>
 * <li>Version (version TEXT PRIMARY KEY, publicationDate TEXT "yyyy-MM-dd HH:mm:ss")</li>
 * <li>Hotspot (_id, ssid, venueName, venueDescription, venueAddress, cityName, regionCode,
 * postalCode, countryCode, latitude REAL, longitude REAL)</li>
 * </ul>
 * and the ACCESS database, shipped as an asset, also has LoginTemplate (ssid PRIMARY KEY, template).
 * The directory files are replaced on update, so they are only read here, while the MDM servers
 * live in the app-owned database of this helper.
 */
public class DBManager extends SQLiteOpenHelper {

    private static final String TAG = "DBManager";
    private static final String APP_DATABASE_NAME = "agnclient.db";
    private static final int APP_SCHEMA_VERSION = 1;
    private static final String MDM_TABLE = "MDMServer";
    // the single database file of the earliest releases, replaced by the DBLabel files
    private static final String OLD_DATABASE_NAME = "Hotspot.db";
    static final String TMP_SUFFIX = ".tmp";

    /**
     * Directory of the databases, with a trailing "/"; set by the constructor.
     */
    public static String db_path = "";

    private static EventLog eLog = EventLog.getInstance();

    private final Context mContext;

    /**
     * The hotspot directory databases: ACCESS is the main one, copied from the assets on first
     * start; the others are regional directories the user downloads on demand.
     */
    public enum DBLabel {
        ACCESS("lapd-access.db", "Wi-Fi Access Points", "lapd-access.ver"),
        NORTH_AMERICA("lapd-na.db", "North America", "lapd-na.ver"),
        LATIN_AMERICA("lapd-la.db", "Latin America and Caribbean", "lapd-la.ver"),
        EUROPE_MIDDLE_EAST_AFRICA("lapd-emea.db", "Europe, Middle East and Africa", "lapd-emea.ver"),
        ASIA_PACIFIC("lapd-ap.db", "Asia Pacific", "lapd-ap.ver");

        /** File name of the database, locally and (gzipped, with ".gz" added) on the server. */
        public final String db_name;
        /** Name shown to the user. */
        public final String db_UI_name;
        /** File name of the server's version file, holding the publication date. */
        public final String db_version;

        DBLabel(String db_name, String db_UI_name, String db_version) {
            this.db_name = db_name;
            this.db_UI_name = db_UI_name;
            this.db_version = db_version;
        }

        public static DBLabel[] getRegionalDBLabels() {
            DBLabel[] all = values();
            // One slot shorter than values() because only ACCESS is left out. The order follows
            // the enum.
            DBLabel[] regions = new DBLabel[all.length - 1];
            int i = 0;
            for (DBLabel label : all) {
                if (label != ACCESS) {
                    regions[i++] = label;
                }
            }
            return regions;
        }
    }

    public DBManager(Context context) {
        super(context, APP_DATABASE_NAME, null, APP_SCHEMA_VERSION);
        mContext = context;
        // The hotspot files sit beside agnclient.db. mkdirs is needed because the directory may
        // not exist before the helper first opens its database.
        File dir = mContext.getDatabasePath(APP_DATABASE_NAME).getParentFile();
        dir.mkdirs();
        // db_path is static and stays "" until a DBManager is built, so getDBFile gives relative
        // paths before then.
        db_path = dir.getAbsolutePath() + "/";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no key or constraint, so duplicate rows are kept.
        db.execSQL("CREATE TABLE " + MDM_TABLE + " (ipAddr TEXT, mdmOrder TEXT, networkInd TEXT, typeInd TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising APP_SCHEMA_VERSION only logs here; no table is changed.
        eLog.writeLn(TAG, "onUpgrade " + oldVersion + " -> " + newVersion, false);
    }

    static File getDBFile(DBLabel label) {
        return new File(db_path + label.db_name);
    }

    private static SQLiteDatabase openReadOnly(DBLabel label) {
        return SQLiteDatabase.openDatabase(getDBFile(label).getPath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    /**
     * Removes what earlier releases or interrupted downloads left in the database directory.
     */
    public void cleanUpOldDB() {
        // Returns false when no such database existed.
        if (mContext.deleteDatabase(OLD_DATABASE_NAME)) {
            eLog.writeLn(TAG, "cleanUpOldDB: deleted " + OLD_DATABASE_NAME, false);
        }
        File[] files = new File(db_path).listFiles();
        if (files != null) {
            for (File f : files) {
                // Only names ending in TMP_SUFFIX are removed, which are the leftovers of install
                // and initDBFromAssets. This must not run while one of those is in progress.
                if (f.getName().endsWith(TMP_SUFFIX) && f.delete()) {
                    eLog.writeLn(TAG, "cleanUpOldDB: deleted " + f.getName(), false);
                }
            }
        }
    }

    /**
     * The main (ACCESS) database has been copied from the assets.
     */
    public boolean isDBinitailized() {
        // Checks existence only. The file gets its name only through the final rename.
        return getDBFile(DBLabel.ACCESS).exists();
    }

    /**
     * Copies the ACCESS database from the assets; a temporary file is renamed at the end, so a
     * broken copy never counts as initialized.
     */
    public boolean initDBFromAssets() {
        File target = getDBFile(DBLabel.ACCESS);
        File tmp = new File(target.getPath() + TMP_SUFFIX);
        try (InputStream in = mContext.getAssets().open(DBLabel.ACCESS.db_name)) {
            // REPLACE_EXISTING overwrites a temporary file left by an earlier attempt.
            Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (!tmp.renameTo(target)) {
                throw new IOException("cannot rename " + tmp.getName());
            }
            eLog.writeLn(TAG, "initDBFromAssets: copied " + DBLabel.ACCESS.db_name, false);
            return true;
        } catch (IOException e) {
            eLog.writeLn(TAG, "initDBFromAssets failed: " + e.getLocalizedMessage(), false);
            tmp.delete();
            return false;
        }
    }

    /**
     * Reads the newest row of the Version table of an installed database.
     *
     * @param pubDate true for its publication date ("yyyy-MM-dd HH:mm:ss"), false for its version
     * @return null if the database is not installed or cannot be read
     */
    public String getVersion(DBLabel label, boolean pubDate) {
        if (!getDBFile(label).exists()) {
            return null;
        }
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = openReadOnly(label);
            // An empty Version table gives no row, and so null.
            c = db.rawQuery("SELECT version, publicationDate FROM Version WHERE version = (SELECT MAX(version) FROM Version)", null);
            if (c.moveToFirst()) {
                return c.getString(pubDate ? 1 : 0);
            }
        } catch (Exception e) {
            eLog.writeLn(TAG, "getVersion " + label.db_name + ": " + e.getLocalizedMessage(), false);
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
        return null;
    }

    /**
     * Publication date of the installed database, null when it is not installed.
     */
    public String getVersionFromLocal(DBLabel label) {
        return getVersion(label, true);
    }

    public boolean isDBInstalled(String dbName) {
        return new File(db_path + dbName).exists();
    }

    public boolean isRegionDBInstalled() {
        for (DBLabel label : DBLabel.getRegionalDBLabels()) {
            if (isDBInstalled(label.db_name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The installed databases, ACCESS first.
     */
    public List<DBLabel> getInstalledDBs() {
        List<DBLabel> labels = new ArrayList<>();
        // Enum order puts ACCESS first.
        for (DBLabel label : DBLabel.values()) {
            if (isDBInstalled(label.db_name)) {
                labels.add(label);
            }
        }
        return labels;
    }

    /**
     * Login template of a published SSID, "" when the SSID has none.
     *
     * @throws android.database.SQLException when the ACCESS database cannot be read
     */
    public String getLoginTemplate(String ssid) {
        // Opened outside the try: if ACCESS cannot be opened, the exception leaves nothing to
        // close.
        SQLiteDatabase db = openReadOnly(DBLabel.ACCESS);
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT template FROM LoginTemplate WHERE ssid = ?", new String[]{ssid});
            // One row is enough because ssid is the primary key.
            return c.moveToFirst() ? c.getString(0) : "";
        } finally {
            if (c != null) c.close();
            db.close();
        }
    }

    /**
     * Hotspots of every installed database inside the given rectangle (degrees).
     *
     * @throws android.database.SQLException when an installed database cannot be read
     */
    public ArrayList<Hotspot> getHotspots(double south, double west, double north, double east) {
        ArrayList<Hotspot> hotspots = new ArrayList<>();
        // The argument order matches the placeholders: latitude bounds first, then longitude.
        // BETWEEN is inclusive and needs south <= north and west <= east. The text arguments are
        // compared as numbers because the columns are REAL.
        String[] args = new String[]{Double.toString(south), Double.toString(north),
                Double.toString(west), Double.toString(east)};
        for (DBLabel label : getInstalledDBs()) {
            // A database that cannot be opened aborts the whole query, and the hotspots already
            // collected are discarded.
            SQLiteDatabase db = openReadOnly(label);
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT ssid, venueName, venueDescription, venueAddress, cityName, regionCode, postalCode, countryCode, latitude, longitude"
                        + " FROM Hotspot WHERE latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ?", args);
                while (c.moveToNext()) {
                    hotspots.add(new Hotspot(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                            c.getString(4), c.getString(5), c.getString(6), c.getString(7),
                            c.getDouble(8), c.getDouble(9)));
                }
            } finally {
                if (c != null) c.close();
                db.close();
            }
        }
        return hotspots;
    }

    /**
     * Empties the MDM server table before a new list is stored.
     */
    public void renewMDMTable() {
        // Removes every row; callers then add the new list with putMDMEntry.
        getWritableDatabase().delete(MDM_TABLE, null, null);
    }

    public void putMDMEntry(MDMListEntry entry) {
        ContentValues values = new ContentValues();
        values.put("ipAddr", entry.getIPAddr());
        values.put("mdmOrder", entry.getOrder());
        values.put("networkInd", entry.getNetworkInd());
        values.put("typeInd", entry.getType());
        getWritableDatabase().insert(MDM_TABLE, null, values);
    }

    public ArrayList<MDMListEntry> getMDMEntries() {
        ArrayList<MDMListEntry> entries = new ArrayList<>();
        // There is no ORDER BY, and mdmOrder is not used for sorting here.
        Cursor c = getReadableDatabase().query(MDM_TABLE,
                new String[]{"ipAddr", "mdmOrder", "networkInd", "typeInd"}, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                MDMListEntry entry = new MDMListEntry();
                entry.setIPAddr(c.getString(0));
                entry.setOrder(c.getString(1));
                entry.setNetworkInd(c.getString(2));
                entry.setType(c.getString(3));
                entries.add(entry);
            }
        } finally {
            c.close();
        }
        return entries;
    }
}
