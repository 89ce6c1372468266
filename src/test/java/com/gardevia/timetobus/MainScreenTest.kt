/*
 * Each test seeds the app's database file or preferences, launches MainActivity and checks what
 * the screen shows or which intent it started. Schedules are written as tables keyed by direction.
 * Irt_Omsk and Omsk_Irt feed the first and second list of the first page. Rows are flagged "Y" for
 * weekend; unflagged or "N" rows are weekday rows. Started intents are read from the activity's
 * shadow rather than run. Popup menu choices go through choose, which calls the item click
 * listener directly.
 */
package com.gardevia.timetobus

import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.PopupMenu
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.google.android.material.tabs.TabLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/**
 * Robolectric gives every test a fresh application, so preferences and files written in one test
 * do not carry over to the next.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun startCopiesTheBundledDatabaseShowsThreeRoutesAndRestoresTheLastOne() {
        // commit, unlike apply, has written the value before launch reads it; the stored name
        // Rozovka should select the second tab.
        context.getSharedPreferences("selected_direction_file", MODE_PRIVATE).edit()
            .putString("selected_direction", "Rozovka").commit()
        val activity = launch()

        // This test wrote no database, so the file exists only because start-up copied the bundled
        // one.
        assertTrue(appDatabase().exists())
        // The version recorded after the copy must equal the database_version in the bundled
        // versions.json asset.
        val bundled = JSONObject(context.assets.open("versions.json").reader().readText()).getString("database_version")
        assertEquals(bundled, context.getSharedPreferences("versions_file", MODE_PRIVATE).getString("local_database_version", null))
        val tabs = activity.view<TabLayout>(R.id.tabLayout)
        // Each tab label is a route number, a line break and the place name.
        assertEquals(listOf("327\n Иртышский", "323\n Розовка", "905\n Ачаир"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Index 1 is the restored Rozovka route, not the first tab.
        assertEquals(1, tabs.selectedTabPosition)
        assertEquals("ИЗ РОЗОВКИ", activity.view<TextView>(R.id.subtitleText).text.toString())
        assertTrue(activity.page().firstListView.times().isNotEmpty())
    }

    @Test
    fun listsShowTodaysRowsWithTheTimeLeftAndScrollToTheNextBus() {
        middayZone()
        val day = if (isWeekend()) "Y" else "N"
        // Eight departed rows at 400, 350, … 50 minutes ago, listed oldest first.
        val gone = (8 downTo 1).map { Row(inMinutes(-50 * it), day) }
        // Six rows still to come, the nearest one 30 minutes ahead.
        val coming = listOf(30, 90, 120, 150, 180, 210).map { Row(inMinutes(it), day) }
        // A row 45 minutes ahead, flagged for the other day type, must appear in neither list.
        val otherDay = Row(inMinutes(45), if (day == "Y") "N" else "Y")
        writeDatabase(appDatabase(), mapOf("Irt_Omsk" to gone + coming + otherDay, "Omsk_Irt" to coming))
        val activity = launch()

        val first = activity.page().firstListView
        // The first list keeps the gone and coming rows in time order and leaves otherDay out.
        assertEquals((gone + coming).map { it.time }, first.times())
        assertEquals(coming.map { it.time }, activity.page().secondListView.times())
        // Departed rows show a fixed text in place of the time left.
        assertEquals("Уехал", first.row(0).text(R.id.no_time_text))
        // Index 8 is the first coming bus, right after the eight gone rows.
        val next = first.row(8)
        assertEquals(minutesTo(coming[0].time).toString(), next.text(R.id.minutes_number))
        // With under an hour left, only minutes are shown and the hours field is removed from the
        // layout.
        assertEquals(View.GONE, next.findViewById<View>(R.id.hours_number)!!.visibility)
        val left = minutesTo(coming[1].time)
        // From an hour up, the time left splits into whole hours and remaining minutes: 90 minutes
        // gives "1" and "30".
        assertEquals(listOf("${left / 60}", "${left % 60}"), first.row(9).let { listOf(it.text(R.id.hours_number), it.text(R.id.minutes_number)) })
        // one departed bus stays in view above the next one
        assertEquals(7, first.firstVisiblePosition)
    }

    @Test
    fun tabsSetTheTitlesRememberTheRouteAndHideTheWeekendBoxOnAchair() {
        val activity = launch()
        val tabs = activity.view<TabLayout>(R.id.tabLayout)
        val weekendBox = activity.view<CheckBox>(R.id.sundayCheckBox)

        // Tab 2 is the Achair route; the columns read from Achair and from Omsk.
        tabs.getTabAt(2)!!.select()
        settle()
        assertEquals("ИЗ АЧАИРА", activity.view<TextView>(R.id.subtitleText).text.toString())
        assertEquals("ИЗ ОМСКА", activity.view<TextView>(R.id.titleText).text.toString())
        // The new route is saved at once under the key that start-up restores from.
        assertEquals("Achair", context.getSharedPreferences("selected_direction_file", MODE_PRIVATE).getString("selected_direction", null))
        assertEquals(View.GONE, weekendBox.visibility)

        tabs.getTabAt(1)!!.select()
        settle()
        assertEquals("ИЗ РОЗОВКИ", activity.view<TextView>(R.id.subtitleText).text.toString())
        assertEquals(View.VISIBLE, weekendBox.visibility)
        // On Rozovka the weekend box comes back, labelled with Saturday and Sunday.
        assertEquals("Сб,Вск", weekendBox.text.toString())
    }

    @Test
    fun weekendBoxSwitchesBothListsBetweenWeekdayAndWeekendRows() {
        writeDatabase(appDatabase(), mapOf(
            "Irt_Omsk" to listOf(Row("06:00"), Row("07:00"), Row("08:00", "Y")),
            "Omsk_Irt" to listOf(Row("09:00"), Row("10:00", "Y"), Row("11:00", "Y"))))
        val activity = launch()
        val box = activity.view<CheckBox>(R.id.sundayCheckBox)
        // The box starts in today's day type, so it is cleared first to make the first check the
        // same on any day.
        if (box.isChecked) box.performClick()
        settle()
        assertEquals(listOf("06:00", "07:00"), activity.page().firstListView.times())
        assertEquals(listOf("09:00"), activity.page().secondListView.times())

        box.performClick()
        settle()
        // One tick switches both lists together to their "Y" rows.
        assertEquals(listOf("08:00"), activity.page().firstListView.times())
        assertEquals(listOf("10:00", "11:00"), activity.page().secondListView.times())
    }

    @Test
    fun holidayBoxTicksWhileTodayIsInTheRangeShowsAheadAndHidesAfter() {
        middayZone()
        // The range is given as day offsets from today; -1 to 1 includes today.
        val around = holidayLaunch(-1, 1)
        val box = around.view<CheckBox>(R.id.holidayCheckBox)
        // With today inside the range, the box is shown and ticked, and its label carries both end
        // dates.
        assertTrue(box.isShown && box.isChecked)
        assertEquals("Расписание на ${date(-1)} - ${date(1)}", box.text.toString())
        // While the holiday box applies, the weekend box is hidden.
        assertEquals(View.GONE, around.view<View>(R.id.sundayCheckBox).visibility)
        assertEquals(listOf("09:00"), around.page().firstListView.times())

        // A range starting in two days is shown unticked, so the list keeps today's weekday or
        // weekend rows.
        val ahead = holidayLaunch(2, 4)
        assertTrue(ahead.view<View>(R.id.holidaysLayout).isShown)
        assertTrue(!ahead.view<CheckBox>(R.id.holidayCheckBox).isChecked)
        assertEquals(if (isWeekend()) listOf("10:00") else listOf("08:00"), ahead.page().firstListView.times())

        // A range that ended two days ago hides the whole holiday layout.
        val passed = holidayLaunch(-4, -2)
        assertEquals(View.GONE, passed.view<View>(R.id.holidaysLayout).visibility)
    }

    @Test
    fun shareSendsTheRouteWeekdayAndWeekendTimes() {
        writeDatabase(appDatabase(), mapOf(
            "Irt_Omsk" to listOf(Row("06:00"), Row("07:00"), Row("08:00", "Y")),
            "Omsk_Irt" to listOf(Row("09:00"), Row("10:00", "Y"))))
        val activity = launch()
        // refreshButton shares the timetable; it does not reload it.
        activity.view<View>(R.id.refreshButton).performClick()

        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("text/plain", sent.type)
        // Weekday times for both directions come first, then weekend times; each list is
        // comma-separated and ends with a period.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains(
            "Из Иртышского (кроме Вск):\n06:00, 07:00.\nИз Омска (кроме Вск):\n09:00.\n" +
                "Из Иртышского в Вск:\n08:00.\nИз Омска в Вск:\n10:00."))
    }

    @Test
    fun menuWritesToTheDeveloperAndOpensTheTelegramChannel() {
        val activity = launch()
        activity.view<View>(R.id.menuButton).performClick()
        // The same popup serves all three choices, because choose fires item clicks without the
        // menu having to stay open.
        val menu = ShadowPopupMenu.getLatestPopupMenu()

        choose(menu, R.id.email_item)
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does, so the
        // mail fields are read from there.
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // Decoding turns the percent-escaped Cyrillic subject and body back into readable text for
        // comparison.
        val mailText = Uri.decode(mail.data.toString())
        assertTrue(mailText, mailText.startsWith("mailto:feedback@mail.example?subject=Маршрут Иртышский-Омск. Отзыв&body="))
        assertTrue(mailText, mailText.contains("Версия приложения: 3.0.5<br>Версия БД: 2024120101<br>Устройство: "))

        choose(menu, R.id.telegram_channel)
        assertEquals(Uri.parse("tg://resolve?domain=timetable_channel"), shadowOf(activity).nextStartedActivity.data)

        // With checkActivities(true), starting an intent that no activity resolves throws
        // ActivityNotFoundException, which leads the app to its not-found snackbar.
        shadowOf(activity.application).checkActivities(true)
        choose(menu, R.id.telegram_channel)
        settle()
        assertEquals("Не удалось открыть канал t.me/timetable_channel. Telegram не найден :(", activity.snackbarText())
    }

    @Test
    fun emptyScheduleShowsTheNoDatabaseScreenWithMenuAndStoreButtons() {
        // An empty map leaves no schedule rows, and the screen treats that as having no database.
        writeDatabase(appDatabase(), emptyMap())
        val activity = launch()

        assertTrue(activity.view<View>(R.id.noDbText).isShown)
        activity.view<View>(R.id.noDbStoreButton).performClick()
        val store = shadowOf(activity).nextStartedActivity
        assertEquals("com.android.vending", store.`package`)
        assertEquals("https://play.google.com/store/apps/details?id=com.gardevia.timetobus", store.dataString)

        // The no-database screen has its own menu button, with the same Telegram item and the same
        // failure message.
        activity.view<View>(R.id.noDbMenuButton).performClick()
        shadowOf(activity.application).checkActivities(true)
        choose(ShadowPopupMenu.getLatestPopupMenu(), R.id.telegram_channel)
        settle()
        assertEquals("Не удалось открыть канал t.me/timetable_channel. Telegram не найден :(", activity.snackbarText())
    }

    @Test
    fun bannersEndHiddenAfterYandexFailsAndTheAdMobFallbackFails() {
        val activity = launch()
        val admob = activity.view<AdView>(R.id.adView)
        // A listener on the AdMob view shows that the fallback was tried after the Yandex banner
        // failed; both end as GONE.
        assertNotNull("the AdMob fallback was not tried", admob.adListener)
        assertEquals(View.GONE, activity.view<View>(R.id.bannerAdView).visibility)
        assertEquals(View.GONE, admob.visibility)
    }

    @Test
    fun backClosesTheApp() {
        val activity = launch()
        // The back press is handled only once both the down and the up events have been
        // dispatched.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }

    /**
     * Looks up the item by id and passes it to the click listener, as a tap on that item would.
     */
    private fun choose(menu: PopupMenu, id: Int) {
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(id))
    }
}
