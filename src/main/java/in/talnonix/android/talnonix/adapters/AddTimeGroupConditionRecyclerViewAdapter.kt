/*
 * Shows each time-group condition from the shared list as a card with its start and end time and
 * the weekdays, months and days of the month it covers. onCreateViewHolder inflates the card and
 * narrows it when there is more than one condition. onBindViewHolder first resets every weekday,
 * month and date view to its unselected look, then highlights the tokens parsed from the
 * condition's comma-separated fields. The delete and edit icons call back into the hosting
 * AddTimeGroupConditionsFragment. Delete removes the entry from the list the fragment passed in,
 * refreshes, and reports when zero or one condition is left; edit hands over the tapped position.
 */
package `in`.talnonix.android.talnonix.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.fragments.AddTimeGroupConditionsFragment
import `in`.talnonix.android.talnonix.models.TimeGroupDetails
import `in`.talnonix.android.talnonix.utilities.Dates

/**
 * [RecyclerView.Adapter] that can display a [TimeGroupDetails].
 *
 */

class AddTimeGroupConditionRecyclerViewAdapter(
        private val timegroupConditions : ArrayList<TimeGroupDetails>,
        fragment: AddTimeGroupConditionsFragment
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives the delete and edit callbacks. It is typed as the concrete fragment, so callAdapter
     * and callAddTimeGroupFragment are resolved on AddTimeGroupConditionsFragment itself.
     */
    private val interactionListener : AddTimeGroupConditionsFragment

    init{
        interactionListener = fragment
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.recyclerview_view_time_group, parent, false)
        // The width is decided when a holder is created, from the list size at that moment. With
        // two or more conditions each card is 0.9 of the parent's measured width, so a parent
        // measured at 1000 px gives 900 px cards. With a single condition the card keeps the width
        // set in the layout. Holders created earlier keep whatever width they were given.
        if(timegroupConditions.size > 1){
            // Inflating with the parent but with attachToRoot false gives the view layout params
            // from the parent, which is why they can be edited here. Reassigning them makes the
            // view pick up the new width.
            val params = view.layoutParams
            params.width = (0.9 * parent.measuredWidth).toInt()
            view.layoutParams = params
        }
        return ListItemViewHolder(view)
    }


    /**
     * Paints one card from scratch, because a recycled holder still shows the previous condition's
     * highlights. Each section is reset to its unselected look before the matching entries are
     * highlighted.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only ever returns ListItemViewHolder, so this cast holds for every
        // holder this adapter binds.
        holder as ListItemViewHolder

        var timegroupDetail = timegroupConditions[position]
        var fromDisplay: String
        var toDisplay: String
        // A fromTime of "*" stands for the whole day and is shown as 00:00 to 23:59. toTime is not
        // read in that case.
        if(timegroupDetail.fromTime == "*"){
            fromDisplay = "00:00"
            toDisplay = "23:59"
        }else{
            fromDisplay = timegroupDetail.fromTime
            toDisplay = timegroupDetail.toTime
        }

        var fromTime = Dates.convert24hrTo12hrFormat(fromDisplay)
        var toTime = Dates.convert24hrTo12hrFormat(toDisplay)

        // The converted text is split at spaces and parts 0 and 1 are used, so it must contain at
        // least one space or the indexing throws. For example, a result of "09:30 PM" puts "09:30"
        // in fromTime and "pm" in fromTime1.
        var fromTimeParts = fromTime.split(" ")
        holder.fromTime.text = fromTimeParts[0]
        holder.fromTime1.text = fromTimeParts[1].toLowerCase()

        var toTimeParts = toTime.split(" ")
        holder.toTime.text = toTimeParts[0]
        holder.toTime1.text = toTimeParts[1].toLowerCase()

        // days is a comma-separated list of lowercase three-letter tokens matched exactly.
        // "mon,wed" highlights Monday and Wednesday, while "Mon" or " wed" with a leading space
        // match nothing and are skipped. "*" selects all seven.
        val daysList = timegroupDetail.days.split(",")
        // Resetting all seven days to the grey look first clears highlights left on a recycled
        // holder. The reset must come before the loop, or it would wipe the selections just made.
        changeAll(false, holder, true)
        for(day in daysList){
            when(day){
                "*" -> changeAll(true, holder, true)
                "sun" -> changeBackground(holder.sundayTextView)
                "mon" -> changeBackground(holder.mondayTextView)
                "tue" -> changeBackground(holder.tuesdayTextView)
                "wed" -> changeBackground(holder.wednesdayTextView)
                "thu" -> changeBackground(holder.thursdayTextView)
                "fri" -> changeBackground(holder.fridayTextView)
                "sat" -> changeBackground(holder.saturdayTextView)
            }
        }

        // months follows the same token rules as days, with "jan" to "dec" and "*" for all twelve.
        // Passing false to changeAll targets the month views instead of the day views.
        val monthsList = timegroupDetail.months.split(",")
        changeAll(false, holder,false)
        for(month in monthsList){
            when(month){
                "*" -> changeAll(true, holder, false)
                "jan" -> changeBackground(holder.januaryTextView)
                "feb" -> changeBackground(holder.februaryTextView)
                "mar" -> changeBackground(holder.marchTextView)
                "apr" -> changeBackground(holder.aprilTextView)
                "may" -> changeBackground(holder.mayTextView)
                "jun" -> changeBackground(holder.juneTextView)
                "jul" -> changeBackground(holder.julyTextView)
                "aug" -> changeBackground(holder.augustTextView)
                "sep" -> changeBackground(holder.septemberTextView)
                "oct" -> changeBackground(holder.octoberTextView)
                "nov" -> changeBackground(holder.novemberTextView)
                "dec" -> changeBackground(holder.decemberTextView)
            }
        }

        // Dates are marked only by text colour, not by background. Every day number is first set
        // to "#666666", then each listed number from "1" to "31" gets "#4565DD", and "*" colours
        // all of them. Tokens outside that range, such as "0" or "32", change nothing.
        val datesList = timegroupDetail.date.split(",")
        datesBackground(false, holder)
        for(date in datesList) {
            when (date) {
                "*" -> datesBackground(true, holder)
                "1" -> holder.oneTextView.setTextColor(Color.parseColor("#4565DD"))
                "2" -> holder.twoTextView.setTextColor(Color.parseColor("#4565DD"))
                "3" -> holder.threeTextView.setTextColor(Color.parseColor("#4565DD"))
                "4" -> holder.fourTextView.setTextColor(Color.parseColor("#4565DD"))
                "5" -> holder.fiveTextView.setTextColor(Color.parseColor("#4565DD"))
                "6" -> holder.sixTextView.setTextColor(Color.parseColor("#4565DD"))
                "7" -> holder.sevenTextView.setTextColor(Color.parseColor("#4565DD"))
                "8" -> holder.eightTextView.setTextColor(Color.parseColor("#4565DD"))
                "9" -> holder.nineTextView.setTextColor(Color.parseColor("#4565DD"))
                "10" -> holder.tenTextView.setTextColor(Color.parseColor("#4565DD"))
                "11" -> holder.elevenTextView.setTextColor(Color.parseColor("#4565DD"))
                "12" -> holder.twelveTextView.setTextColor(Color.parseColor("#4565DD"))
                "13" -> holder.thirteenTextView.setTextColor(Color.parseColor("#4565DD"))
                "14" -> holder.fourteenTextView.setTextColor(Color.parseColor("#4565DD"))
                "15" -> holder.fifteenTextView.setTextColor(Color.parseColor("#4565DD"))
                "16" -> holder.sixteenTextView.setTextColor(Color.parseColor("#4565DD"))
                "17" -> holder.seventeenTextView.setTextColor(Color.parseColor("#4565DD"))
                "18" -> holder.eighteenTextView.setTextColor(Color.parseColor("#4565DD"))
                "19" -> holder.nineteenTextView.setTextColor(Color.parseColor("#4565DD"))
                "20" -> holder.twentyTextView.setTextColor(Color.parseColor("#4565DD"))
                "21" -> holder.twentyoneTextView.setTextColor(Color.parseColor("#4565DD"))
                "22" -> holder.twentytwoTextView.setTextColor(Color.parseColor("#4565DD"))
                "23" -> holder.twentythreeTextView.setTextColor(Color.parseColor("#4565DD"))
                "24" -> holder.twentyfourTextView.setTextColor(Color.parseColor("#4565DD"))
                "25" -> holder.twentyfiveTextView.setTextColor(Color.parseColor("#4565DD"))
                "26" -> holder.twentysixTextView.setTextColor(Color.parseColor("#4565DD"))
                "27" -> holder.twentysevenTextView.setTextColor(Color.parseColor("#4565DD"))
                "28" -> holder.twentyeightTextView.setTextColor(Color.parseColor("#4565DD"))
                "29" -> holder.twentynineTextView.setTextColor(Color.parseColor("#4565DD"))
                "30" -> holder.thirtyTextView.setTextColor(Color.parseColor("#4565DD"))
                "31" -> holder.thirtyoneTextView.setTextColor(Color.parseColor("#4565DD"))
            }
        }

        // The listener captures position from this bind. Removing mutates the same ArrayList the
        // fragment passed to the constructor. notifyDataSetChanged then rebinds the visible rows,
        // so each delete listener is recreated with its current position.
        holder.deleteImageView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                timegroupConditions.removeAt(position)
                notifyDataSetChanged()

                // Both checks run on the size after removal. An empty list calls
                // callAddTimeGroupFragment with null, and exactly one remaining entry triggers
                // callAdapter. Two or more remaining entries need no callback.
                if(timegroupConditions.size == 0){
                    interactionListener.callAddTimeGroupFragment(null)
                }
                if(timegroupConditions.size == 1){
                    interactionListener.callAdapter()
                }
            }
        })

        holder.editImageView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Edit leaves the list unchanged and only reports the position captured at bind
                // time to the fragment.
                interactionListener.callAddTimeGroupFragment(position)
            }
        })

    }


    /**
     * Sets all thirty-one date labels to one text colour. status true gives "#4565DD", matching
     * the "*" case; false gives "#666666", which serves as the reset before listed dates are
     * marked.
     */
    private fun datesBackground(status: Boolean, holder: ListItemViewHolder){
        var color = Color.parseColor("#666666")
        if(status){
            color = Color.parseColor("#4565DD")
        }
        holder.oneTextView.setTextColor(color)
        holder.twoTextView.setTextColor(color)
        holder.threeTextView.setTextColor(color)
        holder.fourTextView.setTextColor(color)
        holder.fiveTextView.setTextColor(color)
        holder.sixTextView.setTextColor(color)
        holder.sevenTextView.setTextColor(color)
        holder.eightTextView.setTextColor(color)
        holder.nineTextView.setTextColor(color)
        holder.tenTextView.setTextColor(color)
        holder.elevenTextView.setTextColor(color)
        holder.twelveTextView.setTextColor(color)
        holder.thirteenTextView.setTextColor(color)
        holder.fourteenTextView.setTextColor(color)
        holder.fifteenTextView.setTextColor(color)
        holder.sixteenTextView.setTextColor(color)
        holder.seventeenTextView.setTextColor(color)
        holder.eighteenTextView.setTextColor(color)
        holder.nineteenTextView.setTextColor(color)
        holder.twentyTextView.setTextColor(color)
        holder.twentyoneTextView.setTextColor(color)
        holder.twentytwoTextView.setTextColor(color)
        holder.twentythreeTextView.setTextColor(color)
        holder.twentyfourTextView.setTextColor(color)
        holder.twentyfiveTextView.setTextColor(color)
        holder.twentysixTextView.setTextColor(color)
        holder.twentysevenTextView.setTextColor(color)
        holder.twentyeightTextView.setTextColor(color)
        holder.twentynineTextView.setTextColor(color)
        holder.thirtyTextView.setTextColor(color)
        holder.thirtyoneTextView.setTextColor(color)
    }

    /**
     * Marks one day or month view as selected with the circular_ends_blue drawable and "#FFFFFF"
     * text. This is the same look changeAll gives every view when status is true, so a single pick
     * and "*" look alike.
     */
    private fun changeBackground(textView: TextView){
        textView.setBackgroundResource(R.drawable.circular_ends_blue)
        textView.setTextColor(Color.parseColor("#FFFFFF"))
    }

    /**
     * Sets every day view (dayOrMonth true) or every month view (false) to one state. status true
     * gives circular_ends_blue with "#FFFFFF" text; false gives circular_ends_grey with "#b0b0b0"
     * text. Both background and text colour are set, so a reset fully undoes changeBackground.
     */
    private fun changeAll(status: Boolean, holder: ListItemViewHolder, dayOrMonth: Boolean){
        var changeBackground: Int
        var changeColor = Color.parseColor("#b0b0b0")
        if(status){
            changeBackground = R.drawable.circular_ends_blue
            changeColor = Color.parseColor("#FFFFFF")
        }else{
            changeBackground = R.drawable.circular_ends_grey
        }

        if(dayOrMonth){

            holder.sundayTextView.setBackgroundResource(changeBackground)
            holder.mondayTextView.setBackgroundResource(changeBackground)
            holder.tuesdayTextView.setBackgroundResource(changeBackground)
            holder.wednesdayTextView.setBackgroundResource(changeBackground)
            holder.thursdayTextView.setBackgroundResource(changeBackground)
            holder.fridayTextView.setBackgroundResource(changeBackground)
            holder.saturdayTextView.setBackgroundResource(changeBackground)

            holder.sundayTextView.setTextColor(changeColor)
            holder.mondayTextView.setTextColor(changeColor)
            holder.tuesdayTextView.setTextColor(changeColor)
            holder.wednesdayTextView.setTextColor(changeColor)
            holder.thursdayTextView.setTextColor(changeColor)
            holder.fridayTextView.setTextColor(changeColor)
            holder.saturdayTextView.setTextColor(changeColor)

        }else{
            holder.januaryTextView.setBackgroundResource(changeBackground)
            holder.februaryTextView.setBackgroundResource(changeBackground)
            holder.marchTextView.setBackgroundResource(changeBackground)
            holder.aprilTextView.setBackgroundResource(changeBackground)
            holder.mayTextView.setBackgroundResource(changeBackground)
            holder.juneTextView.setBackgroundResource(changeBackground)
            holder.julyTextView.setBackgroundResource(changeBackground)
            holder.augustTextView.setBackgroundResource(changeBackground)
            holder.septemberTextView.setBackgroundResource(changeBackground)
            holder.octoberTextView.setBackgroundResource(changeBackground)
            holder.novemberTextView.setBackgroundResource(changeBackground)
            holder.decemberTextView.setBackgroundResource(changeBackground)

            holder.januaryTextView.setTextColor(changeColor)
            holder.februaryTextView.setTextColor(changeColor)
            holder.marchTextView.setTextColor(changeColor)
            holder.aprilTextView.setTextColor(changeColor)
            holder.mayTextView.setTextColor(changeColor)
            holder.juneTextView.setTextColor(changeColor)
            holder.julyTextView.setTextColor(changeColor)
            holder.augustTextView.setTextColor(changeColor)
            holder.septemberTextView.setTextColor(changeColor)
            holder.octoberTextView.setTextColor(changeColor)
            holder.novemberTextView.setTextColor(changeColor)
            holder.decemberTextView.setTextColor(changeColor)

        }
    }

    /**
     * Read straight from the shared list, so the count drops as soon as a delete removes an entry.
     */
    override fun getItemCount(): Int = timegroupConditions.size


    /**
     * Looks up every view once, when the holder is created, so binding only touches these fields.
     * Each id must exist in recyclerview_view_time_group.
     */
    inner class ListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * fromTime and toTime take the time part, and the views ending in 1 take the lowercased
         * part after the space, as split in onBindViewHolder.
         */
        val fromTime: TextView = itemView.findViewById(R.id.fromTime)
        val fromTime1: TextView = itemView.findViewById(R.id.fromTime1)
        val toTime: TextView = itemView.findViewById(R.id.toTime)
        val toTime1: TextView = itemView.findViewById(R.id.toTime1)


        val cardView: CardView = itemView.findViewById(R.id.cardView)
        val deleteImageView: ImageView = itemView.findViewById(R.id.deleteImageView)
        val editImageView: ImageView = itemView.findViewById(R.id.editImageView)

        /**
         * The seven day views are restyled together by changeAll and one at a time by
         * changeBackground.
         */
        val sundayTextView: TextView = itemView.findViewById(R.id.sundayTextView)
        val mondayTextView: TextView = itemView.findViewById(R.id.mondayTextView)
        val tuesdayTextView: TextView = itemView.findViewById(R.id.tuesdayTextView)
        val wednesdayTextView: TextView = itemView.findViewById(R.id.wednesdayTextView)
        val thursdayTextView: TextView = itemView.findViewById(R.id.thursdayTextView)
        val fridayTextView: TextView = itemView.findViewById(R.id.fridayTextView)
        val saturdayTextView: TextView = itemView.findViewById(R.id.saturdayTextView)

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
         * Date labels are changed only through setTextColor, in onBindViewHolder and
         * datesBackground.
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

    }

    /**
     * Declares the two callbacks that the delete and edit handlers use. callAddTimeGroupFragment
     * takes an Int? so that delete can pass null and edit can pass a position.
     */
    interface OnFragmentInteractionListener{
        fun callAdapter()
        fun callAddTimeGroupFragment(position: Int?)
    }

}
