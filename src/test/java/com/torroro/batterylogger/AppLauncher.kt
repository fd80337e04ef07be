/*
 * Runs as a JUnit test but asserts nothing; it drives the app's real manifest entry points and
 * reports what they produce. The battery broadcast goes out first so that the activity and service
 * find it already sticky when they register. The activity is then resumed and the service it
 * queued is created and started. The main looper is drained before the notification and pictures
 * are read, so work the app posted has landed.
 */
package com.torroro.batterylogger

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.BatteryManager
import android.os.Looper
import androidx.viewpager.widget.ViewPager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the app the way Android does, with Robolectric as the host: posts the sticky battery
 * broadcast from -Dbattery.* properties, launches the launcher activity to resumed, starts the
 * service that it asked for, prints the notification and writes pictures of both pages to target/.
 * Run it with `mvn -B test -Dtest=AppLauncher`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    /**
     * Reads -Dbattery.<name> and falls back to the default when it is absent; a non-integer value
     * makes toInt throw NumberFormatException, which ends the run.
     */
    private fun prop(name: String, default: Int) = System.getProperty("battery.$name")?.toInt() ?: default

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        app.sendStickyBroadcast(batteryIntent(prop("level", 57), prop("status", BatteryManager.BATTERY_STATUS_CHARGING),
            prop("health", BatteryManager.BATTERY_HEALTH_GOOD), prop("voltage", 4012), prop("temperature", 253),
            prop("scale", 100), prop("plugged", BatteryManager.BATTERY_PLUGGED_USB), System.getProperty("battery.technology") ?: "Li-ion"))

        // The !! ends the run if the manifest declares no launcher activity for this package.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the layout is attached and measured before the pictures are drawn.
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        // nextStartedService pops the oldest intent passed to startService; if the activity
        // started none, it is null and reading component throws.
        val started = shadowOf(app).nextStartedService
        @Suppress("UNCHECKED_CAST")
        val serviceClass = Class.forName(started.component!!.className) as Class<android.app.Service>
        // Flags 0 and start id 1, as for the first start of a fresh service.
        Robolectric.buildService(serviceClass, started).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()

        for (notification in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            println("Notification title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE))
            println("Notification text:  " + notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        }

        val pager = activity.findViewById<ViewPager>(R.id.pager)
        picture(activity, "page-list.png")
        // Switching to the second page needs the idle below so its layout pass runs before
        // drawing.
        pager.currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        picture(activity, "page-graph.png")
    }

    private fun picture(activity: Activity, name: String) {
        val root = activity.window.decorView
        // Sized from the laid-out decor view, so the picture has the screen size set by @Config.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory; if target/ does not exist,
        // FileOutputStream throws FileNotFoundException.
        val file = File("target", name)
        // PNG is lossless, so the quality 100 has no effect; use closes the stream even if
        // compress throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: " + file.absolutePath)
    }
}
