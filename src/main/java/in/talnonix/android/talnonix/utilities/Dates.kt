/*
 * Static helpers that convert between epoch milliseconds, date strings and times of day;
 * formatting and parsing use the device's default time zone, so results depend on it.
 */
package `in`.talnonix.android.talnonix.utilities

import android.content.res.Resources
import android.os.Build
import android.text.format.DateFormat

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.math.abs

object Dates {

    @JvmStatic
    fun dateCompare(currentDate: Long, previousDate: Long): Boolean {
        // Taken from the system resources rather than the app's own configuration; on API 24 and
        // up it is the first locale in the list.
        val currentLocale: Locale =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Resources.getSystem().configuration.locales[0]
            } else {
                @Suppress("DEPRECATION") Resources.getSystem().configuration.locale
            }
        val df = SimpleDateFormat("dd/MM/yyyy", currentLocale)
        val date1 = df.format(Date(currentDate))
        val date2 = df.format(Date(previousDate))
        var retval = false
        // Comparing the formatted strings makes this a same-calendar-day test: 23:59 and 00:01 on
        // the next day give false, while 08:00 and 20:00 on the same day give true.
        if (date1.compareTo(date2) == 0) retval = true
        return retval
    }

    @JvmStatic
    fun daysBetweenDates(date1: Long, date2: Long) : Long{
        // Argument order does not matter because of abs, and partial days are truncated: 36 hours
        // gives 1.
        return TimeUnit.DAYS.convert(abs(date1-date2), TimeUnit.MILLISECONDS)
    }

    @JvmStatic
    fun epochToDateFormat(epoch : Long, format: String = "yyyy-MM-dd"): String {
        return DateFormat.format(format, Date(epoch)).toString()
    }

    @JvmStatic
    @Throws(ParseException::class)
    fun dateToEpoch(date : String, format: String = "yyyy-MM-dd") : Long{
        // Uses the default locale and time zone; with the default pattern the result is local
        // midnight of the parsed day.
        val dateformat = SimpleDateFormat(format)
        // Unparsable text makes parse throw ParseException; a null result is turned into a
        // NullPointerException.
        val parsedDate = dateformat.parse(date) ?: throw NullPointerException()
        return parsedDate.time
    }

    @JvmStatic
    fun convert24hrTo12hrFormat(date:String):String{
        // Parses a 24-hour time (H:mm) and returns it as hh:mm AM/PM
        val timeFormat = SimpleDateFormat("H:mm")
        // Example: "13:05" becomes "01:05 PM", with the AM/PM text taken from the default locale;
        // unparsable input throws ParseException.
        val dateObj = timeFormat.parse(date)

        val sdf = SimpleDateFormat("hh:mm a")
        return sdf.format(dateObj)
    }

}
