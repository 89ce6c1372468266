package app.main

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.TextView
import com.gardevia.timetobus.DialogReminder
import com.gardevia.timetobus.R
import com.google.android.material.snackbar.Snackbar
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class ScheduleFragment: BaseScheduleFragment() {

    override fun initViews() {
        // openOrCreateDatabase creates an empty file if db.sqlite is missing. In that case the
        // query below fails with an SQLiteException because the table is absent.
        val db = SQLiteDatabase.openOrCreateDatabase( requireActivity().applicationContext.filesDir.toString() + "/db.sqlite", null)

        //проверяем наличие праздников в БД
        val queryHoliday = "SELECT * FROM Rozovka_Omsk WHERE LOWER(isSundayDB) LIKE ('holiday%') LIMIT 1;"
        val cursorHoliday = db.rawQuery(queryHoliday, null)
        // With LIMIT 1 this is either 0 or 1, so only the first holiday row found decides the
        // range.
        val _count = cursorHoliday.count
        Log.d(logTag,"_count = ${_count}")

        if(_count > 0) {
            Log.d(logTag,"есть праздничные дни в БД")

            cursorHoliday.moveToFirst()
            cursorHoliday.moveToPosition(0)
            val holidayString = cursorHoliday.getString(2)

            cursorHoliday.close()
            db.close()

            //разбиваем полученный диапазон дат на даты от (с) и до (по)
            val dateFromText = holidayString!!.substringBefore("-").substringAfter("holiday")
            // Everything after the first dash is taken as the end date, so the start date must not
            // contain a dash.
            val dateToText = holidayString.substringAfter("-")

            Log.d(logTag, "dateFromText = $dateFromText")
            Log.d(logTag, "dateToText = $dateToText")

            //достаём современную дату в переменную currentDate
            val format: DateFormat = SimpleDateFormat("dd.MM.yyyy")

            // Text that does not match dd.MM.yyyy throws ParseException, which is not caught in
            // initViews.
            val dateFrom = format.parse(dateFromText)
            val dateTo = format.parse(dateToText)

            // Formatting and re-parsing drops the time of day, so currentDate is midnight like
            // dateFrom and dateTo. Without this, today would never equal either end date.
            val currentDateString = format.format(Date())
            val currentDate = format.parse(currentDateString)

            Log.d(logTag,"currentDate: $currentDate")
            Log.d(logTag,"dateFrom: $dateFrom")
            Log.d(logTag,"dateTo: $dateTo")

            //устанавливаем текст чекбокса
            holidayCheckBox.text = "Расписание на $dateFromText - $dateToText"

            //если даты попадают в отрезок
            if((currentDate.after(dateFrom) && currentDate.before(dateTo)) || currentDate == dateFrom || currentDate == dateTo){
                //показываем чекбокс, ставим его в положение активен и скрываем чекбокс выходных
                Log.d(logTag,"праздничный день")
                // Reached when today lies in the range with both end dates included. The holiday
                // schedule is switched on and the weekend box is hidden, since the holiday query
                // wins over it in initData and initAdapters.
                holidayLayout.visibility = View.VISIBLE
                holidayCheckBox.isChecked = true
                sundayCheckBox.visibility = View.GONE
            }
            else if(currentDate.before(dateFrom)) {
                //показываем чекбокс
                Log.d(logTag,"праздники не начались")
                holidayLayout.visibility = View.VISIBLE
            }
            else if(currentDate.after(dateTo)) {
                //не показываем чекбокс
                Log.d(logTag,"праздники закончились")
                holidayLayout.visibility = View.GONE
            }
            else {
                //не показываем чекбокс
                Log.d(logTag,"не удалось сравнить даты")
                holidayLayout.visibility = View.GONE
            }
        }
        else{
            cursorHoliday.close()
            db.close()

            //не показываем чекбокс
            holidayLayout.visibility = View.GONE

            Log.d(logTag,"нет праздничных дней в БД")
        }
    }

    override fun initData() {
        //ожидание isAdded
        while (!isAdded) {
            // This blocks the calling thread in 10 ms steps until the fragment is attached,
            // because requireActivity below throws while it is not.
            Thread.sleep(10)
            Log.d(logTag,"isAdded = false, ждём")
        }
        Log.d(logTag,"isAdded = true, пошли дальше")
        val dbCity = "Rozovka_Omsk"
        val timeList = ArrayList<String?>()
        val commentList = ArrayList<String?>()

        val db: SQLiteDatabase = SQLiteDatabase.openOrCreateDatabase( requireActivity().applicationContext.filesDir.toString() + "/db.sqlite", null)

        // Checkbox priority is holiday, then weekend, then weekday. Rows are sorted by scTimeDB,
        // so list positions run in departure order, which the targetPosition checks in the click
        // handler rely on.
        val query: String = when {
            holidayCheckBox.isChecked -> "SELECT * FROM $dbCity WHERE LOWER(isSundayDB) LIKE ('holiday%') ORDER BY scTimeDB;"
            sundayCheckBox.isChecked -> "SELECT * FROM $dbCity WHERE isSundayDB = 'Y' ORDER BY scTimeDB;"
            else -> "SELECT * FROM $dbCity WHERE isSundayDB = 'N' ORDER BY scTimeDB;"
        }

        val cursor = db.rawQuery(query, null)
        val count = cursor.count
        val mIdentifier: IntArray = IntArray(count){0}
        val scTimes: Array<String?> = arrayOfNulls(count)
        val isSundays: Array<String?> = arrayOfNulls(count)
        val comments: Array<String?> = arrayOfNulls(count)
        // With zero rows this returns false and the loop below does not run, leaving both arrays
        // empty.
        cursor.moveToFirst() //перемещаемся на первую запись

        for (i in 0 until count) {
            cursor.moveToPosition(i)
            // Columns are read by index, so column order in the table matters. Column 1 feeds the
            // time list and column 3 the comment list.
            mIdentifier[i] = cursor.getInt(0)
            scTimes[i] = cursor.getString(1)
            isSundays[i] = cursor.getString(2)
            comments[i] = cursor.getString(3)
            timeList.add(i, scTimes[i])
            commentList.add(i, comments[i])
        }

        cursor.close()
        db.close()

        // The adapter takes arrays, so the lists are copied into arrays of the same size, nulls
        // included.
        val timeArray = arrayOfNulls<String>(timeList.size)
        for (i in 0 until timeList.size) { timeArray[i] = timeList[i] }

        val commentArray = arrayOfNulls<String>(commentList.size)
        for (i in 0 until commentList.size) { commentArray[i] = commentList[i] }

        // A holiday schedule is passed as "N" because only the weekend box is looked at here.
        val isSunday = if(sundayCheckBox.isChecked) "Y" else "N"

        adapter = BusTimeListAdapter(requireActivity(), timeArray.requireNoNulls(), commentArray.requireNoNulls(), dbCity, isSunday)
        firstListView.adapter = adapter

        //при нажатии на ячейку
        firstListView.setOnItemClickListener { parent, clickedView, position, id ->
            //проверяем выдано ли разрешение на отправку оповещения
            checkNotificationPermission()
            if (isNotificationGranted) {
                //проверяем состояние чекбокса - если это праздничный день, то отключаем напоминания
                if(!holidayCheckBox.isChecked){
                    //проверяем текущий день недели
                    val numberDay: Int = Calendar.getInstance()[Calendar.DAY_OF_WEEK]

                    // Reminders are only handled when the shown schedule matches today: the
                    // weekend schedule on Saturday or Sunday, the weekday schedule Monday to
                    // Friday. Any other mix ignores the click with no message.
                    if((sundayCheckBox.isChecked && (Calendar.SUNDAY == numberDay || Calendar.SATURDAY == numberDay)) || (!sundayCheckBox.isChecked && (Calendar.SUNDAY != numberDay && Calendar.SATURDAY != numberDay))){
                        val targetPosition = findTargetPosition(firstListView)


                        //проверяем не истекло ли время ожидания отправления текущего маршрута
                        if (targetPosition > firstListView.count && position < targetPosition) {
                            showMessageSnackbar("Сегодня напоминания уже недоступны")
                        }

                        //проверяем текущее время ожидания отправления при нажатии НИЖНЕ целевого маршрута(маршрута в который успеваем)
                        if (targetPosition < firstListView.count && position >= targetPosition) {
                            //достаём view из listView
                            val holderView: View = getChildViewAt(position, firstListView)!!

                            //достаём время отправления зелёного автобуса
                            selectedGreenTime =
                                holderView.findViewById<TextView>(R.id.time_title)!!.text.toString()

                            //достаём текущее время
                            val currentTime: Calendar = Calendar.getInstance()
                            // The minute is not zero-padded, so 9:05 becomes "9:5". Lenient
                            // SimpleDateFormat parsing still reads this as 09:05, so the two times
                            // compare correctly.
                            val currentTimeText: String = currentTime[Calendar.HOUR_OF_DAY].toString() + ":" + currentTime[Calendar.MINUTE]

                            //задаём формат времени
                            val format: DateFormat = SimpleDateFormat("HH:mm")

                            try {
                                //высчитываем дату(в милисекундах) начального зелёного автобуса
                                val nowDate = format.parse(currentTimeText)
                                val busDate = format.parse(selectedGreenTime)

                                //высчитываем разницу дат в милисекундах
                                val difference: Long = busDate.time - nowDate.time

                                //определяем количество часов между маршрутами
                                val hours : Long = (difference / 3600000) % 24

                                //определяем количество минут между маршрутами
                                val minutes : Long = (difference / 60000) % 60

                                // This blocks the dialog when 15 minutes or less remain, or when
                                // the departure has already passed. For example, now 14:50 and bus
                                // 15:04 gives 14 min, so hours 0 and minutes 14, and the dialog is
                                // blocked. Bus 16:10 gives 80 min, so hours 1 and minutes 20, and
                                // the dialog opens.
                                if(hours <= 0 && minutes < 16){
                                    showMessageSnackbar("До отправления осталось менее 15 минут")
                                }
                                else{
                                    // This must stay after selectedGreenTime is set above, because
                                    // openReminderDialog reads that field rather than taking the
                                    // time as an argument.
                                    openReminderDialog(dbCity)
                                }
                            } catch (e: ParseException) {
                                e.printStackTrace()
                            }
                        }


                        //проверяем текущее время ожидания отправления при нажатии ВЫШЕ целевого маршрута (который не успеваем)
                        if (targetPosition < firstListView.count && position < targetPosition - 0) {
                            //достаём view из listView
                            val holderView: View = getChildViewAt(targetPosition, firstListView)!!

                            //достаём время отправления зелёного автобуса
                            val targetGreenTime = holderView.findViewById<TextView>(R.id.time_title)!!.text.toString()

                            //достаём текущее время
                            val currentTime: Calendar = Calendar.getInstance()
                            val currentTimeText: String = currentTime[Calendar.HOUR_OF_DAY].toString() + ":" + currentTime[Calendar.MINUTE]

                            //задаём формат времени
                            val format: DateFormat = SimpleDateFormat("HH:mm")

                            try {
                                //высчитываем дату(в милисекундах) начального зелёного автобуса
                                val nowDate = format.parse(currentTimeText)
                                val busDate = format.parse(targetGreenTime)

                                //высчитываем разницу дат в милисекундах
                                val difference: Long = busDate.time - nowDate.time

                                //определяем количество часов между маршрутами
                                val hours : Long = (difference / 3600000) % 24

                                //определяем количество минут между маршрутами
                                val minutes : Long = (difference / 60000) % 60

                                // The same < 16 check as for rows at or below the target, so a
                                // target exactly 16 minutes away is offered itself.
                                if(hours <= 0 && minutes < 16){

                                    //проверяем не конец ли списка
                                    if(targetPosition >= firstListView.count-1){
                                        showMessageSnackbar("Сегодня напоминания уже недоступны")
                                    }

                                    //проверяем не конец ли списка и завершаем обработчик
                                    if(targetPosition < firstListView.count-1) {
                                        //достаём view + 1 из listView
                                        val holderViewAfter: View =
                                            getChildViewAt(targetPosition + 1, firstListView)!!

                                        //достаём время отправления зелёного автобуса
                                        val selectedGreenTimeAfter =
                                            holderViewAfter.findViewById<TextView>(R.id.time_title)!!.text.toString()

                                        showMessageSnackbar(
                                            "Напоминание доступно для маршрута в $selectedGreenTimeAfter и позднее"
                                        )
                                    }

                                }
                                else{
                                    //проверяем не конец ли списка
                                    if(targetPosition > firstListView.count-1){
                                        showMessageSnackbar("Сегодня напоминания уже недоступны")
                                    }

                                    //проверяем не конец ли списка и завершаем обработчик
                                    if(targetPosition <= firstListView.count-1){
                                        showMessageSnackbar("Напоминание доступно для маршрута в $targetGreenTime и позднее")
                                    }
                                }
                            } catch (e: ParseException) {
                                e.printStackTrace()
                            }
                        }
                    }




                }




            } else {
                //вызывает снэкбар
                clickedView!!.showSnackbar(
                    firstListView,
                    getString(R.string.no_notification_rights),
                    Snackbar.LENGTH_LONG,
                    "Настроить",
                    resources.getColor(R.color.colorWhite),
                    resources.getColor(R.color.colorText)
                ) {
                    Log.d(logTag,"Кнопка на снэкбаре нажата")
                    val intent = Intent().apply {
                        action =
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        // The "package" URI makes ACTION_APPLICATION_DETAILS_SETTINGS open this
                        // app's own settings page. context is null if the fragment has been
                        // detached by the time the button is pressed.
                        data = Uri.fromParts("package", context?.packageName, null)
                    }
                    startActivity(intent)
                }
            }

        }


    }

    /**
     * Relies on the caller having set selectedGreenTime first. The holiday state is not passed,
     * because reminders are never offered while the holiday box is checked.
     */
    fun openReminderDialog(dbName: String) {
        val intent = Intent(activity, DialogReminder::class.java)
        intent.putExtra("selectedGreenTime", selectedGreenTime)
        // Stored in the field as well as sent, so it matches the extra given to the dialog.
        selectedIsSunday = if(sundayCheckBox.isChecked) "Y" else "N"
        intent.putExtra("selectedIsSunday", selectedIsSunday)
        intent.putExtra("selectedDirection", dbName)
        reminderLauncher.launch(intent)
    }

    override fun initAdapters() {
        //ожидание isAdded
        while (!isAdded) {
            Thread.sleep(10)
            Log.d(logTag,"isAdded = false, ждём")
        }
        Log.d(logTag,"isAdded = true, пошли дальше")

        // This is the opposite direction's table. Loading and click handling follow initData, but
        // the dialog gets this table name.
        val dbCity2 = "Omsk_Rozovka"
        val db2: SQLiteDatabase = SQLiteDatabase.openOrCreateDatabase( requireActivity().applicationContext.filesDir.toString() + "/db.sqlite", null)

        val query: String = when {
            holidayCheckBox.isChecked -> "SELECT * FROM $dbCity2 WHERE LOWER(isSundayDB) LIKE ('holiday%') ORDER BY scTimeDB;"
            sundayCheckBox.isChecked -> "SELECT * FROM $dbCity2 WHERE isSundayDB = 'Y' ORDER BY scTimeDB;"
            else -> "SELECT * FROM $dbCity2 WHERE isSundayDB = 'N' ORDER BY scTimeDB;"
        }

        val cursor2 = db2.rawQuery(query, null)

        val count2 = cursor2.count
        val mIdentifier2 = IntArray(count2)
        var scTimes2 = arrayOfNulls<String>(count2)
        var isSundays2 = arrayOfNulls<String>(count2)
        val comments2 = arrayOfNulls<String>(count2)
        val timeList2 = ArrayList<String?>()
        val commentList2 = ArrayList<String?>()
        cursor2.moveToFirst() //перемещаемся на первую запись

        for (i in 0 until count2) {
            cursor2.moveToPosition(i)
            mIdentifier2[i] = cursor2.getInt(0)
            scTimes2[i] = cursor2.getString(1)
            isSundays2[i] = cursor2.getString(2)
            comments2[i] = cursor2.getString(3)
            timeList2.add(i, scTimes2[i])
            commentList2.add(i, comments2[i])
        }

        cursor2.close()
        db2.close()

        val timeArray2 = arrayOfNulls<String>(timeList2.size)
        for (i in 0 until timeList2.size) { timeArray2[i] = timeList2[i] }

        val commentArray2 = arrayOfNulls<String>(commentList2.size)
        for (i in 0 until commentList2.size) { commentArray2[i] = commentList2[i] }

        val isSunday = if(sundayCheckBox.isChecked) "Y" else "N"

        secondAdapter = BusTimeListAdapter(requireActivity(), timeArray2.requireNoNulls(), commentArray2.requireNoNulls(), dbCity2, isSunday)
        secondListView.adapter = secondAdapter

        //при нажатии на ячейку
        secondListView.setOnItemClickListener { parent, clickedView, position, id ->
            //проверяем выдано ли разрешение на отправку оповещения
            checkNotificationPermission()
            if (isNotificationGranted) {
                //проверяем состояние чекбокса - если это праздничный день, то отключаем напоминания
                if(!holidayCheckBox.isChecked){
                    //проверяем текущий день недели
                    val numberDay: Int = Calendar.getInstance()[Calendar.DAY_OF_WEEK]

                    // Same day-of-week rule as the first list.
                    if((sundayCheckBox.isChecked && (Calendar.SUNDAY == numberDay || Calendar.SATURDAY == numberDay)) || (!sundayCheckBox.isChecked && (Calendar.SUNDAY != numberDay && Calendar.SATURDAY != numberDay))){
                        val targetPosition = findTargetPosition(secondListView)


                        //проверяем не истекло ли время ожидания отправления текущего маршрута
                        if (targetPosition > secondListView.count && position < targetPosition) {
                            showMessageSnackbar("Сегодня напоминания уже недоступны")
                        }

                        //проверяем текущее время ожидания отправления при нажатии НИЖНЕ целевого маршрута(маршрута в который успеваем)
                        if (targetPosition < secondListView.count && position >= targetPosition) {
                            //достаём view из listView
                            val holderView: View = getChildViewAt(position, secondListView)!!

                            //достаём время отправления зелёного автобуса
                            selectedGreenTime =
                                holderView.findViewById<TextView>(R.id.time_title)!!.text.toString()

                            //достаём текущее время
                            val currentTime: Calendar = Calendar.getInstance()
                            // The unpadded minute is parsed leniently by SimpleDateFormat, as in
                            // the first list.
                            val currentTimeText: String = currentTime[Calendar.HOUR_OF_DAY].toString() + ":" + currentTime[Calendar.MINUTE]

                            //задаём формат времени
                            val format: DateFormat = SimpleDateFormat("HH:mm")

                            try {
                                //высчитываем дату(в милисекундах) начального зелёного автобуса
                                val nowDate = format.parse(currentTimeText)
                                val busDate = format.parse(selectedGreenTime)

                                //высчитываем разницу дат в милисекундах
                                val difference: Long = busDate.time - nowDate.time

                                //определяем количество часов между маршрутами
                                val hours : Long = (difference / 3600000) % 24

                                //определяем количество минут между маршрутами
                                val minutes : Long = (difference / 60000) % 60

                                // This blocks the dialog when 15 minutes or less remain or the
                                // departure has passed, the same as for the first list.
                                if(hours <= 0 && minutes < 16){
                                    showMessageSnackbar("До отправления осталось менее 15 минут")
                                }
                                else{
                                    openReminderDialog(dbCity2)
                                }
                            } catch (e: ParseException) {
                                e.printStackTrace()
                            }
                        }


                        //проверяем текущее время ожидания отправления при нажатии ВЫШЕ целевого маршрута (который не успеваем)
                        if (targetPosition < secondListView.count && position < targetPosition - 0) {
                            //достаём view из listView
                            val holderView: View = getChildViewAt(targetPosition, secondListView)!!

                            //достаём время отправления зелёного автобуса
                            val targetGreenTime = holderView.findViewById<TextView>(R.id.time_title)!!.text.toString()

                            //достаём текущее время
                            val currentTime: Calendar = Calendar.getInstance()
                            val currentTimeText: String = currentTime[Calendar.HOUR_OF_DAY].toString() + ":" + currentTime[Calendar.MINUTE]

                            //задаём формат времени
                            val format: DateFormat = SimpleDateFormat("HH:mm")

                            try {
                                //высчитываем дату(в милисекундах) начального зелёного автобуса
                                val nowDate = format.parse(currentTimeText)
                                val busDate = format.parse(targetGreenTime)

                                //высчитываем разницу дат в милисекундах
                                val difference: Long = busDate.time - nowDate.time

                                //определяем количество часов между маршрутами
                                val hours : Long = (difference / 3600000) % 24

                                //определяем количество минут между маршрутами
                                val minutes : Long = (difference / 60000) % 60

                                // 16 minutes is far enough, matching the first list's upper
                                // branch.
                                if(hours <= 0 && minutes < 16){

                                    //проверяем не конец ли списка
                                    if(targetPosition >= secondListView.count-1){
                                        showMessageSnackbar("Сегодня напоминания уже недоступны")
                                    }

                                    //проверяем не конец ли списка и завершаем обработчик
                                    if(targetPosition < secondListView.count-1) {

                                        //достаём view + 1 из listView
                                        val holderViewAfter: View =
                                            getChildViewAt(targetPosition + 1, secondListView)!!

                                        //достаём время отправления зелёного автобуса
                                        val selectedGreenTimeAfter =
                                            holderViewAfter.findViewById<TextView>(R.id.time_title)!!.text.toString()

                                        showMessageSnackbar(
                                            "Напоминание доступно для маршрута в $selectedGreenTimeAfter и позднее"
                                        )

                                    }

                                }
                                else{
                                    //проверяем не конец ли списка
                                    if(targetPosition > secondListView.count-1){
                                        showMessageSnackbar("Сегодня напоминания уже недоступны")
                                    }

                                    //проверяем не конец ли списка и завершаем обработчик
                                    if(targetPosition <= secondListView.count-1){
                                        showMessageSnackbar("Напоминание доступно для маршрута в $targetGreenTime и позднее")
                                    }
                                }
                            } catch (e: ParseException) {
                                e.printStackTrace()
                            }
                        }
                    }




                }




            } else {
                //вызывает снэкбар
                clickedView!!.showSnackbar(
                    secondListView,
                    getString(R.string.no_notification_rights),
                    Snackbar.LENGTH_LONG,
                    "Настроить",
                    resources.getColor(R.color.colorWhite),
                    resources.getColor(R.color.colorText)
                ) {
                    Log.d(logTag,"Кнопка на снэкбаре нажата")
                    val intent = Intent().apply {
                        action =
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        data = Uri.fromParts("package", context?.packageName, null)
                    }
                    startActivity(intent)
                }
            }

        }
    }



    override fun initReceivers() {
        holidayCheckBox.setOnClickListener {
            //отменяем повторяющийся процесс скроллинга
            refreshRunnable?.let { refreshHandler.removeCallbacks(it) }

            initData()
            initAdapters()
            refreshAdapters()

            //запускаем повторяющийся процесс скроллинга
            scheduleRefresh()
            scheduleInitialScroll()

            // The weekend box is hidden while the holiday box is checked, because the holiday
            // query takes precedence over it.
            if(holidayCheckBox.isChecked) {
                sundayCheckBox.visibility = View.GONE
            }
            else sundayCheckBox.visibility = View.VISIBLE
        }
    }

    //обработчик клика на чекбокс выходных
    override fun initListeners() {

        sundayCheckBox.setOnClickListener {
            //отменяем повторяющийся процесс скроллинга
            try {
                // If refreshRunnable is still null, the !! throws. The catch swallows it so the
                // rebuild below still runs.
                refreshHandler.removeCallbacks(refreshRunnable!!)
            } catch (_: Exception) { }

            initData()
            initAdapters()

            //запускаем повторяющийся процесс скроллинга
            scheduleRefresh()
            scheduleInitialScroll()

            //добавляем систему отслеживания измнения состояния выходной в аналитику
            val bundle = Bundle()

            bundle.putString("isSunday_changed", "смена состояния чекбокса")
            // This logs each weekend-box toggle to Firebase Analytics under this event name.
            firebaseAnalytics.logEvent("isSunday_changed", bundle)
        }
    }
}
