/*
 * Opens the SQLite file that holds the battery log and creates its single table on first use.
 * timekey is the INTEGER PRIMARY KEY, so each timestamp holds at most one row.
 */
package app.battery;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.NullCheckKt;

public final class LogDatabaseHelper extends SQLiteOpenHelper {

    public LogDatabaseHelper(Context context) {
        super(context, "log_sqlite", null, 1);
        if (context == null) {
            NullCheckKt.checkParameterNotNull("context");
            throw null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (db != null) {
            db.execSQL("CREATE TABLE log_table ( timekey INTEGER PRIMARY KEY, mode INTEGER, screen INTEGER, status INTEGER, level INTEGER, temperature INTEGER, voltage INTEGER);");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db != null) {
            // Any version change drops the table and recreates it empty, which discards every
            // logged row.
            db.execSQL("DROP TABLE IF EXISTS log_table;");
        }
        onCreate(db);
    }

}
