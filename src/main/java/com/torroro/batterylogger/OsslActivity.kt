/*
 * Only inflates activity_ossl; SettingsTest checks that the layout's first text view shows
 * ossl_text.
 */
package com.torroro.batterylogger

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the licences of the open-source libraries that the app ships.
 */
class OsslActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ossl)
    }
}
