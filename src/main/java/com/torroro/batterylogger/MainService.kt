/*
 * Runs as a foreground service that logs battery and screen events into log_table and keeps one
 * notification whose icon follows the charge level. onCreate creates the notification channel and
 * reads the current battery broadcast into the shared batteryState. It then writes a start row
 * with mode 11 and registers batteryReceiver. From then on, each broadcast updates batteryState
 * and decides whether a row and a notification refresh are due. Rows go through saveLogEntry,
 * which writes on its own thread. Old rows are pruned by LogCleanupTask once at start and again
 * after each change of day.
 */
package com.torroro.batterylogger

import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.battery.BatteryStatus
import app.battery.LogCleanupTask
import app.battery.LogDatabaseHelper
import java.util.Calendar

class MainService : Service() {
    /**
     * Set by the first event seen on a new day of the month and cleared by the next event, which
     * is the one that starts LogCleanupTask.
     */
    private var dayChangePending: Boolean = false
    /**
     * Starts at 0, which DAY_OF_MONTH never returns, so the first event after creation always
     * counts as a day change.
     */
    private var lastDay: Int = 0
    /**
     * Mode written with each row: 11 for service start, 12 for shutdown or destroy, 13 for a
     * screen change and 14 for a battery change.
     */
    private var eventCode: Int = 0
    private val channelId = "BatteryLoggerNormalChannel"
    /**
     * The same id is used by notify, startForeground and cancel, so each update replaces the one
     * notification instead of adding another.
     */
    private val notificationId = 1
    // 电量0~100对应的图标，最后一项为充满
    private val icons = intArrayOf(
        R.mipmap.ic_level_000, R.mipmap.ic_level_001, R.mipmap.ic_level_002, R.mipmap.ic_level_003,
        R.mipmap.ic_level_004, R.mipmap.ic_level_005, R.mipmap.ic_level_006, R.mipmap.ic_level_007,
        R.mipmap.ic_level_008, R.mipmap.ic_level_009, R.mipmap.ic_level_010, R.mipmap.ic_level_011,
        R.mipmap.ic_level_012, R.mipmap.ic_level_013, R.mipmap.ic_level_014, R.mipmap.ic_level_015,
        R.mipmap.ic_level_016, R.mipmap.ic_level_017, R.mipmap.ic_level_018, R.mipmap.ic_level_019,
        R.mipmap.ic_level_020, R.mipmap.ic_level_021, R.mipmap.ic_level_022, R.mipmap.ic_level_023,
        R.mipmap.ic_level_024, R.mipmap.ic_level_025, R.mipmap.ic_level_026, R.mipmap.ic_level_027,
        R.mipmap.ic_level_028, R.mipmap.ic_level_029, R.mipmap.ic_level_030, R.mipmap.ic_level_031,
        R.mipmap.ic_level_032, R.mipmap.ic_level_033, R.mipmap.ic_level_034, R.mipmap.ic_level_035,
        R.mipmap.ic_level_036, R.mipmap.ic_level_037, R.mipmap.ic_level_038, R.mipmap.ic_level_039,
        R.mipmap.ic_level_040, R.mipmap.ic_level_041, R.mipmap.ic_level_042, R.mipmap.ic_level_043,
        R.mipmap.ic_level_044, R.mipmap.ic_level_045, R.mipmap.ic_level_046, R.mipmap.ic_level_047,
        R.mipmap.ic_level_048, R.mipmap.ic_level_049, R.mipmap.ic_level_050, R.mipmap.ic_level_051,
        R.mipmap.ic_level_052, R.mipmap.ic_level_053, R.mipmap.ic_level_054, R.mipmap.ic_level_055,
        R.mipmap.ic_level_056, R.mipmap.ic_level_057, R.mipmap.ic_level_058, R.mipmap.ic_level_059,
        R.mipmap.ic_level_060, R.mipmap.ic_level_061, R.mipmap.ic_level_062, R.mipmap.ic_level_063,
        R.mipmap.ic_level_064, R.mipmap.ic_level_065, R.mipmap.ic_level_066, R.mipmap.ic_level_067,
        R.mipmap.ic_level_068, R.mipmap.ic_level_069, R.mipmap.ic_level_070, R.mipmap.ic_level_071,
        R.mipmap.ic_level_072, R.mipmap.ic_level_073, R.mipmap.ic_level_074, R.mipmap.ic_level_075,
        R.mipmap.ic_level_076, R.mipmap.ic_level_077, R.mipmap.ic_level_078, R.mipmap.ic_level_079,
        R.mipmap.ic_level_080, R.mipmap.ic_level_081, R.mipmap.ic_level_082, R.mipmap.ic_level_083,
        R.mipmap.ic_level_084, R.mipmap.ic_level_085, R.mipmap.ic_level_086, R.mipmap.ic_level_087,
        R.mipmap.ic_level_088, R.mipmap.ic_level_089, R.mipmap.ic_level_090, R.mipmap.ic_level_091,
        R.mipmap.ic_level_092, R.mipmap.ic_level_093, R.mipmap.ic_level_094, R.mipmap.ic_level_095,
        R.mipmap.ic_level_096, R.mipmap.ic_level_097, R.mipmap.ic_level_098, R.mipmap.ic_level_099,
        R.mipmap.ic_level_100, R.mipmap.ic_level_full)
    /**
     * Its screen field holds the state written to the screen column: 21 on and unlocked, 22 on
     * but locked, 23 off.
     */
    private val batteryState = BatteryStatus()

    /**
     * Registered in onCreate and unregistered in onDestroy, and it runs on the main thread. It
     * therefore changes batteryState on the same thread as those methods, while saveLogEntry
     * threads only get copied values.
     */
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // 日期变化后的下一次事件时清理记录
            val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
            var notificationChanged = false
            // Starts true, so screen events, which never clear it, write a row every time. The
            // battery branch recomputes it, and the branch for other actions clears it.
            var logChanged = true
            // Cleanup runs one event after the date change is noticed. For example, with lastDay
            // 4, an event on day 5 only sets the flag, and the next event of any kind starts the
            // task.
            if (dayChangePending) {
                Thread(LogCleanupTask(context)).start()
                dayChangePending = false
            } else if (today != lastDay) {
                dayChangePending = true
                lastDay = today
            }
            val action = intent.action
            val now = Calendar.getInstance()
            val timeMillis = now.timeInMillis
            if (action == Intent.ACTION_USER_PRESENT) {
                eventCode = 13
                batteryState.screen = 21
            } else if (action == Intent.ACTION_SCREEN_ON) {
                eventCode = 13
                // Screen on does not mean unlocked: the keyguard chooses between 22 and 21, and a
                // later ACTION_USER_PRESENT moves it to 21.
                batteryState.screen = if (isScreenLocked()) 22 else 21
            } else if (action == Intent.ACTION_SCREEN_OFF) {
                eventCode = 13
                batteryState.screen = 23
            } else if (action == Intent.ACTION_BATTERY_CHANGED) {
                eventCode = 14
                val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0)
                val health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)
                intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)
                // Percentage by integer division. For example, level 37 on a scale of 50 gives
                // 3700 / 50 = 74. A missing scale falls back to 100.
                val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 /
                        intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                val plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
                val voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)
                val temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
                val detail = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)
                // The else branch clears logChanged, so this status check must stay first: the
                // checks after it can only set it back to true.
                if (status != batteryState.status) {
                    batteryState.status = status
                    logChanged = true
                    notificationChanged = true
                } else {
                    logChanged = false
                }
                if (level != batteryState.level) {
                    batteryState.level = level
                    logChanged = true
                    notificationChanged = true
                }
                if (health != batteryState.health) {
                    batteryState.health = health
                    logChanged = true
                    notificationChanged = true
                }
                // Plug type and technology are stored without causing a row or a notification
                // refresh.
                batteryState.plugType = plugType
                batteryState.detail = detail
                val lastTemperature = batteryState.temperature
                // Any raw change, counted in tenths of a degree, refreshes the notification.
                if (temperature != lastTemperature) {
                    batteryState.temperature = temperature
                    notificationChanged = true
                }
                // 温度按1℃（10个单位）四舍五入后变化才写入记录
                if ((temperature + 5) / 10 * 10 != (lastTemperature + 5) / 10 * 10) {
                    batteryState.temperature = temperature
                    logChanged = true
                }
                // Voltage changes only refresh the notification; they never write a row on their
                // own.
                if (voltage != batteryState.voltage) {
                    batteryState.voltage = voltage
                    notificationChanged = true
                }
            } else {
                if (action == Intent.ACTION_SHUTDOWN) {
                    eventCode = 12
                    logShutdownState()
                }
                // Shutdown has already written its row through logShutdownState, so this stops a
                // second row. Any other action writes nothing.
                logChanged = false
            }
            if (logChanged) {
                // The row carries the whole current batteryState, not only the field that changed.
                saveLogEntry(timeMillis, eventCode, batteryState.screen, batteryState.status, batteryState.level, batteryState.temperature, batteryState.voltage)
            }
            // Screen events never set this flag, so the notification changes only on battery
            // updates.
            if (notificationChanged) {
                // Index 101 selects ic_level_full, the last icon; any level from 0 to 100 picks
                // its own icon.
                val level: Int = if (batteryState.status == BatteryManager.BATTERY_STATUS_FULL) 101 else batteryState.level
                showNotification(batteryState.getStatusSummary(applicationContext),
                    batteryState.getHealthSummary(applicationContext), level)
            }
        }
    }

    /*************************************行动*************************************/
    private fun showNotification(title: String?, text: String?, level: Int) {
        // Tapping the notification opens MainActivity; SINGLE_TOP reuses that activity if it is
        // already on top.
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(icons[level])
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setShowWhen(false)
            .setAutoCancel(false)
        NotificationManagerCompat.from(this).notify(notificationId, builder.build())
        // Every notification update also goes through startForeground with the same id, starting
        // with the first one from onCreate, which keeps the service in the foreground.
        startForeground(notificationId, builder.build())
    }

    /**
     * Serves both ACTION_SHUTDOWN and onDestroy, and sets eventCode to 12 itself, stamped with the
     * current time.
     */
    private fun logShutdownState() {
        eventCode = 12
        val now = Calendar.getInstance()
        saveLogEntry(now.timeInMillis, eventCode, batteryState.screen, batteryState.status, batteryState.level, batteryState.temperature, batteryState.voltage)
    }

    /**
     * The values arrive as parameters, so the row reflects batteryState at call time even if the
     * receiver changes it before the thread runs. Each call opens and closes its own database
     * connection on a new thread.
     */
    private fun saveLogEntry(timeMillis: Long, mode: Int, screen: Int, status: Int, level: Int, temperature: Int, voltage: Int) {
        Thread {
            val db = LogDatabaseHelper(application).writableDatabase
            val values = ContentValues()
            values.put("timekey", timeMillis)
            values.put("mode", mode)
            values.put("screen", screen)
            values.put("status", status)
            values.put("level", level)
            values.put("temperature", temperature)
            values.put("voltage", voltage)
            db.insert("log_table", null, values)
            db.close()
        }.start()
    }

    /**
     * True while the keyguard is showing; callers use it to tell state 22 from state 21.
     */
    private fun isScreenLocked(): Boolean {
        val keyguard = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return keyguard.isKeyguardLocked
    }

    /*************************************服务*************************************/
    override fun onBind(intent: Intent): IBinder? {
        TODO("Return the communication channel to the service.")
    }

    /**
     * The receiver is registered once the state below is filled in and the start row is saved, so
     * the sticky battery broadcast that it then receives (at registration or later on the main
     * thread, as the host delivers it) is compared against that state.
     */
    override fun onCreate() {
        super.onCreate()
        // Screen and user-present broadcasts reach only receivers registered at runtime, which is
        // why this filter is registered from code.
        val  filter = IntentFilter()
        filter.addAction(Intent.ACTION_BATTERY_CHANGED)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SHUTDOWN)
        // API 26以上的版本需要使用NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val description = getString(R.string.channel_description)
            // On API 26 and later, the channel must exist before the first showNotification below.
            // setSound(null, null) keeps level updates silent.
            val channel = NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = description
            channel.setSound(null, null)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
        // 初始化电池信息，保存开机记录
        val now   = Calendar.getInstance()
        eventCode = 11
        val powerMgr = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Build.VERSION.SDK_INT为系统版本代号，为应用程序运行的安卓系统的代号
        val screenOn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) powerMgr.isInteractive
        else powerMgr.isScreenOn
        // Same mapping as the receiver: on and locked gives 22, on and unlocked gives 21, off
        // gives 23.
        batteryState.screen = if (screenOn) if (isScreenLocked()) 22 else 21 else 23

        // 从系统广播的电池变化意向读取器被调用的返回意向，得到电池中的数，将它们记录到程序数据结构中
        val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))!!
        // Passing a null receiver only fetches the sticky battery intent without registering
        // anything; the !! above throws if there is none.
        batteryState.health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)
        intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)
        // Same percentage formula as in the receiver, so the first battery broadcast compares like
        // with like.
        batteryState.level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)*100 /
                intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        batteryState.status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0)
        batteryState.plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        batteryState.voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)
        batteryState.temperature  = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
        batteryState.detail = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)
        // The start row uses mode 11, set in eventCode above.
        saveLogEntry(now.timeInMillis, eventCode, batteryState.screen, batteryState.status, batteryState.level, batteryState.temperature, batteryState.voltage)
        registerReceiver(batteryReceiver, filter)
        // 在通知栏打开“正在充电 - 电量”
        val level: Int = if (batteryState.status == BatteryManager.BATTERY_STATUS_FULL) 101 else batteryState.level
        showNotification(batteryState.getStatusSummary(applicationContext),
            batteryState.getHealthSummary(applicationContext), level)
        // Cleanup also runs once per service start, separately from the day-change check in the
        // receiver.
        Thread(LogCleanupTask(application)).start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after killing it. onCreate then
        // writes a new start row.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // The stop row is written before the receiver is removed. Its insert runs on a background
        // thread and may finish after this method returns.
        logShutdownState()
        unregisterReceiver(batteryReceiver)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(notificationId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Once the channel is deleted, the next onCreate creates it again before showing the
            // notification.
            manager.deleteNotificationChannel(channelId)
        }
        // Passing true also removes the foreground notification.
        stopForeground(true)
    }
}
