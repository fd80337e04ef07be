/*
 * Builds a time chart of the battery log each time the view is created. Rows newer than the cutoff
 * from LogPeriodCalculator become four time/value series: level, temperature, charging and screen
 * on. A renderer, hourly axis labels and those series are then handed to the chart classes, and
 * the resulting view is added to graph_area. The eight list fields are shared scratch space:
 * onCreateView clears them, fills them while reading the cursor, copies them into the series and
 * clears them again. After the read, a point at the current time ends the level and temperature
 * series and any charging or screen run still open.
 */
package app.battery

import android.content.res.Resources
import android.database.Cursor
import android.graphics.Color
import android.graphics.Paint
import android.os.BatteryManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.torroro.batterylogger.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class LogGraphFragment : Fragment() {

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val v = inflater.inflate(R.layout.fragment_loggraph, container,false)
		val layout = v.findViewById<LinearLayout>(R.id.graph_area)
		// The lists are fields, so they must be emptied before each fill or points from an earlier
		// view creation would be drawn again.
		levelTimes.clear()
		temperatureTimes.clear()
		chargingTimes.clear()
		screenTimes.clear()
		levelValues.clear()
		temperatureValues.clear()
		chargingValues.clear()
		screenValues.clear()

		val calender = Calendar.getInstance()
		// lineStatus, lineLevel and lineTemp hold the last plotted values so that unchanged rows
		// add no point, and -1 makes the first row always plot. chargingFrag and screenFrag record
		// whether a charging or screen-on run is currently open.
		var lineStatus = -1
		var lineLevel = -1
		var lineTemp = -1
		var chargingFrag = false
		var screenFrag = false

		val helper = LogDatabaseHelper(requireActivity())
		val db = helper.readableDatabase

		try {
			// ログデータをすべて取り出す
			val period = LogPeriodCalculator()
			// Rows with a timekey below this cutoff are skipped inside the loop, because the query
			// itself reads the whole table.
			val date_from = period.getLogCutoffMillis(requireContext())

			val sql = " SELECT timekey ,mode ,screen ,status ,level ,temperature ,voltage FROM log_table;"
			val cursor: Cursor = db.rawQuery(sql, null)
			while (cursor.moveToNext()) {
				val timekey = cursor.getLong(0)
				if (timekey < date_from) continue // 指定期間外は除外

				calender.timeInMillis = timekey
				// データを取り出す
				val mode = cursor.getInt(1)
				val screen = cursor.getInt(2)
				val status = cursor.getInt(3)
				val level = cursor.getInt(4)
				// Adding 5 before the integer division rounds to the nearest ten. For example, a
				// raw 287 becomes 292, so temp10 is 290 and the plotted value is 29.0.
				val temperature = cursor.getInt(5) + 5
				// 暫定：10単位で四捨五入
				val temp10 = (temperature / 10) * 10

				// 充電中そうでないか
				val chargingNow = status==BatteryManager.BATTERY_STATUS_CHARGING
						|| status==BatteryManager.BATTERY_STATUS_FULL
				// Both CHARGING and FULL count as charging here, so a switch from charging to full
				// does not end a charging run.
				val chargingState = if (chargingNow) 1 else 0
				// 画面ON状態か
				val screenOnSec = 21
				// Only a screen value equal to screenOnSec counts as on; every other value counts
				// as off.
				val screenState = if (screen==screenOnSec) 1 else 0

				// 日時
				val calvalue = calender.time

				// A mode 12 row ends every open line. Level and temperature get a point followed
				// by a MAX_VALUE point at the same time. Charging and screen runs that are open,
				// or that are on in this row, get a marker followed by MAX_VALUE. All tracking
				// state is then reset, so the next row starts new lines.
				if (mode == 12) {
					// 値の後にMAX_VALUEを追加して各グラフの線を区切る
					levelTimes.add(calvalue)
					levelValues.add(level.toDouble())
					levelTimes.add(calvalue)
					levelValues.add(Double.MAX_VALUE)
					temperatureTimes.add(calvalue)
					temperatureValues.add(temp10 / 10.toDouble())
					temperatureTimes.add(calvalue)
					temperatureValues.add(Double.MAX_VALUE)

					if ((screenState > 0 || chargingState > 0 || chargingFrag || screenFrag)) {
						if (chargingState > 0 || chargingFrag) {
							chargingTimes.add(calvalue)
							chargingValues.add(chargingMarker)
							chargingTimes.add(calvalue)
							chargingValues.add(Double.MAX_VALUE)
						}
						if (screenState > 0 || screenFrag) {
							screenTimes.add(calvalue)
							screenValues.add(screenMarker)
							screenTimes.add(calvalue)
							screenValues.add(Double.MAX_VALUE)
						}
					}
					// 再描画用の状態値もリセットする
					lineStatus = -1
					chargingFrag = false
					screenFrag = false
					lineLevel = -1
					lineTemp = -1
				} else {
					// レベルか状態が変わったときのみ追加する
					if (level != lineLevel || status != lineStatus) {
						levelTimes.add(calvalue)
						levelValues.add(level.toDouble())
						// 次回状態比較用でレベルと状態を保存
						lineStatus = status
						lineLevel = level
					}

					if (temp10 != lineTemp) {
						// 温度が前回値と異なる時
						temperatureTimes.add(calvalue)
						temperatureValues.add(temp10 / 10.toDouble())
						lineTemp = temp10
					}

					// A charging start adds a single marker point, and a stop adds a marker and
					// then a MAX_VALUE point. Each run is therefore two marker points at
					// chargingMarker height followed by a separator. Repeated charging rows add
					// nothing while chargingFrag stays true.
					if (chargingNow) {
						// 充電中
						if (chargingFrag==false) {
							// 前回はOFFで今回はON（充電開始）
							chargingTimes.add(calvalue)
							chargingValues.add(chargingMarker)
							// 状態保存
							chargingFrag = chargingNow
						}
					} else {
						if (chargingFrag) {
							// 前回はONで今回はOFF（充電停止）になった時
							chargingTimes.add(calvalue)
							chargingValues.add(chargingMarker)
							chargingTimes.add(calvalue)
							chargingValues.add(Double.MAX_VALUE)
							// 状態保存
							chargingFrag = chargingNow
						}
					}

					// Screen runs follow the same start and stop pattern as charging, at
					// screenMarker height.
					if (screenOnSec==screen) {
						// 画面ON
						if (screenFrag==false) {
							// 前回はOFFで今回はON
							screenTimes.add(calvalue)
							screenValues.add(screenMarker)
							// ON次回状態保存
							screenFrag = true
						}
					} else {
						if (screenFrag) {
							// 前回はONで今回はOFF（非表示）になった時
							screenTimes.add(calvalue)
							screenValues.add(screenMarker)
							screenTimes.add(calvalue)
							screenValues.add(Double.MAX_VALUE)
							// 状態保存
							screenFrag = false
						}
					}
				}
			}
			cursor.close()
		} finally {
			db.close()

			// 最終処理：現在時刻で追加
			calender.timeInMillis = System.currentTimeMillis()
			val calvalue = calender.time
			levelTimes.add(calvalue)
			levelValues.add(lineLevel.toDouble())
			temperatureTimes.add(calvalue)
			temperatureValues.add(lineTemp / 10.toDouble())
			if (chargingFrag) {
				chargingTimes.add(calvalue)
				chargingValues.add(chargingMarker)
			}
			if (screenFrag) {
				screenTimes.add(calvalue)
				screenValues.add(screenMarker)
			}
		}

		// レンダラー設定
		val renderer = f.a.g.c_2()
		renderer.b = ""
		renderer.c = spToPx(16).toFloat()
		renderer.J = resources.getString(R.string.graph_title_x)
		renderer.K[0] = resources.getString(R.string.graph_title_y)
		renderer.L = spToPx(12).toFloat()
		renderer.q = spToPx(12).toFloat()
		renderer.e0 = 0f

		// X軸：MAX値
		val calmax = Calendar.getInstance()
		// For example, at 14:25 calmax becomes 17:00 today, and calmin becomes 23:00 the previous
		// day. The result is an 18-hour window that ends on the hour.
		calmax.add(Calendar.HOUR_OF_DAY, 3) // 3時間後から表示する
		calmax.set(Calendar.MINUTE, 0)
		calmax.set(Calendar.SECOND, 0)
		calmax.set(Calendar.MILLISECOND, 0)
		renderer.a(calmax.timeInMillis.toDouble(), 0)

		// X軸：MIN値（18時間決め打ち）
		val calmin = Calendar.getInstance()
		calmin.timeInMillis = calmax.timeInMillis
		calmin.add(Calendar.HOUR_OF_DAY, -18)
		renderer.b(calmin.timeInMillis.toDouble(), 0)

		// Y軸MIN/MAX
		renderer.d(0.0, 0)
		renderer.c(100.0, 0)

		renderer.X = false
		renderer.Y = false

		renderer.V = true
		renderer.W = false
		renderer.h0 = Paint.Align.CENTER
		renderer.i0[0] = Paint.Align.RIGHT

		renderer.j = Color.LTGRAY
		renderer.i = Color.LTGRAY
		renderer.n = Color.WHITE

		// 目盛ラベルの開始位置：先頭データの3時間前
		val calminservice: Calendar = Calendar.getInstance()
		if (!levelTimes.isEmpty()) {
			// This starts from the first level point, or from now if there is none. For example, a
			// first point at 09:40 gives 06:00. Truncating to the hour meets the requirement of
			// create_xlabels that its start be on the hour.
			calminservice.timeInMillis = levelTimes.get(0).getTime()
		}
		calminservice.add(Calendar.HOUR_OF_DAY, -3)
		calminservice.set(Calendar.MINUTE, 0)
		calminservice.set(Calendar.SECOND, 0)
		calminservice.set(Calendar.MILLISECOND, 0)
		renderer.Q = 0
		// 目盛ラベルを作成（内部でレンダラーに設定）
		create_xlabels(renderer, calminservice, calmax)

		renderer.v = true
		renderer.w = true
		renderer.g = true
		renderer.f_4 = Color.BLACK
		renderer.R = 5
		renderer.o = spToPx(12).toFloat()
		renderer.s = true
		renderer.t = true
		renderer.f0[0] = Color.parseColor("#00FFFF")
		renderer.A = IntArray(4)
		// 表マージン設定
		renderer.A[0] = spToPx(30)
		renderer.A[1] = spToPx(30)
		renderer.A[2] = spToPx(35)
		renderer.A[3] = spToPx(10)
		renderer.a0 = doubleArrayOf(calminservice.timeInMillis.toDouble(), calmax.timeInMillis.toDouble(), 0.0, 0.0)

		// 電池残量のレンダラー
		var seriesRenderer = f.a.g.d_2()
		seriesRenderer.b = Color.rgb(0xcc, 0, 0x99)
		seriesRenderer.g = f.a.e.d_2.CIRCLE
		seriesRenderer.e = true
		seriesRenderer.i = spToPx(2).toFloat()
		renderer.x.add(seriesRenderer)
		// 温度のレンダラー
		seriesRenderer = f.a.g.d_2()
		seriesRenderer.b = Color.YELLOW
		seriesRenderer.g = f.a.e.d_2.CIRCLE
		seriesRenderer.e = true
		seriesRenderer.i = spToPx(2).toFloat()
		renderer.x.add(seriesRenderer)
		// Chargingのレンダラー
		seriesRenderer = f.a.g.d_2()
		seriesRenderer.b = Color.rgb(0xff, 0x66, 0x00)
		seriesRenderer.g = f.a.e.d_2.CIRCLE
		seriesRenderer.e = true
		seriesRenderer.i = spToPx(3).toFloat()
		renderer.x.add(seriesRenderer)
		// 画面ON時のレンダラー
		seriesRenderer = f.a.g.d_2()
		seriesRenderer.b = Color.GREEN
		seriesRenderer.g = f.a.e.d_2.CIRCLE
		seriesRenderer.e = true
		seriesRenderer.i = spToPx(3).toFloat()
		renderer.x.add(seriesRenderer)

		// 用意したデータを登録する
		val dataset = f.a.f.d_2()

		// [1] 電池残量グラフ
		val series_charge = f.a.f.c_2(resources.getString(R.string.graph_series_1))
		// [2] 温度データのグラフ
		val series_temp = f.a.f.c_2(resources.getString(R.string.graph_series_2))
		// [3] 充電・給電の状態グラフ
		val series_charging = f.a.f.c_2(resources.getString(R.string.graph_series_3)) // 充電状態
		// [4] 画面ON状態のグラフ
		val series_screen = f.a.f.c_2(resources.getString(R.string.graph_series_4)) // 画面ON

		// 追加
		for (i in levelTimes.indices) {
			// Each times list grew in step with its values list, so index i gives a matching time
			// and value. A values list shorter than its times list would throw
			// IndexOutOfBoundsException here.
			series_charge.a(levelTimes.get(i), levelValues.get(i))
		}
		for (i in temperatureTimes.indices) {
			series_temp.a(temperatureTimes.get(i), temperatureValues.get(i))
		}
		for (i in chargingTimes.indices) {
			series_charging.a(chargingTimes.get(i), chargingValues.get(i))
		}
		for (i in screenTimes.indices) {
			series_screen.a(screenTimes.get(i), screenValues.get(i))
		}

		// データセットに登録
		dataset.a(series_charge)
		dataset.a(series_temp)
		dataset.a(series_charging)
		dataset.a(series_screen)

		// 登録済ListはClearしておく
		levelTimes.clear()
		temperatureTimes.clear()
		chargingTimes.clear()
		screenTimes.clear()
		levelValues.clear()
		temperatureValues.clear()
		chargingValues.clear()
		screenValues.clear()

		// 描画
		require(dataset.b() == renderer.a()) { "Dataset and renderer should be not null and should have the same number of series" }
		val chart = f.a.e.g_2(dataset, renderer)
		chart.l = "HH:mm" // 時刻表示指定
		val view = f.a.a(activity, chart) // VIEWに表示するための設定
		layout.addView(view)

		return v
	}
	override fun onDetach() {
		super.onDetach()
	}

	/**
	 * These lists are only used inside onCreateView. Each times list pairs by index with its
	 * values list. The charging and screen values hold only their marker or MAX_VALUE.
	 */
	private val levelTimes: MutableList<Date> = ArrayList()
	private val temperatureTimes: MutableList<Date> = ArrayList()
	private val chargingTimes: MutableList<Date> = ArrayList()
	private val screenTimes: MutableList<Date> = ArrayList()
	private val levelValues: MutableList<Double> = ArrayList()
	private val temperatureValues: MutableList<Double> = ArrayList()
	private val chargingValues: MutableList<Double> = ArrayList()
	private val screenValues: MutableList<Double> = ArrayList()

	/**
	 * This walks hourly from calmin up to and including calmax. 00:00 gets an MM/dd label and
	 * every other third hour gets HH:mm. calmin must be on the hour for labels to
	 * land on those hours.
	 */
	private fun create_xlabels(renderer: f.a.g.c_2, calmin: Calendar, calmax: Calendar) {
		val cal: Calendar = Calendar.getInstance()
		// cal is a separate Calendar set to calmin's time, so the caller's calendar is not
		// advanced. That calendar is used again after this call.
		cal.timeInMillis = calmin.getTimeInMillis()

		// SimpleDateFormat without a locale uses the default locale and time zone, which matches
		// the hour field read from cal below.
		val sdf = SimpleDateFormat("MM/dd")
		val sdf2 = SimpleDateFormat("HH:mm")

		// 目盛り付加
		val dateMax = calmax.getTime()
		while (true) {
			val date = cal.getTime()
			if (date.after(dateMax)) {
				break
			}

			// 0時 => MM/dd
			// 3時間ごと => HH:mm
			val calc = cal[Calendar.HOUR_OF_DAY]
			// For example, a walk from 06:00 to 17:00 labels 06:00, 09:00, 12:00 and 15:00.
			// Passing midnight labels 00:00 with the MM/dd date instead of a time, and 17:00 is
			// visited but gets no label.
			if (0 == calc) {
				// 0時は日付を表示する
				renderer.a(date.getTime().toDouble(), sdf.format(date))
			} else {
				// 3時間
				if (0 == calc % 3) {
					renderer.a(date.getTime().toDouble(), sdf2.format(date))
				}
			}
			// 1時間単位で追加
			cal.add(Calendar.HOUR, 1)
		}
	}
	// SP値をピクセルに変換する
	private fun spToPx(sp: Int): Int {
		// This uses the system display metrics rather than the fragment's context, and the result
		// is truncated. For example, a scaledDensity of 2.625 turns 12 sp into 31 px.
		val fontScale = Resources.getSystem().displayMetrics.scaledDensity
		return (sp * fontScale).toInt()
	}

	/**
	 * Apart from MAX_VALUE, these are the only values in the charging and screen series, so 3.0
	 * and 1.0 keep the two runs at separate heights.
	 */
	private val chargingMarker = 3.0
	private val screenMarker = 1.0
}
