package com.gardevia.timetobus

import android.app.Activity
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone

/** A schedule row: departure "HH:mm", day flag (N, Y or holiday…), comment. */
data class Row(val time: String, val flag: String = "N", val comment: String = "")

val context: Context get() = RuntimeEnvironment.getApplication()

val TABLES = listOf("Irt_Omsk", "Omsk_Irt", "Rozovka_Omsk", "Omsk_Rozovka", "Achair_Omsk", "Omsk_Achair")

/**
 * Sets a time zone in which it is mid-day now, so that departures a few hours either side of now
 * fall on today; waits out the last seconds of a minute so that counts in minutes hold.
 */
fun middayZone() {
    /**
     * Polls every 500 ms until the second is below 55, which takes at most about 5 s.
     */
    while (Calendar.getInstance()[Calendar.SECOND] >= 55) Thread.sleep(500)
    val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC"))[Calendar.HOUR_OF_DAY]
    /**
     * An offset of 12 minus the UTC hour makes local time 12:mm: at 03:mm UTC it is GMT+09:00, and
     * at 20:mm it is GMT-08:00. The default zone is JVM-wide and stays set for later tests.
     */
    TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)))
}

/** "HH:mm" of now plus the given minutes (mid-day, so it stays on today). */
fun inMinutes(minutes: Int): String {
    val time = Calendar.getInstance()
    time.add(Calendar.MINUTE, minutes)
    // Calendar.add carries across the hour, so 12:58 plus 5 gives 13:03.
    return String.format("%02d:%02d", time[Calendar.HOUR_OF_DAY], time[Calendar.MINUTE])
}

/** Today at the departure "HH:mm" plus the given minutes. */
fun todayAt(time: String, plusMinutes: Int = 0): Calendar {
    // A malformed time throws on parsing. MINUTE is set leniently, so 09:50 plus 15 sets minute
    // 65, which rolls over to 10:05.
    val (hour, minute) = time.split(":").map { it.toInt() }
    return Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute + plusMinutes)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
}

/** Whole minutes from now to the departure, counted from the current minute as the rows count. */
fun minutesTo(time: String): Int {
    val now = Calendar.getInstance()
    now.set(Calendar.SECOND, 0)
    now.set(Calendar.MILLISECOND, 0)
    // Both ends fall on whole minutes, so the division is exact: the current minute gives 0 and a
    // past one gives a negative count.
    return ((todayAt(time).timeInMillis - now.timeInMillis) / 60_000).toInt()
}

fun isWeekend(): Boolean = Calendar.getInstance()[Calendar.DAY_OF_WEEK].let { it == Calendar.SATURDAY || it == Calendar.SUNDAY }

/** Writes a schedule database with the six tables, in the column order the pages read. */
fun writeDatabase(file: File, rows: Map<String, List<Row>>) {
    // Starting from a fresh file keeps CREATE TABLE from failing on tables left by an earlier
    // write.
    file.delete()
    val db = SQLiteDatabase.openOrCreateDatabase(file, null)
    for (table in TABLES) {
        db.execSQL("CREATE TABLE $table (_id INTEGER PRIMARY KEY, scTimeDB TEXT, isSundayDB TEXT, commentDB TEXT)")
        // A table absent from the map is still created, empty; _id follows insertion order.
        for (row in rows[table].orEmpty()) {
            db.execSQL("INSERT INTO $table (scTimeDB, isSundayDB, commentDB) VALUES (?, ?, ?)", arrayOf(row.time, row.flag, row.comment))
        }
    }
    db.close()
}

/** The app's own copy of the schedule. */
fun appDatabase(): File = File(context.filesDir, "db.sqlite")

/**
 * Runs MainActivity through setup on whatever database and preferences the test left, then runs
 * 300 ms of main-looper work.
 */
fun launch(): MainActivity {
    // Robolectric drops the main looper's messages between tests, among them the one that ends the
    // last test's snackbar, so Material's SnackbarManager would still hold it as shown; a new
    // snackbar would then wait for it, held only weakly, and a garbage collection could lose it.
    Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
        .apply { isAccessible = true }.set(null, null)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    settle()
    return activity
}

/** Runs the main looper's work for the given time of the app's clock, letting network answers in. */
fun settle(millis: Long = 300) {
    var left = millis
    while (left > 0) {
        // Each step moves Robolectric's clock 50 ms and sleeps 10 ms of real time so other threads
        // can post their answers; 300 makes six steps, and any remainder rounds up to a whole
        // step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
        left -= 50
    }
}

/** Settles until the condition holds, at most 10 s of real time. */
fun settleUntil(condition: () -> Boolean): Boolean {
    // The limit is real time, while each round advances the app's clock by 100 ms; a timeout
    // returns false, leaving the assertion to the caller.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (condition()) return true
        Thread.sleep(50)
    }
    return false
}

fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

/** The page on screen. */
fun MainActivity.page(): app.main.BaseScheduleFragment {
    val pager = view<androidx.viewpager2.widget.ViewPager2>(R.id.pager)
    // FragmentStateAdapter tags each fragment f plus its item id; the cast throws if the current
    // fragment is missing or of another type.
    return supportFragmentManager.findFragmentByTag("f${pager.currentItem}") as app.main.BaseScheduleFragment
}

/** The row view that the list's adapter makes for the position. */
fun ListView.row(position: Int): View = adapter.getView(position, null, this)

fun ListView.times(): List<String> = (0 until adapter.count).map { row(it).text(R.id.time_title) }

fun View.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()

/** The text of the snackbar on screen, or null. */
fun Activity.snackbarText(): String? =
    findText(window.decorView, com.google.android.material.R.id.snackbar_text)

/**
 * Searches depth-first in child order; isShown needs every ancestor visible, so a hidden snackbar
 * is passed over.
 */
private fun findText(view: View, id: Int): String? {
    if (view.id == id && view is TextView && view.isShown) return view.text.toString()
    if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), id)?.let { return it }
    return null
}

/** The stand-in server's folder of files.example/filesrepo/master (stubs/StandIn.java). */
fun serverFile(name: String): File = File(System.getProperty("standin.files"), "filesrepo/master/$name")

/** Puts the server's files back as stubs/files seeds them. */
fun restoreServerFiles() {
    // Needs the standin.files property. The served folder is removed whole, then stubs/files,
    // resolved against the working directory, is copied in.
    val served = File(System.getProperty("standin.files"))
    served.deleteRecursively()
    File("stubs/files").copyRecursively(served)
}

/** dd.MM.yyyy of today plus the given days. */
fun date(days: Int): String {
    val day = Calendar.getInstance()
    day.add(Calendar.DAY_OF_MONTH, days)
    return SimpleDateFormat("dd.MM.yyyy").format(day.time)
}

/** Starts the app on a schedule whose every table has a holiday range from..to (days from today). */
fun holidayLaunch(from: Int, to: Int): MainActivity {
    // The flag is holiday, followed by the first and last dates joined by a hyphen.
    val holiday = "holiday${date(from)}-${date(to)}"
    writeDatabase(appDatabase(), TABLES.associateWith { listOf(Row("08:00"), Row("09:00", holiday), Row("10:00", "Y")) })
    return launch()
}
