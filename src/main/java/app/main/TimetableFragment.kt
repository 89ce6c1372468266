/*
 * Shows two bus timetables read from a local SQLite file, one list per direction (tables
 * Achair_Omsk and Omsk_Achair), and opens a reminder dialog when a departure is tapped. initViews
 * reads one holiday row to decide whether the holiday toggle is shown and pre-checked. initData
 * and initAdapters then query their table: they take holiday rows when that toggle is checked and
 * rows with isSundayDB 'N' otherwise, and wrap the times and comments in adapters. Taps go to
 * onItemClickForward or onItemClickBackward. These check notification permission, both toggles and
 * how far off the departure is before calling openReminder. Clicking the holiday toggle rebuilds
 * both lists through onReloadClick.
 */
package app.main

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.gardevia.timetobus.DialogReminder
import com.gardevia.timetobus.R
import com.google.android.material.snackbar.Snackbar
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Views, adapters, the refresh handler and fields such as selectedGreenTime and selectedIsSunday
 * come from BaseScheduleFragment; this class fills them and reads the holiday and Sunday
 * checkboxes to pick queries and gate reminders.
 */
class TimetableFragment : BaseScheduleFragment() {
    override fun initViews() {
        // openOrCreateDatabase creates an empty file if db.sqlite is absent, so the query below
        // needs the Achair_Omsk table to already exist in it.
        val dbHelper = SQLiteDatabase.openOrCreateDatabase(requireActivity().applicationContext.filesDir.toString() + "/db.sqlite", null)
        // Only one holiday row is needed because its isSundayDB value carries the whole date
        // range; with LIMIT 1 and no ORDER BY, whichever matching row SQLite returns first is
        // used.
        val cursorHolidays = dbHelper.rawQuery("SELECT * FROM Achair_Omsk WHERE LOWER(isSundayDB) LIKE ('holiday%') LIMIT 1;", null)

        val _count = cursorHolidays.count
        Log.d(logTag, "_count = $_count")
        // Both branches close the cursor and the database themselves, so any new early return here
        // must close them too.
        if (_count > 0) {
            Log.d(logTag, "есть праздничные дни в БД")
            cursorHolidays.moveToFirst()
            cursorHolidays.moveToPosition(0)
            // Index 2 is the isSundayDB column, which in holiday rows holds the range text rather
            // than a plain flag.
            val holidayString = cursorHolidays.getString(2)
            cursorHolidays.close()
            dbHelper.close()

            // строка вида "holidayДД.ММ.ГГГГ-ДД.ММ.ГГГГ"
            val dateFromText = holidayString.substringBefore("-").substringAfter("holiday")
            // The start date is the text between the "holiday" prefix and the first dash; the end
            // date is everything after that first dash.
            val dateToText = holidayString.substringAfter("-")
            Log.d(logTag, "dateFromText = $dateFromText")
            Log.d(logTag, "dateToText = $dateToText")

            // The pattern is day.month.four-digit-year; text that cannot be parsed makes parse
            // throw ParseException, which is not caught anywhere in this method.
            val dateFormat = SimpleDateFormat("dd.MM.yyyy") // Задаём формат даты:

            val dateFrom = dateFormat.parse(dateFromText) // из строки
            val dateTo = dateFormat.parse(dateToText) // из строки
            // Formatting today and parsing it back drops the time of day, so the comparisons below
            // work per calendar day and today counts as equal to a bound on the first or last
            // holiday date.
            val currentDateStr = dateFormat.format(Date()) // текущая дата
            val currentDate = dateFormat.parse(currentDateStr) // приводим текущую дату в тип данных Date
            Log.d(logTag, "currentDate: $currentDate")
            Log.d(logTag, "dateFrom: $dateFrom")
            Log.d(logTag, "dateTo: $dateTo")

            // The toggle label always shows the stored range, whether or not today falls inside
            // it.
            holidayCheckBox.text = "Расписание на $dateFromText - $dateToText"

            // && binds tighter than ||, so this reads as strictly inside the range or on either
            // end date; then the holiday toggle is shown already checked and the Sunday toggle is
            // hidden.
            if (currentDate.after(dateFrom) && currentDate.before(dateTo) || currentDate == dateFrom || currentDate == dateTo) {
                Log.d(logTag, "праздничный день")
                holidayLayout.visibility = View.VISIBLE
                holidayCheckBox.isChecked = true
                sundayCheckBox.visibility = View.GONE
            } else if (currentDate.before(dateFrom)) {
                // Before the range starts the toggle is offered, but its checked state is not
                // changed here, so the user chooses.
                Log.d(logTag, "праздники не начались")
                holidayLayout.visibility = View.VISIBLE
            } else if (currentDate.after(dateTo)) {
                // Once the range is over, the holiday row is ignored and the toggle is hidden.
                Log.d(logTag, "праздники закончились")
                holidayLayout.visibility = View.GONE
            } else {
                Log.d(logTag, "не удалось сравнить даты")
                holidayLayout.visibility = View.GONE
            }
        } else {
            cursorHolidays.close()
            dbHelper.close()
            // Without any holiday row the holiday toggle is hidden.
            holidayLayout.visibility = View.GONE
            Log.d(logTag, "нет праздничных дней в БД")
        }
    }

    override fun initData() {
        // requireActivity below throws IllegalStateException while the fragment is not attached,
        // so the method polls isAdded every 10 ms, blocking the calling thread until it becomes
        // true.
        while (!isAdded) {
            // Ждет, когда фрагмент будет готов к работе
            Thread.sleep(10)
            Log.d(logTag, "isAdded = false, ждём")
        }
        Log.d(logTag, "isAdded = true, пошли дальше")

        val adapterDataTime = arrayListOf<String?>()
        val adapterDataComment = arrayListOf<String?>()

        // A new connection is opened on each call and closed once the rows are copied, before the
        // adapter is built.
        val dbHelper = SQLiteDatabase.openOrCreateDatabase(requireActivity().applicationContext.filesDir.toString() + "/db.sqlite", null)

        // With the holiday toggle unchecked only rows flagged 'N' are listed; when it is checked,
        // the holiday rows replace them. Both queries return rows in scTimeDB order, which the
        // list shows unchanged.
        var sql = "SELECT * FROM Achair_Omsk WHERE isSundayDB = 'N' ORDER BY scTimeDB;"
        if (holidayCheckBox.isChecked == true) {
            sql = "SELECT * FROM Achair_Omsk WHERE LOWER(isSundayDB) LIKE ('holiday%') ORDER BY scTimeDB;"
        }

        val cursor = dbHelper.rawQuery(sql, null)
        // определяем количество строк, постовляемых запросом в академгородок
        var rowCount = cursor.count
        // определяем массив нужного размера
        val _id: IntArray = IntArray(rowCount)
        val scTimeDB: Array<String?> = arrayOfNulls(rowCount)
        val isSundayDB: Array<String?> = arrayOfNulls(rowCount)
        val commentDB: Array<String?> = arrayOfNulls(rowCount)

        // On an empty result rowCount is 0, so the loop never runs and the list gets an empty
        // adapter.
        cursor.moveToFirst()
        // запускам цикл для заполнения массива данными из БД
        for (i in 0..< rowCount) {
            // Columns are read by position: 0 _id, 1 time, 2 isSundayDB, 3 comment.
            cursor.moveToPosition(i) // каждое новое значение массива получаем ПОСТОЯННО из БД
            _id[i] = cursor.getInt(0)
            scTimeDB[i] = cursor.getString(1)
            isSundayDB[i] = cursor.getString(2)
            commentDB[i] = cursor.getString(3)
            // заносим данные в ListView
            adapterDataTime.add(i, scTimeDB[i])
            // The list is filled in cursor order, so list position i maps to the i-th departure of
            // the query.
            adapterDataComment.add(i, commentDB[i])
        }
        cursor.close() // закрываем курсор
        dbHelper.close() // закрываем соединение с БД

        // The adapter gets "Y" when the Sunday toggle is checked and "N" otherwise, derived the
        // same way as selectedIsSunday in openReminder. requireNoNulls on the next line throws
        // IllegalArgumentException if any time or comment column was NULL.
        val isBusTimeActual = if (sundayCheckBox.isChecked == false) "N" else "Y"
        // отработка нажатий на пункт из списка
        adapter = BusTimeListAdapter(requireActivity(), adapterDataTime.requireNoNulls().toTypedArray(), adapterDataComment.requireNoNulls().toTypedArray(), "Achair_Omsk", isBusTimeActual)

        firstListView.adapter = adapter
        // Taps here are treated as the Achair_Omsk direction, and that table name is forwarded so
        // the reminder knows which list it came from.
        firstListView.setOnItemClickListener { parent, v, position, id ->
            onItemClickForward("Achair_Omsk", parent, v, position, id)
        }
    }

    override fun initReceivers() {
        // Only the holiday toggle triggers a full reload; the Sunday toggle gets no listener in
        // this class.
        holidayCheckBox.setOnClickListener { onReloadClick(it) }
    }

    override fun initAdapters() {
        // Same wait as in initData, needed because requireActivity is called below.
        while (!isAdded) {
            // Ждет, когда фрагмент будет готов к работе
            Thread.sleep(10)
            Log.d(logTag, "isAdded = false, ждём")
        }
        Log.d(logTag, "isAdded = true, пошли дальше")
        val adapterDataTime = arrayListOf<String?>()
        val adapterDataComment = arrayListOf<String?>()

        val dbHelper = SQLiteDatabase.openOrCreateDatabase(requireActivity().applicationContext.filesDir.toString() + "/db.sqlite", null)

        // Mirrors initData for the Omsk_Achair table and fills secondListView and secondAdapter
        // instead.
        var sql = "SELECT * FROM Omsk_Achair WHERE isSundayDB = 'N' ORDER BY scTimeDB;"
        if (holidayCheckBox.isChecked == true) {
            sql = "SELECT * FROM Omsk_Achair WHERE LOWER(isSundayDB) LIKE ('holiday%') ORDER BY scTimeDB;"
        }

        val cursor = dbHelper.rawQuery(sql, null)
        // определяем количество строк, постовляемых запросом
        var rowCount = cursor.count
        // определяем массив нужного размера
        val _id: IntArray = IntArray(rowCount)
        val scTimeDB: Array<String?> = arrayOfNulls(rowCount)
        val isSundayDB: Array<String?> = arrayOfNulls(rowCount)
        val commentDB: Array<String?> = arrayOfNulls(rowCount)

        cursor.moveToFirst()
        // запускам цикл для заполнения массива данными из БД
        for (i in 0..< rowCount) {
            cursor.moveToPosition(i) // каждое новое значение массива получаем ПОСТОЯННО из БД
            _id[i] = cursor.getInt(0)
            scTimeDB[i] = cursor.getString(1)
            isSundayDB[i] = cursor.getString(2)
            commentDB[i] = cursor.getString(3)
            // заносим данные в ListView
            adapterDataTime.add(i, scTimeDB[i])
            adapterDataComment.add(i, commentDB[i])
        }
        cursor.close() // закрываем курсор
        dbHelper.close() // закрываем соединение с БД

        val isBusTimeActual = if (sundayCheckBox.isChecked == false) "N" else "Y"
        // отработка нажатий на пункт из списка
        secondAdapter = BusTimeListAdapter(requireActivity(), adapterDataTime.requireNoNulls().toTypedArray(), adapterDataComment.requireNoNulls().toTypedArray(), "Omsk_Achair", isBusTimeActual)

        secondListView.adapter = secondAdapter
        // Taps here go to the backward handler with the Omsk_Achair table name.
        secondListView.setOnItemClickListener { parent, v, position, id ->
            onItemClickBackward("Omsk_Achair", parent, v, position, id)
        }
    }

    /**
     * A tap opens a reminder only if notification permission is granted, the holiday toggle is off
     * and the Sunday toggle matches today: checked on a Sunday, unchecked on any other day. On a
     * Sunday with the Sunday toggle unchecked, for example, the tap does nothing.
     */
    private fun onItemClickForward(dbName: String, parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // isNotificationGranted is read right after, so this check has to run first.
        checkNotificationPermission() // принудительно проверяем разрешения или их отсутствие из-под фрагмента
        if (isNotificationGranted) {
            if (!holidayCheckBox.isChecked) {
                val calendar = Calendar.getInstance()
                val currentDay = calendar[Calendar.DAY_OF_WEEK]
                if (sundayCheckBox.isChecked && Calendar.SUNDAY == currentDay || !sundayCheckBox.isChecked && Calendar.SUNDAY != currentDay) {
                    // Rows before targetPosition are handled as already departed and rows from it
                    // on as upcoming, as the branches below show.
                    val targetPosition = findTargetPosition(firstListView)
                    // The "no reminders today" message is shown here only when targetPosition lies
                    // past the end of the list and the tapped row is before it.
                    if (targetPosition > firstListView.count && position < targetPosition) {
                        showMessageSnackbar("Сегодня напоминания уже недоступны")
                    }

                    // выбрано ближайшее или более позднее время отправления
                    if (targetPosition < firstListView.count && position >= targetPosition) {
                        val selectedItem = getChildViewAt(position, firstListView)!!
                        // Stored in the shared selectedGreenTime field because openReminder reads
                        // it from there, so it must be set before that call.
                        selectedGreenTime = selectedItem.findViewById<TextView>(R.id.time_title)!!.text.toString()

                        val calendar2 = Calendar.getInstance()
                        // Both clock times are parsed with the same HH:mm pattern, so they fall on
                        // the same day and their millisecond difference is just the gap between
                        // them.
                        val currentTimeText = calendar2[Calendar.HOUR_OF_DAY].toString() + ":" + calendar2[Calendar.MINUTE]
                        val formatter2 = SimpleDateFormat("HH:mm")

                        try {
                            val nowDate = formatter2.parse(currentTimeText)
                            val busDate = formatter2.parse(selectedGreenTime)
                            val difference = busDate.time - nowDate.time
                            val hour = difference / (1000 * 60 * 60) % 24
                            val minute = difference / (1000 * 60) % 60

                            // Worked example: at 9:05 a 9:20 bus gives 900000 ms, hour 0 and
                            // minute 15, so the reminder is refused, while a 9:30 bus gives minute
                            // 25 and opens the dialog. A time already behind the clock gives a
                            // negative difference, such as minute -15 for 8:50, which also passes
                            // this test.
                            if (hour <= 0 && minute < 16) {
                                showMessageSnackbar("До отправления осталось менее 15 минут")
                            } else {
                                // если нужно установить напоминание
                                openReminder(dbName)
                            }
                        } catch (e: ParseException) {
                            // A time text that does not match HH:mm only logs a stack trace, and
                            // the user sees no message.
                            e.printStackTrace()
                        }
                    }

                    // выбрано уже прошедшее время отправления
                    if (targetPosition < firstListView.count && position < targetPosition) {
                        // The row at targetPosition is read instead of the tapped one, to tell the
                        // user which departure they can still pick. The local selectedGreenTime
                        // shadows the field, so the shared value is not changed here.
                        val itemView = getChildViewAt(targetPosition, firstListView)!!
                        val selectedGreenTime = itemView.findViewById<TextView>(R.id.time_title)!!.text.toString()

                        val calendar2 = Calendar.getInstance()
                        val currentTimeText = calendar2[Calendar.HOUR_OF_DAY].toString() + ":" + calendar2[Calendar.MINUTE]
                        val formatter2 = SimpleDateFormat("HH:mm")

                        try {
                            val nowDate = formatter2.parse(currentTimeText)
                            val busDate = formatter2.parse(selectedGreenTime)
                            val difference = busDate.time - nowDate.time
                            val hour = difference / (1000 * 60 * 60) % 24
                            val minute = difference / (1000 * 60) % 60

                            // The same < 16 test as for the tapped row, so a 16-minute gap is
                            // offered itself.
                            if (hour <= 0 && minute < 16) { // проверяем закончилось ли время
                                // If even that first upcoming departure is too close, the hint
                                // names the next row, or reports that none remain when
                                // targetPosition is the last row.
                                if (targetPosition < firstListView.count - 1) {
                                    val nextItemView = getChildViewAt(targetPosition + 1, firstListView)!!
                                    val nextRouteTo = nextItemView.findViewById<TextView>(R.id.time_title)!!.text.toString()
                                    showMessageSnackbar("Напоминание доступно для маршрута в $nextRouteTo и позднее")
                                } else {
                                    showMessageSnackbar("Сегодня напоминания уже недоступны")
                                }
                            } else {
                                if (targetPosition <= firstListView.count - 1) {
                                    // Otherwise the first upcoming departure itself is named as
                                    // the earliest one that can be chosen.
                                    showMessageSnackbar("Напоминание доступно для маршрута в $selectedGreenTime и позднее")
                                } else {
                                    showMessageSnackbar("Сегодня напоминания уже недоступны")
                                }
                            }
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        } else {
            // Without notification permission a long snackbar is anchored to this list, with a
            // button that opens the system app-details screen so the permission can be granted.
            val myView: View = firstListView
            val snackbarHint = getString(R.string.label_msg_no_notification)
            // view!! throws NullPointerException if the click arrives without an item view.
            view!!.showSnackbar(myView, snackbarHint, Snackbar.LENGTH_LONG, "Настроить", resources.getColor(R.color.primary), resources.getColor(R.color.primaryDark), {
                Log.d(logTag, "Кнопка на снэкбаре нажата")
                // Launch details of a current app
                // in Settings Application.
                val intent = Intent()
                intent.action = ACTION_APPLICATION_DETAILS_SETTINGS
                // Uri.fromParts builds a package: URI, the form
                // ACTION_APPLICATION_DETAILS_SETTINGS expects, to target this app's own details
                // page.
                intent.setData(Uri.fromParts("package", context?.packageName, null))
                startActivity(intent)
            })
        }
    }

    /**
     * Same rules and messages as onItemClickForward, applied to secondListView with its own table
     * name.
     */
    private fun onItemClickBackward(dbName: String, parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        checkNotificationPermission() // принудительно проверяем разрешения или их отсутствие из-под фрагмента
        if (isNotificationGranted) {
            if (!holidayCheckBox.isChecked) {
                val calendar = Calendar.getInstance()
                val currentDay = calendar[Calendar.DAY_OF_WEEK]
                if (sundayCheckBox.isChecked && Calendar.SUNDAY == currentDay || !sundayCheckBox.isChecked && Calendar.SUNDAY != currentDay) {
                    val targetPosition = findTargetPosition(secondListView)
                    if (targetPosition > secondListView.count && position < targetPosition) {
                        showMessageSnackbar("Сегодня напоминания уже недоступны")
                    }

                    // выбрано ближайшее или более позднее время отправления
                    if (targetPosition < secondListView.count && position >= targetPosition) {
                        val selectedItem = getChildViewAt(position, secondListView)!!
                        // Set on the shared field before openReminder reads it, as in the forward
                        // handler.
                        selectedGreenTime = selectedItem.findViewById<TextView>(R.id.time_title)!!.text.toString()

                        val calendar2 = Calendar.getInstance()
                        val currentTimeText = calendar2[Calendar.HOUR_OF_DAY].toString() + ":" + calendar2[Calendar.MINUTE]
                        val formatter2 = SimpleDateFormat("HH:mm")

                        try {
                            val nowDate = formatter2.parse(currentTimeText)
                            val busDate = formatter2.parse(selectedGreenTime)
                            val difference = busDate.time - nowDate.time
                            val hour = difference / (1000 * 60 * 60) % 24
                            val minute = difference / (1000 * 60) % 60

                            if (hour <= 0 && minute < 16) {
                                showMessageSnackbar("До отправления осталось менее 15 минут")
                            } else {
                                // если нужно установить напоминание
                                openReminder(dbName)
                            }
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }

                    // выбрано уже прошедшее время отправления
                    if (targetPosition < secondListView.count && position < targetPosition) {
                        val itemView = getChildViewAt(targetPosition, secondListView)!!
                        val selectedGreenTime = itemView.findViewById<TextView>(R.id.time_title)!!.text.toString()

                        val calendar2 = Calendar.getInstance()
                        val currentTimeText = calendar2[Calendar.HOUR_OF_DAY].toString() + ":" + calendar2[Calendar.MINUTE]
                        val formatter2 = SimpleDateFormat("HH:mm")

                        try {
                            val nowDate = formatter2.parse(currentTimeText)
                            val busDate = formatter2.parse(selectedGreenTime)
                            val difference = busDate.time - nowDate.time
                            val hour = difference / (1000 * 60 * 60) % 24
                            val minute = difference / (1000 * 60) % 60

                            if (hour <= 0 && minute < 16) { // проверяем закончилось ли время
                                if (targetPosition < secondListView.count - 1) {
                                    val nextItemView = getChildViewAt(targetPosition + 1, secondListView)!!
                                    val nextRouteTo = nextItemView.findViewById<TextView>(R.id.time_title)!!.text.toString()
                                    showMessageSnackbar("Напоминание доступно для маршрута в $nextRouteTo и позднее")
                                } else {
                                    showMessageSnackbar("Сегодня напоминания уже недоступны")
                                }
                            } else {
                                if (targetPosition <= secondListView.count - 1) {
                                    showMessageSnackbar("Напоминание доступно для маршрута в $selectedGreenTime и позднее")
                                } else {
                                    showMessageSnackbar("Сегодня напоминания уже недоступны")
                                }
                            }
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        } else {
            // Anchored to the second list so the permission hint appears over the list that was
            // tapped.
            val myView: View = secondListView
            val snackbarHint = getString(R.string.label_msg_no_notification)
            view!!.showSnackbar(myView, snackbarHint, Snackbar.LENGTH_LONG, "Настроить", resources.getColor(R.color.primary), resources.getColor(R.color.primaryDark), {
                Log.d(logTag, "Кнопка на снэкбаре нажата")
                // Launch details of a current app
                // in Settings Application.
                val intent = Intent()
                intent.action = ACTION_APPLICATION_DETAILS_SETTINGS
                intent.setData(Uri.fromParts("package", context?.packageName, null))
                startActivity(intent)
            })
        }
    }

    /**
     * Any pending refresh is removed first so an old callback does not run while both adapters are
     * being replaced. Both lists are then rebuilt from the database with the current holiday
     * setting before the refresh and initial scroll are scheduled again.
     */
    private fun onReloadClick(view: View) {

        refreshRunnable?.let { refreshHandler.removeCallbacks(it) }
        initData()
        initAdapters()
        refreshAdapters()
        scheduleRefresh()
        scheduleInitialScroll()
    }

    /**
     * Reads selectedGreenTime, so callers must set it first, as both tap handlers do just before
     * calling this.
     */
    fun openReminder(dbName: String) {
        val intent = Intent(
            activity,
            DialogReminder::class.java
        )
        intent.putExtra("selectedGreenTime", selectedGreenTime)
        // selectedIsSunday keeps this value on the shared field after the dialog is launched.
        selectedIsSunday = if (sundayCheckBox.isChecked == false) "N" else "Y"
        intent.putExtra("selectedIsSunday", selectedIsSunday)
        // selectedDirection carries the table name, Achair_Omsk or Omsk_Achair, that the tapped
        // list was built from.
        intent.putExtra("selectedDirection", dbName)
        // The dialog is started through reminderLauncher, so its result goes to the callback that
        // launcher was registered with.
        reminderLauncher.launch(intent)
    }

    /**
     * Left empty because the only listener this screen needs, on the holiday toggle, is set in
     * initReceivers.
     */
    override fun initListeners() {}
}
