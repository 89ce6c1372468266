/*
 * Base fragment for two schedule ListViews. It refreshes both lists every 10 seconds and scrolls
 * each one to the first row whose time text differs from the fixed departed label. onCreateView
 * finds the activity-level checkboxes, runs the subclass init hooks and registers a launcher whose
 * result is shown as a snackbar. onResume rebuilds data and adapters, starts the refresh loop,
 * restores saved list positions and queues a one-time delayed scroll. The stop callbacks cancel
 * pending handler work, and onPause saves both scroll states for the next resume. On API 33 and
 * above, notification permission is checked or requested through a second launcher and exposed as
 * isNotificationGranted.
 */
package app.main

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.gardevia.timetobus.R
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Calendar

/**
 * Subclasses supply the five init hooks, and initAdapters must assign adapter and secondAdapter
 * before scheduleRefresh runs, because refreshAdapters reads both lateinit fields.
 */
abstract class BaseScheduleFragment : Fragment() {

    val logTag = "TAG__ " + javaClass.name

    lateinit var adapter: BusTimeListAdapter
    lateinit var secondAdapter: BusTimeListAdapter
    lateinit var firstListView: ListView
    lateinit var secondListView: ListView

    lateinit var sundayCheckBox: CheckBox
    lateinit var holidayCheckBox: CheckBox
    lateinit var holidayLayout: ConstraintLayout

    lateinit var selectedGreenTime: String
    lateinit var selectedIsSunday: String

    /**
     * Holds the result of the most recent scrollToPosition call. The click handlers do not read
     * it: each finds its own list's target at the tap.
     */
    var targetPosition = 0              // позиция для скролла
        private set


    lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Row index last passed to setSelection: the target minus one, so the row above the target
     * stays in view.
     */
    private var scrollPosition = 0

    lateinit var reminderLauncher: ActivityResultLauncher<Intent>

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * the refresh runnable runs on that thread.
     */
    val refreshHandler = Handler()
    var refreshRunnable: Runnable? = null
        private set

    private val scrollHandler = Handler()
    private var scrollRunnable: Runnable? = null
    /**
     * Set only inside the scroll runnable and never reset here, so the delayed scroll from
     * onResume happens once per fragment instance.
     */
    private var initialScrollDone = false

    /**
     * Null until the first onPause saves the list state, and read back in onResume.
     */
    private var firstListState: Parcelable? = null
    private var secondListState: Parcelable? = null

    private var notificationGranted = false

    abstract fun initViews()
    abstract fun initData()
    abstract fun initAdapters()
    abstract fun initReceivers()
    abstract fun initListeners()

    /**
     * Registered as a property initializer, so registration happens while the fragment is
     * constructed. Its callback sets notificationGranted later, not during launch.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        Log.d(logTag, "registerForActivityResult. isGranted = $isGranted")
        notificationGranted = if (isGranted) {
            true
        } else {
            Log.d(logTag, "requestPermissionLauncher. Permission denied")
            false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        firebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity().applicationContext)
        val root = inflater.inflate(R.layout.fragment, container, false)
        // These views are looked up in the activity, not in the inflated root, so the activity
        // layout must already contain these ids; a missing one throws here.
        sundayCheckBox = requireActivity().findViewById(R.id.sundayCheckBox)!!

        // preset sundayFlag depending on today
        val currentDay = Calendar.getInstance()[Calendar.DAY_OF_WEEK]
        // Both weekend days check the box, so a Saturday start shows it checked.
        sundayCheckBox.isChecked = currentDay == Calendar.SUNDAY || currentDay == Calendar.SATURDAY

        holidayCheckBox = requireActivity().findViewById(R.id.holidayCheckBox)!!
        holidayLayout = requireActivity().findViewById(R.id.holidaysLayout)!!

        // Runs before firstListView and secondListView are assigned below, so the hooks must not
        // touch them here; all three hooks run again on every onResume.
        initViews()

        initListeners()
        initReceivers()



        reminderLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult())
        { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A missing message becomes an empty string when shown; snackbar_result picks the
                // route-coloured action instead of the default colour.
                val snackbarMess: String? = result.data?.getStringExtra("snackbar_message")
                val flag: Boolean? = result.data?.getBooleanExtra("snackbar_result", false)


                Log.v(logTag, "ПОЛУЧИЛ ИНТЕНТ $snackbarMess")

                if (flag == true) {
                    view?.let {
                        it.showSnackbar(
                            firstListView,
                            snackbarMess.orEmpty(), Snackbar.LENGTH_LONG, "OK",
                            resources.getColor(R.color.route_color),
                            resources.getColor(R.color.snack_message_color), {
                                Log.d(logTag, "Кнопка на снэкбаре нажата")
                            }
                        )
                    }
                } else {
                    showMessageSnackbar(snackbarMess.orEmpty())
                }

            }
        }


        firstListView = root.findViewById(R.id.first_list)!!
        secondListView = root.findViewById(R.id.second_list)!!


        return root
    }

    override fun onResume() {
        super.onResume()

        // Data is loaded before the adapters are built. scheduleRefresh posts at once, so the
        // first refresh follows on the next loop pass.
        initData()
        initAdapters()
        scheduleRefresh()

        // The scroll is queued 50 ms later on the main thread, after the adapters and the state
        // restore below.
        GlobalScope.launch(Dispatchers.Main) {
            delay(50)
            if (!initialScrollDone) { // Проверяем, был ли уже выполнен скролл
                scheduleInitialScroll()
            }
        }

        // Both lists are restored when either state was saved, which positions the lists on later
        // resumes once the initial scroll is done.
        if (firstListState != null || secondListState != null) {
            firstListView.onRestoreInstanceState(firstListState)
            secondListView.onRestoreInstanceState(secondListState)
        }

        // Together with onCreateView, the first display runs these hooks twice, so subclasses must
        // tolerate repeated calls.
        initViews()

        initListeners()

        initReceivers()

    }

    // region snackbar

    fun View.showSnackbar(
        view: View, //root view of the activity containing it
        msg: String,
        length: Int,
        actionMessage: CharSequence?,
        actionColorId: Int,
        msgColorId: Int,
        action: (View) -> Unit
    ) {

        // The snackbar attaches through the view argument, here firstListView; the receiver is
        // only what the action lambda gets.
        val snackbar = Snackbar.make(view, msg, length)
        if (actionMessage != null) {
            snackbar.setAction(actionMessage) {
                action(this)
            }
        }
        // These take resolved colour ints, which the callers pass from resources.getColor, not
        // resource ids.
        snackbar.setActionTextColor(actionColorId)
        snackbar.setTextColor(msgColorId)

        snackbar.show()

    }

    fun showMessageSnackbar(text: String) {

        view?.let {

            it.showSnackbar(firstListView, text,
                Snackbar.LENGTH_LONG, "OK",
                resources.getColor(R.color.snack_action_message_color),
                resources.getColor(R.color.snack_message_color), {
                    Log.d(logTag, "Кнопка на снэкбаре нажата")
                }
            )
        }
    }
    // endregion

    fun scheduleRefresh() {
        // The runnable reposts itself every 10000 ms, so both adapters refresh until
        // removeCallbacks cancels it.
        refreshRunnable = Runnable {
            refreshAdapters()
            refreshHandler.postDelayed(refreshRunnable!!, 10000) // Обновляем каждые 10 секунд
        }
        refreshHandler.post(refreshRunnable!!)
    }

    fun scheduleInitialScroll() {

        scrollRunnable = Runnable {

            initialScrollDone = true // Помечаем, что скролл был выполнен

            scrollToPosition(firstListView)
            scrollToPosition(secondListView)

            // The repost is removed at once, so each post of this runnable scrolls exactly once.
            scrollHandler.postDelayed(scrollRunnable!!, 10)
            // Отменяем — больше не запускаем
            scrollHandler.removeCallbacks(scrollRunnable!!)
        }
        scrollHandler.post(scrollRunnable!!)
    }


    override fun onPause() {
        super.onPause()
        try {
            // refreshRunnable is removed first because scrollRunnable may still be null if the
            // delayed scroll was never queued; the resulting exception is swallowed.
            refreshHandler.removeCallbacks(refreshRunnable!!)
            scrollHandler.removeCallbacks(scrollRunnable!!)
        } catch (e: Exception) {
            // Игнорирование исключения
        }

        // Сохранение состояния прокрутки
        firstListState = firstListView.onSaveInstanceState()
        secondListState = secondListView.onSaveInstanceState()

    }

    override fun onStop() {
        super.onStop()
        try {
            refreshHandler.removeCallbacks(refreshRunnable!!)
            scrollHandler.removeCallbacks(scrollRunnable!!)
        } catch (e: Exception) {
            // Игнорирование исключения
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        try {
            refreshHandler.removeCallbacks(refreshRunnable!!)
            scrollHandler.removeCallbacks(scrollRunnable!!)
        } catch (e: Exception) {
            // Игнорирование исключения
        }
    }

    protected fun findTargetPosition(listView: ListView): Int {
        // Default when no row qualifies. With 20 rows all showing the departed label, this returns
        // 30, which scrollToPosition maps to 0.
        var targetPosition = listView.count + 10

        for (i in 0 until listView.count) {
            val view = getChildViewAt(i, listView)
            // A null row gives text null, and null.toString() is "null", which differs from the
            // label, so that row becomes the target.
            val hhmm = view?.findViewById<TextView>(R.id.no_time_text)?.text.toString()
            Log.d(logTag, "$i $hhmm")

            if (hhmm != "Уехал") {
                targetPosition = i
                Log.d(logTag, "$i $i")

                break
            }
        }
        return targetPosition
    }


    private fun scrollToPosition(listView: ListView) {

        targetPosition = findTargetPosition(listView)
        // Target 5 gives setSelection(4); target 0 or the out-of-range default gives 0.
        scrollPosition = if (targetPosition > 0 && targetPosition <= listView.count) {
            targetPosition - 1
        } else {
            0
        }
        Log.d(logTag, "scroll to $scrollPosition, view = $listView")
        listView.setSelection(scrollPosition)
    }

    fun refreshAdapters() {
        adapter.notifyDataSetChanged()
        secondAdapter.notifyDataSetChanged()
    }

    fun getChildViewAt(index: Int, listView: ListView?): View? {
        var childView: View? = null
        try {
            val firstVisiblePosition = listView!!.firstVisiblePosition
            val lastVisiblePosition = listView.childCount - 1
            // The condition is true for every index except firstVisiblePosition, so only that row
            // comes from the live children; every other row is built by adapter.getView with no
            // convertView.
            childView = if (index < firstVisiblePosition || index > firstVisiblePosition){
                // will take care of that view
                listView.adapter.getView(index, null, listView)
            } else {
                // visible, needs to be accessed by index
                listView.getChildAt(index - firstVisiblePosition)
            }
        } catch (e: Exception) {
            // Any exception here, such as a null list, is printed and the method returns null.
            e.printStackTrace()
        }
        return childView
    }

    fun checkNotificationPermission() {

        // Below Android 13 POST_NOTIFICATIONS is not a runtime permission, so the flag is simply
        // set true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            // проверка выданного разрешения - что оно вообще присутствует тут (или не отклоняли предыдущий запуск)
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    android.Manifest.permission.POST_NOTIFICATIONS
                )
                == PackageManager.PERMISSION_GRANTED
            ) {
                // PERMISSION_GRANTED
                Log.d(logTag, "isNotifPermGranted. checkSelfPermission. granted")
                notificationGranted = true
            } else {
                // you have still the opportunity to ask permission to the user
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
                    // if this method returns true
                    // the system already tried to show the request Dialog, but the user declined it
                    Log.d(logTag, "isNotifPermGranted. shouldShowRequestPermissionRationale reached")
                    // No dialog is launched on this path, so the flag stays false until a later
                    // check.
                    notificationGranted = false
                } else {
                    // not granted or denied
                    Log.d(logTag, "isNotifPermGranted. checkSelfPermission. not granted or denied")
                    // The result arrives asynchronously in permissionLauncher's callback, so
                    // reading isNotificationGranted right after this call still returns the old
                    // value.
                    permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        } else {
            Log.d(logTag, "isNotifPermGranted. < android 13, granted")
            notificationGranted = true
        }
    }

    /**
     * False until checkNotificationPermission or the permission callback sets it; it reflects the
     * most recent of the two.
     */
    val isNotificationGranted: Boolean
        get() = notificationGranted

}
