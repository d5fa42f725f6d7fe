/*
 * Shows a list of time-group conditions as cards, one per TimeGroupDetails, with each card showing
 * a from/to time and highlighting the chosen weekdays, months and dates of the month.
 * onCreateViewHolder inflates the card and looks up every chip view once, and onBindViewHolder
 * fills it from the condition's comma-separated days, months and date strings. Each bind first
 * paints a whole group in its unselected look through changeAll or unSelectDates, then restyles
 * only the listed entries. This reset-then-highlight order matters because RecyclerView reuses
 * holders, so styling from a previously bound card would otherwise remain. The edit and delete
 * icons are hidden on every bind, so the cards only display data.
 */
package `in`.talnonix.android.talnonix.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.models.TimeGroupDetails

import java.util.Locale

/**
 * Keeps a reference to the list it is given, not a copy, and getItemCount reads its current size,
 * so a caller that changes the list must notify the adapter itself.
 */
class ViewTimeGroupRecyclerViewAdapter(private val timegroupConditions: ArrayList<TimeGroupDetails>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflating with the parent but attachToRoot false gives the view layout params generated
        // by the parent, which the width change below reads and modifies.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.recyclerview_view_time_group, parent, false)

        // With several groups each card takes 90% of the width so the next one peeks in
        if(timegroupConditions.size > 1) {
            val params = view.layoutParams
            // For example, a parent measured at 1000 px gives a card width of 900 px. The list
            // size is checked only when a holder is created.
            params.width = (parent.measuredWidth * 0.90).toInt()
            view.layoutParams = params
        }

        // Only one view type exists, so every holder is a ListItemViewHolder, which the cast in
        // onBindViewHolder relies on.
        return ListItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // RecyclerView passes a position between 0 and getItemCount() - 1.
        val currentCondition = timegroupConditions[position]
        // This cast smart-casts holder for the rest of the method. It would throw
        // ClassCastException if another holder type were ever created.
        holder as ListItemViewHolder

        // Both icons are hidden on every bind, not only once, so no reused holder can show them.
        holder.editImageView.visibility = View.GONE
        holder.deleteImageView.visibility = View.GONE

        // Times come as "<time> <AM/PM>"
        holder.fromTime.text = currentCondition.fromTime.split(" ")[0]
        // For example, "09:30 AM" gives fromTime "09:30" and fromTime1 "am". A value with no space
        // has no element [1], so the split throws IndexOutOfBoundsException.
        holder.fromTime1.text = currentCondition.fromTime.split(" ")[1].lowercase(Locale.getDefault())
        holder.toTime.text = currentCondition.toTime.split(" ")[0]
        holder.toTime1.text = currentCondition.toTime.split(" ")[1].lowercase(Locale.getDefault())

        // Days are matched exactly, with case and spaces significant: "mon,wed" highlights Monday
        // and Wednesday, but "mon, wed" leaves " wed" unmatched. Unknown tokens and empty strings
        // are ignored.
        val day = currentCondition.days.split(",")
        // All seven weekday chips return to grey first. A recycled holder would otherwise keep the
        // blue days of the condition it showed before.
        changeAll(false, holder, true)
        for(i in day.indices) {
            when(day[i]) {
                "sun" -> {
                    changeBackground(holder.sundayTextView)
                }

                "mon" -> {
                    changeBackground(holder.mondayTextView)
                }

                "tue" -> {
                    changeBackground(holder.tuesdayTextView)
                }

                "wed" -> {
                    changeBackground(holder.wednesdayTextView)
                }

                "thu" -> {
                    changeBackground(holder.thursdayTextView)
                }

                "fri" -> {
                    changeBackground(holder.fridayTextView)
                }

                "sat" -> {
                    changeBackground(holder.saturdayTextView)
                }

                "*" -> {
                    // The "*" token turns every weekday blue. Any other tokens in the same list
                    // also paint blue, so the order of entries does not change the result.
                    changeAll(true, holder, true)
                }
            }
        }

        // Months must be full English names with an initial capital, such as "January,March". No
        // "*" branch exists here, so "*" leaves every month grey.
        val month = currentCondition.months.split(",")
        // All twelve month chips return to grey first, for the same recycling reason as the
        // weekdays.
        changeAll(false, holder, false)
        for(i in month.indices) {
            when(month[i]) {
                "January" -> {
                    changeBackground(holder.januaryTextView)
                }

                "February" -> {
                    changeBackground(holder.februaryTextView)
                }

                "March" -> {
                    changeBackground(holder.marchTextView)
                }

                "April" -> {
                    changeBackground(holder.aprilTextView)
                }

                "May" -> {
                    changeBackground(holder.mayTextView)
                }

                "June" -> {
                    changeBackground(holder.juneTextView)
                }

                "July" -> {
                    changeBackground(holder.julyTextView)
                }

                "August" -> {
                    changeBackground(holder.augustTextView)
                }

                "September" -> {
                    changeBackground(holder.septemberTextView)
                }

                "October" -> {
                    changeBackground(holder.octoberTextView)
                }

                "November" -> {
                    changeBackground(holder.novemberTextView)
                }

                "December" -> {
                    changeBackground(holder.decemberTextView)
                }
            }
        }

        // Dates are plain numbers without leading zeros: "1,15,31" marks those three days, while
        // "05" matches nothing. Only the text colour changes for a selected date; no background is
        // set.
        val date = currentCondition.date.split(",")
        // Every date goes back to the unselected colour before the listed ones are recoloured, so
        // a reused holder cannot keep old selections.
        unSelectDates(holder)
        // The colour is parsed once per bind and shared by all matched dates in the loop below.
        val activeDateTextColor = Color.parseColor("#4565DD")
        for(i in date.indices) {
            when(date[i]) {
                "1" -> {
                    holder.oneTextView.setTextColor(activeDateTextColor)
                }

                "2" -> {
                    holder.twoTextView.setTextColor(activeDateTextColor)
                }

                "3" -> {
                    holder.threeTextView.setTextColor(activeDateTextColor)
                }

                "4" -> {
                    holder.fourTextView.setTextColor(activeDateTextColor)
                }

                "5" -> {
                    holder.fiveTextView.setTextColor(activeDateTextColor)
                }

                "6" -> {
                    holder.sixTextView.setTextColor(activeDateTextColor)
                }

                "7" -> {
                    holder.sevenTextView.setTextColor(activeDateTextColor)
                }

                "8" -> {
                    holder.eightTextView.setTextColor(activeDateTextColor)
                }

                "9" -> {
                    holder.nineTextView.setTextColor(activeDateTextColor)
                }

                "10" -> {
                    holder.tenTextView.setTextColor(activeDateTextColor)
                }

                "11" -> {
                    holder.elevenTextView.setTextColor(activeDateTextColor)
                }

                "12" -> {
                    holder.twelveTextView.setTextColor(activeDateTextColor)
                }

                "13" -> {
                    holder.thirteenTextView.setTextColor(activeDateTextColor)
                }

                "14" -> {
                    holder.fourteenTextView.setTextColor(activeDateTextColor)
                }

                "15" -> {
                    holder.fifteenTextView.setTextColor(activeDateTextColor)
                }

                "16" -> {
                    holder.sixteenTextView.setTextColor(activeDateTextColor)
                }

                "17" -> {
                    holder.seventeenTextView.setTextColor(activeDateTextColor)
                }

                "18" -> {
                    holder.eighteenTextView.setTextColor(activeDateTextColor)
                }

                "19" -> {
                    holder.nineteenTextView.setTextColor(activeDateTextColor)
                }

                "20" -> {
                    holder.twentyTextView.setTextColor(activeDateTextColor)
                }

                "21" -> {
                    holder.twentyoneTextView.setTextColor(activeDateTextColor)
                }

                "22" -> {
                    holder.twentytwoTextView.setTextColor(activeDateTextColor)
                }

                "23" -> {
                    holder.twentythreeTextView.setTextColor(activeDateTextColor)
                }

                "24" -> {
                    holder.twentyfourTextView.setTextColor(activeDateTextColor)
                }

                "25" -> {
                    holder.twentyfiveTextView.setTextColor(activeDateTextColor)
                }

                "26" -> {
                    holder.twentysixTextView.setTextColor(activeDateTextColor)
                }

                "27" -> {
                    holder.twentysevenTextView.setTextColor(activeDateTextColor)
                }

                "28" -> {
                    holder.twentyeightTextView.setTextColor(activeDateTextColor)
                }

                "29" -> {
                    holder.twentynineTextView.setTextColor(activeDateTextColor)
                }

                "30" -> {
                    holder.thirtyTextView.setTextColor(activeDateTextColor)
                }

                "31" -> {
                    holder.thirtyoneTextView.setTextColor(activeDateTextColor)
                }
            }
        }
    }

    /**
     * Applies the selected look, a blue rounded background with white text, to one chip. It never
     * reverts other chips, so callers reset the group with changeAll first.
     */
    private fun changeBackground(view: TextView) {
        // This is the same background and text colour that changeAll uses when value is true, so
        // one chip highlighted here and a group highlighted by changeAll look the same.
        view.setBackgroundResource(R.drawable.circular_ends_blue)
        view.setTextColor(Color.parseColor("#FFFFFF"))
    }

    // Marks every day (days = true) or every month (days = false) as selected or unselected
    private fun changeAll(value: Boolean, holder: ListItemViewHolder, days: Boolean) {
        // The default is the unselected grey look. value = true switches to the blue/white look
        // that matches changeBackground.
        var background = R.drawable.circular_ends_grey
        var textColor = Color.parseColor("#b0b0b0")
        if(value) {
            background = R.drawable.circular_ends_blue
            textColor = Color.parseColor("#FFFFFF")
        }

        // The days flag picks which group is restyled. The date chips are never touched here;
        // unSelectDates resets those.
        if(days) {
            // Backgrounds and text colours are set together so a chip never mixes a blue
            // background with grey text.
            holder.sundayTextView.setBackgroundResource(background)
            holder.mondayTextView.setBackgroundResource(background)
            holder.tuesdayTextView.setBackgroundResource(background)
            holder.wednesdayTextView.setBackgroundResource(background)
            holder.thursdayTextView.setBackgroundResource(background)
            holder.fridayTextView.setBackgroundResource(background)
            holder.saturdayTextView.setBackgroundResource(background)
            holder.sundayTextView.setTextColor(textColor)
            holder.mondayTextView.setTextColor(textColor)
            holder.tuesdayTextView.setTextColor(textColor)
            holder.wednesdayTextView.setTextColor(textColor)
            holder.thursdayTextView.setTextColor(textColor)
            holder.fridayTextView.setTextColor(textColor)
            holder.saturdayTextView.setTextColor(textColor)
        } else {
            holder.januaryTextView.setBackgroundResource(background)
            holder.februaryTextView.setBackgroundResource(background)
            holder.marchTextView.setBackgroundResource(background)
            holder.aprilTextView.setBackgroundResource(background)
            holder.mayTextView.setBackgroundResource(background)
            holder.juneTextView.setBackgroundResource(background)
            holder.julyTextView.setBackgroundResource(background)
            holder.augustTextView.setBackgroundResource(background)
            holder.septemberTextView.setBackgroundResource(background)
            holder.octoberTextView.setBackgroundResource(background)
            holder.novemberTextView.setBackgroundResource(background)
            holder.decemberTextView.setBackgroundResource(background)
            holder.januaryTextView.setTextColor(textColor)
            holder.februaryTextView.setTextColor(textColor)
            holder.marchTextView.setTextColor(textColor)
            holder.aprilTextView.setTextColor(textColor)
            holder.mayTextView.setTextColor(textColor)
            holder.juneTextView.setTextColor(textColor)
            holder.julyTextView.setTextColor(textColor)
            holder.augustTextView.setTextColor(textColor)
            holder.septemberTextView.setTextColor(textColor)
            holder.octoberTextView.setTextColor(textColor)
            holder.novemberTextView.setTextColor(textColor)
            holder.decemberTextView.setTextColor(textColor)
        }
    }

    /**
     * Resets all 31 date chips to the unselected text colour. This is darker than the grey used
     * for days and months, and no background is touched because date selection is shown by text
     * colour only.
     */
    private fun unSelectDates(holder: ListItemViewHolder) {
        val textColor = Color.parseColor("#666666")
        holder.oneTextView.setTextColor(textColor)
        holder.twoTextView.setTextColor(textColor)
        holder.threeTextView.setTextColor(textColor)
        holder.fourTextView.setTextColor(textColor)
        holder.fiveTextView.setTextColor(textColor)
        holder.sixTextView.setTextColor(textColor)
        holder.sevenTextView.setTextColor(textColor)
        holder.eightTextView.setTextColor(textColor)
        holder.nineTextView.setTextColor(textColor)
        holder.tenTextView.setTextColor(textColor)
        holder.elevenTextView.setTextColor(textColor)
        holder.twelveTextView.setTextColor(textColor)
        holder.thirteenTextView.setTextColor(textColor)
        holder.fourteenTextView.setTextColor(textColor)
        holder.fifteenTextView.setTextColor(textColor)
        holder.sixteenTextView.setTextColor(textColor)
        holder.seventeenTextView.setTextColor(textColor)
        holder.eighteenTextView.setTextColor(textColor)
        holder.nineteenTextView.setTextColor(textColor)
        holder.twentyTextView.setTextColor(textColor)
        holder.twentyoneTextView.setTextColor(textColor)
        holder.twentytwoTextView.setTextColor(textColor)
        holder.twentythreeTextView.setTextColor(textColor)
        holder.twentyfourTextView.setTextColor(textColor)
        holder.twentyfiveTextView.setTextColor(textColor)
        holder.twentysixTextView.setTextColor(textColor)
        holder.twentysevenTextView.setTextColor(textColor)
        holder.twentyeightTextView.setTextColor(textColor)
        holder.twentynineTextView.setTextColor(textColor)
        holder.thirtyTextView.setTextColor(textColor)
        holder.thirtyoneTextView.setTextColor(textColor)
    }

    /**
     * The count is read from the list each time, so it tracks additions and removals once the
     * adapter is notified.
     */
    override fun getItemCount(): Int = timegroupConditions.size

    /**
     * Every view is looked up once when the holder is built, so binding only sets properties.
     * Because each property is declared non-null, a missing id in the inflated layout makes
     * construction throw. As an inner class, each holder keeps a reference to the adapter.
     */
    inner class ListItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * fromTime and toTime hold the clock part of each time, and fromTime1 and toTime1 hold the
         * lowercased suffix, as split in onBindViewHolder.
         */
        val fromTime: TextView = itemView.findViewById(R.id.fromTime)
        val fromTime1: TextView = itemView.findViewById(R.id.fromTime1)
        val toTime: TextView = itemView.findViewById(R.id.toTime)
        val toTime1: TextView = itemView.findViewById(R.id.toTime1)
        /**
         * The seven weekday chips are styled as one group by changeAll with days = true.
         */
        val sundayTextView: TextView = itemView.findViewById(R.id.sundayTextView)
        val mondayTextView: TextView = itemView.findViewById(R.id.mondayTextView)
        val tuesdayTextView: TextView = itemView.findViewById(R.id.tuesdayTextView)
        val wednesdayTextView: TextView = itemView.findViewById(R.id.wednesdayTextView)
        val thursdayTextView: TextView = itemView.findViewById(R.id.thursdayTextView)
        val fridayTextView: TextView = itemView.findViewById(R.id.fridayTextView)
        val saturdayTextView: TextView = itemView.findViewById(R.id.saturdayTextView)
        /**
         * The twelve month chips are styled as one group by changeAll with days = false.
         */
        val januaryTextView: TextView = itemView.findViewById(R.id.januaryTextView)
        val februaryTextView: TextView = itemView.findViewById(R.id.februaryTextView)
        val marchTextView: TextView = itemView.findViewById(R.id.marchTextView)
        val aprilTextView: TextView = itemView.findViewById(R.id.aprilTextView)
        val mayTextView: TextView = itemView.findViewById(R.id.mayTextView)
        val juneTextView: TextView = itemView.findViewById(R.id.juneTextView)
        val julyTextView: TextView = itemView.findViewById(R.id.julyTextView)
        val augustTextView: TextView = itemView.findViewById(R.id.augustTextView)
        val septemberTextView: TextView = itemView.findViewById(R.id.septemberTextView)
        val octoberTextView: TextView = itemView.findViewById(R.id.octoberTextView)
        val novemberTextView: TextView = itemView.findViewById(R.id.novemberTextView)
        val decemberTextView: TextView = itemView.findViewById(R.id.decemberTextView)
        /**
         * The 31 date chips are matched to the numbers "1" to "31" in onBindViewHolder and reset
         * by unSelectDates.
         */
        val oneTextView: TextView = itemView.findViewById(R.id.oneTextView)
        val twoTextView: TextView = itemView.findViewById(R.id.twoTextView)
        val threeTextView: TextView = itemView.findViewById(R.id.threeTextView)
        val fourTextView: TextView = itemView.findViewById(R.id.fourTextView)
        val fiveTextView: TextView = itemView.findViewById(R.id.fiveTextView)
        val sixTextView: TextView = itemView.findViewById(R.id.sixTextView)
        val sevenTextView: TextView = itemView.findViewById(R.id.sevenTextView)
        val eightTextView: TextView = itemView.findViewById(R.id.eightTextView)
        val nineTextView: TextView = itemView.findViewById(R.id.nineTextView)
        val tenTextView: TextView = itemView.findViewById(R.id.tenTextView)
        val elevenTextView: TextView = itemView.findViewById(R.id.elevenTextView)
        val twelveTextView: TextView = itemView.findViewById(R.id.twelveTextView)
        val thirteenTextView: TextView = itemView.findViewById(R.id.thirteenTextView)
        val fourteenTextView: TextView = itemView.findViewById(R.id.fourteenTextView)
        val fifteenTextView: TextView = itemView.findViewById(R.id.fifteenTextView)
        val sixteenTextView: TextView = itemView.findViewById(R.id.sixteenTextView)
        val seventeenTextView: TextView = itemView.findViewById(R.id.seventeenTextView)
        val eighteenTextView: TextView = itemView.findViewById(R.id.eighteenTextView)
        val nineteenTextView: TextView = itemView.findViewById(R.id.nineteenTextView)
        val twentyTextView: TextView = itemView.findViewById(R.id.twentyTextView)
        val twentyoneTextView: TextView = itemView.findViewById(R.id.twentyoneTextView)
        val twentytwoTextView: TextView = itemView.findViewById(R.id.twentytwoTextView)
        val twentythreeTextView: TextView = itemView.findViewById(R.id.twentythreeTextView)
        val twentyfourTextView: TextView = itemView.findViewById(R.id.twentyfourTextView)
        val twentyfiveTextView: TextView = itemView.findViewById(R.id.twentyfiveTextView)
        val twentysixTextView: TextView = itemView.findViewById(R.id.twentysixTextView)
        val twentysevenTextView: TextView = itemView.findViewById(R.id.twentysevenTextView)
        val twentyeightTextView: TextView = itemView.findViewById(R.id.twentyeightTextView)
        val twentynineTextView: TextView = itemView.findViewById(R.id.twentynineTextView)
        val thirtyTextView: TextView = itemView.findViewById(R.id.thirtyTextView)
        val thirtyoneTextView: TextView = itemView.findViewById(R.id.thirtyoneTextView)
        /**
         * The edit and delete icons exist in the layout but are hidden on every bind.
         */
        val editImageView: ImageView = itemView.findViewById(R.id.editImageView)
        val deleteImageView: ImageView = itemView.findViewById(R.id.deleteImageView)
    }
}
