package com.ixvirio.hotspot.service;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.os.Environment;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The managed-network (profile) database. Profiles are read from the external database, one
 * downloaded for the account into the app's external files, while the app uses one; otherwise
 * from the internal database in the app's databases.
 */
public class HotspotDB {
	private static final String TAG = "HotspotDB";

	static final String DATABASE_NAME = "hotspot.db";
	static final String EXTERNAL_DATABASE_NAME = "profiles.db";
	private static final String BACKUP_SUFFIX = ".bak";
	private static final String USING_EXTERNAL = "profile-db-external";

	static final String PROFILE_TABLE = "profile";

	// ssid and alias are hex SSIDs. A row with an alias stands for the network the alias names.
	static final String CREATE_PROFILE_TABLE = "CREATE TABLE IF NOT EXISTS " + PROFILE_TABLE + " ("
			+ "ssid VARCHAR(64) PRIMARY KEY, " + "psk TEXT, " + "wepkey TEXT, "
			+ "cpid INTEGER NOT NULL DEFAULT 0, " + "alias VARCHAR(64));";

	private static final String[] COLUMNS = { "ssid", "psk", "wepkey", "cpid" };

	private static final AtomicBoolean sDownloading = new AtomicBoolean(false);

	private final Context mContext;
	private boolean mConfirmedDamaged;
	private SQLiteDatabase mDB = null;
	private boolean mExternal = false;
	private boolean mOpened = false;
	private boolean mInitialDbCorrupt = false;
	private int mErrors = 0;

	public HotspotDB(Context context) {
		this(context, false);
	}

	/**
	 * @param confirmedDamaged the internal database is known to be damaged; the first open
	 *            replaces it with an empty one
	 */
	public HotspotDB(Context context, boolean confirmedDamaged) {
		mContext = context;
		mConfirmedDamaged = confirmedDamaged;
	}

	private static File externalFile(Context context) {
		File dir = context.getExternalFilesDir(null);
		return (dir == null) ? null : new File(dir, EXTERNAL_DATABASE_NAME);
	}

	private static File backupFile(File external) {
		return new File(external.getPath() + BACKUP_SUFFIX);
	}

	private static void setUsingExternal(Context context, boolean external) {
		context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit()
				.putBoolean(USING_EXTERNAL, external).apply();
	}

	/**
	 * Opens the database read-only.
	 */
	public boolean dbOpen() {
		return dbOpen(SQLiteDatabase.OPEN_READONLY);
	}

	/**
	 * @param flags SQLiteDatabase open flags; OPEN_READWRITE (0) also creates the internal
	 *            database when it is missing
	 * @return true when the database is open
	 */
	public synchronized boolean dbOpen(int flags) {
		dbClose();
		mExternal = usingExternal() && isExternalDbAvailable(mContext);
		File f = mExternal ? externalFile(mContext) : mContext.getDatabasePath(DATABASE_NAME);
		boolean writable = (flags & SQLiteDatabase.OPEN_READONLY) == 0;
		try {
			if (!mExternal && mConfirmedDamaged) {
				hotspotLog(TAG, Log.WARN, "replacing the damaged profile database");
				SQLiteDatabase.deleteDatabase(f);
				mConfirmedDamaged = false;
			}
			if (!mExternal && writable) {
				f.getParentFile().mkdirs();
				flags |= SQLiteDatabase.CREATE_IF_NECESSARY;
			}
			mDB = SQLiteDatabase.openDatabase(f.getPath(), null, flags);
			if (writable) {
				mDB.execSQL(CREATE_PROFILE_TABLE);
			}
		} catch (Exception e) {
			hotspotLog(TAG, Log.WARN, "cannot open " + f + ": " + e);
			if (!mOpened && e instanceof SQLiteDatabaseCorruptException) {
				mInitialDbCorrupt = true;
			}
			dbClose();
		}
		mOpened = true;
		return mDB != null;
	}

	public synchronized void dbClose() {
		if (mDB != null) {
			try {
				mDB.close();
			} catch (Exception e) {
				hotspotLog(TAG, "Exception in dbClose: " + e);
			}
			mDB = null;
		}
	}

	/**
	 * @return the profile of ssid (its hex compared without case), or null. With followAliases, a row that is an alias yields the
	 *         profile of the network it names, under ssid.
	 */
	public synchronized HotspotProfile getProfile(SSID ssid, boolean followAliases) {
		String hex = ssid.getHexSsid();
		HotspotProfile prof = query(hex);
		if (prof != null && followAliases) {
			try {
				String alias = DatabaseUtils.stringForQuery(mDB,
						"SELECT alias FROM " + PROFILE_TABLE + " WHERE ssid = ? COLLATE NOCASE", new String[] { hex });
				HotspotProfile target = (alias == null) ? null : query(alias);
				if (target != null) {
					target.ssid = hex;
					prof = target;
				}
			} catch (Exception e) {
				mErrors++;
				hotspotLog(TAG, Log.ERROR, "alias query error " + mErrors + ": " + e);
			}
		}
		return prof;
	}

	private HotspotProfile query(String hexSsid) {
		ArrayList<HotspotProfile> list = select("ssid = ? COLLATE NOCASE", hexSsid);
		return list.isEmpty() ? null : list.get(0);
	}

	public synchronized ArrayList<HotspotProfile> getProfilesForCpid(int cpid) {
		return select("cpid = ?", String.valueOf(cpid));
	}

	private ArrayList<HotspotProfile> select(String where, String arg) {
		ArrayList<HotspotProfile> ret = new ArrayList<HotspotProfile>();
		if (mDB == null) {
			return ret;
		}
		try (Cursor cur = mDB.query(PROFILE_TABLE, COLUMNS, where, new String[] { arg }, null, null, null)) {
			while (cur.moveToNext()) {
				HotspotProfile prof = new HotspotProfile();
				prof.ssid = cur.getString(0);
				prof.psk = cur.getString(1);
				prof.wepkey = cur.getString(2);
				prof.cpid = cur.getInt(3);
				ret.add(prof);
			}
		} catch (Exception e) {
			mErrors++;
			hotspotLog(TAG, Log.ERROR, "query error " + mErrors + ": " + e);
		}
		return ret;
	}

	/**
	 * Deletes the profiles of cpid, only that of ssid when ssid is given.
	 *
	 * @return the number of profiles deleted
	 */
	public synchronized int deleteProfile(SSID ssid, int cpid) {
		if (mDB == null) {
			return 0;
		}
		try {
			if (ssid == null) {
				return mDB.delete(PROFILE_TABLE, "cpid = ?", new String[] { String.valueOf(cpid) });
			}
			return mDB.delete(PROFILE_TABLE, "cpid = ? AND ssid = ? COLLATE NOCASE",
					new String[] { String.valueOf(cpid), ssid.getHexSsid() });
		} catch (Exception e) {
			mErrors++;
			hotspotLog(TAG, Log.ERROR, "delete error " + mErrors + ": " + e);
			return 0;
		}
	}

	/**
	 * @return true while the app is set up to use an external database, whether or not its file
	 *         is still there
	 */
	public boolean usingExternal() {
		return mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE)
				.getBoolean(USING_EXTERNAL, false);
	}

	/**
	 * @return true when the first open of this object found the database corrupt
	 */
	public boolean initialDbCorrupt() {
		return mInitialDbCorrupt;
	}

	public synchronized void clearErrors() {
		mErrors = 0;
	}

	/**
	 * @return true when external storage is mounted with at least bytes free for the database
	 */
	public static boolean isSpaceAvailable(Context context, int bytes) {
		File dir = context.getExternalFilesDir(null);
		return dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& dir.getUsableSpace() >= bytes;
	}

	/**
	 * @return true when the internal database exists
	 */
	public static boolean databaseFileExists(Context context) {
		return context.getDatabasePath(DATABASE_NAME).exists();
	}

	/**
	 * Creates the internal database, with its schema, when it is missing, also while the external
	 * one is in use.
	 */
	public static boolean setupDatabase(Context context) {
		File f = context.getDatabasePath(DATABASE_NAME);
		f.getParentFile().mkdirs();
		try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null)) {
			db.execSQL(CREATE_PROFILE_TABLE);
			return true;
		} catch (Exception e) {
			hotspotLog(TAG, Log.WARN, "cannot set up " + f + ": " + e);
			return false;
		}
	}

	/**
	 * Brings the internal database up to the current schema.
	 */
	public static void handleInternalDbUpdate(Context context) {
		setupDatabase(context);
	}

	public static boolean isExternalDbAvailable(Context context) {
		File f = externalFile(context);
		return f != null && f.isFile() && f.canRead();
	}

	public static boolean isDownloadingProfileDB() {
		return sDownloading.get();
	}

	/**
	 * Puts the backup of the external database back in its place.
	 *
	 * @return false when there is no backup
	 */
	public static boolean restoreBackup(Context context) {
		File f = externalFile(context);
		if (f == null || !backupFile(f).isFile()) {
			return false;
		}
		f.delete();
		if (!backupFile(f).renameTo(f)) {
			return false;
		}
		setUsingExternal(context, true);
		return true;
	}

	public static void deleteExternalDb(Context context) {
		deleteExternalDb(context, false);
	}

	/**
	 * Stops using the external database and deletes it, and its backup too when withBackup.
	 */
	public static void deleteExternalDb(Context context, boolean withBackup) {
		setUsingExternal(context, false);
		File f = externalFile(context);
		if (f != null) {
			f.delete();
			if (withBackup) {
				backupFile(f).delete();
			}
		}
	}

	/**
	 * Downloads the account's external database from the policy's "profile-db-url" when the app
	 * has none. The download replaces the database only if it holds a profile table; a database
	 * it replaces becomes the backup.
	 */
	public static void handleExternalDbSetup(Hotspot hotspot, Context context) {
		File target = externalFile(context);
		if (target == null || isExternalDbAvailable(context) || !sDownloading.compareAndSet(false, true)) {
			return;
		}
		File part = new File(target.getPath() + ".part");
		try {
			String url = new HotspotPolicy(context).getValueString("profile-db-url");
			if (url == null || url.isEmpty()) {
				return;
			}
			hotspotLog(TAG, "downloading the profile database from " + url);
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
			} finally {
				c.disconnect();
			}
			SQLiteDatabase db = SQLiteDatabase.openDatabase(part.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			try {
				db.query(PROFILE_TABLE, COLUMNS, null, null, null, null, null, "1").close();
			} finally {
				db.close();
			}
			if (target.exists()) {
				target.renameTo(backupFile(target));
			}
			if (part.renameTo(target)) {
				setUsingExternal(context, true);
			}
		} catch (Exception e) {
			hotspotLog(TAG, Log.WARN, "profile database download failed: " + e);
		} finally {
			part.delete();
			sDownloading.set(false);
		}
	}
}
