/*
 * Runs the real MainService under Robolectric and checks the rows it writes to log_table and the
 * foreground notification it keeps. start() posts a sticky battery broadcast before creating the
 * service, so the service reads a battery state as it starts; send() then delivers further
 * broadcasts one at a time. The service writes from its own threads, so every read goes through
 * awaitRows rather than happening straight after an event. The last two tests call BatteryStatus
 * and LogPeriodCalculator directly, without the service.
 */
package com.torroro.batterylogger

import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import androidx.preference.PreferenceManager
import app.battery.BatteryStatus
import app.battery.LogDatabaseHelper
import app.battery.LogPeriodCalculator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the current list rather than a snapshot taken at construction.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun createDatabase() {
        // As after the app's first run: the service's threads then find the table.
        LogDatabaseHelper(app).writableDatabase.close()
    }

    private fun start(): ServiceController<MainService> {
        app.sendStickyBroadcast(batteryIntent())
        // create followed by startCommand(0, 1) mirrors a first start; the idle runs whatever the
        // service posted to the main looper.
        val controller = Robolectric.buildService(MainService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    private fun send(intent: Intent) {
        Thread.sleep(3) // one row per millisecond: timekey is the primary key
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** (mode, screen, status, level, temperature, voltage) of each row once there are count of them. */
    private fun rows(count: Int) = awaitRows(app) { it.size >= count }.map { row -> row.drop(1).map { it.toInt() } }

    @Test
    fun startRecordsStickyStateAndStopRecordsAndRemovesNotification() {
        val controller = start()
        // The start row: mode 11 and screen 21, followed by status, level, temperature and voltage
        // taken straight from batteryIntent's defaults.
        assertEquals(listOf(listOf(11, 21, 2, 57, 253, 4012)), rows(1))
        val notification = shadowOf(controller.get()).lastForegroundNotification
        // "(USB)" comes from the default plugged value BATTERY_PLUGGED_USB.
        assertEquals("Charging (USB)", notification.extras.getString("android.title"))
        // 253 tenths of a degree and 4012 mV, with health GOOD.
        assertEquals("25.3℃ 4.012Ｖ Good", notification.extras.getString("android.text"))
        // The icon follows the level: 57 selects ic_level_057; later 58 selects ic_level_058, and
        // FULL status selects ic_level_full.
        assertEquals(R.mipmap.ic_level_057, notification.smallIcon.resId)
        assertEquals(1, notifications.size)

        // Keeps the stop row's timekey apart from the start row's.
        Thread.sleep(3)
        controller.destroy()
        // Destroying the service adds one row with mode 12 and removes the notification.
        assertEquals(listOf(11, 12), rows(2).map { it[0] })
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun batteryChangesLogStatusLevelHealthAndRoundedTemperatureOnly() {
        val service = start().get()
        val notification = { shadowOf(service).lastForegroundNotification }
        // A change of voltage alone writes no row; the expected rows show 4100 only alongside
        // later changes.
        send(batteryIntent(voltage = 4100))
        // 254 rounds to the same whole degree as 253, so no row is written, but the notification
        // already shows the new tenth.
        send(batteryIntent(voltage = 4100, temperature = 254))
        assertEquals("25.4℃ 4.100Ｖ Good", notification().extras.getString("android.text"))
        // 255 rounds up to the next whole degree, so this writes the second expected row; it
        // stores 255 unrounded, together with 4100 mV.
        send(batteryIntent(voltage = 4100, temperature = 255))
        send(batteryIntent(level = 58, voltage = 4100, temperature = 255))
        assertEquals(R.mipmap.ic_level_058, notification().smallIcon.resId)
        send(batteryIntent(level = 58, status = BatteryManager.BATTERY_STATUS_FULL, voltage = 4100, temperature = 255))
        assertEquals(R.mipmap.ic_level_full, notification().smallIcon.resId)
        assertEquals("Full (USB)", notification().extras.getString("android.title"))
        // A change of health alone still writes a row, so the fifth row repeats the fourth's six
        // logged columns.
        send(batteryIntent(level = 58, status = BatteryManager.BATTERY_STATUS_FULL, health = BatteryManager.BATTERY_HEALTH_OVERHEAT, voltage = 4100, temperature = 255))
        assertEquals(listOf(listOf(11, 21, 2, 57, 253, 4012), listOf(14, 21, 2, 57, 255, 4100), listOf(14, 21, 2, 58, 255, 4100),
            listOf(14, 21, 5, 58, 255, 4100), listOf(14, 21, 5, 58, 255, 4100)), rows(5))
        assertEquals("25.5℃ 4.100Ｖ Overheat", notification().extras.getString("android.text"))
    }

    @Test
    fun screenEventsAndShutdownLogTheScreenState() {
        start()
        send(Intent(Intent.ACTION_SCREEN_OFF))
        // With the keyguard locked, the next screen-on logs screen 22; the user-present event
        // afterwards logs 21.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        send(Intent(Intent.ACTION_SCREEN_ON))
        send(Intent(Intent.ACTION_USER_PRESENT))
        send(Intent(Intent.ACTION_SHUTDOWN))
        // Screen off gives (13, 23), screen on while locked (13, 22), user present (13, 21), and
        // shutdown (12, 21).
        assertEquals(listOf(11 to 21, 13 to 23, 13 to 22, 13 to 21, 12 to 21), rows(5).map { it[0] to it[1] })
    }

    @Test
    fun cleanupDropsRowsOlderThanThePeriodAtStartAndAfterADayChange() {
        val now = System.currentTimeMillis()
        // Four days is past the default three-day period; two days lies inside it.
        insertRow(app, now - 4 * DAY, 11, 21, 2, 50)
        insertRow(app, now - 2 * DAY, 11, 21, 2, 50)
        start()
        // Waits until two rows remain and the first is no longer the 4-day row: the 2-day row and
        // the start row.
        assertEquals(listOf(now - 2 * DAY), awaitRows(app) { it.size == 2 && it[0][0] != now - 4 * DAY }.map { it[0] }.take(1))

        // Inserted after the startup cleanup, and kept by the next one because the period becomes
        // 7 days first.
        insertRow(app, now - 5 * DAY, 11, 21, 2, 50)
        // apply() updates the in-memory preferences at once, so the service reads 7 days without
        // waiting for the disk write.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_log_period", app.getString(R.string.log_period_7_days)).apply()
        insertRow(app, now - 8 * DAY, 11, 21, 2, 50)
        send(Intent(Intent.ACTION_SCREEN_OFF)) // the event after the day's first one starts the cleanup
        val rows = awaitRows(app) { rows -> rows.none { it[0] == now - 8 * DAY } }
        // Under the 7-day period the 5-day row stays and the 8-day row goes.
        assertEquals(listOf(now - 5 * DAY, now - 2 * DAY), rows.map { it[0] }.take(2))
    }

    @Test
    fun summariesNameEachStatusPlugAndHealth() {
        val state = BatteryStatus()
        state.detail = "Li-ion"
        // 9 is outside the known statuses and gives an empty summary; Discharging and Not charging
        // append the detail in parentheses.
        val statuses = listOf(1 to "Unknown", 2 to "Charging", 3 to "Discharging(Li-ion)", 4 to "Not charging(Li-ion)", 5 to "Full", 9 to "")
        assertEquals(statuses.map { it.second }, statuses.map { state.status = it.first; state.getStatusSummary(app) })
        state.status = 2
        // plugType 0 adds no plug suffix.
        val plugs = listOf(1 to "Charging (AC)", 2 to "Charging (USB)", 4 to "Charging (wireless)", 0 to "Charging")
        assertEquals(plugs.map { it.second }, plugs.map { state.plugType = it.first; state.getStatusSummary(app) })
        // -52 tenths of a degree reads -5.2℃, and 3700 mV reads 3.700Ｖ.
        state.temperature = -52
        state.voltage = 3700
        // Indexed by health value: 0 gives an empty name, and 1 to 7 follow BatteryManager's
        // BATTERY_HEALTH constants.
        val health = listOf("", "Health unknown", "Good", "Overheat", "Dead", "Over voltage", "Failure", "Cold")
        assertEquals(health.map { "-5.2℃ 3.700Ｖ $it" }, health.indices.map { state.health = it; state.getHealthSummary(app) })
    }

    @Test
    fun periodLabelsChooseTheDaysAndOthersFallBackToThree() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // "1 week" matches no label and falls back to 3 days.
        val labels = listOf(R.string.log_period_3_days to 3, R.string.log_period_7_days to 7, R.string.log_period_15_days to 15,
            R.string.log_period_30_days to 30).map { app.getString(it.first) to it.second } + ("1 week" to 3)
        for ((label, days) in labels) {
            prefs.edit().putString("pref_key_log_period", label).commit()
            // The expected cutoff is now minus that many calendar days; the 1000 ms tolerance
            // absorbs the time between here and the call.
            val expected = Calendar.getInstance().apply { add(Calendar.DATE, -days) }.timeInMillis
            assertEquals(label, expected.toDouble(), LogPeriodCalculator().getLogCutoffMillis(app).toDouble(), 1000.0)
        }
    }
}
