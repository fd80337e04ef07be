/*
 * Checks a single launch of MainActivity. After setup the activity must show the list and graph
 * tabs in that order and must have queued a start of MainService. It must also have stored an
 * activation time in the default preferences.
 */
package com.torroro.batterylogger

import androidx.preference.PreferenceManager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchShowsBothTabsStartsServiceAndStoresActivation() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(2, tabs.tabCount)
        assertEquals(activity.getString(R.string.tab_list), tabs.getTabAt(0)!!.text)
        assertEquals(activity.getString(R.string.tab_graph), tabs.getTabAt(1)!!.text)
        assertEquals(MainService::class.java.name, shadowOf(activity.application).nextStartedService.component!!.className)
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // -1 is only the fallback handed to getLong, so any stored long passes, even 0; a value
        // stored under another type would make getLong throw.
        assertNotEquals(-1L, prefs.getLong("pref_key_activated_date", -1))
    }
}
