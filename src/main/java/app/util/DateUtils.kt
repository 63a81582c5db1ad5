/*
 * Provides date helpers that build a new SimpleDateFormat or Calendar on every call, using the
 * default locale and time zone, so no formatter or calendar is shared between calls.
 */
package app.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * DateUtils: 日期相关的工具方法集合
 */
object DateUtils {

    @JvmStatic
    fun formatDate(date: Date, format: String): String {
        val simpleDateFormat = SimpleDateFormat(format, Locale.getDefault())
        return simpleDateFormat.format(date)
    }

    @JvmStatic
    fun isDifferentDay(time1: Long, time2: Long): Boolean {
        val cal1 = Calendar.getInstance().apply { timeInMillis = time1 }
        val year1 = cal1.get(Calendar.YEAR)
        val day1 = cal1.get(Calendar.DAY_OF_YEAR)
        val cal2 = Calendar.getInstance().apply { timeInMillis = time2 }
        val year2 = cal2.get(Calendar.YEAR)
        val day2 = cal2.get(Calendar.DAY_OF_YEAR)
        return year1 != year2 || day1 != day2
    }

    @JvmStatic
    fun parseDate(dateStr: String, format: String): Date? {
        val sdf = SimpleDateFormat(format, Locale.getDefault())
        // A string that does not match the pattern returns null after the stack trace is printed;
        // parse reads only a leading match, so text after a valid date is accepted.
        return try {
            sdf.parse(dateStr)
        } catch (e: ParseException) {
            e.printStackTrace()
            null
        }
    }
}
