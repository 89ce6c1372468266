/*
 * Robolectric tests of the schedule rules: the countdown, comment and reminder bell that
 * BusTimeListAdapter puts on a row, where MainActivity's lists start, when a holiday range covers
 * today, and when the bundled database replaces the app's copy. Row tests build the adapter
 * directly, while page tests seed the database and preferences and then launch the activity. Tests
 * that depend on the clock call middayZone first, since inMinutes reads the time zone it sets.
 */
package com.gardevia.timetobus

import android.content.Context.MODE_PRIVATE
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import app.main.BusTimeListAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ScheduleRulesTest {
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).get() }

    private fun adapter(titles: List<String>, comments: List<String> = titles.map { "" }, direction: String = "Irt_Omsk", day: String = "N") =
        BusTimeListAdapter(activity, titles.toTypedArray(), comments.toTypedArray(), direction, day)

    private fun BusTimeListAdapter.row(position: Int): View = getView(position, null, FrameLayout(activity))!!

    /**
     * Hidden and gone parts both give null, so each expected list states which parts show and what
     * they read.
     */
    private fun View.shown(id: Int): String? = findViewById<android.widget.TextView>(id)!!.let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    @Test
    fun countdownShowsMinutesHoursBothOrGone() {
        middayZone()
        val rows = adapter(listOf(inMinutes(5), inMinutes(120), inMinutes(125), inMinutes(0), inMinutes(-5)),
            listOf("через Красноярку", "N", "", "", ""))
        // The expected lists follow this order. Row 2, 125 minutes ahead, reads 2 hours and 5
        // minutes; at 120 the minutes part is dropped, and at 5 the hours part is dropped.
        val parts = listOf(R.id.no_time_text, R.id.hours_number, R.id.minutes_number)

        assertEquals(listOf(null, null, "5"), parts.map { rows.row(0).shown(it) })
        assertEquals(listOf(null, "2", null), parts.map { rows.row(1).shown(it) })
        assertEquals(listOf(null, "2", "5"), parts.map { rows.row(2).shown(it) })
        // A departure in the current minute already counts as gone.
        assertEquals(listOf("Уехал", null, null), parts.map { rows.row(3).shown(it) })
        assertEquals(listOf("Уехал", null, null), parts.map { rows.row(4).shown(it) })
        assertEquals("через Красноярку", rows.row(0).text(R.id.bus_time_comment))
        // Row 1's comment was the text N, which the row shows as empty.
        assertEquals("", rows.row(1).text(R.id.bus_time_comment))
    }

    @Test
    fun bellMarksOnlyTheRemindedRowAndAPassedReminderIsCleared() {
        middayZone()
        val times = listOf(inMinutes(40), inMinutes(60))
        val reminder = context.getSharedPreferences("reminder_file", MODE_PRIVATE)
        // The reminder is for the departure 40 minutes ahead, with its alert 30 minutes ahead,
        // going Irt_Omsk on a day flagged N.
        reminder.edit().putBoolean("isReminderOn", true).putString("reminderTime", times[0])
            .putString("reminderDirection", "Irt_Omsk").putString("reminderIsSunday", "N")
            .putString("reminderAlertTime", inMinutes(30)).commit()
        fun bells(direction: String, day: String) =
            adapter(times, direction = direction, day = day).let { a -> times.indices.map { a.row(it).findViewById<View>(R.id.status_icon)!!.visibility == View.VISIBLE } }

        assertEquals(listOf(true, false), bells("Irt_Omsk", "N"))
        // Another direction or day flag gets no bell, so time, direction and day must all match.
        assertEquals(listOf(false, false), bells("Omsk_Irt", "N"))
        assertEquals(listOf(false, false), bells("Irt_Omsk", "Y"))

        // An alert in the current minute marks the reminder as passed, even though its departure
        // is still 40 minutes off; showing the rows then clears it, every key included.
        reminder.edit().putString("reminderAlertTime", inMinutes(0)).commit()
        assertEquals(listOf(false, false), bells("Irt_Omsk", "N"))
        assertTrue(reminder.all.isEmpty())
    }

    @Test
    fun listsStayAtTheTopWhenAllBusesAreGoneOrTheFirstIsStillToCome() {
        middayZone()
        val day = if (isWeekend()) "Y" else "N"
        // Irt_Omsk holds ten departures from 200 down to 20 minutes ago, in rising time order;
        // Omsk_Irt holds ten from 20 to 200 minutes ahead, all on today.
        writeDatabase(appDatabase(), mapOf(
            "Irt_Omsk" to (10 downTo 1).map { Row(inMinutes(-20 * it), day) },
            "Omsk_Irt" to (1..10).map { Row(inMinutes(20 * it), day) }))
        val page = launch().page()

        assertEquals(0, page.firstListView.firstVisiblePosition)
        assertEquals(0, page.secondListView.firstVisiblePosition)
        // Row 9, 20 minutes ago, reads as gone, so the first list is the all-gone Irt_Omsk.
        assertEquals("Уехал", page.firstListView.row(9).text(R.id.no_time_text))
    }

    @Test
    fun holidayRangeIncludesItsFirstAndLastDay() {
        middayZone()
        // Today is the first day of one range and the last day of the other.
        for ((from, to) in listOf(0 to 2, -2 to 0)) {
            val box = holidayLaunch(from, to).view<CheckBox>(R.id.holidayCheckBox)
            assertTrue("$from..$to", box.isShown && box.isChecked)
        }
    }

    @Test
    fun bundledDatabaseReplacesTheLocalCopyOnlyWhenItIsNewer() {
        val versions = context.getSharedPreferences("versions_file", MODE_PRIVATE)
        fun localTimes(): List<String> = SQLiteDatabase.openOrCreateDatabase(appDatabase(), null).use { db ->
            db.rawQuery("SELECT scTimeDB FROM Irt_Omsk", null).use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) } }
        }
        writeDatabase(appDatabase(), mapOf("Irt_Omsk" to listOf(Row("01:11"))))

        // A local version above the bundled one keeps the copy's single row.
        versions.edit().putString("local_database_version", "2099010101").commit()
        launch()
        assertEquals(listOf("01:11"), localTimes())

        // A lower local version makes launch replace the copy and store the bundled version.
        versions.edit().putString("local_database_version", "2000010101").commit()
        launch()
        assertTrue(localTimes().size > 1)
        assertEquals("2024120101", versions.getString("local_database_version", null))
    }
}
