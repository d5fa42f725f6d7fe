/*
 * Builds the form for one time condition: day-of-month, weekday and month chips plus an optional
 * start and end time. It checks the input and stores the result as a TimeGroupDetails in a list
 * that it hands to AddTimeGroupConditionsFragment. Arguments carry the running list, the group
 * name and, when editing, an index. onCreateView binds the views through findViews before reading
 * them, and edit() replays stored values through the same toggle helpers the click listeners use.
 * Each toggle changes a chip's styling and adds or removes its value in days, dates or months. The
 * add button joins each list with commas, writing "*" when a list is empty, then replaces or
 * appends the condition and swaps in the conditions fragment.
 */
package `in`.talnonix.android.talnonix.fragments

import android.app.TimePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.models.TimeGroupDetails

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Selection state is kept twice, in the three string lists and in each chip's text color, and the
 * two must change together; for that reason every change goes through onClickDate, onClickDay or
 * onClickMonth.
 */
class AddTimeGroupFragment : Fragment() {

    /**
     * Day-of-month chips. onClickDate stores their displayed text in dates, so the chip text is
     * also the saved value, and edit() matches "1" through "31" against it.
     */
    private lateinit var oneTextView: TextView
    private lateinit var twoTextView: TextView
    private lateinit var threeTextView: TextView
    private lateinit var fourTextView: TextView
    private lateinit var fiveTextView: TextView
    private lateinit var sixTextView: TextView
    private lateinit var sevenTextView: TextView
    private lateinit var eightTextView: TextView
    private lateinit var nineTextView: TextView
    private lateinit var tenTextView: TextView
    private lateinit var elevenTextView: TextView
    private lateinit var twelveTextView: TextView
    private lateinit var thirteenTextView: TextView
    private lateinit var fourteenTextView: TextView
    private lateinit var fifteenTextView: TextView
    private lateinit var sixteenTextView: TextView
    private lateinit var seventeenTextView: TextView
    private lateinit var eighteenTextView: TextView
    private lateinit var nineteenTextView: TextView
    private lateinit var twentyTextView: TextView
    private lateinit var twentyoneTextView: TextView
    private lateinit var twentytwoTextView: TextView
    private lateinit var twentythreeTextView: TextView
    private lateinit var twentyfourTextView: TextView
    private lateinit var twentyfiveTextView: TextView
    private lateinit var twentysixTextView: TextView
    private lateinit var twentysevenTextView: TextView
    private lateinit var twentyeightTextView: TextView
    private lateinit var twentynineTextView: TextView
    private lateinit var thirtyTextView: TextView
    private lateinit var thirtyoneTextView: TextView
    /**
     * Weekday chips. onClickDay stores each view's tag, and edit() maps "sun" through "sat" back
     * to these views, so restoring works only if the tags use those same strings.
     */
    private lateinit var sundayTextView: TextView
    private lateinit var mondayTextView: TextView
    private lateinit var tuesdayTextView: TextView
    private lateinit var wednesdayTextView: TextView
    private lateinit var thursdayTextView: TextView
    private lateinit var fridayTextView: TextView
    private lateinit var saturdayTextView: TextView
    /**
     * Month chips, stored by tag like the weekdays. edit() expects the tags "jan" through "dec".
     */
    private lateinit var januaryTextView: TextView
    private lateinit var februaryTextView: TextView
    private lateinit var marchTextView: TextView
    private lateinit var aprilTextView: TextView
    private lateinit var mayTextView: TextView
    private lateinit var juneTextView: TextView
    private lateinit var julyTextView: TextView
    private lateinit var augustTextView: TextView
    private lateinit var septemberTextView: TextView
    private lateinit var octoberTextView: TextView
    private lateinit var novemberTextView: TextView
    private lateinit var decemberTextView: TextView
    /**
     * These fields show the chosen time as "HH:mm", or the text "Start Time" / "End Time" when
     * unset. The add handler compares against exactly those strings, so changing the layout text
     * changes what counts as unset.
     */
    private lateinit var fromTime: TextView
    private lateinit var toTime: TextView
    private lateinit var addButton: Button
    private lateinit var nameEditText: EditText
    /**
     * The whole condition list of the group being built. It is received from and sent back to
     * AddTimeGroupConditionsFragment under the CONDITIONS key, and onCreateView assigns it before
     * any listener can run.
     */
    private lateinit var conditions: ArrayList<TimeGroupDetails>
    /**
     * Selected values in the order they were toggled on. The add handler joins them in that order,
     * so toggling the chips tagged "wed" and then "mon" saves "wed,mon".
     */
    private val days = ArrayList<String>()
    private val dates = ArrayList<String>()
    private val months = ArrayList<String>()
    /**
     * Index into conditions of the entry being edited, or -1 for a new condition. It decides
     * whether saving replaces an entry or appends one.
     */
    private var edit = -1

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Views must be bound before the arguments are read, because edit() sets the chip and time
        // views.
        val view = inflater.inflate(R.layout.fragment_add_time_group, container, false)
        findViews(view)
        if (arguments != null) {
            // The add handler uses the same keys when it sends the list and name forward, so both
            // directions must agree on these strings.
            conditions = arguments!!.getSerializable("fragments.AddTimeGroupConditionsFragment:CONDITIONS") as ArrayList<TimeGroupDetails>
            nameEditText.setText(arguments!!.getString("fragments.AddTimeGroupConditionsFragment:NAME"))
            // When EDIT_AT is present, edit() replays that stored condition onto the form and sets
            // the button up for an update.
            if (arguments!!.containsKey("fragments.AddTimeGroupConditionsFragment:EDIT_AT")) {
                edit = arguments!!.getInt("fragments.AddTimeGroupConditionsFragment:EDIT_AT")
                edit()
            }
        } else
            conditions = ArrayList()

        // Each chip forwards to its toggle helper. The lambda's view parameter goes unused because
        // the field itself is passed.
        oneTextView.setOnClickListener { view ->
            onClickDate(oneTextView)
        }
        twoTextView.setOnClickListener { view ->
            onClickDate(twoTextView)
        }
        threeTextView.setOnClickListener { view ->
            onClickDate(threeTextView)
        }
        fourTextView.setOnClickListener { view ->
            onClickDate(fourTextView)
        }
        fiveTextView.setOnClickListener { view ->
            onClickDate(fiveTextView)
        }
        sixTextView.setOnClickListener { view ->
            onClickDate(sixTextView)
        }
        sevenTextView.setOnClickListener { view ->
            onClickDate(sevenTextView)
        }
        eightTextView.setOnClickListener { view ->
            onClickDate(eightTextView)
        }
        nineTextView.setOnClickListener { view ->
            onClickDate(nineTextView)
        }
        tenTextView.setOnClickListener { view ->
            onClickDate(tenTextView)
        }
        elevenTextView.setOnClickListener { view ->
            onClickDate(elevenTextView)
        }
        twelveTextView.setOnClickListener { view ->
            onClickDate(twelveTextView)
        }
        thirteenTextView.setOnClickListener { view ->
            onClickDate(thirteenTextView)
        }
        fourteenTextView.setOnClickListener { view ->
            onClickDate(fourteenTextView)
        }
        fifteenTextView.setOnClickListener { view ->
            onClickDate(fifteenTextView)
        }
        sixteenTextView.setOnClickListener { view ->
            onClickDate(sixteenTextView)
        }
        seventeenTextView.setOnClickListener { view ->
            onClickDate(seventeenTextView)
        }
        eighteenTextView.setOnClickListener { view ->
            onClickDate(eighteenTextView)
        }
        nineteenTextView.setOnClickListener { view ->
            onClickDate(nineteenTextView)
        }
        twentyTextView.setOnClickListener { view ->
            onClickDate(twentyTextView)
        }
        twentyoneTextView.setOnClickListener { view ->
            onClickDate(twentyoneTextView)
        }
        twentytwoTextView.setOnClickListener { view ->
            onClickDate(twentytwoTextView)
        }
        twentythreeTextView.setOnClickListener { view ->
            onClickDate(twentythreeTextView)
        }
        twentyfourTextView.setOnClickListener { view ->
            onClickDate(twentyfourTextView)
        }
        twentyfiveTextView.setOnClickListener { view ->
            onClickDate(twentyfiveTextView)
        }
        twentysixTextView.setOnClickListener { view ->
            onClickDate(twentysixTextView)
        }
        twentysevenTextView.setOnClickListener { view ->
            onClickDate(twentysevenTextView)
        }
        twentyeightTextView.setOnClickListener { view ->
            onClickDate(twentyeightTextView)
        }
        twentynineTextView.setOnClickListener { view ->
            onClickDate(twentynineTextView)
        }
        thirtyTextView.setOnClickListener { view ->
            onClickDate(thirtyTextView)
        }
        thirtyoneTextView.setOnClickListener { view ->
            onClickDate(thirtyoneTextView)
        }

        sundayTextView.setOnClickListener { view ->
            onClickDay(sundayTextView)
        }
        mondayTextView.setOnClickListener { view ->
            onClickDay(mondayTextView)
        }
        tuesdayTextView.setOnClickListener { view ->
            onClickDay(tuesdayTextView)
        }
        wednesdayTextView.setOnClickListener { view ->
            onClickDay(wednesdayTextView)
        }
        thursdayTextView.setOnClickListener { view ->
            onClickDay(thursdayTextView)
        }
        fridayTextView.setOnClickListener { view ->
            onClickDay(fridayTextView)
        }
        saturdayTextView.setOnClickListener { view ->
            onClickDay(saturdayTextView)
        }


        januaryTextView.setOnClickListener { view ->
            onClickMonth(januaryTextView)
        }
        februaryTextView.setOnClickListener { view ->
            onClickMonth(februaryTextView)
        }
        marchTextView.setOnClickListener { view ->
            onClickMonth(marchTextView)
        }
        aprilTextView.setOnClickListener { view ->
            onClickMonth(aprilTextView)
        }
        mayTextView.setOnClickListener { view ->
            onClickMonth(mayTextView)
        }
        juneTextView.setOnClickListener { view ->
            onClickMonth(juneTextView)
        }
        julyTextView.setOnClickListener { view ->
            onClickMonth(julyTextView)
        }
        augustTextView.setOnClickListener { view ->
            onClickMonth(augustTextView)
        }
        septemberTextView.setOnClickListener { view ->
            onClickMonth(septemberTextView)
        }
        octoberTextView.setOnClickListener { view ->
            onClickMonth(octoberTextView)
        }
        novemberTextView.setOnClickListener { view ->
            onClickMonth(novemberTextView)
        }
        decemberTextView.setOnClickListener { view ->
            onClickMonth(decemberTextView)
        }

        // Removing the key listener stops typing into the field, so a time can only come from the
        // picker. Both focus gain and click open the picker, which covers a tap that only moves
        // focus as well as later taps.
        fromTime.keyListener = null
        fromTime.setOnFocusChangeListener { view, b ->
            if (b) {
                fromTimePicker()
            }
        }
        fromTime.setOnClickListener { view ->
            fromTimePicker()
        }

        toTime.keyListener = null
        toTime.setOnFocusChangeListener { view, b ->
            if (b) {
                toTimePicker()
            }
        }
        toTime.setOnClickListener { view ->
            toTimePicker()
        }

        // Checks the name and the time pair, builds a TimeGroupDetails from the current
        // selections, stores it and navigates to the conditions list. If any check sets returns,
        // it stops without saving.
        addButton.setOnClickListener { view ->
            var dr = resources.getDrawable(R.drawable.ic_error)
            // setError with an icon draws the icon only if its bounds are already set, so they are
            // set to the drawable's own size.
            dr.setBounds(0, 0, dr.intrinsicWidth, dr.intrinsicHeight)
            var returns = false
            // All checks run before the early return, so every failing field shows its error on
            // the same tap.
            if (nameEditText.text.length == 0) {
                nameEditText.setError("Name is required", dr)
                returns = true
            }
            // Times are all or nothing. If exactly one is set, the missing one is flagged; if
            // neither is set, there is no time restriction.
            if (fromTime.text != "Start Time" && toTime.text == "End Time") {
                toTime.setError("End time is required", dr)
                returns = true
            } else if (fromTime.text == "Start Time" && toTime.text != "End Time") {
                fromTime.setError("Start time is required", dr)
                returns = true
            } else if (fromTime.text != "Start Time" && toTime.text != "End Time") {
                // Both times come from the pickers as "HH:mm", so parsing them on the same day
                // compares time of day. A range of 09:00 to 17:30 passes, while 17:30 to 09:00 or
                // 09:00 to 09:00 shows the toast, so a range cannot cross midnight.
                var sdf = SimpleDateFormat("HH:mm")
                val endTime: Date = sdf.parse(toTime.text.toString())
                val startTime: Date = sdf.parse(fromTime.text.toString())
                if (endTime.before(startTime) || endTime == startTime) {
                    Toast.makeText(context, "Start time should be before end time.", Toast.LENGTH_SHORT)
                            .show()
                    returns = true
                }
            }
            if (returns)
                return@setOnClickListener

            // "*" stands for no restriction on that field
            val timeGroupDetailsDay = TimeGroupDetails()
            // Joins the selections with commas in toggle order, for example "mon" then "fri" gives
            // "mon,fri". An empty list becomes "*".
            if (days.size == 0)
                timeGroupDetailsDay.days = "*"
            else {
                var joinedDays = ""
                for (j in 0 until days.size) {
                    joinedDays += if (joinedDays == "") days[j] else "," + days[j]
                }
                timeGroupDetailsDay.days = joinedDays
            }

            if (months.size == 0)
                timeGroupDetailsDay.months = "*"
            else {
                var joinedMonths = ""
                for (j in 0 until months.size) {
                    joinedMonths += if (joinedMonths == "") months[j] else "," + months[j]
                }
                timeGroupDetailsDay.months = joinedMonths
            }

            // Dates use the chip text, so the joined string holds plain numbers such as "1,15,31",
            // in the form edit() splits and matches.
            if (dates.size == 0)
                timeGroupDetailsDay.date = "*"
            else {
                var joinedDates = ""
                for (j in 0 until dates.size) {
                    joinedDates += if (joinedDates == "") dates[j] else "," + dates[j]
                }
                timeGroupDetailsDay.date = joinedDates
            }

            // Only fromTime is tested here because the checks above already ensured that both
            // times are set or both are unset. When unset, both fields get "*".
            if (fromTime.text == "Start Time") {
                timeGroupDetailsDay.fromTime = "*"
                timeGroupDetailsDay.toTime = "*"
            } else {
                timeGroupDetailsDay.fromTime = fromTime.text.toString()
                timeGroupDetailsDay.toTime = toTime.text.toString()
            }
            // edit still holds the index received in the arguments, so saving after an edit
            // overwrites that entry instead of adding a second one.
            if (edit != -1) {
                conditions[edit] = timeGroupDetailsDay
            } else
                conditions.add(timeGroupDetailsDay)

            // The forwarded bundle carries the list and the name but no EDIT_AT.
            // commitAllowingStateLoss lets the replace go through even after the activity has
            // saved its state, and in that case the change can be lost if the activity is later
            // restored.
            val fm = activity!!.supportFragmentManager
            val fr = fm.beginTransaction()
            val conditionsFragment = AddTimeGroupConditionsFragment()
            val bundle = Bundle()
            bundle.putSerializable("fragments.AddTimeGroupConditionsFragment:CONDITIONS", conditions)
            bundle.putString("fragments.AddTimeGroupConditionsFragment:NAME", nameEditText.text.toString())
            conditionsFragment.arguments = bundle

            fr.replace(R.id.addtimegroupContainer, conditionsFragment).commitAllowingStateLoss()
        }

        return view
    }

    /**
     * Opens a 24-hour picker preset to the current time and writes the chosen time into fromTime.
     * Clearing the error first removes any "Start time is required" mark left by an earlier save
     * attempt.
     */
    private fun fromTimePicker() {
        fromTime.error = null
        val mcurrentTime = Calendar.getInstance()
        val hour = mcurrentTime.get(Calendar.HOUR_OF_DAY)
        val minute = mcurrentTime.get(Calendar.MINUTE)
        // The code puts "0" in front and keeps the last two characters: 7 becomes "07" and "014"
        // becomes "14". So 7:05 shows as "07:05", the form the add handler parses with "HH:mm".
        var mTimePicker: TimePickerDialog
        // Hour and minute are zero-padded to two digits
        mTimePicker = TimePickerDialog(activity, TimePickerDialog.OnTimeSetListener { timePicker, selectedHour, selectedMinute ->
            fromTime.text = "${"0$selectedHour".substring(("0$selectedHour").length - 2)}:${"0$selectedMinute".substring(("0$selectedMinute").length - 2)}"
        }, hour, minute, true)//Yes 24 hour time
        mTimePicker.show()
    }

    /**
     * Does the same as fromTimePicker for the end field, with the same padding so both strings
     * parse under one format.
     */
    private fun toTimePicker() {
        toTime.error = null
        val mcurrentTime = Calendar.getInstance()
        val hour = mcurrentTime.get(Calendar.HOUR_OF_DAY)
        val minute = mcurrentTime.get(Calendar.MINUTE)
        var mTimePicker = TimePickerDialog(activity, TimePickerDialog.OnTimeSetListener { timePicker, selectedHour, selectedMinute ->
            toTime.text = "${"0$selectedHour".substring(("0$selectedHour").length - 2)}:${"0$selectedMinute".substring(("0$selectedMinute").length - 2)}"
        }, hour, minute, true)//Yes 24 hour time
        mTimePicker.show()
    }

    // Restores the stored condition into the form for editing
    private fun edit() {
        // Must run after findViews and after conditions and edit are set, since it reads
        // conditions[edit].
        addButton.text = "Update"
        val timeGroupDetailsDay = conditions[edit]
        // "*" means no time range. The placeholders then stay in place, so a later save again
        // treats the time as unset.
        if (timeGroupDetailsDay.fromTime != "*") {
            fromTime.text = timeGroupDetailsDay.fromTime
            toTime.text = timeGroupDetailsDay.toTime
        }
        // Each stored value goes through the toggle helper, which styles the chip and adds its tag
        // to days, so the list starts out matching the stored condition. Values with no matching
        // branch are skipped.
        if (timeGroupDetailsDay.days != "*") {
            val conditionDays = timeGroupDetailsDay.days.split(",")
            for (j in 0 until conditionDays.size) {
                when (conditionDays[j]) {
                    "sun" -> onClickDay(sundayTextView)
                    "mon" -> onClickDay(mondayTextView)
                    "tue" -> onClickDay(tuesdayTextView)
                    "wed" -> onClickDay(wednesdayTextView)
                    "thu" -> onClickDay(thursdayTextView)
                    "fri" -> onClickDay(fridayTextView)
                    "sat" -> onClickDay(saturdayTextView)
                }
            }
        }

        // Months and dates are split without a "*" check. "*" splits to the single item "*", which
        // matches no branch, so no chip is selected, the same result as the check would give.
        val conditionMonths = timeGroupDetailsDay.months.split(",")
        for (j in 0 until conditionMonths.size) {
            when (conditionMonths[j]) {
                "jan" -> onClickMonth(januaryTextView)
                "feb" -> onClickMonth(februaryTextView)
                "mar" -> onClickMonth(marchTextView)
                "apr" -> onClickMonth(aprilTextView)
                "may" -> onClickMonth(mayTextView)
                "jun" -> onClickMonth(juneTextView)
                "jul" -> onClickMonth(julyTextView)
                "aug" -> onClickMonth(augustTextView)
                "sep" -> onClickMonth(septemberTextView)
                "oct" -> onClickMonth(octoberTextView)
                "nov" -> onClickMonth(novemberTextView)
                "dec" -> onClickMonth(decemberTextView)

            }
        }

        // Dates match on the number text, so a stored "3,17" toggles the chips for 3 and 17.
        val conditionDates = timeGroupDetailsDay.date.split(",")
        for (j in 0 until conditionDates.size) {
            when (conditionDates[j]) {
                "1" -> onClickDate(oneTextView)
                "2" -> onClickDate(twoTextView)
                "3" -> onClickDate(threeTextView)
                "4" -> onClickDate(fourTextView)
                "5" -> onClickDate(fiveTextView)
                "6" -> onClickDate(sixTextView)
                "7" -> onClickDate(sevenTextView)
                "8" -> onClickDate(eightTextView)
                "9" -> onClickDate(nineTextView)
                "10" -> onClickDate(tenTextView)
                "11" -> onClickDate(elevenTextView)
                "12" -> onClickDate(twelveTextView)
                "13" -> onClickDate(thirteenTextView)
                "14" -> onClickDate(fourteenTextView)
                "15" -> onClickDate(fifteenTextView)
                "16" -> onClickDate(sixteenTextView)
                "17" -> onClickDate(seventeenTextView)
                "18" -> onClickDate(eighteenTextView)
                "19" -> onClickDate(nineteenTextView)
                "20" -> onClickDate(twentyTextView)
                "21" -> onClickDate(twentyoneTextView)
                "22" -> onClickDate(twentytwoTextView)
                "23" -> onClickDate(twentythreeTextView)
                "24" -> onClickDate(twentyfourTextView)
                "25" -> onClickDate(twentyfiveTextView)
                "26" -> onClickDate(twentysixTextView)
                "27" -> onClickDate(twentysevenTextView)
                "28" -> onClickDate(twentyeightTextView)
                "29" -> onClickDate(twentynineTextView)
                "30" -> onClickDate(thirtyTextView)
                "31" -> onClickDate(thirtyoneTextView)
            }
        }
    }

    /**
     * The chip's text color decides the branch. If it is white, the chip gets the light text color
     * and a transparent background and its text is removed from dates. Otherwise it gets the
     * accent color and the blue rounded background and its text is appended. The list and the
     * styling change together here.
     */
    private fun onClickDate(date: TextView) {
        if (date.currentTextColor == Color.WHITE) {
            date.setTextColor(resources.getColor(R.color.newTextLight))
            date.setBackgroundResource(android.R.color.transparent)
            dates.remove(date.text.toString())
        } else {
            date.setTextColor(resources.getColor(R.color.colorAccent))
            date.setBackgroundResource(R.drawable.circular_ends_blue)
            dates.add(date.text.toString())
        }
    }

    /**
     * Works like onClickDate, but the value added to or removed from days is the view's tag rather
     * than its text.
     */
    private fun onClickDay(day: TextView) {
        if (day.currentTextColor == Color.WHITE) {
            day.setTextColor(resources.getColor(R.color.newTextLight))
            day.setBackgroundResource(android.R.color.transparent)
            days.remove(day.tag.toString())
        } else {
            day.setTextColor(resources.getColor(R.color.colorAccent))
            day.setBackgroundResource(R.drawable.circular_ends_blue)
            days.add(day.tag.toString())
        }
    }

    /**
     * Works like onClickDay for months, except that the unselected branch sets a grey rounded
     * background instead of the transparent one used for days and dates.
     */
    private fun onClickMonth(month: TextView) {
        if (month.currentTextColor == Color.WHITE) {
            month.setTextColor(resources.getColor(R.color.newTextLight))
            month.setBackgroundResource(R.drawable.circular_ends_grey)
            months.remove(month.tag.toString())
        } else {
            month.setTextColor(resources.getColor(R.color.colorAccent))
            month.setBackgroundResource(R.drawable.circular_ends_blue)
            months.add(month.tag.toString())
        }
    }

    /**
     * Binds every lateinit view field from the inflated layout. Any of these fields throws if it
     * is used before this runs, so onCreateView calls this first.
     */
    private fun findViews(view: View) {
        oneTextView = view.findViewById(R.id.oneTextView)
        twoTextView = view.findViewById(R.id.twoTextView)
        threeTextView = view.findViewById(R.id.threeTextView)
        fourTextView = view.findViewById(R.id.fourTextView)
        fiveTextView = view.findViewById(R.id.fiveTextView)
        sixTextView = view.findViewById(R.id.sixTextView)
        sevenTextView = view.findViewById(R.id.sevenTextView)
        eightTextView = view.findViewById(R.id.eightTextView)
        nineTextView = view.findViewById(R.id.nineTextView)
        tenTextView = view.findViewById(R.id.tenTextView)
        elevenTextView = view.findViewById(R.id.elevenTextView)
        twelveTextView = view.findViewById(R.id.twelveTextView)
        thirteenTextView = view.findViewById(R.id.thirteenTextView)
        fourteenTextView = view.findViewById(R.id.fourteenTextView)
        fifteenTextView = view.findViewById(R.id.fifteenTextView)
        sixteenTextView = view.findViewById(R.id.sixteenTextView)
        seventeenTextView = view.findViewById(R.id.seventeenTextView)
        eighteenTextView = view.findViewById(R.id.eighteenTextView)
        nineteenTextView = view.findViewById(R.id.nineteenTextView)
        twentyTextView = view.findViewById(R.id.twentyTextView)
        twentyoneTextView = view.findViewById(R.id.twentyoneTextView)
        twentytwoTextView = view.findViewById(R.id.twentytwoTextView)
        twentythreeTextView = view.findViewById(R.id.twentythreeTextView)
        twentyfourTextView = view.findViewById(R.id.twentyfourTextView)
        twentyfiveTextView = view.findViewById(R.id.twentyfiveTextView)
        twentysixTextView = view.findViewById(R.id.twentysixTextView)
        twentysevenTextView = view.findViewById(R.id.twentysevenTextView)
        twentyeightTextView = view.findViewById(R.id.twentyeightTextView)
        twentynineTextView = view.findViewById(R.id.twentynineTextView)
        thirtyTextView = view.findViewById(R.id.thirtyTextView)
        thirtyoneTextView = view.findViewById(R.id.thirtyoneTextView)
        sundayTextView = view.findViewById(R.id.sundayTextView)
        mondayTextView = view.findViewById(R.id.mondayTextView)
        tuesdayTextView = view.findViewById(R.id.tuesdayTextView)
        wednesdayTextView = view.findViewById(R.id.wednesdayTextView)
        thursdayTextView = view.findViewById(R.id.thursdayTextView)
        fridayTextView = view.findViewById(R.id.fridayTextView)
        saturdayTextView = view.findViewById(R.id.saturdayTextView)
        januaryTextView = view.findViewById(R.id.januaryTextView)
        februaryTextView = view.findViewById(R.id.februaryTextView)
        marchTextView = view.findViewById(R.id.marchTextView)
        aprilTextView = view.findViewById(R.id.aprilTextView)
        mayTextView = view.findViewById(R.id.mayTextView)
        juneTextView = view.findViewById(R.id.juneTextView)
        julyTextView = view.findViewById(R.id.julyTextView)
        augustTextView = view.findViewById(R.id.augustTextView)
        septemberTextView = view.findViewById(R.id.septemberTextView)
        octoberTextView = view.findViewById(R.id.octoberTextView)
        novemberTextView = view.findViewById(R.id.novemberTextView)
        decemberTextView = view.findViewById(R.id.decemberTextView)
        fromTime = view.findViewById(R.id.fromTime)
        toTime = view.findViewById(R.id.toTime)
        addButton = view.findViewById(R.id.addButton)
        nameEditText = view.findViewById(R.id.nameEditText)
    }
}
