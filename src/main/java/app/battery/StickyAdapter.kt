/*
 * Feeds a sticky-header list of BatteryRecord rows, grouping them under one header per local
 * calendar day. getHeaderId and getHeaderView both derive the day from getDateKey, so records with
 * equal keys share a header. Both views recycle convertView and keep their child lookups in a
 * holder stored in the view's tag. Each row shows the time, level, temperature scaled by 10,
 * voltage scaled by 1000, and a colored status message.
 */
package app.battery

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.torroro.batterylogger.R
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter
import java.text.SimpleDateFormat
import java.util.Calendar

// スティッキーヘッダーを実装するためのArrayAdapter
class StickyAdapter(context: Context, resource: Int, list: List<BatteryRecord>) :
        ArrayAdapter<BatteryRecord>(context, resource, list), StickyListHeadersAdapter
{
    // インフレーター
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * ViewHolder class
     */
    class HeaderViewHolder(view: View) {
        // Looked up once per inflated header, so recycled headers skip findViewById.
        val dateText: TextView =
                view.findViewById(R.id.textDate)
    }

    /**
     * ViewHolder class
     */
    class ItemViewHolder(view: View) {
        val timeText: TextView =
                view.findViewById(R.id.tvTime)
        val levelText: TextView =
                view.findViewById(R.id.tvLevel)
        val temperatureText: TextView =
                view.findViewById(R.id.tvTemperature)
        val voltageText: TextView =
                view.findViewById(R.id.tvVoltage)
        val messageText: TextView =
                view.findViewById(R.id.tvMessage)
    }

    /**
     * スティッキーヘッダーの表示テキストのセット
     */
    @SuppressLint("SetTextI18n", "InflateParams")
    override fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: HeaderViewHolder

        // A non-null convertView was built by this branch earlier, so its tag already holds a
        // HeaderViewHolder.
        if (convertView == null) {
            // 初回のみ処理（大量データの描画の効率化）
            view = inflater.inflate(R.layout.list_separator, null)

            holder = HeaderViewHolder(view)
            view.tag = holder
        } else {
            // 対応するビューから初期化
            view = convertView
            holder = convertView.tag as HeaderViewHolder
        }
        // 日付キーから年月日を算出（月は0始まりのため+1）
        val dateKey = getDateKey(position)
        // Example: a key of Y*10000 + 2*100 + 5 gives year Y, month (Y*100 + 2) - Y*100 + 1 = 3
        // and day 5.
        val year = dateKey / 10000
        val month = (dateKey / 100) - (year * 100) + 1
        val day = dateKey % 100

        holder.dateText.text = "$year/$month/$day"

        return view
    }

    /**
     * スティッキーヘッダーのIDを返す（日付単位）
     */
    override fun getHeaderId(position: Int): Long {
        // Every record on the same local day gets the same ID, which is what makes the library
        // group them under one header.
        return getDateKey(position).toLong()
    }

    /**
     * 日付キー（年*10000 + 月*100 + 日）の作成
     */
    fun getDateKey(position: Int): Int {
        val item = getItem(position) as BatteryRecord
        val time = item.recordTime

        // Calendar.getInstance uses the device's default time zone, so day boundaries follow local
        // time.
        val cal = Calendar.getInstance()
        cal.timeInMillis = time
        // Month is at most 11 and the day at most 31, so the lower four digits stay below 10000
        // and the year divides back out cleanly.
        return (cal.get(Calendar.YEAR) * 10000) +
                (cal.get(Calendar.MONTH) * 100) +
                (cal.get(Calendar.DATE))
    }

    /**
     * データ一覧の要素のテキストのセット
     */
    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val record = getItem(position) as BatteryRecord

        val view: View
        val holder: ItemViewHolder

        if (convertView == null) {
            // 初回のみ処理（大量データの描画の効率化）
            view = inflater.inflate(R.layout.list_data, parent, false)

            // The holder must be attached to the tag here, because the cast in the else branch
            // relies on it for recycled rows.
            holder = ItemViewHolder(view)
            view.tag = holder
        } else {
            // 対応するビューから初期化
            view = convertView
            holder = convertView.tag as ItemViewHolder
        }

        // Time
        val cal = Calendar.getInstance()
        cal.timeInMillis = record.recordTime
        // HH gives a 24-hour clock, so 13:05:09 is shown as is, not as 1:05:09.
        val formatter = SimpleDateFormat("HH:mm:ss")
        holder.timeText.text = formatter.format(cal.time)

        // level
        holder.levelText.text = String.format("%3d", record.level) + "%"

        // Temperature
        holder.temperatureText.text = String.format("%.1f", (record.temperature.toFloat() / 10)) + "℃ "

        // Voltage
        holder.voltageText.text = String.format("%.3f", (record.voltage.toFloat() / 1000)) + "V"

        // status
        when (record.status) {
            // Codes 31 and 32 share a pink color, 33 and 34 a blue one.
            31 -> {
                holder.messageText.setText(R.string.list_status_plugged)
                holder.messageText.setTextColor(Color.rgb(244, 179, 194))
            }
            32 -> {
                holder.messageText.setText(R.string.list_status_full)
                holder.messageText.setTextColor(Color.rgb(244, 179, 194))
            }
            33 -> {
                holder.messageText.setText(R.string.list_status_unplugged)
                holder.messageText.setTextColor(Color.rgb(160, 216, 239))
            }
            34 -> {
                holder.messageText.setText(R.string.list_status_consuming)
                holder.messageText.setTextColor(Color.rgb(160, 216, 239))
            }
            else -> {
                // Clearing is needed because a recycled row would otherwise still show the
                // previous record's message.
                holder.messageText.text = ""
            }
        }

        return view
    }
}
