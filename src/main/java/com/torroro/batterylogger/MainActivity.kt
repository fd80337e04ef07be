/*
 * Main screen of the battery logger: on creation it stores a first-launch timestamp in the default
 * shared preferences, starts MainService unless the activity manager already lists it as running,
 * and links a tab pager to the tab layout. The options menu repeats the same running-service scan
 * to enable either the start or the stop item, and those items open confirmation dialogs. Each
 * dialog's confirm listener starts or stops MainService and then invalidates the menu, so
 * onPrepareOptionsMenu runs again and flips the items. Pages are redrawn on resume and from the
 * refresh item by notifying the pager adapter.
 */
package com.torroro.batterylogger

import android.app.ActivityManager
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import app.battery.PagingViewPager
import app.battery.TabPagerAdapter
import com.google.android.material.tabs.TabLayout
import java.util.Calendar

class MainActivity : AppCompatActivity() {
	/**
	 * The getter calls findViewById on every access, so it only returns the view after
	 * setContentView has run.
	 */
	private val pager get() = findViewById<PagingViewPager>(R.id.pager)
	private val tab_layout get() = findViewById<TabLayout>(R.id.tab_layout)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)

		// Set activated date if this isn't set
		val activatedDate = PreferenceManager.getDefaultSharedPreferences(applicationContext).getLong("pref_key_activated_date", -1)
		// -1 marks the key as absent, so the timestamp is written once and later launches keep the
		// first value.
		if (activatedDate == -1L) {
			PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().let {
				it.putLong("pref_key_activated_date", Calendar.getInstance().timeInMillis)
				it.apply()
			}
		}

		// Start main service
		val activityManager = application.getSystemService(ACTIVITY_SERVICE) as ActivityManager
		var isServiceRunning = false
		// Scans every running service the manager reports for a class name equal to MainService's;
		// the same scan is repeated in onPrepareOptionsMenu.
		for (service in activityManager.getRunningServices(Integer.MAX_VALUE)) {
			if (MainService::class.java.name == service.service.className) {
				isServiceRunning = true
				break
			}
		}
		if (!isServiceRunning) {
			val intent = Intent(application, MainService::class.java)
			// From API 26 the foreground start variant is used; older versions use a plain
			// startService.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				application.startForegroundService(intent)
			} else {
				application.startService(intent)
			}
		}

		pager.adapter = TabPagerAdapter(supportFragmentManager, this)
		// Swipe paging defaults to enabled when the preference is unset, and it is read only here,
		// so a changed setting takes effect on the next onCreate.
		pager.setPagingEnabled(PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean("pref_key_swipe", true))
		tab_layout.setupWithViewPager(pager)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.menu_main, menu)
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.action_settings -> {
				// When the user returns from settings, onResume refreshes the pages.
				startActivityForResult(Intent(this, SettingsActivity::class.java), 0)
				return true
			}
			R.id.action_refresh -> {
				refreshPages()
				return true
			}
			// Both dialogs use the same fragment tag, and these two branches fall through to the
			// menu invalidation below, while settings and refresh return early.
			R.id.action_service_start -> StartServiceDialog().show(supportFragmentManager, "batterylogger")
			R.id.action_service_stop -> StopServiceDialog().show(supportFragmentManager, "batterylogger")
			else -> return super.onOptionsItemSelected(item)
		}
		// This runs as soon as a dialog is shown, before the user confirms; the confirm listeners
		// invalidate the menu again afterwards.
		invalidateOptionsMenu()
		return true
	}

	override fun onPrepareOptionsMenu(menu: Menu): Boolean {
		val startServiceItem = menu.findItem(R.id.action_service_start)
		val stopServiceItem = menu.findItem(R.id.action_service_stop)
		val activityManager = application.getSystemService(ACTIVITY_SERVICE) as ActivityManager
		var isServiceRunning = false
		for (service in activityManager.getRunningServices(Integer.MAX_VALUE)) {
			if (MainService::class.java.name == service.service.className) {
				isServiceRunning = true
				break
			}
		}
		// Exactly one of the start and stop items is enabled at a time.
		if (isServiceRunning) {
			startServiceItem.isEnabled = false
			stopServiceItem.isEnabled = true
		} else {
			startServiceItem.isEnabled = true
			stopServiceItem.isEnabled = false
		}
		return true
	}

	/**
	 * The safe call skips the refresh when no adapter is set; otherwise the adapter re-evaluates
	 * its pages.
	 */
	fun refreshPages() {
		pager.adapter?.notifyDataSetChanged()
	}

	override fun onResume() {
		super.onResume()
		refreshPages()
	}

	class StartServiceDialog : DialogFragment() {
		override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
			// The activity is null when the fragment is not attached, and that case throws.
			val builder = AlertDialog.Builder(activity ?: throw IllegalStateException("Activity cannot be null"))

			builder.setMessage(getString(R.string.dialog_message_service_start))
			// The listener index, not the button id in which, selects the action: 0 confirms and 1
			// cancels.
			builder.setPositiveButton(getString(R.string.dialog_text_ok), StartServiceClickListener(0, this))
			builder.setNegativeButton(getString(R.string.dialog_text_cancel), StartServiceClickListener(1, this))

			return builder.create()
		}

		/**
		 * Index 0 is the confirm button and 1 is cancel. Any other index throws.
		 */
		private class StartServiceClickListener(private val index: Int, private val owner: StartServiceDialog) : DialogInterface.OnClickListener {
			override fun onClick(dialog: DialogInterface?, which: Int) {
				when(index) {
					0 -> {
						val context = owner.requireContext()
						val intent = Intent(context, MainService::class.java)
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							context.startForegroundService(intent)
						} else {
							context.startService(intent)
						}
						// Invalidating makes onPrepareOptionsMenu rescan the running services and
						// update the enabled items.
						owner.requireActivity().invalidateOptionsMenu()
					}
					1 -> owner.dismiss()
					else -> throw NullPointerException()
				}
			}
		}
	}

	class StopServiceDialog : DialogFragment() {
		override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
			val builder = AlertDialog.Builder(activity ?: throw IllegalStateException("Activity cannot be null"))

			builder.setMessage(getString(R.string.dialog_message_service_stop))
			// Same index scheme as the start dialog: 0 on OK and 1 on cancel.
			builder.setPositiveButton(getString(R.string.dialog_text_ok), StopServiceClickListener(0, this))
			builder.setNegativeButton(getString(R.string.dialog_text_cancel), StopServiceClickListener(1, this))

			return builder.create()
		}

		/**
		 * The index works the same way as in StartServiceClickListener.
		 */
		private class StopServiceClickListener(private val index: Int, private val owner: StopServiceDialog) : DialogInterface.OnClickListener {
			override fun onClick(dialog: DialogInterface?, which: Int) {
					when(index) {
						0 -> {
							val context = owner.requireContext()
							val intent = Intent(context, MainService::class.java)
							// The intent names only the service class, which is enough to identify
							// the service to stop.
							context.stopService(intent)
							owner.requireActivity().invalidateOptionsMenu()
						}
						1 -> owner.dismiss()
						else -> throw NullPointerException()
					}
			}
		}
	}
}
