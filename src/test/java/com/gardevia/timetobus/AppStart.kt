/*
 * Launches MainActivity with a launcher intent under Robolectric, sets the default time zone to
 * Omsk, then alternates fake main-looper time with real sleeps. Posted UI work runs on the looper,
 * while network answers need wall time before their callbacks are queued. It then prints the tabs,
 * column titles, checkboxes, attached list rows and shown buttons, and renders the decor view into
 * a PNG. rowText reduces each list row to one line.
 */
package com.gardevia.timetobus

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import java.util.TimeZone

/**
 * Not a test: the way to run the app here (mvn -B test -Dtest=AppStart). Starts MainActivity as a
 * launcher does, lets its delayed work and the stand-in server's answers come in, prints what the
 * screen shows and draws it into target/screenshots/main_activity.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // A device in Omsk, as the app's users are
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Omsk"))
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // setup runs create, start, resume and the first layout, so views have sizes before they
        // are drawn.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Forty rounds give 4 s of looper time and about 2 s of real time: background replies
        // arrive during the sleeps, and the next idle runs the callbacks they posted.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        val root = activity.window.decorView
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)!!
        println("Screen of ${activity.getString(R.string.app_name)}")
        // The selected tab gets a leading star, and line breaks are removed from labels, so "327\n
        // Иртышский" prints as "327 Иртышский".
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") {
            (if (it == tabs.selectedTabPosition) "*" else "") + tabs.getTabAt(it)!!.text.toString().replace("\n", "")
        })
        println("Columns: ${activity.findViewById<TextView>(R.id.subtitleText)!!.text} | ${activity.findViewById<TextView>(R.id.titleText)!!.text}")
        for (id in listOf(R.id.sundayCheckBox, R.id.holidayCheckBox)) {
            val box = activity.findViewById<android.widget.CheckBox>(id)!!
            // isShown is false when the box or any parent is not visible, so a box inside a hidden
            // layout prints as hidden.
            println("Box «${box.text}»: " + (if (box.isShown) (if (box.isChecked) "ticked" else "unticked") else "hidden"))
        }
        val page = activity.findViewById<ViewPager2>(R.id.pager)!!
        for (id in listOf(R.id.first_list, R.id.second_list)) {
            // A list the pager has not created yet is skipped.
            val list = page.findViewById<ListView>(id) ?: continue
            println("List ${activity.resources.getResourceEntryName(id)}:")
            // Only rows attached to the ListView are its children, so rows scrolled off screen are
            // not printed.
            for (i in 0 until list.childCount) println("  " + rowText(list.getChildAt(i)))
        }
        // Each id maps to a label for what the view does on this screen, not to its id name:
        // refreshButton prints as share.
        val buttons = mapOf(R.id.menuButton to "menu", R.id.refreshButton to "share", R.id.backButton to "message",
            R.id.forwardButton to "update", R.id.closeButton to "wrong time", R.id.bannerAdView to "Yandex banner",
            R.id.adView to "AdMob banner")
        // A view missing from the current layout yields null, which ?. turns into not shown.
        println("Shown: " + buttons.filter { activity.findViewById<View>(it.key)?.isShown == true }.values)
        // The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode set on the
        // class makes draw produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screenshots/main_activity.png")
        png.parentFile!!.mkdirs()
        // PNG is lossless, so the quality argument 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${png.absolutePath}")
    }

    /**
     * Joins the visible, non-empty texts of the row's fields in the listed order, separated by
     * spaces, and adds [bell] when status_icon is visible, which marks the row that holds a
     * reminder.
     */
    private fun rowText(row: View): String {
        val ids = listOf(R.id.time_title, R.id.bus_time_comment, R.id.no_time_text, R.id.hours_number, R.id.hour,
            R.id.minutes_number, R.id.minute)
        return ids.mapNotNull { row.findViewById<TextView>(it)!! }.filter { it.visibility == View.VISIBLE && it.text.isNotEmpty() }
            .joinToString(" ") { it.text } + if (row.findViewById<View>(R.id.status_icon)!!.visibility == View.VISIBLE) " [bell]" else ""
    }
}
