/*
 * Opens SettingsActivity through the main screen's Settings item, then checks its preferences.
 * These cover the log period summary and how it limits the main list, the clear-log confirmation
 * with its service restart, and the licences link. Every test starts from MainActivity, so the
 * intent it uses is the one the app itself builds.
 */
package com.torroro.batterylogger

import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Opens the settings the way the user does: the Settings item of the main screen. */
    private fun openSettings(): SettingsActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val intent = shadowOf(main).nextStartedActivity
        // Fails early if the Settings item leads to any other activity.
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    /**
     * Looks the preference up in the fragment hosted in R.id.settings; the !! fails the test when
     * the key is missing.
     */
    private fun <T : Preference> SettingsActivity.preference(key: String): T =
        (supportFragmentManager.findFragmentById(R.id.settings) as SettingsActivity.SettingsFragment).findPreference(key)!!

    @Test
    fun settingsShowThePreferencesAndTheUpButton() {
        val settings = openSettings()
        val keys = listOf("pref_key_log_period", "pref_key_swipe", "pref_key_clear_log", "pref_key_ossl")
        assertEquals(keys, keys.map { settings.preference<Preference>(it).key })
        // Up is shown and clicking home is handled (clickMenuItem returns true); the parent intent
        // resolves to MainActivity.
        assertTrue(settings.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home))
        assertEquals(MainActivity::class.java.name, settings.supportParentActivityIntent!!.component!!.className)
    }

    @Test
    fun logPeriodSummaryShowsTheLabelAndTheListFollowsIt() {
        // Alternating statuses at 9, 8, 6 and 5 days back with levels 49, 48, 46 and 45: under 3
        // days none is in the period, and under 7 days only the 6- and 5-day rows are.
        for ((days, status) in listOf(9 to 3, 8 to 2, 6 to 3, 5 to 2)) {
            insertRow(app, System.currentTimeMillis() - days * DAY, 14, 21, status, 40 + days)
        }
        val period = openSettings().preference<ListPreference>("pref_key_log_period")
        // A fresh install shows the 3-day default as the summary.
        assertEquals(app.getString(R.string.log_period_3_days), period.summary)
        // Setting the value updates the summary and stores the preference that the next
        // MainActivity reads.
        period.value = app.getString(R.string.log_period_7_days)
        assertEquals(app.getString(R.string.log_period_7_days), period.summary)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<StickyListHeadersListView>(R.id.list).adapter
        // Only the 5-day row's Plugged event (status 3 to 2) is listed, with level 40 + 5 = 45;
        // the 6-day row opens the window and adds no event.
        assertEquals(listOf(45), (0 until list.count).map { (list.getItem(it) as app.battery.BatteryRecord).level })
    }

    @Test
    fun clearLogAsksThenEmptiesTheLogAndRestartsTheRunningService() {
        insertRow(app, System.currentTimeMillis(), 11, 21, 2, 50)
        // The running report makes clearing stop and restart the service, and clearStartedServices
        // drops the start queued during setup.
        reportServiceRunning(app)
        val settings = openSettings()
        shadowOf(app).clearStartedServices()
        val answer = { button: Int ->
            settings.preference<Preference>("pref_key_clear_log").performClick()
            shadowOf(Looper.getMainLooper()).idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Cancelling leaves the row.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1, readRows(app).size)
        // Confirming empties log_table, shows the toast, and stops and then starts MainService.
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, readRows(app).size)
        assertEquals(app.getString(R.string.toast_log_cleared), ShadowToast.getTextOfLatestToast())
        assertEquals(MainService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(MainService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun licencesPreferenceOpensTheLicencesText() {
        val settings = openSettings()
        settings.preference<Preference>("pref_key_ossl").performClick()
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals(OsslActivity::class.java.name, intent.component!!.className)
        val ossl = Robolectric.buildActivity(OsslActivity::class.java, intent).setup().get()
        // The licences text view is the first child of the content root's first child; the casts
        // fail if activity_ossl's structure changes.
        val text = (ossl.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as TextView
        assertEquals(ossl.getString(R.string.ossl_text), text.text.toString())
    }
}
