/*
 * Builds the alert moment from today's date, the departure's hour and minute and the chosen lead,
 * then compares it with the current time. Only a moment still in the future is stored and
 * scheduled. Both outcomes finish with RESULT_OK, so the caller tells success from refusal by the
 * snackbar_result extra, never by the result code.
 */
package com.gardevia.timetobus

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.binding.OptionGroupDialogBinding
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Reminder for the departure the page passes in selectedGreenTime ("HH:mm"), of the table
 * selectedDirection and day type selectedIsSunday. The positive button stores the reminder in
 * reminder_file, where BusTimeListAdapter reads it, and sets the alarm that ReminderReceiver
 * answers; the page shows the snackbar_message of the result.
 */
class DialogReminder : AppCompatActivity() {

    /**
     * Kept as a field because setReminder reads the checked option after onCreate has returned.
     */
    private lateinit var binding: OptionGroupDialogBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = OptionGroupDialogBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // orEmpty turns a missing extra into an empty string; the same value is shown and later
        // passed to setReminder.
        val busTime = intent.getStringExtra("selectedGreenTime").orEmpty()
        binding.bodyText.text = "Отправление в $busTime"
        // Cancel finishes without setResult, so the caller gets RESULT_CANCELED and no snackbar
        // data.
        binding.negativeButton.setOnClickListener { finish() }
        binding.positiveButton.setOnClickListener { setReminder(busTime) }
    }

    private fun setReminder(busTime: String) {
        // Минут до отправления
        val leadMinutes = when (binding.optionGroup.checkedRadioButtonId) {
            // If none of the three options is checked, the lead is 0 and the alert falls on the
            // departure minute itself.
            binding.firstOption.id -> 15
            binding.secondOption.id -> 10
            binding.thirdOption.id -> 5
            else -> 0
        }
        // Expects "HH:mm" with two parts: "07:40" gives hour 7 and minute 40.
        val (hour, minute) = busTime.split(":").map { it.trim().toInt() }
        // Starts from the current date, so the alert is always for today; a departure earlier than
        // now never rolls over to tomorrow.
        val alert = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // Calendar carries the subtraction across the hour: 07:05 with a 10-minute lead
            // becomes 06:55.
            add(Calendar.MINUTE, -leadMinutes)
        }
        val result = Intent()
        // An alert equal to the current moment counts as passed, and in that branch nothing is
        // stored or scheduled.
        if (!alert.after(Calendar.getInstance())) {
            result.putExtra("snackbar_result", false)
            result.putExtra("snackbar_message", "Время напоминания уже прошло, выберите другое")
        } else {
            val alertTime = SimpleDateFormat("HH:mm").format(alert.time)
            // Every reminder writes the same keys, so the file holds only the latest reminder;
            // apply saves in the background.
            getSharedPreferences("reminder_file", MODE_PRIVATE).edit()
                .putBoolean("isReminderOn", true)
                .putString("reminderTime", busTime)
                .putString("reminderDirection", intent.getStringExtra("selectedDirection"))
                .putString("reminderIsSunday", intent.getStringExtra("selectedIsSunday"))
                .putString("reminderAlertTime", alertTime)
                .apply()
            val alarmIntent = Intent(this, ReminderReceiver::class.java)
                .putExtra("reminderTime", busTime)
            // Request code 0 together with FLAG_UPDATE_CURRENT makes every reminder reuse one
            // PendingIntent. A new reminder therefore replaces the earlier alarm and its
            // reminderTime extra instead of adding a second one.
            val pendingIntent = PendingIntent.getBroadcast(
                this, 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Неточный будильник: особого разрешения не нужно
            val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device if it is asleep.
            alarmManager.set(AlarmManager.RTC_WAKEUP, alert.timeInMillis, pendingIntent)
            result.putExtra("snackbar_result", true)
            result.putExtra("snackbar_message", "Напоминание об автобусе в $busTime придёт в $alertTime")
        }
        // Both branches reach this point, so a refused reminder is also returned as RESULT_OK.
        setResult(RESULT_OK, result)
        finish()
    }
}
