/*
 * Runs the main screen of a timetable app: a three-tab pager of routes, a popup feedback menu,
 * schedule sharing and banner ads. onCreate restores the last route from preferences and builds
 * the pager and tabs. It then makes sure a SQLite schedule file exists in filesDir by copying it
 * from assets, and swaps to a fallback layout when table Irt_Omsk in that file has no rows.
 * Coroutines on the main thread then fetch a remote versions JSON, a message JSON and the current
 * time. Their Volley callbacks may download a newer database, reveal the update, message or
 * wrong-time buttons, or replace the whole screen with an old-version notice. Version strings kept
 * in the versions_file preferences are the state shared between these steps.
 */
package com.gardevia.timetobus

import android.content.ActivityNotFoundException
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.PopupMenu
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import app.binding.ActionTextBinding
import app.binding.ButtonTextBinding
import app.binding.MainAdBinding
import app.main.InAppUpdateManager
import app.main.ScreenPagerAdapter
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest as GoogleAdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.analytics.FirebaseAnalytics
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Implements PopupMenu.OnMenuItemClickListener so the feedback popup, opened from either menu
 * button, reports its item clicks to onMenuItemClick here.
 */
class MainActivity : AppCompatActivity(), PopupMenu.OnMenuItemClickListener {
    /*ImageButton*/
    private var wrongTimeButton: ImageButton? = null
    /**
     * Each of these optional buttons is hidden in onCreate and only made visible by a network
     * callback: wrong time by requestOnlineTime, update by checkAppVersion, message by
     * checkOnlineMessage.
     */
    private var updateAvailableButton: ImageButton? = null
    private var onlineMessageButton: ImageButton? = null
    private var shareButton: ImageButton? = null
    private var scheduleMenuButton: ImageButton? = null

    /**
     * Assigned only when the no-database layout is shown; its click opens the same popup menu as
     * the schedule menu button.
     */
    private var noDbMenuButton: Button? = null

    /*CheckBox*/
    private var scheduleDaysText: CheckBox? = null

    /**
     * Route key, one of the three direction constants. It is restored from preferences in onCreate
     * and rewritten by onTabSelected, and every per-route branch in this class compares against
     * it.
     */
    private var direction: String? = null
    private var dbTableName: String? = null

    /**
     * Last message_version received by checkOnlineMessage. The getResult callback saves it as
     * shown_message_version. The message button's click listener is only installed inside that
     * response, so this value is set before the dialog can be launched.
     */
    private var onlineMessageVersion = "0"

    /**
     * Assigned only inside requestOnlineTime, about 1.5 s after onCreate. Until then reading it
     * throws, which is why each lifecycle cancelAll call sits in a try block. Only the time
     * request carries requestTag; the other requests go on their own queues and are not cancelled
     * through this one.
     */
    private lateinit var requestQueue: RequestQueue

    // Banner and Logging
    private var analytics: FirebaseAnalytics?=null
    /**
     * AdMob banner; stays hidden until it loads, and is only requested through initAds after the
     * Yandex banner fails.
     */
    private var adView: AdView? = null
    /**
     * Refers to the same view as binding.bannerAdView once createYandexBanner has run; null before
     * the first layout pass.
     */
    private var yandexBanner: BannerAdView? = null

    // ViewBinding
    private lateinit var binding: MainAdBinding
    /**
     * noDbBinding is inflated only when hasNonEmptyDatabase is false. oldVersionBinding is
     * inflated only when the remote minimum version sorts above the local one.
     */
    private lateinit var noDbBinding: ButtonTextBinding
    private lateinit var oldVersionBinding: ActionTextBinding

    //MessageDialog
    private lateinit var getResult: ActivityResultLauncher<Intent>


    /*Constants*/
    //preferences file
    private var is_online_time_checked = "is_online_time_checked"
    /**
     * Preference file and key names. versions_file holds four string values: online, local and
     * assets database versions, plus the last shown message version. The other files hold the
     * wrong-time flag and the selected route.
     */
    private var is_online_time_checked_file = "is_online_time_checked_file"
    private var versions_file = "versions_file"
    private var online_database_version = "online_database_version"
    private var local_database_version = "local_database_version"
    private var assets_database_version = "assets_database_version"
    private var shown_message_version = "shown_message_version"
    private var selected_direction = "selected_direction"
    private var selected_direction_file = "selected_direction_file"

    //directions
    private val irtyshDirection = "Irtyshsky"
    /**
     * These values are what gets stored under selected_direction, so changing one leaves a
     * previously saved choice unmatched on the next launch.
     */
    private val rozovkaDirection = "Rozovka"
    private val achairDirection = "Achair"

    //Log tag
    val logTag = "TAG__ " + MainActivity::class.java.name
    /**
     * Tag attached only to the online time request, so onPause, onStop and onDestroy can cancel it
     * by tag.
     */
    private val requestTag = "stringRequestTAG"

    // AdMob
    private lateinit var adRequest: GoogleAdRequest
    // Update Manger
    private lateinit var inAppUpdate: InAppUpdateManager
    /**
     * Guards every use of the lateinit inAppUpdate. It turns true only after InAppUpdateManager is
     * built in the versions callback, so lifecycle callbacks that run before that response, or
     * after the old-version screen, skip the manager.
     */
    private var isInAppUpdateRequired = false //Нужно ли проверка обновлений через InAppUpdate

    /**
     * Forwards results to the update manager only once it exists; before that inAppUpdate is
     * uninitialised and touching it would throw.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (isInAppUpdateRequired) {
            inAppUpdate.handleActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Order matters here: preferences and pager come first, then the asset version write, then
     * prepareDatabase. Only after those does hasNonEmptyDatabase run, so the row check sees the
     * copied file.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.v(logTag, "________onCreate start")
        // Lets vector drawables from resources be used by compat views inflated below.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        analytics = FirebaseAnalytics.getInstance(this)
        // The theme is applied before super.onCreate and before inflation, so the inflated views
        // pick up its attributes.
        setTheme(R.style.Theme_Timetobus)
        super.onCreate(savedInstanceState)

        binding = MainAdBinding.inflate(layoutInflater)
        setContentView(binding.root)
        adView = binding.adView
        // Both banners start hidden; each ad listener reveals its view only on a successful load.
        adView?.visibility = View.GONE
        binding.bannerAdView.visibility = View.GONE


        // Restore your selection
        direction = getSharedPreferences(selected_direction_file, MODE_PRIVATE)
            .getString(selected_direction, irtyshDirection)
        // The pager adapter must be set before setupTabLayout, because TabLayoutMediator.attach
        // needs an adapter on the ViewPager2. The fetchDatabaseVersion call after the tabs stores
        // assets_database_version, which prepareDatabase then compares with
        // local_database_version.
        setupViewPager()
        setupTabLayout()

        // Check database version
        // Save it to preferences file
        fetchDatabaseVersion()


        /* **************************************************************
   *         Запросы Volley с отложенным запуском coroutine        *
   ************************************************************** */
        // Проверка версии онлайн с запуском загрузки базы данных
        GlobalScope.launch(Dispatchers.Main) {
            // Dispatchers.Main posts the body rather than running it inline. So even with
            // delay(0), which returns at once, checkOnlineVersions runs only after onCreate has
            // returned and the views are wired.
            delay(0)
            checkOnlineVersions(ONLINE_VERSIONS_URL)
        }

        // Если базы данных нет или в assets новее - переносим из `assets` в `filesDir`
        prepareDatabase()

        // Онлайн оповещения и уведомления
        GlobalScope.launch(Dispatchers.Main) {
            // The message check does not depend on the versions check; the staggered delays of 0,
            // 600 and 1500 ms only space the three requests out.
            delay(600)
            checkOnlineMessage(ONLINE_MESSAGE_URL)
        }


        val params = binding.buttonRow.layoutParams as ConstraintLayout.LayoutParams

        binding.buttonRow.layoutParams = params

        // Runs after prepareDatabase on purpose. openOrCreateDatabase in hasNonEmptyDatabase
        // creates an empty file when none exists, and hasDatabaseFile would then see that file and
        // skip the asset copy.
        val nonEmptyDatabaseExists = hasNonEmptyDatabase()

        // Swaps the whole content view for the no-database layout. Its menu button offers the
        // feedback menu and its cancel button opens the store page. The main binding views set up
        // below still get listeners but are no longer on screen.
        if (!nonEmptyDatabaseExists) {
            noDbBinding = ButtonTextBinding.inflate(layoutInflater)
            setContentView(noDbBinding.root)
            noDbMenuButton = noDbBinding.confirmButton
            registerForContextMenu(noDbMenuButton!!)
            noDbMenuButton?.setOnClickListener(View.OnClickListener { view ->
                showPopupMenu(noDbMenuButton!!)
            })

            noDbBinding.cancelButton.setOnClickListener {
                openPlayStore()
            }

            val bundle = Bundle()
            bundle.putString("database_error", "unable_to_read")
            // analytics is assigned at the start of onCreate, before any of the logEvent calls in
            // this class.
            analytics!!.logEvent("database_error", bundle)
            Log.d(logTag, "database_error = unable_to_read")
        }

        // updateScheduleLabel fills this on every onResume.
        scheduleDaysText = binding.firstCheckBox

        if (direction == irtyshDirection) {
            dbTableName = "Omsk_Irt"
        } else if (direction == rozovkaDirection) {
            dbTableName = "Omsk_Rozovka"
        } else if (direction == achairDirection) {
            dbTableName = "Omsk_Achair"
        }

        // Кнопка всплывающего меню
        scheduleMenuButton = binding.menuButton
        // Popup item clicks reach onMenuItemClick of this activity.
        scheduleMenuButton?.setOnClickListener(View.OnClickListener {
            showPopupMenu(scheduleMenuButton!!)
        })

        //  Отправить расписание
        shareButton = binding.refreshButton
        // Shares the current route's timetable as plain text.
        shareButton?.setOnClickListener(View.OnClickListener { shareSchedule() })

        //  Время неправильное
        wrongTimeButton = binding.closeButton
        wrongTimeButton?.visibility = View.GONE
        // Starts hidden; requestOnlineTime reveals it when the device and server clocks differ by
        // a minute or more.
        wrongTimeButton?.setOnClickListener(View.OnClickListener { openWrongTime() })

        //  Вышло обновление
        updateAvailableButton = binding.forwardButton
        updateAvailableButton?.visibility = View.GONE
        // The button is shown only when the remote app_version_code string sorts after
        // LOCAL_APP_VERSION.
        updateAvailableButton?.setOnClickListener {
            startActivity(Intent(this@MainActivity, DialogUpdateAvailable::class.java))
        }

        //  Онлайн сообщение
        onlineMessageButton = binding.backButton
        // Its click listener is attached later, inside the message response, together with making
        // the button visible.
        onlineMessageButton?.visibility = View.GONE


        /* **************************************************************
  *   Проверка правильности времени на устройстве с отложенным      *
  *                        запуском coroutine                       *
  ************************************************************** */
        GlobalScope.launch(Dispatchers.Main) {
            // The server answers for the Omsk time zone, while the local side uses the device's
            // default Calendar. A device set to another zone therefore differs by whole hours and
            // gets the wrong-time button.
            delay(1500)
            Log.d(logTag, "Проверяю время онлайн")
            requestOnlineTime("http://worldtimeapi.org/api/timezone/Asia/Omsk")
        }
        /* ************************************************************** */

        // Подсчёт размера экрана для показа рекламы Яндекс
        binding.bannerAdView.viewTreeObserver?.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first means the banner is created once, on the first
                // layout pass, when the container has a measured width for getBannerSize.
                binding.bannerAdView.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                yandexBanner = createYandexBanner(getBannerSize())
            }
        })

        // Result launchers must be registered before the activity reaches STARTED, which is why
        // this happens in onCreate. A RESULT_OK from the message dialog marks the current
        // onlineMessageVersion as shown, so the same version keeps the button hidden on later
        // launches. The exception is a saved "0", which checkOnlineMessage treats as unseen; any
        // other result code leaves the button for next time.
        getResult = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                try{
                    savePreference(versions_file, shown_message_version, onlineMessageVersion)
                    onlineMessageButton?.visibility = View.GONE
                    Log.d(logTag, "Спрятал кнопку сообщения, так как только что показал её")
                }catch (e: Exception){}
            }
        }
    }

    /**
     * Each start, including a return from the background, queues three analytics events at 3.5, 4
     * and 4.5 s: version name, local database version and screen size.
     */
    override fun onStart() {
        Log.v(logTag, "________onStart start")
        super.onStart()

        GlobalScope.launch(Dispatchers.Main) {
            delay(4500)
            // Reports height by width in pixels, for example 2400x1080.
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val bundle = Bundle()
            bundle.putString(
                "screen_resolution",
                "${displayMetrics.heightPixels}x${displayMetrics.widthPixels}"
            )
            analytics!!.logEvent("screen_resolution", bundle)
            Log.d(
                logTag,
                "screen_resolution = ${displayMetrics.heightPixels}x${displayMetrics.widthPixels}"
            )
        }

        GlobalScope.launch(Dispatchers.Main) {
            delay(3500)
            val bundle = Bundle()
            bundle.putString("versionName", APP_VERSION_NAME)
            analytics!!.logEvent("versionName", bundle)
            Log.d(logTag, "versionName = $APP_VERSION_NAME")
        }

        GlobalScope.launch(Dispatchers.Main) {
            delay(4000)
            // May be null when no database version has ever been stored; the bundle then carries a
            // null string.
            val localDbVersion = getSharedPreferences(versions_file, MODE_PRIVATE)
                .getString(local_database_version, null)
            val bundle = Bundle()
            bundle.putString("localDBVersion", localDbVersion)
            analytics!!.logEvent("localDBVersion", bundle)
            Log.d(logTag, "localDBVersion = $localDbVersion")
        }
    }

    override fun onResume() {
        Log.v(logTag, "________onResume start")
        super.onResume()
        adView?.resume()
        // Needed here because setupTabLayout runs before scheduleDaysText is assigned in onCreate.
        // The onTabSelected call during startup therefore finds a null view, and this first resume
        // is what fills the label.
        updateScheduleLabel()
        if (isInAppUpdateRequired) {
            inAppUpdate.checkPendingUpdate()
        }
    }

    override fun onPause() {
        Log.v(logTag, "________onPause start")
        super.onPause()
        adView?.pause()
        try {
            // The try absorbs the uninitialised-property error when requestOnlineTime has not run
            // yet, for example when the activity pauses within the first 1.5 s.
            requestQueue.cancelAll(requestTag)
        } catch (e: Exception) {
        }
    }

    override fun onStop() {
        super.onStop()
        try {
            requestQueue.cancelAll(requestTag)
        } catch (e: Exception) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
        try {
            requestQueue.cancelAll(requestTag)
        } catch (e: Exception) {
        }
        if (isInAppUpdateRequired) {
            inAppUpdate.unregisterInstallListener()
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Кнопка "Назад" закрывает приложение
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            // finishAffinity closes this activity and those below it with the same affinity in the
            // task, so Back leaves the app instead of returning to an earlier screen.
            finishAffinity()
            true
        } else {
            super.onKeyUp(keyCode, event)
        }
    }

    /* *******************************************************************
      *                    Обработчики событий                            *
      ********************************************************************/

    private fun openPlayStore() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data =
            Uri.parse("https://play.google.com/store/apps/details?id=com.gardevia.timetobus")
        // setPackage limits resolution to the store app instead of offering a browser for the web
        // address.
        intent.setPackage("com.android.vending")
        startActivity(intent)
    }

    /**
     * Shared by both popup buttons. It returns true for the two items handled here and false for
     * any other, which leaves the click to default handling.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Обрабатываем нажатия на пункты всплывающего меню.
        when (item.itemId) {
            R.id.email_item -> {
                sendFeedbackEmail()
                return true
            }

            R.id.telegram_channel -> {
                openTelegramChannel()
                return true
            }
        }
        return false
    }

    private fun openTelegramChannel() {
        // The tg scheme only resolves when a matching client is installed; otherwise the snackbar
        // and a no_telegram_app event follow. open_Telegram is logged after the try in either
        // case.
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "tg://resolve?domain=timetable_channel"
                    )
                )
            )
        } catch (e: ActivityNotFoundException) {
            showSnackbar("Не удалось открыть канал t.me/timetable_channel. Telegram не найден :(")
            val bundle = Bundle()
            bundle.putString("no_telegram_app", "нет Telegram клиента")
            analytics!!.logEvent("no_telegram_app", bundle)
        }
        val bundle = Bundle()
        bundle.putString("open_Telegram", "попытка открыть телеграм канал")
        analytics!!.logEvent("open_Telegram", bundle)
    }

    /**
     * The subject stays null for an unrecognised direction. The body reports
     * local_database_version.
     */
    private fun sendFeedbackEmail() {
        var mailSubject: String? = null
        if (direction == irtyshDirection) {
            mailSubject = "Маршрут Иртышский-Омск. Отзыв"
        } else if (direction == rozovkaDirection) {
            mailSubject = "Маршрут Розовка-Омск. Отзыв"
        } else if (direction == achairDirection) {
            mailSubject = "Маршрут Ачаир-Омск. Отзыв"
        }
        // Kotlin string concatenation turns a null version into the text "null" in the body.
        val localDbVersion = getSharedPreferences(versions_file, MODE_PRIVATE)
            .getString(local_database_version, null)
        val recipientsList = "feedback@mail.example"

        // ACTION_SENDTO with a mailto URI limits the chooser to mail apps. Subject and body are
        // percent-encoded with Uri.encode, so spaces, Cyrillic text and the <br> markers survive
        // inside the query string.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data =
            Uri.parse("mailto:" +
                    Uri.encode(recipientsList) +
                    "?subject=" + Uri.encode(mailSubject) +
                    "&body=" + Uri.encode(
                "<место для ваших предложений><br><br>" +
                        "-----техническая информация-----<br>" +
                        "Версия приложения: " + APP_VERSION_NAME + "<br>" +
                        "Версия БД: " + localDbVersion + "<br>" +
                        "Устройство: " + getDeviceName() + "<br>" +
                        "Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")"
            )
        )
        try {
            startActivity(
                Intent.createChooser(
                    intent, "Выберите программу для отправки писем"
                )
            )
        } catch (e: ActivityNotFoundException) {
            showSnackbar("Приложение для отправки писем не найдено :(")
            val bundle = Bundle()
            bundle.putString("no_email_app", "нет почтового клиента")
            analytics!!.logEvent("no_email_app", bundle)
        }
        // Logged whether or not a mail app was found.
        val bundle = Bundle()
        bundle.putString("email_to_developer", "$direction написать письмо разработчику")
        analytics!!.logEvent("email_to_developer", bundle)
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background. A
     * later getSharedPreferences read in the same process therefore already sees the value, which
     * prepareDatabase and updateDatabaseIfNewer rely on.
     */
    private fun savePreference(file: String, key: String, value: String) {
        val settings = getSharedPreferences(file, MODE_PRIVATE)
        val editor = settings.edit()
        editor.putString(key, value)
        editor.apply()
        Log.d(logTag, "Попытка записать преференсы: $file $key $value")
    }

    /**
     * The first two routes show the same weekend label and the third hides it. An unmatched
     * direction leaves the label untouched.
     */
    private fun updateScheduleLabel() {
        if (direction == irtyshDirection) {
            scheduleDaysText?.text = "Сб,Вск"
            scheduleDaysText?.visibility = View.VISIBLE
        } else if (direction == rozovkaDirection) {
            scheduleDaysText?.text = "Сб,Вск"
            scheduleDaysText?.visibility = View.VISIBLE
        } else if (direction == achairDirection) {
            scheduleDaysText?.visibility = View.GONE
        }
    }

    private fun setupTabLayout() {
        Log.v(logTag, "setupTabLayout. $direction")
        val tabLayout: TabLayout = binding.tabLayout
        val pager: ViewPager2 = binding.pager

        // Labels tabs by position. The order must agree with the three pages of ScreenPagerAdapter
        // and with the position-to-direction mapping in onTabSelected.
        TabLayoutMediator(tabLayout, pager) { tab, position ->
            when (position) {
                0 -> tab.text = "327\n Иртышский"
                1 -> tab.text = "323\n Розовка"
                2 -> tab.text = "905\n Ачаир"
            }
        }.attach()

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // After onCreate, this is the only place direction changes. It updates the header
            // texts, saves the choice and refreshes the day label; a position outside 0..2 keeps
            // the previous direction.
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.position == 0) {
                    direction = irtyshDirection
                    binding.subtitleText.text = "ИЗ ИРТЫШСКОГО"
                    binding.titleText.text = "ИЗ ОМСКА"
                } else if (tab.position == 1) {
                    direction = rozovkaDirection
                    binding.subtitleText.text = "ИЗ РОЗОВКИ"
                    binding.titleText.text = "ИЗ ОМСКА"
                } else if (tab.position == 2) {
                    direction = achairDirection
                    binding.subtitleText.text = "ИЗ АЧАИРА"
                    binding.titleText.text = "ИЗ ОМСКА"
                }

                // We remember current direction
                // To show actual schedule on the next launch
                savePreference(
                    selected_direction_file,
                    selected_direction,
                    direction!!,
                )

                updateScheduleLabel()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                tab.view.setBackgroundColor(resources.getColor(android.R.color.transparent))
                Log.v(logTag, "onTabUnselected. ${tab.position}")
            }

            override fun onTabReselected(tab: TabLayout.Tab) {}

        })

//        Restore tab selection.
        val tabIndex: Int

        // After attach, the first tab is already selected, and selecting it again fires only
        // onTabReselected, which is empty. Selecting tab 1 first and then tab 0 makes
        // onTabSelected run for tab 0, so its texts and saved direction are applied. Tab 1's saved
        // value is overwritten by tab 0's.
        if (direction == irtyshDirection) {
            tabLayout.getTabAt(1)!!.select()
            tabIndex = 0
        } else if (direction == rozovkaDirection) {
            tabIndex = 1
        } else if (direction == achairDirection) {
            tabIndex = 2
        } else {
            tabIndex = 0
        }

        // For the second and third routes this is a real change from the default tab 0.
        // onTabSelected therefore runs, and through TabLayoutMediator the pager moves to that
        // page.
        tabLayout.getTabAt(tabIndex)!!.select()

        tabLayout.setSelectedTabIndicatorColor(resources.getColor(R.color.indicator_color, theme))
        tabLayout.setTabTextColors(
            this.resources.getColor(R.color.mainWhite, theme),
            this.resources.getColor(R.color.mainWhite, theme)
        )
    }

    private fun setupViewPager() {
        // Three pages, in the same order as the tab labels. downloadDatabase calls this again to
        // install a new adapter instance after replacing the database file.
        val adapter = ScreenPagerAdapter(this, 3) // Количество ViewPager2
        binding.pager.adapter = adapter
        binding.pager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
    }

    /**
     * Builds one plain-text message from the database for the current route and hands it to
     * ACTION_SEND. Rows flagged "Y" fill the Sunday (weekend for the second route) sections and
     * "N" the other days; for the third route only "N" rows are queried. When direction matches no
     * route, no text extra is added and the share carries only action and type.
     */
    private fun shareSchedule() {
        val sendIntent = Intent()
        var schedule: String? = null
        val appName = resources.getText(R.string.app_name)
        if (direction == irtyshDirection) {
            val dirOmsk: String =
                TextUtils.join(", ", queryScheduleTimes("Irt_Omsk", "Y"))
            val dirOmskDayOff: String =
                TextUtils.join(", ", queryScheduleTimes("Irt_Omsk", "N"))
            val dirIrt: String =
                TextUtils.join(", ", queryScheduleTimes("Omsk_Irt", "Y"))
            val dirIrtDayOff: String =
                TextUtils.join(", ", queryScheduleTimes("Omsk_Irt", "N"))
            schedule = ("Расписание маршрута 327.\n" +
                    "Из Иртышского (кроме Вск):\n"
                    + dirOmskDayOff + ".\n"
                    + "Из Омска (кроме Вск):\n"
                    + dirIrtDayOff + ".\n"
                    + "Из Иртышского в Вск:\n"
                    + dirOmsk + ".\n"
                    + "Из Омска в Вск:\n"
                    + dirIrt + "."
                    + "\nСкачать приложение \"" + appName + "\":"
                    + DOWNLOAD_APP_LINK)
            sendIntent.putExtra(Intent.EXTRA_TEXT, schedule)
        } else if (direction == rozovkaDirection) {
            val dirOmsk: String =
                TextUtils.join(", ", queryScheduleTimes("Rozovka_Omsk", "Y"))
            val dirOmskDayOff: String =
                TextUtils.join(", ", queryScheduleTimes("Rozovka_Omsk", "N"))
            val dirRozovka: String =
                TextUtils.join(", ", queryScheduleTimes("Omsk_Rozovka", "Y"))
            val dirRozovkaDayOff: String =
                TextUtils.join(", ", queryScheduleTimes("Omsk_Rozovka", "N"))
            schedule = ("Расписание маршрута Розовка-Омск.\n" +
                    "Из Розовки (кроме Вых.):\n"
                    + dirOmskDayOff + ".\n"
                    + "Из Омска (кроме Вых):\n"
                    + dirRozovkaDayOff + ".\n"
                    + "Из Розовки в Вых.:\n"
                    + dirOmsk + ".\n"
                    + "Из Омска в Вых:\n"
                    + dirRozovka + "."
                    + "\nСкачать приложение \"" + appName + "\":"
                    + DOWNLOAD_APP_LINK)
            sendIntent.putExtra(Intent.EXTRA_TEXT, schedule)
        } else if (direction == achairDirection) {
            val dirOmsk: String =
                TextUtils.join(", ", queryScheduleTimes("Achair_Omsk", "N"))
            val dirAchair: String =
                TextUtils.join(", ", queryScheduleTimes("Omsk_Achair", "N"))
            schedule = ("Расписание маршрута Ачаир-Омск.\n" +
                    "Из Ачаира:\n"
                    + dirOmsk + ".\n"
                    + "Из Омска:\n"
                    + dirAchair + "."
                    + "\nСкачать приложение \"" + appName + "\":"
                    + DOWNLOAD_APP_LINK)
            sendIntent.putExtra(Intent.EXTRA_TEXT, schedule)
        }
        sendIntent.setAction(Intent.ACTION_SEND)
        sendIntent.setType("text/plain")

        //Analytics
        val bundle = Bundle()
        bundle.putString("schedule_share", "$direction поделиться расписанием")
        analytics!!.logEvent("schedule_share", bundle)
        // Sent directly rather than through a chooser; the analytics event is logged before the
        // start.
        startActivity(sendIntent)
    }

    /**
     * Fallback ad path, called only from the Yandex failure callback. The SDK initialisation
     * callback only logs, and loadAd is issued right after it without waiting for that callback.
     */
    private fun initAds() {

        MobileAds.initialize(this) {
            Log.d(logTag, "Google Ads SDK initialized")
        }

        // Инициализация адсквеста
        adRequest = GoogleAdRequest.Builder().build()
        Log.v(logTag, "isTestDevice: " + adRequest.isTestDevice(this))
        adView?.loadAd(adRequest)
        // The listener is set after loadAd, but loading is asynchronous and its callbacks arrive
        // later on the main thread, so this load still reports to it.
        adView?.adListener = object : AdListener() {
            override fun onAdClosed() {
                Log.d(logTag, "admob onAdClosed")
                // Loads a new ad each time an opened ad is closed.
                adView?.loadAd(adRequest)
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                // After a failure the banner stays hidden for the rest of this activity; nothing
                // schedules a retry.
                adView?.destroy()
                adView?.setVisibility(View.GONE)
                Log.d(
                    logTag,
                    "admob onAdFailedToLoad " + adError.message + ", " + adError.code
                )
            }

            override fun onAdLoaded() {
                adView?.setVisibility(View.VISIBLE)

                Log.d(logTag, "admob onAdLoaded")
            }

            override fun onAdClicked() {}
            override fun onAdOpened() {
                Log.d(logTag, "admob onAdOpened")
            }
        }
    }

    /**
     * Attached to the activity's content root, so it works whichever of the three layouts is
     * showing. The OK action only logs, and the click dismisses the bar.
     */
    private fun showSnackbar(message: String) {

        Snackbar.make(findViewById(android.R.id.content)!!, message, Snackbar.LENGTH_LONG)
            .setActionTextColor(resources.getColor(R.color.mainWhite))
            .setBackgroundTint(resources.getColor(R.color.orange_dark))
            .setAction("OK") { view ->
                // Отработка нажатия кнопки на снэкбаре
                Log.d(logTag, "Кнопка на снэкбаре нажата")
            }
            .show()
    }


    /**
     * The themed wrapper gives the popup its style. Icons are forced on only on API 29 and above,
     * where setForceShowIcon exists.
     */
    private fun showPopupMenu(view: View) {
        // Создаём обёртку контекста для всплывающего меню.
        val wrapper = ContextThemeWrapper(this, R.style.PopupMenuStyle)

        PopupMenu(wrapper, view).apply {
            setOnMenuItemClickListener(this@MainActivity)
            inflate(R.menu.no_schedule_popup)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setForceShowIcon(true)
            }
            show()
        }
    }

    /**
     * Returns "" for null or empty input. Otherwise it upper-cases only the first character: "abc"
     * becomes "Abc", and "Abc" is returned as is.
     */
    private fun capitalize(str: String?): String {
        if (str == null || str.isEmpty()) {
            return ""
        }
        val first = str[0]
        return if (Character.isUpperCase(first)) {
            str
        } else {
            Character.toUpperCase(first).toString() + str.substring(1)
        }
    }

    /**
     * The database counts as usable when table Irt_Omsk has at least one row; the other route
     * tables are not checked.
     */
    private fun hasNonEmptyDatabase(): Boolean {
        val filesDirPath = applicationContext.filesDir.toString() + "/" + DATABASE_NAME
        val database =
            SQLiteDatabase.openOrCreateDatabase(filesDirPath, null)

        val cursor = database.rawQuery("SELECT * FROM Irt_Omsk;", null)

        // Reading count runs the query over all rows; only whether the count is zero matters.
        val i = cursor.count
        cursor.close()
        database.close()

        return i >= 1
    }

    /**
     * Two cases copy the bundled database over the one in filesDir: no file yet, or an assets
     * version that sorts after the stored local version. Either copy records the assets version as
     * local_database_version. The comparison is String.compareTo: "5" against "4" gives 1, so the
     * copy happens. A downloaded database whose stored version is higher than the assets one is
     * left alone.
     */
    private fun prepareDatabase() {
        if (!hasDatabaseFile()) {
            copyAssetToFiles(DATABASE_NAME)
            val assetDbVersion: String = fetchDatabaseVersion()
            savePreference(versions_file, local_database_version, assetDbVersion)
        }

        val localDbVersion = getSharedPreferences(versions_file, MODE_PRIVATE)
            .getString(local_database_version, null)
        val localAssetsDbVersion = getSharedPreferences(versions_file, MODE_PRIVATE)
            .getString(assets_database_version, null)
        if (localDbVersion != null && localAssetsDbVersion != null) {
            if (localAssetsDbVersion.compareTo(localDbVersion) > 0) {
                copyAssetToFiles(DATABASE_NAME)
                val assetDbVersion: String = fetchDatabaseVersion()
                savePreference(versions_file, local_database_version, assetDbVersion)
            }
        }
    }
    /**
     * Compares the remote code with LOCAL_APP_VERSION as strings; for codes with the same number
     * of digits this matches numeric order. It only ever shows the button, never hides it.
     */
    private fun checkAppVersion(onlineAppVersion: String?) {
        Log.d(logTag, "localAppVersion : $LOCAL_APP_VERSION")

        Log.d(logTag, "onlineAppVersion: $onlineAppVersion")
        if (onlineAppVersion != null) {
            if (onlineAppVersion > LOCAL_APP_VERSION.toString()) {
                updateAvailableButton?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Runs from the versions callback right after online_database_version is saved, so both values
     * are read back from preferences. A missing local version, when no copy was ever recorded,
     * skips the download.
     */
    private fun updateDatabaseIfNewer() {
        val localDbVersion = getSharedPreferences(versions_file, MODE_PRIVATE)
            .getString(local_database_version, null)
        val onlineDbVersion = getSharedPreferences(versions_file, MODE_PRIVATE)
            .getString(online_database_version, null)
        if (localDbVersion != null && onlineDbVersion != null) {
            // Versions compare as strings here too. local_database_version is written in the
            // download callback once the file is replaced, so a failed download is tried again.
            if (onlineDbVersion.compareTo(localDbVersion) > 0) {
                downloadDatabase(onlineDbVersion)
            }
        }
    }

    /**
     * Creates the shared requestQueue field and sends one GET to the time service; the callbacks
     * run on the main thread.
     */
    private fun requestOnlineTime(onlineTimeURL: String) {
        requestQueue = Volley.newRequestQueue(this)
        val stringRequest = StringRequest(
            Request.Method.GET,
            onlineTimeURL,
            { response ->
                Log.d(logTag, "getJsonFromURL вернул response: $response")

                val json = JSONObject(response)
                val datetimeJson = json.optString("datetime").toString()
                Log.d(logTag, "datetime: $datetimeJson")
                // Takes the 8 characters after the first "T", the hh:mm:ss part of an ISO
                // date-time: "…T14:05:09.5+06:00" gives "14:05:09". With no "T", indexOf returns
                // -1 and the first 8 characters are taken instead.
                val timeFromJSON = datetimeJson.substring(
                    datetimeJson.indexOf("T", 0) + 1,
                    datetimeJson.indexOf("T", 0) + 9
                )
                Log.d(logTag, "timeFromJSON: $timeFromJSON")
                // Accepts the slice only if it has a colon and at least one digit; the parsing
                // below then assumes the fixed hh:mm:ss positions 0-1, 3-4 and 6-7.
                if (timeFromJSON.contains(":") && (timeFromJSON.contains("0")
                            ||
                            timeFromJSON.contains("1")
                            ||
                            timeFromJSON.contains("2")
                            ||
                            timeFromJSON.contains("3")
                            ||
                            timeFromJSON.contains("4")
                            ||
                            timeFromJSON.contains("5")
                            ||
                            timeFromJSON.contains("6")
                            ||
                            timeFromJSON.contains("7")
                            ||
                            timeFromJSON.contains("8")
                            ||
                            timeFromJSON.contains("9")
                            )
                ) {
                    val hoursJSON = timeFromJSON.substring(0, 2).toInt()
                    val minutsJSON = timeFromJSON.substring(3, 5).toInt()
                    val secondsJSON = timeFromJSON.substring(6, 8).toInt()
                    // For example, 14:05:09 gives 14*3600 + 5*60 + 9 = 50709 seconds since
                    // midnight.
                    val totalSecondsJSON =
                        hoursJSON.toLong() * 3600 + minutsJSON * 60L + secondsJSON
                    Log.d(logTag, "totalSecondsJSON: $totalSecondsJSON")

                    val cal = Calendar.getInstance()
                    val hours = cal[Calendar.HOUR_OF_DAY]
                    val minuts = cal[Calendar.MINUTE]
                    val seconds = cal[Calendar.SECOND]
                    Log.d(logTag, "timeLocal: $hours:$minuts:$seconds")
                    val totalSecondsLocal = hours * 3600L + minuts * 60L + seconds
                    Log.d(logTag, "totalSecondsLocal: $totalSecondsLocal")

                    // Distance on a 24-hour circle. Server 00:00:20 (20 s) and device 23:59:50
                    // (86390 s) give an absolute difference of 86370, and the minimum with 86400 -
                    // 86370 is 30, so there is no warning. Server 50709 against device 14:03:59
                    // (50639) gives 70.
                    val diffSeconds = abs(totalSecondsJSON - totalSecondsLocal).let { minOf(it, 86400 - it) }
                    Log.d(logTag, "diffSeconds: $diffSeconds")

                    // A gap of a minute or more, either way and the short way round midnight,
                    // shows the wrong-time button and records the check in
                    // is_online_time_checked_file.
                    if (diffSeconds >= 60) {
                        savePreference(is_online_time_checked_file, is_online_time_checked, "true")
                        wrongTimeButton?.visibility = View.VISIBLE
                    }
                }
            },
            { error -> Log.d(logTag, "getJsonFromURL вернул ошибку $error") }
        )
        stringRequest.setTag(requestTag)
        requestQueue.add(stringRequest)

    }

    /**
     * Copies the asset of the same name into filesDir, overwriting any existing file. IO errors
     * are logged, not thrown. Both streams are closed in finally, the output flushed first, and
     * errors on close are ignored.
     */
    private fun copyAssetToFiles(at: String) {
        Log.v(logTag, "Начал копировать файл $at")
        val assetManager = applicationContext.assets
        var `is`: InputStream? = null
        var os: OutputStream? = null
        try {
            `is` = assetManager.open(at)
            val outFile = File(applicationContext.filesDir, at)
            os = FileOutputStream(outFile)
            copyStream(`is`, os)
        } catch (e: IOException) {
            Log.e(logTag, "Failed to copy asset file: $at", e)
        } finally {
            if (`is` != null) {
                try {
                    `is`.close()
                } catch (e: IOException) {
                }
            }
            if (os != null) {
                try {
                    os.flush()
                    os.close()
                } catch (e: IOException) {
                }
            }
        }
        Log.v(logTag, "Закончил копировать файл $at")
    }

    /**
     * Fetches the database bytes on a new request queue of its own. The error handler only prints
     * the stack trace, so local_database_version keeps its old value.
     */
    private fun downloadDatabase(onlineDbVersion: String) {
        Log.d(logTag, "начал скачивать файл по API")

        val databaseDownloadRequest =
            ByteArrayRequest(
                Request.Method.GET, "https://files.example/filesrepo/master/db.sqlite",
                { response ->
                    try {
                        // Writes the downloaded bytes over the database file the pager reads.
                        // Failures are only logged, and leave the version preference as it was.
                        if (response != null) {
                            var inputStream: InputStream? = null
                            var os: OutputStream? = null
                            try {
                                inputStream = ByteArrayInputStream(response)
                                val outFile = File(applicationContext.filesDir, DATABASE_NAME)
                                os = FileOutputStream(outFile)
                                copyStream(inputStream, os)
                                savePreference(versions_file, local_database_version, onlineDbVersion)
                            } catch (e: IOException) {
                                Log.e(logTag, "Failed to copy asset file: $DATABASE_NAME", e)
                            } finally {
                                if (inputStream != null) {
                                    try {
                                        inputStream.close()
                                    } catch (e: IOException) {
                                    }
                                }
                                if (os != null) {
                                    try {
                                        os.flush()
                                        os.close()
                                    } catch (e: IOException) {
                                    }
                                }
                            }
                            Log.d(
                                logTag,
                                "закончил скачивать файл " + DATABASE_NAME + " по API"
                            )
                            // A new ScreenPagerAdapter instance replaces the old one, so the pages
                            // are created again after the file has changed.
                            setupViewPager()
                        }
                    } catch (e: Exception) {
                        Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE")
                        e.printStackTrace()
                    }
                },
                { error ->
                    error.printStackTrace()
                },
                null
            )
        // создаём очередь запросов
        val downloadQueue: RequestQueue = Volley.newRequestQueue(this)
        // добавляем в очередь
        downloadQueue.add(databaseDownloadRequest)
    }

    /**
     * Copies in 1 KiB chunks until read returns -1. The input must be non-null, neither stream is
     * closed here, and an IOException propagates to the callers, which catch it.
     */
    @Throws(IOException::class)
    fun copyStream(`is`: InputStream?, out: OutputStream) {
        val buffer = ByteArray(1024)
        var len: Int
        while (`is`!!.read(buffer).also { len = it } != -1) {
            out.write(buffer, 0, len)
        }
        Log.v(logTag, "Кажется файл скопирован")
    }

    /**
     * The width in dp is container pixels divided by density, rounded: 1080 px at density 2.75
     * gives 392.7, so 393. stickySize then sizes the banner for that width.
     */
    private fun getBannerSize(): BannerAdSize {
        // Calculate the width of the ad, taking into account the padding in the ad container.
        val density = resources.displayMetrics.density
        var adWidthPixels = binding.bannerAdView.getWidth()

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = resources.displayMetrics.widthPixels
        }
        val adWidth = (adWidthPixels / density).roundToInt()
        return BannerAdSize.stickySize(this, adWidth)
    }

    /**
     * Reads database_version from the bundled versions JSON, stores it as assets_database_version
     * and returns it. getString throws JSONException when the key is absent, and the exception
     * then propagates to the caller.
     */
    private fun fetchDatabaseVersion(): String {
        val databaseVersionJson =
            JSONObject(readVersionsJsonFromAssets()).getString("database_version")
        savePreference(versions_file, assets_database_version, databaseVersionJson)
        return databaseVersionJson
    }

    /**
     * If the model already contains the maker's name, compared case-insensitively, the model is
     * returned alone; otherwise the maker and the model are joined. For example, manufacturer
     * "abc" with model "X1" gives "Abc X1", and model "abc X1" also gives "Abc X1".
     */
    private fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.lowercase(Locale.getDefault())
                .contains(manufacturer.lowercase(Locale.getDefault()))
        ) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

    /**
     * Fetches the message JSON uncached, on a queue of its own. The response sets
     * onlineMessageVersion before comparing, so the value the dialog result later saves is the one
     * fetched here.
     */
    private fun checkOnlineMessage(onlineMessageURL: String) {
        Log.d(logTag, "start checkOnlineMessage")

        val messageJsonRequest = JsonObjectRequest(
            Request.Method.GET,
            onlineMessageURL,
            null,
            { response ->

                // Если онлайн версия сообщения больше той, что я показывал
                val shownMessageVersion: String? =
                    getSharedPreferences(versions_file, MODE_PRIVATE)
                        .getString(shown_message_version, "0")
                Log.d(logTag, "shownMessageVersion: $shownMessageVersion")

                onlineMessageVersion = response.getString("message_version")
                Log.d(logTag, "response onlineMessageVersion: $onlineMessageVersion")

                // Если онлайн версия сообщения больше той, что я показывал, то показываю кнопку
                // или нулевая версия, то показываю кнопку. The shorter number is the smaller, so
                // "10" comes after "9".
                if (compareValuesBy(onlineMessageVersion, shownMessageVersion!!, { it.length }, { it }) > 0 || shownMessageVersion == "0") {
                    onlineMessageButton?.visibility = View.VISIBLE

                    val onlineMessageText = response.getString("message_text")
                    Log.d(logTag, "response onlineMessageText: $onlineMessageText")

                    // The text is captured per response; the dialog's result goes to the getResult
                    // callback registered in onCreate.
                    onlineMessageButton?.setOnClickListener {
                        val callDialog = Intent(this, DialogOnlineMessage::class.java)
                        callDialog.putExtra("onlineMessageText", onlineMessageText)
                        getResult.launch(callDialog)
                    }
                }
            },
            { error -> error.printStackTrace() })
        // отключаем кэширование
        messageJsonRequest.setShouldCache(false)
        // создаём очередь запросов
        val messageVersionRequestQueue: RequestQueue = Volley.newRequestQueue(this)

        // добавляем в очередь
        messageVersionRequestQueue.add(messageJsonRequest)
    }

    // Читает file assets/versions.json
    private fun readVersionsJsonFromAssets(): String? {
        // Returns the whole asset as text and closes the reader. Any failure, such as a missing
        // asset, prints the trace and yields null.
        return try {
            assets.open(VERSIONS_FILE_NAME)
                .bufferedReader().use { it.readText() }
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    /**
     * Handles versions.json in three independent parts. The database version may start a download,
     * and the app version may reveal the update button. The minimum version either blocks the UI
     * with the old-version screen or builds the in-app update manager.
     */
    private fun checkOnlineVersions(onlineVersionsURL: String) {
        Log.d(logTag, "start checkOnlineVersions")

        val versionsJsonRequest = JsonObjectRequest(
            Request.Method.GET,
            onlineVersionsURL,
            null,
            { response ->
                Log.d(logTag, "versions.json response: $response")

                // Если версия БД онлайн больше локальной версии - скачиваем
                val onlineDbVersion = response.getString("database_version")
                Log.d(logTag, "onlineDbVersion : $onlineDbVersion")
                if (onlineDbVersion != null) {
                    savePreference(versions_file, online_database_version, onlineDbVersion)
                    updateDatabaseIfNewer()
                }

                // Если версия приложения онлайн больше текущей версии - показываем кнопку обновления
                val applicationVersion = response.getString("app_version_code")
                if (applicationVersion != null) {
                    checkAppVersion(applicationVersion)
                }

                // Если версия приложения меньше минимальной версии онлайн - тогда показываем экран
                // Придётся обновиться в Google Play
                val onlineMinVersion = response.getString("min_version_code")
                Log.d(logTag, "onlineMinVersion: $onlineMinVersion")
                // A string comparison again; for equal-length codes it is numeric order. When
                // true, the old-version layout replaces the content and the update manager is not
                // built.
                if (LOCAL_APP_VERSION.toString() < onlineMinVersion) {
                    oldVersionBinding = ActionTextBinding.inflate(layoutInflater)
                    val root: View = oldVersionBinding.root
                    setContentView(root)

                    Log.d(logTag, "показали экран что старая версия")

                    val actionButton = oldVersionBinding.actionButton

                    actionButton.setOnClickListener { openPlayStore() }
                    val bundle = Bundle()
                    bundle.putString("old_version_activity", "old_version: $LOCAL_APP_VERSION")
                    analytics!!.logEvent("old_version_activity", bundle)

                    isInAppUpdateRequired = false
                } else {
                    // Set once the manager is constructed. onActivityResult, onResume and
                    // onDestroy only call inAppUpdate when this flag is true.
                    try {
                        inAppUpdate = InAppUpdateManager(this)
                        isInAppUpdateRequired = true
                    } catch (ignore: Exception) {
                    }
                }
                Log.d(logTag, "isInAppUpdateRequired = $isInAppUpdateRequired")
            },
            { error -> error.printStackTrace() }
        )
        // отключаем кэширование
        versionsJsonRequest.setShouldCache(false)
        // создаём очередь запросов
        val versionsRequestQueue: RequestQueue = Volley.newRequestQueue(this)

        // добавляем в очередь
        versionsRequestQueue.add(versionsJsonRequest)
    }

    /**
     * Returns column 1 of every row in the given table whose isSundayDB equals the flag, sorted by
     * scTimeDB, or an empty array when none match. Table name and flag are put into the SQL text
     * directly, and shareSchedule passes only fixed table names and the literals "Y" and "N".
     */
    private fun queryScheduleTimes(
        dbTableName: String, isSundayDB: String
    ): Array<String?> {
        val filesDirPath = applicationContext.filesDir.toString() + "/" + DATABASE_NAME
        val database =
            SQLiteDatabase.openOrCreateDatabase(filesDirPath, null)
        val times: MutableList<String?> = ArrayList()
        val cursor = database.rawQuery(
            "SELECT * FROM $dbTableName WHERE isSundayDB = '$isSundayDB' ORDER BY scTimeDB;",
            null
        )
        val count = cursor.count
        val ids = IntArray(count)
        val scTimes = arrayOfNulls<String>(count)
        // Positioning is done by moveToPosition inside the loop. On an empty cursor moveToFirst
        // returns false and the loop runs zero times.
        cursor.moveToFirst()

        for (i in 0 until count) {
            cursor.moveToPosition(i)
            ids[i] = cursor.getInt(0)
            scTimes[i] = cursor.getString(1)
            times.add(i, scTimes[i])
        }

        val scheduleFromDatabase = times.toTypedArray()

        cursor.close()
        database.close()

        return scheduleFromDatabase
    }

    /**
     * Checks only that the file exists, not its content; hasNonEmptyDatabase is the check that
     * looks at rows.
     */
    private fun hasDatabaseFile(): Boolean {
        val db =
            File(applicationContext.filesDir, DATABASE_NAME)
        return if (db.exists()) {
            Log.d(logTag, "$DATABASE_NAME есть в нужной папке")
            true
        } else {
            Log.d(logTag, "$DATABASE_NAME нет в нужной папке")
            false
        }
    }

    /**
     * Configures the layout's banner view with size and unit id, then starts a load; the SDK init
     * callback only logs. A failure hides the view and calls initAds, so AdMob is requested only
     * after a Yandex failure.
     */
    private fun createYandexBanner(bannerSize: BannerAdSize): BannerAdView {
        com.yandex.mobile.ads.common.MobileAds.initialize(
            this
        ) { Log.d(logTag, "Yandex Ads SDK initialized") }

        val mAdView = binding.bannerAdView
        mAdView.setAdSize(bannerSize)
        mAdView.setAdUnitId(YANDEX_AD_BANNER_ID)
        mAdView.setBannerAdEventListener(object : BannerAdEventListener {
            override fun onAdLoaded() {
                binding.bannerAdView.visibility = View.VISIBLE
                Log.d(logTag, "Yandex Ads показан")
                // A load can finish after the activity is destroyed; in that case the banner is
                // destroyed rather than kept.
                if (isDestroyed) {
                    yandexBanner?.destroy()
                }
            }

            override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                Log.d(
                    logTag, "Yandex Ads error code " + adRequestError.code +
                            ", description " + adRequestError.description
                )
                binding.bannerAdView.visibility = View.GONE

                // Если Яндекс не загрузился - показываем AdMob
                initAds()
            }

            override fun onImpression(impressionData: ImpressionData?) {
                // Called when an impression is registered
                try {
                    // Logs banner height against screen height in pixels at each impression. Any
                    // exception is swallowed so it does not leave the ad callback.
                    val displayMetrics = DisplayMetrics()
                    this@MainActivity.windowManager.defaultDisplay.getMetrics(displayMetrics)
                    val bundle = Bundle()
                    bundle.putString(
                        "ad_to_screen",
                        "ad:" + binding.bannerAdView.height + " x screen:" + displayMetrics.heightPixels
                    )
                    analytics!!.logEvent("yandex_ad_size", bundle)
                } catch (ignored: Exception) {
                }
            }

            override fun onAdClicked() {
                // Called when a user clicked an ad
            }

            override fun onLeftApplication() {
                // Called when user is about to leave application (e.g., to go to the browser), as a result of clicking on the ad
            }

            override fun onReturnedToApplication() {
                // Called when user returned to the application after the click on the ad
            }
        })
        val adRequest: AdRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest) // Initiate an ad request.
        return mAdView
    }

    private fun openWrongTime() {
        val callDialog = Intent(this, DialogWrongTime::class.java)
        startActivity(callDialog)
    }

    /**
     * LOCAL_APP_VERSION is compared as a decimal string with the remote app_version_code and
     * min_version_code. DATABASE_NAME is both the asset name and the file name in filesDir.
     * DOWNLOAD_APP_LINK begins with a newline, so it starts its own line in the shared text.
     */
    companion object {
        private const val DATABASE_NAME = "db.sqlite"
        private const val VERSIONS_FILE_NAME = "versions.json"
        private const val LOCAL_APP_VERSION = 2024030301
        private const val APP_VERSION_NAME = "3.0.5"
        private const val ONLINE_VERSIONS_URL = "https://files.example/filesrepo/master/versions.json"
        private const val ONLINE_MESSAGE_URL = "https://files.example/filesrepo/master/message.json"
        private const val DOWNLOAD_APP_LINK = "\nhttps://link.example/app"
        private const val YANDEX_AD_BANNER_ID = "YOUR_YANDEX_AD_UNIT_ID"
    }
}
