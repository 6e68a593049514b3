package com.ixvirio.hotspot.bha;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

/**
 * @hide
 * @internal
 * The networks for which the user chose to remember a blackhole choice (Blackhole.ACTION_*),
 * keyed by hex SSID.
 */
public class BlackholeDB extends SQLiteOpenHelper
{
    private static final String TAG = BlackholeDB.class.getCanonicalName();
    private static final String TABLE = "blackhole";

    /* Operations of manipulateBlackholeDB */
    public static final int OP_STORE  = 2;
    public static final int OP_LOOKUP = 4;
    public static final int OP_CLEAR  = 6;

    public BlackholeDB(Context ctx)
    {
        super(ctx, "blackhole.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + TABLE + " (ssid TEXT PRIMARY KEY, selection INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * @param op OP_STORE saves value for ssid and returns 1 (0 on failure); OP_LOOKUP returns the
     *        stored value for ssid, 0 (ACTION_DISMISSED) when none; OP_CLEAR removes all entries
     *        (ssid may be null) and returns how many there were.
     */
    public synchronized int manipulateBlackholeDB(SSID ssid, int value, int op)
    {
        int result = 0;
        try
        {
            SQLiteDatabase db = getWritableDatabase();
            if (op == OP_STORE)
            {
                ContentValues cv = new ContentValues();
                cv.put("ssid", ssid.getHexSsid());
                cv.put("selection", value);
                result = db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE) == -1 ? 0 : 1;
            }
            else if (op == OP_LOOKUP)
            {
                Cursor c = db.query(TABLE, new String[] { "selection" }, "ssid = ?",
                        new String[] { ssid.getHexSsid() }, null, null, null);
                try
                {
                    if (c.moveToFirst())
                        result = c.getInt(0);
                }
                finally
                {
                    c.close();
                }
            }
            else if (op == OP_CLEAR)
            {
                result = db.delete(TABLE, "1", null);
            }
        }
        catch (SQLiteException e)
        {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        finally
        {
            close();
        }
        return result;
    }
}
