/*
 * Shows two bus timetables, one from the Irt_Omsk table and one from Omsk_Irt, both read from an
 * SQLite file in the app's files directory, and lets the user ask for a departure reminder by
 * tapping a row. initViews reads the first holiday row to decide whether the holiday box is shown
 * and checked. initData and initAdapters each reread one table for the schedule type that the
 * holiday and Sunday boxes select, then rebuild that list's adapter and click listener. Toggling
 * either box removes the queued refresh runnable, reloads both lists and schedules a refresh
 * again. A tap must pass notification, schedule-type and 16-minute checks before
 * openReminderDialog starts DialogReminder through reminderLauncher.
 */
package app.main

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.CompoundButton
import android.widget.TextView
import com.gardevia.timetobus.DialogReminder
import com.gardevia.timetobus.R
import com.google.android.material.snackbar.Snackbar
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * The two lists share selectedGreenTime: a tap writes it and openReminderDialog reads it, so only
 * the time from the most recent accepted tap reaches the dialog.
 */
class BusScheduleFragment : BaseScheduleFragment() {

    /**
     * Click handler for firstListView (Irt_Omsk). Nothing happens for the holiday schedule, or
     * when the shown schedule type differs from today's. Otherwise the tapped position is compared
     * with the index from findTargetPosition: rows from that index on may open the reminder, and
     * earlier rows only get a message naming a later departure.
     */
    private fun onIrtItemClick(
        parent: AdapterView<*>,
        view: View?,
        position: Int,
        id: Long
    ) {
        // Runs before isNotificationGranted is read. Without notification permission, the else
        // branch offers a shortcut to the app's settings instead of a reminder.
        checkNotificationPermission()
        if (isNotificationGranted) {
            if (!holidayCheckBox.isChecked) {
                val today = Calendar.getInstance()
                // && binds tighter than ||, so the test below passes in two cases: the Sunday box
                // is checked and today is Saturday or Sunday, or the box is unchecked and today is
                // Monday to Friday. For example, a Saturday with the box unchecked fails the test
                // and gives no message at all.
                val day = today[Calendar.DAY_OF_WEEK]
                // тип расписания (выходной/будний) должен совпадать с сегодняшним днём
                if (sundayCheckBox.isChecked && (Calendar.SUNDAY == day || Calendar.SATURDAY == day) || (!sundayCheckBox.isChecked && Calendar.SUNDAY != day) && Calendar.SATURDAY != day) {
                    val targetPosition = findTargetPosition(firstListView)
                    // The no-more-reminders message shows only when targetPosition is greater than
                    // the list's count and the tapped row comes before it. A targetPosition equal
                    // to count matches none of the three branches, so such a tap does nothing.
                    if (targetPosition > firstListView.count && position < targetPosition) {
                        val errorMessage = "Сегодня напоминания уже недоступны"
                        showMessageSnackbar(errorMessage)
                    }
                    if (targetPosition < firstListView.count && position >= targetPosition) {
                        val v = getChildViewAt(position, firstListView)!!
                        val tvGreenTime = v.findViewById<TextView>(R.id.time_title)!!
                        // Stored in the shared field because openReminderDialog reads the time
                        // from there rather than from a parameter.
                        selectedGreenTime = tvGreenTime.text.toString()
                        val today2 = Calendar.getInstance()
                        val hour = today2[Calendar.HOUR_OF_DAY]
                        val min = today2[Calendar.MINUTE]
                        // Hour and minute are not zero-padded, so 9:05 becomes "9:5";
                        // SimpleDateFormat still reads the digits as hour 9 and minute 5.
                        val currentTime = "$hour:$min"
                        val format: DateFormat = SimpleDateFormat("HH:mm")
                        try {
                            // Both strings carry no date part, so both parse onto the same day and
                            // their difference is only the time of day in milliseconds.
                            val currentDate = format.parse(currentTime)
                            val targetDate = format.parse(selectedGreenTime)
                            val difference = targetDate.time - currentDate.time
                            // Example: now 10:00 and departure 10:20 give 1,200,000 ms, so h is 0,
                            // m is 20 and the dialog opens. A departure at 10:10 gives m = 10 and
                            // the warning. A departure earlier than now gives a negative
                            // difference: 09:50 yields h 0 and m -10, which also takes the warning
                            // path.
                            val h = difference / (60 * 60 * 1000) % 24
                            val m = difference / (60 * 1000) % 60
                            // A departure 15 minutes ahead is refused and one 16 minutes ahead is
                            // accepted. Anything an hour or more ahead passes regardless of m; for
                            // example, 11:05 at 10:00 gives h 1, m 5.
                            if (h <= 0L && m < 16L) {
                                val errorMessage = "До отправления осталось менее 15 минут"
                                showMessageSnackbar(errorMessage)
                            } else {
                                // The table name goes to the dialog as the direction extra.
                                openReminderDialog("Irt_Omsk")
                            }
                        } catch (e: ParseException) {
                            // If a time text cannot be parsed as HH:mm, the stack trace is printed
                            // and the tap ends with no message to the user.
                            e.printStackTrace()
                        }
                    }
                    // A row before targetPosition is refused. The user is pointed at the row at
                    // targetPosition, or at the row after it when that one leaves less than 16
                    // minutes.
                    if (targetPosition < firstListView.count && position < targetPosition) {
                        // This branch reads the row at targetPosition, not the tapped row, so
                        // selectedGreenTime is left unchanged here.
                        val v = getChildViewAt(targetPosition, firstListView)!!
                        val tvGreenTime = v.findViewById<TextView>(R.id.time_title)!!
                        val redTime = tvGreenTime.text.toString()
                        val today2 = Calendar.getInstance()
                        val hour = today2[Calendar.HOUR_OF_DAY]
                        val min = today2[Calendar.MINUTE]
                        val currentTime = "$hour:$min"
                        val format: DateFormat = SimpleDateFormat("HH:mm")
                        try {
                            val currentDate = format.parse(currentTime)
                            val difference = format.parse(redTime).time - currentDate.time
                            val h = difference / (60 * 60 * 1000) % 24
                            val m = difference / (60 * 1000) % 60
                            // The same bound as for the tapped row, so a departure exactly 16
                            // minutes away is offered itself.
                            if (h <= 0L && m < 16L) {
                                // When targetPosition is at or past the last index, there is no
                                // later row to suggest. The user is told reminders are over for
                                // today and the handler returns.
                                if (targetPosition >= firstListView.count - 1) {
                                    val errorMessage =
                                        "Сегодня напоминания уже недоступны"
                                    showMessageSnackbar(errorMessage)
                                }
                                if (targetPosition >= firstListView.count - 1) {
                                    return
                                } else {
                                    // Suggests the following row's time. For example, with rows
                                    // 10:05 and 10:40 at 10:00, the 10:05 row is too close, so the
                                    // message names 10:40.
                                    val v2 =
                                        getChildViewAt(targetPosition + 1, firstListView)!!
                                    val tvGreenTime2 = v2.findViewById<TextView>(R.id.time_title)!!
                                    val newTime = tvGreenTime2.text.toString()
                                    val errorMessage2 =
                                        "Напоминание доступно для маршрута в $newTime и позднее"
                                    showMessageSnackbar(errorMessage2)
                                }
                            } else {
                                // Here the row at targetPosition is far enough ahead, so its own
                                // time is suggested.
                                if (targetPosition > firstListView.count - 1) {
                                    val errorMessage =
                                        "Сегодня напоминания уже недоступны"
                                    showMessageSnackbar(errorMessage)
                                }
                                if (targetPosition > firstListView.count - 1) {
                                    return
                                } else {
                                    val errorMessage = "Напоминание доступно для маршрута в $redTime и позднее"
                                    showMessageSnackbar(errorMessage)
                                }
                            }
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        } else {
            val anchorView = firstListView
            val text = getString(R.string.to_enable_notifications)
            // The snackbar is anchored to the list the tap came from. view!! throws if the list
            // passes no row view.
            view!!.showSnackbar(
                anchorView, text, Snackbar.LENGTH_LONG, "Настроить",
                resources.getColor(R.color.green70),
                resources.getColor(R.color.green)
            ) {
                Log.d(
                    logTag,
                    "Кнопка на снэкбаре нажата"
                )
                // Opens the system App info screen for this app. Uri.fromParts builds the
                // package:<name> URI that ACTION_APPLICATION_DETAILS_SETTINGS expects.
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts("package", context?.packageName, null)
                intent.data = uri
                startActivity(intent)
            }
        }
    }

    /**
     * Same checks and messages as onIrtItemClick, applied to secondListView and passing Omsk_Irt
     * to the dialog. A rule changed in one handler has to be changed in the other to keep both
     * directions alike.
     */
    private fun onOmskItemClick(
        parent: AdapterView<*>,
        view: View?,
        position: Int,
        id: Long
    ) {
        checkNotificationPermission()
        if (isNotificationGranted) {
            if (!holidayCheckBox.isChecked) {
                val today = Calendar.getInstance()
                val day = today[Calendar.DAY_OF_WEEK]
                // тип расписания (выходной/будний) должен совпадать с сегодняшним днём
                if (sundayCheckBox.isChecked && (Calendar.SUNDAY == day || Calendar.SATURDAY == day) || (!sundayCheckBox.isChecked && Calendar.SUNDAY != day) && Calendar.SATURDAY != day) {
                    // Positions here index secondListView, which initAdapters fills from Omsk_Irt
                    // in scTimeDB order.
                    val targetPosition = findTargetPosition(secondListView)
                    if (targetPosition > secondListView.count && position < targetPosition) {
                        val errorMessage = "Сегодня напоминания уже недоступны"
                        showMessageSnackbar(errorMessage)
                    }
                    if (targetPosition < secondListView.count && position >= targetPosition) {
                        val v = getChildViewAt(position, secondListView)!!
                        val tvGreenTime = v.findViewById<TextView>(R.id.time_title)!!
                        selectedGreenTime = tvGreenTime.text.toString()
                        val today2 = Calendar.getInstance()
                        val hour = today2[Calendar.HOUR_OF_DAY]
                        val min = today2[Calendar.MINUTE]
                        val currentTime = "$hour:$min"
                        val format: DateFormat = SimpleDateFormat("HH:mm")
                        try {
                            val currentDate = format.parse(currentTime)
                            val targetDate = format.parse(selectedGreenTime)
                            val difference = targetDate.time - currentDate.time
                            val h = difference / (60 * 60 * 1000) % 24
                            val m = difference / (60 * 1000) % 60
                            if (h <= 0L && m < 16L) {
                                val errorMessage = "До отправления осталось менее 15 минут"
                                showMessageSnackbar(errorMessage)
                            } else {
                                openReminderDialog("Omsk_Irt")
                            }
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }
                    // Same refusal path as in the first handler: the message suggests either the
                    // row at targetPosition or the next one.
                    if (targetPosition < secondListView.count && position < targetPosition) {
                        val v = getChildViewAt(targetPosition, secondListView)!!
                        val tvGreenTime = v.findViewById<TextView>(R.id.time_title)!!
                        val redTime = tvGreenTime.text.toString()
                        val today2 = Calendar.getInstance()
                        val hour = today2[Calendar.HOUR_OF_DAY]
                        val min = today2[Calendar.MINUTE]
                        val currentTime = "$hour:$min"
                        val format: DateFormat = SimpleDateFormat("HH:mm")
                        try {
                            val currentDate = format.parse(currentTime)
                            val difference = format.parse(redTime).time - currentDate.time
                            val h = difference / (60 * 60 * 1000) % 24
                            val m = difference / (60 * 1000) % 60
                            if (h <= 0L && m < 16L) {
                                if (targetPosition >= secondListView.count - 1) {
                                    val errorMessage =
                                        "Сегодня напоминания уже недоступны"
                                    showMessageSnackbar(errorMessage)
                                }
                                if (targetPosition >= secondListView.count - 1) {
                                    return
                                } else {
                                    val v2 =
                                        getChildViewAt(targetPosition + 1, secondListView)!!
                                    val tvGreenTime2 = v2.findViewById<TextView>(R.id.time_title)!!
                                    val newTime = tvGreenTime2.text.toString()
                                    val errorMessage2 =
                                        "Напоминание доступно для маршрута в $newTime и позднее"
                                    showMessageSnackbar(errorMessage2)
                                }
                            } else {
                                if (targetPosition > secondListView.count - 1) {
                                    val errorMessage =
                                        "Сегодня напоминания уже недоступны"
                                    showMessageSnackbar(errorMessage)
                                }
                                if (targetPosition > secondListView.count - 1) {
                                    return
                                } else {
                                    val errorMessage = "Напоминание доступно для маршрута в $redTime и позднее"
                                    showMessageSnackbar(errorMessage)
                                }
                            }
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        } else {
        // Settings shortcut, anchored to secondListView.
        val anchorView = secondListView
        val text = getString(R.string.to_enable_notifications)
        view!!.showSnackbar(
            anchorView, text, Snackbar.LENGTH_LONG, "Настроить",
            resources.getColor(R.color.green70),
            resources.getColor(R.color.green)
        ) {
            Log.d(
                logTag,
                "Кнопка на снэкбаре нажата"
            )
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts("package", context?.packageName, null)
            intent.data = uri
            startActivity(intent)
        }
    }
    }

    /**
     * Removes the queued refresh runnable, if there is one, before both tables are reloaded for
     * the new schedule type. scheduleRefresh and scheduleInitialScroll then run against the new
     * lists.
     */
    private fun onHolidayToggled(buttonView: CompoundButton, isChecked: Boolean) {
        refreshRunnable?.let { refreshHandler.removeCallbacks(it) }
        initData()
        initAdapters()
        refreshAdapters()
        scheduleRefresh()
        scheduleInitialScroll()
        // The holiday queries ignore the Sunday box, so it is hidden while the holiday schedule is
        // shown and shown again when it is not.
        if (holidayCheckBox.isChecked) {
            sundayCheckBox.visibility = View.GONE
        } else {
            sundayCheckBox.visibility = View.VISIBLE
        }
    }

    /**
     * Same reload as onHolidayToggled, but without refreshAdapters, and it also logs an analytics
     * event for each toggle.
     */
    private fun onSundayToggled(buttonView: CompoundButton, isChecked: Boolean) {
        try {
            // refreshRunnable!! throws when no runnable exists yet; the empty catch turns that
            // case into a no-op.
            refreshHandler.removeCallbacks(refreshRunnable!!)
        } catch (e: java.lang.Exception) {
        }
        initData()
        initAdapters()
        scheduleRefresh()
        scheduleInitialScroll()
        val bundle = Bundle()
        bundle.putString("isSunday_changed", "смена состояния чекбокса")
        firebaseAnalytics.logEvent("isSunday_changed", bundle)
    }

    /**
     * Reads the holiday period from the first Irt_Omsk row whose day flag starts with holiday,
     * then sets the holiday box's label, visibility and checked state. Omsk_Irt is not consulted,
     * so this one row decides the period for both lists.
     */
    override fun initViews() {
        val path = requireActivity().applicationContext.filesDir
        val dbFile = "$path/db.sqlite"
        val db = SQLiteDatabase.openOrCreateDatabase(dbFile, null)
        // LOWER with LIKE matches the holiday prefix in any letter case, and LIMIT 1 returns at
        // most one row.
        val selectQueryHoliday = "SELECT * FROM Irt_Omsk WHERE LOWER(isSundayDB) LIKE ('holiday%') LIMIT 1;"
        val cursorHoliday = db.rawQuery(selectQueryHoliday, null)
        val _count = cursorHoliday.count
        Log.d(logTag, "_count = $_count")
        if (_count > 0) {
            Log.d(logTag, "есть праздничные дни в БД")
            cursorHoliday.moveToFirst()
            cursorHoliday.moveToPosition(0)
            // Column 2 holds the day flag, read by position in the same way as in initData.
            val holidayString = cursorHoliday.getString(2)
            cursorHoliday.close()
            db.close()
            // The flag is read as holiday, then the start date, a hyphen and the end date, both in
            // dd.MM.yyyy. The start is the text between holiday and the first hyphen; the end is
            // everything after that hyphen.
            val dateFromText = holidayString.substringBefore("-").substringAfter("holiday")
            val dateToText = holidayString.substringAfter("-")
            Log.d(logTag, "dateFromText = $dateFromText")
            Log.d(logTag, "dateToText = $dateToText")
            val formatter: DateFormat = SimpleDateFormat("dd.MM.yyyy")
            val dateFrom = formatter.parse(dateFromText)
            val dateTo = formatter.parse(dateToText)
            // Formatting today and parsing it back drops the time of day, so today compares equal
            // to dateFrom or dateTo at any hour on those days.
            val today = formatter.format(Date())
            val currentDate = formatter.parse(today)
            Log.d(logTag, "currentDate: $currentDate")
            Log.d(logTag, "dateFrom: $dateFrom")
            Log.d(logTag, "dateTo: $dateTo")
            holidayCheckBox.text = "Расписание на $dateFromText - $dateToText"
            // Both ends are inclusive: if today is between the dates or equal to either one, the
            // holiday schedule is checked and the Sunday box is hidden.
            if (currentDate.after(dateFrom) && currentDate.before(dateTo) || currentDate == dateFrom || currentDate == dateTo) {
                Log.d(logTag, "праздничный день")
                holidayLayout.visibility = View.VISIBLE

                holidayCheckBox.isChecked = true
                sundayCheckBox.visibility = View.GONE

            } else if (currentDate.before(dateFrom)) {
                // Before the period starts, the box is shown but unchecked, so the user can switch
                // to the holiday schedule in advance. After the period ends, the whole holiday
                // layout is hidden.
                Log.d(logTag, "праздники не начались")
                holidayLayout.visibility = View.VISIBLE
                holidayCheckBox.isChecked = false
            } else if (currentDate.after(dateTo)) {
                Log.d(logTag, "праздники закончились")
                holidayLayout.visibility = View.GONE
                holidayCheckBox.isChecked = false
            } else {
                Log.d(logTag, "не удалось сравнить даты")
                holidayLayout.visibility = View.GONE
                holidayCheckBox.isChecked = false
            }
        } else {
            cursorHoliday.close()
            db.close()
            // With no holiday rows, the layout stays hidden and unchecked, so initData and
            // initAdapters choose rows by the Sunday box alone.
            holidayLayout.visibility = View.GONE
            holidayCheckBox.isChecked = false
            Log.d(logTag, "нет праздничных дней в БД")
        }
    }

    /**
     * Rebuilds firstListView from Irt_Omsk. It loads holiday rows when the holiday box is checked,
     * and otherwise rows flagged Y or N according to the Sunday box, sorted by scTimeDB.
     */
    override fun initData() {
// начало метода: загрузка данных на первый ListView
        while (!isAdded) {
            // Polls every 10 ms until the fragment is attached, because requireActivity below
            // throws while it is not.
            Thread.sleep(10)
            Log.d(logTag,"isAdded = false, ждём")
        }
        Log.d(logTag,"isAdded = true, пошли дальше")
        val t_time = ArrayList<String?>()
        val t_comment = ArrayList<String?>()
        val path = requireActivity().applicationContext.filesDir
        val dbFile = "$path/db.sqlite"
        val db = SQLiteDatabase.openOrCreateDatabase(dbFile, null)
        // List positions follow the ORDER BY scTimeDB order, and the tap handlers and
        // findTargetPosition index into that order.
        val selectQuery = if (holidayCheckBox.isChecked) "SELECT * FROM Irt_Omsk WHERE LOWER(isSundayDB) LIKE ('holiday%') ORDER BY scTimeDB;"
        else if (sundayCheckBox.isChecked) "SELECT * FROM Irt_Omsk WHERE isSundayDB = 'Y' ORDER BY scTimeDB;"
        else "SELECT * FROM Irt_Omsk WHERE isSundayDB = 'N' ORDER BY scTimeDB;"
        val cursor = db.rawQuery(selectQuery, null)
        val count = cursor.count
        val _ids = IntArray(count)
        val _scTimes = arrayOfNulls<String>(count)
        val _isSundays = arrayOfNulls<String>(count)
        val _comments = arrayOfNulls<String>(count)
        cursor.moveToFirst()
        for (i in 0 until count) {
            // SELECT * columns are read by index, so this relies on the table's column order: 0
            // id, 1 time, 2 day flag, 3 comment.
            cursor.moveToPosition(i)
            _ids[i] = cursor.getInt(0)
            _scTimes[i] = cursor.getString(1)
            _isSundays[i] = cursor.getString(2)
            _comments[i] = cursor.getString(3)
            t_time.add(i, _scTimes[i])
            t_comment.add(i, _comments[i])
        }
        cursor.close()
        db.close()
        // The lists are copied into arrays for requireNoNulls. A null time or comment in any row
        // makes it throw IllegalArgumentException, and then no new adapter is set.
        val time = arrayOfNulls<String>(t_time.size)
        for (i in t_time.indices) {
            time[i] = t_time[i]
        }
        val comment = arrayOfNulls<String>(t_comment.size)
        for (i in t_comment.indices) {
            comment[i] = t_comment[i]
        }
        val nameDB = "Irt_Omsk"
        // In holiday mode, the adapter still receives the Sunday box's Y or N rather than a
        // holiday flag.
        val isSundayCheck = if (sundayCheckBox.isChecked) "Y" else "N"
        adapter = BusTimeListAdapter(requireActivity(), time.requireNoNulls(), comment.requireNoNulls(), nameDB, isSundayCheck)
        firstListView.adapter = adapter
        // The click listener is reassigned on every reload and points at the Irt_Omsk handler.
        firstListView.onItemClickListener = OnItemClickListener { parent, view, position, id -> onIrtItemClick(parent, view, position, id) }
    }

    /**
     * Starts DialogReminder with three extras: the time stored by the last accepted tap, the
     * Sunday box's Y or N, and the table name as the direction.
     */
    fun openReminderDialog(dbName: String) {
        val intent = Intent(activity, DialogReminder::class.java)
        intent.putExtra("selectedGreenTime", selectedGreenTime)
        // selectedIsSunday is written to the field as well as sent, so it keeps the value given to
        // the most recent dialog.
        selectedIsSunday = (if (sundayCheckBox.isChecked) "Y" else "N")
        intent.putExtra("selectedIsSunday", selectedIsSunday)
        intent.putExtra("selectedDirection", dbName)
        reminderLauncher.launch(intent)
    }

    /**
     * Same loading steps as initData, but for Omsk_Irt and secondListView, whose taps go to
     * onOmskItemClick. Null times or comments make requireNoNulls throw in the same way.
     */
    override fun initAdapters() {
// начало метода: загрузка данных на второй ListView
            while (!isAdded) {
                Thread.sleep(10)
                Log.d(logTag, "isAdded = false, ждём")
            }
            Log.d(logTag, "isAdded = true, пошли дальше")
            val t_time = ArrayList<String?>()
            val t_comment = ArrayList<String?>()
            val path = requireActivity().applicationContext.filesDir
            val dbFile = "$path/db.sqlite"
            val db = SQLiteDatabase.openOrCreateDatabase(dbFile, null)
            val selectQuery = if (holidayCheckBox.isChecked) "SELECT * FROM Omsk_Irt WHERE LOWER(isSundayDB) LIKE ('holiday%') ORDER BY scTimeDB;"
            else if (sundayCheckBox.isChecked) "SELECT * FROM Omsk_Irt WHERE isSundayDB = 'Y' ORDER BY scTimeDB;"
            else "SELECT * FROM Omsk_Irt WHERE isSundayDB = 'N' ORDER BY scTimeDB;"
            val cursor = db.rawQuery(selectQuery, null)
            val count = cursor.count
            val _ids = IntArray(count)
            val _scTimes = arrayOfNulls<String>(count)
            val _isSundays = arrayOfNulls<String>(count)
            val _comments = arrayOfNulls<String>(count)
            cursor.moveToFirst()
            for (i in 0 until count) {
                cursor.moveToPosition(i)
                _ids[i] = cursor.getInt(0)
                _scTimes[i] = cursor.getString(1)
                _isSundays[i] = cursor.getString(2)
                _comments[i] = cursor.getString(3)
                t_time.add(i, _scTimes[i])
                t_comment.add(i, _comments[i])
            }
            cursor.close()
            db.close()
            val time = arrayOfNulls<String>(t_time.size)
            for (i in t_time.indices) {
                time[i] = t_time[i]
            }
            val comment = arrayOfNulls<String>(t_comment.size)
            for (i in t_comment.indices) {
                comment[i] = t_comment[i]
            }
            val nameDB = "Omsk_Irt"
            val isSundayCheck = if (sundayCheckBox.isChecked) "Y" else "N"
            secondAdapter = BusTimeListAdapter(requireActivity(), time.requireNoNulls(), comment.requireNoNulls(), nameDB, isSundayCheck)
            secondListView.adapter = secondAdapter
            secondListView.onItemClickListener = OnItemClickListener { parent, view, position, id -> onOmskItemClick(parent, view, position, id) }
    } // конец метода: загрузка данных на второй ListView

    /**
     * Attaches the holiday box listener. CompoundButton calls it only on later changes, so a state
     * that initViews set earlier does not trigger a reload.
     */
    override fun initReceivers() {
        holidayCheckBox.setOnCheckedChangeListener { buttonView, isChecked -> onHolidayToggled(buttonView, isChecked) }
    }

    /**
     * Attaches the Sunday box listener; each toggle reloads both lists and logs an analytics
     * event.
     */
    override fun initListeners() {
        sundayCheckBox.setOnCheckedChangeListener { buttonView, isChecked -> onSundayToggled(buttonView, isChecked) }
    }
}
