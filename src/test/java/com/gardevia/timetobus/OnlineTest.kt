/*
 * Each test rewrites or deletes a served file through serverFile, launches MainActivity and waits
 * with settleUntil for what the network reply should produce: a button, a log line or new list
 * rows. Dialogs are then built from the very intents the main screen started, and their results
 * are handed back with receiveResult. restore puts the served files back after every test, so one
 * test's changes never reach the next.
 */
package com.gardevia.timetobus

import android.app.Activity
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import app.main.InAppUpdateManager
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.model.InstallStatus
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.TimeZone

/** Jobs that go through the stand-in server of stubs/StandIn.java. */
@RunWith(RobolectricTestRunner::class)
class OnlineTest {
    /**
     * A getter, so every use reads the preferences of the current test's application.
     */
    private val prefs get() = context.getSharedPreferences("versions_file", MODE_PRIVATE)

    @After
    fun restore() = restoreServerFiles()

    /**
     * Each test overrides one field and leaves the others at these defaults.
     */
    private fun versions(database: String = "2024120101", app: String = "2024030301", min: String = "2024010101") =
        serverFile("versions.json").writeText(
            """{"database_version": "$database", "app_version_code": "$app", "min_version_code": "$min"}""")

    /**
     * First checks that the intent targets the expected class, then builds that activity from it,
     * so the dialog sees exactly the extras the main screen sent.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent): T {
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Builds a fresh dialog and checks that the given button finishes it.
     */
    private fun <T : Activity> assertClosedBy(type: Class<T>, intent: Intent, button: Int) {
        val dialog = open(type, intent)
        dialog.view<View>(button).performClick()
        assertTrue(dialog.isFinishing)
    }

    private fun assertStorePage(intent: Intent) {
        assertEquals("com.android.vending", intent.`package`)
        assertEquals("https://play.google.com/store/apps/details?id=com.gardevia.timetobus", intent.dataString)
    }

    @Test
    fun newerOnlineDatabaseReplacesTheLocalCopyAndTheRows() {
        // a download that fails leaves the local version as it was, so the next start tries again
        versions(database = "2099010101")
        // No db.sqlite is served yet, so the download fails and Volley logs a 404.
        launch()
        assertTrue(settleUntil { ShadowLog.getLogsForTag("Volley").any { it.msg.contains("404") } })
        settle()
        assertEquals("2024120101", prefs.getString("local_database_version", null))

        // The newer database is written to a temp file and then copied over the served db.sqlite.
        val online = File.createTempFile("online", ".sqlite")
        writeDatabase(online, mapOf("Irt_Omsk" to listOf(Row("04:44"), Row("05:55", "Y")), "Omsk_Irt" to listOf(Row("23:33"))))
        online.copyTo(serverFile("db.sqlite"), overwrite = true)
        val activity = launch()

        // Only the downloaded file contains 23:33, so seeing it in the second list proves the
        // local copy was replaced.
        assertTrue(settleUntil { activity.page().secondListView.times() == listOf("23:33") })
        assertEquals("2099010101", prefs.getString("local_database_version", null))
        // The first table has one weekday row and one weekend row, so exactly one of them shows,
        // whichever day it is.
        assertTrue(activity.page().firstListView.times().single() in listOf("04:44", "05:55"))
    }

    @Test
    fun newerAppVersionShowsTheUpdateButtonWhoseDialogLeadsToTheStore() {
        // An app version code higher than the installed one makes the update button appear.
        versions(app = "2099010101")
        val activity = launch()
        val button = activity.view<View>(R.id.forwardButton)
        assertTrue(settleUntil { button.visibility == View.VISIBLE })

        button.performClick()
        val started = shadowOf(activity).nextStartedActivity
        val dialog = open(DialogUpdateAvailable::class.java, started)
        dialog.view<View>(R.id.storeButton).performClick()
        assertStorePage(shadowOf(dialog).nextStartedActivity)
        // A second dialog from the same intent checks the cancel button, since the first one has
        // already finished.
        assertClosedBy(DialogUpdateAvailable::class.java, started, R.id.cancelButton)
    }

    @Test
    fun appBelowTheMinimumVersionGetsTheOldVersionScreen() {
        versions(min = "2099010101")
        val activity = launch()
        // oldVersionText exists only after the old-version screen replaces the content, so finding
        // it is the signal to wait for.
        assertTrue(settleUntil { activity.findViewById<View>(R.id.oldVersionText) != null })

        activity.view<View>(R.id.storeButton).performClick()
        assertStorePage(shadowOf(activity).nextStartedActivity)
        // No registerListener log from PlayCore means the in-app update manager was not started
        // below the minimum version.
        assertTrue(ShadowLog.getLogsForTag("PlayCore").none { it.msg.contains("registerListener") })
    }

    @Test
    fun currentAppStartsTheInAppUpdateManagerWhoseDownloadedUpdateOffersTheInstall() {
        val activity = launch()
        // the Play library that the manager drives registers it; with no Play Store here it goes no further
        assertTrue(settleUntil { ShadowLog.getLogsForTag("PlayCore").any { it.msg.contains("registerListener") } })
        assertNull(activity.findViewById<View>(R.id.oldVersionText))

        // Feeds a DOWNLOADED state straight into a new manager for this activity; the remaining
        // fields are filled only because InstallState requires them.
        InAppUpdateManager(activity).onStateUpdate(object : InstallState() {
            override fun installStatus() = InstallStatus.DOWNLOADED
            override fun installErrorCode() = 0
            override fun bytesDownloaded() = 1L
            override fun totalBytesToDownload() = 1L
            override fun packageName() = "com.gardevia.timetobus"
        })
        settle()
        // A finished download is announced by a snackbar with an install action.
        assertEquals("Обновление загружено", activity.snackbarText())
        val install = activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_action)!!
        assertEquals("ОБНОВИТЬ", install.text.toString())
        // Tapping the action must not throw here, where no Play Store is present.
        install.performClick()
    }

    @Test
    fun newerMessageShowsItsButtonWhoseDialogMarksItSeen() {
        // The stored seen version 1 is below the served 2, so the message button should appear.
        prefs.edit().putString("shown_message_version", "1").commit()
        serverFile("message.json").writeText("""{"message_version": "2", "message_text": "Рейс 06:30 отменён"}""")
        val activity = launch()
        val button = activity.view<View>(R.id.backButton)
        assertTrue(settleUntil { button.visibility == View.VISIBLE })

        button.performClick()
        // Robolectric does not pass results between these activities by itself, so the dialog's
        // result code and intent are handed back by hand.
        val started = shadowOf(activity).nextStartedActivityForResult
        val dialog = open(DialogOnlineMessage::class.java, started.intent)
        assertEquals("Рейс 06:30 отменён", dialog.view<TextView>(R.id.messageText).text.toString())
        dialog.view<View>(R.id.messageOkButton).performClick()
        shadowOf(activity).receiveResult(started.intent, shadowOf(dialog).resultCode, shadowOf(dialog).resultIntent)
        // RESULT_OK records the served version as seen and hides the button.
        assertEquals("2", prefs.getString("shown_message_version", null))
        assertEquals(View.GONE, button.visibility)

        val again = launch()
        // A fixed wait, because the check is that the button stays hidden, so there is nothing to
        // wait for.
        settle(2000)
        assertEquals(View.GONE, again.view<View>(R.id.backButton).visibility)
    }

    @Test
    fun deviceClockAwayFromOmskTimeShowsTheWrongTimeButtonWhoseDialogLeadsToTheSettings() {
        // With the device zone set to Omsk, local time agrees, and after 3 s the wrong-time button
        // is still hidden.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Omsk"))
        val agreeing = launch()
        settle(3000)
        assertEquals(View.GONE, agreeing.view<View>(R.id.closeButton).visibility)

        // GMT+01:00 puts local time five hours behind Omsk at UTC+6, which should bring up the
        // wrong-time button.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"))
        val activity = launch()
        val button = activity.view<View>(R.id.closeButton)
        assertTrue(settleUntil { button.visibility == View.VISIBLE })
        button.performClick()
        val started = shadowOf(activity).nextStartedActivity
        val dialog = open(DialogWrongTime::class.java, started)
        dialog.view<View>(R.id.dateSettingsButton).performClick()
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(dialog).nextStartedActivity.action)
        assertClosedBy(DialogWrongTime::class.java, started, R.id.wrongTimeCloseButton)
    }

    @Test
    fun missingVersionsFileChangesNothingAndDialogsStillReturn() {
        // Without versions.json, the update button stays hidden and the database version stays
        // unchanged, yet message.json is still fetched.
        serverFile("versions.json").delete()
        val activity = launch()
        val message = activity.view<View>(R.id.backButton)
        assertTrue(settleUntil { message.visibility == View.VISIBLE })

        message.performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        val dialog = open(DialogOnlineMessage::class.java, started.intent)
        dialog.view<View>(R.id.messageOkButton).performClick()
        shadowOf(activity).receiveResult(started.intent, shadowOf(dialog).resultCode, shadowOf(dialog).resultIntent)

        // The expected version comes from the seeded message.json in the served files tree, not
        // from anything written in this test.
        val seeded = JSONObject(File("stubs/files/filesrepo/master/message.json").readText()).getString("message_version")
        assertEquals(seeded, prefs.getString("shown_message_version", null))
        assertEquals(View.GONE, activity.view<View>(R.id.forwardButton).visibility)
        assertEquals("2024120101", prefs.getString("local_database_version", null))
    }
}
