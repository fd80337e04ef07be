/*
 * Covers helpers from app.* outside the main screens. These are the dialog touch listener, the
 * overlay values read from a theme, and the null-check helpers. Each test builds its subject
 * directly and checks the results or exceptions it returns; the null checks also check that the
 * helpers' own stack frames are removed.
 */
package com.torroro.batterylogger

import android.app.Dialog
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import app.battery.LogDatabaseHelper
import app.dialog.DialogTouchListener
import app.elevation.ElevationOverlayParams
import app.errors.NullMessageError
import app.errors.NullPointerError
import app.util.NullCheckKt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PublicPartsTest {
    @Test
    fun dialogTouchListenerPassesInsideTouchesAndCancelsOnOutsideOnes() {
        // A resumed activity gives the dialog a window to attach to.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = Dialog(activity)
        dialog.setContentView(TextView(activity).apply { text = "content" })
        dialog.setCanceledOnTouchOutside(true)
        var cancelled = false
        dialog.setOnCancelListener { cancelled = true }
        dialog.show()
        shadowOf(Looper.getMainLooper()).idle()
        val decor = dialog.window!!.decorView
        val content = decor.findViewById<View>(android.R.id.content)
        val listener = DialogTouchListener(dialog, Rect())
        val touch = { x: Float, y: Float -> listener.onTouch(decor, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)) }

        // A touch at the content's centre returns false, leaving the event to the dialog, and
        // nothing is cancelled.
        assertFalse(touch(content.left + content.width / 2f, content.top + content.height / 2f))
        assertTrue(dialog.isShowing && !cancelled)
        // 20 px above and to the left of the content counts as outside: the listener consumes the
        // touch and cancels the dialog, whose cancel callback has run once the looper is idle.
        assertTrue(touch(content.left - 20f, content.top - 20f))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(cancelled && !dialog.isShowing)
    }

    @Test
    fun elevationOverlayParamsReadTheThemeOrFallBack() {
        val app = RuntimeEnvironment.getApplication()
        // AppTheme yields no overlay, a black overlay colour, a white surface and the display's
        // density.
        val light = ElevationOverlayParams(ContextThemeWrapper(app, R.style.AppTheme))
        assertEquals(listOf<Any>(false, Color.BLACK, Color.WHITE, app.resources.displayMetrics.density),
            listOf(light.elevationEnabled, light.elevationColor, light.surfaceColor, light.density))
        // The MaterialComponents theme turns the overlay on, with white over #121212.
        val dark = ElevationOverlayParams(ContextThemeWrapper(app, com.google.android.material.R.style.Theme_MaterialComponents))
        assertEquals(listOf(true, Color.WHITE, Color.parseColor("#121212")), listOf(dark.elevationEnabled, dark.elevationColor, dark.surfaceColor))
        // A theme without these attributes yields false and 0 for both colours.
        val plain = ElevationOverlayParams(ContextThemeWrapper(app, android.R.style.Theme_Material))
        assertEquals(listOf(false, 0, 0), listOf(plain.elevationEnabled, plain.elevationColor, plain.surfaceColor))
    }

    @Test
    fun nullChecksNameTheCallerAndDropTheirOwnFrames() {
        // The message names the class, the constructor as <init> and the parameter, in the form
        // Kotlin uses for its own parameter checks.
        val helper = assertThrows(IllegalArgumentException::class.java) { LogDatabaseHelper(null) }
        assertEquals("Parameter specified as non-null is null: method app.battery.LogDatabaseHelper.<init>, parameter context", helper.message)
        assertEquals("Parameter specified as non-null is null: method app.errors.NullMessageError.<init>, parameter message",
            assertThrows(IllegalArgumentException::class.java) { NullMessageError(null) }.message)
        // A non-null message passes through unchanged.
        assertEquals("kept", NullMessageError("kept").message)

        // checkNotNull throws IllegalStateException "<name> must not be null" on null and returns
        // normally for any non-null value.
        val state = assertThrows(IllegalStateException::class.java) { NullCheckKt.checkNotNull(null, "value") }
        assertEquals("value must not be null", state.message)
        NullCheckKt.checkNotNull("", "value")
        val pointer = assertThrows(NullPointerError::class.java) { NullCheckKt.throwNullPointer() }
        // None of the three stack traces keeps a NullCheckKt frame, so the top frame is the
        // caller's: for the helper, LogDatabaseHelper itself.
        for (error in listOf(helper, state, pointer)) {
            assertTrue(error.stackTrace.none { it.className == NullCheckKt::class.java.name })
        }
        assertEquals(LogDatabaseHelper::class.java.name, helper.stackTrace[0].className)

        // Two nulls count as equal, null against a value as unequal, and two equal strings as
        // equal.
        assertEquals(listOf(true, false, false, true, false),
            listOf(null to null, null to "a", "a" to null, "a" to "a", "a" to "b").map { NullCheckKt.areEqual(it.first, it.second) })
    }
}
