/*
 * Shows the settings screen: the activity hosts SettingsFragment, which loads the preference XML
 * and attaches click handlers and a summary provider for the log period. Clearing the log is
 * confirmed through ClearLogDialogFragment, whose confirm button calls clearLog. clearLog stops
 * MainService if it is running, deletes every row of log_table, shows a toast and then starts the
 * service again. A restarted service therefore begins the emptied table with its own start row.
 */
package com.torroro.batterylogger

import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import app.battery.LogDatabaseHelper
import app.battery.LogPeriodSummaryProvider

class SettingsActivity : AppCompatActivity() {
    companion object {
        fun clearLog(activity: SettingsActivity, context: Context) {
            var serviceRunning = false
            // 实现强制关闭后台服务
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Lists up to Int.MAX_VALUE running services; only the class name is compared against
            // MainService.
            val serviceList = manager.getRunningServices(Int.MAX_VALUE)
            for (item in serviceList) {
                if (item.service.className.equals(MainService::class.java.name)) {
                    serviceRunning = true;
                    break
                }
            }
            // Stopping runs MainService.onDestroy, which writes a stop row, unregisters its
            // receiver and removes its notification.
            if (serviceRunning) {
                context.stopService(Intent(context, MainService::class.java))
            }

            val db = LogDatabaseHelper(context).writableDatabase
            // A null where clause deletes every row. This runs on the calling thread.
            db.delete("log_table", null, null)
            db.close()
            Toast.makeText(context, activity.getString(R.string.toast_log_cleared), Toast.LENGTH_SHORT).show()
            // 实现重新开启后台服务
            if (serviceRunning) {
                val serviceIntent = Intent(context, MainService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                }
                else {
                    context.startService(serviceIntent)
                }
            }
        }

        @JvmStatic
        fun showClearLogDialog(activity: SettingsActivity) {
            // The dialog can be dismissed by back or by tapping outside; the tag names it in the
            // activity's fragment manager.
            val clearLogDialogFragment = ClearLogDialogFragment()
            clearLogDialogFragment.isCancelable = true
            clearLogDialogFragment.show(activity.supportFragmentManager, "batterylogger")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)
        val transaction = supportFragmentManager.beginTransaction()
        // Puts SettingsFragment into the R.id.settings container of the layout.
        transaction.replace(R.id.settings, SettingsFragment())
        transaction.commit()
        val actionBar = supportActionBar
        // Shows the up arrow in the action bar.
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /*************************************组件Fragment*************************************/
    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preference, rootKey)
            // Both preferences share the PreferenceClickHandler class and are told apart by its
            // first argument.
            findPreference<Preference>("pref_key_clear_log")?.onPreferenceClickListener = PreferenceClickHandler(0, this)
            findPreference<Preference>("pref_key_ossl")?.onPreferenceClickListener = PreferenceClickHandler(1, this)
            // The log period summary is built from the default shared preferences of this context.
            findPreference<Preference>("pref_key_log_period")?.summaryProvider =
                LogPeriodSummaryProvider<Preference>(this, PreferenceManager.getDefaultSharedPreferences(requireContext()))
        }
        override fun onDestroyView() {
            super.onDestroyView()
        }
    }

    /*************************************组件DialogFragment*************************************/
    class ClearLogDialogFragment : DialogFragment() {
        // button: 0为确定，1为取消
        class DialogButtonListener(private val button: Int, val dialog: ClearLogDialogFragment) : DialogInterface.OnClickListener {
            /**
             * AlertDialog closes itself after either button. Confirm does nothing when the
             * fragment no longer has an activity.
             */
            override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                when (button) {
                    0 -> {
                        val activity = this.dialog.activity as SettingsActivity?
                        if (activity != null)
                            clearLog(activity, this.dialog.requireContext())
                    }
                    1 -> {
                        this.dialog.dismiss()
                    }
                    else -> throw NullPointerException()
                }
            }
        }
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Throws when the fragment is not attached, because the builder needs the activity as
            // its context.
            val activity = activity ?: throw IllegalStateException("Activity cannot be null")
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(getString(R.string.dialog_message_clear_log))
            builder.setPositiveButton(getString(R.string.dialog_text_ok), DialogButtonListener(0, this))
            builder.setNegativeButton(getString(R.string.dialog_text_cancel), DialogButtonListener(1, this))

            return builder.create()
        }
        override fun onDestroyView() {
            super.onDestroyView()
        }
    }
}
