/*
 * Follows a reminder from a tap on a list row, through DialogReminder and reminder_file, to the
 * scheduled alarm and its notification. Before each test, every table gets the same times relative
 * to now, repeated for weekday, weekend and a holiday range two to four days ahead. The rows shown
 * therefore do not depend on the day the test runs. Rows are tapped with performItemClick,
 * captured dialog intents are rebuilt into activities, and refusals are read from the snackbar or
 * from no activity being started.
 */
package com.gardevia.timetobus

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    /**
     * Lazy, so each time is computed when schedule first uses it, after middayZone has run, not
     * when JUnit constructs the class.
     */
    private val gone by lazy { inMinutes(-30) }
    private val soon by lazy { inMinutes(10) }
    private val later by lazy { inMinutes(40) }
    private val last by lazy { inMinutes(90) }

    @Before
    fun schedule() {
        middayZone()
        // the same departures on every day type; a holiday range still ahead. The second list of
        // each page has more gone buses than the first has rows, so each list needs its own next bus.
        val holiday = "holiday${date(2)}-${date(4)}"
        // Every time is written three times, once each for N, Y and the holiday range, so four
        // times become twelve rows.
        fun rows(times: List<String>) = listOf("N", "Y", holiday).flatMap { flag -> times.map { Row(it, flag) } }
        // On screen this gives row 0 gone, row 1 in 10 minutes, row 2 in 40 and row 3 in 90.
        val first = rows(listOf(gone, soon, later, last))
        // Five of these six have departed, and the only coming bus, 50 minutes ahead, sits at
        // index 5.
        val second = rows(listOf(-120, -90, -60, -45, -20, 50).map(::inMinutes))
        // Even-indexed tables get the four-time set and odd ones the six-time set, matching the
        // first and second list of each page.
        writeDatabase(appDatabase(), TABLES.withIndex().associate { (i, table) -> table to if (i % 2 == 0) first else second })
    }

    /**
     * Without POST_NOTIFICATIONS, a tap asks for the permission instead of opening the dialog.
     */
    private fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Clicks the row view at that position through the list's item-click path, then lets the
     * resulting work run.
     */
    private fun tap(list: ListView, position: Int) {
        list.performItemClick(list.row(position), position, 0)
        settle()
    }

    @Test
    fun reminderIsSetStoredShownAndNotified() {
        grant()
        val activity = launch()
        // Row 2 is 40 minutes ahead, far enough for a 10-minute lead.
        tap(activity.page().firstListView, 2)

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(DialogReminder::class.java.name, started.intent.component!!.className)
        assertEquals(later, started.intent.getStringExtra("selectedGreenTime"))
        // The day type passed on is today's: "Y" on a weekend, "N" otherwise.
        assertEquals(if (isWeekend()) "Y" else "N", started.intent.getStringExtra("selectedIsSunday"))
        assertEquals("Irt_Omsk", started.intent.getStringExtra("selectedDirection"))

        val dialog = Robolectric.buildActivity(DialogReminder::class.java, started.intent).setup().get()
        dialog.view<View>(R.id.option10).performClick()
        dialog.view<View>(R.id.okButton).performClick()
        val result = shadowOf(dialog)
        assertTrue(dialog.isFinishing)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertTrue(result.resultIntent.getBooleanExtra("snackbar_result", false))

        // The expected alert is today's departure minus 10 minutes, so 12:40 gives 12:30.
        val alert = todayAt(later, -10)
        val prefs = context.getSharedPreferences("reminder_file", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("isReminderOn", false))
        assertEquals(later, prefs.getString("reminderTime", null))
        assertEquals("Irt_Omsk", prefs.getString("reminderDirection", null))
        assertEquals(String.format("%02d:%02d", alert[Calendar.HOUR_OF_DAY], alert[Calendar.MINUTE]), prefs.getString("reminderAlertTime", null))

        // a result that brings no data gets the plain snackbar
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        settle()
        assertEquals("", activity.snackbarText())
        // The real result then shows the dialog's own message in the snackbar.
        shadowOf(activity).receiveResult(started.intent, result.resultCode, result.resultIntent)
        settle()
        assertEquals(result.resultIntent.getStringExtra("snackbar_message"), activity.snackbarText())
        val list = activity.page().firstListView
        // Only the row that holds the reminder shows the bell icon.
        assertEquals(View.VISIBLE, list.row(2).findViewById<View>(R.id.status_icon)!!.visibility)
        assertEquals(View.GONE, list.row(3).findViewById<View>(R.id.status_icon)!!.visibility)

        // The alarm must fire at the alert's exact millisecond; sending its PendingIntent by hand
        // runs ReminderReceiver.
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(alert.timeInMillis, alarm.triggerAtMs)
        alarm.operation!!.send()
        settle()
        // single requires exactly one posted notification.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertTrue(shadowOf(notification).contentText.toString().contains(later))
    }

    @Test
    fun eachPageOpensTheReminderForItsOwnTables() {
        grant()
        val activity = launch()
        val tabs = activity.view<TabLayout>(R.id.tabLayout)
        val box = activity.view<CheckBox>(R.id.sundayCheckBox)
        for ((tab, tables) in listOf(0 to "Irt_Omsk Omsk_Irt", 1 to "Rozovka_Omsk Omsk_Rozovka", 2 to "Achair_Omsk Omsk_Achair")) {
            tabs.getTabAt(tab)!!.select()
            settle()
            // the Ачаир page takes only Sunday for the weekend box
            if (tab == 2) box.isChecked = Calendar.getInstance()[Calendar.DAY_OF_WEEK] == Calendar.SUNDAY
            // Row 3 of the first list is 90 minutes ahead and row 5 of the second is 50 minutes
            // ahead, so both allow a reminder.
            val opened = listOf(activity.page().firstListView to 3, activity.page().secondListView to 5).map { (list, row) ->
                tap(list, row)
                shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra("selectedDirection")
            }
            // Each page must report its own two tables, in list order.
            assertEquals(tables, opened.joinToString(" "))
        }
    }

    @Test
    fun pagesRefuseTheReminderWhenItCannotCome() {
        grant()
        val activity = launch()
        val list = activity.page().firstListView

        // Row 1 leaves 10 minutes, less than the 15 the page requires, so a snackbar refuses it.
        tap(list, 1)
        assertEquals("До отправления осталось менее 15 минут", activity.snackbarText())
        // A departed row points the user to the first bus that still allows a reminder, which is
        // later, not soon.
        tap(list, 0)
        assertEquals("Напоминание доступно для маршрута в $later и позднее", activity.snackbarText())

        // Flipping the weekend box shows the day type that is not today's, and a tap there starts
        // no dialog; the box is flipped back before the holiday check.
        activity.view<CheckBox>(R.id.sundayCheckBox).performClick()
        settle()
        tap(activity.page().firstListView, 3)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        activity.view<CheckBox>(R.id.sundayCheckBox).performClick()

        // Ticking the holiday box shows the range that starts in two days, and its rows refuse a
        // reminder too.
        activity.view<CheckBox>(R.id.holidayCheckBox).performClick()
        settle()
        tap(activity.page().firstListView, 3)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun withoutNotificationPermissionASnackbarOffersTheAppSettings() {
        val activity = launch()
        tap(activity.page().firstListView, 3)

        // the page asks for the permission instead of opening the dialog
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivityForResult.intent.action)
        // The snackbar's action opens this app's details page in system settings, where
        // notifications can be turned on.
        assertEquals(context.getString(R.string.to_enable_notifications), activity.snackbarText())
        activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action)!!.performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.gardevia.timetobus", settings.dataString)
    }

    @Test
    fun anAlertTimeThatHasPassedSetsNothing() {
        // A departure 12 minutes ahead with a 15-minute lead puts the alert 3 minutes in the past.
        val dialog = Robolectric.buildActivity(DialogReminder::class.java,
            Intent(context, DialogReminder::class.java).putExtra("selectedGreenTime", inMinutes(12))
                .putExtra("selectedIsSunday", "N").putExtra("selectedDirection", "Irt_Omsk")).setup().get()
        dialog.view<View>(R.id.option15).performClick()
        dialog.view<View>(R.id.okButton).performClick()

        // A refusal still comes back as RESULT_OK; only snackbar_result is false.
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).resultCode)
        assertTrue(!shadowOf(dialog).resultIntent.getBooleanExtra("snackbar_result", true))
        // Nothing is written to reminder_file and no alarm is scheduled.
        assertTrue(context.getSharedPreferences("reminder_file", Context.MODE_PRIVATE).all.isEmpty())
        assertNull(shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
    }
}
