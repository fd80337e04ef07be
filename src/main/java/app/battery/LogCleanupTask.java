/*
 * Deletes every log_table row whose timekey is earlier than the cutoff that LogPeriodCalculator
 * returns, and opens and closes its own database connection on each run.
 */
package app.battery;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class LogCleanupTask implements Runnable {
    public final Context appContext;

    @Override
    public final void run() {
        long cutoff = new LogPeriodCalculator().getLogCutoffMillis(appContext);
        SQLiteDatabase writableDatabase = new LogDatabaseHelper(appContext).getWritableDatabase();
        // timekey is compared in epoch milliseconds, the unit the cutoff uses.
        writableDatabase.delete("log_table", "timekey < " + cutoff, null);
        writableDatabase.close();
    }


    public LogCleanupTask(Context context) {
        this.appContext = context;
    }

}
