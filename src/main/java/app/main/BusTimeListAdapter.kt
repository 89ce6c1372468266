/*
 * Fills a list with one row per bus departure time for one direction and day type. Each row shows
 * the hours and minutes left until that departure, or a gray notice once the bus has left, plus a
 * bell icon on the row that matches the saved reminder. The constructor reads the screen width and
 * the reminder settings. getView reloads the reminder settings for every row, so a reminder whose
 * alert time has passed is cleared from SharedPreferences while the list is drawn. Rows reuse
 * inflated views through a ViewHolder kept in each view's tag, and comments is indexed by the same
 * positions as titles.
 */
package app.main

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.gardevia.timetobus.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * titles hold departure times as HH:mm text that is both shown and parsed; direction and isSunday
 * are used only in substring checks against the stored reminder strings.
 */
class BusTimeListAdapter(private val context: Activity,
                                  private val titles: Array<String>,
                                  private val comments: Array<String>,
                                  private val direction: String,
                                  private val isSunday: String) : BaseAdapter() {

    private var inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var isReminderOn = false
    private var screenWidth = 0
    /**
     * These are assigned in init through loadReminderSettings, so getView never reads them
     * uninitialized.
     */
    private lateinit var reminderDirection: String
    private lateinit var reminderTime: String
    private lateinit var reminderIsSunday: String
    private lateinit var reminderAlertTime: String
    /**
     * Name of the private SharedPreferences file that loadReminderSettings reads, and clears
     * entirely once the alert time has passed.
     */
    private val prefs_reminder_file_name = "reminder_file"


    init {
        // получаем ширину экрана
        val metrics = DisplayMetrics()
        context.windowManager.defaultDisplay.getMetrics(metrics)
        // Width in physical pixels; in getView, a width of 720 or less picks the smaller set of
        // font sizes.
        screenWidth = metrics.widthPixels
        loadReminderSettings()
    }

    /**
     * Reads the reminder flag and its four strings. An absent key gives null, and toString turns
     * that into the text "null", so a missing reminderAlertTime makes the parse below throw, and
     * that exception is only logged.
     */
    private fun loadReminderSettings() {
        //Получение данных файла отправки
        val reminderPrefs = context.getSharedPreferences(prefs_reminder_file_name, Context.MODE_PRIVATE)
        isReminderOn = reminderPrefs.getBoolean("isReminderOn", false)
        reminderTime = reminderPrefs.getString("reminderTime", null).toString()
        reminderDirection = reminderPrefs.getString("reminderDirection", null).toString()
        reminderIsSunday = reminderPrefs.getString("reminderIsSunday", null).toString()
        reminderAlertTime = reminderPrefs.getString("reminderAlertTime", null).toString()
        //Проверка вермени напоминания, при слишком ранней очистки SharedPreferences
        if (isReminderOn) {
        // Alert time and current time are both parsed with HH:mm as clock times on the same base
        // day. For example, alert 08:15 with now 08:20 gives alert <= now, so the whole file is
        // cleared, not just the flag. Alert 08:30 with now 08:20 leaves the reminder on.
        val c = Calendar.getInstance()
        val hour = c[Calendar.HOUR_OF_DAY]
        val minute = c[Calendar.MINUTE]
        val nowTime = "$hour:$minute"
        val sdf = SimpleDateFormat("HH:mm")
        try {
            val alertTime = sdf.parse(reminderAlertTime)
            val nowTimeParse = sdf.parse(nowTime)
            if (alertTime!!.time <= nowTimeParse.time) {
                val editor = reminderPrefs.edit()
                editor.clear()
                editor.apply()
                isReminderOn = false
            }
        } catch (e: ParseException) { e.printStackTrace() } }
    }

    override fun getCount(): Int {
        return titles.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val holder: ViewHolder
        val rowView: View?
        rowView = if (convertView == null) {
            holder = ViewHolder()
            val view = inflater.inflate(R.layout.bus_schedule_list_item, null)
            // Locate the TextViews in bus_schedule_list_item.xml
            holder.iconView = view.findViewById<ImageView>(R.id.bus_icon)!!
            holder.titleView = view.findViewById<TextView>(R.id.time_title)!!
            holder.noTimeView = view.findViewById<TextView>(R.id.no_time_text)!!
            holder.hoursView = view.findViewById<TextView>(R.id.hours_number)!!
            holder.hoursLabelView = view.findViewById<TextView>(R.id.hour)!!
            holder.minutesView = view.findViewById<TextView>(R.id.minutes_number)!!
            holder.minutesLabelView = view.findViewById<TextView>(R.id.minute)!!
            holder.commentView = view.findViewById<TextView>(R.id.bus_time_comment)!!
            holder.statusIcon = view.findViewById<ImageView>(R.id.status_icon)!!
            // Store the holder with the view.
            view.tag = holder
            view
        } else {
            holder = convertView.tag as ViewHolder
            convertView
        }

        //Иконка "напоминание"
        // Load reminder settings from SharedPreferences
        loadReminderSettings()

        // Settings are reloaded per row so a reminder set or expired since construction shows on
        // redraw. The bell appears only when the stored direction, time and day strings contain
        // this adapter's direction, this row's title and isSunday; for example, stored time
        // "14:05" contains title "14:05".
        if (isReminderOn) {
            if (reminderDirection.contains(direction, ignoreCase = false) && reminderTime.contains(titles[position], ignoreCase = false) &&
                reminderIsSunday.contains(isSunday, ignoreCase = false)) {
                holder.statusIcon.setImageResource(R.drawable.notifications_active_24px)
                holder.statusIcon.visibility = View.VISIBLE
                holder.statusIcon.setColorFilter(ContextCompat.getColor(context, R.color.orange_a200))
            } else {
                // Hidden explicitly in both branches because a recycled row may still show the
                // bell from another position.
                holder.statusIcon.visibility = View.GONE
            }
        } else {
            holder.statusIcon.visibility = View.GONE
        }

        //Корректировка комментария для для надписи "Нет рейса"
        val comment: String = if (comments[position].contains("N", ignoreCase = false)) "" else comments[position]
        // A comment containing a capital N is replaced by empty text; any other comment is shown
        // unchanged.
        holder.commentView.text = comment
        holder.titleView.text = titles[position]

        //Установка цвета для времени
        val c = Calendar.getInstance()
        val hour = c[Calendar.HOUR_OF_DAY] // Calendar.HOUR при 12-часовом формате
        val minute = c[Calendar.MINUTE]
        // Hour and minute are joined without zero padding and parsed with the same HH:mm pattern
        // as the bus time, so both land on the same base day and their difference stays under 24
        // hours.
        val nowTime = "$hour:$minute"
        val busTime: String = titles[position]
        val sdf = SimpleDateFormat("HH:mm")
        try {
            val d1 = sdf.parse(busTime)
            val d2 = sdf.parse(nowTime)

            // Get msec from each, and subtract.
            val different = d1.time - d2.time
            // The difference is split into whole hours and remaining minutes. For example, bus
            // 15:30 at now 13:20 gives 7,800,000 ms, which is 2 hours and 10 minutes. A departure
            // earlier than now gives a negative difference, e.g. -90 minutes yields -1 hour and
            // -30 minutes.
            val elapsedHours = different / 3600000 % 24
            val elapsedMinutes = different / 60000 % 60
            // Any positive part means the bus is still ahead; a departure equal to now gives 0 and
            // 0 and falls to the departed branch.
            if (elapsedHours > 0 || elapsedMinutes > 0) {
                // Under an hour left shows only minutes, e.g. 45 for bus 14:05 at 13:20.
                if (elapsedHours == 0L && elapsedMinutes > 0) {
                    // Every branch sets the visibility of all countdown views, since a recycled
                    // row may carry the layout of another branch.
                    holder.noTimeView.visibility = View.GONE
                    holder.hoursView.visibility = View.GONE
                    holder.hoursLabelView.visibility = View.GONE
                    holder.minutesView.visibility = View.VISIBLE
                    holder.minutesLabelView.visibility = View.VISIBLE
                    holder.minutesView.text = elapsedMinutes.toString()
                    holder.minutesView.setTextColor(ContextCompat.getColor(context, R.color.green_a700))
                    holder.minutesLabelView.setTextColor(ContextCompat.getColor(context, R.color.green_a700))
                } else {
                    // Whole hours with zero minutes show only hours, e.g. 2 for bus 15:20 at
                    // 13:20; any other mix shows both hours and minutes.
                    @Suppress("CascadeIf")
                    if (elapsedHours > 0 && elapsedMinutes == 0L) {
                        holder.noTimeView.visibility = View.GONE
                        holder.hoursView.visibility = View.VISIBLE
                        holder.hoursLabelView.visibility = View.VISIBLE
                        holder.hoursView.text = elapsedHours.toString()
                        holder.hoursView.setTextColor(ContextCompat.getColor(context, R.color.green_a700))
                        holder.hoursLabelView.setTextColor(ContextCompat.getColor(context, R.color.green_a700))
                        holder.minutesView.visibility = View.GONE
                        holder.minutesLabelView.visibility = View.GONE
                    } else {
                        holder.noTimeView.visibility = View.GONE
                        holder.hoursView.visibility = View.VISIBLE
                        holder.hoursLabelView.visibility = View.VISIBLE
                        holder.hoursView.text = elapsedHours.toString()
                        holder.hoursView.setTextColor(ContextCompat.getColor(context, R.color.green_a700))
                        holder.hoursLabelView.setTextColor(ContextCompat.getColor(context, R.color.green_a700))
                        holder.minutesView.visibility = View.VISIBLE
                        holder.minutesLabelView.visibility = View.VISIBLE
                        holder.minutesView.text = elapsedMinutes.toString()
                        holder.minutesView.setTextColor(ContextCompat.getColor(context, R.color.green_a700))
                        holder.minutesLabelView.setTextColor(ContextCompat.getColor(context, R.color.green_a700))
                    }
                }
            } else {
                // The bus has departed or is departing now, so the gray today_bus_was text
                // replaces the hidden countdown.
                holder.noTimeView.textSize = 24f
                holder.noTimeView.setText(R.string.today_bus_was)
                holder.noTimeView.setTextColor(ContextCompat.getColor(context, R.color.grey_400))
                holder.noTimeView.visibility = View.VISIBLE
                holder.hoursView.visibility = View.GONE
                holder.hoursLabelView.visibility = View.GONE
                holder.minutesView.visibility = View.GONE
                holder.minutesLabelView.visibility = View.GONE
            }
            // Размер срифта для 720px
            if (screenWidth <= 720) {
                    holder.titleView.textSize = 30f
                    holder.hoursView.textSize = 24f
                    holder.minutesView.textSize = 24f
            } else {
                    holder.titleView.textSize = 38f
                    holder.hoursView.textSize = 28f
                    holder.minutesView.textSize = 28f
            }
            // Like the sizes above, this runs only when both times parsed; on ParseException none
            // of the countdown or size settings run.
            holder.commentView.textSize = 10f
        } catch (e: ParseException) {
        }

        return rowView
    }

    /**
     * Holds the row's child views found at inflation, so recycled rows need no findViewById calls.
     */
    class ViewHolder {
        lateinit var iconView: ImageView
        lateinit var titleView: TextView
        lateinit var noTimeView: TextView
        lateinit var hoursView: TextView
        lateinit var hoursLabelView: TextView
        lateinit var minutesView: TextView
        lateinit var minutesLabelView: TextView
        lateinit var commentView: TextView
        lateinit var statusIcon: ImageView
    }
}
