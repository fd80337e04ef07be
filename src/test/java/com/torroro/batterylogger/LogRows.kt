/*
 * Test helpers that sit between the tests and the database and system services. They write and
 * read log_table directly through LogDatabaseHelper, build ACTION_BATTERY_CHANGED intents with
 * realistic defaults, and make the shadow ActivityManager report MainService as running. Each
 * database helper opens and closes its own connection, so the calls need no set order.
 */
package com.torroro.batterylogger

import android.app.ActivityManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import app.battery.LogDatabaseHelper
import org.robolectric.Shadows.shadowOf

/** log_table rows as MainService writes them, and the battery broadcast that it reads, for the tests. */
const val DAY = 24 * 60 * 60 * 1000L

/**
 * The row is committed and the connection closed before returning, so an activity or service
 * launched afterwards reads it. The defaults 250 and 4000 are tenths of a degree and millivolts,
 * which the list shows as 25.0℃ and 4.000V.
 */
fun insertRow(context: Context, time: Long, mode: Int, screen: Int, status: Int, level: Int, temperature: Int = 250, voltage: Int = 4000) {
    val db = LogDatabaseHelper(context).writableDatabase
    val values = ContentValues()
    // The names must match the table's columns; SQLiteDatabase.insert logs a bad column and
    // returns -1 rather than throwing.
    listOf("mode" to mode, "screen" to screen, "status" to status, "level" to level, "temperature" to temperature, "voltage" to voltage)
        .forEach { (name, value) -> values.put(name, value) }
    values.put("timekey", time)
    db.insert("log_table", null, values)
    db.close()
}

/** Each row as (timekey, mode, screen, status, level, temperature, voltage), oldest first. */
fun readRows(context: Context): List<List<Long>> {
    val db = LogDatabaseHelper(context).readableDatabase
    val rows = ArrayList<List<Long>>()
    // Ordering by timekey puts the oldest row at index 0; SELECT * relies on the seven columns
    // coming back in the order the doc comment lists.
    db.rawQuery("SELECT * FROM log_table ORDER BY timekey", null).use { cursor ->
        while (cursor.moveToNext()) rows.add((0 until 7).map { cursor.getLong(it) })
    }
    db.close()
    return rows
}

/** The service writes on threads of its own: waits until the rows match, or gives the last ones read. */
fun awaitRows(context: Context, done: (List<List<Long>>) -> Boolean): List<List<Long>> {
    // A 5 second deadline: if the predicate never holds, the last rows read are returned and the
    // caller's assertion reports the mismatch instead of the wait hanging.
    val end = System.currentTimeMillis() + 5000
    var rows = readRows(context)
    while (!done(rows) && System.currentTimeMillis() < end) {
        // Polls every 20 ms, and each poll opens a fresh connection through readRows to pick up
        // rows the service's threads have committed.
        Thread.sleep(20)
        rows = readRows(context)
    }
    return rows
}

/**
 * The defaults describe a battery charging over USB, in good health, at 57 of 100, 4012 mV and 253
 * tenths of a degree; MainServiceTest expects these to read 25.3℃ 4.012Ｖ.
 */
fun batteryIntent(level: Int = 57, status: Int = BatteryManager.BATTERY_STATUS_CHARGING,
                  health: Int = BatteryManager.BATTERY_HEALTH_GOOD, voltage: Int = 4012, temperature: Int = 253,
                  scale: Int = 100, plugged: Int = BatteryManager.BATTERY_PLUGGED_USB, technology: String = "Li-ion"): Intent =
    Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
        .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_HEALTH, health)
        .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
        .putExtra(BatteryManager.EXTRA_VOLTAGE, voltage).putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
        .putExtra(BatteryManager.EXTRA_TECHNOLOGY, technology)

/** The host's part: ActivityManager lists MainService as running. */
fun reportServiceRunning(context: Context) {
    // Only the component is filled in; every other RunningServiceInfo field keeps its default.
    val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(context, MainService::class.java) }
    shadowOf(context.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
}
