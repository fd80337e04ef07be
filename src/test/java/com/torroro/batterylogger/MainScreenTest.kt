/*
 * Drives MainActivity's two pages against rows written straight into log_table. It checks the list
 * page's charge events, the graph page's series, rebuilding on refresh and on resume, the service
 * start and stop menu items with their confirmations, and the swipe preference. Rows are seeded
 * before launch() because the activity reads the database while it is set up; rows added later
 * show only after a refresh or a pause and resume. All times come from at(), relative to today, so
 * the expected values hold on whatever day the tests run.
 */
package com.torroro.batterylogger

import android.app.Application
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import app.battery.StickyAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import se.emilsjolander.stickylistheaders.StickyListHeadersListView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Double.MAX_VALUE appears in the expected series wherever the chart breaks its line between
     * segments.
     */
    private val max = Double.MAX_VALUE

    /**
     * Local time, daysAgo days back at hour:minute with zero seconds and millis; for example,
     * at(2, 20, 3) is 20:03:00.000 two days before today. Zeroing the seconds and millis makes the
     * expected timekeys exact.
     */
    private fun at(daysAgo: Int, hour: Int, minute: Int) = Calendar.getInstance().apply {
        add(Calendar.DATE, -daysAgo)
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** A start row, charging to full to discharging over two days, screen and stop rows, and one row before the period. */
    private fun seedRows() {
        // Five days back, outside the default three-day period, so its level 30 shows up in
        // neither the list nor the graph.
        insertRow(app, at(5, 12, 0), 14, 21, 2, 30)
        insertRow(app, at(2, 20, 0), 12, 21, 2, 50)
        insertRow(app, at(2, 20, 1), 11, 21, 3, 50)
        insertRow(app, at(2, 20, 2), 14, 21, 2, 51)
        // Same status as the row before with only the level rising, and the list shows no event
        // for it.
        insertRow(app, at(2, 20, 3), 14, 21, 2, 60)
        insertRow(app, at(2, 20, 4), 13, 23, 2, 60)
        // Status 5 is BatteryManager's FULL; this row becomes the list's Full entry, and the
        // repeat a minute later adds none.
        insertRow(app, at(1, 8, 0), 14, 23, 5, 100)
        insertRow(app, at(1, 8, 1), 14, 23, 5, 100, 300)
        // Status changes from FULL to DISCHARGING (3), giving Unplugged; the next row keeps level
        // 99 and adds no entry.
        insertRow(app, at(1, 8, 2), 14, 21, 3, 99, 300)
        insertRow(app, at(1, 8, 3), 14, 21, 3, 99, 300, 3900)
        insertRow(app, at(1, 8, 4), 14, 21, 3, 98, 300)
        // Status 4 is NOT_CHARGING at an unchanged 98, yet the list still shows it as Consuming.
        insertRow(app, at(1, 8, 5), 14, 21, 4, 98, 300)
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * The adapter is read from the live view, so after a refresh it returns whatever adapter the
     * activity has set since.
     */
    private fun MainActivity.list() = findViewById<StickyListHeadersListView>(R.id.list).adapter as StickyAdapter
    /**
     * The chart view is the first child of graph_area; the cast fails if the layout puts any other
     * view before it.
     */
    private fun MainActivity.chartView() = findViewById<LinearLayout>(R.id.graph_area).getChildAt(0) as f.a.a
    /**
     * Builds every row through getView with no convert view and a fresh FrameLayout parent, so
     * each row is inflated new and no layout pass is needed.
     */
    private fun StickyAdapter.texts(id: Int) = (0 until count).map { getView(it, null, FrameLayout(context)).findViewById<TextView>(id).text.toString() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun listShowsChargeEventsNewestFirstUnderADateHeaderPerDay() {
        seedRows()
        val activity = launch().get()
        val list = activity.list()
        val times = listOf(at(1, 8, 5), at(1, 8, 4), at(1, 8, 2), at(1, 8, 0), at(2, 20, 2))
        // Newest first: the five events, read from the end of the seeded rows backwards.
        assertEquals(times, (0 until list.count).map { list.getItem(it)!!.recordTime })
        assertEquals(listOf("Consuming", "Consuming", "Unplugged", "Full", "Plugged"), list.texts(R.id.tvMessage))
        assertEquals(times.map { SimpleDateFormat("HH:mm:ss").format(Date(it)) }, list.texts(R.id.tvTime))
        // The level is padded to three characters, so 98 reads " 98%" and 100 reads "100%".
        assertEquals(listOf(" 98%", " 98%", " 99%", "100%", " 51%"), list.texts(R.id.tvLevel))
        // 300 tenths of a degree reads 30.0℃ and the default 250 reads 25.0℃, each with a trailing
        // space.
        assertEquals(listOf("30.0℃ ", "30.0℃ ", "30.0℃ ", "25.0℃ ", "25.0℃ "), list.texts(R.id.tvTemperature))
        // Item 0 is the at(1, 8, 5) row, which carries the default 4000 mV; the list uses an ASCII
        // V, not the full-width Ｖ of the notification.
        assertEquals("4.000V", list.texts(R.id.tvVoltage)[0])
        // Counts the distinct header ids among the first i+1 items, giving 1, 1, 1, 1, 2: the four
        // morning events share one day and the fifth starts another.
        assertEquals(listOf(1, 1, 1, 1, 2), (0 until 5).map { i -> (0..i).map { list.getHeaderId(it) }.distinct().size })
        val day = Calendar.getInstance().apply { timeInMillis = times[4] }
        val header = list.getHeaderView(4, null, FrameLayout(activity)).findViewById<TextView>(R.id.textDate).text
        // Year/month/day with no zero padding; Calendar.MONTH counts from 0, hence the +1.
        assertEquals("${day.get(Calendar.YEAR)}/${day.get(Calendar.MONTH) + 1}/${day.get(Calendar.DATE)}", header)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvEmpty).visibility)
    }

    @Test
    fun graphHasLevelTemperatureChargingAndScreenSeriesWithBreaks() {
        seedRows()
        val chart = launch().get().chartView().chart
        val series = chart.dataset.series
        assertEquals(listOf("Level", "Temperature", "Charging", "Screen on"), series.map { it.title })
        assertEquals(listOf(50.0, max, 50.0, 51.0, 60.0, 100.0, 99.0, 98.0, 98.0, 98.0), series[0].values)
        assertEquals(listOf(25.0, max, 25.0, 30.0, 30.0), series[1].values)
        assertEquals(listOf(3.0, max, 3.0, 3.0, max), series[2].values)
        // A charging span runs from at(2, 20, 2) to at(1, 8, 2), the rows the list shows as
        // Plugged and Unplugged.
        assertEquals(listOf(at(2, 20, 0), at(2, 20, 0), at(2, 20, 2), at(1, 8, 2), at(1, 8, 2)), series[2].times.map { it.time })
        assertEquals(listOf(1.0, max, 1.0, 1.0, max, 1.0, 1.0), series[3].values)
        // A tolerance of 0.0 demands that the renderer's x range be exactly 18 hours.
        assertEquals(18 * 3600000.0, chart.renderer.xMax[0] - chart.renderer.xMin[0], 0.0)
    }

    @Test
    fun refreshAndResumeRebuildBothPagesFromTheDatabase() {
        val controller = launch()
        val activity = controller.get()
        assertEquals(0, activity.list().count)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvEmpty).visibility)
        // Drawing the empty chart once makes the test fail if rendering without data throws.
        activity.chartView().draw(Canvas(Bitmap.createBitmap(360, 480, Bitmap.Config.ARGB_8888)))

        // Rows added after launch stay hidden until a refresh. Status 3 then 2 gives a single
        // Plugged event, and the level series reads 80, 81, 81.
        insertRow(app, at(1, 8, 0), 14, 21, 3, 80)
        insertRow(app, at(1, 8, 1), 14, 21, 2, 81)
        shadowOf(activity).clickMenuItem(R.id.action_refresh)
        idle()
        assertEquals(listOf("Plugged"), activity.list().texts(R.id.tvMessage))
        assertEquals(listOf(80.0, 81.0, 81.0), activity.chartView().chart.dataset.series[0].values)

        // Going back to status 3 adds Unplugged, listed newest first, and is picked up only
        // through onPause and onResume.
        insertRow(app, at(1, 8, 2), 14, 21, 3, 80)
        controller.pause().resume()
        idle()
        assertEquals(listOf("Unplugged", "Plugged"), activity.list().texts(R.id.tvMessage))
    }

    @Test
    fun startAndStopItemsConfirmAndFollowTheServiceState() {
        val activity = launch().get()
        // Drops the start queued by the launch, so later nextStartedService checks see only what
        // the dialogs cause.
        shadowOf(app).clearStartedServices()
        // Builds a fresh menu on each call and runs onPrepareOptionsMenu, so the enabled flags
        // reflect the service state at that moment.
        val menuStates = {
            val menu = MenuBuilder(activity)
            activity.onCreateOptionsMenu(menu)
            activity.onPrepareOptionsMenu(menu)
            menu.findItem(R.id.action_service_start).isEnabled to menu.findItem(R.id.action_service_stop).isEnabled
        }
        // Taps a menu item, then presses the given button on the AlertDialog it opened; the idle
        // after each step lets the dialog show and its click handler run.
        val answer = { item: Int, button: Int ->
            shadowOf(activity).clickMenuItem(item)
            idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            idle()
        }
        // With no running service reported, only Start is enabled.
        assertEquals(true to false, menuStates())
        answer(R.id.action_service_start, DialogInterface.BUTTON_NEGATIVE)
        // The negative answer starts nothing.
        assertNull(shadowOf(app).nextStartedService)
        answer(R.id.action_service_start, DialogInterface.BUTTON_POSITIVE)
        assertEquals(MainService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Only the shadow ActivityManager changes here; the menu then enables Stop alone.
        reportServiceRunning(app)
        assertEquals(false to true, menuStates())
        answer(R.id.action_service_stop, DialogInterface.BUTTON_POSITIVE)
        assertEquals(MainService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun swipeTurnsThePageOnlyWhenSwipingIsOn() {
        // Each call launches a new activity, so the preference is read afresh. The drag moves from
        // 90% to 10% of the width in eight steps of 10%, 10 ms apart.
        val pageAfterSwipe = {
            val pager = launch().get().findViewById<ViewPager>(R.id.pager)
            val width = pager.width.toFloat()
            val start = SystemClock.uptimeMillis()
            pager.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, width * 0.9f, 100f, 0))
            for (step in 1..8) {
                pager.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10, MotionEvent.ACTION_MOVE, width * (0.9f - step * 0.1f), 100f, 0))
            }
            pager.dispatchTouchEvent(MotionEvent.obtain(start, start + 90, MotionEvent.ACTION_UP, width * 0.1f, 100f, 0))
            pager.currentItem
        }
        assertEquals(1, pageAfterSwipe())
        // commit() writes synchronously, so the next launch sees swiping off and the pager stays
        // on page 0.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_swipe", false).commit()
        assertEquals(0, pageAfterSwipe())
    }
}
