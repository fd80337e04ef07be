/*
 * Builds a newest-first list of battery events for a sticky-header list view. onCreateView reads
 * the whole log table and skips rows older than the cutoff and mode 12 rows. Mode 14 rows become
 * BatteryRecord entries whose typeid marks the kind of change. Mode 11 rows and the first kept row
 * only update the charging and full flags and the previous level and status. The list is then
 * reversed and listEmpty is set from it; onViewCreated, which runs after onCreateView returns,
 * uses that flag to show or hide tvEmpty.
 */
package app.battery

import android.database.Cursor
import android.os.BatteryManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.torroro.batterylogger.R
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

class LogListFragment : Fragment() {

	private var listView: StickyListHeadersListView? = null
	private var listEmpty = false

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val v = inflater.inflate(R.layout.fragment_loglist, container,false)
		listView = v.findViewById(R.id.list)

		val helper = LogDatabaseHelper(requireActivity())
		val db = helper.readableDatabase

		val logs = ArrayList<BatteryRecord>()
		// Both start at -1 so the first comparison counts as a change.
		var levelbefore = -1
		var statusbefore = -1
		var chargingfrg = false // 充電中か
		var fullfrg = false // フル充電か
		var logcount = 0
		var cursor: Cursor? = null

		try {
			// ログデータをすべて取り出す
			cursor  = db.rawQuery(" SELECT timekey ,mode ,screen ,status ,level ,temperature ,voltage FROM log_table;", null)
			val dateFrom = LogPeriodCalculator().getLogCutoffMillis(requireContext())
			// ログを解析し、充電操作の区切りを付ける
			while (cursor.moveToNext()) {
				val timeKey = cursor.getLong(0); // timekey, mode, screen, status, level, temperature, voltage
				val mode: Int = cursor.getInt(1)
				val battery_status = cursor.getInt(3)
				val battery_level = cursor.getInt(4)
				val temperature = cursor.getInt(5)
				val voltage = cursor.getInt(6)

				// 期間外リストは除外
				if (timeKey < dateFrom) {
					continue
				}
				if (mode == 12) {
					// mode 12 は除外
					continue
				}

				logcount++
				// 先頭データの場合は充電中かどうか判断して登録しておく
				if (logcount == 1) {
					// 先頭から充電中？
					chargingfrg =
						battery_status == BatteryManager.BATTERY_STATUS_CHARGING
					fullfrg = battery_status == BatteryManager.BATTERY_STATUS_FULL
				} else {
					if (mode == 14) {
						// Any status other than FULL, CHARGING, DISCHARGING and NOT_CHARGING, such
						// as BATTERY_STATUS_UNKNOWN, is listed with typeid 0 every time, with no
						// repeat check.
						val typeid: Int
						// For example, with the first row seeded as charging, a later CHARGING row
						// is skipped and FULL then gives 32. A following DISCHARGING row gives 33,
						// the same level again is skipped, and a drop to level 99 gives 34.
						if (battery_status == BatteryManager.BATTERY_STATUS_FULL) {
							// フル充電
							if (fullfrg) {
								// すでにフルが選択されていればスキップ
								continue
							} else {
								// フルを１回のみ記録
								typeid = 32
							}
						} else if (battery_status == BatteryManager.BATTERY_STATUS_CHARGING) {
							// 充電中のデータを記録する
							if (chargingfrg) {
								// すでに充電中が選択されていればスキップ
								continue
							} else {
								// 充電中を1回のみ記録
								typeid = 31
							}
						} else if (battery_status != BatteryManager.BATTERY_STATUS_DISCHARGING
								&& battery_status != BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
							// 放電中・充電停止以外の状態
							typeid = 0
						} else {
							// 放電中・充電停止の場合も記録する
							if ((fullfrg || chargingfrg)) {
								// フルか充電中から放電にかわるタイミングで記録する
								typeid = 33
							} else if (( battery_level != levelbefore || battery_status != statusbefore)) {
								// レベルか状態が変わった場合のみ記録
								typeid = 34
							} else {
								// 無変化の場合はスキップ
								continue
							}
						}
						// 状態を保存
						fullfrg = battery_status == BatteryManager.BATTERY_STATUS_FULL
						// The flags change only after a row is listed, because skipped rows
						// continue before reaching here. A run of CHARGING rows therefore produces
						// one entry.
						chargingfrg =
							battery_status == BatteryManager.BATTERY_STATUS_CHARGING
						val logrecord = BatteryRecord(timeKey, typeid , battery_level, temperature, voltage)
						logs.add(logrecord)
					} else if (mode == 11) {
						// 状態を保存
						fullfrg = battery_status == BatteryManager.BATTERY_STATUS_FULL
						chargingfrg =
							battery_status == BatteryManager.BATTERY_STATUS_CHARGING
					} else {
						// Rows with any other mode are skipped before the previous level and
						// status are updated.
						continue
					}
				}
				// Only rows that were not skipped reach here, so comparisons use the last listed
				// row, the last mode 11 row or the first row.
				statusbefore = battery_status
				levelbefore = battery_level
			}
		} finally {
			// 時系列を逆転（latestが先頭になる）
			logs.reverse()
			// listEmpty must be set here, because onViewCreated reads it once onCreateView has
			// returned.
			listEmpty = logs.isEmpty()
			cursor?.close()
			db.close()
		}

		// Sticky対応でアダプターを作成
		val adapter = StickyAdapter(requireActivity(), R.layout.list_data, logs)
		listView!!.setAdapter(adapter)

		return v
	}
	override fun onDetach() {
		super.onDetach()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		// データなし時対応・ViewCreated後のタイミングで
		val defaultView = view.findViewById<TextView>(R.id.tvEmpty)
		defaultView.visibility = if (listEmpty) { View.VISIBLE } else { View.GONE }
	}

}
